// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampProcessor (the context property
// "iaik.xml.crypto.xades.timestamp.TimeStampProcessor" callers set): what makes the time-stamp of XAdES properties.
package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

public interface TimeStampProcessor {
  TimeStampToken timeStamp(OctetStreamData data) throws TimeStampTokenException;
}
