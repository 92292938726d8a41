package io.confluent.kafka.client.plugins.ssl;

import io.confluent.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.kafka.common.config.internals.ConfluentConfigs;

/**
 * Trust manager that first requires at least one certificate in the chain to have a matching DNS
 * subject alternative name and none to be revoked, and then delegates to the default trust manager.
 */
public class ConfluentTrustManager extends X509ExtendedTrustManager {

  private static final Logger log = LoggerFactory.getLogger(ConfluentTrustManager.class);
  private static final Integer DNS = 2;

  private final X509ExtendedTrustManager defaultTrustManager;
  private final Map<String, ?> configs;
  private final Set<CertificateId> revokedCertificateIds;

  public ConfluentTrustManager(Map<String, ?> configs, X509ExtendedTrustManager defaultTrustManager) {
    this.defaultTrustManager = defaultTrustManager;
    this.configs = configs;
    // The revoked set is built once here, so config changes made later are not seen, and malformed
    // JSON fails construction.
    this.revokedCertificateIds = revokedCertificateIds(configs);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket)
      throws CertificateException {
    // Without an SSLSocket the client auth mode cannot be read, so the check always runs.
    if (socket instanceof SSLSocket) {
      // verifyClientCerts is called on server side only when the client auth is configured as required or requested,
      // i.e., SSLSocket::getNeedClientAuth returns true or SSLSocket::getWantClientAuth returns true.
      // Client side certificate verification must not be performed on client side
      // because it follows the client authentication configuration from server.
      if (((SSLSocket) socket).getNeedClientAuth() || ((SSLSocket) socket).getWantClientAuth()) {
        verifyClientCerts(x509Certificates);
      }
    } else {
      verifyClientCerts(x509Certificates);
    }
    // The delegate runs only after the custom check passes, so both must accept the chain.
    defaultTrustManager.checkClientTrusted(x509Certificates, authType, socket);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket)
      throws CertificateException {
    verifyServerCerts(x509Certificates);
    defaultTrustManager.checkServerTrusted(x509Certificates, authType, socket);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine)
      throws CertificateException {
    // verifyClientCerts is called on server side only when the client auth is configured as required or requested,
    // i.e., SSLEngine::getNeedClientAuth returns true or SSLEngine::getWantClientAuth returns true.
    // Client side certificate verification must not be performed on client side
    // because it follows the client authentication configuration from server.
    if (sslEngine.getNeedClientAuth() || sslEngine.getWantClientAuth()) {
      verifyClientCerts(x509Certificates);
    }
    defaultTrustManager.checkClientTrusted(x509Certificates, authType, sslEngine);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine)
      throws CertificateException {
    verifyServerCerts(x509Certificates);
    defaultTrustManager.checkServerTrusted(x509Certificates, authType, sslEngine);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {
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

  /**
   * Only DNS alternative names are considered; a certificate with none, or one that cannot be
   * parsed, is never counted as matching.
   */
  boolean isConfluentCert(X509Certificate cert) throws CertificateException {
    final List<String> subjectAlts = getSubjectAltNames(cert);

    if (!subjectAlts.isEmpty()) {
      log.trace("Verifying the cert subjectAlts:{}", subjectAlts);

      for (String altName : subjectAlts) {
        if (verifySubjectAltName(altName)) {
          return true;
        }
      }
    }
    return false;
  }

  protected boolean verifySubjectAltName(String name) throws CertificateException {
    return hasCCloudHostPattern(configs, name);
  }

  private boolean verifyCerts(X509Certificate[] x509Certificates, boolean isClientCert)
      throws CertificateException {
    // One matching certificate anywhere in the chain is enough, if no certificate in the chain is
    // revoked; an empty array always throws.
    final boolean chainRevoked = Arrays.stream(x509Certificates).anyMatch(this::isRevoked);
    for (X509Certificate cert : x509Certificates) {
      if (isConfluentCert(cert) && !chainRevoked) {
        return true;
      }
    }
    String errorMsg = String.format("A trusted %s certificate not found",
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
      final List<String> result = new ArrayList<>();
      for (List<?> altName : altNames) {
        // Each entry is a type/value pair in which type 2 is dNSName; shorter entries are skipped.
        final Integer type = altName.size() >= 2 ? (Integer) altName.get(0) : null;
        if (DNS.equals(type)) {
          final Object o = altName.get(1);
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

  /**
   * Revocation is matched by CertificateId built from the certificate, which is compared against
   * ids built from issuer and serial number strings.
   */
  private boolean isRevoked(X509Certificate cert) {
    return this.revokedCertificateIds.contains(new CertificateId(cert));
  }

  final Set<CertificateId> revokedCertificateIds(Map<String, ?> config) {
    try {
      String revokedIdsString = (String) config.get("confluent.security.revoked.certificate.ids");
      CertificateIdsJsonConfig[] revokedIds = CertificateIdsJsonConfig.fromJson(revokedIdsString);
      Set<CertificateId> revokedCertificateIds = new HashSet<>();
      // Every issuer is paired with each of its serial numbers, so an issuer with two serials adds
      // two ids; a null serial_numbers list throws here.
      Arrays.stream(revokedIds)
          .forEach(id -> id.serialNumbers().stream()
              .forEach(serialNumber -> revokedCertificateIds.add(new CertificateId(id.issuer(), serialNumber))));
      return revokedCertificateIds;
    } catch (JsonProcessingException e) {
      // Parse failures become unchecked so that the constructor does not declare
      // JsonProcessingException.
      throw new IllegalStateException("Failed to parse revoked certificate ids", e);
    }
  }

  private static boolean hasCCloudHostPattern(Map<String, ?> configs, String host) {
    if (host == null) {
      return false;
    }
    List<String> cCloudHostSuffixes = ConfluentConfigs.ccloudHostSuffixes(configs);
    // Only the host is lowercased and the suffixes are compared as given, so a suffix containing
    // uppercase letters can never match.
    return cCloudHostSuffixes.stream().anyMatch(pattern -> host.toLowerCase(Locale.ROOT).endsWith(pattern));
  }
}
