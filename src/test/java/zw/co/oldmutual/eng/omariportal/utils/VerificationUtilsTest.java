/*
 * Unit tests of VerificationUtils built over three Mockito mock repositories, with no Spring
 * context or database. They pin the scoring helpers with worked figures, check how dates are
 * rendered, and check that a status other than A sets every score to zero. They also check how
 * match moves a batch's status by comparing the row's id with the first and last ids in its batch.
 * The helpers detail and response build a pair for the same person that differs only in the status
 * passed in.
 */
package zw.co.oldmutual.eng.omariportal.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

class VerificationUtilsTest {
    private final PersonalDetailsRepository personalDetailsRepository = mock(PersonalDetailsRepository.class);
    private final MatchResultRepository matchResultRepository = mock(MatchResultRepository.class);
    private final BatchRepository batchRepository = mock(BatchRepository.class);
    private final VerificationUtils utils = new VerificationUtils(personalDetailsRepository, matchResultRepository, batchRepository);

    @Test
    void stringMatchComparesTheFirstWordLetterByLetterIgnoringCase() {
        // Case is ignored, the first five letters agree and i differs from y, so the score is 5 of
        // 7, the longer length, giving 71.43.
        assertThat(utils.computeStringMatchPercentage("Tendai", "tendayi")).isCloseTo(71.43f, within(0.01f));
        // Only the first word of each side is compared, so Ann Marie against ann scores 100.
        assertThat(utils.computeStringMatchPercentage("Ann Marie", "ann")).isEqualTo(100f);
        assertThat(utils.computeStringMatchPercentage("", "")).isEqualTo(100f);
    }

    @Test
    void idNumberMatchCountsWholeSections() {
        // Only A against B differs, yet the score drops to 75, a whole section's share rather than
        // one character's.
        assertThat(utils.computeIdNumberSectionsMatchPercentage("63123456A42", "63123456B42")).isEqualTo(75f);
    }

    @Test
    void datesAreRenderedAsUnpaddedYearMonthDay() {
        // Both overloads drop leading zeros and order the date year, month, day; the string is
        // read day first, so 07/03/1985 becomes 1985-3-7.
        assertThat(utils.changeDateToString("07/03/1985")).isEqualTo("1985-3-7");
        assertThat(utils.changeDateToString(LocalDateTime.of(1985, 3, 7, 0, 0))).isEqualTo("1985-3-7");
    }

    @Test
    void stringDateMatchLosesAThirdForEachDifferingPart() {
        // The string is accepted with slashes or dashes; in the second case the month is the one
        // differing part of three, which leaves 66.67.
        assertThat(utils.computeStringDateMatchPercentage("1990/05/17", LocalDateTime.of(1990, 5, 17, 0, 0))).isEqualTo(100f);
        assertThat(utils.computeStringDateMatchPercentage("1990-05-17", LocalDateTime.of(1990, 6, 17, 0, 0))).isCloseTo(66.67f, within(0.01f));
    }

    @Test
    void aStatusOtherThanAliveGivesEveryFigureZero() {
        PersonalDetail detail = detail(1L);
        // Status D is not A, so every score must be saved as 0, while the row still takes status D
        // and the saved result.
        utils.match(detail, response("D"));

        // The captor takes the MatchResult that match builds internally; verify also requires
        // exactly one call to save.
        ArgumentCaptor<MatchResult> saved = ArgumentCaptor.forClass(MatchResult.class);
        verify(matchResultRepository).save(saved.capture());
        MatchResult result = saved.getValue();
        assertThat(List.of(result.getIdNumbersMatch(), result.getFirstNamesMatch(), result.getMiddleNameMatch(),
                result.getLastNamesMatch(), result.getDateOfBirthsMatch(), result.getGenderMatch())).containsOnly(0f);
        assertThat(detail.getStatus()).isEqualTo("D");
        // isSameAs requires the row to hold the very object that was saved, not an equal copy.
        assertThat(detail.getMatchResult()).isSameAs(result);
    }

    @Test
    void theFirstRecordMarksTheBatchInProgressAndTheLastVerified() {
        // Id 1 in a batch running from 1 to 2 is first but not last, so IN_PROGRESS; id 2 is last,
        // so VERIFIED; in a one-row batch, 1 is both first and last and the status ends VERIFIED.
        assertThat(batchStatusAfterMatching(1L, 1L, 2L)).isEqualTo("IN_PROGRESS");
        assertThat(batchStatusAfterMatching(2L, 1L, 2L)).isEqualTo("VERIFIED");
        assertThat(batchStatusAfterMatching(1L, 1L, 1L)).isEqualTo("VERIFIED");
    }

    /**
     * Each call builds a fresh PENDING batch and configures the shared mocks again for batch 7, so
     * the three checks do not affect each other. findById returns the same Batch instance the row
     * holds, so the status read at the end shows what match set.
     */
    private String batchStatusAfterMatching(Long id, Long firstId, Long lastId) {
        PersonalDetail detail = detail(id);
        Batch batch = detail.getBatch();
        when(personalDetailsRepository.findFirstRecordInBatch(batch.getId())).thenReturn(detail(firstId));
        when(personalDetailsRepository.findLastRecordInBatch(batch.getId())).thenReturn(detail(lastId));
        when(batchRepository.findById(batch.getId())).thenReturn(Optional.of(batch));
        utils.match(detail, response("A"));
        return batch.getBatchStatus();
    }

    /**
     * Every call makes a new Batch with id 7 and status PENDING, so the first, last and matched
     * rows share a batch id but not the object.
     */
    private static PersonalDetail detail(Long id) {
        Batch batch = new Batch();
        batch.setId(7L);
        batch.setBatchStatus("PENDING");
        PersonalDetail detail = new PersonalDetail();
        detail.setId(id);
        detail.setBatch(batch);
        detail.setIdNumber("63123456A42");
        detail.setFirstName("Tendai");
        detail.setLastName("Moyo");
        detail.setDateOfBirth(LocalDateTime.of(1985, 3, 7, 0, 0));
        detail.setGender("M");
        return detail;
    }

    /**
     * The same person as in detail, with the date given as day/month/year text, so only the status
     * varies between calls.
     */
    private static VerifyResponse response(String status) {
        return VerifyResponse.builder().personNo("63123456A42").firstName("Tendai").surname("Moyo")
                .dateOfBirth("07/03/1985").sex("M").status(status).build();
    }
}
