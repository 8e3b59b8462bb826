/*
 * Declares registration, authentication and role assignment. Registration and role assignment each
 * return a User, while authentication returns a map from string keys to arbitrary values rather
 * than a typed response.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

import java.util.Map;

import zw.co.oldmutual.eng.omariportal.dtos.requests.AddRoleToUserRequest;
import zw.co.oldmutual.eng.omariportal.dtos.requests.AuthenticationRequest;
import zw.co.oldmutual.eng.omariportal.dtos.requests.RegisterRequest;
import zw.co.oldmutual.eng.omariportal.models.User;

public interface IAuthenticationService {
    User register(RegisterRequest request);
    Map<String,Object> authenticate(AuthenticationRequest request);
    User addRoleToUser(AddRoleToUserRequest request);
}
