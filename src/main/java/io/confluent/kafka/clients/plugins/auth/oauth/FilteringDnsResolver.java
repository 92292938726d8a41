/*
 * Wraps another DnsResolver and drops resolved addresses that break the configured rules: local,
 * private and class E flags plus CIDR allow and block lists. Both constructors parse the CIDR
 * strings once into SubnetInfo lists; after that the instance only reads its fields. resolve and
 * hasViolatingIpAddress each call the base resolver and then share filterAddresses, which sends
 * every address to filterV6Address or filterV4Address. When nothing survives, filterAddresses
 * throws KafkaException. hasViolatingIpAddress turns that exception into a true answer instead of
 * passing it on.
 */
package io.confluent.kafka.clients.plugins.auth.oauth;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.SystemDefaultDnsResolver;
import org.apache.kafka.common.KafkaException;

/**
 * Single purpose DnsResolver which checks the resolved ip address against filtering configs.
 */
public class FilteringDnsResolver implements DnsResolver {
    private static final Logger log = LoggerFactory.getLogger(FilteringDnsResolver.class);

    /**
     * Source of the raw, unfiltered addresses; resolve and hasViolatingIpAddress both query it
     * directly.
     */
    DnsResolver baseResolver;

    // if true, filter out any any-local, loopback or link-local address
    private final boolean filterLocalAddresses;
    // if true, filter out any ipv4 address that is in 10.0.0.0/8, 172.16.0.0/12, or 192.168.0.0/16
    // or ipv6 address that is in fec0::/10
    private final boolean filterPrivateAddresses;
    //if true, filter out any ipv4 address that is in the range 240.0.0.0 to 255.255.255.255
    private final boolean filterClassEAddresses;
    // the CIDR ranges that should not be allowed.
    private final List<SubnetUtils.SubnetInfo> disallowCidrRanges;

    // the CIDR ranges that should be allowed (takes priority over all other disallow configs for IPv4 addresses)
    private final List<SubnetUtils.SubnetInfo> allowCidrRanges;

    // Predicate used to check if local address condition is true for any IPv4 or IPv6 Address.
    static final Predicate<InetAddress> LOCAL_ADDRESS_TEST_PREDICATE = (InetAddress addr) ->
            addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress();

    /**
     * isSiteLocalAddress matches the IPv4 private blocks and IPv6 fec0::/10 named in the field
     * comments above.
     */
    static final Predicate<InetAddress> PRIVATE_ADDRESS_TEST_PREDICATE = (InetAddress addr) ->
            addr.isSiteLocalAddress();

    private static final SubnetUtils.SubnetInfo CLASS_E_CIDR_RANGE = new SubnetUtils("240.0.0.0/4").getInfo();

    static final Predicate<InetAddress> CLASS_E_ADDRESS_TEST_PREDICATE = (InetAddress addr) -> {
        // Only IPv4 addresses can be class E, so any IPv6 address passes this test.
        if (!(addr instanceof Inet4Address)) {
            return false;
        }
        // The network and broadcast addresses are compared explicitly so that the first and last
        // addresses of the range also count as inside it.
        return CLASS_E_CIDR_RANGE.isInRange(addr.getHostAddress())
            || CLASS_E_CIDR_RANGE.getNetworkAddress().equals(addr.getHostAddress())
            || CLASS_E_CIDR_RANGE.getBroadcastAddress().equals(addr.getHostAddress());
    };

    public FilteringDnsResolver(boolean filterLocalAddresses, boolean filterPrivateAddresses,
                                boolean filterClassEAddresses, List<String> disallowCidrRanges,
                                List<String> allowCidrRanges) {
        // Production entry point; lookups go through the JVM's system resolver before filtering.
        this(new SystemDefaultDnsResolver(), filterLocalAddresses, filterPrivateAddresses,
            filterClassEAddresses, disallowCidrRanges, allowCidrRanges);
    }

