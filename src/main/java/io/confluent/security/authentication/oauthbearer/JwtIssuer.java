/*
 * Holds the settings shared by every issuer type, filled by Jackson from the issuer, audience and
 * audience_required properties, while the subtype chosen by the "type" property supplies
 * verificationKeyResolver().
 */
package io.confluent.security.authentication.oauthbearer;

import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticatorConfig;
import io.confluent.security.auth.dataplane.JwtIssuerAuthCache;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonSubTypes;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * One JWT issuer of the authenticator; the "type" property picks where its keys come from.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // "auth_cache" gives an issuer whose keys come from the broker's trust cache, "spire" gives
    // JwtIssuerSpire.
    @JsonSubTypes.Type(value = JwtIssuerAuthCache.class, name = "auth_cache"),
    @JsonSubTypes.Type(value = JwtIssuerSpire.class, name = "spire")})
public abstract class JwtIssuer implements JwtAuthenticatorConfig {

  @JsonProperty("issuer")
  private String issuer;

  // Left null when absent, which leaves aud unchecked.
  @JsonProperty("audience")
  private List<String> audience;

  // False when the property is absent.
  @JsonProperty("audience_required")
  private boolean audienceRequired;

  @Override
  public String issuer() {
    return issuer;
  }

  @Override
  public List<String> audience() {
    return audience;
  }

  @Override
  public boolean audienceRequired() {
    return audienceRequired;
  }
}
