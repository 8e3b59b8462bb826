/*
 * Returns the name of the current principal, or SYSTEM when reading it throws, for example when
 * the thread has no authentication set.
 */
package zw.co.oldmutual.eng.omariportal.utils;

import org.springframework.security.core.context.SecurityContextHolder;

public class AuthHelper {
    public static String getPrincipal(){
        String userLoggedIn ;
        try {
            userLoggedIn = SecurityContextHolder.getContext().getAuthentication().getName();
        }
        catch (Exception e){
            userLoggedIn = "SYSTEM";
        }
        return userLoggedIn;
    }
}
