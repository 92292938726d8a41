package org.apache.kafka.server.policy;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.errors.PolicyViolationException;

/**
 * A policy the broker consults before it creates a cluster link.
 */
public interface CreateClusterLinkPolicy extends Configurable {

    /**
     * Checks a new link. tenantPrefix is empty for a link outside any tenant; linkMode is the
     * link's mode by name; configs are the link's own configs.
     */
    void validate(Optional<String> tenantPrefix, String linkMode, Map<String, String> configs)
        throws PolicyViolationException;
}
