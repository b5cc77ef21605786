// Stand-in for IAIK's iaik.asn1.ASN1Type: called members only, written from the callers.
package iaik.asn1;

public interface ASN1Type {
  void decode(ASN1Object obj) throws CodingException;

  ASN1Object toASN1Object() throws CodingException;
}