    /**
     * Package-private so a different base resolver can be injected. Both list arguments must be
     * non-null because stream() is called on them.
     */
    FilteringDnsResolver(DnsResolver baseResolver, boolean filterLocalAddresses, boolean filterPrivateAddresses,
                         boolean filterClassEAddresses, List<String> disallowCidrRanges,
                         List<String> allowCidrRanges) {
        this.baseResolver = baseResolver;
        this.filterLocalAddresses = filterLocalAddresses;
        this.filterPrivateAddresses = filterPrivateAddresses;
        this.filterClassEAddresses = filterClassEAddresses;
        // Each entry is parsed twice: once to test validity, once to build the SubnetInfo. A bad
        // entry such as "not-a-cidr" is logged and dropped, not thrown, so one typo does not
        // disable the remaining ranges.
        this.disallowCidrRanges = disallowCidrRanges.stream()
            // Ignore invalid CIDR range
            .filter(cidrRangeString -> {
                try {
                    new SubnetUtils(cidrRangeString);
                    return true;
                } catch (IllegalArgumentException e) {
                    log.warn("Ignoring CIDR range {} from blocklist {} because it isn't a valid CIDR range",
                        cidrRangeString, disallowCidrRanges);
                    return false;
                }
            })
            .map(cidrRangeString -> new SubnetUtils(cidrRangeString).getInfo())
            .collect(Collectors.toList());

        // Same validation as the block list; invalid allow entries are silently unavailable, so
        // matching addresses fall through to the other checks.
        this.allowCidrRanges = allowCidrRanges.stream()
            // Ignore invalid CIDR range
            .filter(cidrRangeString -> {
                try {
                    new SubnetUtils(cidrRangeString);
                    return true;
                } catch (IllegalArgumentException e) {
                    log.warn("Ignoring CIDR range {} from allowlist {} because it isn't a valid CIDR range",
                        cidrRangeString, allowCidrRanges);
                    return false;
                }
            })
            .map(cidrRangeString -> new SubnetUtils(cidrRangeString).getInfo())
            .collect(Collectors.toList());
    }

    /**
     * Looks only at the three boolean flags; callers also check both CIDR lists before skipping
     * filtering.
     */
    private boolean noFiltersRestrictions() {
        return !filterLocalAddresses && !filterPrivateAddresses && !filterClassEAddresses;
    }

    /**
     * True when the address string lies inside, or equals the network or broadcast address of, any
     * allow-list range; an empty list never matches.
     */
    private boolean isAllowedCidrRange(InetAddress address) {
        return allowCidrRanges.stream().anyMatch(
                cidrRange -> cidrRange.isInRange(address.getHostAddress())
                    || cidrRange.getNetworkAddress().equals(address.getHostAddress())
                    || cidrRange.getBroadcastAddress().equals(address.getHostAddress()));
    }

    /**
     * Same matching rule as isAllowedCidrRange, applied to the block list.
     */
    private boolean isDisallowedCidrRange(InetAddress address) {
        return disallowCidrRanges.stream().anyMatch(
                cidrRange -> cidrRange.isInRange(address.getHostAddress())
                    || cidrRange.getNetworkAddress().equals(address.getHostAddress())
                    || cidrRange.getBroadcastAddress().equals(address.getHostAddress()));
    }

    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException {
        InetAddress[] inetAddresses = baseResolver.resolve(host);
        // With no flags and no ranges configured, the base result is returned untouched.
        if (noFiltersRestrictions() && disallowCidrRanges.isEmpty() && allowCidrRanges.isEmpty()) {
            return inetAddresses;
        }

        // Nothing to filter when no addresses were resolved; return the empty result as is.
        if (inetAddresses.length > 0) {
            return filterAddresses(inetAddresses);
        }
        return inetAddresses;
    }

