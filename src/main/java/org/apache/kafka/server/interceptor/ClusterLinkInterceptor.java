package org.apache.kafka.server.interceptor;

import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.Uuid;

/**
 * Told by the broker of the cluster links it adds and deletes, and of per-tenant link limits.
 */
public interface ClusterLinkInterceptor {

    /**
     * Called for each link the broker adds, with the tenant prefix when the link belongs to one
     * and the link's mode by name.
     */
    void linkAdded(Uuid linkId, Optional<String> tenantPrefix, String linkMode);

    /**
     * Called for each link the broker deletes.
     */
    void linkDeleted(Uuid linkId);

    /**
     * The ids of the links being tracked.
     */
    Set<Uuid> links();

    /**
     * Sets the destination link limit of a tenant, keyed by logical cluster id; an empty limit
     * clears it.
     */
    void setTenantMaxDestLinks(Optional<String> tenantId, Optional<Integer> maxDestinationLinks);

    /**
     * Sets the source link limit of a tenant, keyed by logical cluster id; an empty limit clears it.
     */
    void setTenantMaxSourceLinks(Optional<String> tenantId, Optional<Integer> maxSourceLinks);
}
