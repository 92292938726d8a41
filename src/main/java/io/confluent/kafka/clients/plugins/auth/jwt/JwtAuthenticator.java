package io.confluent.kafka.clients.plugins.auth.jwt;

import io.confluent.kafka.common.multitenant.oauth.OAuthBearerJwsToken;
import io.confluent.security.util.JwtUtils;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Authenticates a JWT, decoding it into a {@link OAuthBearerToken} using
 * settings provided in {@link JwtAuthenticatorConfig}.
 * The JWT must use the JWS Compact Serialization form.
 */
public final class JwtAuthenticator implements Closeable {

  private final Logger log = LoggerFactory.getLogger(getClass());
  private static final String DEFAULT_SCOPE_CLAIM = "scope";
  public static final String CONFLUENT_ISSUER = "Confluent";
  public static final String JTI_CLAIM_REQUIRED = "jtiRequired";
  public static final String IAT_CLAIM_REQUIRED = "iatRequired";

  private final JwtConsumer jwtConsumer;
  private final String issuer;
  private final CloseableVerificationKeyResolver keyResolver;

  /**
   * Creates a JwtAuthenticator.
   * @param  issuer              Issuer ({@code iss} name of the Kafka broker allowed to authenticate.
   * @param  keyResolver         Provides the JWS verification key.
   * @param  audience            Valid broker audience values: if non-empty, the
   *                             {@code aud} claim must contain a value from this collection.
   *                             If null or empty, the {@code aud} claim is not validated.
   * @param claimOptions JWT claim options
   */
  public JwtAuthenticator(final String issuer,
                          final CloseableVerificationKeyResolver keyResolver,
                          final List<String> audience,
                          final Map<String, Boolean> claimOptions) {
    // Issuer is checked first. Because of this, issuer() can promise a non-empty value.
    if (issuer == null || issuer.isEmpty()) {
      throw new IllegalArgumentException("Issuer must not be null or empty");
    }
    if (Objects.isNull(claimOptions)) {
      throw new IllegalArgumentException("claimOptions must not be null");
    }
    Objects.requireNonNull(keyResolver, "keyResolver is a required parameter which must not be null");

    this.issuer = issuer;
    this.keyResolver = keyResolver;

    JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder()
            .setVerificationKeyResolver(keyResolver)
            .setRequireExpirationTime();

    // Require subject only when issuer is "Confluent".
    if (CONFLUENT_ISSUER.equalsIgnoreCase(this.issuer)) {
      jwtConsumerBuilder.setRequireSubject();
    }

    // A missing key counts as false, so an empty map leaves jti and iat optional.
    if (claimOptions.getOrDefault(JTI_CLAIM_REQUIRED, false)) {
      jwtConsumerBuilder.setRequireJwtId();
    }

    if (claimOptions.getOrDefault(IAT_CLAIM_REQUIRED, false)) {
      jwtConsumerBuilder.setRequireIssuedAt();
    }

    jwtConsumerBuilder.setExpectedIssuer(issuer);

    // With no audience values, aud is not checked at all. Without the skip call, jose4j would
    // reject any token that carries an aud claim.
    if (audience != null && !audience.isEmpty()) {
      jwtConsumerBuilder.setExpectedAudience(audience.toArray(new String[0]));
    } else {
      jwtConsumerBuilder.setSkipDefaultAudienceValidation();
    }

    this.jwtConsumer = jwtConsumerBuilder.build();
  }

  public JwtAuthenticator(final String issuer,
                          final CloseableVerificationKeyResolver keyResolver,
                          final List<String> audience,
                          final boolean audienceRequired) {
    // The audience list is passed through, but claimOptions is always empty here, so jti and iat
    // are never required through this path.
    this(issuer, keyResolver, audience, Collections.emptyMap());
  }

  /**
   * Create a JwtAuthenticator with a null audience -- the configured broker will not
   * validate the {@code aud} claim.
   * @param  issuer        Issuer ({@code iss} name of the Kafka broker allowed to authenticate.
   * @param  keyResolver  Provides the JWS verification key.
   */
  public JwtAuthenticator(final String issuer, final CloseableVerificationKeyResolver keyResolver) {
    this(issuer, keyResolver, null, false);
  }

