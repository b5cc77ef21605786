// Stand-in for IAIK's iaik.utils.Util: called members only, written from the callers .
package iaik.utils;

import java.lang.reflect.Array;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import iaik.x509.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

public final class Util {
  private Util() {
  }

  /** Hex bytes separated by ':' (e.g. 0A:FF). */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length);
  }

  public static String toString(byte[] b, int off, int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < Math.min(b.length, off + len); i++) sb.append(i > off ? ":" : "").append(String.format("%02X", b[i] & 0xff));
    return sb.toString();
  }

  public static int calculateHashCode(byte[] b) {
    return java.util.Arrays.hashCode(b);
  }

  public static byte[] Base64Encode(byte[] b) {
    return Base64.getMimeEncoder(64, new byte[] {'\r', '\n'}).encode(b);
  }

  /** Decodes a Base64 string. */
  public static byte[] decodeByteArray(String s) {
    return Base64.getMimeDecoder().decode(s);
  }

  public static byte[] toASCIIBytes(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  public static Object[] toArray(Vector<?> v, Class<?> type) {
    return v.toArray((Object[]) Array.newInstance(type, v.size()));
  }

  /** The certificate as an IAIK certificate (as ESSUtil converts it). */
  public static X509Certificate convertCertificate(Certificate cert) throws CertificateException {
    return iaik.smime.ess.utils.ESSUtil.convertCertificate(cert);
  }

  public static X509Certificate[] convertCertificateChain(Certificate[] certs) throws CertificateException {
    return iaik.smime.ess.utils.ESSUtil.convertCertificateChain(certs);
  }

  /**
   * Orders the certificates into a chain by subject and issuer names, the user certificate (the one
   * that issued none of the others) first, or last when rootFirst is true. Certificates that are not
   * part of that chain are left out; null when no user certificate is found.
   */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst)
      throws CertificateException {
    X509Certificate user = null;
    for (X509Certificate candidate : certs) {
      boolean issuesAnother = false;
      for (X509Certificate other : certs) {
        issuesAnother |= other != candidate && !isSelfIssued(other)
            && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal());
      }
      if (!issuesAnother) {
        user = candidate;
        break;
      }
    }
    if (user == null) {
      return null;
    }
    List<X509Certificate> chain = new ArrayList<>();
    for (X509Certificate current = user; current != null && !chain.contains(current);) {
      chain.add(current);
      X509Certificate issuer = null;
      for (X509Certificate other : certs) {
        if (!isSelfIssued(current) && other.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
          issuer = other;
        }
      }
      current = issuer;
    }
    if (rootFirst) {
      java.util.Collections.reverse(chain);
    }
    return chain.toArray(new X509Certificate[0]);
  }

  private static boolean isSelfIssued(X509Certificate cert) {
    return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
  }

  /** Appends the text to out, each line indented by two blanks (the first one only if firstLine). */
  public static void printIndented(String text, boolean firstLine, StringBuffer out) {
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (i > 0 || firstLine) out.append("  ");
      out.append(lines[i]).append('\n');
    }
  }
}
