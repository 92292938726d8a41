package io.confluent.security.authentication.oauthbearer;

/**
 * An issuer whose keys come from a SPIRE agent.
 */
public interface JwtIssuerSpireConfigurator {

  /**
   * Opens the source of JWT bundles at the agent's Workload API endpoint
   * ({@code unix:/path} or {@code tcp://ip:port}).
   */
  void configureJwtSource(String spireAgentSocketEndpoint);
}
