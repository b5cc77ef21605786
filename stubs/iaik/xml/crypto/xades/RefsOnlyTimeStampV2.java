// Stand-in for IAIK's iaik.xml.crypto.xades.RefsOnlyTimeStampV2 (XAdES, ETSI TS 101 903): called members only, written from the callers.
package iaik.xml.crypto.xades;

public interface RefsOnlyTimeStampV2 extends RefsOnlyTimeStamp {
}
