/*
 * Extracts from a XAdES signature the values a caller reports about it: its Id, signing time,
 * signer certificate, counter-signatures, signed data references, raw OCSP responses, and
 * DER-encoded signature and archive time stamps. All the work happens in the constructor, which
 * reads the unsigned and signed properties through SignatureUtil, calls itself again for each
 * counter-signature, resolves the signer certificate from KeyInfo with help from the certificate
 * store, and pairs each Reference with its DataObjectFormat. The getters then return the gathered
 * fields, and getDocumentUri and getFirstTimeStamp derive their values from those lists. Failures
 * while encoding a time stamp or parsing a Reference URI are wrapped in a CodedException with
 * EXTERNAL_EXCEPTION.
 */
package pl.pelritec.procertum.xades;

import iaik.utils.Util;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.certificatestore.CertificateStore;
import pl.pelritec.procertum.certificatestore.CertificateStoreFactory;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.util.cert.CertificateStrings;
import pl.pelritec.procertum.util.internet.MimeHeaders;

class XAdESSignatureInfo implements SignatureInfo {

  private static final Logger log = LoggerFactory
      .getLogger(XAdESSignatureInfo.class);

  /**
   * Package-private and may be null; a null Id makes toString fall back to Object.toString.
   */
  String id;

  /**
   * Stays null when the signature has no SigningTime signed property.
   */
  Date signingTime = null;

  /**
   * Stays null when KeyInfo is absent or none of its X509Data yields a certificate.
   */
  private X509Certificate certificate = null;

  /**
   * Holds one entry per CounterSignature property, each built by a recursive call to this
   * constructor.
   */
  private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();

  private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();

  /**
   * Filled only from the first RevocationValues property.
   */
  private List<byte[]> ocspValues = new ArrayList<byte[]>();

  /**
   * Holds only tokens that could be DER-encoded, so it can hold fewer entries than the signature
   * has SignatureTimeStamp properties.
   */
  private List<byte[]> signatureTimeStamps = new ArrayList<byte[]>();

  private List<byte[]> archiveTimeStamps = new ArrayList<byte[]>();

  @SuppressWarnings("unchecked")
  public XAdESSignatureInfo(XAdESSignature signature) throws CodedException {
    this.id = signature.getId();
    SignatureTimeStamp signatureTimeStamp;

    List<SignatureTimeStamp> signatureTimeStamps = SignatureUtil
        .getUnsignedPropertyValues(signature, OidRegistry.timeStampToken);

    for (Iterator<SignatureTimeStamp> iterator = signatureTimeStamps
        .iterator(); iterator.hasNext();) {

      signatureTimeStamp = iterator.next();
      TimeStampToken timeStampToken = signatureTimeStamp.getTimeStampToken();

      // Only TSPTimeStampTokenImpl tokens expose getDEREncoded; tokens of any other type are
      // skipped without an error.
      if (timeStampToken instanceof TSPTimeStampTokenImpl) {
        try {
          // returns the timestamp without InclusionInfo
          this.signatureTimeStamps
              .add(((TSPTimeStampTokenImpl) timeStampToken).getDEREncoded());
        } catch (TimeStampTokenException e) {
          // An encoding failure aborts the whole construction rather than skipping the one token.
          throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e
              .getClass().getName());
        }
      }

    }

