package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Extension of AlgorithmID (PKCS#7/CMS-specific algorithm IDs and
 * implementation names). In addition constants for some PKCS#7/CMS-specific
 * algorithm IDs are defined.
 *
 */
public class CMSAlgorithmID extends iaik.asn1.structures.AlgorithmID {

  /** name of AES128 algortihm. */
  private static String aesName;

  static{
    // The default name is assigned before the lookup so that it stays in place when
    // getRawImplementationName throws. This block must stay above the constant fields. Static
    // initializers run in textual order, and aes128_CBC, aes128_CCM and aes128_GCM read aesName
    // while they are built. If the block were placed below them, they would be built with a null
    // name.
    aesName = "AES128";
    try {
      // The superclass constant is named in full because the unqualified aes128_CBC is this
      // class's own field, which is still null while this block runs.
      aesName = iaik.asn1.structures.AlgorithmID.aes128_CBC.getRawImplementationName();
    } catch (NoSuchAlgorithmException e) {
      // keep the default name
    }
  }

  // Additional known algorithms:

  /** algorithm identifier that specifies PWRI-KEK key encryption algorithm. */
  public static CMSAlgorithmID pwri_kek =
    new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");

  /** algorithm identifier for AES (fixed 128 bit key size) secret key encryption. */
  public static CMSAlgorithmID aes128_CBC =
    new CMSAlgorithmID("2.16.840.1.101.3.4.1.2",
        "AES128-CBC", aesName + "/CBC/PKCS5Padding");

  /** algorithm identifier for AES (fixed 192 bit key size) secret key encryption. */
  public static CMSAlgorithmID aes192_CBC =
    new CMSAlgorithmID("2.16.840.1.101.3.4.1.22",
        "AES192-CBC", "AES192/CBC/PKCS5Padding");

  /** algorithm identifier for AES (fixed 256 bit key size) secret key encryption. */
  public static CMSAlgorithmID aes256_CBC =
    new CMSAlgorithmID("2.16.840.1.101.3.4.1.42",
        "AES256-CBC", "AES256/CBC/PKCS5Padding");

  /** algorithm identifier for CMS AES specific key encryption. */
  public static CMSAlgorithmID cms_aes128_wrap =
     new CMSAlgorithmID("2.16.840.1.101.3.4.1.5", "CMS-AES128-Wrap", "AESWrapAES");

  /** algorithm identifier for (fixed 192 bit key size) CMS AES specific key encryption. */
  public static CMSAlgorithmID cms_aes192_wrap =
    new CMSAlgorithmID("2.16.840.1.101.3.4.1.25", "CMS-AES192-Wrap", "AES192WrapAES192");

  /** algorithm identifier for (fixed 256 bit key size) CMS AES specific key encryption. */
  public static CMSAlgorithmID cms_aes256_wrap =
    new CMSAlgorithmID("2.16.840.1.101.3.4.1.45", "CMS-AES256-Wrap", "AES256WrapAES256");

  /** algorithm identifier for (fixed 128 bit key size) CMS Camellia specific key encryption. */
  public static CMSAlgorithmID cms_camellia128_wrap =
    new CMSAlgorithmID("1.2.392.200011.61.1.1.3.2", "CMS-Camellia128-Wrap",
        "CamelliaWrapCamellia", false);

  /** algorithm identifier for (fixed 192 bit key size) CMS Camellia specific key encryption. */
  public static CMSAlgorithmID cms_camellia192_wrap =
    new CMSAlgorithmID("1.2.392.200011.61.1.1.3.3", "CMS-Camellia192-Wrap",
        "Camellia192WrapCamellia192", false);

  /** algorithm identifier for (fixed 256 bit key size) CMS Camellia specific key encryption. */
  public static CMSAlgorithmID cms_camellia256_wrap =
    new CMSAlgorithmID("1.2.392.200011.61.1.1.3.4", "CMS-Camellia256-Wrap"
        , "Camellia256WrapCamellia256", false);

