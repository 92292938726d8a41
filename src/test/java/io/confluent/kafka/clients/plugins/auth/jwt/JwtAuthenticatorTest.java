/*
 * Tests JwtAuthenticator logins whose verification keys come from a TrustCache registered in
 * AuthStore under a random session id. Every token is signed with key k1. Each key set is keyed by
 * issuer and JWKS endpoint, and only endpoint B's sets hold k1. The SecurityContext either names
 * an endpoint directly or asks the resolver to search identity pools or an org's providers.
 * Resolution through pools records the chosen provider back into the context. The tests cover
 * claims and scope read from a valid token, signature extraction, and the message given for each
 * refused token.
 */
package io.confluent.kafka.clients.plugins.auth.jwt;

import static io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator.CONFLUENT_ISSUER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.common.multitenant.oauth.OAuthBearerJwsToken;
import io.confluent.kafka.server.plugins.auth.oauth.KafkaVerificationKeyResolver;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.store.data.JwtIssuerKey;
import io.confluent.security.trustservice.store.TrustCache;
import io.confluent.security.trustservice.store.data.IdentityPool;
import io.confluent.security.trustservice.store.data.IdentityProvider;
import io.confluent.security.util.SecurityContext;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JwtAuthenticatorTest {

  private static final String EP_A = "https://a.example/jwks";
  private static final String EP_B = "https://b.example/jwks";
  /**
   * A random session id keeps this AuthStore registration apart from other registrations in the
   * same JVM.
   */
  private static final String SESSION = UUID.randomUUID().toString();
  private static RsaJsonWebKey key;

  @BeforeAll
  public static void setUp() throws Exception {
    // This key signs every token; "other" is a separate key pair that cannot verify them.
    key = RsaJwkGenerator.generateJwk(2048);
    key.setKeyId("k1");
    RsaJsonWebKey other = RsaJwkGenerator.generateJwk(2048);
    other.setKeyId("k2");
    TrustCache cache = new TrustCache();
    cache.putIdentityProvider(new IdentityProvider("p1", "org1", EP_A));
    cache.putIdentityProvider(new IdentityProvider("p2", "org1", EP_B));
    cache.putIdentityPool(new IdentityPool("pool1", "p1"));
    cache.putIdentityPool(new IdentityPool("pool2", "p2"));
    // EP_A's set holds only k2, so a resolution that reaches provider p1 alone finds no usable key
    // for k1 tokens.
    cache.putJsonWebKeySet(JwtIssuerKey.cacheKeyV2(CONFLUENT_ISSUER, EP_A), new JsonWebKeySet(other));
    cache.putJsonWebKeySet(JwtIssuerKey.cacheKeyV2(CONFLUENT_ISSUER, EP_B), new JsonWebKeySet(key));
    // A k1 set under issuer "Other" at EP_B lets an authenticator expecting issuer Other resolve
    // the key in the last refusal test.
    cache.putJsonWebKeySet(JwtIssuerKey.cacheKeyV2("Other", EP_B), new JsonWebKeySet(key));
    AuthStore.register(SESSION, new AuthStore(cache));
  }

  /**
   * Builds a valid token, expiring in 10 minutes with scope "a b" and subject u1, then applies
   * change before signing. A null kid leaves the header out.
   */
  private static String token(String kid, Consumer<JwtClaims> change) throws Exception {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(CONFLUENT_ISSUER);
    claims.setSubject("u1");
    claims.setAudience("kafka");
    claims.setExpirationTimeMinutesInTheFuture(10);
    claims.setStringListClaim("scope", "a", "b");
    claims.setClaim("orgResourceId", "org-r");
    change.accept(claims);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(key.getPrivateKey());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    if (kid != null) {
      jws.setKeyIdHeaderValue(kid);
    }
    return jws.getCompactSerialization();
  }

  private static SecurityContext endpoint() {
    return new SecurityContext(1).add("jwksEndpoint", EP_B);
  }

  /**
   * With no audiences given, audienceRequired is false. The method reference adapts the resolver's
   * resolveKey to CloseableVerificationKeyResolver.
   */
  private static JwtAuthenticator auth(String iss, SecurityContext ctx, String... aud) {
    KafkaVerificationKeyResolver resolver = new KafkaVerificationKeyResolver("test", SESSION, ctx);
    return new JwtAuthenticator(new JwtAuthenticatorConfig() {
      public String issuer() {
        return iss;
      }

      public CloseableVerificationKeyResolver verificationKeyResolver() {
        return resolver::resolveKey;
      }

      public List<String> audience() {
        return List.of(aud);
      }

      public boolean audienceRequired() {
        return aud.length > 0;
      }
    });
  }

  /**
   * The refusal must be a JwtVerificationException whose message contains reason; the full message
   * is shown on failure.
   */
  private static void refused(JwtAuthenticator auth, String jws, String reason) {
    String msg = assertThrows(JwtVerificationException.class, () -> auth.login(jws)).getMessage();
    assertTrue(msg.contains(reason), msg);
  }

  @Test
  public void testLoginByEndpoint() throws Exception {
    String jws = token("k1", c -> { });
    JwtAuthenticator auth = auth(CONFLUENT_ISSUER, endpoint(), "kafka");
    OAuthBearerJwsToken token = (OAuthBearerJwsToken) auth.login(jws);
    assertEquals(Set.of("a", "b"), token.scope());
    assertEquals("u1", token.principalName());
    assertEquals(CONFLUENT_ISSUER, token.issuer());
    // Naming "orgResourceId" takes the scope from that claim instead of "scope", which gives
    // {"org-r"}.
    assertEquals(Set.of("org-r"), auth.login(jws, "orgResourceId").scope());
    // The signature is the text after the last dot of the compact JWS.
    assertEquals(jws.substring(jws.lastIndexOf('.') + 1), JwtAuthenticator.extractSignature(token));
    // A token value with only two dot-separated parts has no signature part, so extraction is
    // refused.
    OAuthBearerToken bad = new OAuthBearerJwsToken("x.y", Set.of(), 0, "u1", 0L, null, null);
    assertThrows(IllegalArgumentException.class, () -> JwtAuthenticator.extractSignature(bad));
  }

  @Test
  public void testLoginByUnionOfPools() throws Exception {
    String jws = token("k1", c -> { });
    // pool1 and pool2 lead to providers p1 and p2. Only p2's endpoint EP_B holds k1, so login
    // succeeds and the resolver stores "p2" in the context.
    SecurityContext ctx = new SecurityContext(2).add("unionOfPools", true).add("identityPoolId", "pool1,pool2");
    assertEquals("u1", auth(CONFLUENT_ISSUER, ctx).login(jws).principalName());
    assertEquals("p2", ctx.strVal("providerId", null, true));
    // Searching by org reaches both providers of org1 and again settles on p2; the flag given as
    // the string "true" is accepted too.
    SecurityContext org = new SecurityContext(3).add("unionOfPools", "true").add("orgId", "org1");
    auth(CONFLUENT_ISSUER, org).login(jws);
    assertEquals("p2", org.strVal("providerId", null, true));
    // pool1 reaches only EP_A, whose set lacks k1, so no key is found.
    SecurityContext pool1 = new SecurityContext(4).add("unionOfPools", true).add("identityPoolId", "pool1");
    refused(auth(CONFLUENT_ISSUER, pool1), jws, "Unable to find a suitable verification key");
  }

  @Test
  public void testRefused() throws Exception {
    JwtAuthenticator auth = auth(CONFLUENT_ISSUER, endpoint(), "kafka");
    // An expiry of 1000 seconds after the epoch is long past.
    refused(auth, token("k1", c -> c.setExpirationTime(NumericDate.fromSeconds(1000))), "no longer valid");
    refused(auth, token("k1", c -> c.setIssuer("Other")), "Issuer (iss) claim value (Other)");
    refused(auth, token("k1", c -> c.setAudience("other")), "Audience (aud) claim [other]");
    refused(auth, token(null, c -> { }), "Cannot find kid field");
    // k9 appears in none of EP_B's sets.
    refused(auth, token("k9", c -> { }), "Unable to find a suitable verification key");
    refused(auth, token("k1", c -> c.unsetClaim("sub")), "No Subject (sub) claim");
    String noSub = token("k1", c -> {
      c.setIssuer("Other");
      c.unsetClaim("sub");
    });
    // An authenticator expecting issuer Other and no audience accepts the missing sub, and the
    // principal name comes back null.
    assertEquals(null, auth("Other", endpoint()).login(noSub).principalName());
  }
}
