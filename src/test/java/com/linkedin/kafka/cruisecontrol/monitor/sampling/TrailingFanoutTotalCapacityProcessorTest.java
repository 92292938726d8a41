/*
 * Tests a processor that averages capacity samples per broker and resource over a trailing 1000 ms
 * window. The clock is driven by hand, so a query at a later time shows older samples dropping
 * out. averageAllResources then averages the per-broker results. Samples are also checked against
 * the window and against the last accepted time.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import static com.linkedin.kafka.cruisecontrol.common.Resource.CPU;
import static com.linkedin.kafka.cruisecontrol.common.Resource.DISK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;

class TrailingFanoutTotalCapacityProcessorTest {
    /**
     * A one-element array lets the anonymous Time read the value that each test moves forward.
     */
    private final long[] now = {100_000L};
    /**
     * 1000 is the window length: at 100_000 a sample from 99_000 still counts, but by 100_500 it
     * has dropped out.
     */
    private final TrailingFanoutTotalCapacityProcessor processor = new TrailingFanoutTotalCapacityProcessor(1000,
        new Time() {
            public long milliseconds() {
                return now[0];
            }

            public long nanoseconds() {
                return now[0] * 1_000_000L;
            }

            public void sleep(long ms) {
            }

            public void waitObject(Object o, Supplier<Boolean> done, long deadline) {
            }
        });

    @Test
    void averagesPerBrokerAndResourceInsideTheWindow() {
        processor.supply(1, CPU, 10, 99_000);
        processor.supply(1, CPU, 20, 99_600);
        processor.supply(1, DISK, 60, 100_000);
        processor.supply(2, CPU, 5, 99_100);
        Map<Integer, Map<Resource, Double>> capacities = processor.capacitiesForBrokers(List.of(1, 2, 3));
        // Broker 1's CPU is (10 + 20) / 2 = 15. Broker 3 has no samples and is left out of the map
        // rather than given an empty entry.
        assertEquals(Map.of(1, Map.of(CPU, 15.0, DISK, 60.0), 2, Map.of(CPU, 5.0)), capacities);
        // The average is divided by the two brokers even where one lacks the resource: CPU is (15
        // + 5) / 2 = 10, and DISK is 60 / 2 = 30.
        assertEquals(Map.of(CPU, 10.0, DISK, 30.0), TrailingFanoutTotalCapacityProcessor.averageAllResources(capacities));
        // The window now starts at 99_500, which drops the samples from 99_000 and 99_100, so
        // broker 2 disappears entirely.
        now[0] = 100_500;
        assertEquals(Map.of(1, Map.of(CPU, 20.0, DISK, 60.0)), processor.capacitiesForBrokers(List.of(1, 2)));
        // The start is now 99_700, so CPU's last sample at 99_600 drops while DISK at 100_000
        // stays.
        now[0] = 100_700;
        assertEquals(Map.of(1, Map.of(DISK, 60.0)), processor.capacitiesForBrokers(List.of(1, 2)));
        // The window starts 1 ms after the last sample, which leaves nothing.
        now[0] = 101_001;
        assertEquals(Map.of(), processor.capacitiesForBrokers(List.of(1)));
    }

    @Test
    void refusesSamplesOutsideTheWindowOrOlderThanTheLast() {
        processor.supply(1, CPU, 1, 99_500);
        // 98_999 lies 1001 ms before now and 101_001 lies 1001 ms after it. 99_400 lies inside the
        // window but precedes the 99_500 sample accepted just before.
        assertThrows(IllegalArgumentException.class, () -> processor.supply(1, CPU, 1, 98_999));
        assertThrows(IllegalArgumentException.class, () -> processor.supply(1, CPU, 1, 101_001));
        assertThrows(IllegalArgumentException.class, () -> processor.supply(1, CPU, 1, 99_400));
    }
}
