package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Time;

/**
 * Helper class to do arithmetical averaging of the total capacity measurements.
 * <p>
 * Usage: To aggregate and average the fanout metrics of brokers, supply fanout
 * metrics using the supply method and retrieve trailing averages (averaged over all records supplied in
 * the last fanoutAveragingWindowMs milliseconds).
 */
public class TrailingFanoutTotalCapacityProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(TrailingFanoutTotalCapacityProcessor.class);

    private final long fanoutAveragingWindowMs;

    private final Map<Integer, Map<Resource, LinkedList<Entry<Double, Long>>>> previousBrokerCapacityValues
            = new HashMap<>();

    private final Time time;

    public TrailingFanoutTotalCapacityProcessor(long fanoutAveragingWindowMs, Time time) {
        this.fanoutAveragingWindowMs = fanoutAveragingWindowMs;
        this.time = time;

        LOG.info("TrailingFanoutTotalCapacityProcessor is configured with a fanout averaging window of {} ms",
                fanoutAveragingWindowMs);
    }

    /**
     * Supply capacity values for the processor to be able to return consolidated results for {@code fanoutAveragingWindowMs}
     * milliseconds after the measurement.
     *
     * @param brokerId identity of broker
     * @param totalCapacity totalCapacity value
     * @param timeMs time of measurement in milliseconds
     */
    public void supply(int brokerId, Resource resource, double totalCapacity, long timeMs)
            throws IllegalArgumentException {

        long currentTime = time.milliseconds();

        // Samples more than the window away from the current time are rejected in either
        // direction, so timestamps too far in the future fail as well. A gap exactly equal to the
        // window is still accepted.
        if (Math.abs(timeMs - currentTime) > fanoutAveragingWindowMs) {
            throw new IllegalArgumentException(String.format("The time of the sample (%d ms) is too old to be "
                    + "considered. Current time: %d ms", timeMs, currentTime));
        }

        // Expired entries are trimmed before the new value is added. That means the ordering check
        // below compares against the newest sample still inside the window, not against one that
        // has already expired.
        cleanupOldValues(currentTime);
        supplyValueForTheArithmeticalAveraging(brokerId, resource, totalCapacity, timeMs);
    }

    private void supplyValueForTheArithmeticalAveraging(int brokerId, Resource resource, double totalCapacity,
                                                        long timeMs) {
        Map<Resource, LinkedList<Entry<Double, Long>>> previousCapacityValues
                = previousBrokerCapacityValues.computeIfAbsent(brokerId, k -> new HashMap<>());

        // A resource seen for the first time on this broker gets a fresh list that starts with
        // this sample.
        LinkedList<Entry<Double, Long>> previousValues = previousCapacityValues.getOrDefault(resource, null);

        if (previousValues == null) {
            previousValues = new LinkedList<>();
            previousValues.add(new SimpleEntry<>(totalCapacity, timeMs));
            previousCapacityValues.put(resource, previousValues);
        } else {
            // Each per-resource list must stay sorted by time so that the head-trimming in
            // cleanupOldValues stays correct. A sample with the same time as the last one is
            // allowed, but an older one is rejected.
            if (previousValues.peekLast() != null && timeMs < previousValues.getLast().getValue()) {
                throw new IllegalArgumentException(String.format("The provided time of the sample (%d ms) is older "
                        + "than the last sample (%d ms) provided to the processor.",
                                timeMs, previousValues.getLast().getValue()));
            }

            previousValues.add(new SimpleEntry<>(totalCapacity, timeMs));
        }
    }

    private double computeArithmeticAverage(LinkedList<Entry<Double, Long>> values) {
        // Every supplied sample counts equally, whatever its time. For values 10, 20 and 60 the
        // result is 30.
        return values.stream().mapToDouble(Entry::getKey).sum() / values.size();
    }

    private void cleanupOldValues(long currentTimeMs) {
        previousBrokerCapacityValues.values().forEach(
                brokerCapacitiesMap -> brokerCapacitiesMap.values().forEach(
                        (capacityValues) -> {
                            while (!capacityValues.isEmpty()
                                    && capacityValues.getFirst().getValue() + fanoutAveragingWindowMs < currentTimeMs) {
                                capacityValues.removeFirst();
                            }
                        }));
        previousBrokerCapacityValues.values().forEach(m -> m.values().removeIf(List::isEmpty));

        // A broker is listed for removal when none of its resources has a value left.
        List<Integer> brokerIdsWithoutValues = previousBrokerCapacityValues.entrySet().stream()
                .filter(entry -> entry.getValue().isEmpty())
                .map(Entry::getKey)
                .collect(Collectors.toList());

        if (!brokerIdsWithoutValues.isEmpty()) {
            LOG.info("Removing brokers {} from the fanout processor due to not having "
                            + "new records supplied to them in the last {} ms.",
                    brokerIdsWithoutValues, fanoutAveragingWindowMs);
        }

        brokerIdsWithoutValues.forEach(previousBrokerCapacityValues::remove);
    }

    /**
     * Returns a map of brokers and trailing averages of fanout totalCapacity measured for them.
     *
     * @param brokerIds list of identities of brokers
     * @return map of brokers as keys and totalCapacity measured for them as values
     */
    public Map<Integer, Map<Resource, Double>> capacitiesForBrokers(List<Integer> brokerIds) {
        // Expired samples are dropped first, so averages use only values from the last window.
        // Brokers left with no values are not included in the result.
        cleanupOldValues(time.milliseconds());

        return brokerIds
                .stream()
                .filter(previousBrokerCapacityValues::containsKey)
                .collect(Collectors.toMap(brokerId -> brokerId, brokerId -> {
                  Map<Resource, LinkedList<Entry<Double, Long>>> capacityValues =
                      previousBrokerCapacityValues.get(brokerId);
                  return capacityValues.entrySet().stream()
                      .collect(Collectors.toMap(Entry::getKey,
                          x -> computeArithmeticAverage(x.getValue())));
                }
            ));
    }

    /**
     * Takes per broker fanout capacities of all resources (Resource.DISK, Resource.CPU, etc)
     * and averages for each resource across all brokers.
     *
     * @param perBrokerCapacities per broker observed fanout capacities for all Resources (Resource.DISK, Resouce.CPU, etc.)
     * @return averaged capacities for all brokers for all resources
     */
    public static Map<Resource, Double> averageAllResources(Map<Integer, Map<Resource, Double>> perBrokerCapacities) {
        Map<Resource,Double> averagedCapacities = new HashMap<>();
        for (Integer brokerId : perBrokerCapacities.keySet()) {
            Map<Resource, Double> brokerCapacity = perBrokerCapacities.get(brokerId);
            for (Map.Entry<Resource, Double> entry : brokerCapacity.entrySet()) {
                Resource resource = entry.getKey();
                Double totalCapacity = entry.getValue();
                // First pass: sum each resource across brokers. For example, brokers with CPU 4.0
                // and 6.0 give a sum of 10.0.
                averagedCapacities.put(resource, averagedCapacities.getOrDefault(resource, 0.0) + totalCapacity);
            }
        }

        for (Map.Entry<Resource, Double> entry : averagedCapacities.entrySet()) {
            // The divisor is the number of brokers in the map. Continuing the example, the sum of
            // 10.0 divided by 2 brokers gives 5.0. An empty input map returns an empty result,
            // because this loop never runs.
            entry.setValue(entry.getValue() / perBrokerCapacities.size());
        }

        return averagedCapacities;
    }
}
