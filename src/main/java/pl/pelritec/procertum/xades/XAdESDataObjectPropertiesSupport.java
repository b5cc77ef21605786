/*
 * Declares which XAdES data object qualifying property classes count as supported: four signed
 * types and no unsigned types, kept in the inherited supportedSignedAttributes and
 * supportedUnsignedAttributes sets that the constructor fills once. Each check method walks the
 * given classes and throws AttributeCheckException at the first one that no supported class is
 * assignable from. Because the unsigned set stays empty, any unsigned data object property is
 * rejected, while an empty argument array passes both checks.
 */
package pl.pelritec.procertum.xades;

import lombok.SneakyThrows;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;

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
 * Obsługiwane atrybuty podpisanych danych podpisu (SignedDataObjectProperties).
 *
 */
public class XAdESDataObjectPropertiesSupport extends AttributeChecker<Class<?>> {
	
	private static final Logger logger = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);

	/**
	 * Both check methods iterate these inherited sets directly, so they hold exactly the classes
	 * added here.
	 */
	public XAdESDataObjectPropertiesSupport() {
		super();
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
				// extends or implements one, so a subclass of DataObjectFormat is accepted.
				if (c.isAssignableFrom(type)) {
					found = true;
					break;
				}
			}
			if (found == false) {
				logger.warn("Sprawdzany atrybut podpisany jest nieobsługiwany (" + type.toString() + ")");
				// Checking stops at the first unsupported class; any classes after it in the array
				// are never examined.
				throw new AttributeCheckException(ErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED,type.toString());
			} 
			else {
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
			// The unsigned set is empty, so the inner loop never runs and the first class passed
			// always ends up here.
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
	
	private void addSignedTypes(Set<Class<?>> signedTypes) {
			signedTypes.addAll(Arrays.asList(new Class<?>[] {
					DataObjectFormat.class,
					CommitmentTypeIndication.class,
					AllDataObjectsTimeStamp.class,
					IndividualDataObjectsTimeStamp.class
			}));
	}

	private void addUnsignedTypes(Set<Class<?>> unsignedTypes) {
		// The empty array leaves the set empty.
		unsignedTypes.addAll(Arrays.asList(new Class<?>[] {
			// no unsigned data object qualifying properties supported
		}));
    }
	
}
