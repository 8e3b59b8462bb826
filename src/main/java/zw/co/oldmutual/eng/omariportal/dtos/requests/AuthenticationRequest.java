package zw.co.oldmutual.eng.omariportal.dtos.requests;

/**
 * An empty class with no fields or methods of its own.
 */
public class AuthenticationRequest {
}
