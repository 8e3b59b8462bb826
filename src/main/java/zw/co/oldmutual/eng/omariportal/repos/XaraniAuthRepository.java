/*
 * Spring Data repository giving CRUD and paging for XaraniAuth by Long id.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import org.springframework.data.jpa.repository.JpaRepository;

import zw.co.oldmutual.eng.omariportal.models.XaraniAuth;

public interface XaraniAuthRepository extends JpaRepository<XaraniAuth, Long> {
}
