package org.apache.kafka.server.traffic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The traffic network routes of each broker session, registered by the broker and read by the
 * trust managers.
 */
public class TrafficNetworkIdRoutesStore {

    /**
     * Static, so one map serves the whole JVM; concurrent because the broker writes while trust
     * managers read.
     */
    private static final Map<String, TrafficNetworkIdRoutes> ROUTES = new ConcurrentHashMap<>();

    public static void setRoutes(String brokerSessionUuid, TrafficNetworkIdRoutes routes) {
        // Replaces any earlier routes of the session; a null key or value throws.
        ROUTES.put(brokerSessionUuid, routes);
    }

    /**
     * The session's routes, or null when none are registered.
     */
    public static TrafficNetworkIdRoutes getRoutes(String brokerSessionUuid) {
        return ROUTES.get(brokerSessionUuid);
    }
}
