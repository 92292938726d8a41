/*
 * Drives FileBasedPlainSaslAuthenticator against a JSON secrets file written into a temporary
 * directory. secrets builds that file from key entries, and configure hands a fixed list of JAAS
 * entries to the authenticator. login sends PlainSaslCredentials and returns the principal, while
 * fails returns the error info of the thrown SaslAuthenticationException. The tests cover each
 * hash function, audit data on failed logins, logical cluster checks against the named cluster or
 * the SNI host, a rotated secret and option lookup. Each test writes its secrets before calling
 * configure, and one test rewrites them between logins without configuring again.
 */
package io.confluent.kafka.server.plugins.auth;

import static io.confluent.kafka.server.plugins.auth.FileBasedPlainSaslAuthenticator.SECRETS_FILE_OPTION;
import static io.confluent.kafka.server.plugins.auth.FileBasedPlainSaslAuthenticator.SNI_VALIDATION_MODE_OPTION;
import static org.apache.kafka.server.audit.AuditEventStatus.UNAUTHENTICATED;
import static org.apache.kafka.server.audit.AuditEventStatus.UNKNOWN_USER_DENIED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.sasl.SaslException;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.server.audit.AuthenticationErrorInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

class PlainSaslAuthenticatorTest {
    /**
     * A stored PBKDF2 hash for the kp key; the tests expect password s3 to match it and s2 not to.
     */
    private static final String PBKDF2 = "pbkdf2_sha256$1000$salt1$aIJZcLFtWjSRA+tlXSzo1xzDl22K8S3xlmXbrHOYMEk=";

    @TempDir
    Path dir;
    private final FileBasedPlainSaslAuthenticator auth = new FileBasedPlainSaslAuthenticator();
    private List<AppConfigurationEntry> entries;

    /**
     * Writes every key entry into one JSON object under "keys" and replaces the file on each call;
     * with no keys the file holds an empty keys object.
     */
    private void secrets(String... keys) throws Exception {
        Files.writeString(dir.resolve("s.json"), "{\"keys\": {" + String.join(",", keys) + "}}");
    }

    private static String key(String apiKey, String mechanism, String secret, String function) {
        // The explicit %1$s reuses the API key without moving the ordinary %s index, so key("kn",
        // "PLAIN", "s1", "none") gives user_id u-kn and user_resource_id r-kn, in cluster lkc-1
        // and as a service account.
        return String.format("\"%s\": {\"user_id\": \"u-%1$s\", \"sasl_mechanism\": \"%s\", \"hashed_secret\": \"%s\","
            + " \"hash_function\": \"%s\", \"logical_cluster_id\": \"lkc-1\", \"user_resource_id\": \"r-%1$s\","
            + " \"service_account\": true}", apiKey, mechanism, secret, function);
    }

