/*
 * Tests that FilteringDnsResolver refuses loopback, private and class E addresses according to
 * three independent flags. A CIDR deny list refuses further addresses, and an allow list overrides
 * the flags. Refusals surface as KafkaException.
 */
package io.confluent.kafka.clients.plugins.auth.oauth;

import java.util.List;

import org.apache.kafka.common.KafkaException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FilteringDnsResolverTest {
  /**
   * The flags are passed in the order local, private, class E, then the deny and allow CIDR lists.
   */
  private static FilteringDnsResolver resolver(boolean local, boolean priv, boolean classE, List<String> deny,
                                               List<String> allow) {
    return new FilteringDnsResolver(local, priv, classE, deny, allow);
  }

  @Test
  public void filtersEachAddressClass() throws Exception {
    FilteringDnsResolver all = resolver(true, true, true, List.of(), List.of());
    assertThrows(KafkaException.class, () -> all.resolve("localhost"));
    assertThrows(KafkaException.class, () -> all.resolve("10.1.2.3"));
    assertThrows(KafkaException.class, () -> all.resolve("192.168.4.5"));
    assertThrows(KafkaException.class, () -> all.resolve("240.0.0.0"));
    assertThrows(KafkaException.class, () -> all.resolve("250.1.1.1"));
    assertEquals("203.0.113.7", all.resolve("203.0.113.7")[0].getHostAddress());

    FilteringDnsResolver none = resolver(false, false, false, List.of(), List.of());
    assertEquals("10.1.2.3", none.resolve("10.1.2.3")[0].getHostAddress());
    // Only the private flag is on, so loopback and class E addresses pass.
    FilteringDnsResolver onlyPrivate = resolver(false, true, false, List.of(), List.of());
    assertEquals("127.0.0.1", onlyPrivate.resolve("127.0.0.1")[0].getHostAddress());
    assertEquals("250.1.1.1", onlyPrivate.resolve("250.1.1.1")[0].getHostAddress());
  }

  @Test
  public void allowListWinsAndInvalidCidrIsIgnored() throws Exception {
    // One entry in each list is malformed, yet construction succeeds and the valid entries still
    // apply.
    FilteringDnsResolver resolver = resolver(true, true, true, List.of("203.0.113.0/24", "not-a-cidr"),
        List.of("10.0.0.0/8", "999.0.0.0/8"));
    assertEquals("10.1.2.3", resolver.resolve("10.1.2.3")[0].getHostAddress());
    assertThrows(KafkaException.class, () -> resolver.resolve("203.0.113.7"));
    assertThrows(KafkaException.class, () -> resolver.resolve("172.16.0.1"));
    // An address in neither list and in no refused class passes.
    assertEquals("198.51.100.1", resolver.resolve("198.51.100.1")[0].getHostAddress());
    // Canonical-name lookup applies the same filter, and the refusal names the address.
    KafkaException e = assertThrows(KafkaException.class, () -> resolver.resolveCanonicalHostname("192.168.0.1"));
    assertTrue(e.getMessage().contains("192.168.0.1"));
  }

  @Test
  public void hasViolatingIpAddress() throws Exception {
    // hasViolatingIpAddress reports a refusal as a boolean instead of throwing, so it reflects the
    // flags the same way.
    FilteringDnsResolver resolver = resolver(false, true, false, List.of(), List.of());
    assertTrue(resolver.hasViolatingIpAddress("10.1.2.3"));
    assertFalse(resolver.hasViolatingIpAddress("203.0.113.7"));
    assertFalse(resolver(false, false, false, List.of(), List.of()).hasViolatingIpAddress("10.1.2.3"));
  }
}
