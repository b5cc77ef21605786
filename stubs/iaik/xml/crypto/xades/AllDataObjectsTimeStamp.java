// Stand-in for IAIK's iaik.xml.crypto.xades.AllDataObjectsTimeStamp (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

public interface AllDataObjectsTimeStamp extends XAdESTimeStamp {
}
