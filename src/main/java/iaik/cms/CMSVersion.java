package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;

import java.io.EOFException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * This class represents a version according to CMS/PKCS#7.
 * The allowed version values are between 0 and 5. Any other value
 * passed to the public constructor will produce an
 * <code>IllegalArgumentException</code>.
 */
public class CMSVersion {

  /**
   * The version number this class represents.
   */
  private int version;

  /** The ASN.1 encoded bytes of this version. */
  private byte[] encodedBytes;

  /**
   * Constructs a CMSVersion using an int value.
   * @param v the version number this class represents.
   */
  public CMSVersion(int v) {
    // The 0 to 5 range is enforced only here. Versions read from ASN.1 or from a stream are taken
    // as they are.
    if ( v < 0 || v > 5 ) {
      throw new IllegalArgumentException("Invalid CMS version number: (" + v + ". Must be between 0 and 5!");
    }
    this.version = v;
  } // CMSVersion

  /**
   * Constructs a CMSVersion using a given ASN1Object.
   * @param versionValue ASN1Object containing the version number
   * this class represents.
   * @exception CodingException If input is not an INTEGER.
   */
  CMSVersion(ASN1Object versionValue) throws CodingException {
    readFromASN1(versionValue);
  } // CMSVersion

  /**
   * Constructs a CMSVersion by reading an
   * version number from an input stream.
   * @param in input stream containing a version number
   * DER encoded.
   * @exception DerInputException If an error occurs while reading from in.
   * @exception EOFException If the end of the stream is reached.
   */
  CMSVersion(InputStream in)
    throws DerInputException, EOFException
  {
    this(in, false);
  } // CMSVersion

  /**
   * Constructs a CMSVersion by reading an
   * version number from an input stream.
   * @param in input stream containing a version number
   * DER encoded.
   * @param wrapped If <em>true</em>, the encoded bytes of the version are
   * recorded and retained for encoding.
   * @exception DerInputException If an error occurs while reading from in.
   * @exception EOFException If the end of the stream is reached.
   */
  CMSVersion(InputStream in, boolean wrapped)
    throws DerInputException, EOFException
  {
    readVersion(in, wrapped);
  } // CMSVersion

  /**
   * Clears the cached ASN.1 encoded form.
   * This must be done, if any value has been modified.
   */
  public void clearEncoded() {
    // Only the stored bytes are dropped; the version number is kept.
    encodedBytes = null;
  }

  void readFromASN1(ASN1Object ver)
    throws CodingException
  {
    if (!ver.isA(ASN.INTEGER)) {
      throw new CodingException("Invalid ASN.1 type for version. Must be INTEGER!");
    }
    // intValue keeps only the low 32 bits, so an INTEGER of 2^32 + 1 reads as version 1.
    version = ((BigInteger)ver.getValue()).intValue();
  } // readFromASN1

  /**
   * Reads the version number and optionally ensures that the ASN.1 encoded bytes are retained for encoding
   * purposes.
   * @param in an input stream to read from.
   * @param wrapped a flag specifying whether the bytes read are recorded through an
   * {@link EncodingTrackingStream} and kept as the cached encoding of this version.
   * @throws DerInputException
   * @throws EOFException
   */
  void readVersion(InputStream in, boolean wrapped)
    throws DerInputException, EOFException
  {
    EncodingTrackingStream recorder = null;
    int offset = 0;
    DerInputStream derIn;
    // When the caller's stream is already recording, its DerInputStream is reused and offset marks
    // where the version starts, so only the version's bytes are kept. Otherwise a fresh recorder
    // is wrapped around the input.
    if (wrapped) {
      if (in instanceof EncodingTrackingStream) {
        recorder = (EncodingTrackingStream)in;
        derIn = recorder.getDerInputStream();
        offset = recorder.getOffset();
      } else {
        recorder = new EncodingTrackingStream(in, 10);
        derIn = new DerInputStream(recorder);
      }
    } else {
      // omit traversal if stream is of correct type
      derIn = (in instanceof DerInputStream) ?
      (DerInputStream)in : new DerInputStream(in);
    }
    // Same 32-bit truncation as in readFromASN1, and no range check.
    version = derIn.readInteger().intValue();
    if (recorder != null) {
      encodedBytes = recorder.getRecordedBytes(offset);
    }
  }

  /**
   * Returns the DER encoded form of this Version.
   * @return the encoded form of this version.
   */
  public byte[] getEncoded() {
    // The stored bytes, when present, are returned as they are, even if they differ from a fresh
    // encoding of the version number.
    return (encodedBytes == null) ? DerCoder.encode(toASN1Object()) : encodedBytes;
  } // getEncoded

  /**
   * Returns the version number this class represents.
   * @return the version number this class represents.
   */
  public int getVersion() {
    return version;
  } // getVersion

  /**
   * Returns this version as ASN1Object.
   * @return this version as ASN1Object.
   */
  public ASN1Object toASN1Object() {
    ASN1Object result = null;
    if (encodedBytes != null) {
      // If the stored bytes yield no object, the INTEGER is rebuilt from the version number.
      result = Utils.decodeASN1(encodedBytes, null);
    }

    if (result == null) {
      result = new INTEGER(version);
    }

    return result;
  } // toASN1Object

  /**
   * Returns a string containing information about
   * the contents of this version.
   * @return A string representation of the contents of this version.
   */
  public String toString() {
    return String.valueOf(version);
  } // toString

} // CMSVersion
