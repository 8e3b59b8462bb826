/*
 * An empty class with no fields or methods of its own.
 */
package zw.co.oldmutual.eng.omariportal.models;

public class User {
}
