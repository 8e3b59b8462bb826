/*
 * Spring Data repository giving CRUD and paging for Batch by Long id.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import org.springframework.data.jpa.repository.JpaRepository;

import zw.co.oldmutual.eng.omariportal.models.Batch;

public interface BatchRepository extends JpaRepository<Batch, Long> {
}
