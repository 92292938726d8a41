/*
 * Checks SASL/PLAIN credentials against per-tenant secrets and returns a multi-tenant principal on
 * success. authenticate runs the checks in a fixed order: it loads the secrets, finds the entry
 * for the username, requires the PLAIN mechanism, verifies the password by the entry's hash
 * function, matches the cluster id and SNI host through the mode, then calls the
 * pluginAuthenticate hook. A failing check throws SaslAuthenticationException with an
 * AuthenticationErrorInfo, and any other exception is logged and wrapped as SaslException. bcrypt
 * and PBKDF2 outcomes are kept in the two injected caches, so a repeated username and password
 * pair skips the slow hash.
 */
package io.confluent.kafka.server.plugins.auth;

import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.sasl.SaslException;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.authenticator.PathAwareSniHostName;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.audit.AuditEventStatus;
import org.apache.kafka.server.audit.AuthenticationErrorInfo;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Simple Authentication and Security Layer (SASL)/PLAIN authenticator for
 * multi-tenant authentication that uses an API key (username) and secret
 * (password).
 */
@SuppressWarnings("unchecked")
public abstract class PlainSaslAuthenticator implements SaslAuthenticator {

    /**
     * Named after the runtime subclass through getClass, so each concrete authenticator logs under
     * its own name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Clients only ever see this generic text; the specific reason goes into the error info.
     */
    protected static final String AUTHENTICATION_FAILED_MSG = "Authentication failed";
    /**
     * Stands in for the cluster id in the mismatch message and error info when the client supplied
     * none.
     */
    protected static final String NOT_PROVIDED_MSG = "<not-provided>";
    private static final String SASL_MECHANISM_PLAIN = "PLAIN";
    /**
     * Key under which errorInfo attaches the entry's user resource id, which is null when the
     * secrets or the user were not found.
     */
    public static final String USER_RESOURCE_ID = "USER_RESOURCE_ID";

    /**
     * Not assigned in this class; authenticate hands it to verifyBrokerHostName, which calls
     * sniHostNameMatches on it, so it must be set before authenticate runs.
     */
    protected SniValidationMode mode;

    // non configurable and only used for caching purpose
    private static final Metrics METRICS = new Metrics(new MetricConfig(),
        Collections.singletonList(new JmxReporter()),
        Time.SYSTEM);

    /**
     * Static so that all instances can be built with the same pair of caches; both report through
     * the one METRICS registry.
     */
    protected static final AuthAttemptCache SUCCESSFUL_AUTH_CACHE =
        new AuthAttemptCache("SuccessfulAuthCache", METRICS);
    protected static final AuthAttemptCache FAILED_AUTH_CACHE = new AuthAttemptCache(
        "FailedAuthCache", METRICS);

    /**
     * The caches this instance reads and writes; isCached invalidates entries in both of them.
     */
    private final AuthAttemptCache successfulAuthCache;
    private final AuthAttemptCache failedAuthCache;

    /**
     * Called on every authenticate and clusterId call; in authenticate a null result is reported
     * as a missing api key.
     */
    protected abstract MultiTenantSaslSecrets loadSecrets();

    public PlainSaslAuthenticator(AuthAttemptCache successfulAuthCache,
        AuthAttemptCache failedAuthCache) {
        this.successfulAuthCache = successfulAuthCache;
        this.failedAuthCache = failedAuthCache;
    }

    /**
     * The tenant metadata takes the entry's logical cluster id, user resource id and service
     * account, and is flagged as API-key authenticated and not a health-check tenant; the
     * principal pairs the entry's userId with the supplied username.
     */
    public static MultiTenantPrincipal multiTenantPrincipal(String username, MultiTenantSaslConfigEntry userInfo) {
        TenantMetadata tenantMetadata = new TenantMetadata.Builder(userInfo.logicalClusterId, userInfo.userResourceId)
                .serviceAccount(userInfo.serviceAccount())
                .apiKeyAuthenticated(true)
                .healthcheckTenant(false)
                .build();

        return new MultiTenantPrincipal(userInfo.userId, username, tenantMetadata);
    }

    @Override
    public MultiTenantPrincipal authenticate(PlainSaslCredentials credentials) throws SaslException, SaslAuthenticationException {
        // The mechanism is checked before the password, so an entry for another mechanism never
        // reaches hash verification, and pluginAuthenticate runs only once every built-in check
        // has passed.
        try {
            MultiTenantSaslSecrets secrets = loadSecretsIfExists(credentials.logicalClusterId);
            MultiTenantSaslConfigEntry userInfo = getUserInfoIfExists(secrets.entries(), credentials.username, credentials.logicalClusterId);
            verifySaslMechanismMatch(userInfo, credentials.username);
            verifyPassword(userInfo, credentials.username, credentials.password);
            verifyBrokerHostName(userInfo, credentials.username, credentials.sniHostName, credentials.logicalClusterId, mode);
            pluginAuthenticate(userInfo, credentials);
            return multiTenantPrincipal(credentials.username, userInfo);
        } catch (SaslAuthenticationException e) {
            throw e;
        } catch (Exception e) {
            log.error("Unexpected exception during authentication for user {}", credentials.username, e);
            throw new SaslException("Authentication failed: Unexpected exception", e);
        }
    }

