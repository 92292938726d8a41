package io.confluent.kafka.multitenant;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A user principal named by user ID that also holds the API key it logged in with and its
 * tenant's metadata.
 */
public class MultiTenantPrincipal extends KafkaPrincipal {

    private final String apiKey;
    private final TenantMetadata tenantMetadata;

    public MultiTenantPrincipal(String userId, String apiKey, TenantMetadata tenantMetadata) {
        // The principal is a User named by the user ID. The API key is carried only in apiKey().
        super(KafkaPrincipal.USER_TYPE, userId);
        this.apiKey = apiKey;
        this.tenantMetadata = tenantMetadata;
    }

    public String apiKey() {
        return apiKey;
    }

    public TenantMetadata tenantMetadata() {
        return tenantMetadata;
    }
}
