/*
 * Builds its key resolver in configure from the broker session uuid found in the broker configs,
 * so verificationKeyResolver() returns null until configure has run.
 */
package io.confluent.security.auth.dataplane;

import io.confluent.kafka.clients.plugins.auth.jwt.CloseableVerificationKeyResolver;
import io.confluent.kafka.server.plugins.auth.oauth.KafkaVerificationKeyResolver;
import io.confluent.security.authentication.oauthbearer.JwtIssuer;

import java.util.Map;
import java.util.Objects;

/**
 * An issuer whose keys come from the broker's trust cache (the AuthStore of the broker's session).
 */
public class JwtIssuerAuthCache extends JwtIssuer {

  public static final String BROKER_SESSION_UUID = "broker.session.uuid";

  private CloseableVerificationKeyResolver verificationKeyResolver;

  public void configure(Map<String, ?> brokerConfigs) {
    // A missing uuid stays null instead of becoming the text "null".
    String sessionUuid = Objects.toString(brokerConfigs.get(BROKER_SESSION_UUID), null);
    // The method reference makes a CloseableVerificationKeyResolver whose close() is the
    // interface's empty default.
    verificationKeyResolver = new KafkaVerificationKeyResolver(issuer(), sessionUuid, null)::resolveKey;
  }

  @Override
  public CloseableVerificationKeyResolver verificationKeyResolver() {
    return verificationKeyResolver;
  }
}
