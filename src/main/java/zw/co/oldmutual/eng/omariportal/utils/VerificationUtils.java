/*
 * Scores how closely a verification response matches a stored personal detail and saves the
 * outcome. For status A, match copies the returned identity fields into a new MatchResult and
 * fills in 0–100 scores from positional string, ID-section and gender comparisons. For any other
 * status it copies the fields and sets the ID, name, date-of-birth and gender scores to zero. It
 * then saves the result, updates the owning batch's status, and links the result to the detail
 * before saving the detail.
 */
package zw.co.oldmutual.eng.omariportal.utils;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.models.enums.Status;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class VerificationUtils {
    private static final Logger log =
            LoggerFactory.getLogger (VerificationUtils.class);
    private final PersonalDetailsRepository personalDetailsRepository;
    private final MatchResultRepository matchResultRepository;
    private final BatchRepository batchRepository;

    /**
     * Compares without regard to case, position by position, using only the text before the first
     * space in each string. The score is the number of same-index matches divided by the longer
     * length, times 100: "Marie" against "maria" gives 4/5 = 80. A one-letter shift scores low
     * even when the rest is equal, a leading space makes the first word empty, and a null argument
     * throws.
     */
    public float computeStringMatchPercentage(String s1, String s2) {
        log.info("Now comparing s1:{}, s2:{}", s1, s2);
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        // only compare the first word if there is a space
        if(s1.contains(" "))
            s1 = Arrays.stream(s1.split(" ")).findFirst().orElse("");
        if(s2.contains(" "))
            s2 = Arrays.stream(s2.split(" ")).findFirst().orElse("");
        int longer, shorter, matches = 0;
        longer = Math.max(s1.length(), s2.length());
        shorter = Math.min(s1.length(), s2.length());
        // Two empty strings count as a full match, while one empty string against a non-empty one
        // scores 0.
        if (longer == 0 && shorter == 0) {
            // both strings are empty;
            return 100;
        }
        // count the letters that match at the same position;
        for (int i = 0; i < shorter; i++) {

            if (s1.charAt(i) == s2.charAt(i)) {
                matches++;
            }
        }
        log.info("result: {}", (float) matches / longer * 100);
        return ((float) matches / longer) * 100;
    }

    /**
     * Expects year, month and day separated by slashes, or by dashes when there is no slash. Each
     * differing part costs a third, so "1990-05-08" against 7 May 1990 scores about 66.7. Fewer
     * than three parts, or parts that are not numbers, throw.
     */
    public float computeStringDateMatchPercentage(String stringData, LocalDateTime localDateTimeData) {
        String[] stringDataArray;
        if (stringData.contains("/")){
             stringDataArray = stringData.split("/");
        }
        else {
             stringDataArray = stringData.split("-");
        }

        int year = Integer.parseInt(stringDataArray[0]);
        int month = Integer.parseInt(stringDataArray[1]);
        int day = Integer.parseInt(stringDataArray[2]);
        int yearDifference = Math.abs(year - localDateTimeData.getYear()) == 0 ? 0 : 1;
        int monthDifference = Math.abs(month - localDateTimeData.getMonthValue()) == 0 ? 0 : 1;
        int dayDifference = Math.abs(day - localDateTimeData.getDayOfMonth()) == 0 ? 0 : 1;
        int totalDifference = yearDifference + monthDifference + dayDifference;
        return 100 - ((float) totalDifference / 3 * 100);
    }

    /**
     * match calls this after saving the result, so the detail is saved pointing at the stored
     * result.
     */
    public void updatePersonalDetails(PersonalDetail personalDetail, MatchResult matchResult) {
        personalDetail.setMatchResult(matchResult);
        log.info("Updating personal detail with id number: {}", matchResult);
        personalDetailsRepository.save(personalDetail);
    }

    /**
     * Splits an ID into its first two characters, its last two, the single character before those,
     * and everything in between. For example, "63123456A78" gives 63, 78, A and 123456. Inputs
     * shorter than five characters throw.
     */
    private String[] convertIdNumberToSections(String idNumber) {
        String[] sections = new String[4];
        sections[0] = idNumber.substring(0, 2);
        sections[1] = idNumber.substring(idNumber.length() - 2);
        sections[2] = idNumber.substring(idNumber.length() - 3, idNumber.length() - 2);
        sections[3] = idNumber.substring(2, idNumber.length() - 3);
        return sections;
    }

    /**
     * Scores the share of the four sections that are equal, so the result is always 0, 25, 50, 75
     * or 100. IDs whose middle parts differ by one digit still score 75. Equality uses the string
     * scorer, so case is ignored and only text before a space counts.
     */
    public float computeIdNumberSectionsMatchPercentage(String idNumber1, String idNumber2) {
        String[] idNumber1Sections = convertIdNumberToSections(idNumber1);
        String[] idNumber2Sections = convertIdNumberToSections(idNumber2);
        int matches = 0;
        for (int i = 0; i < idNumber1Sections.length; i++) {
            log.info("Comparing idNumber1Sections[i]: {}, idNumber2Sections[i]: {}", idNumber1Sections[i], idNumber2Sections[i]);
            if (computeStringMatchPercentage(idNumber1Sections[i], idNumber2Sections[i]) == 100) {
                matches++;
            }
            log.info("matches: {}", matches);
        }
        log.info("idNumber  matches : {}, " +
                        "number of sections {},  result:     {}",
                matches, idNumber2Sections.length, matches/ idNumber1Sections.length * 100);

        //get percentage of fully matching sections
        return ((float)matches/ idNumber1Sections.length) * 100;
    }

    /**
     * Only details without a match result are returned, so a detail that match has processed drops
     * out of later passes.
     */
    public List<PersonalDetail> findAllUnmatchedPersonalDetailsByBusinessUnit(BusinessUnit businessUnit) {
        return personalDetailsRepository.findAllByBusinessUnitAndMatchResultIsNull(businessUnit);
    }



    public void match(PersonalDetail personalDetail, VerifyResponse res) {
        MatchResult matchResult = new MatchResult();
        //convert VerifyResponse to MatchResult
        if (Objects.equals(res.getStatus().toUpperCase(), "A")) {
            matchResult.setFirstName(Arrays.stream(res.getFirstName().split(" ")).findFirst().orElse(""));
            // The middle name is the last space-separated word, and only when there are at least
            // two words. For "Ann Mary Rose" it is Rose, and Mary is dropped.
            matchResult.setMiddleName(res.getFirstName().split(" ").length >= 2 ? Arrays.stream(res.getFirstName().split(" ")).reduce((first, second) -> second).orElse("") : "");
            matchResult.setLastName(res.getSurname());
            matchResult.setDateOfBirth(res.getDateOfBirth());
            matchResult.setIdNumber(res.getPersonNo());
            matchResult.setGender(res.getSex());
            //compute match percentages
            matchResult.setMiddleNameMatch(computeStringMatchPercentage(res.getFirstName().split(" ").length >= 2 ? Arrays.stream(res.getFirstName().split(" ")).reduce((first, second) -> second).orElse("") :"", (personalDetail.getFirstName().split(" ").length >= 2 ? Arrays.stream(personalDetail.getFirstName().split(" ")).reduce((first, second) -> second).orElse("") :"")));
            matchResult.setIdNumbersMatch(computeIdNumberSectionsMatchPercentage(res.getPersonNo(), personalDetail.getIdNumber()));
            // Passing the whole first names works because the scorer keeps only the first word of
            // each.
            matchResult.setFirstNamesMatch(computeStringMatchPercentage(res.getFirstName(), personalDetail.getFirstName()));
            matchResult.setLastNamesMatch(computeStringMatchPercentage(res.getSurname(), personalDetail.getLastName()));
            // Both dates become year-month-day with no leading zeros before the positional
            // comparison. For example, "07/05/1990" and a stored 7 May 1990 both become 1990-5-7
            // and score 100. Differing part lengths, as with month 5 against 12, misalign the
            // later characters.
            matchResult.setDateOfBirthsMatch(computeStringMatchPercentage(changeDateToString(res.getDateOfBirth()), changeDateToString(personalDetail.getDateOfBirth())));
            matchResult.setBatch(personalDetail.getBatch());
            // Gender scores 100 only on an exact match ignoring case, and 0 otherwise.
            matchResult.setGenderMatch((res.getSex().compareToIgnoreCase(personalDetail.getGender()) == 0) ? 100 : 0);
        } else {

            matchResult.setFirstName(res.getFirstName());
            matchResult.setLastName(res.getSurname());
            matchResult.setDateOfBirth(res.getDateOfBirth());
            matchResult.setIdNumber(res.getPersonNo());
            matchResult.setGender(res.getSex());
            matchResult.setIdNumbersMatch(0);
            matchResult.setFirstNamesMatch(0);
            matchResult.setLastNamesMatch(0);
            matchResult.setDateOfBirthsMatch(0);
            matchResult.setBatch(personalDetail.getBatch());
            matchResult.setGenderMatch(0);
        }
        // The response status is copied to the detail whether or not it was A.
        personalDetail.setStatus(res.getStatus());
        //update the batch status when its first or last record is processed
        matchResultRepository.save(matchResult);
        updateBatchStatus(personalDetail);
        updatePersonalDetails(personalDetail, matchResult);
    }

    /**
     * Reorders a slash-separated day/month/year into year-month-day, stripping leading zeros from
     * month and day but keeping the year as written. Fewer than three parts, or a non-numeric
     * month or day, throws.
     */
    String changeDateToString(String date) {
        String[] dateArray = date.split("/");
        String resStringDate = dateArray[2] + "-" + Integer.parseInt(dateArray[1]) + "-" + Integer.parseInt(dateArray[0]);
        log.info("resStringDate date: {}", resStringDate);
        return resStringDate;
    }

    /**
     * Builds the same unpadded year-month-day form, so the two overloads line up character by
     * character.
     */
    String changeDateToString(LocalDateTime date) {
        String stringDate = date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth();
        log.info("string date: {}", stringDate);
        return stringDate;
    }


    /**
     * The first record in a batch marks it IN_PROGRESS and the last marks it VERIFIED. A
     * one-record batch becomes VERIFIED because the last check comes first. Any failure is
     * logged and swallowed, so matching still completes.
     */
    private void updateBatchStatus(PersonalDetail personalDetail) {
        try {
            // If the last-record lookup returns null, the exception it causes is caught below, and
            // that also skips the first-record check.
            if (Objects.equals(personalDetailsRepository.findLastRecordInBatch(personalDetail.getBatch().getId()).getId(), personalDetail.getId())) {
                // ifPresent leaves the status untouched when no batch with that id is found.
                batchRepository.findById(personalDetail.getBatch().getId()).ifPresent(batch -> {
                    batch.setBatchStatus(String.valueOf(Status.VERIFIED));
                    batchRepository.save(batch);
                });
                log.info("batch with batch id {} finished processing", personalDetail.getBatch().getId());
            } else if (Objects.equals(personalDetailsRepository.findFirstRecordInBatch(personalDetail.getBatch().getId()).getId(), personalDetail.getId())) {
                batchRepository.findById(personalDetail.getBatch().getId()).ifPresent(batch -> {
                    batch.setBatchStatus(String.valueOf(Status.IN_PROGRESS));
                    batchRepository.save(batch);
                });
                log.info("batch with batch id {} in processing", personalDetail.getBatch().getId());
            }
        } catch (Exception e) {
            log.error("Error while updating batch status: {}", e.getMessage());
        }
    }
}
