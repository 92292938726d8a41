package io.confluent.security.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values that travel with a request through authentication, and the request's id.
 */
public class SecurityContext {

  private final long reqId;
  /**
   * A concurrent map, so add with a null name or value throws NullPointerException.
   */
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public SecurityContext(long reqId) {
    this.reqId = reqId;
  }

  public SecurityContext add(String name, Object value) {
    values.put(name, value);
    // Returning this lets calls to add be chained.
    return this;
  }

  /**
   * The value of {@code name} as a boolean (a Boolean or its string form), or {@code defaultValue}
   * when it is not set.
   */
  public boolean boolVal(String name, boolean defaultValue) {
    Object value = values.get(name);
    // Any set value other than the text "true" in any case gives false, not defaultValue; "yes"
    // gives false.
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  /**
   * The value of {@code name} as a string, or {@code defaultValue} when it is not set, or when it
   * is blank and {@code blankAsDefault} is true.
   */
  public String strVal(String name, String defaultValue, boolean blankAsDefault) {
    Object value = values.get(name);
    // With blankAsDefault false, a blank value such as "  " is returned as it is.
    if (value == null || (blankAsDefault && value.toString().isBlank())) {
      return defaultValue;
    }
    return value.toString();
  }

  public long getReqId() {
    return reqId;
  }
}
