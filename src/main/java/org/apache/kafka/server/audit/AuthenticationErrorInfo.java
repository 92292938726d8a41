package org.apache.kafka.server.audit;

import java.util.HashMap;
import java.util.Map;

/**
 * What a failed authentication tells the audit log: its status, message, the identifier the
 * client used, the cluster IDs involved and further named data.
 */
public class AuthenticationErrorInfo {

    private final AuditEventStatus auditEventStatus;
    private final String errorMessage;
    private final String identifier;
    private final String clusterId;
    private final String logicalClusterId;
    /**
     * A plain HashMap that accepts null keys and values and is not synchronized. It stays mutable
     * although every other field is final.
     */
    private final Map<String, String> data = new HashMap<>();

    public AuthenticationErrorInfo(AuditEventStatus auditEventStatus, String errorMessage, String identifier,
                                   String clusterId, String logicalClusterId) {
        this.auditEventStatus = auditEventStatus;
        this.errorMessage = errorMessage;
        this.identifier = identifier;
        this.clusterId = clusterId;
        this.logicalClusterId = logicalClusterId;
    }

    public AuditEventStatus auditEventStatus() {
        return auditEventStatus;
    }

    public String errorMessage() {
        return errorMessage;
    }

    public String identifier() {
        return identifier;
    }

    public String clusterId() {
        return clusterId;
    }

    public String logicalClusterId() {
        return logicalClusterId;
    }

    /**
     * The named data; values may be null.
     */
    public Map<String, String> data() {
        // The live map, not a copy, so a caller's changes show in this object.
        return data;
    }

    public void data(String key, String value) {
        // A second value for the same key replaces the first.
        data.put(key, value);
    }
}
