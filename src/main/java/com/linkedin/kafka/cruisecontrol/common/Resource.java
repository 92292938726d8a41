package com.linkedin.kafka.cruisecontrol.common;

/**
 * The broker resources whose capacities are averaged.
 */
public enum Resource {
    /**
     * Declaration order fixes each constant's ordinal and the order of values().
     */
    CPU, DISK, NW_IN, NW_OUT
}
