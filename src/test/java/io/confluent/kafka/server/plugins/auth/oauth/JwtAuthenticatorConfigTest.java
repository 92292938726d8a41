/*
 * Builds JwtAuthenticator instances through JwtAuthenticatorConfig, once from prefixed flat
 * properties and once from a YAML file named by config.url, and checks that both accept and refuse
 * the same tokens. setUp makes two RSA keys. Key k1 goes into a TrustCache behind an AuthStore
 * registered under a random session id, which configs passes as broker.session.uuid. Key k2 is
 * served for trust domain example.org by a SpireAgentStub. token signs claims with either key, and
 * refused asserts that login throws with a given reason.
 */
package io.confluent.kafka.server.plugins.auth.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.clients.plugins.auth.jwt.JwtVerificationException;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.store.data.JwtIssuerKey;
import io.confluent.security.authentication.oauthbearer.JwtAuthenticator;
import io.confluent.security.authentication.oauthbearer.SpireAgentStub;
import io.confluent.security.trustservice.store.TrustCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.config.ConfigException;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JwtAuthenticatorConfigTest {

  private static final String SESSION = UUID.randomUUID().toString();
  private static final String SPIRE = "https://spire.example";
  private static final String SUB = "spiffe://example.org/app";
  private static RsaJsonWebKey cacheKey;
  private static RsaJsonWebKey spireKey;
  private static SpireAgentStub agent;
  @TempDir
  static Path dir;

  @BeforeAll
  public static void setUp() throws Exception {
    cacheKey = RsaJwkGenerator.generateJwk(2048);
    cacheKey.setKeyId("k1");
    spireKey = RsaJwkGenerator.generateJwk(2048);
    spireKey.setKeyId("k2");
    TrustCache cache = new TrustCache();
    // Registers k1's key set under the cache key for issuer Confluent; the auth_cache issuer in
    // the configs must find it there to accept tokens signed with k1.
    cache.putJsonWebKeySet(JwtIssuerKey.cacheKeyV2("Confluent", ""), new JsonWebKeySet(cacheKey));
    AuthStore.register(SESSION, new AuthStore(cache));
    // The stub answers only for example.org, the trust domain of SUB, and holds only k2.
    agent = new SpireAgentStub(Map.of("example.org", new JsonWebKeySet(spireKey).toJson()));
  }

  @AfterAll
  public static void tearDown() {
    agent.close();
  }

  /**
   * Every token has subject SUB, the single scope a and ten minutes to live. It is RS256-signed
   * with the key's private part and carries the key id in its header.
   */
  private static String token(String iss, RsaJsonWebKey key, String aud) throws Exception {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(iss);
    claims.setSubject(SUB);
    claims.setAudience(aud);
    claims.setExpirationTimeMinutesInTheFuture(10);
    claims.setStringListClaim("scope", "a");
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(key.getPrivateKey());
    jws.setKeyIdHeaderValue(key.getKeyId());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * Arguments are key/value pairs, and each key gains the authenticator.jwt. prefix. For example,
   * configs("type", "jwt") gives broker.session.uuid plus authenticator.jwt.type=jwt. An odd
   * argument count throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> configs(String... pairs) {
    Map<String, Object> configs = new HashMap<>(Map.of("broker.session.uuid", SESSION));
    for (int i = 0; i < pairs.length; i += 2) {
      configs.put("authenticator.jwt." + pairs[i], pairs[i + 1]);
    }
    return configs;
  }

  private static JwtAuthenticator create(Map<String, Object> configs) {
    // The same map both picks the instance and supplies the settings the authenticator is built
    // from.
    return JwtAuthenticatorConfig.newInstance(configs).generateConfig(configs);
  }

  private static void refused(JwtAuthenticator auth, String jws, String reason) {
    String msg = assertThrows(JwtVerificationException.class, () -> auth.login(jws)).getMessage();
    assertTrue(msg.contains(reason), msg);
  }

  @Test
  public void testFromPropertiesAndYaml() throws Exception {
    // An empty config.url leaves the issuers to the indexed properties; the auth_cache issuer
    // requires audience kafka, while the spire issuer sets no audience.
    Map<String, Object> props = configs("config.url", "", "type", "jwt", "spire_agent_socket_endpoint", agent.endpoint(),
        "issuers.1.type", "auth_cache", "issuers.1.issuer", "Confluent", "issuers.1.audience.1", "kafka",
        "issuers.2.type", "spire", "issuers.2.issuer", SPIRE);
    Path yaml = Files.writeString(dir.resolve("jwt.yaml"), String.join("\n", "type: jwt",
        "spire_agent_socket_endpoint: " + agent.endpoint(), "issuers:",
        "  - {type: auth_cache, issuer: Confluent, audience: [kafka]}", "  - {type: spire, issuer: '" + SPIRE + "'}"));
    for (Map<String, Object> configs : List.of(props, configs("config.url", yaml.toString()))) {
      JwtAuthenticator auth = create(configs);
      assertEquals(SUB, auth.login(token("Confluent", cacheKey, "kafka")).principalName());
      String spire = token(SPIRE, spireKey, "any");
      assertEquals(SUB, auth.login(spire).principalName());
      // Three tokens are each refused with their own reason: the wrong audience for Confluent, a
      // spire token signed with k1 (which the agent does not hold), and an unknown issuer.
      refused(auth, token("Confluent", cacheKey, "any"), "Audience (aud) claim [any]");
      refused(auth, token(SPIRE, cacheKey, "any"), "No authority found for the trust domain example.org and key id k1");
      refused(auth, token("Other", cacheKey, "kafka"), "No authenticator is configured for issuer Other");
      auth.close();
      // After close, even the spire token accepted above is refused.
      refused(auth, spire, "closed");
    }
  }

  @Test
  public void testBadConfigs() {
    String missing = dir.resolve("none.yaml").toString();
    Exception e = assertThrows(IllegalArgumentException.class, () -> create(configs("config.url", missing)));
    // A config.url naming a missing file fails with this exact message.
    assertEquals("Expected file in <config.url> " + missing + " is missing", e.getMessage());
    // An unknown type fails as a ConfigException whose message reports the read failure.
    e = assertThrows(ConfigException.class, () -> create(configs("type", "other", "issuers.1.issuer", "x")));
    assertTrue(e.getMessage().contains("Failed to read authentication configuration"), e.getMessage());
  }
}