    private static AppConfigurationEntry entry(String module, Map<String, String> options) {
        return new AppConfigurationEntry(module, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    }

    private void configure(String mode) {
        String plain = PlainLoginModule.class.getName();
        // Order matters here: the first entry belongs to another module, and the last
        // PlainLoginModule entry repeats both options with other values. Logins read s.json and
        // logical_cluster mode takes effect only if configure uses the first PlainLoginModule
        // entry that holds each option.
        entries = List.of(entry("other.Module", Map.of(SECRETS_FILE_OPTION, "other.json")),
            entry(plain, Map.of(SNI_VALIDATION_MODE_OPTION, mode)),
            entry(plain, Map.of(SECRETS_FILE_OPTION, dir.resolve("s.json").toString())),
            entry(plain, Map.of(SECRETS_FILE_OPTION, "later.json", SNI_VALIDATION_MODE_OPTION, "none")));
        auth.configure(entries);
    }

    private MultiTenantPrincipal login(String user, String password, String cluster, String sni) throws SaslException {
        // A null cluster or SNI becomes an empty Optional, and a present SNI host is wrapped as a
        // PathAwareSniHostName.
        return auth.authenticate(new PlainSaslCredentials(user, password, Optional.ofNullable(cluster),
            Optional.ofNullable(sni).map(PathAwareSniHostName::new)));
    }

    private AuthenticationErrorInfo fails(String user, String password, String cluster, String sni) {
        return assertThrows(SaslAuthenticationException.class, () -> login(user, password, cluster, sni)).errorInfo();
    }

    @Test
    void authenticatesEachHashFunction() throws Exception {
        // BCrypt cost 4 keeps hashing quick; with the none function, the stored hashed_secret s1
        // is the password itself.
        secrets(key("kn", "PLAIN", "s1", "none"), key("kb", "PLAIN", BCrypt.hashpw("s2", BCrypt.gensalt(4)), "bcrypt"),
            key("kp", "PLAIN", PBKDF2, "pbkdf2_sha256"));
        configure("none");
        for (String[] c : new String[][] {{"kn", "s1"}, {"kb", "s2"}, {"kp", "s3"}}) {
            // Mode none lets this login succeed even though it names cluster lkc-2 and the key
            // belongs to lkc-1.
            MultiTenantPrincipal principal = login(c[0], c[1], "lkc-2", null);
            assertEquals("User:u-" + c[0], principal.toString());
            assertEquals(c[0], principal.apiKey());
            TenantMetadata t = principal.tenantMetadata();
            assertEquals(List.of("lkc-1", "r-" + c[0], true, true, false),
                List.of(t.logicalClusterId, t.userResourceId, t.serviceAccount, t.apiKeyAuthenticated, t.healthcheckTenant));
        }
    }

    @Test
    void failedLoginsCarryErrorInfo() throws Exception {
        secrets(key("kn", "PLAIN", "s1", "none"), key("kb", "PLAIN", BCrypt.hashpw("s2", BCrypt.gensalt(4)), "bcrypt"),
            key("kp", "PLAIN", PBKDF2, "pbkdf2_sha256"), key("ks", "SCRAM-SHA-256", "s1", "none"),
            key("kx", "PLAIN", "s1", "md5"));
        configure("none");
        // The repeated pairs check that a second identical bad login fails the same way. ks fails
        // on its mechanism and kx on its hash function, even though s1 is otherwise right for
        // both.
        for (String[] c : new String[][] {{"kn", "s3", "Bad password"}, {"kb", "s1", "Bad password"},
            {"kb", "s1", "Bad password"}, {"kp", "s2", "Bad password"}, {"kp", "s2", "Bad password"},
            {"ks", "s1", "Wrong SASL mechanism"}, {"kx", "s1", "Unknown hash function"}}) {
            AuthenticationErrorInfo info = fails(c[0], c[1], null, null);
            assertEquals(UNAUTHENTICATED, info.auditEventStatus());
            assertTrue(info.errorMessage().startsWith(c[2]), info.errorMessage());
            // For a known key, the cluster and resource id come from the key entry, because the
            // client named no cluster.
            assertEquals("lkc-1", info.clusterId());
            assertEquals("r-" + c[0], info.data().get(PlainSaslAuthenticator.USER_RESOURCE_ID));
        }
        // An unknown key is audited as UNKNOWN_USER_DENIED, with the key as identifier and the
        // cluster the client named.
        AuthenticationErrorInfo unknown = fails("nokey", "s1", "lkc-1", null);
        assertEquals(List.of(UNKNOWN_USER_DENIED, "nokey", "lkc-1"),
            List.of(unknown.auditEventStatus(), unknown.identifier(), unknown.clusterId()));
        // Once the secrets file is gone, even a valid pair fails, with a SaslException rather than
        // per-key error info.
        Files.delete(dir.resolve("s.json"));
        assertThrows(SaslException.class, () -> login("kn", "s1", null, null));
    }

    @Test
    void logicalClusterModeChecksNamedCluster() throws Exception {
        secrets(key("kn", "PLAIN", "s1", "none"));
        configure("logical_cluster");
        // A named cluster wins over the SNI host: lkc-1 passes with an SNI host for lkc-2, and
        // without a named cluster, the SNI host's leading lkc-1 passes.
        login("kn", "s1", "lkc-1", "lkc-2.example.com");
        login("kn", "s1", null, "lkc-1.example.com");
        for (String[] c : new String[][] {{"lkc-2", "lkc-1.example.com"}, {null, "lkc-2.example.com"}, {null, null}}) {
            AuthenticationErrorInfo info = fails("kn", "s1", c[0], c[1]);
            // The error reports the named cluster, or NOT_PROVIDED_MSG when none was named even if
            // an SNI host was sent; clusterId stays the key's lkc-1.
            assertEquals(c[0] == null ? PlainSaslAuthenticator.NOT_PROVIDED_MSG : c[0], info.logicalClusterId());
            assertEquals("lkc-1", info.clusterId());
        }
    }

    @Test
    void rotatedSecretEndsCachedResults() throws Exception {
        secrets(key("kr", "PLAIN", BCrypt.hashpw("old", BCrypt.gensalt(4)), "bcrypt"));
        configure("none");
        login("kr", "old", null, null);
        // This failure comes first, so a remembered rejection of new must not block the later
        // successful login.
        fails("kr", "new", null, null);
        // The file is rewritten without calling configure again, and the next two logins show that
        // the new hash is used and old is no longer accepted.
        secrets(key("kr", "PLAIN", BCrypt.hashpw("new", BCrypt.gensalt(4)), "bcrypt"));
        fails("kr", "old", null, null);
        login("kr", "new", null, null);
    }

    @Test
    void clusterIdAndConfigEntryOption() throws Exception {
        secrets(key("kn", "PLAIN", "s1", "none"));
        configure("none");
        assertEquals(Optional.of("lkc-1"), auth.clusterId("kn"));
        assertEquals(Optional.empty(), auth.clusterId("nokey"));
        // The static helper returns the first entry's value whatever its module is, here
        // other.json.
        assertEquals("other.json", PlainSaslAuthenticator.configEntryOption(entries, SECRETS_FILE_OPTION, null));
    }
}
