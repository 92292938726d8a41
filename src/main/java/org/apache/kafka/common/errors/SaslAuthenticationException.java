/*
 * A SASL authentication failure that may carry audit information alongside its message. Only the
 * constructor taking an AuthenticationErrorInfo sets that information; the other two leave it
 * null.
 */
package org.apache.kafka.common.errors;

import org.apache.kafka.server.audit.AuthenticationErrorInfo;

/**
 * A failed SASL authentication; it may carry what the audit log should record of the failure.
 */
public class SaslAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so this info is not serialized and reads as null in a deserialized copy.
     */
    private final transient AuthenticationErrorInfo errorInfo;

    public SaslAuthenticationException(String message) {
        this(message, (AuthenticationErrorInfo) null);
    }

    public SaslAuthenticationException(String message, Throwable cause) {
        super(message, cause);
        this.errorInfo = null;
    }

    public SaslAuthenticationException(String message, AuthenticationErrorInfo errorInfo) {
        super(message);
        this.errorInfo = errorInfo;
    }

    public AuthenticationErrorInfo errorInfo() {
        return errorInfo;
    }
}