  /** algorithm identifier for ZLIB compression algorithm. */
  public static CMSAlgorithmID zlib_compress =
    new CMSAlgorithmID("1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  /** algorithm identifier for (fixed 192 bit key size) 3DES HMAC key
   * encryption.
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap =
    new CMSAlgorithmID("1.2.840.113549.1.9.16.3.11",
        "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC", true);

  /** algorithm identifier for (fixed 128 bit key size) AES HMAC key encryption. */
  public static CMSAlgorithmID cms_HMACwithAES_wrap =
    new CMSAlgorithmID("1.2.840.113549.1.9.16.3.12",
        "CMS-HMACwithAES-Wrap", "AESWrapHMAC", true);

  /** algorithm identifier for RSASSA_PSS. */
  public static CMSAlgorithmID rsassaPss =
    new CMSAlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");

  /**
   * ObjectID  identifier for Standard ECDH.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID(
      "1.3.133.16.840.63.0.2", "STD-ECDH", "ECDH"
  );

  /**
   * ObjectID  identifier for CoFactor ECDH.
   */
  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID(
      "1.3.133.16.840.63.0.3", "COFACTOR-ECDH", "ECDHwithCofactor"
  );

  /**
   * ObjectID  identifier for Standard ECDH with SHA256 KDF Scheme.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new CMSAlgorithmID(
      "1.3.132.1.11.1", "STD-ECDH", "ECDH"
  );

  /**
   * ObjectID  identifier for Standard ECDH with SHA384 KDF Scheme.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new CMSAlgorithmID(
        "1.3.132.1.11.2", "STD-ECDH", "ECDH"
    );

  /** algorithm identifier for SHA224. */
  public static CMSAlgorithmID sha224 =
    new CMSAlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA224");

  /** algorithm identifier for RIPEMD256. */
  static final iaik.asn1.structures.AlgorithmID ripeMd256 =
    new iaik.asn1.structures.AlgorithmID("1.3.36.3.2.3", "RipeMd256", "RIPEMD256");

  /** algorithm identifier for Whirlpool. */
  static final iaik.asn1.structures.AlgorithmID whirlpool =
      new iaik.asn1.structures.AlgorithmID("1.0.10118.3.0.55", "Whirlpool", "Whirlpool");

  /**
   * Algorithm identifier for ECDSA with SHA1.
   */
  public static CMSAlgorithmID ecdsa_With_SHA1 =
      new CMSAlgorithmID("1.2.840.10045.4.1",
          "ecdsaWithSHA1", "SHA1withECDSA", false);

  /**
   * Algorithm identifier for ECDSA with SHA224.
   */
  public static CMSAlgorithmID ecdsa_With_SHA224 =
      new CMSAlgorithmID("1.2.840.10045.4.3.1",
          "ecdsaWithSHA224", "SHA224withECDSA", false);

  /**
   * Algorithm identifier for ECDSA with SHA256.
   */
  public static CMSAlgorithmID ecdsa_With_SHA256 =
      new CMSAlgorithmID("1.2.840.10045.4.3.2",
          "ecdsaWithSHA256", "SHA256withECDSA", false);

  /**
   * Algorithm identifier for ECDSA with SHA384.
   */
  public static CMSAlgorithmID ecdsa_With_SHA384 =
      new CMSAlgorithmID("1.2.840.10045.4.3.3",
          "ecdsaWithSHA384", "SHA384withECDSA", false);

  /**
   * Algorithm identifier for ECDSA with SHA512.
   */
  public static CMSAlgorithmID ecdsa_With_SHA512 = new CMSAlgorithmID(
      "1.2.840.10045.4.3.4", "ecdsaWithSHA512","SHA512withECDSA", false
  );

  /**
   * Algorithm identifier for plain ECDSA with SHA1.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA1 =
      new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.1",
          "ecdsaPlainWithSHA1", "SHA1withECDSAPlain", false);

  /**
   * Algorithm identifier for plain ECDSA with SHA224.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA224 =
      new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.2",
          "ecdsaPlainWithSHA224", "SHA224withECDSAPlain", false);

  /**
   * Algorithm identifier for plain ECDSA with SHA256.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA256 =
      new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.3",
          "ecdsaPlainWithSHA256", "SHA256withECDSAPlain", false);

  /**
   * Algorithm identifier for plain ECDSA with SHA384.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA384 =
      new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.4",
          "ecdsaPlainWithSHA384", "SHA384withECDSAPlain", false);

  /**
   * Algorithm identifier for plain ECDSA with SHA512.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA512 =
      new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.5",
          "ecdsaPlainWithSHA512", "SHA512withECDSAPlain", false);

  /**
   * Algorithm identifier for plain ECDSA with RIPEMD160.
   */
  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160 =
      new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.6",
          "ecdsaPlainWithRIPEMD160", "RIPEMD160withECDSAPlain", false);

