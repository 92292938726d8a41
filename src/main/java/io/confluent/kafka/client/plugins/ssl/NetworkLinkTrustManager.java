/*
 * Tightens the parent trust manager's check on DNS subject alternative names. A name passes only
 * if the parent's host-suffix check accepts it and the traffic network routes stored for this
 * broker session allow its domain suffix. The session UUID is read once, at construction. The
 * routes are looked up again on every name check, so they must already be in the store when a
 * handshake runs.
 */
package io.confluent.kafka.client.plugins.ssl;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.traffic.TrafficNetworkIdRoutes;
import org.apache.kafka.server.traffic.TrafficNetworkIdRoutesStore;

public class NetworkLinkTrustManager extends ConfluentTrustManager {

  private static final Logger log =
      LoggerFactory.getLogger(NetworkLinkTrustManager.class);

  private final String brokerSessionUuid;

  public NetworkLinkTrustManager(Map<String, ?> configs, X509ExtendedTrustManager defaultTrustManager) {
    super(configs, defaultTrustManager);
    this.brokerSessionUuid = getBrokerSessionUuid(configs);
  }

  @Override
  protected boolean verifySubjectAltName(String name) throws CertificateException {
    // && fetches routes only after the parent accepts the name. If the routes are missing, the
    // exception leaves the parent's chain loop, so the remaining certificates are never tried.
    return super.verifySubjectAltName(name) && getNetworkRoutes().allowsDNSDomainSuffix(name);
  }

  private TrafficNetworkIdRoutes getNetworkRoutes() throws CertificateException {
    TrafficNetworkIdRoutes routes = TrafficNetworkIdRoutesStore.getRoutes(brokerSessionUuid);
    if (routes == null) {
      String errorMsg = "Traffic network routes are not available";

      log.trace("The certificate verification failed due to: {}", errorMsg);

      throw new CertificateException(errorMsg);
    }
    return routes;
  }

  private static String getBrokerSessionUuid(Map<String, ?> configs) {
    // A missing key fails construction, so an instance never exists without a UUID. Any value type
    // is accepted through toString.
    Object uuidConfigValue = configs.get("broker.session.uuid");
    if (uuidConfigValue == null) {
      throw new ConfigException("broker.session.uuid is not set");
    }
    return uuidConfigValue.toString();
  }
}
