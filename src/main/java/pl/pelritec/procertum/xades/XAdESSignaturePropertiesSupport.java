/*
 * Declares which XAdES signature qualifying property classes count as supported: five signed types
 * and nine unsigned ones, kept in the inherited supportedSignedAttributes and
 * supportedUnsignedAttributes sets that the constructor fills once. checkSignedAttr and
 * checkUnsignedAttr test each given class against the matching set and throw
 * AttributeCheckException at the first class that no supported type is assignable from. An empty
 * argument array passes without error.
 */
package pl.pelritec.procertum.xades;

import lombok.SneakyThrows;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.SigningTime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.AttributeChecker;
import pl.pelritec.procertum.util.AttributeCheckException;

/**
 * Obsługiwane atrybuty podpisu (SignatureProperties).
 *
 */
public class XAdESSignaturePropertiesSupport extends AttributeChecker<Class<?>> {
	
	private static final Logger logger = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);

	public XAdESSignaturePropertiesSupport() {
		super();
		// Both check methods iterate these inherited sets directly, so the accepted classes are
		// exactly the ones added by the two static helpers.
		supportedSignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
		addSignedTypes(this.supportedSignedAttributes);
		
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
		addUnsignedTypes(this.supportedUnsignedAttributes);
	}
	
	@Override
	@SneakyThrows
	public void checkSignedAttr(Class<?>... checkedTypes) {
		for (Class<?> type : checkedTypes) {
			boolean found = false;
			for (Class<?> c : supportedSignedAttributes) {
				// Matching is by supertype: a class passes when it equals a supported class or
				// extends or implements one, so a subclass of SigningTime is accepted.
				if (c.isAssignableFrom(type)) {
					found = true;
					break;
				}
			}
			// Checking stops at the first unsupported class. The error code tells signed and
			// unsigned failures apart, and the class name is passed as its parameter.
			if (found == false) {
				logger.warn("Sprawdzany atrybut podpisany jest nieobsługiwany (" + type.toString() + ")");
				throw new AttributeCheckException(ErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED,type.toString());
			} else {
				if(logger.isDebugEnabled()) {
					logger.debug("Sprawdzany atrybut podpisany jest obsługiwany (" + type.toString() + ")");
				}
			}
		}
	}

	@Override
	@SneakyThrows
	public void checkUnsignedAttr(Class<?>... checkedTypes) {
		for (Class<?> type : checkedTypes) {
			boolean found = false;
			for (Class<?> c : supportedUnsignedAttributes) {
				if (c.isAssignableFrom(type)) {
					found = true;
					break;
				}
			}
			if (found == false) {
				logger.warn("Sprawdzany atrybut niepodpisany jest nieobsługiwany (" + type.toString() + ")");
				throw new AttributeCheckException(ErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED,type.toString());
			} else {
				if(logger.isDebugEnabled()) {
					logger.debug("Sprawdzany atrybut niepodpisany jest obsługiwany (" + type.toString() + ")");
				}
			}
		}
	}

	/**
	 * The helpers are static and touch only the set passed in, so they need no instance state
	 * while the constructor runs.
	 */
	private static void addUnsignedTypes(Set<Class<?>> unsignedTypes) {
		// The unsigned list covers countersignatures, signature and reference time stamps,
		// complete certificate and revocation references, their values, and archive time stamps.
		unsignedTypes.addAll(Arrays.asList(new Class<?>[] {
			CounterSignature.class,
			SignatureTimeStamp.class,
			CompleteRevocationRefs.class,
			CompleteCertificateRefs.class,
			SigAndRefsTimeStamp.class,
			RefsOnlyTimeStamp.class,
			CertificateValues.class,
			RevocationValues.class,
			ArchiveTimeStamp.class
		}));
	}
	
	/**
	 * Both versions of the signing certificate property are listed, so a signature carrying either
	 * one passes.
	 */
	private static void addSignedTypes(Set<Class<?>> signedTypes) {
		signedTypes.addAll(Arrays.asList(new Class<?>[] {
			SigningTime.class,
			SigningCertificate.class,
			SigningCertificateV2.class,
			SignatureProductionPlace.class,
			SignerRole.class
		}));
	}

}
