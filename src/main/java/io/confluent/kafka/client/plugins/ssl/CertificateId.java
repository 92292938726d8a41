package io.confluent.kafka.client.plugins.ssl;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

/**
 * A certificate's issuer and serial number. The issuer is kept in the canonical form of its
 * distinguished name and the serial number as a number, so that an id read from the revoked ids
 * setting (issuer DN, serial number in hex) equals the id of the certificate it names.
 */
public class CertificateId {
  private final String issuer;
  private final BigInteger serialNumber;

  public CertificateId(X509Certificate cert) {
    // Canonical form lets this id equal one built from the setting's DN, even when that DN differs
    // in spacing or case.
    this.issuer = cert.getIssuerX500Principal().getName(X500Principal.CANONICAL);
    this.serialNumber = cert.getSerialNumber();
  }

  public CertificateId(String issuer, String serialNumber) {
    this.issuer = new X500Principal(issuer).getName(X500Principal.CANONICAL);
    // Read as hex, so "0a" and "A" both give 10. A non-hex serial throws NumberFormatException,
    // and a malformed DN throws IllegalArgumentException.
    this.serialNumber = new BigInteger(serialNumber, 16);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CertificateId)) {
      return false;
    }
    CertificateId that = (CertificateId) o;
    return issuer.equals(that.issuer) && serialNumber.equals(that.serialNumber);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields equals compares, so equal ids land in the same hash bucket.
    return Objects.hash(issuer, serialNumber);
  }
}
