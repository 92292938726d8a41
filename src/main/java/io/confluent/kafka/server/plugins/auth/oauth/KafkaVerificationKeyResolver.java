/*
 * Resolves the key that verifies a JWS signature by finding a JSON Web Key Set in the trust cache
 * and taking the key whose id matches the token's kid header. The issuer is read from the
 * unverified payload. The trust cache is fetched from the AuthStore for the session UUID on first
 * use and kept. When the security context sets unionOfPools, the candidate identity providers come
 * from the context's pool ids, or from all providers of the org, and the first provider whose set
 * holds the kid is recorded in the context. Otherwise one set is keyed by the issuer and the
 * context's jwksEndpoint, and lookup failures raise UnresolvableKeyException.
 */
package io.confluent.kafka.server.plugins.auth.oauth;

import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.store.data.JwtIssuerKey;
import io.confluent.security.trustservice.store.TrustCache;
import io.confluent.security.trustservice.store.data.IdentityProvider;
import io.confluent.security.util.SecurityContext;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.utils.Utils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.UnresolvableKeyException;

public class KafkaVerificationKeyResolver implements VerificationKeyResolver {

    private final static Logger log = LoggerFactory.getLogger(KafkaVerificationKeyResolver.class);
    private final String name;
    private final String sessionUuid;
    /**
     * Null until the first resolveKey call fills it.
     */
    private TrustCache trustCache;
    /**
     * May be null; both the lookups and getReqId handle that case.
     */
    private final SecurityContext context;

    public KafkaVerificationKeyResolver(String name,
                                        String sessionUuid,
                                        SecurityContext context) {
        this.name = name;
        this.sessionUuid = sessionUuid;
        this.trustCache = null;
        this.context = context;
    }

    private TrustCache resolveTrustCache() {
        // requireNonNull throws NullPointerException when no store is registered for the session
        // UUID, so that error is not turned into UnresolvableKeyException.
        AuthStore store = Objects.requireNonNull(AuthStore.getInstance(sessionUuid));
        return store.trustCache();
    }

    @Override
    public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext) throws UnresolvableKeyException {
        String issuer;
        try {
            // The signature has not been checked yet; the issuer only chooses which key set to
            // search, and a payload that cannot be parsed makes the key unresolvable.
            issuer = JwtClaims.parse(jws.getUnverifiedPayload()).getIssuer();
        } catch (MalformedClaimException | InvalidJwtException e) {
            throw new UnresolvableKeyException("Cannot get issuer payload from jws with error ", e);
        }

        if (trustCache == null) {
            trustCache = resolveTrustCache();
        }

        // Every path looks keys up by kid, so a token without one is refused before any cache
        // lookup.
        String kid = jws.getHeaders().getStringHeaderValue("kid");
        if (kid == null) {
            log.debug("Unable to find kid field in the token with header {}. Req id: {}", jws.getHeaders().getFullHeaderAsJsonString(), getReqId());
            throw new UnresolvableKeyException("Cannot find kid field in the token with header "
                    + jws.getHeaders().getFullHeaderAsJsonString());
        }


        // A null context or a missing flag means the single-issuer path below is used.
        boolean useUnionOfPools = Optional.ofNullable(context)
                .map(ctx -> ctx.boolVal("unionOfPools", false)).orElse(false);

        if (useUnionOfPools) {
            String poolIdString =  context.strVal("identityPoolId", null, true);
            String orgResourceId = context.strVal("orgId", null, true);
            // Pool ids are comma separated, so "p1,p2" gives two ids; a null value gives an empty
            // list, which searches every provider of the org.
            List<String> poolIds = poolIdString == null ? new ArrayList<>() : Arrays.asList(poolIdString.split(","));
            // Query the cache to resolve all matching IdentityProvider IDs
            Set<String> providerIds = new HashSet<>();

            // Collecting into a set means a provider shared by several pools is searched once.
            if (poolIds.isEmpty()) {
                providerIds.addAll(trustCache.findIdentityProviderIds(orgResourceId));
            } else {
                for (String poolId :  poolIds) {
                    providerIds.add(trustCache.identityPool(poolId).providerId());
                }
            }
            // HashSet order is not defined, so if several providers hold the same kid, which one
            // wins is not fixed.
            for (String providerId : providerIds) {
                IdentityProvider provider = trustCache.identityProvider(providerId);
                String key = JwtIssuerKey.cacheKeyV2(issuer, provider.jwksEndpoint());
                JsonWebKeySet set = trustCache.jsonWebKeySet(key);
                if (set != null) {
                    JsonWebKey jwk = set.findJsonWebKey(kid, null, null, null);
                    if (jwk != null) {
                        // The matching provider is recorded in the context for whatever reads it
                        // later.
                        context.add("providerId", providerId);
                        return validateKey(jwk.getKey(), jwk, jws);
                    }
                }
            }
            log.error("Unable to find valid verification key with kid {} for org {} in Auth Cache. Req id: {}",kid, orgResourceId,  getReqId());
            throw new UnresolvableKeyException("Unable to find a suitable verification key for JWS w/ header "
                    + jws.getHeaders().getFullHeaderAsJsonString());
        }

        // A null context or a missing entry both give "", so jwksEndpoint is never null here.
        String jwksEndpoint = Optional.ofNullable(context)
            .map(ctx -> ctx.strVal("jwksEndpoint", null, true)).orElse("");
        // The warning is only logged; the lookup goes on with the blank endpoint in the cache key.
        if (issuer != null && !issuer.equals(JwtAuthenticator.CONFLUENT_ISSUER) && Utils.isBlank(jwksEndpoint)) {
            log.warn("JwksEndpoint for issuer {} not found in context. Req id: {}", issuer, getReqId());
        }
        String key = JwtIssuerKey.cacheKeyV2(issuer, jwksEndpoint);
        JsonWebKeySet set = trustCache.jsonWebKeySet(key);
        if (set == null) {
            log.error("Unable to find key {} data entry in Auth Cache. Req id: {}", key, getReqId());
            throw new UnresolvableKeyException("Cannot find key " + key + " data in the system.");
        }

        // Only the kid is matched; the key type, use and algorithm criteria are left null.
        JsonWebKey jwk = set.findJsonWebKey(kid, null , null, null);
        if (jwk == null) {
            log.error("Unable to find verification key with kid {} from key {} in Auth Cache. Req id: {}", kid, key, getReqId());
            throw new UnresolvableKeyException("Unable to find a suitable verification key for JWS w/ header "
                    + jws.getHeaders().getFullHeaderAsJsonString());
        }

        return validateKey(jwk.getKey(), jwk, jws);
    }

    /**
     * A JsonWebKey whose getKey returns null is refused with the same message as a missing kid.
     */
    private Key validateKey(Key key, JsonWebKey jwk, JsonWebSignature jws) throws UnresolvableKeyException {
        if (key == null) {
            log.error("Unable to retrieve public key from JsonWebKey: {}. Req id: {}", jwk, getReqId());
            throw new UnresolvableKeyException("Unable to find a suitable verification key for JWS w/ header "
                    + jws.getHeaders().getFullHeaderAsJsonString());
        }
        return key;
    }

    /**
     * Gives -1 when there is no context to take a request id from.
     */
    private long getReqId() {
        if (context == null) {
            return -1L;
        }
        return context.getReqId();
    }
}
