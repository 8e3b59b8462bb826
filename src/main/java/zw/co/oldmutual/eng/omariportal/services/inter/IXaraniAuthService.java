/*
 * Declares fetching an access token as a string, and resetting it.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

public interface IXaraniAuthService {
    String getAccessToken();
    void resetToken();

}
