package io.confluent.telemetry.api.events;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A telemetry event: what EventUtils turns into a CloudEvent. A null id or time is filled in then.
 */
public record Event(URI source, String subject, String type, String id, OffsetDateTime time,
                    Optional<byte[]> data, String dataContentType, Optional<URI> dataSchema,
                    Map<String, String> extensions) {

  public Set<String> extensionNames() {
    // A view of the extensions map's keys, not a copy; null extensions throws
    // NullPointerException.
    return extensions.keySet();
  }

  public String extension(String name) {
    // Null when no extension has this name.
    return extensions.get(name);
  }
}