    /**
     * Subclass hook, a no-op by default; to reject, throw SaslAuthenticationException (for example
     * through throwAuthException) so that authenticate passes it on unwrapped.
     */
    protected void pluginAuthenticate(final MultiTenantSaslConfigEntry userInfo,
        final PlainSaslCredentials credentials) {
    }

    /**
     * With no secrets there is no entry, so the error info carries an empty username and the
     * supplied cluster id, or an empty string.
     */
    private MultiTenantSaslSecrets loadSecretsIfExists(Optional<String> suppliedClusterId) {
        MultiTenantSaslSecrets secrets = loadSecrets();
        if (secrets == null) {
            final String errorMessage = "Unable to find api key";
            AuthenticationErrorInfo errorInfo = errorInfo(AuditEventStatus.UNAUTHENTICATED,
                "",
                suppliedClusterId.orElse(""), null, errorMessage, null);
            throw new SaslAuthenticationException(AUTHENTICATION_FAILED_MSG, errorInfo);
        }
        return secrets;
    }

    private MultiTenantSaslConfigEntry getUserInfoIfExists(Map<String, MultiTenantSaslConfigEntry> credentials
            , String username, Optional<String> suppliedClusterId) {
        MultiTenantSaslConfigEntry userInfo = credentials.get(username);
        if (userInfo == null) {
            final String errorMessage = "Unknown user " + username;
            // Only this failure uses UNKNOWN_USER_DENIED; the others use UNAUTHENTICATED.
            AuthenticationErrorInfo errorInfo = errorInfo(AuditEventStatus.UNKNOWN_USER_DENIED,
                    username, suppliedClusterId.orElse(""), null, errorMessage, null);
            throw new SaslAuthenticationException(AUTHENTICATION_FAILED_MSG, errorInfo);
        }

        return userInfo;
    }

    private void verifySaslMechanismMatch(MultiTenantSaslConfigEntry userInfo, String username) {
        // Calling equals on the constant means a null mechanism counts as a mismatch and does not
        // throw.
        if (!SASL_MECHANISM_PLAIN.equals(userInfo.saslMechanism)) {
            final String errorMessage = "Wrong SASL mechanism " + userInfo.saslMechanism + " for user " + username;
            throwAuthException(userInfo, username, errorMessage);
        }
    }

    private void verifyPassword(MultiTenantSaslConfigEntry userInfo, String username, String password) {
        // For "none" the stored hashedSecret is compared directly with the password; bcrypt and
        // pbkdf2_sha256 go through the caches; any other value rejects the login.
        switch (userInfo.hashFunction) {
            case "none":
                if (!userInfo.hashedSecret.equals(password)) {
                    final String errorMessage = "Bad password for user " + username;
                    throwAuthException(userInfo, username, errorMessage);
                }
                break;
            case "bcrypt":
                authenticateBcrypt(userInfo, username, password);
                break;
            case "pbkdf2_sha256":
                authenticatePbkdf2(userInfo, username, password);
                break;
            default:
                final String errorMessage = "Unknown hash function: " + userInfo.hashFunction + " for user " + userInfo.userId;
                throwAuthException(userInfo, username, errorMessage);
                break;
        }
    }

    private void verifyBrokerHostName(MultiTenantSaslConfigEntry userInfo, String username,
                                              Optional<PathAwareSniHostName> sniHostName,
                                              Optional<String> suppliedClusterId,
                                              SniValidationMode mode) {
        // The mode decides whether the entry's logical cluster id, the supplied cluster id and the
        // SNI host name agree.
        if (!mode.sniHostNameMatches(userInfo.logicalClusterId, suppliedClusterId, sniHostName)) {
            final String providedClusterId = suppliedClusterId.orElse(NOT_PROVIDED_MSG);
            final String errorMessage = String.format("Cluster ID: %s does not match API key cluster ID %s for user name: %s",
                            providedClusterId, userInfo.logicalClusterId, username);
            // The supplied id, or the placeholder, is passed on so it appears in the error info.
            throwAuthException(userInfo, username, errorMessage, providedClusterId);
        }
    }

