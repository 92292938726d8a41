/*
 * Checks the JSON binding of the encryptor secrets: entries keyed by id under encryptors_by_uuid,
 * each with a creation time, class name and bytes. Unknown keys are ignored, and missing required
 * keys fail the read.
 */
package org.apache.kafka.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.shaded.com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class MetadataEncryptorSecretsTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void readsAndWritesSecrets() throws Exception {
        // The note key has no matching field and is skipped rather than failing the read.
        MetadataEncryptorSecrets secrets = MAPPER.readValue("{\"encryptors_by_uuid\": {\"u1\": {\"created\": 1700000000000,"
            + " \"class_name\": \"org.example.Aes\", \"bytes\": \"c2VjcmV0\", \"note\": \"ignored\"}}}",
            MetadataEncryptorSecrets.class);
        MetadataEncryptorConfigEntry entry = secrets.entries().get("u1");
        // created is read as epoch milliseconds into a Date.
        assertEquals(new Date(1700000000000L), entry.getCreated());
        assertEquals("org.example.Aes", entry.getClassName());
        // bytes stays the same string as in the JSON and is not decoded here.
        assertEquals("c2VjcmV0", entry.getBytes());
        // Writing and reading back must give an equal object, so the written field names must
        // match the ones that are read.
        assertEquals(secrets, MAPPER.readValue(MAPPER.writeValueAsString(secrets), MetadataEncryptorSecrets.class));
    }

    @Test
    public void missingRequiredFieldsFail() {
        // An empty object lacks encryptors_by_uuid, and the second input has an entry without
        // bytes; both are reported as MismatchedInputException.
        assertThrows(MismatchedInputException.class, () -> MAPPER.readValue("{}", MetadataEncryptorSecrets.class));
        assertThrows(MismatchedInputException.class, () -> MAPPER.readValue(
            "{\"encryptors_by_uuid\": {\"u1\": {\"created\": 1, \"class_name\": \"x\"}}}", MetadataEncryptorSecrets.class));
    }
}
