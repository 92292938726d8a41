package io.confluent.kafka.link;

import java.util.Locale;

/**
 * Cluster link settings. Only the link mode is held here.
 */
public class ClusterLinkConfig {

  /**
   * The role a link plays on this cluster. BIDIRECTIONAL acts as both destination and source.
   */
  public enum LinkMode {
    DESTINATION,
    SOURCE,
    /**
     * BIDIRECTIONAL passes both mayActAsDestination and mayActAsSource.
     */
    BIDIRECTIONAL;

    /**
     * Reads a mode by name, case-insensitively. Throws IllegalArgumentException for an unknown name.
     */
    public static LinkMode fromString(String mode) {
      // The root locale maps "bidirectional" to BIDIRECTIONAL under any default locale. A null
      // mode throws NullPointerException.
      return valueOf(mode.toUpperCase(Locale.ROOT));
    }

    public boolean mayActAsDestination() {
      return this == DESTINATION || this == BIDIRECTIONAL;
    }

    public boolean mayActAsSource() {
      return this == SOURCE || this == BIDIRECTIONAL;
    }
  }
}