    /**
     * A hit in the success cache returns at once, and a hit in the failure cache rejects without
     * hashing. Otherwise BCrypt runs once and its result is recorded; for example, a second try
     * with the same wrong password is refused from failedAuthCache.
     */
    private void authenticateBcrypt(MultiTenantSaslConfigEntry userInfo, String username, String password) {
        if (isCached(userInfo, username, password, successfulAuthCache)) {
            return;
        }
        if (isCached(userInfo, username, password, failedAuthCache)) {
            // throwAuthException always throws, so execution never falls through to the hash.
            throwAuthException(userInfo, username, "Bad password for user " + username);
        }
        if (BCrypt.checkpw(password, userInfo.hashedSecret)) {
            // The hash is stored with the entry so that isCached can notice when the secret is
            // later rotated.
            successfulAuthCache.put(username, password, userInfo.hashedSecret);
        } else {
            failedAuthCache.put(username, password, userInfo.hashedSecret);
            throwAuthException(userInfo, username, "Bad password for user " + username);
        }
    }

    /**
     * Same cache-then-hash flow as authenticateBcrypt, with Pbkdf2.checkpw as the check.
     */
    private void authenticatePbkdf2(MultiTenantSaslConfigEntry userInfo, String username, String password) {
        if (isCached(userInfo, username, password, successfulAuthCache)) {
            return;
        }
        if (isCached(userInfo, username, password, failedAuthCache)) {
            throwAuthException(userInfo, username, "Bad password for user " + username);
        }

        if (Pbkdf2.checkpw(password, userInfo.hashedSecret)) {
            successfulAuthCache.put(username, password, userInfo.hashedSecret);
        } else {
            failedAuthCache.put(username, password, userInfo.hashedSecret);
            throwAuthException(userInfo, username, "Bad password for user " + username);
        }
    }

    /**
     * A cached hash counts only if it equals the entry's current hashedSecret. For example, if the
     * key was rotated from hash A to B, the cached A differs from B, so the pair is dropped from
     * both caches and false is returned, which forces a fresh hash check.
     */
    private boolean isCached(MultiTenantSaslConfigEntry userInfo, String username, String password,
                             AuthAttemptCache authCache) {
        String hash = authCache.get(username, password);
        if (hash != null) {
            if (hash.equals(userInfo.hashedSecret)) {
                return true;
            } else {
                successfulAuthCache.invalidate(username, password);
                failedAuthCache.invalidate(username, password);
            }
        }

        return false;
    }

    /**
     * Always throws, with UNAUTHENTICATED status, the entry's cluster id and user resource id, and
     * providedClusterId as the last errorInfo argument.
     */
    private void throwAuthException(MultiTenantSaslConfigEntry userInfo, String username, String errorMessage,
                                    String providedClusterId) {
        AuthenticationErrorInfo errorInfo = errorInfo(AuditEventStatus.UNAUTHENTICATED, username,
                userInfo.logicalClusterId, userInfo.userResourceId(), errorMessage, providedClusterId);
        throw new SaslAuthenticationException(AUTHENTICATION_FAILED_MSG, errorInfo);
    }

    /**
     * Overload for failures with no supplied cluster id; it is protected so subclasses can reject
     * from pluginAuthenticate.
     */
    protected void throwAuthException(MultiTenantSaslConfigEntry userInfo, String username, String errorMessage) {
        throwAuthException(userInfo, username, errorMessage, null);
    }

    private AuthenticationErrorInfo errorInfo(final AuditEventStatus auditEventStatus,
                                              final String username,
                                              final String clusterId,
                                              final String userResourceId,
                                              final String errorMessage,
                                              final String logicalClusterId
    ) {
        // The last parameter carries the cluster id the client supplied, or null, and is passed as
        // the constructor's last argument.
        AuthenticationErrorInfo authenticationErrorInfo = new AuthenticationErrorInfo(auditEventStatus,
                errorMessage, username, clusterId, logicalClusterId);
        // Attached even when null, so the key is always present in the data.
        authenticationErrorInfo.data(USER_RESOURCE_ID, userResourceId);
        return authenticationErrorInfo;
    }

    /**
     * Returns the first non-null option for key, skipping entries whose login module differs when
     * loginModuleName is non-null; a null loginModuleName searches every entry, and an empty list
     * or no match gives null. Values are cast to String.
     */
    public static String configEntryOption(List<AppConfigurationEntry> configurationEntries,
                                           String key, String loginModuleName) {
        for (AppConfigurationEntry entry : configurationEntries) {
            if (loginModuleName != null && !loginModuleName.equals(entry.getLoginModuleName())) {
                continue;
            }

            Object val = entry.getOptions().get(key);
            if (val != null) {
                return (String) val;
            }
        }
        return null;
    }

    /**
     * Returns an empty Optional for an unknown username; any exception, including one raised while
     * loading secrets, is logged and wrapped as SaslException.
     */
    @Override
    public Optional<String> clusterId(final String username) throws SaslException {
        try {
            MultiTenantSaslSecrets secrets = loadSecrets();
            return Optional.ofNullable(secrets.entries().get(username)).map(MultiTenantSaslConfigEntry::logicalClusterId);
        } catch (Exception e) {
            log.error("Unexpected exception during authentication for user {}", username, e);
            throw new SaslException("Authentication failed: Unexpected exception", e);
        }
    }
}
