// Stand-in for IAIK's iaik.smime.SMimeUtil: called members only, written from the callers; MIME parts through JavaMail.
package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CertificateIdentifier;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.LineInputStream;
import iaik.x509.X509Certificate;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

public final class SMimeUtil {
  private SMimeUtil() {
  }

  public static InputStream bufferInputStream(InputStream in) throws IOException {
    return in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
  }

  /** Reads the stream into memory (a temporary directory is not used here). */
  public static InputStream filterStream(InputStream in) throws IOException {
    return new ByteArrayInputStream(in.readAllBytes());
  }

  public static MimePart readMimePart(InputStream in) throws IOException {
    return toMimePart(in);
  }

  public static MimePart toMimePart(InputStream in) throws IOException {
    try {
      return new MimeBodyPart(in);
    } catch (MessagingException e) {
      throw new IOException("Cannot read MIME part: " + e.getMessage(), e);
    }
  }

  /** Reads lines up to and including the first "--boundary" line. */
  public static void skipToBoundary(LineInputStream in, String boundary) throws IOException {
    String line;
    while ((line = in.readLine()) != null) if (line.startsWith("--" + boundary)) return;
    throw new IOException("Boundary " + boundary + " not found");
  }

  public static void applyHeaders(Part part, InternetHeaders headers, boolean replace) throws MessagingException {
    for (Enumeration<?> e = headers.getAllHeaders(); e.hasMoreElements();) {
      Header h = (Header) e.nextElement();
      if (replace) part.setHeader(h.getName(), h.getValue());
      else if (part.getHeader(h.getName()) == null) part.addHeader(h.getName(), h.getValue());
    }
  }

  /** contentType, signingTime (optional) and S/MIME capabilities. */
  public static Attributes makeStandardAttributes(CertificateIdentifier encryptionKeyPreference, boolean signingTime, ObjectID contentType) {
    Attributes a = new Attributes();
    a.addAttribute(new Attribute(new CMSContentType(contentType)));
    if (signingTime) a.addAttribute(new Attribute(new SigningTime()));
    a.addAttribute(new Attribute(new SMIMECapabilities(new SMIMECapability[] {
        new SMIMECapability(AlgorithmID.aes128_CBC.getAlgorithm(), null), new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm(), null)})));
    if (encryptionKeyPreference != null) a.addAttribute(new Attribute(new SMIMEEncryptionKeyPreference(encryptionKeyPreference)));
    return a;
  }

  public static Attribute[] createStandardAttributes(CertificateIdentifier encryptionKeyPreference, boolean signingTime) {
    return makeStandardAttributes(encryptionKeyPreference, signingTime, ObjectID.cms_data).toArray();
  }

  /** The standard attributes plus a SigningCertificate (SHA-1) or SigningCertificateV2 attribute for the certificates. */
  public static Attribute[] createStandardAttributes(X509Certificate[] certs, AlgorithmID digest, CertificateIdentifier encryptionKeyPreference, boolean standard,
      ObjectID contentType) throws Exception {
    Attributes a = standard ? makeStandardAttributes(encryptionKeyPreference, true, contentType) : new Attributes();
    if (!standard) a.addAttribute(new Attribute(new CMSContentType(contentType)));
    if (certs != null) {
      boolean sha1 = digest == null || digest.getAlgorithm().equals(AlgorithmID.sha1.getAlgorithm());
      a.addAttribute(new Attribute(sha1 ? new SigningCertificate(certs, true) : new SigningCertificateV2(certs, digest, true)));
    }
    return a.toArray();
  }
}
