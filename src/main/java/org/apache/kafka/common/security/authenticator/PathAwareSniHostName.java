package org.apache.kafka.common.security.authenticator;

/**
 * The SNI host name that a client sent, of the form {@code <logical cluster id>.<domain>}, e.g.
 * {@code lkc-abc12.kafka.example.com}.
 */
public class PathAwareSniHostName {

    private final String hostName;

    public PathAwareSniHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * The first label of the host name.
     */
    public String logicalClusterId() {
        int dot = hostName.indexOf('.');
        // "lkc-abc12.kafka.example.com" gives "lkc-abc12". A name with no dot comes back whole,
        // and a leading dot gives "".
        return dot < 0 ? hostName : hostName.substring(0, dot);
    }
}
