/*
 * Splits a stored hash into four $-separated parts, derives a key from the password with the salt
 * and iteration count it names, and compares the result with the decoded hash in constant time.
 */
package io.confluent.kafka.server.plugins.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Checks passwords against PBKDF2-HMAC-SHA256 hashes written
 * {@code pbkdf2_sha256$iterations$salt$base64(hash)}.
 */
public final class Pbkdf2 {

    private static final String PREFIX = "pbkdf2_sha256";

    private Pbkdf2() {
    }

    /**
     * Returns whether the password hashes to the given hash. A malformed hash throws
     * IllegalArgumentException.
     */
    public static boolean checkpw(String password, String hashedSecret) {
        // The -1 limit keeps trailing empty parts, so they count toward the four.
        String[] parts = hashedSecret.split("\\$", -1);
        if (parts.length != 4 || !PREFIX.equals(parts[0])) {
            throw new IllegalArgumentException("Invalid " + PREFIX + " hash");
        }
        // A non-numeric count throws NumberFormatException, itself an IllegalArgumentException.
        int iterations = Integer.parseInt(parts[1]);
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        // The salt is used as its UTF-8 text, not decoded, and the key length follows the stored
        // hash: a 32-byte hash asks for 256 bits.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), parts[2].getBytes(StandardCharsets.UTF_8),
            iterations, expected.length * 8);
        try {
            byte[] actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return MessageDigest.isEqual(expected, actual);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // Clears the spec's copy of the password whether derivation succeeded or threw.
            spec.clearPassword();
        }
    }
}
