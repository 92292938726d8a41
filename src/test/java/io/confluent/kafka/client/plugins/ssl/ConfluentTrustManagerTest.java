/*
 * Shared fixtures and rules for trust managers that wrap a default PKIX manager. Certificates come
 * from a PKCS12 resource. Each manager is configured with host suffixes and a JSON list of revoked
 * certificate ids. checkRules takes any constructor through Maker, so one set of accept and refuse
 * cases can run against several managers. handshake drives two SSLEngines in memory so that the
 * manager is also exercised inside a real TLS exchange. NetworkLinkTrustManagerTest reuses these
 * static helpers.
 */
package io.confluent.kafka.client.plugins.ssl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ConfluentTrustManagerTest {
  /**
   * The same password opens the keystore and its key entries, in store() and in keys.init.
   */
  private static final char[] PASS = "changeit".toCharArray();
  /**
   * JSON template for a single revoked entry: the issuer name, then one hex serial.
   */
  private static final String REVOKED = "[{\"issuer\": \"%s\", \"serial_numbers\": [\"%s\"]}]";
  public static final String AUTH = "ECDHE_ECDSA";
  /**
   * A comma-separated list with a space after the comma. ".example.test" matches the SAN of
   * "good", and nothing in it matches "foreign".
   */
  public static final String SUFFIXES = ".other.invalid, .example.test";

  public interface Maker {
    X509ExtendedTrustManager make(Map<String, Object> configs, X509ExtendedTrustManager tm) throws Exception;
  }

  public static Map<String, Object> configs(String suffixes, String revoked) {
    Map<String, Object> configs = new HashMap<>();
    configs.put("confluent.ccloud.host.suffixes", suffixes);
    configs.put("confluent.security.revoked.certificate.ids", revoked);
    return configs;
  }

  /**
   * Reloads the resource on every call, so each certificate in chain comes from a fresh load.
   */
  private static KeyStore store() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = ConfluentTrustManagerTest.class.getResourceAsStream("certs.p12")) {
      store.load(in, PASS);
    }
    return store;
  }

  /** Aliases: "ca", "good" (SAN broker.example.test), "foreign" (broker.other.test), "rogue" (self-signed). */
  public static X509Certificate[] chain(String... aliases) throws Exception {
    X509Certificate[] chain = new X509Certificate[aliases.length];
    for (int i = 0; i < aliases.length; i++) {
      chain[i] = (X509Certificate) store().getCertificate(aliases[i]);
    }
    return chain;
  }

  /** The default manager: trusts the CA alone. */
  public static X509ExtendedTrustManager defaultManager() throws Exception {
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    // Loading with null makes an empty keystore, which then holds only the CA entry.
    trusted.load(null, null);
    trusted.setCertificateEntry("ca", store().getCertificate("ca"));
    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
    factory.init(trusted);
    // The first manager from a PKIX factory is used as the X509ExtendedTrustManager that the
    // wrappers delegate to.
    return (X509ExtendedTrustManager) factory.getTrustManagers()[0];
  }

  /** A TLS handshake in memory with client auth; both sides present "good" and check the peer with tm. */
  public static void handshake(X509ExtendedTrustManager tm) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
    keys.init(store(), PASS);
    SSLContext context = SSLContext.getInstance("TLS");
    // Both engines share this context, so tm judges the server's certificate on the client side
    // and the client's certificate on the server side.
    context.init(keys.getKeyManagers(), new TrustManager[] {tm}, null);
    SSLEngine client = context.createSSLEngine();
    SSLEngine server = context.createSSLEngine();
    client.setUseClientMode(true);
    server.setUseClientMode(false);
    // Requiring client auth makes the server ask for and check a client certificate, so
    // checkClientTrusted is exercised too.
    server.setNeedClientAuth(true);
    ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
    ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
    client.beginHandshake();
    server.beginHandshake();
    // 100 rounds is a fixed upper bound on the exchange. A refused certificate surfaces as an
    // SSLException thrown from wrap or unwrap, and an unfinished handshake fails the status
    // assertions below.
    for (int i = 0; i < 100; i++) {
      step(client, toServer, toClient);
      step(server, toClient, toServer);
    }
    assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
    assertEquals(HandshakeStatus.NOT_HANDSHAKING, server.getHandshakeStatus());
  }

  /**
   * Advances one engine by one step: a wrap writes handshake bytes to out, delegated tasks run
   * inline, and an unwrap consumes what the peer wrote into in.
   */
  private static void step(SSLEngine engine, ByteBuffer out, ByteBuffer in) throws SSLException {
    switch (engine.getHandshakeStatus()) {
      case NEED_WRAP -> engine.wrap(ByteBuffer.allocate(0), out);
      case NEED_TASK -> engine.getDelegatedTask().run();
      case NEED_UNWRAP -> {
        // flip exposes the peer's bytes for reading. compact keeps any unread bytes and returns
        // the buffer to write mode for the peer's next wrap.
        engine.unwrap(in.flip(), ByteBuffer.allocate(1 << 16));
        in.compact();
      }
      default -> { }
    }
  }

  /**
   * A refusal must hold in both directions, for server and client checks alike.
   */
  private static void assertRefused(X509ExtendedTrustManager tm, X509Certificate[] chain) {
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, AUTH));
    assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain, AUTH));
  }

  /** The rules that both packages' managers share. */
  public static void checkRules(Maker maker) throws Exception {
    // A null revoked list means nothing is revoked, so only the suffixes and the CA chain decide.
    X509ExtendedTrustManager tm = maker.make(configs(SUFFIXES, null), defaultManager());
    X509Certificate[] good = chain("good", "ca");
    X509Certificate[] foreign = chain("foreign", "ca");
    tm.checkServerTrusted(good, AUTH);
    tm.checkClientTrusted(good, AUTH);
    // Each chain is refused for a different reason: foreign's name lies outside the suffixes, the
    // empty chain has no certificate, and rogue is self-signed rather than issued by the CA.
    for (X509Certificate[] chain : List.of(foreign, chain(), chain("rogue"))) {
      assertRefused(tm, chain);
    }

    // The engine-aware check's message depends on whether the engine wants client auth.
    SSLEngine engine = SSLContext.getDefault().createSSLEngine();
    String ours = "A trusted client certificate not found";
    // Without want-client-auth, the refusal carries some message other than ours.
    assertNotEquals(ours, assertThrows(CertificateException.class,
        () -> tm.checkClientTrusted(foreign, AUTH, engine)).getMessage());
    engine.setWantClientAuth(true);
    assertEquals(ours, assertThrows(CertificateException.class,
        () -> tm.checkClientTrusted(foreign, AUTH, engine)).getMessage());

    // The issuer is given lowercase with a doubled space after the comma, and the serial is in
    // uppercase hex. "good" is still revoked, so both fields match despite these differences in
    // case and spacing.
    assertRefused(maker.make(configs(SUFFIXES, String.format(REVOKED, "cn=test ca,  o=test", "2756BF6FBA2FADFD")),
        defaultManager()), good);
    // The same serial under a different issuer does not revoke "good".
    maker.make(configs(SUFFIXES, String.format(REVOKED, "CN=Other CA", "2756bf6fba2fadfd")), defaultManager())
        .checkServerTrusted(good, AUTH);
    // A revoked leaf is refused even beside another certificate whose name matches.
    X509ExtendedTrustManager bothNames = maker.make(configs(SUFFIXES + ", .other.test",
        String.format(REVOKED, "CN=Test CA, O=Test", "2756bf6fba2fadfd")), defaultManager());
    // With ".other.test" added, foreign's name would also pass. The chain is still refused because
    // its revoked leaf comes first.
    assertEquals("A trusted server certificate not found", assertThrows(CertificateException.class,
        () -> bothNames.checkServerTrusted(chain("good", "foreign", "ca"), AUTH)).getMessage());
    // Malformed revoked-id JSON makes construction itself throw IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> maker.make(configs(SUFFIXES, "[{\"issuer\": "), defaultManager()));
  }

  @Test
  public void handshakeNeedsAMatchingName() throws Exception {
    // The handshake passes when "good"'s name matches a suffix, and fails as an
    // SSLHandshakeException when the only suffix is ".other.test".
    handshake(new ConfluentTrustManager(configs(SUFFIXES, null), defaultManager()));
    assertThrows(SSLHandshakeException.class,
        () -> handshake(new ConfluentTrustManager(configs(".other.test", null), defaultManager())));
  }

  @Test
  public void checksAcceptAndRefuse() throws Exception {
    // The constructor reference fits Maker because it takes the configs and the wrapped manager.
    checkRules(ConfluentTrustManager::new);
  }
}
