package pl.pelritec.procertum.xades;

/**
 * Where the signed data sits relative to the XAdES signature.
 */
public enum SignatureType {
	/** The signature is placed inside the signed XML document. */
	ENVELOPED,
	/** The signed data is placed inside the signature (ds:Object). */
	ENVELOPING,
	/** The signed data stays outside the signature and is referenced by URI. */
	DETACHED
}