    ArchiveTimeStamp archiveTimeStamp;
    List<ArchiveTimeStamp> archiveTimeStamps = SignatureUtil
        .getUnsignedPropertyValues(signature, OidRegistry.id_aa_ets_archiveTimestamp);
    for (Iterator<ArchiveTimeStamp> iterator = archiveTimeStamps.iterator(); iterator.hasNext();) {
      archiveTimeStamp = iterator.next();
      TimeStampToken timeStampToken = archiveTimeStamp.getTimeStampToken();
      // The same type filter as for signature time stamps applies to archive time stamps.
      if (timeStampToken instanceof TSPTimeStampTokenImpl) {
        try {
          // returns the timestamp without InclusionInfo
          this.archiveTimeStamps
                  .add(((TSPTimeStampTokenImpl) timeStampToken).getDEREncoded());
        } catch (TimeStampTokenException e) {
          throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e
                  .getClass().getName());
        }
      }
    }

    CounterSignature unsignedProperty;
    List<CounterSignature> countersig = SignatureUtil
        .getUnsignedPropertyValues(signature, OidRegistry.countersignature);
    for (Iterator<CounterSignature> iterator = countersig.iterator(); iterator
        .hasNext();) {
      unsignedProperty = iterator.next();
      // Nested counter-signatures are collected by the recursive call, so the resulting tree is as
      // deep as the one in the document.
      this.counterSignatures.add(new XAdESSignatureInfo(
          (XAdESSignature) unsignedProperty.getSignature()));
    }

    // Returns null when the property is absent; this is why the null check follows.
    SigningTime st = (SigningTime) SignatureUtil.getSignedPropertyValue(
      signature, OidRegistry.signingTime);

    if (null != st) {
      this.signingTime = st.getDate();
    }

    List<RevocationValues> revocationValues = SignatureUtil
        .getUnsignedPropertyValues(signature,
          OidRegistry.id_aa_ets_revocationValues);

    // Any RevocationValues beyond the first are ignored, and only OCSP values are collected, not
    // CRLs.
    if (revocationValues != null && revocationValues.size() > 0) {
      List<EncapsulatedOCSPValue> encapsulatedOCSPValues = (List<EncapsulatedOCSPValue>) revocationValues
          .get(0).getOCSPValues();

      if (null != encapsulatedOCSPValues) {
        for (EncapsulatedOCSPValue eov : encapsulatedOCSPValues) {
          ocspValues.add(eov.getOCSPResponse());
        }
      }
    }

    // A signature without KeyInfo iterates an empty list, so the certificate stays null.
    for (Object keyInfoElement : (null != signature.getKeyInfo() ? signature.getKeyInfo()
        .getContent() : Collections.emptyList())) {
      if (keyInfoElement instanceof X509Data) {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        CertificateStore cs = CertificateStoreFactory.getInstance();
        for (Object o : ((X509Data) keyInfoElement).getContent()) {
          if (o instanceof X509Certificate) {
            certs.add((X509Certificate) o);
          } else if (o instanceof X509IssuerSerial) {
            // An IssuerSerial entry is resolved through the certificate store, and one the store
            // does not know is dropped from the candidate list.
            X509Certificate cert = cs.getCertificate(new X500Principal(
                ((X509IssuerSerial) o).getIssuerName()),
                ((X509IssuerSerial) o).getSerialNumber());

            if (null != cert) {
              certs.add(cert);
            }

          }
        }

        // A single candidate is taken as the signer certificate without trying to build a chain.
        if (certs.size() == 1) {
          this.certificate = certs.get(0);

        } else if (certs.size() > 1) {
          try {
            // With several candidates, the first element of the arranged chain is taken as the
            // signer certificate.
            this.certificate = Util.arrangeCertificateChain(CertificateConverter.convert(certs
                .toArray(new X509Certificate[0])), false)[0];
          } catch (CertificateException e) {
            // The exception is only logged, so construction continues and the first candidate is
            // used instead.
            log.error("Błąd podczas budowania ścieżki certyfikacji na podstawie certyfikatów znajdujących się w podpisie",
              e);
          }
          // fall back to the first certificate when no chain could be arranged
          if(certificate == null)
            this.certificate = certs.get(0);
        }

      }

      // The loop stops at the first KeyInfo element that produced a certificate; later X509Data
      // elements are not examined.
      if (null != this.certificate) {
        break;
      }

    }

    // These formats are searched for each Reference to find a file name for it.
    List<DataObjectFormat> dataObjectFormats = SignatureUtil
        .copyDataObjectFormats(signature);

    List<javax.xml.crypto.dsig.Reference> references = signature.getSignedInfo()
        .getReferences();

    try {

      if (null != references) {
        for (javax.xml.crypto.dsig.Reference ref : references) {
          String uriPart = ref.getURI();
          // Only untyped, Object-typed and enveloped-signature-typed references count as signed
          // data; for example, a reference typed as XAdES SignedProperties is skipped.
          if (null != ref.getType() && !ref.getType().equals("")
              && !ref.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")
              && !ref.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            continue;
          }

          // References without a URI are not listed.
          if (null != uriPart) {
            DataObjectFormat format = null;
            for (DataObjectFormat dataObjectFormat : dataObjectFormats) {
              String objectRef = dataObjectFormat.getObjectReference().getURI();
              // A format matches when its ObjectReference is the Reference Id prefixed with "#";
              // for example, Reference Id "r1" matches ObjectReference "#r1".
              if (null != objectRef && objectRef.equals("#" + ref.getId())) {
                format = dataObjectFormat;
                break;
              }
            }

            SignedDataReference signedDataReference = null;
            if (null != format) {
              // The file name is parsed out of the format's Description as if that text were a
              // Content-Disposition header value.
              signedDataReference = new SignedDataReference(new URI(uriPart),
                  ref.getDigestValue(), ref.getId(),
                  MimeHeaders.getContentDispositionFilename(format
                      .getDescription()));
            } else {
              signedDataReference = new SignedDataReference(new URI(uriPart),
                  ref.getDigestValue(), ref.getId());
            }
            signedDataReference.setTransforms(ref.getTransforms());
            this.signedDataReferences.add(signedDataReference);
          }
        }
      }

    } catch (URISyntaxException e) {
      // A single Reference URI that cannot be parsed as java.net.URI aborts the whole
      // construction.
      throw new CodedException(e, ErrorCode.EXTERNAL_EXCEPTION, e.getClass()
          .getName());
    }

  }

  public String getId() {
    return id;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public List<SignatureInfo> getCounterSignatures() {
    return counterSignatures;
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public List<SignedDataReference> getSignedDataReferences() {
    return signedDataReferences;
  }

  public List<byte[]> getOCSPValues() {
    return this.ocspValues;
  }

  public List<byte[]> getSignatureTimeStamps() {
    return this.signatureTimeStamps;
  }

  /**
   * Returns null when the list is empty.
   */
  public byte[] getFirstTimeStamp() {
    if(signatureTimeStamps.size() > 0) {
      return signatureTimeStamps.get(0);
    }
    return null;
  }

  /**
   * Returns the first reference URI that is neither empty nor a same-document fragment; for
   * example, with "#obj1" and "doc.pdf" it returns "doc.pdf", and with only fragments it returns
   * null.
   */
  public URI getDocumentUri() {
    for (SignedDataReference signedDataReference : signedDataReferences) {
      String uri = signedDataReference.getURI().toString();
      if (null != uri && !uri.equals("") && !uri.startsWith("#")) {
        return signedDataReference.getURI();
      }
    }
    return null;
  }

  public String toString() {
    if (this.getId() != null) {
      // When the Id is set, the result is the signer's subject and serial string followed by the
      // Id in parentheses.
      return "" + CertificateStrings.getSubjectAndSerialNumberString(this
          .getCertificate())
          + " (" + this.getId() + ")";
    } else
      return super.toString();
  }

  @Override
  public String getContentFileName() {
    // No content file name is derived for XAdES signatures; this getter returns null.
    return null;
  }

  @Override
  public List<byte[]> getArchiveTimeStamps() {
    return archiveTimeStamps;
  }

  @Override
  public List<Integer> getAnnotations() {
    // XAdES signatures here carry no annotations, so the list is always empty.
    return Collections.emptyList();
  }
}
