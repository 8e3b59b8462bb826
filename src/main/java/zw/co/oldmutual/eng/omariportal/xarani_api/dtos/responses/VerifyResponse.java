/*
 * Holds a registry's answer for one person, every field a string, with a Lombok builder,
 * accessors, and no-argument and all-argument constructors for JSON mapping.
 */
package zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifyResponse {
    private String firstName;
    private String surname;
    private String personNo;
    private String dateOfBirth;
    private String sex;
    private String status;
    private String dateOfDeath;
    private String source;
    private String lastRefreshedTime;
}
