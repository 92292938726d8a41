/*
 * Checks CreateClusterLinkPolicy's per-tenant link caps and its checks on link configs. linkAdded
 * and linkDeleted keep the policy's record of links by id. validate refuses a link of a mode once
 * the tenant's count for that mode has reached its cap. Caps come from configure or reconfigure,
 * with per-tenant overrides on top.
 */
package io.confluent.kafka.server.plugins.policy;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.junit.jupiter.api.Test;

class CreateClusterLinkPolicyTest {
  /**
   * Tenant prefixes end in an underscore, while the overrides below are set by the id without it.
   */
  private static final Optional<String> A = Optional.of("lkc-a_");
  private static final Optional<String> B = Optional.of("lkc-b_");
  private static final Map<String, String> GOOD =
      Map.of("bootstrap.servers", "127.0.0.1:9092", "security.protocol", "SASL_SSL");
  private final CreateClusterLinkPolicy policy = new CreateClusterLinkPolicy();

  private void configure(int maxDest, int maxSource) {
    policy.reconfigure(Map.of(ClusterLinkPolicyConfig.MAX_DEST_LINKS_PER_TENANT, maxDest,
        ClusterLinkPolicyConfig.MAX_SOURCE_LINKS_PER_TENANT, maxSource));
  }

  private void ok(Optional<String> tenant, String mode) {
    assertDoesNotThrow(() -> policy.validate(tenant, mode, GOOD));
  }

  private void refused(Optional<String> tenant, String mode, Map<String, String> configs) {
    assertThrows(PolicyViolationException.class, () -> policy.validate(tenant, mode, configs));
  }

  private Uuid add(Optional<String> tenant, String mode) {
    Uuid id = Uuid.randomUuid();
    policy.linkAdded(id, tenant, mode);
    return id;
  }

  @Test
  void countsLinksPerTenantAndModeUpToTheCaps() {
    // Destination links are capped at 2 per tenant and source links at 1.
    policy.configure(Map.of(ClusterLinkPolicyConfig.MAX_DEST_LINKS_PER_TENANT, 2,
        ClusterLinkPolicyConfig.MAX_SOURCE_LINKS_PER_TENANT, 1));
    Uuid d1 = add(A, "DESTINATION");
    ok(A, "DESTINATION");
    Uuid d2 = add(A, "DESTINATION");
    // A already has two destination links, so a third is refused; its source count and B's counts
    // are separate.
    refused(A, "DESTINATION", GOOD);
    ok(A, "SOURCE");
    ok(B, "DESTINATION");
    // Adding d1 again and deleting an unknown id leave A at two destination links, so a new one is
    // still refused; deleting d2 brings A down to one.
    policy.linkAdded(d1, A, "DESTINATION");
    policy.linkDeleted(Uuid.randomUuid());
    refused(A, "DESTINATION", GOOD);
    policy.linkDeleted(d2);
    ok(A, "DESTINATION");
    // A second delete of d1 changes nothing and leaves no links.
    policy.linkDeleted(d1);
    policy.linkDeleted(d1);
    assertTrue(policy.links().isEmpty());

    Uuid both = add(B, "BIDIRECTIONAL");
    // A bidirectional link counts as one source and one destination. B's single source slot is
    // therefore used, so source and bidirectional are refused, while one of its two destination
    // slots remains.
    refused(B, "SOURCE", GOOD);
    refused(B, "BIDIRECTIONAL", GOOD);
    ok(B, "DESTINATION");
    add(B, "DESTINATION");
    refused(B, "DESTINATION", GOOD);
    ok(A, "BIDIRECTIONAL");
    assertEquals(2, policy.links().size());
    policy.linkDeleted(both);
    // Deleting the bidirectional link frees the source slot and leaves B with one destination
    // link.
    ok(B, "SOURCE");
    ok(B, "DESTINATION");
  }

  @Test
  void overridesAndReconfigureChangeTheCaps() {
    configure(0, 0);
    refused(A, "DESTINATION", GOOD);
    refused(A, "SOURCE", GOOD);
    // Overrides keyed lkc-a apply to the prefix lkc-a_, and a bidirectional link passes only when
    // both counts allow one.
    policy.setTenantMaxDestLinks(Optional.of("lkc-a"), Optional.of(1));
    policy.setTenantMaxSourceLinks(Optional.of("lkc-a"), Optional.of(1));
    ok(A, "BIDIRECTIONAL");
    refused(B, "DESTINATION", GOOD);
    // Clearing the destination override falls back to the default cap of 0, while the source
    // override stays in place.
    policy.setTenantMaxDestLinks(Optional.of("lkc-a"), Optional.empty());
    refused(A, "DESTINATION", GOOD);
    ok(A, "SOURCE");
    // New defaults apply to tenants without overrides, such as B.
    configure(1, 0);
    ok(B, "DESTINATION");
    refused(B, "SOURCE", GOOD);
  }

  @Test
  void linksWithoutTenantAreNeitherCountedNorLimited() {
    configure(0, 0);
    // A link with no tenant is not recorded, and validate skips both the caps and the config
    // checks for it, even with empty configs.
    policy.linkAdded(Uuid.randomUuid(), Optional.empty(), "DESTINATION");
    assertTrue(policy.links().isEmpty());
    assertDoesNotThrow(() -> policy.validate(Optional.empty(), "DESTINATION", Map.of()));
  }

  @Test
  void validatesTheLinkConfigs() {
    configure(1, 1);
    // Each case changes one setting of GOOD: missing or blank servers, an entry without a numeric
    // port, a missing or disallowed protocol, and a fetch size that is one too high or not a
    // number.
    for (String[] bad : new String[][] {
        {"bootstrap.servers", null}, {"bootstrap.servers", " "},
        {"bootstrap.servers", "127.0.0.1:9092,127.0.0.1"}, {"bootstrap.servers", "127.0.0.1:x"},
        {"security.protocol", null}, {"security.protocol", "SASL_PLAINTEXT"},
        {"replica.fetch.max.bytes", "1048589"}, {"replica.fetch.max.bytes", "big"}}) {
      Map<String, String> configs = new HashMap<>(GOOD);
      configs.put(bad[0], bad[1]);
      // Null values are removed from the map, so the null cases test a missing key.
      configs.values().remove(null);
      refused(A, "DESTINATION", configs);
    }
    Map<String, String> configs = new HashMap<>(GOOD);
    // Lowercase ssl is accepted, and 1048588 is the largest fetch size allowed by default.
    configs.put("security.protocol", "ssl");
    configs.put("replica.fetch.max.bytes", "1048588");
    assertDoesNotThrow(() -> policy.validate(A, "DESTINATION", configs));
    // After allowing only PLAINTEXT and raising the message size to 2000000, a link without
    // security.protocol and with fetch size 1048589 passes.
    policy.reconfigure(Map.of(ClusterLinkPolicyConfig.ALLOWED_SECURITY_PROTOCOLS, "PLAINTEXT",
        ClusterLinkPolicyConfig.MAX_MESSAGE_BYTES, 2000000));
    assertDoesNotThrow(() -> policy.validate(A, "DESTINATION",
        Map.of("bootstrap.servers", "127.0.0.1:9092", "replica.fetch.max.bytes", "1048589")));
  }
}
