/*
 * Converts an ECDSA public key to and from the XML form of an ECDSAKeyValue element in the
 * xmldsig-more namespace. marshal appends DomainParameters and then PublicKey to the element built
 * by the superclass. DomainParameters holds either a NamedCurve URN carrying the curve OID or
 * ExplicitParams with field, curve and base point data. unmarshalStructures reads the same
 * structure back into an ECCParameterSpec and stores a new ECPublicKey in publicKey_. Field
 * elements are written in decimal on prime fields and as even-length hex on binary fields, and the
 * hex helpers turn that text back into little-endian int words or big-endian bytes.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * marshal casts publicKey_ to ECDSAPublicKey, so it relies on the key having that type, which the
 * key constructor checks.
 */
public class ECDSAKeyValueImpl extends ECDSAKeyValueTypeImpl
{
	/**
	 * Matches the id returned by Field.getFieldId for prime fields; unmarshalStructures also uses
	 * it as its parser state after reading a P element.
	 */
	public static final int PRIMEFIELD_TYPE = 1;

	/**
	 * Field id of binary fields; while parsing, BINARYFIELD_TYPE + 1 marks a trinomial basis
	 * (after K) and BINARYFIELD_TYPE + 2 a pentanomial basis (after K1).
	 */
	public static final int BINARYFIELD_TYPE = 2;

	/** The W3C XMLSchema-instance namespace URI. */
	public static final String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";

	// ~ Constructors 

	/**
	 * Constructs a ECDSAKeyValue from a DOM tree.
	 *
	 * @param context an unmarshalling context 
	 * @param node the DOM node to be converted.
	 * @throws MarshalException if a DOM or XML Signature specific exception occurs.
	 */
	public ECDSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException
	{
		// The node goes to the superclass first because Java requires the super call to be the
		// first statement, so the context check can only come after it.
		super(node);

		if (context == null)
		{
			throw new NullPointerException("Argument 'context' must not be null");
		}
		// The inherited unmarshal is reached only with a non-null context.
		unmarshal(context);
	} // ECDSAKeyValueImpl

	/**
	 * Constructs a ECDSAKeyValue from an abstract key.
	 *
	 * @param ecdsaPublicKey the EC public key.
	 */
	public ECDSAKeyValueImpl(PublicKey ecdsaPublicKey)
	{
		super(ecdsaPublicKey);

		// The type check follows super for the same reason; a key of any other type is rejected
		// here.
		if (!(ecdsaPublicKey instanceof ECDSAPublicKey))
		{
			throw new IllegalArgumentException("Argument 'ecdsaPublicKey' must be of type '"
					+ ECDSAPublicKey.class.getName() + "'.");
		}
	} // ECDSAKeyValueImpl

	// ~ Methods 

	public String getLocalName()
	{
		return "ECDSAKeyValue";
	} // getLocalName

	public String getNamespace()
	{
		// This namespace is used both for the element itself and, as eccNS, for every child
		// element built and searched in this class.
		return "http://www.w3.org/2001/04/xmldsig-more#";
	} // getNamespace

	protected void marshalAttributes(DOMCryptoContext context, Element localElement)
			throws MarshalException
	{
		super.marshalAttributes(context, localElement);
	} // marshalAttributes

