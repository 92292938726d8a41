/*
 * Resolves the verification key of a JWT-SVID through a SPIRE agent. configureJwtSource opens a
 * JWT source on the agent's Workload API endpoint. The resolver from verificationKeyResolver then
 * reads the token's subject, takes the trust domain of that SPIFFE ID, fetches that domain's
 * bundle from the source and returns the authority named by the kid header. configureJwtSource
 * must run before a resolver is used.
 */
package io.confluent.security.authentication.oauthbearer;

import io.confluent.kafka.clients.plugins.auth.jwt.CloseableVerificationKeyResolver;
import io.spiffe.exception.AuthorityNotFoundException;
import io.spiffe.exception.BundleNotFoundException;
import io.spiffe.exception.JwtSourceException;
import io.spiffe.exception.SocketEndpointAddressException;
import io.spiffe.spiffeid.SpiffeId;
import io.spiffe.workloadapi.DefaultJwtSource;
import io.spiffe.workloadapi.JwtSource;
import io.spiffe.workloadapi.JwtSourceOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Key;
import java.util.List;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.UnresolvableKeyException;

/**
 * An issuer of JWT-SVIDs: a token's key is the one with its kid in the JWT bundle that the SPIRE
 * agent serves for the trust domain of the token's subject (its SPIFFE ID).
 */
public class JwtIssuerSpire extends JwtIssuer implements JwtIssuerSpireConfigurator {

  /**
   * Each resolver reads this field when it is called, so calling configureJwtSource again changes
   * the source that existing resolvers use.
   */
  private JwtSource jwtSource;

  @Override
  public void configureJwtSource(String spireAgentSocketEndpoint) {
    try {
      jwtSource = DefaultJwtSource.newSource(
          JwtSourceOptions.builder().spiffeSocketPath(spireAgentSocketEndpoint).build());
    } catch (SocketEndpointAddressException | JwtSourceException e) {
      throw new IllegalStateException("Cannot open the JWT source at " + spireAgentSocketEndpoint, e);
    }
  }

  @Override
  public CloseableVerificationKeyResolver verificationKeyResolver() {
    return new CloseableVerificationKeyResolver() {
      @Override
      public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext)
          throws UnresolvableKeyException {
        try {
          // The payload is read before its signature is checked, because the key that checks it
          // depends on the subject's trust domain.
          String subject = JwtClaims.parse(jws.getUnverifiedPayload()).getSubject();
          return jwtSource.getBundleForTrustDomain(SpiffeId.parse(subject).getTrustDomain())
              .findJwtAuthority(jws.getKeyIdHeaderValue());
        } catch (InvalidJwtException | MalformedClaimException | BundleNotFoundException
            | AuthorityNotFoundException e) {
          // Bad claims, an unknown trust domain and an unknown kid all surface as the one checked
          // exception resolveKey may throw, with the cause kept.
          throw new UnresolvableKeyException(e.getMessage(), e);
        }
      }

      @Override
      public void close() {
        try {
          // The source belongs to the issuer, so closing one resolver closes it for every resolver
          // this issuer handed out.
          jwtSource.close();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    };
  }
}
