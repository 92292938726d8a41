/*
 * Converts between a JSON array of {"issuer", "serial_numbers"} objects and an array of these
 * holders, using one shared mapper that is configured once in the static block. Null or blank
 * input parses to an empty array.
 */
package io.confluent.kafka.client.plugins.ssl;

import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import io.confluent.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.confluent.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import io.confluent.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import io.confluent.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.shaded.com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.util.List;

public class CertificateIdsJsonConfig {
  private static final ObjectMapper JSON_SERDE = new ObjectMapper();

  static {
    // Any key other than the two annotated ones fails the parse with an exception instead of being
    // ignored.
    JSON_SERDE.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    JSON_SERDE.registerModule(new Jdk8Module());
  }

  private final String issuer;
  private final List<String> serialNumbers;

  /**
   * Jackson calls this constructor, so a property missing from the JSON arrives here as null.
   */
  @JsonCreator
  public CertificateIdsJsonConfig(
      @JsonProperty(value = "issuer") String issuer,
      @JsonProperty("serial_numbers") List<String> serialNumbers
  ) {
    this.issuer = issuer;
    this.serialNumbers = serialNumbers;
  }

  @JsonProperty("issuer")
  public String issuer() {
    return issuer;
  }

  @JsonProperty("serial_numbers")
  public List<String> serialNumbers() {
    return serialNumbers;
  }

  public static CertificateIdsJsonConfig[] fromJson(String json) throws JsonProcessingException {
    // Whitespace-only input such as "  " is treated like null and gives an empty array.
    if (json == null || json.trim().isEmpty()) {
      return new CertificateIdsJsonConfig[0];
    }
    return JSON_SERDE.readValue(json, CertificateIdsJsonConfig[].class);
  }

  public static String toJson(CertificateIdsJsonConfig[] certificateIdsJsonConfig) throws JsonProcessingException {
    return JSON_SERDE.writeValueAsString(certificateIdsJsonConfig);
  }
}
