/*
 * JPA entity that stores one access token string for the registry API.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Data;

@Entity
@Data
public class XaraniAuth {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A TEXT column, so tokens longer than the JPA default of 255 characters fit.
     */
    @Column(columnDefinition = "TEXT")
    private String access;
}
