/*
 * Holds a token's compact JWS, scope, lifetime, principal name and start time as the Kafka
 * OAuthBearerToken interface reports them, plus the claims map and issuer for callers that need
 * more. Each value is stored as passed to the constructor and returned as is; nothing here checks
 * or derives any of them.
 */
package io.confluent.kafka.common.multitenant.oauth;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;

/**
 * An OAuthBearerToken made from a verified JWS and its claims.
 */
public class OAuthBearerJwsToken implements OAuthBearerToken {

  private final String jws;
  private final Set<String> scope;
  private final long lifetimeMs;
  private final String principalName;
  /**
   * Boxed so that a token may have no start time; a null here is what startTimeMs() returns.
   */
  private final Long startTimeMs;
  private final Map<String, Object> claims;
  private final String issuer;

  public OAuthBearerJwsToken(String jws, Set<String> scope, long lifetimeMs, String principalName,
                             Long startTimeMs, Map<String, Object> claims, String issuer) {
    this.jws = jws;
    this.scope = scope;
    this.lifetimeMs = lifetimeMs;
    this.principalName = principalName;
    this.startTimeMs = startTimeMs;
    this.claims = claims;
    this.issuer = issuer;
  }

  @Override
  public String value() {
    return jws;
  }

  @Override
  public Set<String> scope() {
    return scope;
  }

  @Override
  public long lifetimeMs() {
    return lifetimeMs;
  }

  @Override
  public String principalName() {
    return principalName;
  }

  @Override
  public Long startTimeMs() {
    return startTimeMs;
  }

  public Map<String, Object> claims() {
    return claims;
  }

  public String issuer() {
    return issuer;
  }
}
