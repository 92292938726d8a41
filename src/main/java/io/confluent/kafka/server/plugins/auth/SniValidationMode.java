package io.confluent.kafka.server.plugins.auth;

import java.util.Optional;

import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;

/**
 * How the cluster that a client named is checked against the logical cluster of its API key.
 */
public enum SniValidationMode {

    /**
     * Accepts any cluster.
     */
    NONE {
        @Override
        public boolean sniHostNameMatches(String logicalClusterId, Optional<String> suppliedClusterId,
                                          Optional<PathAwareSniHostName> sniHostName) {
            // Ignores both the supplied ID and the SNI host name.
            return true;
        }
    },

    /**
     * Requires the cluster ID the client supplied, else the one of its SNI host name, to be the
     * key's logical cluster; a client that names none is refused.
     */
    LOGICAL_CLUSTER {
        @Override
        public boolean sniHostNameMatches(String logicalClusterId, Optional<String> suppliedClusterId,
                                          Optional<PathAwareSniHostName> sniHostName) {
            // A supplied ID wins even if the SNI host name names another cluster. Supplied "a"
            // with SNI for "b" matches a key of cluster "a".
            return suppliedClusterId.or(() -> sniHostName.map(PathAwareSniHostName::logicalClusterId))
                .map(clusterId -> clusterId.equals(logicalClusterId))
                .orElse(false);
        }
    };

    public abstract boolean sniHostNameMatches(String logicalClusterId, Optional<String> suppliedClusterId,
                                               Optional<PathAwareSniHostName> sniHostName);
}
