package io.confluent.kafka.server.plugins.auth;

import java.util.Optional;

import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;

/**
 * What a SASL/PLAIN client sent: the API key and secret, and the cluster it named, if any.
 */
public class PlainSaslCredentials {

    public final String username;
    public final String password;
    /**
     * Empty when the client named no cluster. SniValidationMode prefers it over the SNI host name.
     */
    public final Optional<String> logicalClusterId;
    public final Optional<PathAwareSniHostName> sniHostName;

    public PlainSaslCredentials(String username, String password, Optional<String> logicalClusterId,
                                Optional<PathAwareSniHostName> sniHostName) {
        this.username = username;
        this.password = password;
        this.logicalClusterId = logicalClusterId;
        this.sniHostName = sniHostName;
    }
}
