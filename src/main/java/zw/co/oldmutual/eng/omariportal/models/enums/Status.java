/*
 * Names the three batch stages; Batch stores them as plain strings.
 */
package zw.co.oldmutual.eng.omariportal.models.enums;

public enum Status {
    PENDING, IN_PROGRESS, VERIFIED
}
