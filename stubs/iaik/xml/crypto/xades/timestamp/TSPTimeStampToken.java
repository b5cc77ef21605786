// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TSPTimeStampToken: called members only, written from the
// callers; an RFC 3161 time-stamp token (its DER encoding goes into EncapsulatedTimeStamp).
package iaik.xml.crypto.xades.timestamp;

public interface TSPTimeStampToken extends TimeStampToken {
  byte[] getDEREncoded() throws TimeStampTokenException;
}
