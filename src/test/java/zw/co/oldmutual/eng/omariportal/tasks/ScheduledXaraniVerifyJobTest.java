/*
 * Runs the two matching methods of ScheduledXaraniVerifyJob by hand, since the base class mocks
 * the scheduler. It then inspects the rows, match results, batches and stored tokens they leave
 * behind. One test for each registry route checks full and partial scores and that the batch ends
 * VERIFIED. A third test feeds in rows that get no match and checks that each method still goes on
 * to the next row. The expected scores depend on what the registry server returns for these IDs.
 */
package zw.co.oldmutual.eng.omariportal.tasks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import zw.co.oldmutual.eng.omariportal.IntegrationTest;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.models.XaraniAuth;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.repos.XaraniAuthRepository;

class ScheduledXaraniVerifyJobTest extends IntegrationTest {
    @Autowired
    private ScheduledXaraniVerifyJob job;
    @Autowired
    private PersonalDetailsRepository personalDetailsRepository;
    @Autowired
    private BatchRepository batchRepository;
    @Autowired
    private XaraniAuthRepository xaraniAuthRepository;

    @Test
    void xaraniJobMatchesEveryOmdsRowWithAFreshTokenAndVerifiesTheBatch() throws Exception {
        upload("OMDS",
                new Object[]{"63123456A42", "Tendai Blessing", "Moyo", LocalDate.of(1985, 3, 7), "M"},
                new Object[]{"08234567B15", "Rudo", "Chikori", LocalDate.of(1990, 5, 17), "F"});
        // A stale token is saved first; the last assertion expects it to be replaced by exactly
        // one new token.
        XaraniAuth staleToken = new XaraniAuth();
        staleToken.setAccess("stale");
        xaraniAuthRepository.save(staleToken);

        // Called directly, because with the scheduler mocked nothing else runs it during the test.
        job.matchAllUnmatchedPersonalDetails();

        MatchResult tendai = matchOf("63123456A42");
        // The first-name cell Tendai Blessing is expected to yield the middle name Blessing, and
        // all six of its scores must be 100.
        assertThat(tendai.getMiddleName()).isEqualTo("Blessing");
        assertThat(List.of(tendai.getIdNumbersMatch(), tendai.getFirstNamesMatch(), tendai.getMiddleNameMatch(),
                tendai.getLastNamesMatch(), tendai.getDateOfBirthsMatch(), tendai.getGenderMatch())).containsOnly(100f);
        // 85.71 is 6 matching letters out of 7, which is what Chikori gives against a seven-letter
        // surname that differs in one place, such as the Chikore used in the other tests.
        assertThat(matchOf("08234567B15").getLastNamesMatch()).isCloseTo(85.71f, within(0.01f));
        assertThat(personalDetailsRepository.findAll()).extracting(PersonalDetail::getStatus).containsOnly("A");
        // extracting by the property name batchStatus reads the getter through reflection.
        assertThat(batchRepository.findAll()).extracting("batchStatus").containsOnly("VERIFIED");
        assertThat(xaraniAuthRepository.findAll()).extracting(XaraniAuth::getAccess).doesNotContain("stale").hasSize(1);
    }

    @Test
    void directJobMatchesEveryCabsRowAndVerifiesTheBatch() throws Exception {
        upload("CABS",
                new Object[]{"29345678C27", "Tatenda", "Ncube", LocalDate.of(1978, 12, 1), "M"},
                new Object[]{"08234567B15", "Rudo", "Chikore", LocalDate.of(1990, 5, 2), "M"});

        job.matchAllUnmatchedPersonalDetailsDirect();

        MatchResult tatenda = matchOf("29345678C27");
        // Only five scores are checked on the direct route; the middle-name score is not asserted.
        assertThat(List.of(tatenda.getIdNumbersMatch(), tatenda.getFirstNamesMatch(), tatenda.getLastNamesMatch(),
                tatenda.getDateOfBirthsMatch(), tatenda.getGenderMatch())).containsOnly(100f);
        MatchResult rudo = matchOf("08234567B15");
        // 77.78 is 7 of 9 characters, which a letter-by-letter comparison of 1990-5-2 with
        // 1990-5-17 gives.
        assertThat(rudo.getDateOfBirthsMatch()).isCloseTo(77.78f, within(0.01f));
        // The row says M, and a differing gender must score 0 rather than a partial figure.
        assertThat(rudo.getGenderMatch()).isZero();
        assertThat(personalDetailsRepository.findAll()).extracting(PersonalDetail::getStatus).containsOnly("A");
        assertThat(batchRepository.findAll()).extracting("batchStatus").containsOnly("VERIFIED");
    }

    @Test
    void bothJobsGoOnPastARowThatCannotBeMatched() throws Exception {
        // The test expects the 11111111X11 row here and the CABS row with no first name to get no
        // match result, while the 08234567B15 row in each batch must still be matched.
        upload("OMDS",
                new Object[]{"11111111X11", "Nobody", "Known", LocalDate.of(1980, 1, 1), "M"},
                new Object[]{"08234567B15", "Rudo", "Chikore", LocalDate.of(1990, 5, 17), "F"});
        upload("CABS",
                new Object[]{"29345678C27", null, "Ncube", LocalDate.of(1978, 12, 1), "M"},
                new Object[]{"08234567B15", "Rudo", "Chikore", LocalDate.of(1990, 5, 17), "F"});

        job.matchAllUnmatchedPersonalDetails();
        job.matchAllUnmatchedPersonalDetailsDirect();

        // containsExactly lists the same ID twice, once for each batch, in findAll order.
        assertThat(personalDetailsRepository.findAll()).filteredOn(row -> row.getMatchResult() != null)
                .extracting(PersonalDetail::getIdNumber).containsExactly("08234567B15", "08234567B15");
    }

    /**
     * Returns the MatchResult of the first row with this ID across all batches, which may be null;
     * orElseThrow throws when no row has the ID.
     */
    private MatchResult matchOf(String idNumber) {
        return personalDetailsRepository.findAll().stream()
                .filter(row -> row.getIdNumber().equals(idNumber))
                .findFirst().orElseThrow().getMatchResult();
    }
}
