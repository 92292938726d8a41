package kafka.server.link;

/**
 * Helpers for cluster links.
 */
public final class ClusterLinkUtils {
  private ClusterLinkUtils() {
  }

  /**
   * The logical cluster id of a tenant prefix: the prefix without its trailing "_" delimiter, so
   * "lkc-abc_" gives "lkc-abc". A prefix without the delimiter is returned as it is.
   */
  public static String logicalCluster(String tenantPrefix) {
    // Only one trailing "_" is removed: "a__" gives "a_". A null prefix throws
    // NullPointerException.
    return tenantPrefix.endsWith("_")
        ? tenantPrefix.substring(0, tenantPrefix.length() - 1) : tenantPrefix;
  }
}
