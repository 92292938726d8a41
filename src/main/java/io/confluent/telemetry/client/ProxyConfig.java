package io.confluent.telemetry.client;

import java.net.URI;

/**
 * The proxy that requests go through, with its credentials or null for none.
 */
public class ProxyConfig {

  /**
   * Held as given; the URI's scheme and nullness are not checked here.
   */
  private final URI proxyUrl;
  private final Credentials proxyCredentials;

  public ProxyConfig(URI proxyUrl, Credentials proxyCredentials) {
    this.proxyUrl = proxyUrl;
    this.proxyCredentials = proxyCredentials;
  }

  public URI getProxyUrl() {
    return proxyUrl;
  }

  public Credentials getProxyCredentials() {
    return proxyCredentials;
  }
}
