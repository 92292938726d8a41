/*
 * Holds a fixed username and password for basic authentication, the form ProxyConfig takes for
 * proxy credentials.
 */
package io.confluent.telemetry.client;

/**
 * A username and password for basic authentication.
 */
public class Credentials {

  private final String username;
  private final String password;

  public Credentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
