/*
 * Moves Diffie-Hellman keys between Java key specs and PKCS#11 DH key objects. The two generate
 * methods accept only a PKCS11KeySpec that wraps either a raw DH spec or a DER-encoded PKCS#8 or
 * X.509 spec. They take out the prime, base and key value as unsigned byte arrays, fill a DH key
 * template, merge it with any extra template attributes and hand the result to the inherited
 * createKey. pkcs11GetKeySpec goes the other way: it checks that the wrapped token object is a DH
 * key of the right kind with present, non-sensitive components, then builds a plain DH spec or
 * re-encodes the values in DER. Spec classes are looked up lazily and cached in static fields.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DhKeyFactory extends PKCS11KeyFactory {

	/**
	 * The name of the algorithm this factory is used for.
	 */
	protected static String KEY_FACTORY_ALGORITHM_NAME = "DH";

	/**
	 * These four static fields cache the Class objects that pkcs11GetKeySpec compares the
	 * requested spec class against; each stays null until it is first needed.
	 */
	static Class dhPublicKeySpecClass;
	
	static Class dhPrivateKeySpecClass;
	
	static Class x509EncodedKeySpecClass;

	static Class pkcs8EncodedKeySpecClass;

	/**
	 * A missing class becomes a NoClassDefFoundError rather than a checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	} // classForName


	protected String getAlgorithmName() {
		return KEY_FACTORY_ALGORITHM_NAME;
	} // getAlgorithmName


	/**
	 * The software delegate uses the same algorithm name, DH, as the factory itself.
	 */
	protected String getSoftwareDelegateAlgorithm() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}


	/**
	 * A null spec throws NullPointerException and a spec that is not a PKCS11KeySpec throws
	 * IllegalArgumentException, not InvalidKeySpecException, so these two cases surface as
	 * different exception types.
	 */
	protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException("Argument \"keySpec\" must not be null.");
		if (!(keySpec instanceof PKCS11KeySpec))
		  throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

		// The spec is kept in the inherited field pkcs11KeySpec_, so it stays set on this factory
		// instance after the call returns; the extra template attributes are read back from it at
		// the end.
		pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

		byte[] gBytes, primeBytes, valueBytes;

		KeySpec aKeySpec = pkcs11KeySpec_.getKeySpec();

		if (aKeySpec instanceof DHPrivateKeySpec) {
      DHPrivateKeySpec dhKeySpec = (DHPrivateKeySpec) aKeySpec;
      // For a DHPrivateKeySpec, the base g, the prime p and the private value x are taken directly
      // from the spec.
      gBytes = Util.unsignedBigIntergerToByteArray(dhKeySpec.getG());
			primeBytes = Util.unsignedBigIntergerToByteArray(dhKeySpec.getP());
			valueBytes = Util.unsignedBigIntergerToByteArray(dhKeySpec.getX());
		} else if (aKeySpec instanceof PKCS8EncodedKeySpec) {
			byte[] encodedKey = ((PKCS8EncodedKeySpec) aKeySpec).getEncoded();
		  BigInteger gValue, primeValue, keyValue;

			// decode the key according to the standardized encoding
			try {
				// PrivateKeyInfo layout: component 0 is the version, component 1 the algorithm
				// identifier carrying the DH parameters, and component 2 an OCTET STRING whose
				// bytes are a DER INTEGER holding the private value x.
				iaik.asn1.ASN1 privateKeyInfoASN = new iaik.asn1.ASN1(encodedKey);
				iaik.asn1.structures.AlgorithmID algID = new iaik.asn1.structures.AlgorithmID(privateKeyInfoASN.getComponentAt(1));
				byte[] encodedKeyBytes = (byte[]) privateKeyInfoASN.getComponentAt(2).getValue();
				iaik.asn1.ASN1 privateKeyASN = new iaik.asn1.ASN1(encodedKeyBytes);
				iaik.asn1.ASN1Object privateKey = privateKeyASN.toASN1Object();

				// The casts to BigInteger expect INTEGER contents in both the key and the
				// parameters.
				keyValue = (BigInteger) privateKey.getValue();
        ASN1Object parameters = algID.getParameter();
				// Parameters are required: absent or NULL parameters, a non-SEQUENCE, or fewer
				// than two components are all rejected, while any components after the second are
				// ignored.
				if ((parameters == null) || (parameters.isA(ASN.NULL))) {
			    throw new InvalidKeySpecException("The private key spec does not contain key parameters, which are required by this key factory.");
			  } // if
			  if (!parameters.isA(ASN.SEQUENCE)) {
			    throw new InvalidKeySpecException("The private key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
				}
				if (parameters.countComponents() < 2) {
					throw new InvalidKeySpecException("The private key spec could not be parsed. The key parameters do not have 2 components.");
				} // if

				// The SEQUENCE holds the prime first and the base second.
				primeValue = (BigInteger) parameters.getComponentAt(0).getValue();
				gValue     = (BigInteger) parameters.getComponentAt(1).getValue();
      } catch (iaik.asn1.CodingException ex) {
			  throw new InvalidKeySpecException("The private key spec could not be parsed: " + ex.toString());
			}

			// convert the values to byte arrays
      gBytes = Util.unsignedBigIntergerToByteArray(gValue);
			primeBytes  = Util.unsignedBigIntergerToByteArray(primeValue);
			valueBytes = Util.unsignedBigIntergerToByteArray(keyValue);
		} else {
		  throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.DHPrivateKeySpec.");
		}

		// make the DH private key template object
		DHPrivateKey keyTemplate = new DHPrivateKey();

		// The base attribute receives g, the prime attribute receives p, and the value attribute
		// receives the private value x.
		keyTemplate.getBase().setByteArrayValue(gBytes);
		keyTemplate.getPrime().setByteArrayValue(primeBytes);
		keyTemplate.getValue().setByteArrayValue(valueBytes);

		GenericTemplate template = new GenericTemplate();
		// The key attributes are copied into a generic template first and the caller's extra
		// attributes from the PKCS11KeySpec afterwards; a null extra template adds nothing.
		template.addAllPresentAttributes(keyTemplate);

		iaik.pkcs.pkcs11.objects.Object moreTemplateAtts = pkcs11KeySpec_.getKeyTemplate();
		if (moreTemplateAtts != null)
	  	template.addAllPresentAttributes(moreTemplateAtts);

		// The inherited createKey makes the key from the merged template, and the result is cast
		// to PrivateKey.
		return (PrivateKey)createKey(template);
	} // pkcs11GeneratePrivate


	protected PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException("Argument \"keySpec\" must not be null.");
		if (!(keySpec instanceof PKCS11KeySpec))
		  throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

		// As in pkcs11GeneratePrivate, the wrapped spec is stored in the inherited field before
		// any parsing.
		pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

		byte[] gBytes, primeBytes, valueBytes;

		KeySpec aKeySpec = pkcs11KeySpec_.getKeySpec();

		if (aKeySpec instanceof DHPublicKeySpec) {
      DHPublicKeySpec dhKeySpec = (DHPublicKeySpec) aKeySpec;
      gBytes = Util.unsignedBigIntergerToByteArray(dhKeySpec.getG());
			primeBytes = Util.unsignedBigIntergerToByteArray(dhKeySpec.getP());
			// For a DHPublicKeySpec, the public value y goes into the value attribute.
			valueBytes = Util.unsignedBigIntergerToByteArray(dhKeySpec.getY());
		} else if (aKeySpec instanceof X509EncodedKeySpec) {
			byte[] encodedKey = ((X509EncodedKeySpec) aKeySpec).getEncoded();
		  BigInteger gValue, primeValue, keyValue;

			// decode the key according to the standardized encoding
			try {
				// SubjectPublicKeyInfo layout: component 0 is the algorithm identifier and
				// component 1 a BIT STRING whose bytes are a DER INTEGER holding y. There is no
				// version field, so the indices are one lower than in the PKCS#8 path.
				iaik.asn1.ASN1 publicKeyInfoASN = new iaik.asn1.ASN1(encodedKey);
				iaik.asn1.structures.AlgorithmID algID = new iaik.asn1.structures.AlgorithmID(publicKeyInfoASN.getComponentAt(0));
				byte[] encodedKeyBytes = (byte[]) publicKeyInfoASN.getComponentAt(1).getValue();
				iaik.asn1.ASN1 publicKeyASN = new iaik.asn1.ASN1(encodedKeyBytes);
				iaik.asn1.ASN1Object publicKey = publicKeyASN.toASN1Object();

				keyValue = (BigInteger) publicKey.getValue();
        ASN1Object parameters = algID.getParameter();
			  // The same parameter rules as the private path apply: parameters must be present,
			  // must be a SEQUENCE, and must hold at least the prime and the base.
			  if ((parameters == null) || (parameters.isA(ASN.NULL))) {
			    throw new InvalidKeySpecException("The public key spec does not contain key parameters,"
				    + " which are required by this key factory.");
				} // if
			  if (!parameters.isA(ASN.SEQUENCE)) {
			    throw new InvalidKeySpecException("The public key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
				}
				if (parameters.countComponents() < 2) {
					throw new InvalidKeySpecException("The public key spec could not be parsed. The key parameters do not have 2 components.");
				} // if

				primeValue = (BigInteger) parameters.getComponentAt(0).getValue();
				gValue     = (BigInteger) parameters.getComponentAt(1).getValue();
			} catch (iaik.asn1.CodingException ex) {
			  throw new InvalidKeySpecException("The public key spec could not be parsed: " + ex.toString());
			}

			// convert the values to byte arrays
      gBytes = Util.unsignedBigIntergerToByteArray(gValue);
			primeBytes  = Util.unsignedBigIntergerToByteArray(primeValue);
			valueBytes = Util.unsignedBigIntergerToByteArray(keyValue);
		} else {
		  throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.DHPublicKeySpec.");
		}

		// make the DH public key template object
		DHPublicKey keyTemplate = new DHPublicKey();

		keyTemplate.getBase().setByteArrayValue(gBytes);
		keyTemplate.getPrime().setByteArrayValue(primeBytes);
		keyTemplate.getValue().setByteArrayValue(valueBytes);

		GenericTemplate template = new GenericTemplate();
		// Here the caller's extra attributes are added before the key components, the reverse of
		// the order in pkcs11GeneratePrivate.
		iaik.pkcs.pkcs11.objects.Object moreTemplateAtts = pkcs11KeySpec_.getKeyTemplate();
		if (moreTemplateAtts != null)
	  	template.addAllPresentAttributes(moreTemplateAtts);
		template.addAllPresentAttributes(keyTemplate);

		return (PublicKey) createKey(template);
	} // pkcs11GeneratePublic


	protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");
		if (keySpecClass == null)
			throw new NullPointerException("Argument \"keySpecClass\" must not be null.");

		KeySpec keySpec = null;

		// Each branch compares the requested class by equality and checks both the key wrapper
		// type and the PKCS#11 object type. It then verifies that base, prime and value are
		// present and not sensitive before building the spec.
		if (keySpecClass.equals(
			(dhPublicKeySpecClass != null) ? dhPublicKeySpecClass : (dhPublicKeySpecClass = classForName("javax.crypto.spec.DHPublicKeySpec")))) {
			if (!(key instanceof IAIKPKCS11PublicKey))
				throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey to get a DHPublicKeySpec.");

			iaik.pkcs.pkcs11.objects.Key aKey = ((IAIKPKCS11PublicKey) key).getKeyObject();
			if (!(aKey instanceof DHPublicKey))
				throw new InvalidKeySpecException("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + aKey);

			DHPublicKey dhKey = (DHPublicKey) aKey;
			verifyPublicKeyExtractable(dhKey);
			ByteArrayAttribute g     = dhKey.getBase();
			ByteArrayAttribute prime = dhKey.getPrime();
			ByteArrayAttribute value = dhKey.getValue();

			byte[] gBytes     = g.getByteArrayValue();
			byte[] primeBytes = prime.getByteArrayValue();
			byte[] valueBytes = value.getByteArrayValue();

			// BigInteger(1, bytes) reads each attribute as an unsigned magnitude, so a single byte
			// 0xFF becomes 255 rather than -1; the constructor order is value, prime, base.
			keySpec = new DHPublicKeySpec(new BigInteger(1, valueBytes), new BigInteger(1, primeBytes), new BigInteger(1, gBytes));
		} else if (keySpecClass.equals(
			(dhPrivateKeySpecClass != null) ? dhPrivateKeySpecClass : (dhPrivateKeySpecClass = classForName("javax.crypto.spec.DHPrivateKeySpec")))) {
			if (!(key instanceof IAIKPKCS11PrivateKey))
				throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a DHPrivateKeySpec.");

			iaik.pkcs.pkcs11.objects.Key aKey = ((IAIKPKCS11PrivateKey) key).getKeyObject();
			if (!(aKey instanceof DHPrivateKey))
				throw new InvalidKeySpecException("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + aKey);

			DHPrivateKey dhKey = (DHPrivateKey) aKey;
			verifyPrivateKeyExtractable(dhKey);
			ByteArrayAttribute g     = dhKey.getBase();
			ByteArrayAttribute prime = dhKey.getPrime();
			ByteArrayAttribute value = dhKey.getValue();

			byte[] gBytes     = g.getByteArrayValue();
			byte[] primeBytes = prime.getByteArrayValue();
			byte[] valueBytes = value.getByteArrayValue();

			// The conversion is the same as in the public branch, with the private value x in
			// first position.
			keySpec = new DHPrivateKeySpec(new BigInteger(1, valueBytes), new BigInteger(1, primeBytes), new BigInteger(1, gBytes));
		} else if (keySpecClass.equals(
			(x509EncodedKeySpecClass != null) ? x509EncodedKeySpecClass : (x509EncodedKeySpecClass = classForName("java.security.spec.X509EncodedKeySpec")))) {
			if (!(key instanceof IAIKPKCS11PublicKey))
				throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");

			iaik.pkcs.pkcs11.objects.Key aKey = ((IAIKPKCS11PublicKey) key).getKeyObject();
			if (!(aKey instanceof DHPublicKey))
				throw new InvalidKeySpecException("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + aKey);

			DHPublicKey dhKey = (DHPublicKey) aKey;
			verifyPublicKeyExtractable(dhKey);
			ByteArrayAttribute g     = dhKey.getBase();
			ByteArrayAttribute prime = dhKey.getPrime();
			ByteArrayAttribute value = dhKey.getValue();

			byte[] gBytes     = g.getByteArrayValue();
			byte[] primeBytes = prime.getByteArrayValue();
			byte[] valueBytes = value.getByteArrayValue();

			// encode the key
			try {
				// construct the algorithm identifier, which denotes the DH key agreement algorithm
				// and the parameters of the key (i.e. g, prime)
				iaik.asn1.structures.AlgorithmID algID = (iaik.asn1.structures.AlgorithmID)
				    iaik.asn1.structures.AlgorithmID.dhKeyAgreement.clone();

				// encode the public key
				byte[] encodedKey = (new iaik.asn1.ASN1(new iaik.asn1.INTEGER(new BigInteger(1, valueBytes)))).toByteArray();

				// encode the parameters of the DH modulus
				iaik.asn1.ConstructedType params = new iaik.asn1.SEQUENCE();
				// Parameters are written prime first, then base, the order the generate methods
				// read them back in.
				params.addComponent(new iaik.asn1.INTEGER(new BigInteger(1, primeBytes)));
				params.addComponent(new iaik.asn1.INTEGER(new BigInteger(1, gBytes)));

				algID.setParameter(params);

				// create the PublicKeyInfo ASN.1 structure
		    iaik.asn1.ConstructedType spki = new iaik.asn1.SEQUENCE();
				// The result is a SEQUENCE of the algorithm identifier and a BIT STRING wrapping
				// the DER INTEGER of y, which is the X.509 layout that pkcs11GeneratePublic
				// parses.
				spki.addComponent(algID.toASN1Object());
				spki.addComponent(new iaik.asn1.BIT_STRING(encodedKey));

				// encode the output
		    encodedKey = iaik.asn1.DerCoder.encode(spki);

				keySpec = new X509EncodedKeySpec(encodedKey);
			} catch (iaik.asn1.CodingException ex) {
				throw new InvalidKeySpecException("Error during encoding of DH public key: " + ex.toString());
			}
		} else if (keySpecClass.equals(
			(pkcs8EncodedKeySpecClass != null) ? pkcs8EncodedKeySpecClass : (pkcs8EncodedKeySpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec")))) {
			if (!(key instanceof IAIKPKCS11PrivateKey))
				throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");

			iaik.pkcs.pkcs11.objects.Key aKey = ((IAIKPKCS11PrivateKey) key).getKeyObject();
			if (!(aKey instanceof DHPrivateKey))
				throw new InvalidKeySpecException("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + aKey);

			DHPrivateKey dhKey = (DHPrivateKey) aKey;
			verifyPrivateKeyExtractable(dhKey);
			ByteArrayAttribute g     = dhKey.getBase();
			ByteArrayAttribute prime = dhKey.getPrime();
			ByteArrayAttribute value = dhKey.getValue();

			byte[] gBytes     = g.getByteArrayValue();
			byte[] primeBytes = prime.getByteArrayValue();
			byte[] valueBytes = value.getByteArrayValue();

			// encode the key
			try {
				// construct the algorithm identifier, which denotes the DH key agreement algorithm
				// and the parameters of the key (i.e. g, prime)
				iaik.asn1.structures.AlgorithmID algID = (iaik.asn1.structures.AlgorithmID)
				    iaik.asn1.structures.AlgorithmID.dhKeyAgreement.clone();

				// encode the private key
				byte[] encodedKey = (new iaik.asn1.ASN1(new iaik.asn1.INTEGER(new BigInteger(1, valueBytes)))).toByteArray();

				// encode the parameters of the DH modulus
				iaik.asn1.ConstructedType params = new iaik.asn1.SEQUENCE();
				params.addComponent(new iaik.asn1.INTEGER(new BigInteger(1, primeBytes)));
				params.addComponent(new iaik.asn1.INTEGER(new BigInteger(1, gBytes)));

				algID.setParameter(params);

				// create the PrivateKeyInfo ASN.1 structure
		    iaik.asn1.ConstructedType pski = new iaik.asn1.SEQUENCE();
				// Version 0 comes first, then the identifier, then an OCTET STRING wrapping the
				// DER INTEGER of x. This gives the three-component layout that
				// pkcs11GeneratePrivate reads at indices 0 to 2.
				pski.addComponent(new iaik.asn1.INTEGER(0));
				pski.addComponent(algID.toASN1Object());
				pski.addComponent(new iaik.asn1.OCTET_STRING(encodedKey));

				// encode the output
		    encodedKey = iaik.asn1.DerCoder.encode(pski);

				keySpec = new PKCS8EncodedKeySpec(encodedKey);
			} catch (iaik.asn1.CodingException ex) {
				throw new InvalidKeySpecException("Error during encoding of DH private key: " + ex.toString());
			}
		} else {
			// Any other requested class is refused, including PKCS11KeySpec, which this method
			// never produces.
			throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either "
				+ "DHPublicKeySpec, DHPrivateKeySpec, X509EncodedKeySpec or PKCS8EncodedKeySpec.");
		}

		return keySpec;
	} // pkcs11GetKeySpec


	/**
	 * All three presence checks run before any sensitivity check. So a key that lacks its base but
	 * has a sensitive prime reports the missing base as an IAIKPkcs11Exception. A sensitive
	 * component raises NonExtractableComponentException instead, so the two exception types
	 * separate an absent component from a protected one.
	 */
	protected void verifyPrivateKeyExtractable(DHPrivateKey keyComponents) {
		Attribute g     = keyComponents.getBase();
		Attribute prime = keyComponents.getPrime();
		Attribute value = keyComponents.getValue();

		if (!g.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a base attribute.");
		if (!prime.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a prime attribute.");
		if (!value.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a value attribute.");

		if (g.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 DH key object's base attribute is sensitive.");
		if (prime.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 DH key object's prime attribute is sensitive.");
		if (value.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 DH key object's value attribute is sensitive.");
	} // verifyPrivateKeyExtractable


	/**
	 * Applies the same checks in the same order as verifyPrivateKeyExtractable, to a public DH key
	 * object; it returns normally only when base, prime and value are all present and none is
	 * sensitive.
	 */
	protected void verifyPublicKeyExtractable(DHPublicKey keyComponents) {
		Attribute g     = keyComponents.getBase();
		Attribute prime = keyComponents.getPrime();
		Attribute value = keyComponents.getValue();

		if (!g.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a base attribute.");
		if (!prime.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a prime attribute.");
		if (!value.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a value attribute.");

		if (g.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 DH key object's base attribute is sensitive.");
		if (prime.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 DH key object's prime attribute is sensitive.");
		if (value.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 DH key object's value attribute is sensitive.");
	} // verifyPublicKeyExtractable

}
