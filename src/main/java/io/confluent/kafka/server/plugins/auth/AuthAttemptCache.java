package io.confluent.kafka.server.plugins.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;

/**
 * Remembers the stored hash that an authentication attempt was checked against, by (username,
 * password). The key is a SHA-256 digest of the pair, so no password is kept in plain text. The
 * number of entries is reported as the metric "size" in a group named after the cache.
 */
public class AuthAttemptCache {

    /**
     * Concurrent, so the gauge can read the size while logins add and remove entries.
     */
    private final Map<String, String> hashes = new ConcurrentHashMap<>();

    public AuthAttemptCache(String name, Metrics metrics) {
        // The gauge reads the live size each time the metric is sampled.
        metrics.addMetric(metrics.metricName("size", name, "The number of entries in " + name),
            (Gauge<Integer>) (config, now) -> hashes.size());
    }

    /**
     * Null when this pair has no entry.
     */
    public String get(String username, String password) {
        return hashes.get(key(username, password));
    }

    public void put(String username, String password, String hashedSecret) {
        hashes.put(key(username, password), hashedSecret);
    }

    public void invalidate(String username, String password) {
        hashes.remove(key(username, password));
    }

    private static String key(String username, String password) {
        try {
            // A fresh MessageDigest on each call, since one instance cannot be shared across
            // threads.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The length prefix keeps pairs apart. ("ab","c") digests "2:ab" then "c", while
            // ("a","bc") digests "1:a" then "bc".
            digest.update((username.length() + ":" + username).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Unreachable in practice, because every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
