/*
 * Repository for BusinessUnit; findByCode gives an empty Optional when no unit has that code.
 */
package zw.co.oldmutual.eng.omariportal.xarani_api.repos;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;

public interface BusinessUnitRepository extends JpaRepository<BusinessUnit, Long> {
    Optional<BusinessUnit> findByCode(String code);
}
