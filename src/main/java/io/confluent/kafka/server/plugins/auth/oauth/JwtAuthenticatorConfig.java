/*
 * Turns broker configs into a JwtAuthenticationConfig and its JwtAuthenticator, with the config's
 * location as its one declared setting. When that location is empty, the default, the prefixed
 * original configs are stripped of the prefix, converted to strings and mapped with Jackson's
 * properties mapper; otherwise the named file is read as YAML. The loaded config must be a
 * JwtAuthenticationConfig. Issuers that accept it then receive the raw configs or the spire agent
 * socket endpoint before the config is returned.
 */
package io.confluent.kafka.server.plugins.auth.oauth;

import io.confluent.security.auth.dataplane.JwtIssuerAuthCache;
import io.confluent.security.authentication.AuthenticationConfig;
import io.confluent.security.authentication.oauthbearer.JwtAuthenticationConfig;
import io.confluent.security.authentication.oauthbearer.JwtAuthenticator;
import io.confluent.security.authentication.oauthbearer.JwtIssuer;
import io.confluent.security.authentication.oauthbearer.JwtIssuerSpireConfigurator;
import io.confluent.security.config.YamlConfigReader;
import io.confluent.shaded.com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import io.confluent.shaded.com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

public final class JwtAuthenticatorConfig extends AbstractConfig {
    /**
     * Every key of this config starts with this prefix; for example, config.url becomes
     * authenticator.jwt.config.url.
     */
    public static final String CONFIG_PREFIX = "authenticator.jwt.";

    public static final String JWT_AUTHENTICATOR_CONFIG_URL = prefix("config.url");
    public static final String JWT_AUTHENTICATOR_CONFIG_URL_DOC =
        "Location of the JWT authenticator config in the YAML format";

    /**
     * Only config.url is declared and validated; other prefixed keys are still read by the
     * properties mapper through originalsWithPrefix.
     */
    private static final ConfigDef CONFIG = new ConfigDef()
        .define(JWT_AUTHENTICATOR_CONFIG_URL, ConfigDef.Type.STRING, "",
            ConfigDef.Importance.LOW, JWT_AUTHENTICATOR_CONFIG_URL_DOC);

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static JwtAuthenticatorConfig newInstance(Map<String, ?> originals) {
        return new JwtAuthenticatorConfig(originals);
    }

    private JwtAuthenticatorConfig(Map<String, ?> originals) {
        super(CONFIG, originals);
    }

    /**
     * Keeps only the keys that start with prefix and removes the prefix from them; for example,
     * authenticator.jwt.x becomes x.
     */
    private static  Map<String, ?> stripPrefix(String prefix, Map<String, ?> originals) {
        return originals.entrySet().stream()
            .filter(e -> e.getKey().startsWith(prefix))
            .collect(Collectors.toMap(e -> e.getKey().substring(prefix.length()), e -> e.getValue()));
    }

    /**
     * The given configs are passed on to the issuers while the authentication config is built.
     */
    public JwtAuthenticator generateConfig(Map<String, ?> configs) {
        return createAuthenticationConfig(configs).createAuthenticator();
    }

    /**
     * The outcome is checked in order: a null result, then the wrong subtype, and only after that
     * are issuers configured. IllegalArgumentException passes through, while IOException becomes
     * ConfigException.
     */
    @VisibleForTesting
    public JwtAuthenticationConfig createAuthenticationConfig(Map<String, ?> configs) {
        try {
            AuthenticationConfig<?, ?> authConfig;

            // If config.url is empty, we retrieve the configs directly from the props file, else
            // we retrieve them from the config.url location
            if (getString(JWT_AUTHENTICATOR_CONFIG_URL).isEmpty()) {
                JavaPropsMapper mapper = new JavaPropsMapper();
                // originalsWithPrefix drops the prefix from the keys, and each value is converted
                // with toString because readMapAs takes a map of strings.
                Map<String, String> stringProps = originalsWithPrefix(CONFIG_PREFIX).entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                        Map.Entry::getKey, e -> e.getValue().toString()
                    ));
                // The dotted property names are read as nested fields of AuthenticationConfig.
                authConfig = mapper.readMapAs(stringProps, AuthenticationConfig.class);
            } else {
                File file = new File(getString(JWT_AUTHENTICATOR_CONFIG_URL));
                final InputStream targetStream;
                try {
                    targetStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // A missing file becomes IllegalArgumentException naming the configured path.
                    throw new IllegalArgumentException("Expected file in <config.url> "
                        + getString(JWT_AUTHENTICATOR_CONFIG_URL) + " is missing");
                }

                YamlConfigReader configReader = new YamlConfigReader();
                authConfig = configReader.load(targetStream, AuthenticationConfig.class);
            }

            if (authConfig == null){
                throw new IllegalArgumentException("AuthenticationConfig cannot be null pointer");
            }

            // Other AuthenticationConfig subtypes are rejected, with the loaded class named in the
            // message.
            if (!(authConfig instanceof JwtAuthenticationConfig)) {
                throw new IllegalArgumentException(String.format("Loaded AuthenticationConfig is "
                        + "type %s but expect JwtAuthenticationConfig",
                    authConfig.getClass()));
            }

            JwtAuthenticationConfig config = (JwtAuthenticationConfig) authConfig;

            // Each issuer is checked against both interfaces independently, so one issuer may
            // receive both the raw configs and the socket endpoint.
            for (JwtIssuer issuer: config.issuers()) {
                if (issuer instanceof JwtIssuerAuthCache) {
                    ((JwtIssuerAuthCache)issuer).configure(configs);
                }
                if (issuer instanceof JwtIssuerSpireConfigurator) {
                    ((JwtIssuerSpireConfigurator)issuer).configureJwtSource(
                        config.spireAgentSocketEndpoint());
                }
            }

            return config;
        } catch (IOException e) {
            // Read and mapping failures from either source are reported as a Kafka
            // ConfigException.
            throw new ConfigException("Failed to read authentication configuration", e);
        }
    }

    private static String prefix(String prop) {
        return CONFIG_PREFIX + prop;
    }
}
