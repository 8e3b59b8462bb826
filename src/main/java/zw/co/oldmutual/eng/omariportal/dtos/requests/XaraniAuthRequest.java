/*
 * Holds a username and a password, with Lombok accessors and an all-arguments constructor.
 */
package zw.co.oldmutual.eng.omariportal.dtos.requests;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class XaraniAuthRequest {
    private String username;
    private String password;
}
