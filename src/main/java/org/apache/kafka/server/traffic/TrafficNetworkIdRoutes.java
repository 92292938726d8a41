package org.apache.kafka.server.traffic;

import java.util.List;
import java.util.Locale;

/**
 * The DNS domain suffixes that a broker session's traffic network routes reach.
 */
public class TrafficNetworkIdRoutes {

    private final List<String> dnsDomainSuffixes;

    public TrafficNetworkIdRoutes(List<String> dnsDomainSuffixes) {
        // Copied, so the caller's later changes don't reach the routes; List.copyOf rejects a null
        // list or element.
        this.dnsDomainSuffixes = List.copyOf(dnsDomainSuffixes);
    }

    /**
     * True if the lowercased name ends with one of the routes' DNS domain suffixes.
     */
    public boolean allowsDNSDomainSuffix(String name) {
        // Only the name is lowercased, so a suffix holding capitals never matches.
        String host = name.toLowerCase(Locale.ROOT);
        return dnsDomainSuffixes.stream().anyMatch(host::endsWith);
    }
}
