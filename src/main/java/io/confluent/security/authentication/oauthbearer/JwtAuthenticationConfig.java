package io.confluent.security.authentication.oauthbearer;

import io.confluent.security.authentication.AuthenticationConfig;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The JWT authenticator's settings: its issuers and the SPIRE agent's Workload API endpoint.
 * "config" (the broker's config.url, handed on with the other prefixed properties) is ignored.
 */
@JsonIgnoreProperties("config")
public class JwtAuthenticationConfig extends AuthenticationConfig<JwtAuthenticator, JwtIssuer> {

  private final List<JwtIssuer> issuers;
  /**
   * Null when absent. createAuthenticator does not use it.
   */
  private final String spireAgentSocketEndpoint;

  @JsonCreator
  public JwtAuthenticationConfig(
      @JsonProperty(value = "issuers", required = true) List<JwtIssuer> issuers,
      @JsonProperty("spire_agent_socket_endpoint") String spireAgentSocketEndpoint) {
    // Never null from JSON, because a missing "issuers" fails deserialization. The list is kept as
    // given.
    this.issuers = issuers;
    this.spireAgentSocketEndpoint = spireAgentSocketEndpoint;
  }

  @Override
  public List<JwtIssuer> issuers() {
    return issuers;
  }

  public String spireAgentSocketEndpoint() {
    return spireAgentSocketEndpoint;
  }

  /**
   * An authenticator for every issuer; call it once the issuers are configured.
   */
  @Override
  public JwtAuthenticator createAuthenticator() {
    // Builds a new authenticator on every call.
    return new JwtAuthenticator(issuers);
  }
}
