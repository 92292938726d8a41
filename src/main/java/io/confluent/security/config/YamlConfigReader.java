package io.confluent.security.config;

import io.confluent.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a YAML document into a config object.
 */
public class YamlConfigReader {

  /**
   * A configured Jackson mapper is thread-safe, so one instance serves every load.
   */
  private final YAMLMapper mapper = new YAMLMapper();

  /**
   * Reads {@code input} (and closes it) as a {@code type}.
   */
  public <T> T load(InputStream input, Class<T> type) throws IOException {
    return mapper.readValue(input, type);
  }
}
