package org.apache.kafka.server.audit;

/**
 * The outcome that an audit record tells of.
 */
public enum AuditEventStatus {
    /**
     * Renaming a constant changes its name() and any text built from it.
     */
    UNAUTHENTICATED,
    UNKNOWN_USER_DENIED
}
