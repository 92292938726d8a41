/*
 * Reads the policy's four settings, each under the shared prefix and with defaults from the
 * ConfigDef, and offers three checks over the configs of a new link. Each check returns normally
 * when the link passes and throws PolicyViolationException naming the value at fault otherwise.
 * validateBootstrap needs no settings and so is static; validateSecurityConfigs and
 * validateMaxMessageSize read the parsed settings of the instance.
 */
package io.confluent.kafka.server.plugins.policy;

import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.utils.Utils;

/**
 * Settings of the cluster link policy, and the checks it runs over a new link's configs.
 */
public class ClusterLinkPolicyConfig extends AbstractConfig {
  public static final String PREFIX = "confluent.plugins.cluster.link.policy.";

  public static final String MAX_DEST_LINKS_PER_TENANT = PREFIX + "max.destination.links.per.tenant";
  public static final String MAX_SOURCE_LINKS_PER_TENANT = PREFIX + "max.source.links.per.tenant";
  public static final String ALLOWED_SECURITY_PROTOCOLS = PREFIX + "allowed.security.protocols";
  public static final String MAX_MESSAGE_BYTES = PREFIX + "max.message.bytes";

  /** The link config whose value validateMaxMessageSize bounds. */
  public static final String LINK_MAX_MESSAGE_BYTES = "replica.fetch.max.bytes";

  /**
   * ConfigDef parses each value into the declared type, so a limit that is not an integer fails
   * when the config is built rather than when a check runs.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(MAX_DEST_LINKS_PER_TENANT, ConfigDef.Type.INT, 5, ConfigDef.Importance.MEDIUM,
          "Default maximum number of links per tenant that may act as destination")
      .define(MAX_SOURCE_LINKS_PER_TENANT, ConfigDef.Type.INT, 5, ConfigDef.Importance.MEDIUM,
          "Default maximum number of links per tenant that may act as source")
      .define(ALLOWED_SECURITY_PROTOCOLS, ConfigDef.Type.LIST, "SSL,SASL_SSL",
          ConfigDef.Importance.MEDIUM, "Security protocols a link may use")
      .define(MAX_MESSAGE_BYTES, ConfigDef.Type.INT, 1048588, ConfigDef.Importance.MEDIUM,
          "Largest " + LINK_MAX_MESSAGE_BYTES + " a link may set");

  public ClusterLinkPolicyConfig(Map<String, ?> originals) {
    // AbstractConfig parses and checks the originals against CONFIG here and throws
    // ConfigException for a bad value.
    super(CONFIG, originals);
  }

  /**
   * The link's security.protocol, the client default when absent, must be one of the allowed ones.
   */
  public void validateSecurityConfigs(Map<String, String> configs) throws PolicyViolationException {
    // A link that sets no security.protocol is judged as the client default, PLAINTEXT, which the
    // default allowed list refuses.
    String protocol = configs.getOrDefault(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG,
        CommonClientConfigs.DEFAULT_SECURITY_PROTOCOL);
    // Case is ignored, so "sasl_ssl" matches SASL_SSL.
    if (getList(ALLOWED_SECURITY_PROTOCOLS).stream().noneMatch(protocol::equalsIgnoreCase)) {
      throw new PolicyViolationException("Cluster link security protocol " + protocol
          + " is not allowed; allowed: " + getList(ALLOWED_SECURITY_PROTOCOLS));
    }
  }

  /**
   * The link's bootstrap.servers must be present and list host:port entries only.
   */
  public static void validateBootstrap(Map<String, String> configs) throws PolicyViolationException {
    String bootstrap = configs.get(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG);
    // A blank value counts as missing.
    if (bootstrap == null || bootstrap.isBlank()) {
      throw new PolicyViolationException("Cluster link requires "
          + CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG);
    }
    // Each comma-separated entry is trimmed and must parse as host and port: "a:9092, b:9093"
    // passes, "a" fails for lack of a port, and the empty middle entry of "a:9092,,b:9093" fails
    // too.
    for (String server : bootstrap.split(",")) {
      String address = server.trim();
      if (Utils.getHost(address) == null || Utils.getPort(address) == null) {
        throw new PolicyViolationException("Invalid cluster link bootstrap server: " + server);
      }
    }
  }

  /**
   * The link's replica.fetch.max.bytes, when set, must be a number no larger than the policy's limit.
   */
  public void validateMaxMessageSize(Map<String, String> configs) throws PolicyViolationException {
    String value = configs.get(LINK_MAX_MESSAGE_BYTES);
    if (value == null) {
      return;
    }
    // Read only once a value is present, since an absent replica.fetch.max.bytes needs no limit.
    int max = getInt(MAX_MESSAGE_BYTES);
    long size;
    try {
      // Parsed as a long, so a value beyond the int range is still read and then refused as too
      // large; with the default limit 1048588, 2000000 is refused and 1048576 passes.
      size = Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      throw new PolicyViolationException("Invalid " + LINK_MAX_MESSAGE_BYTES + ": " + value);
    }
    if (size > max) {
      throw new PolicyViolationException(LINK_MAX_MESSAGE_BYTES + " " + size
          + " exceeds the maximum of " + max);
    }
  }
}
