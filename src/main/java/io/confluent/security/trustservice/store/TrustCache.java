package io.confluent.security.trustservice.store;

import io.confluent.security.trustservice.store.data.IdentityPool;
import io.confluent.security.trustservice.store.data.IdentityProvider;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jose4j.jwk.JsonWebKeySet;

/**
 * The broker's cache of trusted identity providers, identity pools and the JSON Web Key Sets of
 * the issuers, keyed by {@code JwtIssuerKey.cacheKeyV2}.
 */
public class TrustCache {

  /**
   * Concurrent maps let lookups run while entries are put, without locks; a null id, key or value
   * throws NullPointerException.
   */
  private final Map<String, IdentityProvider> providers = new ConcurrentHashMap<>();
  private final Map<String, IdentityPool> pools = new ConcurrentHashMap<>();
  private final Map<String, JsonWebKeySet> keySets = new ConcurrentHashMap<>();

  public void putIdentityProvider(IdentityProvider provider) {
    // A provider whose id is already cached replaces the old one.
    providers.put(provider.id(), provider);
  }

  public void putIdentityPool(IdentityPool pool) {
    pools.put(pool.id(), pool);
  }

  public void putJsonWebKeySet(String key, JsonWebKeySet keySet) {
    // A second set under the same key replaces the first.
    keySets.put(key, keySet);
  }

  public IdentityProvider identityProvider(String id) {
    return providers.get(id);
  }

  public IdentityPool identityPool(String id) {
    return pools.get(id);
  }

  /**
   * The ids of the identity providers of the organization {@code orgId}.
   */
  public Set<String> findIdentityProviderIds(String orgId) {
    // Scans every cached provider. Objects.equals lets a null orgId match providers with a null
    // orgId. No match gives an empty set.
    return providers.values().stream()
        .filter(p -> Objects.equals(p.orgId(), orgId))
        .map(IdentityProvider::id)
        .collect(Collectors.toSet());
  }

  /**
   * The key set cached under {@code key}, or null.
   */
  public JsonWebKeySet jsonWebKeySet(String key) {
    return keySets.get(key);
  }
}
