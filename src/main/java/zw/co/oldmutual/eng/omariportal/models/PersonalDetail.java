/*
 * JPA entity for one uploaded sheet row, tied to its batch and business unit, with a link to its
 * MatchResult once the row is matched.
 */
package zw.co.oldmutual.eng.omariportal.models;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import lombok.Data;

@Entity
@Data
public class PersonalDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String idNumber;
    private String firstName;
    private String lastName;
    private LocalDateTime dateOfBirth;
    private String gender;
    /**
     * The tests expect the registry's status to be copied here after matching, for example A or D.
     */
    private String status;

    @ManyToOne
    private Batch batch;

    @ManyToOne
    private BusinessUnit businessUnit;

    /**
     * Null until a match is stored; the repository selects rows to verify by testing this for
     * null.
     */
    @OneToOne
    private MatchResult matchResult;
}
