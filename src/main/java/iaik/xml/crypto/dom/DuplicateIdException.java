package iaik.xml.crypto.dom;

import javax.xml.crypto.MarshalException;

/**
 * This exception may be thrown if an attribute of type xs:ID has
 * the same value as another ID-typed attribute.
 * 
 * The check only considers elements actually unmarshalled.
 */
public class DuplicateIdException extends MarshalException {

  /**
   * Package-private, so only code in this package creates it. The message is fixed and does not
   * name the duplicated ID.
   */
  DuplicateIdException(DOMStructure newId, DOMStructure dupId) {
		super ("Duplicate value of attribute with type xs:ID. " +
		 "The check only considers elements actually unmarshalled.");
	}
}
