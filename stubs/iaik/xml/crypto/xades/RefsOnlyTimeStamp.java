// Stand-in for IAIK's iaik.xml.crypto.xades.RefsOnlyTimeStamp (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

public interface RefsOnlyTimeStamp extends XAdESTimeStamp, UnsignedSignatureProperty {
}
