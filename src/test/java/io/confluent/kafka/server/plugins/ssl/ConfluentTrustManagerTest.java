/*
 * Runs the client trust manager tests' handshake and rule checks against the server's
 * ConfluentTrustManager, built from the same configs and default manager.
 */
package io.confluent.kafka.server.plugins.ssl;

import org.junit.jupiter.api.Test;

import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.SUFFIXES;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.checkRules;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.configs;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.defaultManager;
import static io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerTest.handshake;

public class ConfluentTrustManagerTest {

  @Test
  public void acceptsAndRefusesLikeTheClientManager() throws Exception {
    handshake(new ConfluentTrustManager(configs(SUFFIXES, null), defaultManager()));
    // The constructor reference lets the shared rule checks build server managers.
    checkRules(ConfluentTrustManager::new);
  }
}
