/*
 * Verifies a token by handing it to the jwt-package authenticator of the issuer named by the iss
 * claim, which is read from the payload before any signature check. That read only chooses the
 * authenticator; the result or exception of the chosen authenticator's login is what the caller
 * gets. The map from iss to authenticator is filled once in the constructor and only read
 * afterwards.
 */
package io.confluent.security.authentication.oauthbearer;

import io.confluent.kafka.clients.plugins.auth.jwt.JwtVerificationException;
import io.confluent.security.util.JwtUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;

/**
 * Verifies a JWT with the authenticator of the issuer that its (unverified) {@code iss} names.
 */
public class JwtAuthenticator implements Closeable {

  private final Map<String, io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator> authenticators =
      new HashMap<>();

  public JwtAuthenticator(List<JwtIssuer> issuers) {
    for (JwtIssuer issuer : issuers) {
      // Issuers sharing an iss value overwrite one another; the last one listed keeps the entry.
      authenticators.put(issuer.issuer(), new io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator(issuer));
    }
  }

  /**
   * Verifies the JWS compact form {@code jws}.
   * @throws JwtVerificationException if the token is malformed, from an unknown issuer or invalid
   */
  public OAuthBearerToken login(String jws) throws JwtVerificationException {
    String issuer;
    try {
      JsonWebSignature signature = new JsonWebSignature();
      signature.setCompactSerialization(jws);
      // A token without an iss claim yields null here and is refused below unless an issuer was
      // configured with a null name.
      issuer = JwtClaims.parse(signature.getUnverifiedPayload()).getIssuer();
    } catch (JoseException | InvalidJwtException | MalformedClaimException e) {
      throw new JwtVerificationException("Failed to read the token's issuer : " + JwtUtils.errorMessage(e));
    }
    io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator authenticator = authenticators.get(issuer);
    if (authenticator == null) {
      throw new JwtVerificationException("No authenticator is configured for issuer " + issuer);
    }
    return authenticator.login(jws);
  }

  @Override
  public void close() throws IOException {
    for (io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator authenticator : authenticators.values()) {
      // Closes each issuer's authenticator in turn; an IOException from one ends the loop and
      // reaches the caller.
      authenticator.close();
    }
  }
}
