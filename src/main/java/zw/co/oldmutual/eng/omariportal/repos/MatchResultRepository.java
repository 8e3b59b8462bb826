/*
 * Spring Data repository giving CRUD and paging for MatchResult by Long id.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import org.springframework.data.jpa.repository.JpaRepository;

import zw.co.oldmutual.eng.omariportal.models.MatchResult;

public interface MatchResultRepository extends JpaRepository<MatchResult, Long> {
}
