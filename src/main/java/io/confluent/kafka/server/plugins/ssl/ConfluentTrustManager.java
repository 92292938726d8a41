/*
 * Adds checks in front of the platform's default X.509 trust manager for every client and server
 * handshake variant. Each check first runs verifyCerts, which requires some certificate in the
 * chain to carry a DNS subject alternative name accepted by the cloud host pattern and no
 * certificate in the chain to be revoked. Only if that passes is the chain handed to the default
 * manager. The revoked set is parsed from configs once, in the constructor.
 */
package io.confluent.kafka.server.plugins.ssl;

import io.confluent.kafka.client.plugins.ssl.CertificateId;
import io.confluent.kafka.client.plugins.ssl.CertificateIdsJsonConfig;
import io.confluent.kafka.common.utils.ConfluentUtils;
import io.confluent.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Wraps the default trust manager. A chain must contain a certificate whose DNS subject
 * alternative name matches the cloud host pattern and no revoked certificate, and it must also pass
 * the default manager's checks.
 */
public class ConfluentTrustManager extends X509ExtendedTrustManager {
  private static final Logger log = LoggerFactory.getLogger(ConfluentTrustManager.class);
  private static final int DNS  = 2; //GeneralName.dNSName value

  private final X509ExtendedTrustManager defaultTrustManager;
  private final Map<String, ?> configs;
  private final Set<CertificateId> revokedCertificateIds;

  public ConfluentTrustManager(Map<String, ?> configs,
      X509ExtendedTrustManager defaultTrustManager) {
    this.defaultTrustManager = defaultTrustManager;
    this.configs = configs;
    // Parsed once here, so a malformed revoked-id value makes construction fail with
    // IllegalStateException and later config changes are not seen.
    this.revokedCertificateIds = revokedCertificateIds(configs);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType,
      Socket socket) throws CertificateException {
    // On an SSL socket the extra check runs only when client auth is needed or wanted; any other
    // socket, including null, always gets it.
    if (socket instanceof SSLSocket) {
      if (((SSLSocket) socket).getNeedClientAuth()
          || ((SSLSocket) socket).getWantClientAuth()) {
        verifyClientCerts(x509Certificates);
      }
    } else {
      verifyClientCerts(x509Certificates);
    }
    // The default checks run after the extra one, so a chain rejected by verifyCerts never reaches
    // them.
    defaultTrustManager.checkClientTrusted(x509Certificates, authType,
        socket);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType,
      Socket socket) throws CertificateException {
    verifyServerCerts(x509Certificates);
    defaultTrustManager.checkServerTrusted(x509Certificates, authType,
        socket);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType,
      SSLEngine sslEngine) throws CertificateException {
    // Mirrors the socket variant: without need or want client auth, only the default manager
    // checks the chain.
    if (sslEngine.getNeedClientAuth() || sslEngine.getWantClientAuth()) {
      verifyClientCerts(x509Certificates);
    }
    defaultTrustManager.checkClientTrusted(x509Certificates, authType,
        sslEngine);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType,
      SSLEngine sslEngine) throws CertificateException {
    verifyServerCerts(x509Certificates);
    defaultTrustManager.checkServerTrusted(x509Certificates, authType,
        sslEngine);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {
    // With no socket or engine to inspect, client chains are always checked.
    verifyClientCerts(x509Certificates);
    defaultTrustManager.checkClientTrusted(x509Certificates, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {
    verifyServerCerts(x509Certificates);
    defaultTrustManager.checkServerTrusted(x509Certificates, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return defaultTrustManager.getAcceptedIssuers();
  }

  boolean verifyClientCerts(X509Certificate[] x509Certificates) throws CertificateException {
    return verifyCerts(x509Certificates, true);
  }

  boolean verifyServerCerts(X509Certificate[] x509Certificates) throws CertificateException {
    return verifyCerts(x509Certificates, false);
  }

  boolean isConfluentCert(X509Certificate cert) throws CertificateException {
    // A certificate with no DNS names, or one that cannot be parsed, simply fails to match.
    List<String> subjectAlts = getSubjectAltNames(cert);
    if (!subjectAlts.isEmpty()) {
      log.trace("Verifying the cert subjectAlts:{}", subjectAlts);
      for (String altName : subjectAlts) {
        // Returns on the first accepted name; the remaining names are not checked.
        if (verifySubjectAltName(altName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Protected so a subclass can change the name rule without touching chain handling.
   */
  protected boolean verifySubjectAltName(String name) throws CertificateException {
    return ConfluentUtils.hasCCloudHostPattern(configs, name);
  }

  private boolean verifyCerts(X509Certificate[] x509Certificates,
      boolean isClientCert) throws CertificateException {
    // Any certificate in the chain can satisfy the name check, not only the leaf, but a revoked
    // certificate anywhere in the chain fails it. An empty chain always throws.
    boolean chainRevoked = Arrays.stream(x509Certificates).anyMatch(this::isRevoked);
    for (X509Certificate cert : x509Certificates) {
      if (isConfluentCert(cert)) {
        // Confluent trusted certificate.
        if (!chainRevoked) {
          // Returns only true; every failure throws, so callers rely on the exception.
          return true;
        }

      }
    }
    // E.g. a chain whose leaf matches the host pattern but whose intermediate is revoked reaches
    // this point and fails.
    String errorMsg = MessageFormat.format("A trusted {0} certificate not found",
        isClientCert ? "client" : "server");
    log.trace("The certificate verification failed due to: {}", errorMsg);
    throw new CertificateException(errorMsg);
  }

  List<String> getSubjectAltNames(X509Certificate cert) {
    try {
      final Collection<List<?>> altNames = cert.getSubjectAlternativeNames();

      if (altNames == null) {
        return Collections.emptyList();
      }

      List<String> result = new ArrayList<>();

      for (List<?> altName : altNames) {
        // Each entry is a list whose first element is the Integer name type and second the value;
        // shorter entries are skipped.
        final Integer type = altName.size() >= 2 ? (Integer) altName.get(0) : null;
        if (type != null && type == DNS) {
          final Object o = altName.get(1);
          // Only string values are kept for the DNS type.
          if (o instanceof String) {
            result.add((String) o);
          }
        }
      }

      return result;
    } catch (CertificateParsingException ce) {
      log.trace("Ignoring certificate parsing exception", ce);
      return Collections.emptyList();
    }
  }

  private boolean isRevoked(X509Certificate cert) {
    // Matching depends on the equality of CertificateId built from the certificate.
    return revokedCertificateIds.contains(new CertificateId(cert));
  }

  final Set<CertificateId> revokedCertificateIds(Map<String, ?> config) {
    try {
      // The value is expected to be a JSON string; a value of another type fails the cast.
      String revokedIdsString =
          (String) config.get("confluent.security.revoked.certificate.ids");

      CertificateIdsJsonConfig[] revokedIds = CertificateIdsJsonConfig.fromJson(revokedIdsString);
      Set<CertificateId> revokedCertificateIds = new HashSet<>();
      // Flattens issuer-to-serials entries; e.g. one issuer with two serial numbers yields two
      // CertificateIds.
      Arrays.stream(revokedIds)
          .forEach(id -> id.serialNumbers().stream()
          .forEach(serialNumber -> revokedCertificateIds
                   .add(new CertificateId(id.issuer(), serialNumber))));

      return revokedCertificateIds;
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Failed to parse revoked certificate ids", e);
    }
  }
}
