/*
 * JPA entity for one uploaded batch, with a generated id, text fields and a many-to-one link to
 * its BusinessUnit.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Data;

@Entity
@Data
public class Batch {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String batchName;
    private String batchDescription;
    /**
     * A plain string; the tests see PENDING, IN_PROGRESS and VERIFIED, the names in Status.
     */
    private String batchStatus;

    @ManyToOne
    private BusinessUnit businessUnit;
}
