/*
 * End-to-end tests that call the upload and verify endpoints through MockMvc and read back what
 * was stored through the JPA repositories. They check that an upload creates one PENDING batch for
 * the named unit and files every row under it, and that a non-Excel file is refused. They also
 * check that a blank cell does not shift later columns, and that verifying a batch on demand
 * answers from the chosen registry without saving any match results. Each test relies on the base
 * class emptying the tables first, so findAll sees only that test's data.
 */
package zw.co.oldmutual.eng.omariportal.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import zw.co.oldmutual.eng.omariportal.IntegrationTest;
import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;

class BatchControllerTest extends IntegrationTest {
    @Autowired
    private BatchRepository batchRepository;
    @Autowired
    private PersonalDetailsRepository personalDetailsRepository;
    @Autowired
    private MatchResultRepository matchResultRepository;

    @Test
    void uploadStoresTheRowsUnderANewPendingBatchAndRefusesOtherFiles() throws Exception {
        // The first ID contains a hyphen and spaces, and the assertions below expect it stored as
        // 63123456A42, with them removed.
        upload("OMDS",
                new Object[]{"63-123456 A 42", "Tendai Blessing", "Moyo", LocalDate.of(1985, 3, 7), "M"},
                new Object[]{"08234567B15", "Rudo", "Chikore", LocalDate.of(1990, 5, 17), "F"})
                .andExpect(status().isOk())
                .andExpect(content().string("Uploaded the file successfully: people.xlsx"));

        // get(0) is the only batch, because the tables were emptied before this test.
        Batch batch = batchRepository.findAll().get(0);
        assertThat(batch.getBatchStatus()).isEqualTo("PENDING");
        assertThat(batch.getBusinessUnit().getCode()).isEqualTo("OMDS");
        List<PersonalDetail> rows = personalDetailsRepository.findAll();
        // containsExactlyInAnyOrder is used because the order in which rows are stored is not
        // asserted.
        assertThat(rows).extracting(PersonalDetail::getIdNumber).containsExactlyInAnyOrder("63123456A42", "08234567B15");
        assertThat(rows).allSatisfy(row -> {
            assertThat(row.getBatch().getId()).isEqualTo(batch.getId());
            assertThat(row.getBusinessUnit().getCode()).isEqualTo("OMDS");
        });

        // A text/plain file sent without buCode must get 400 and leave the batch count at one.
        mockMvc.perform(multipart("/api/upload").file(new MockMultipartFile("file", "people.txt", "text/plain", "x".getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Please upload an excel file!"));
        assertThat(batchRepository.count()).isEqualTo(1);
    }

    @Test
    void aBlankCellLeavesTheOtherValuesInTheirOwnColumns() throws Exception {
        // Column 1 is null, so that cell is never created; the next three values must still land
        // in lastName, dateOfBirth and gender.
        upload("OMDS", new Object[]{"63123456A42", null, "Moyo", LocalDate.of(1985, 3, 7), "M"})
                .andExpect(status().isOk());

        PersonalDetail row = personalDetailsRepository.findAll().get(0);
        assertThat(row.getFirstName()).isNull();
        assertThat(row.getLastName()).isEqualTo("Moyo");
        // A date cell comes back as a LocalDateTime at the start of that day.
        assertThat(row.getDateOfBirth()).isEqualTo(LocalDate.of(1985, 3, 7).atStartOfDay());
        assertThat(row.getGender()).isEqualTo("M");
    }

    @Test
    void verifyingABatchAnswersOneResponsePerUnmatchedRowAndStoresNothing() throws Exception {
        // The two OMDS rows and the one CABS row go into separate batches, so each verify call can
        // be checked against its own ids.
        upload("OMDS",
                new Object[]{"63123456A42", "Tendai", "Moyo", LocalDate.of(1985, 3, 7), "M"},
                new Object[]{"08234567B15", "Rudo", "Chikore", LocalDate.of(1990, 5, 17), "F"});
        upload("CABS", new Object[]{"29345678C27", "Tatenda", "Ncube", LocalDate.of(1978, 12, 1), "M"});
        // toMap keys batches by unit code; this works only while each unit has exactly one batch,
        // because toMap throws on a duplicate key.
        Map<String, Long> batchIds = batchRepository.findAll().stream()
                .collect(Collectors.toMap(batch -> batch.getBusinessUnit().getCode(), Batch::getId));

        // Every entry from the xarani route must carry the source XARANI, and containsInAnyOrder
        // accepts the responses in any order.
        mockMvc.perform(get("/api/batches/{id}/verify/xarani", batchIds.get("OMDS")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].personNo", Matchers.containsInAnyOrder("63123456A42", "08234567B15")))
                .andExpect(jsonPath("$[*].source", Matchers.everyItem(Matchers.is("XARANI"))));
        // contains requires exactly one DIRECT response, for the single CABS row.
        mockMvc.perform(get("/api/batches/{id}/verify/direct", batchIds.get("CABS")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].personNo", Matchers.contains("29345678C27")))
                .andExpect(jsonPath("$[*].source", Matchers.contains("DIRECT")));
        // Verifying on demand must leave the match_result table empty, unlike the job methods in
        // ScheduledXaraniVerifyJobTest, which store matches.
        assertThat(matchResultRepository.count()).isZero();
    }
}
