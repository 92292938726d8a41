package org.apache.kafka.common.metadata;

import org.apache.kafka.common.Uuid;

/**
 * A change to a cluster link, as read and written by its JSON converter.
 */
public class ClusterLinkChangeRecord {
    public String clusterLinkName;
    public Uuid clusterLinkId;
    public String remoteClusterId;
    public String tenantPrefix;
    public String linkMode;
    /**
     * This nested type is separate from ClusterLinkRecord's, though their fields match; a change
     * to one is not made to the other.
     */
    public ClusterLinkSwitchoverMetadataRecord switchoverMetadata;

    /**
     * The state of a cluster link's switchover.
     */
    public static class ClusterLinkSwitchoverMetadataRecord {
        public byte switchoverType;
        public long switchoverTimestamp;
        public byte switchoverState;
        public short errorCode;
        public String errorMessage;
    }
}
