/*
 * Finds XML Encryption EncryptedData elements in a DOM tree and reads parts of them.
 * isEncryptedDataElement is the one test every other method relies on; the two recursive walkers
 * go depth-first through child elements and stop descending at any match, so an EncryptedData
 * nested inside another is never reported. The public methods apply these walkers to the document
 * root or read the KeyInfo and EncryptionMethod children of one element.
 */
package pl.pelritec.procertum.encryption;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.util.DomUtils;

class EncryptedDataLocator {
	
	private static final Logger logger = LoggerFactory.getLogger(EncryptedDataLocator.class);
	
	private static boolean isEncryptedDataElement(Element element) {
		if (null == element)
			return false;
		String namespace = element.getNamespaceURI();
		if (null == namespace)
			namespace = "";
		String name = element.getNodeName();
		if (null == name)
			name = "";
		// The namespace must match exactly while the name may be unprefixed or carry any prefix,
		// so xenc:EncryptedData and EncryptedData in the xmlenc namespace both pass, but
		// EncryptedData in no namespace fails.
		return (namespace.equals("http://www.w3.org/2001/04/xmlenc#"))  &&
				(name.equals("EncryptedData") ||
				 name.endsWith(":EncryptedData"));
	}

	private static List<Element> collectEncryptedData(Element root) {
		List<Element> list = new ArrayList<Element>();
		if (isEncryptedDataElement(root)) {
			list.add(root);
		} else {
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); ++i) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Results from each child are appended in turn, which keeps document order.
					list.addAll(collectEncryptedData((Element)node));
				}
			}
		}
		return list;
	}

	private static Element findElementByIdIn(Element root, String id) {
		Element elem = null;
		if (isEncryptedDataElement(root)) {
			String attr_id = root.getAttribute("Id");
			if (attr_id.equals(id)) {
				elem = root;
			}
		} else {
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); ++i) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Stops at the first child subtree that holds a match, so when Ids repeat the
					// first in document order wins.
					elem = findElementByIdIn((Element)node, id);
					if (null != elem) {
						break;
					}
				}
			}
		}
		return elem;
	}
	
	public static boolean isEncryptedDocument(Document document) {
		// Checks only the root element, so a document whose encrypted parts lie below the root
		// gives false.
		return isEncryptedDataElement(document.getDocumentElement());
	}
	
	public static List<Element> getEncryptedKeys(Element encryptedDataElement) {
		List<Element> list = new ArrayList<Element>();
		// Any element that is not EncryptedData gives an empty list rather than null.
		if (isEncryptedDataElement(encryptedDataElement))  {
			for (Element infoElement : DomUtils.getChildElements(encryptedDataElement, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo")) {
				list.addAll(DomUtils.getChildElements(infoElement, "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey"));
			}
		}
		return list;
	}
	
	public static List<Element> findEncryptedDataElements(Document document) {
		return collectEncryptedData(document.getDocumentElement());
	}

	public static Element findElementById(Document document, String id) {  
		return findElementByIdIn(document.getDocumentElement(), id); 
	}
	
	public static String getEncryptionAlgorithm(Element encryptedDataElement) {
		if (!isEncryptedDataElement(encryptedDataElement))
			return null;
		List<Element> list = DomUtils.getChildElements(encryptedDataElement, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
		// Only the first EncryptionMethod child is read.
		if (list.size() > 0)
			return list.get(0).getAttribute("Algorithm");
		else
			return null;
	}

}
