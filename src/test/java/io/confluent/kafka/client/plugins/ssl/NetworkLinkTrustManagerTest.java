/*
 * Tests that NetworkLinkTrustManager needs a broker session id, and also needs routes registered
 * for that session in TrafficNetworkIdRoutesStore. A name must match both the configured suffixes
 * and those routes.
 */
package io.confluent.kafka.client.plugins.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.traffic.TrafficNetworkIdRoutes;
import org.apache.kafka.server.traffic.TrafficNetworkIdRoutesStore;
import org.junit.jupiter.api.Test;

import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.AUTH;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.chain;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.configs;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.defaultManager;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.handshake;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class NetworkLinkTrustManagerTest {

  @Test
  public void routesMustAllowTheName() throws Exception {
    Map<String, Object> configs = configs(".test", null);
    // Without "broker.session.uuid" in the configs, construction fails with ConfigException.
    assertThrows(ConfigException.class, () -> new NetworkLinkTrustManager(configs, defaultManager()));
    configs.put("broker.session.uuid", "session-1");
    NetworkLinkTrustManager tm = new NetworkLinkTrustManager(configs, defaultManager());
    X509Certificate[] good = chain("good", "ca");
    // ".test" matches "good", yet the check is refused because no routes are registered for
    // session-1 yet.
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(good, AUTH));

    // The store is static and keyed by session id, so this registration is visible to the manager
    // built earlier.
    TrafficNetworkIdRoutesStore.setRoutes("session-1", new TrafficNetworkIdRoutes(List.of(".example.test")));
    // The routes are read when a check runs, not at construction, so the same tm now completes a
    // handshake.
    handshake(tm);
    // "broker.other.test" passes the ".test" suffix but not the ".example.test" route.
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain("foreign", "ca"), AUTH));
  }
}
