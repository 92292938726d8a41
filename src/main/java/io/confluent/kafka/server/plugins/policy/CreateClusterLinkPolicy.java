/*
 * Enforces per-tenant limits on how many cluster links may act as destination and as source, and
 * checks each new link's security, bootstrap and max message size configs. Counts come from
 * linkAdded and linkDeleted notifications, not from validate, so validate compares the existing
 * count against the limit before a link exists. Limits come from broker configs and can be
 * overridden per tenant through the setTenantMax methods. The count maps, per-tenant limit maps
 * and link registry share the instance lock.
 */
package io.confluent.kafka.server.plugins.policy;

import io.confluent.kafka.link.ClusterLinkConfig.LinkMode;
import io.confluent.shaded.com.google.common.collect.ImmutableSet;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kafka.server.link.ClusterLinkUtils;

import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.server.interceptor.ClusterLinkInterceptor;

public class CreateClusterLinkPolicy implements org.apache.kafka.server.policy.CreateClusterLinkPolicy, ClusterLinkInterceptor, Reconfigurable {
  private static final Logger log = LoggerFactory.getLogger(CreateClusterLinkPolicy.class);
  /**
   * Only these two limits are declared as dynamically changeable; reconfigure still rebuilds the
   * whole policy config from whatever map it is given.
   */
  private static final Set<String> RECONFIGURABLE_CONFIGS = ImmutableSet.of(
      ClusterLinkPolicyConfig.MAX_DEST_LINKS_PER_TENANT,
      ClusterLinkPolicyConfig.MAX_SOURCE_LINKS_PER_TENANT);

  private ClusterLinkPolicyConfig clusterLinkPolicyConfig;
  /**
   * Volatile because reconfigure can replace the defaults while validate reads them on another
   * thread.
   */
  private volatile int maxDestLinksPerTenant;
  private volatile int maxSourceLinksPerTenant;
  /**
   * Per-tenant overrides, keyed by whatever tenantId the caller passes to the setters; validate
   * looks them up by the logical cluster of the prefix.
   */
  private final Map<String, Integer> tenantIdToMaxSourceLinks = new HashMap<>();
  private final Map<String, Integer> tenantIdToMaxDestLinks = new HashMap<>();

  private static class LinkData {
    public String tenantPrefix;
    public LinkMode linkMode;

    LinkData(String tenantPrefix, LinkMode linkMode) {
      this.tenantPrefix = tenantPrefix;
      this.linkMode = linkMode;
    }
  }

  // tracks added links so that a link added more than once is only counted once
  private final Map<Uuid, LinkData> linkIdToLinkData = new HashMap<>();
  /**
   * Counts are keyed by the raw tenant prefix; a tenant with no links has no entry rather than a
   * zero.
   */
  private final Map<String, Integer> tenantToNumDestLinks = new HashMap<>();
  private final Map<String, Integer> tenantToNumSourceLinks = new HashMap<>();

  @Override
  public void configure(Map<String, ?> configs) {
    // Initial configuration takes the same path as a dynamic update, so both set the config object
    // and both defaults.
    reconfigure(configs);
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    // Replaced as a whole, so later security, bootstrap and message size checks in validate use
    // the new settings.
    clusterLinkPolicyConfig = new ClusterLinkPolicyConfig(configs);
    maxDestLinksPerTenant =
        clusterLinkPolicyConfig.getInt(ClusterLinkPolicyConfig.MAX_DEST_LINKS_PER_TENANT);
    maxSourceLinksPerTenant =
        clusterLinkPolicyConfig.getInt(ClusterLinkPolicyConfig.MAX_SOURCE_LINKS_PER_TENANT);

    log.info("Setting maximum number of destination links to {} and maximum number"
            + " of source links to {}", maxDestLinksPerTenant, maxSourceLinksPerTenant);
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return RECONFIGURABLE_CONFIGS;
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
  }

  @Override
  public void validate(Optional<String> tenantPrefix, String linkModeStr,
      Map<String, String> configs) throws PolicyViolationException {
    if (!tenantPrefix.isPresent()) {
      // only links with a tenant prefix are validated
      return;
    }

    // Reading counts and overrides under the same lock as linkAdded, linkDeleted and the setters
    // keeps each check consistent with one snapshot of those maps.
    synchronized (this) {
      LinkMode linkMode = LinkMode.fromString(linkModeStr);
      // A mode that can act both ways must pass both the destination and the source limit.
      if (linkMode.mayActAsDestination()) {
        validateLinkCount(tenantPrefix.get(), tenantToNumDestLinks, getMaxDestLinks(
            tenantPrefix.get()), LinkMode.DESTINATION, linkModeStr);
      }
      if (linkMode.mayActAsSource()) {
        validateLinkCount(tenantPrefix.get(), tenantToNumSourceLinks, getMaxSourceLinks(
            tenantPrefix.get()), LinkMode.SOURCE, linkModeStr);
      }
    }

    // validate the link's security, bootstrap and max message size configs
    clusterLinkPolicyConfig.validateSecurityConfigs(configs);
    ClusterLinkPolicyConfig.validateBootstrap(configs);
    clusterLinkPolicyConfig.validateMaxMessageSize(configs);
  }

  private synchronized void setTenantMaxLinks(Optional<String> tenantId, 
                         Optional<Integer> maxLinks, 
			 Map<String, Integer> tenantIdToMaxLinks) {
    if (tenantId.isPresent()) {
      if (maxLinks.isPresent()) {
        // A present limit replaces any earlier override for that tenant.
        tenantIdToMaxLinks.put(tenantId.get(), maxLinks.get());
      } else {
        // An empty limit clears the override, so the tenant falls back to the broker-wide default.
        tenantIdToMaxLinks.remove(tenantId.get());
      }
    }
  }

