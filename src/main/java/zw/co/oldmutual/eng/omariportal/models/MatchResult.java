/*
 * JPA entity for one verification result: the registry's view of a person in six text fields, six
 * float scores and the batch it belongs to.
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
public class MatchResult {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String firstName;
    private String middleName;
    private String lastName;
    private String dateOfBirth;
    private String idNumber;
    private String gender;

    /**
     * The scores are percentages: the tests see 100 for an exact match, 0 when the status is not
     * A, and fractions such as 85.71.
     */
    private float middleNameMatch;
    private float idNumbersMatch;
    private float firstNamesMatch;
    private float lastNamesMatch;
    private float dateOfBirthsMatch;
    private float genderMatch;

    @ManyToOne
    private Batch batch;
}
