package pl.pelritec.procertum.util;

import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.ErrorCode;

/**
 * Mechanizm sprawdzania czy zadane atrybuty (podpisane i niepodpisane) są obsługiwane.
 * 
 *
 */
public abstract class AttributeChecker<T> {

	private static final Logger log = LoggerFactory.getLogger(AttributeChecker.class);
	
	/** Lista obsługiwanych atrybutów podpisanych */
	protected Set<T> supportedSignedAttributes;
	/** Lista obsługiwanych atrybutów niepodpisanych */
	protected Set<T> supportedUnsignedAttributes;
		
	/**
	 * 
	 * @param unsignedAttrName sprawdzane atrybuty podpisane
	 * @throws AttributeCheckException gdy atrybut nie jest obsługiwany
	 */
	@SneakyThrows
	public void checkSignedAttr(T...unsignedAttrName) {
		// Stops at the first unsupported attribute. The subclass must fill
		// supportedSignedAttributes first, or this throws NullPointerException. No arguments means
		// nothing to check.
		for (T attrName : unsignedAttrName) {
			if (!supportedSignedAttributes.contains(attrName)) {
				log.warn("Sprawdzany atrybut podpisany jest nieobsługiwany (" + attrName.toString() + ")");
				// @SneakyThrows lets this checked exception escape without a throws clause, so
				// callers are not forced to catch it.
				throw new AttributeCheckException(ErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED, attrName.toString());
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Sprawdzany atrybut podpisany jest obsługiwany (" + attrName.toString() + ")");
				}
			}
		}
	}
	
	/**
	 * 
	 * @param unsignedAttrName sprawdzane atrybuty niepodpisane
	 * @throws AttributeCheckException gdy atrybut nie jest obsługiwany
	 */
	@SneakyThrows
	public void checkUnsignedAttr(T...unsignedAttrName) {
		// Stops at the first unsupported attribute. The subclass must fill
		// supportedUnsignedAttributes first, or this throws NullPointerException.
		for (T attrName : unsignedAttrName) {
			if (!supportedUnsignedAttributes.contains(attrName)) {
				log.warn("Sprawdzany atrybut niepodpisany jest nieobsługiwany (" + attrName.toString() + ")");
				// The resulting code is one that VerificationStatusResolver maps to INCOMPLETELY
				// rather than NEGATIVE.
				throw new AttributeCheckException(ErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, attrName.toString());
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Sprawdzany atrybut niepodpisany jest obsługiwany (" + attrName.toString() + ")");
				}
			}
		}
	}
	
}
