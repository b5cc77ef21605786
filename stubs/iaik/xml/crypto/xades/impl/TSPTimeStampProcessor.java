// Stand-in for IAIK's iaik.xml.crypto.xades.impl.TSPTimeStampProcessor: called members only, written from the callers;
// time-stamps the octets of a XAdES time-stamp property at an RFC 3161 TSA over HTTP (request built with Bouncy
// Castle, SHA-256 imprint); the TSA URL is the system property iaik.xml.crypto.xades.tsa.url. Subclasses may override.
package iaik.xml.crypto.xades.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.xml.crypto.OctetStreamData;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public class TSPTimeStampProcessor implements iaik.xml.crypto.xades.timestamp.TimeStampProcessor {
  public TSPTimeStampProcessor() {
  }

  public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampTokenException {
    String url = System.getProperty("iaik.xml.crypto.xades.tsa.url");
    if (url == null) throw new TimeStampTokenException("No TSA URL (system property iaik.xml.crypto.xades.tsa.url).");
    try {
      byte[] imprint = MessageDigest.getInstance("SHA-256").digest(data.getOctetStream().readAllBytes());
      TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
      gen.setCertReq(true);
      TimeStampRequest req = gen.generate(NISTObjectIdentifiers.id_sha256, imprint, new BigInteger(64, new SecureRandom()));
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/timestamp-query");
      try (OutputStream out = c.getOutputStream()) {
        out.write(req.getEncoded());
      }
      TimeStampResponse resp;
      try (InputStream in = c.getInputStream()) {
        resp = new TimeStampResponse(in);
      }
      resp.validate(req);
      if (resp.getTimeStampToken() == null) throw new TimeStampTokenException("TSA refused: " + resp.getStatusString());
      return new TSPTimeStampTokenImpl(resp.getTimeStampToken().getEncoded());
    } catch (TimeStampTokenException e) {
      throw e;
    } catch (Exception e) {
      throw new TimeStampTokenException(e);
    }
  }
}
