/*
 * Applies the enveloped signature transform by removing every ds:Signature element and its content
 * from the input node set. Octet input is first parsed into nodes by the superclass; node-set
 * input is iterated as it is. The nodes are filtered through an EnhancedSignatureFilterIterator
 * with no target Id and returned as a DOMNodeSetData. install puts a class name under the
 * enveloped transform key of the registered XSec provider.
 */
package pl.pelritec.xml.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.filter.EnhancedSignatureFilterIterator;

/**
 * Enveloped signature transform that filters out all ds:Signature elements
 * together with their content.
 */
public class UniEnvelopedSignatureTransform extends EnvelopedSignatureTransformService {
	private static final Logger logger = LoggerFactory.getLogger(UniEnvelopedSignatureTransform.class);

	/**
	 * Returns the input nodes without any ds:Signature element and its descendants.
	 */
	public Data transform(Data data, XMLCryptoContext xc)  throws TransformException {
		// Any input that is neither octets nor a node set is refused with a ClassCastException.
		final Iterator<?> it;
		if (data instanceof OctetStreamData) {
			it = super.parse((OctetStreamData) data);
		} else if (data instanceof NodeSetData) {
			final NodeSetData inData = (NodeSetData) data;
			it = inData.iterator();
		} else {
			throw new ClassCastException (
					"NodeSetData or OctetStreamData type expected");
		}
		// A null target Id makes the filter drop every Signature, not only one with a given Id.
		final EnhancedSignatureFilterIterator filterIt = new EnhancedSignatureFilterIterator(it, null);
		return new DOMNodeSetData(filterIt);
	}


	/**
	 * Registers the enveloped signature transform implementation
	 * in the installed XSec provider.
	 */

	public static void install() {
		// A new XSecProvider is made only to read its name; the provider itself must already be
		// registered with Security.
		String name = new XSecProvider().getName();
		Provider provider = Security.getProvider(name);
		if (provider == null)
			throw new IllegalStateException("Provider " + name + " not installed");

		String key = "TransformService." + Transform.ENVELOPED;
		// Provider.put replaces any entry already held under this key, so later lookups of the
		// enveloped transform from this provider get the named class.
		provider.put(key, "pl.pelritec.xml.crypto.alg.transform.UniEnvelopedTransformService");
	}
}
