package org.apache.kafka.common.config.internals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Settings shared by the plug-ins.
 */
public class ConfluentConfigs {

    public static final String CCLOUD_HOST_SUFFIXES_CONFIG = "confluent.ccloud.host.suffixes";

    /**
     * The host name suffixes of the cloud's own hosts: a list, or a comma-separated string; none
     * when unset.
     */
    @SuppressWarnings("unchecked")
    public static List<String> ccloudHostSuffixes(Map<String, ?> configs) {
        Object value = configs.get(CCLOUD_HOST_SUFFIXES_CONFIG);
        // An absent or null value gives an empty list rather than a parse error.
        if (value == null) {
            return Collections.emptyList();
        }
        // parseType accepts a List or a comma-separated String and trims each entry: "a, b" gives
        // [a, b].
        return (List<String>) ConfigDef.parseType(CCLOUD_HOST_SUFFIXES_CONFIG, value, ConfigDef.Type.LIST);
    }
}
