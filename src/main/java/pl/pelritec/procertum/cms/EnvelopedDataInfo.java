/*
 * Summarises an IAIK CMS EnvelopedData as an EncryptedDataInfo. The constructor reads the
 * content-encryption algorithm name and whether the content is embedded. It then converts any
 * originator certificates to IAIK X509Certificate and wraps each RecipientInfo in a KeyRecipient
 * that is matched against those certificates. All values are fixed at construction, and the
 * getters only return them.
 */
package pl.pelritec.procertum.cms;

import iaik.cms.CertificateIdentifier;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.KEKRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.RecipientInfo2;

public class EnvelopedDataInfo implements EncryptedDataInfo {

	/**
	 * Per-recipient view holding the key-encryption algorithm name, the encrypted key and, when
	 * one of the recipient's identifiers matches an originator certificate, that certificate; its
	 * id is left as an empty string.
	 */
	private static class KeyRecipient implements RecipientInfo2 {
		private String identifier = "";

		private String algorithm;

		private X509Certificate x509Certificate = null;

		private byte[] encryptedKey;

		/**
		 * Linear search that returns the first certificate the identifier matches, or null when
		 * none does, which includes the case of an empty array.
		 */
		private X509Certificate findCertificate(X509Certificate[] x509Certificates, CertificateIdentifier certificateIdentifier) {
			for (X509Certificate cert : x509Certificates) {
				if (certificateIdentifier.identifiesCert(cert)) {
					return cert;
				}
			}
			return null;
		}

		public KeyRecipient(RecipientInfo recipientInfo, X509Certificate[] x509Certificates)
		{
			algorithm = recipientInfo.getKeyEncryptionAlgorithm().getName();
			// Type 0 is cast to KeyTransRecipientInfo and type 2 to KEKRecipientInfo; any other
			// type leaves encryptedKey null.
			if (0 == recipientInfo.getRecipientInfoType())
			{
				encryptedKey =  ((KeyTransRecipientInfo)recipientInfo).getEncryptedKey();
			}
			else if (2 == recipientInfo.getRecipientInfoType())
			{
				encryptedKey =  ((KEKRecipientInfo)recipientInfo).getEncryptedKey();
			}

			// Only certificate identifiers are tried, and the loop stops at the first one that
			// matches, so x509Certificate stays null when the envelope carries no originator
			// certificates or none of them matches.
			for (KeyIdentifier keyIdentifier : recipientInfo.getRecipientIdentifiers()) {
				if (keyIdentifier instanceof CertificateIdentifier) {
					x509Certificate = findCertificate(x509Certificates, (CertificateIdentifier) keyIdentifier);

					if (null != x509Certificate) {
						break;
					}
				}
			}
		}

		public String getId() {
			return identifier;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public java.security.cert.X509Certificate getX509Certificate() {
			return x509Certificate;
		}

		public byte[] getEncryptedKey() {
			return encryptedKey;
		}
	}

	private String identifier = "";

	/**
	 * Constant format label returned by getFormat; nothing in this class changes it.
	 */
	private String format = "CMSEnc";

	private String algorithm;
	private boolean inclusive;
	private List<RecipientInfo2> recipientInfos = new ArrayList<RecipientInfo2>();

	public EnvelopedDataInfo(EnvelopedData envelopedData) throws CertificateEncodingException {
		EncryptedContentInfoStream encryptedContentInfo = envelopedData.getEncryptedContentInfo();

		algorithm = encryptedContentInfo.getContentEncryptionAlgorithm().getAlgorithm().getName();
		// True when the encrypted content is carried inside the envelope rather than detached from
		// it.
		inclusive = encryptedContentInfo.hasContent();

		Certificate[] certificates;
		// Without originator info, or with originator info that has no certificates, an empty
		// array is used, so every KeyRecipient then ends with a null certificate.
		if (null != envelopedData.getOriginatorInfo() && envelopedData.getOriginatorInfo().containsCertificates()) {
			certificates = envelopedData.getOriginatorInfo().getCertificates();
		} else {
			certificates = new Certificate[0];
		}

		X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
		for (int i = 0; i < certificates.length; i++) {
			// Each certificate is re-parsed from its encoding so findCertificate can work on IAIK
			// types; a CertificateEncodingException from getEncoded aborts the construction.
			x509Certificates[i] = new X509Certificate(certificates[i].getEncoded());
		}
		
		for (RecipientInfo recipientInfo : envelopedData.getRecipientInfos()) {
			recipientInfos.add(new KeyRecipient(recipientInfo, x509Certificates));
		}
	}

	public String getId() {
		return identifier;
	}

	public String getFormat() {
		return format;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	/**
	 * Returns the internal list itself, so any change a caller makes to it is seen by this object.
	 */
	public List<RecipientInfo2> getRecipientInfos() {
		return recipientInfos;
	}
}
