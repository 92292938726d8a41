package io.confluent.kafka.server.plugins.auth;

import io.confluent.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.plain.PlainLoginModule;

/**
 * A SASL/PLAIN authenticator that reads the secrets from a JSON file on every login, so a changed
 * file takes effect at once. The file's path and the SNI validation mode are options of the
 * PlainLoginModule entry in the broker's JAAS configuration.
 */
public class FileBasedPlainSaslAuthenticator extends PlainSaslAuthenticator {

    public static final String SECRETS_FILE_OPTION = "confluent.security.plain.secrets.file";
    public static final String SNI_VALIDATION_MODE_OPTION = "confluent.security.plain.sni.validation.mode";

    private static final ObjectMapper JSON_SERDE = new ObjectMapper();

    private String secretsFile;

    public FileBasedPlainSaslAuthenticator() {
        super(SUCCESSFUL_AUTH_CACHE, FAILED_AUTH_CACHE);
    }

    /**
     * Takes the secrets file and the SNI validation mode (default "none") from the JAAS entries.
     */
    public void configure(List<AppConfigurationEntry> jaasConfigEntries) {
        String loginModule = PlainLoginModule.class.getName();
        // Stays null if the option is missing. loadSecrets then throws NullPointerException.
        secretsFile = configEntryOption(jaasConfigEntries, SECRETS_FILE_OPTION, loginModule);
        String modeName = configEntryOption(jaasConfigEntries, SNI_VALIDATION_MODE_OPTION, loginModule);
        // Upper-cased, so "logical_cluster" gives LOGICAL_CLUSTER. An unknown name throws
        // IllegalArgumentException.
        mode = modeName == null ? SniValidationMode.NONE : SniValidationMode.valueOf(modeName.toUpperCase(Locale.ROOT));
    }

    @Override
    protected MultiTenantSaslSecrets loadSecrets() {
        try {
            // Read and parsed on every call. A missing file or malformed JSON raises an
            // IOException here.
            return JSON_SERDE.readValue(new File(secretsFile), MultiTenantSaslSecrets.class);
        } catch (IOException e) {
            // Wrapped because loadSecrets declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