  /**
   * Create a JwtAuthenticator with a configuration properties object.
   */
  public JwtAuthenticator(final JwtAuthenticatorConfig config) {
    this(config.issuer(), config.verificationKeyResolver(), config.audience(), config.audienceRequired());
  }

  /**
   * Decode the JWT string and convert it to {@link OAuthBearerToken}.
   * @param jws An encoded JWS Token
   * @param scopeClaim Claim to use as scope to override default scope claim
   * @return A deserialized OAuthBearerToken
   * @throws JwtVerificationException If the token is not a valid JSON Web Token
   */
  public OAuthBearerToken login(String jws, String scopeClaim) throws JwtVerificationException {
    try {
      // This verifies the signature through keyResolver, requires exp, and checks iss against the
      // configured issuer. It also checks sub, jti, iat and aud when the constructor enabled them.
      // Any failure surfaces as InvalidJwtException.
      JwtClaims claims = jwtConsumer.processToClaims(jws);

      Set<String> scope;
      // Only the claim named "orgResourceId" is read as a single string and wrapped in a
      // one-element set. Every other claim name is read as a string list, so a plain string there
      // raises MalformedClaimException.
      if ("orgResourceId".equals(scopeClaim)) {
        // deal with string scope
        scope = new HashSet<>(Arrays.asList(claims.getStringClaimValue(scopeClaim)));
      } else {
          // deal with list scope
          scope = new HashSet<>(claims.getStringListClaimValue(scopeClaim));
      }
      return new OAuthBearerJwsToken(jws,
              scope,
              claims.getExpirationTime().getValueInMillis(),
              claims.getSubject(),
              Objects.isNull(claims.getIssuedAt()) ? 0 : claims.getIssuedAt().getValueInMillis(),
              claims.getClaimsMap(),
              claims.getIssuer());
    } catch (InvalidJwtException | MalformedClaimException e) {
      log.debug("Failed to process token {}", e.getMessage());
      throw new JwtVerificationException("Failed to validate authentication token : " + JwtUtils.errorMessage(e));
    }
  }

  /**
   * Decode the JWT string and convert it to {@link OAuthBearerToken}.
   * @param jws An encoded JWS Token
   * @return A deserialized OAuthBearerToken with scope claim 'scope'
   * @throws JwtVerificationException If the token is not a valid JSON Web Token
   */
  public OAuthBearerToken login(String jws) throws JwtVerificationException {
    return login(jws, DEFAULT_SCOPE_CLAIM);
  }

  /**
   * This is used to verify a token when any information other than the token value is unknown.
   * @param token A pre-deserialized JWT token in the form of an OAutBearerToken
   * @return A deserialized form of the OAuthBearerToken
   * @throws JwtVerificationException
   */
  public OAuthBearerToken login(OAuthBearerToken token) throws JwtVerificationException {
    return login(token.value(), DEFAULT_SCOPE_CLAIM);
  }


  /**
   * Extract the encoded base64url signature portion of the JWT
   * @param jwt a syntactically valid base64url encoded signed JWT
   * @return the encoded JWS signature portion of the JWT
   */
  public static String extractSignature(OAuthBearerToken jwt) {
    Objects.requireNonNull(jwt, "JwtBearerToken must not be null");
    try {
      // Any parse failure, including a null token value, is reported as IllegalArgumentException.
      // The signature is only extracted here, never verified.
      return ((JsonWebSignature) JsonWebSignature.fromCompactSerialization(jwt.value())).getEncodedSignature();
    } catch (Exception t) {
      throw new IllegalArgumentException("Invalid JWS", t);
    }
  }

  /**
   * Issuer ({@code iss}) name of the Kafka broker authenticator.
   * @return the name, it is never {@code null} or empty
   */
  public String issuer() {
    return issuer;
  }

  @Override
  public void close() throws IOException {
    // Closing the authenticator closes the key resolver passed to the constructor, so the resolver
    // must not be shared with a longer-lived owner.
    keyResolver.close();
  }
}