  /** algorithm identifier for AES128 CCM. */
  public static CMSAlgorithmID aes128_CCM = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.7",
      "AES128-CCM", aesName + "/CCM/NoPadding");

  /** algorithm identifier for AES192 CCM. */
  public static CMSAlgorithmID aes192_CCM = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES192/CCM/NoPadding");

  /** algorithm identifier for AES256 CCM. */
  public static CMSAlgorithmID aes256_CCM = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES256/CCM/NoPadding");

  /** algorithm identifier for AES128 GCM. */
  public static CMSAlgorithmID aes128_GCM = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.6",
      "AES128-GCM", aesName + "/GCM/NoPadding");

  /** algorithm identifier for AES192 GCM. */
  public static CMSAlgorithmID aes192_GCM = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES192/GCM/NoPadding");

  /** algorithm identifier for AES256 GCM. */
  public static CMSAlgorithmID aes256_GCM = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES256/GCM/NoPadding");

  /** Cached encoded form of this algorithm ID, if any. */
  private byte[] encodedBytes;

  /**
   * Constructs an empty AlgorithmID.
   */
  public CMSAlgorithmID () {
    super();
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID from
   * an ASN.1 structure.
   * @param asn1Object an ASN.1 object.
   */
  public CMSAlgorithmID (ASN1Object asn1Object) {
    super(asn1Object);
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID from DerInputStream.
   * @param derIn a DER encoded input stream.
   * @exception IOException If an input error occurs.
   */
  CMSAlgorithmID (DerInputStream derIn) throws IOException {
    super(derIn);
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID for an algorithm ID.
   * Neither a name nor an implementation
   * name is defined by this constructor.
   * In addition no parameters according to the spec. are present.
   * @param algorithm algorithm id.
   */
  public CMSAlgorithmID (ObjectID algorithm) {
    super(algorithm);
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID for
   * an algorithm ID with implementation dependent parameters.
   * @param algorithm algorithm id.
   * @param parameter additional algorithm parameters. May be <em>null</em>.
   */
  public CMSAlgorithmID (ObjectID algorithm, ASN1Object parameter) {
    super(algorithm, parameter);
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID from
   * its object id and implementation name.
   * The implementation name could be used
   * to specify the algorithm for the java security framework.
   * @param oid algorithm id.
   * @param iName implementation name for this algorithm.
   */
  public CMSAlgorithmID (String oid, String iName) {
    super(oid, iName);
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID from
   * its object id, name and implementation name.
   * The implementation name could be used
   * to specify the algorithm for the java security framework.
   * @param oid algorithm id.
   * @param name name of the algorithm.
   * @param iName implementation name for this algorithm.
   */
  public CMSAlgorithmID (String oid, String name, String iName) {
    // Unlike the four-argument constructor, this one puts the instance into the shared algorithms
    // table under its implementation name. The static constants run this in declaration order, and
    // a later put with the same key replaces the earlier entry. The three ECDH scheme constants
    // all use "ECDH", so the entry left for that key is dhSinglePass_stdDH_sha384kdf_scheme.
    super(oid, name, iName);

    // register algorithm
    iaik.asn1.structures.AlgorithmID.algorithms.put(iName, this);
  } // CMSAlgorithmID

  /**
   * Constructs an AlgorithmID from
   * its object id, name, implementation name and a flag indicating whether
   * an implied NULL parameter is permitted
   * The implementation name could be used
   * to specify the algorithm for the java security framework.
   * @param oid algorithm id.
   * @param name name of the algorithm.
   * @param iName implementation name for this algorithm.
   * @param impliedParameterNULL If <em>true</em> then an implied NULL parameter
   * is permitted.
   */
  public CMSAlgorithmID (String oid, String name, String iName, boolean impliedParameterNULL) {
    // Nothing is put into the algorithms table here, so the constants built with this constructor
    // (the Camellia wraps, the HMAC wraps and the ECDSA variants) are not registered by this
    // class.
    super(oid, name, iName, impliedParameterNULL);
  } // CMSAlgorithmID

  /**
   * Clears the cached encoded representation to enforce re-encoding. This method should be called after
   * changing the underlying algorithm ID object, e.g. after setting a new algorithm parameters object.
   */
  public void clearEncoded() {
    // After this, getEncoded and toASN1Object rebuild the structure from the current algorithm and
    // parameter instead of using the stored bytes.
    encodedBytes = null;
  }

  /**
   * {@inheritDoc}
   * This implementation calls {@link iaik.asn1.structures.AlgorithmID#decode(iaik.asn1.ASN1Object)} and
   * invokes {@link iaik.asn1.structures.AlgorithmID#encodeAbsentParametersAsNull(boolean)} with <em>false</em>
   * if no parameter was present.
   */
  public void decode(ASN1Object asn1Object) {
    super.decode(asn1Object);
    // An input without parameters is marked so that it is re-encoded without one, rather than with
    // a NULL parameter, keeping the re-encoding equal to what was read.
    if (getParameter() == null) {
      encodeAbsentParametersAsNull(false);
    }
  }

  /**
   * Returns the DER encoded form of this algorithm ID, i.e. a SEQUENCE consisting of the algorithm ID and an optional
   * parameter. If a cached encoding has been set, it is returned as it is.
   * @return The encoded form of this algorithm ID.
   */
  public byte[] getEncoded() {
    // The stored array itself is returned, not a copy, and it is not checked against the fields.
    // Every parameter setter in this class clears it first.
    return encodedBytes == null ? DerCoder.encode(toASN1Object()) : encodedBytes;
  }

  /**
   * Decode a CMSAlgorithmID from a DER encoded input stream.
   * @param derIn A DER encoded input stream.
   * @return The decoded CMSAlgorithmID.
   * @exception IOException If an input error occurs.
   */
  static final CMSAlgorithmID decodeAlgorithmID (DerInputStream derIn)
    throws IOException
  {
    // Expects SEQUENCE { OBJECT IDENTIFIER, optional parameter }. The result is built with the
    // ObjectID constructor, so it has no name or implementation name and is not put into the
    // algorithms table.
    DerInputStream derIn2 = derIn.readSequence();

    ObjectID algorithm = derIn2.readObjectID();
    CMSAlgorithmID algorithmID = new CMSAlgorithmID(algorithm);

    try {
      // A nextTag() of -1 means the SEQUENCE holds no further component, so the parameter is
      // absent. That is recorded so that re-encoding leaves it out as well.
      if (derIn2.nextTag() != -1) {
        algorithmID.setParameter(DerCoder.decode(derIn2));
      } else {
        // no parameter present
        algorithmID.encodeAbsentParametersAsNull(false);
      }
    } catch (CodingException ex) {
      // Parameter decoding errors are reported as IOException, the only checked exception this
      // method declares.
      throw new IOException("Error decoding algorithm parameter.");
    }

    // Closes the SEQUENCE opened above, so it has to follow the read of the optional parameter.
    derIn2.readEOC();

    return algorithmID;
  }

  /**
   * Set the algorithm parameters by specifying an AlgorithmParameterSpec object
   * and clears the cached encoding.
   *
   * @param parameterSpec The specification of the parameters to use with this algorithm.
   * @param providerName passed on to the superclass implementation.
   * @see #setAlgorithmParameterSpec(java.security.spec.AlgorithmParameterSpec, String)
   */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec parameterSpec,
                                        String providerName)
  {
    // The stored encoding is cleared only after the superclass call returns, so if that call
    // throws, the previous encoding is kept.
    super.setAlgorithmParameterSpec(parameterSpec, providerName);
    // parameters changed, encoded representation invalid
    clearEncoded();
  }

  /**
   * Set the algorithm parameters by specifying an AlgorithmParameters object.
   * The algorithm is given by this object.
   *
   * @param algParams The parameters to use with this algorithm.
   */
  public void setAlgorithmParameters(AlgorithmParameters algParams) {
    // Same order as in setAlgorithmParameterSpec: update first, then drop the stored encoding.
    super.setAlgorithmParameters(algParams);
    // parameters changed, encoded representation invalid
    clearEncoded();
  }

  /**
   * The bytes are kept without any check. Until clearEncoded or a parameter setter runs,
   * getEncoded and toASN1Object prefer them over the algorithm and parameter fields.
   */
  void setEncoded(byte[] encoded) {
    this.encodedBytes = encoded;
  }

  /**
   * Sets the underlying algorithm parameter to the given ASN1Object.
   * @param parameter the algorithm parameter.
   */
  public void setParameter(ASN1Object parameter) {
    // This is also reached from decodeAlgorithmID, where no stored bytes exist yet, so the clear
    // has no effect there.
    super.setParameter(parameter);
    // parameters changed, encoded representation invalid
    clearEncoded();
  }

  /**
   * Returns this algorithm ID as ASN1Object. If a cached encoding is present and can be decoded,
   * the decoded object is returned; otherwise the superclass implementation is used.
   *
   * @param explicitTagging passed on to the superclass implementation.
   * @return this algorithm ID as ASN1Object.
   */
  public ASN1Object toASN1Object(boolean explicitTagging) {
    ASN1Object result = null;
    if (encodedBytes != null) {
      // If the stored bytes yield no object, the structure is rebuilt from the fields below.
      // explicitTagging only takes effect in that rebuild.
      result = Utils.decodeASN1(encodedBytes, null);
    }

    if (result == null) {
      result = super.toASN1Object(explicitTagging);
    }

    return result;
  }

} // CMSAlgorithmID