    @Override
    public String resolveCanonicalHostname(final String s) throws UnknownHostException {
        // Goes through the filtered resolve, so the canonical name comes from the first address
        // that survived filtering. resolve throws KafkaException when every address is rejected.
        InetAddress[] resolvedAddresses = this.resolve(s);
        if (resolvedAddresses.length > 0) {
            return resolvedAddresses[0].getCanonicalHostName();
        }
        // An empty resolution falls back to the name that was passed in.
        return s;
    }

    /**
     * This is a quick method to validate whether the host resolves to an invalid ip address.
     *
     * @param host hostname
     * @return true if one of host's resolved ip address violates the filtering configs, false
     * otherwise
     * @throws UnknownHostException
     */
    public boolean hasViolatingIpAddress(final String host) throws UnknownHostException {
        // Calls the base resolver rather than resolve so the KafkaException from filterAddresses
        // can be caught below.
        InetAddress[] inetAddresses = baseResolver.resolve(host);
        if (inetAddresses.length == 0) {
            return false;
        }
        if (noFiltersRestrictions() && disallowCidrRanges.isEmpty() && allowCidrRanges.isEmpty()) {
            return false;
        }
        InetAddress[] filteredAddress;
        try {
            filteredAddress = filterAddresses(inetAddresses);
        } catch (KafkaException e) {
            // Every resolved address was rejected.
            return true;
        }
        return inetAddresses.length != filteredAddress.length;
    }

    private InetAddress[] filterAddresses(InetAddress[] inetAddresses) {
        // Any address that is not an Inet6Address takes the IPv4 path, including allow-list, class
        // E and block-list checks.
        InetAddress[] filteredInetAddresses = Stream.of(inetAddresses).filter(
            address -> {
                if (address instanceof Inet6Address) {
                    return filterV6Address(address);
                } else {
                    return filterV4Address(address);
                }
            }
        ).toArray(InetAddress[]::new);
        // An empty result becomes an exception listing all the original addresses, so callers
        // never receive an empty array from filtering.
        if (filteredInetAddresses.length == 0) {
            throw new KafkaException(String.format("Unable to connect to the invalid endpoint URL: %s",
                Arrays.stream(inetAddresses).map(InetAddress::getHostAddress).collect(Collectors.joining(", "))));
        }
        return filteredInetAddresses;
    }

    /**
     * IPv6 addresses face only the local and private flags; class E and both CIDR lists are not
     * consulted.
     */
    private boolean filterV6Address(InetAddress address) {
        if (filterLocalAddresses && LOCAL_ADDRESS_TEST_PREDICATE.test(address)) {
            log.debug("Filtering out local IPv6 address {}", address);
            return false;
        }
        if (filterPrivateAddresses && PRIVATE_ADDRESS_TEST_PREDICATE.test(address)) {
            log.debug("Filtering out private IPv6 address {}", address);
            return false;
        }
        return true;
    }

    private boolean filterV4Address(InetAddress address) {
        if (isAllowedCidrRange(address)) {
            log.debug("Allowing IP address {} belonging to allow-list CIDR range: {}", address, allowCidrRanges);
            return true;
        }
        if (filterLocalAddresses && LOCAL_ADDRESS_TEST_PREDICATE.test(address)) {
            log.debug("Filtering out local IP address {}", address);
            return false;
        }

        if (filterPrivateAddresses && PRIVATE_ADDRESS_TEST_PREDICATE.test(address)) {
            log.debug("Filtering out private IP address {}", address);
            return false;
        }

        if (filterClassEAddresses && CLASS_E_ADDRESS_TEST_PREDICATE.test(address)) {
            log.debug("Filtering out class E IP address {}", address);
            return false;
        }

        // Reached only by addresses that passed the flag checks; a block-list match rejects even a
        // public address.
        if (isDisallowedCidrRange(address)) {
            log.debug("Filtering out IP address {} belonging to block-list CIDR range: {}", address, disallowCidrRanges);
            return false;
        }
        return true;
    }
}
