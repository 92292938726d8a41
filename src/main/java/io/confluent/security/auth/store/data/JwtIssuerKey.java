package io.confluent.security.auth.store.data;

/**
 * Keys of the JWT issuers' key sets in the trust cache.
 */
public final class JwtIssuerKey {

  private JwtIssuerKey() {
  }

  /**
   * The cache key of the key set of {@code issuer} served at {@code jwksEndpoint}. The issuer's
   * length leads, so that no two pairs give the same key.
   */
  public static String cacheKeyV2(String issuer, String jwksEndpoint) {
    String iss = String.valueOf(issuer);
    // ("a|b","c") gives "3:a|b|c" and ("a","b|c") gives "1:a|b|c". A null issuer is written as
    // "null", length 4.
    return iss.length() + ":" + iss + "|" + jwksEndpoint;
  }
}