	/**
	 * The xsi prefix is registered in the context while the tree is built, so the xsi:type
	 * attributes get declared, and the mapping is cleared before returning. Any Throwable,
	 * including the checked MarshalException for unsupported field types, is rethrown through
	 * sneakyThrow, since this signature declares none.
	 */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
	{
		try
		{
			Node rootNode = super.marshal(context, parent, nextSibling);

			context.putNamespacePrefix(xsiNS, "xsi");

			Document ownerDoc = DOMUtils.getOwnerDocument(parent);
			// DOMCryptoContext returns the given default prefix when no prefix is mapped to the
			// namespace.
			String dsPrefix = context.getNamespacePrefix(getNamespace(), context
					.getDefaultNamespacePrefix());
			String eccNS = getNamespace();

			ECDSAPublicKey ecdsaPubKey = (ECDSAPublicKey) publicKey_;
			ECDSAParams params = ecdsaPubKey.getParameter();
			EllipticCurve curve = params.getG().getCurve();
			Field field = curve.getField();
			// fieldTyp decides both the FieldParams layout and the number format of every field
			// element written below: decimal for PRIMEFIELD_TYPE and even-length hex otherwise.
			int fieldTyp = field.getFieldId();

			if (params != null)
			{
				Element domainParamsElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix,
						"DomainParameters"));
				// A named curve is written as its OID alone, in the form urn:oid:<oid>, and no
				// explicit parameters follow.
				if (params.getOID() != null)
				{
					Element namedCurve = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix,
							"NamedCurve"));
					Attr urn = ownerDoc.createAttributeNS("", "URN");
					urn.setValue("urn:oid:" + params.getOID());
					namedCurve.setAttributeNodeNS(urn);
					domainParamsElem.appendChild(namedCurve);
					rootNode.appendChild(domainParamsElem);
				} else
				{
					Element explicitParamsElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
							dsPrefix, "ExplicitParams"));

					Element fieldParamsElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
							dsPrefix, "FieldParams"));

					switch (fieldTyp)
					{
					case PRIMEFIELD_TYPE:
						Element pValueElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix,
								"P"));
						DOMUtils.addBigIntegerToElement(pValueElem, field.getSize());
						fieldParamsElem.appendChild(pValueElem);
						fieldParamsElem.setAttributeNS(xsiNS, "xsi:type", "PrimeFieldParamsType");
						DOMUtils.createNSDeclAttribute(context, fieldParamsElem, xsiNS);
						break;
					case BINARYFIELD_TYPE:
						// For a binary field, the reduction polynomial is loaded as a field
						// element so its set bits can be tested one by one.
						BinaryField binField = (BinaryField) field;
						FieldElement ipElem = binField.newElement(binField.getIrreduciblePolynomial());
						int order = binField.getOrder();
						// collect the exponents of the middle terms of the reduction polynomial
						int counter = 2;
						// tmpArray holds at most three exponents; counter starts at 2, so counter
						// - 2 is the next free slot and counter ends as 2 plus the number of
						// middle terms found.
						int tmpArray[] = new int[3];
						// Bits 1 through order - 2 are scanned in ascending order, so exponents
						// land sorted low to high. The loop stops after three hits, which keeps
						// tmpArray in bounds. Example: for x^163 + x^7 + x^6 + x^3 + 1, bits 3, 6
						// and 7 give tmpArray {3, 6, 7} and counter 5.
						for (int i = 1; i < order - 1; i++)
						{
							if (ipElem.testBit(i))
							{
								tmpArray[counter - 2] = i;
								if (++counter == 5)
								{
									break;
								}
							}
						}

						// counter 3 means one middle term, written as a trinomial with M and K.
						// counter 5 means three, written as a pentanomial with ascending K1, K2
						// and K3. Any other count adds no children and no xsi:type to FieldParams.
						switch (counter)
						{
						case 3: // Tripolynomial
							Element MValueTriElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
									dsPrefix, "M"));
							DOMUtils.addTextToElement(MValueTriElem, Integer.toString(
									binField.getOrder(), 10));
							fieldParamsElem.appendChild(MValueTriElem);
							Element KValueElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
									dsPrefix, "K"));
							DOMUtils.addTextToElement(KValueElem, Integer.toString(tmpArray[0], 10));
							fieldParamsElem.appendChild(KValueElem);
							fieldParamsElem.setAttributeNS(xsiNS, "xsi:type", "TnBFieldParamsType");
							DOMUtils.createNSDeclAttribute(context, fieldParamsElem, xsiNS);
							break;
						case 5: // Pentapolynomial
							Element MValuePentaElem = ownerDoc.createElementNS(eccNS,
									getQualifiedName(dsPrefix, "M"));
							DOMUtils.addTextToElement(MValuePentaElem, Integer.toString(
									binField.getOrder(), 10));
							fieldParamsElem.appendChild(MValuePentaElem);
							Element K1ValueElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
									dsPrefix, "K1"));
							DOMUtils.addTextToElement(K1ValueElem, Integer.toString(tmpArray[0], 10));
							fieldParamsElem.appendChild(K1ValueElem);
							Element K2ValueElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
									dsPrefix, "K2"));
							DOMUtils.addTextToElement(K2ValueElem, Integer.toString(tmpArray[1], 10));
							fieldParamsElem.appendChild(K2ValueElem);
							Element K3ValueElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
									dsPrefix, "K3"));
							DOMUtils.addTextToElement(K3ValueElem, Integer.toString(tmpArray[2], 10));
							fieldParamsElem.appendChild(K3ValueElem);
							fieldParamsElem.setAttributeNS(xsiNS, "xsi:type", "PnBFieldParamsType");
							DOMUtils.createNSDeclAttribute(context, fieldParamsElem, xsiNS);
							break;
						default:
							break;
						} // switch
						break;
					default:
						// Only prime and binary field ids are handled; this checked exception
						// leaves marshal through sneakyThrow.
						throw new MarshalException("Field type not supported!");
					} // switch
					explicitParamsElem.appendChild(fieldParamsElem);

					Element curveParamsElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix,
							"CurveParams"));

					Element curveAElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix, "A"));
					// A and B follow the same radix rule as the point coordinates, so
					// unmarshalStructures can parse them with radix 10 or 16 according to the
					// field params it read.
					curveAElem.setAttributeNS("", "Value", (fieldTyp == PRIMEFIELD_TYPE) ? curve
							.getA().toBigInt().toString(10) : padToEvenLength(curve.getA().toBigInt()
							.toString(16)));
					curveParamsElem.appendChild(curveAElem);

					Element curveBElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix, "B"));
					curveBElem.setAttributeNS("", "Value", (fieldTyp == PRIMEFIELD_TYPE) ? curve
							.getB().toBigInt().toString(10) : padToEvenLength(curve.getB().toBigInt()
							.toString(16)));
					curveParamsElem.appendChild(curveBElem);

					// Seed is optional and is always written as even-length hex, whatever the
					// field type; unmarshalStructures reads it back with radix 16.
					if (params.getS() != null)
					{
						Element curveSEElem = ownerDoc
								.createElementNS(eccNS, getQualifiedName(dsPrefix, "Seed"));
						curveSEElem.appendChild(ownerDoc.createTextNode(padToEvenLength(params.getS()
								.toString(16))));
						curveParamsElem.appendChild(curveSEElem);
					}

					explicitParamsElem.appendChild(curveParamsElem);

					Element basePointParamsElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
							dsPrefix, "BasePointParams"));
					ECPoint G = params.getG();
					// The base point is converted to affine coordinates before its X and Y are
					// read.
					AffineCoordinate gCoords = (AffineCoordinate) G.getCoordinates().toAffine();

					Element basePointElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix,
							"BasePoint"));
					basePointParamsElem.appendChild(basePointElem);
					// A base point at infinity yields an empty BasePoint element.
					if (!G.isInfinity())
					{
						Element basePointXElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
								dsPrefix, "X"));
						Element basePointYElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
								dsPrefix, "Y"));

						basePointElem.appendChild(basePointXElem);
						basePointElem.appendChild(basePointYElem);

						basePointXElem.setAttributeNS("", "Value",
								(fieldTyp == PRIMEFIELD_TYPE) ? gCoords.getX().toBigInt()
										.toString(10) : padToEvenLength(gCoords
										.getX().toBigInt().toString(16)));
						// Each coordinate gets an xsi:type naming its element type, qualified with
						// the same prefix as the elements, plus a namespace declaration for xsi on
						// that element.
						basePointXElem
								.setAttributeNS(xsiNS, "xsi:type", (fieldTyp == PRIMEFIELD_TYPE) ? getQualifiedName(
										dsPrefix, "PrimeFieldElemType")
										: getQualifiedName(dsPrefix, "CharTwoFieldElemType"));
						DOMUtils.createNSDeclAttribute(context, basePointXElem, xsiNS);

						basePointYElem.setAttributeNS("", "Value",
								(fieldTyp == PRIMEFIELD_TYPE) ? gCoords.getY().toBigInt()
										.toString(10) : padToEvenLength(gCoords
										.getY().toBigInt().toString(16)));
						basePointYElem
								.setAttributeNS(xsiNS, "xsi:type", (fieldTyp == PRIMEFIELD_TYPE) ? getQualifiedName(
										dsPrefix, "PrimeFieldElemType")
										: getQualifiedName(dsPrefix, "CharTwoFieldElemType"));
						DOMUtils.createNSDeclAttribute(context, basePointYElem, xsiNS);
					}

					Element basePointOrderElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
							dsPrefix, "Order"));
					basePointParamsElem.appendChild(basePointOrderElem);
					DOMUtils.addBigIntegerToElement(basePointOrderElem, params.getR());

					// Cofactor is written only when params.getK() is set; unmarshalStructures
					// treats a missing Cofactor as null.
					if (params.getK() != null)
					{
						Element basePointCofactorElem = ownerDoc.createElementNS(eccNS, getQualifiedName(
								dsPrefix, "Cofactor"));
						basePointParamsElem.appendChild(basePointCofactorElem);
						DOMUtils.addBigIntegerToElement(basePointCofactorElem, params.getK());
					}

					explicitParamsElem.appendChild(basePointParamsElem);

					domainParamsElem.appendChild(explicitParamsElem);
					rootNode.appendChild(domainParamsElem);
				} // if
			} // if

			// The public point W is written the same way as the base point, and its format follows
			// fieldTyp, which was taken from the base point's curve.
			ECPoint W = ecdsaPubKey.getW();
			AffineCoordinate wCoords = (AffineCoordinate) W.getCoordinates().toAffine();

			Element pubKeyElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix, "PublicKey"));
			if (!W.isInfinity())
			{
				Element pubKeyXElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix, "X"));
				Element pubKeyYElem = ownerDoc.createElementNS(eccNS, getQualifiedName(dsPrefix, "Y"));

				pubKeyXElem.setAttributeNS("", "Value",
						(fieldTyp == PRIMEFIELD_TYPE) ? wCoords.getX().toBigInt().toString(10)
								: padToEvenLength(wCoords.getX().toBigInt().toString(16)));
				pubKeyXElem.setAttributeNS(xsiNS, "xsi:type",
						(fieldTyp == PRIMEFIELD_TYPE) ? getQualifiedName(dsPrefix,
								"PrimeFieldElemType") : getQualifiedName(dsPrefix,
								"CharTwoFieldElemType"));
				DOMUtils.createNSDeclAttribute(context, pubKeyXElem, xsiNS);

				pubKeyYElem.setAttributeNS("", "Value",
						(fieldTyp == PRIMEFIELD_TYPE) ? wCoords.getY().toBigInt().toString(10)
								: padToEvenLength(wCoords.getY().toBigInt().toString(16)));
				pubKeyYElem.setAttributeNS(xsiNS, "xsi:type",
						(fieldTyp == PRIMEFIELD_TYPE) ? getQualifiedName(dsPrefix,
								"PrimeFieldElemType") : getQualifiedName(dsPrefix,
								"CharTwoFieldElemType"));
				DOMUtils.createNSDeclAttribute(context, pubKeyYElem, xsiNS);

				pubKeyElem.appendChild(pubKeyXElem);
				pubKeyElem.appendChild(pubKeyYElem);
			}
			rootNode.appendChild(pubKeyElem);

			// Clears the xsi mapping registered at the start, so later marshalling with the same
			// context does not inherit it.
			context.putNamespacePrefix(xsiNS, null);		

			return rootNode;
		} catch (Throwable thrown)
		{
			// sneakyThrow never returns normally; the throw keyword only satisfies the compiler.
			throw sneakyThrow(thrown);
		} // try
	} // marshal

	/**
	 * Rebuilds publicKey_ from this object's DOM node. DomainParameters is required. A NamedCurve
	 * is resolved by OID through ECCParameterFactory; otherwise ExplicitParams is read into an
	 * ECCParameterSpec. The public point is then parsed on the curve built from those parameters.
	 * A null contentList returns at once and leaves publicKey_ as it was.
	 */
	protected void unmarshalStructures(NodeList contentList, DOMCryptoContext context)
	{
		try
		{
			if (contentList == null)
			{ // No static content at all
				return;
			} // if

			String eccNS = getNamespace();

			// findElement searches all descendants, not just direct children, and takes the first
			// match in document order.
			Element domainParamsElem = findElement((Element) getNode(), eccNS, "DomainParameters", 1);
			if (domainParamsElem == null)
			{
				throw new MarshalException("Domain parameters must not be implicit.");
			} // if

			Element namedCurveElem;

			ECCParameterSpec params;
			if ((namedCurveElem = findElement(domainParamsElem, eccNS, "NamedCurve", 1)) != null)
			{ // Named Curve
				try
				{
					// The URN attribute has the form urn:oid:<oid>, as marshal writes it; the OID
					// is taken from the URI's path after its first four characters.
					URI uri = new URI(namedCurveElem.getAttributeNS(null, "URN"));
					// extract the OID from the URN
					String rawPath = uri.getPath();
					String oid = rawPath.substring(4);
					params = ECCParameterFactory.getInstance().getParameterByOID(oid);
				} catch (URIException ex)
				{
					throw new MarshalException("Error when producing a URI from OID: ", ex);
				} // try
			} else
			{ // Explicit Curve
				Element explicitParamsElem = findElement(domainParamsElem, eccNS, "ExplicitParams", 1);
				Element fieldParamsElem = findElement(explicitParamsElem, eccNS, "FieldParams", 1);
				Element curveParamsElem = findElement(explicitParamsElem, eccNS, "CurveParams", 1);
				Element basePointParamsElem = findElement(explicitParamsElem, eccNS, "BasePointParams",
						1);

				BigInteger P = null;
				int M = -1;
				int K = -1;
				int K1 = -1;
				int K2 = -1;
				int K3 = -1;

				context.getNamespacePrefix(eccNS, null);

				// fieldType is a small state machine over the FieldParams children: -1 before any,
				// PRIMEFIELD_TYPE after P, BINARYFIELD_TYPE after M, BINARYFIELD_TYPE + 1 after K,
				// and BINARYFIELD_TYPE + 2 after K1, which K2 and K3 then require. An element out
				// of this order, such as K before M or a second P, throws. Each value is read
				// through getElementText on FieldParams, so the first element of that name
				// supplies the number.
				int fieldType = -1;
				NodeList fieldParamsChildren = fieldParamsElem.getChildNodes();
				for (int i = 0; i < fieldParamsChildren.getLength(); i++)
				{
					Node childElem = fieldParamsChildren.item(i);
					if (childElem.getNodeType() == Node.ELEMENT_NODE)
					{
						if (childElem.getLocalName().equals("P"))
						{
							if (fieldType == -1)
							{
								fieldType = PRIMEFIELD_TYPE;
								P = new BigInteger(getElementText(fieldParamsElem, eccNS, "P", 1), 10);
							} else
							{
								throw new MarshalException("Illegal FieldParameters supplied");
							} // if
						} else if (childElem.getLocalName().equals("M"))
						{
							if (fieldType == -1)
							{
								fieldType = BINARYFIELD_TYPE;
								M = Integer.parseInt(getElementText(fieldParamsElem, eccNS, "M", 1));
							} else
							{
								throw new MarshalException("Illegal FieldParameters supplied");
							} // if
						} else if (childElem.getLocalName().equals("K"))
						{
							if (fieldType == BINARYFIELD_TYPE)
							{
								fieldType = BINARYFIELD_TYPE + 1;
								K = Integer.parseInt(getElementText(fieldParamsElem, eccNS, "K", 1));
							} else
							{
								throw new MarshalException("Illegal FieldParameters supplied");
							} // if
						} else if (childElem.getLocalName().equals("K1"))
						{
							if (fieldType == BINARYFIELD_TYPE)
							{
								fieldType = BINARYFIELD_TYPE + 2;
								K1 = Integer.parseInt(getElementText(fieldParamsElem, eccNS, "K1", 1));
							} else
							{
								throw new MarshalException("Illegal FieldParameters supplied");
							} // if
						} else if (childElem.getLocalName().equals("K2"))
						{
							if (fieldType == BINARYFIELD_TYPE + 2)
							{
								fieldType = BINARYFIELD_TYPE + 2;
								K2 = Integer.parseInt(getElementText(fieldParamsElem, eccNS, "K2", 1));
							} else
							{
								throw new MarshalException("Illegal FieldParameters supplied");
							} // if
						} else if (childElem.getLocalName().equals("K3"))
						{
							if (fieldType == BINARYFIELD_TYPE + 2)
							{
								fieldType = BINARYFIELD_TYPE + 2;
								K3 = Integer.parseInt(getElementText(fieldParamsElem, eccNS, "K3", 1));
							} else
							{
								throw new MarshalException("Illegal FieldParameters supplied");
							} // if
						} // if
					} // if
				} // for

				// Without a P or M child, no field could be identified.
				if (fieldType == -1)
				{
					throw new MarshalException("No valid FieldParams found!");
				} // if

				// A binary field needs M of at least 2 and a complete basis: 1 <= K < M for a
				// trinomial, or 1 <= K1 < K2 < K3 < M for a pentanomial. An M with no K stays at
				// BINARYFIELD_TYPE and is rejected.
				if (fieldType != PRIMEFIELD_TYPE)
				{
					if (M < 2)
					{
						throw new MarshalException("Illegal FieldParameters supplied");
					} // if
					if (fieldType == BINARYFIELD_TYPE + 1)
					{ // TnB
						if (K < 1 || K >= M)
						{
							throw new MarshalException("Illegal FieldParameters supplied");
						} // if
					} else if (fieldType == BINARYFIELD_TYPE + 2)
					{ // PnB
						if (K1 < 1 || K2 <= K1 || K3 <= K2 || K3 >= M)
						{
							throw new MarshalException("Illegal FieldParameters supplied");
						} // if
					} else
					{
						throw new MarshalException("Illegal FieldParameters supplied");
					} // if
				} // if

				// A, B and the base point coordinates are kept as strings at first, because their
				// radix depends on the field type decided above.
				String aValue = findElement(curveParamsElem, eccNS, "A", 1).getAttributeNS(null, "Value");
				String bValue = findElement(curveParamsElem, eccNS, "B", 1).getAttributeNS(null, "Value");
				String seedValue = getElementText(curveParamsElem, eccNS, "Seed", 1);
				// Seed and Cofactor are optional: getElementText returns null when the element is
				// absent, and the parsed value then stays null.
				BigInteger S = seedValue == null ? null : new BigInteger(seedValue, 16);

				Element basePointElem = findElement(basePointParamsElem, eccNS, "BasePoint", 1);
				String basePointXValue = findElement(basePointElem, eccNS, "X", 1).getAttributeNS(null,
						"Value");
				String basePointYValue = findElement(basePointElem, eccNS, "Y", 1).getAttributeNS(null,
						"Value");

				String basePointOrderValue = getElementText(basePointParamsElem, eccNS, "Order", 1);
				// Order and Cofactor are parsed as decimal text.
				BigInteger R = new BigInteger(basePointOrderValue, 10);

				String basePointCofactorValue = getElementText(basePointParamsElem, eccNS, "Cofactor", 1);
				BigInteger cofactor = basePointCofactorValue == null ? null : new BigInteger(
						basePointCofactorValue, 10);

				if (fieldType == PRIMEFIELD_TYPE)
				{
					BigInteger A = new BigInteger(aValue, 10);
					BigInteger B = new BigInteger(bValue, 10);
					BigInteger X = new BigInteger(basePointXValue, 10);
					BigInteger Y = new BigInteger(basePointYValue, 10);

					params = new ECCParameterSpec(P, cofactor, R, S, null, A, B, X, Y, null);
				} else
				{
					// The reduction polynomial becomes little-endian 32-bit words, with bit j in
					// word j / 32 at position j % 32, using ceil(M / 32) words. Example: M = 163
					// gives 163 / 32 = 5, plus 1 for the remainder 3, so 6 words.
					int bitLength = M / 32 + (M % 32 != 0 ? 1 : 0);
					int[] MArray = new int[bitLength];

					if (fieldType == BINARYFIELD_TYPE + 1)
					{ // TnB
						// The leading term is assigned, the middle term is added, and MArray[0]++
						// sets bit 0 for the constant term. Example: M = 163 and K = 7 give
						// MArray[5] = 1 << 3 = 8 and MArray[0] = 128 + 1 = 129.
						MArray[M / 32] = (1 << (M % 32));
						MArray[K / 32] += 1 << (K % 32);
						MArray[0]++;
					} else
					{ // PnB
						// Pentanomials use the same layout. Example: M = 163 with K1 = 3, K2 = 6
						// and K3 = 7 gives MArray[5] = 8 and MArray[0] = 128 + 64 + 8 + 1 = 201.
						MArray[M / 32] = (1 << (M % 32));
						MArray[K3 / 32] += 1 << (K3 % 32);
						MArray[K2 / 32] += 1 << (K2 % 32);
						MArray[K1 / 32] += 1 << (K1 % 32);
						MArray[0]++;
					} // if

					// On binary fields, A, B and the base point coordinates are hex strings
					// converted to little-endian int words by hexToIntArray.
					params = new ECCParameterSpec(MArray, cofactor, R, hexToIntArray(aValue),
							hexToIntArray(bValue), hexToIntArray(basePointXValue), hexToIntArray(basePointYValue),
							null);
				} // if
			} // if

			// PublicKey is looked up from the root and its X and Y only inside it, so the X and Y
			// of BasePoint are not picked up.
			Element pubKeyElem = findElement((Element) getNode(), eccNS, "PublicKey", 1);

			String pubKeyXValue = findElement(pubKeyElem, eccNS, "X", 1).getAttributeNS(null, "Value");
			String pubKeyYValue = findElement(pubKeyElem, eccNS, "Y", 1).getAttributeNS(null, "Value");

			try
			{
				ECDSAParameter ecdsaParam = new ECDSAParameter(params);
				ECGroupFactory ecGroupFact = ECGroupFactory.getInstance();
				EllipticCurve curve = ecGroupFact.getCurve(params.getA(), params.getB(), params.getR(),
						1);
				int curveFieldType = PRIMEFIELD_TYPE;
				Field field = curve.getField();

				// The format of the key coordinates follows the field of the base point's x
				// coordinate: decimal text on a prime field, hex bytes otherwise.
				curveFieldType = params.getGx().getField().getFieldId();

				FieldElement W_X, W_Y;
				if (curveFieldType == PRIMEFIELD_TYPE)
				{
					PrimeField pField = (PrimeField) field;
					W_X = pField.newElement(new BigInteger(pubKeyXValue, 10));
					W_Y = pField.newElement(new BigInteger(pubKeyYValue, 10));
				} else
				{
					W_X = field.newElement(hexToBytes(pubKeyXValue));
					W_Y = field.newElement(hexToBytes(pubKeyYValue));
				} // if

				// The affine point and the ECDSA parameters together form the key stored in
				// publicKey_.
				ECPoint ecPoint = curve.newPoint(new AffineCoordinate(W_X, W_Y));
				publicKey_ = new ECPublicKey(ecdsaParam, ecPoint);
			} // try
			catch (ECCException ex)
			{
				// Any ECCException from building the parameters, curve or point becomes a
				// MarshalException.
				throw new MarshalException("An error occured during Marshaling the ECDSAKeyValue");
			} // try
		} catch (Throwable thrown)
		{
			// MarshalExceptions thrown above and any other Throwable pass through sneakyThrow
			// unchanged, although this method declares none.
			throw sneakyThrow(thrown);
		} // try
	} // unmarshalStructures

	// ~ Helper Methods 

	private static String padToEvenLength(String str)
	{
		// Prepends one zero to odd-length hex so every byte has two digits, which hexToIntArray
		// and hexToBytes need; for example, abc becomes 0abc.
		String resString = str;
		if (str.length() % 2 != 0)
		{
			resString = new StringBuffer("0").append(str).toString();
		} // if
		return resString;
	} // padToEvenLength

	private static Element findElement(Element parentElement, String namespace, String elementName,
			int index)
	{
		// index is 1-based; fewer than index matches, including none, gives null.
		NodeList nl = parentElement.getElementsByTagNameNS(namespace, elementName);
		if (nl.getLength() < index)
			return null;
		return (Element) nl.item(index - 1);
	} // findElement

	private static String getElementText(Element parentElement, String namespace,
			String elementName, int index)
	{
		Element tmpElement = findElement(parentElement, namespace, elementName, index);
		if (tmpElement == null)
			return null;
		// Only the first text node child counts; an element with no text child gives null.
		NodeList nl = tmpElement.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node tmpNode = nl.item(i);
			if (tmpNode.getNodeType() == Node.TEXT_NODE)
				return tmpNode.getNodeValue();
		}
		return null;
	} // getElementText

	private static int[] hexToIntArray(String hexValue)
	{
		// Bytes are read in pairs from the right end of the string, and byte i goes into word i /
		// 4 at shift (i % 4) * 8, so the result is little-endian. Example: 0102030405 has 5 bytes
		// and 2 words, word 0 = 0x02030405 and word 1 = 0x01. With an odd length, the leftmost
		// digit is not read.
		int bytelen = hexValue.length() / 2;
		int[] res = new int[bytelen / 4 + (bytelen % 4 != 0 ? 1 : 0)];
		int byteValue;
		for (int i = 0; i < bytelen; i++)
		{
			int subStrIndex = hexValue.length() - (i + 1) * 2;
			byteValue = Integer.parseInt(hexValue.substring(subStrIndex, subStrIndex + 2), 16);
			res[i / 4] += (byteValue & 0xff) << (i % 4) * 8;
		} // for
		return res;
	} // hexToIntArray

	private static byte[] hexToBytes(String hexValue)
	{
		// Reads the same right-to-left pairs but stores them from the end of the array, which
		// keeps big-endian order: 0a0b gives bytes 0x0a, 0x0b. With an odd length, the leftmost
		// digit is not read.
		int bytelen = hexValue.length() / 2;
		byte[] res = new byte[bytelen];
		byte byteValue;
		for (int i = 0; i < bytelen; i++)
		{
			int subStrIndex = hexValue.length() - (i + 1) * 2;
			byteValue = (byte) Integer.parseInt(hexValue.substring(subStrIndex, subStrIndex + 2),
					16);
			res[bytelen - i - 1] = byteValue;
		} // for
		return res;
	} // hexToBytes

	static Class ecdsaPublicKeyClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, which is unchecked, so callers need no
	 * catch.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException cnf)
		{
			throw new NoClassDefFoundError(cnf.getMessage());
		} // try
	} // classForName

	/**
	 * Rethrows the given throwable unchanged, also if it is a checked exception
	 * that the calling method does not declare.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased at runtime, so the throwable keeps its own type
		// and the compiler does not require callers to declare it.
		throw (T) thrown;
	} // sneakyThrow
}
