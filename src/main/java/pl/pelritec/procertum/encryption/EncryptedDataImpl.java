/*
 * Adapts a parsed XML Encryption EncryptedData object into the EncryptedDataInfo view. The
 * constructor reads everything once: id and algorithm come from the object, inclusive records
 * whether the cipher text sits inline as a CipherValue, and each EncryptedKey inside KeyInfo
 * becomes a RecipientKey. RecipientKey does the same for one key, keeping the wrapped key bytes
 * and the first X509Data so the certificate can be looked up later. After construction the getters
 * only return stored fields.
 */
package pl.pelritec.procertum.encryption;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.CipherValue;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.RecipientInfo2;

@SuppressWarnings("unchecked")
public class EncryptedDataImpl implements EncryptedDataInfo {
	
	/**
	 * Snapshot of one EncryptedKey; encryptedKey stays null when its cipher data is not a
	 * CipherValue.
	 */
	private static class RecipientKey implements RecipientInfo2 {
		private String id;
		private String algorithm;
		private X509Data keyInfoData = null;
		private byte[] encryptedKey;

		RecipientKey(EncryptedKey encryptedKey) throws CloneNotSupportedException {
			id = encryptedKey.getId();
			algorithm = encryptedKey.getEncryptionMethod().getAlgorithm();
			CipherData data = encryptedKey.getCipherData();
			if (data instanceof CipherValue) {
				this.encryptedKey = ((CipherValue)data).getValue();
			}
			KeyInfo info = encryptedKey.getKeyInfo();
			if (null != info) {
				// only the first X509Data entry is used
				for (XMLStructure struct : info.getContent()) {
					if (struct instanceof X509Data) {
						keyInfoData = (X509Data)struct;
						break;
					}
				}
			}
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getAlgorithm() {
			return algorithm;
		}

		@Override
		public X509Certificate getX509Certificate() {
			if (null == keyInfoData)
				return null;
			for (Object obj : keyInfoData.getContent()) {
				if (obj instanceof X509Certificate) {
					return (X509Certificate)obj;
				}
			}
			return null;
		}

		@Override
		public byte[] getEncryptedKey() {
			return encryptedKey;
		}
	}

	private String id;
	private String format = "XMLEnc";
	private String algorithm;
	private boolean inclusive;

	private List<RecipientInfo2> recipientInfos = new ArrayList<RecipientInfo2>();
	
	public EncryptedDataImpl(EncryptedData encryptedData) throws CloneNotSupportedException {
		this.id = encryptedData.getId();
		algorithm = encryptedData.getEncryptionMethod().getAlgorithm();
		// True only for inline cipher text; any other CipherData type gives false.
		inclusive = (encryptedData.getCipherData() instanceof CipherValue);
		KeyInfo keyInfo = encryptedData.getKeyInfo();
		if (null != keyInfo) {
			// Recipients are added in KeyInfo order, and entries that are not EncryptedKey are
			// skipped.
			for (XMLStructure struct : keyInfo.getContent()) {
				if (struct instanceof EncryptedKey) {
					recipientInfos.add(new RecipientKey((EncryptedKey)struct));
				}
			}
		}
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public boolean isInclusive() {
		return inclusive;
	}

	@Override
	public List<RecipientInfo2> getRecipientInfos() {
		return recipientInfos;
	}
	
}