  @Override
  public void setTenantMaxDestLinks(Optional<String> tenantId, 
                                    Optional<Integer> maxDestinationLinks) {
    setTenantMaxLinks(tenantId, maxDestinationLinks, tenantIdToMaxDestLinks); 
  }

  @Override
  public void setTenantMaxSourceLinks(Optional<String> tenantId, 
                                      Optional<Integer> maxSourceLinks) {
    setTenantMaxLinks(tenantId, maxSourceLinks, tenantIdToMaxSourceLinks); 
  }

  private int getMaxLinks(String tenantPrefix, 
                          int defaultMaxLinks, 
			  Map<String, Integer> tenantIdToMaxLinks) {
    // A null or empty prefix skips the override lookup and uses the broker-wide default.
    if (tenantPrefix == null || tenantPrefix.isEmpty()) {
      return defaultMaxLinks;
    }
    // Overrides are looked up by the prefix's logical cluster, while link counts stay keyed by the
    // prefix itself.
    return tenantIdToMaxLinks.getOrDefault(ClusterLinkUtils.logicalCluster(tenantPrefix), defaultMaxLinks);
  }

  private int getMaxSourceLinks(String tenantPrefix) {
    return getMaxLinks(tenantPrefix, maxSourceLinksPerTenant, tenantIdToMaxSourceLinks);
  }

  private int getMaxDestLinks(String tenantPrefix) {
    return getMaxLinks(tenantPrefix, maxDestLinksPerTenant, tenantIdToMaxDestLinks);
  }

  private static void validateLinkCount(String tenantPrefix, Map<String, Integer> tenantToNumLinks, int maxLinks,
      LinkMode verificationMode, String linkModeStr)
      throws PolicyViolationException {

    Integer tenantLinks = tenantToNumLinks.get(tenantPrefix);
    if (tenantLinks == null) {
      tenantLinks = 0;
    }
    // The count is of links that already exist, so reaching the limit blocks the next one; with a
    // limit of 5, a count of 4 passes and a count of 5 throws.
    if (tenantLinks >= maxLinks) {
      throw new PolicyViolationException(String.format(
          "Cluster link with link mode %s could not be created because this cluster already has the"
              + " maximum number of %s cluster links (%d). You can request a higher limit through"
              + " Confluent Support.", linkModeStr, verificationMode.name(), maxLinks));
    }
  }

  @Override
  public synchronized void linkAdded(Uuid linkId, Optional<String> tenantPrefix, String linkModeStr) {
    if (!tenantPrefix.isPresent()) {
      return;
    }
    // A link reported again under the same id is ignored, so replays do not inflate the counts.
    if (linkIdToLinkData.containsKey(linkId)) {
      return;
    }
    LinkMode linkMode = LinkMode.fromString(linkModeStr);
    if (linkMode.mayActAsDestination()) {
      linkAddedInternal(linkId, tenantPrefix.get(), tenantToNumDestLinks, linkMode);
    }
    if (linkMode.mayActAsSource()) {
      linkAddedInternal(linkId, tenantPrefix.get(), tenantToNumSourceLinks, linkMode);
    }
  }

  private void linkAddedInternal(Uuid linkId, String tenantPrefix, Map<String, Integer> tenantToNumLinks,
                                 LinkMode mode) {
    linkIdToLinkData.put(linkId, new LinkData(tenantPrefix, mode));
    // Bumps an existing count, or starts at 1 when the tenant has no entry yet.
    if (tenantToNumLinks.computeIfPresent(tenantPrefix, (k, v) -> v + 1) == null) {
      tenantToNumLinks.put(tenantPrefix, 1);
    }
  }

  @Override
  public synchronized void linkDeleted(Uuid linkId) {
    // Unknown ids, including links that had no tenant prefix and were never tracked, are ignored.
    LinkData linkData = linkIdToLinkData.remove(linkId);
    if (linkData == null) {
      return;
    }
    if (linkData.linkMode.mayActAsDestination()) {
      decrementLinkCount(linkData, tenantToNumDestLinks);
    }
    if (linkData.linkMode.mayActAsSource()) {
      decrementLinkCount(linkData, tenantToNumSourceLinks);
    }
  }

  private void decrementLinkCount(LinkData linkData, Map<String, Integer> tenantToNumLinks) {
    // A tracked link must still have a positive count under its prefix; otherwise the maps have
    // drifted and an IllegalStateException is thrown.
    checkCondition(
        tenantToNumLinks.containsKey(linkData.tenantPrefix),
        linkData.tenantPrefix + " can't be found in map with link mode " + linkData.linkMode);
    Integer linkCount = tenantToNumLinks.get(linkData.tenantPrefix);
    checkCondition(
        linkCount > 0,
        "Invalid link count " + linkCount + " for tenant " + linkData.tenantPrefix
            + " with link mode " + linkData.linkMode);
    --linkCount;
    // The last link removes the entry, e.g. a count of 1 goes to 0 and the key disappears,
    // matching the absent-means-zero rule.
    if (linkCount == 0) {
      tenantToNumLinks.remove(linkData.tenantPrefix);
    } else {
      tenantToNumLinks.put(linkData.tenantPrefix, linkCount);
    }
  }

  @Override
  public Set<Uuid> links() {
    // The result is a read-only view of the registry's key set, so it reflects later adds and
    // deletes.
    return Collections.unmodifiableSet(linkIdToLinkData.keySet());
  }

  private static void checkCondition(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
