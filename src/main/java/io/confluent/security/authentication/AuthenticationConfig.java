package io.confluent.security.authentication;

import io.confluent.security.authentication.oauthbearer.JwtAuthenticationConfig;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonSubTypes;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Closeable;
import java.util.List;

/**
 * An authenticator's settings as read from properties or YAML; the "type" property picks the
 * subtype.
 *
 * @param <A> the authenticator that the settings create
 * @param <I> the issuers whose credentials it accepts
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = JwtAuthenticationConfig.class, name = "jwt"))
public abstract class AuthenticationConfig<A extends Closeable, I> {

  /**
   * The issuers exactly as read from the settings.
   */
  public abstract List<I> issuers();

  /**
   * The result is Closeable, and whoever receives it must close it.
   */
  public abstract A createAuthenticator();
}
