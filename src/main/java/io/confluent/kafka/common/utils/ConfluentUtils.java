package io.confluent.kafka.common.utils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.common.config.internals.ConfluentConfigs;

public class ConfluentUtils {

  /**
   * True if the lowercased host ends with one of the configured cloud host suffixes.
   */
  public static boolean hasCCloudHostPattern(Map<String, ?> configs, String host) {
    // A null host never matches.
    if (host == null) {
      return false;
    }
    List<String> cCloudHostSuffixes = ConfluentConfigs.ccloudHostSuffixes(configs);
    // The root locale gives the same result under any default locale. Suffixes are compared as
    // configured, so they only match when written in lower case.
    String lowerHost = host.toLowerCase(Locale.ROOT);
    return cCloudHostSuffixes.stream().anyMatch(lowerHost::endsWith);
  }
}
