/*
 * Tests that CertificateIdsJsonConfig parses an array of {issuer, serial_numbers} objects and
 * writes the same shape back. Blank or null input yields an empty array, and unrecognised keys are
 * rejected.
 */
package io.confluent.kafka.client.plugins.ssl;

import io.confluent.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class CertificateIdsJsonConfigTest {
  @Test
  public void readsAndWritesRevokedIds() throws Exception {
    // The second entry has an empty serial list, to show that an issuer with no serials still
    // parses as its own element.
    CertificateIdsJsonConfig[] ids = CertificateIdsJsonConfig.fromJson(
        "[{\"issuer\": \"CN=Root\", \"serial_numbers\": [\"0a\", \"ff01\"]}, {\"issuer\": \"CN=Other\", \"serial_numbers\": []}]");
    assertEquals(2, ids.length);
    assertEquals("CN=Root", ids[0].issuer());
    assertEquals(List.of("0a", "ff01"), ids[0].serialNumbers());

    // A toJson then fromJson round trip must keep each issuer and the serials in order.
    CertificateIdsJsonConfig[] again = CertificateIdsJsonConfig.fromJson(CertificateIdsJsonConfig.toJson(ids));
    assertEquals(ids[0].issuer(), again[0].issuer());
    assertEquals(ids[0].serialNumbers(), again[0].serialNumbers());
    assertEquals(ids[1].issuer(), again[1].issuer());
  }

  @Test
  public void blankInputIsEmptyAndUnknownKeysFail() throws Exception {
    assertEquals(0, CertificateIdsJsonConfig.fromJson(" ").length);
    assertEquals(0, CertificateIdsJsonConfig.fromJson(null).length);
    // "serials" is not a known key, so parsing fails instead of silently dropping the serial
    // numbers.
    assertThrows(JsonProcessingException.class,
        () -> CertificateIdsJsonConfig.fromJson("[{\"issuer\": \"CN=Root\", \"serials\": [\"0a\"]}]"));
  }
}
