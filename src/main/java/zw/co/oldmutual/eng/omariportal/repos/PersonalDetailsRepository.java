/*
 * Spring Data repository for PersonalDetail. It has derived queries that find rows still lacking a
 * MatchResult and JPQL queries that find the row with the lowest and the highest id in a batch.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;

public interface PersonalDetailsRepository extends JpaRepository<PersonalDetail, Long> {
    /**
     * The derived query keeps rows whose batch id and business unit both match and whose
     * matchResult is null.
     */
    List<PersonalDetail> findAllByBatch_IdAndBusinessUnitAndMatchResultIsNull(Long batchId, BusinessUnit businessUnit);

    List<PersonalDetail> findAllByBusinessUnitAndMatchResultIsNull(BusinessUnit businessUnit);

    /**
     * Returns the row with the lowest id in the batch, or null when the batch has no rows.
     */
    @Query("select p from PersonalDetail p where p.batch.id = :batchId order by p.id asc limit 1")
    PersonalDetail findFirstRecordInBatch(@Param("batchId") Long batchId);

    /**
     * Returns the row with the highest id; the unit tests compare the first and last ids with the
     * matched row to choose IN_PROGRESS or VERIFIED.
     */
    @Query("select p from PersonalDetail p where p.batch.id = :batchId order by p.id desc limit 1")
    PersonalDetail findLastRecordInBatch(@Param("batchId") Long batchId);
}
