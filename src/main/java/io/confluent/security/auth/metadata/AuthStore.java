package io.confluent.security.auth.metadata;

import io.confluent.security.trustservice.store.TrustCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authentication metadata store of one broker session. The broker's part registers the store
 * of each session; plug-ins look it up by the session's uuid.
 */
public class AuthStore {

  /**
   * Static, so all stores in one JVM share the map, keyed by session uuid.
   */
  private static final Map<String, AuthStore> INSTANCES = new ConcurrentHashMap<>();

  private final TrustCache trustCache;

  public AuthStore(TrustCache trustCache) {
    this.trustCache = trustCache;
  }

  /**
   * Registers the store of the session {@code sessionUuid}, replacing any earlier one.
   */
  public static void register(String sessionUuid, AuthStore store) {
    // A null uuid or store throws NullPointerException, because ConcurrentHashMap rejects nulls.
    INSTANCES.put(sessionUuid, store);
  }

  /**
   * The store registered for {@code sessionUuid}, or null if there is none.
   */
  public static AuthStore getInstance(String sessionUuid) {
    // Checked first because ConcurrentHashMap.get(null) throws.
    return sessionUuid == null ? null : INSTANCES.get(sessionUuid);
  }

  public TrustCache trustCache() {
    return trustCache;
  }
}
