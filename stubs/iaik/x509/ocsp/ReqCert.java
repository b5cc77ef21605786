// Stand-in for IAIK's iaik.x509.ocsp.ReqCert: called members only, written from the callers.
package iaik.x509.ocsp;

/** The certificate a request is about: a CertID (RFC 6960) or the certificate itself (pKCert, OCSPv2 only). */
public class ReqCert {
  public static final int certID = 0;
  public static final int pKCert = 2;
  private final int type;
  private final Object value;

  public ReqCert(int type, Object value) {
    if (type == certID && !(value instanceof CertID) || type == pKCert && !(value instanceof java.security.cert.X509Certificate)) {
      throw new IllegalArgumentException("ReqCert type " + type + " does not take " + (value == null ? null : value.getClass().getName()));
    }
    this.type = type;
    this.value = value;
  }

  public int getType() {
    return type;
  }

  public Object getReqCert() {
    return value;
  }

  CertID certId() {
    if (type != certID) throw new IllegalStateException("Only CertID requests are RFC 6960 encodable");
    return (CertID) value;
  }

  public boolean equals(Object o) {
    return o instanceof ReqCert && type == ((ReqCert) o).type && value.equals(((ReqCert) o).value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  public String toString() {
    return String.valueOf(value);
  }
}
