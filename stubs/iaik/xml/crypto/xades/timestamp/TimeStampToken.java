// Stand-in for IAIK's iaik.xml.crypto.xades.timestamp.TimeStampToken: called members only, written from the callers;
// a time-stamp token inside a XAdES time-stamp property.
package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {
  X509Certificate getTSACertificate();

  Date getTime();
}
