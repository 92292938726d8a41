/*
 * Carries a tenant's logical cluster id, user resource id and three flags as public final fields,
 * set only through the nested Builder. The Builder takes the two ids in its constructor and each
 * flag through a setter that returns the Builder for chaining; build() copies the values the
 * Builder holds at that moment.
 */
package io.confluent.kafka.multitenant;

/**
 * What a multi-tenant principal carries about its tenant.
 */
public class TenantMetadata {

    public final String logicalClusterId;
    public final String userResourceId;
    public final boolean serviceAccount;
    public final boolean apiKeyAuthenticated;
    public final boolean healthcheckTenant;

    /**
     * Private, so the Builder is the only way to make an instance.
     */
    private TenantMetadata(Builder builder) {
        this.logicalClusterId = builder.logicalClusterId;
        this.userResourceId = builder.userResourceId;
        this.serviceAccount = builder.serviceAccount;
        this.apiKeyAuthenticated = builder.apiKeyAuthenticated;
        this.healthcheckTenant = builder.healthcheckTenant;
    }

    public static class Builder {
        private final String logicalClusterId;
        private final String userResourceId;
        private boolean serviceAccount;
        private boolean apiKeyAuthenticated;
        /**
         * Flags that no setter call touches stay false, the default of a primitive boolean.
         */
        private boolean healthcheckTenant;

        public Builder(String logicalClusterId, String userResourceId) {
            this.logicalClusterId = logicalClusterId;
            this.userResourceId = userResourceId;
        }

        public Builder serviceAccount(boolean serviceAccount) {
            this.serviceAccount = serviceAccount;
            return this;
        }

        public Builder apiKeyAuthenticated(boolean apiKeyAuthenticated) {
            this.apiKeyAuthenticated = apiKeyAuthenticated;
            return this;
        }

        public Builder healthcheckTenant(boolean healthcheckTenant) {
            this.healthcheckTenant = healthcheckTenant;
            return this;
        }

        /**
         * Each call makes a new instance, so one Builder can make several; setter calls after
         * build() do not reach instances already made.
         */
        public TenantMetadata build() {
            return new TenantMetadata(this);
        }
    }
}
