/*
 * Exercises RFC 3161 time-stamp requests and responses, and CMS SignedData streams, from the iaik
 * packages, with Bouncy Castle as the other side of each exchange. A self-signed RSA certificate
 * with a critical timeStamping extended key usage is built once before all tests and shared
 * through static fields. One test has Bouncy Castle answer an IAIK-encoded request and then
 * decodes and verifies the answer. One checks the DER form of a request without certReq. One has
 * Bouncy Castle parse and verify SignedData written by the IAIK classes.
 */
package iaik.tsp;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RFC 3161 request/response and CMS SignedData through the first commit's iaik.tsp and the iaik.cms stand-ins, checked against Bouncy Castle. */
class TimeStampTest {
  static KeyPair keys;
  static java.security.cert.X509Certificate cert;

  @BeforeAll
  static void tsaCertificate() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    keys = g.generateKeyPair();
    X500Name name = new X500Name("CN=Test TSA");
    // Issuer and subject are the same name, so the certificate is self-signed. Validity starts a
    // minute in the past so small clock differences cannot make it not yet valid, and it ends
    // 86400000 ms, one day, ahead.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7), new Date(System.currentTimeMillis() - 60000),
        new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
    // RFC 3161 requires a TSA certificate's extended key usage to be critical and to name
    // timeStamping. verifyTimeStampToken below checks this usage.
    b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }

  @Test
  void requestAnsweredByBouncyCastleDecodesAndChecksImprint() throws Exception {
    byte[] data = "document to stamp".getBytes(StandardCharsets.UTF_8);
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
    TimeStampReq req = new TimeStampReq(new MessageImprint(AlgorithmID.sha256, hash));
    req.setNonce(BigInteger.valueOf(42));
    req.setCertReq(true);

    // Bouncy Castle parses the IAIK DER encoding. Matching imprint digests show that the request
    // carries the hash unchanged.
    TimeStampRequest bcReq = new TimeStampRequest(req.getEncoded());
    assertArrayEquals(hash, bcReq.getMessageImprintDigest());
    // The SHA-1 digest calculator is used for the signing-certificate identifier in Bouncy
    // Castle's token. The token itself is still signed with SHA256withRSA.
    TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), cert),
        new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build().get(
            new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
        new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4"));
    // Bouncy Castle includes the certificate only when the request set certReq, which this one
    // did. That is how verifyTimeStampToken finds the TSA certificate inside the token.
    tg.addCertificates(new JcaCertStore(java.util.List.of(cert)));
    // TSPAlgorithms.ALLOWED admits the SHA-256 imprint. The response gets serial number 1 and the
    // current time.
    byte[] answer = new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED).generate(bcReq, BigInteger.ONE, new Date()).getEncoded();

    TimeStampResp resp = new TimeStampResp(answer);
    TimeStampToken token = resp.getTimeStampToken();
    TSTInfo info = token.getTSTInfo();
    // The nonce 42 set on the IAIK request must come back unchanged through Bouncy Castle's
    // response.
    assertEquals(BigInteger.valueOf(42), info.getNonce());
    assertEquals(new MessageImprint(AlgorithmID.sha256, hash), info.getMessageImprint());
    byte[] wrong = MessageDigest.getInstance("SHA-256").digest("another document".getBytes(StandardCharsets.UTF_8));
    // Same algorithm, different digest bytes: this shows that MessageImprint equality depends on
    // the digest and not only on the algorithm.
    assertNotEquals(new MessageImprint(AlgorithmID.sha256, wrong), info.getMessageImprint());
    token.verifyTimeStampToken(); // TSA certificate taken from the token; signature and key usage checked
  }

  @Test
  void requestWithoutCertReqLeavesTheDefaultOut() throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest("document to stamp".getBytes(StandardCharsets.UTF_8));
    TimeStampReq req = new TimeStampReq(new MessageImprint(AlgorithmID.sha256, hash));
    // certReq BOOLEAN DEFAULT FALSE: DER leaves a false value out
    for (org.bouncycastle.asn1.ASN1Encodable e : org.bouncycastle.asn1.ASN1Sequence.getInstance(req.getEncoded()))
      assertFalse(e instanceof org.bouncycastle.asn1.ASN1Boolean);
    // Decoding the encoding must give false for the absent field, which is its DEFAULT value.
    assertFalse(new TimeStampReq(req.getEncoded()).getCertReq());
  }

  @Test
  void signedDataStreamSignatureVerifiesWithBouncyCastle() throws Exception {
    byte[] content = "signed content".getBytes(StandardCharsets.UTF_8);
    iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
    // IMPLICIT mode carries the content inside the SignedData. That is why Bouncy Castle can read
    // it back through getSignedContent below.
    SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(content), SignedDataStream.IMPLICIT);
    sds.setCertificates(new iaik.x509.X509Certificate[] {iaikCert});
    // The signer is identified by the certificate's issuer and serial number, digests with SHA-256
    // and signs with the matching RSA private key.
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(iaikCert), AlgorithmID.sha256, keys.getPrivate());
    // With any signed attribute present, CMS signs the encoded attribute set rather than the
    // content directly. Bouncy Castle's verify therefore checks that encoding too.
    si.addSignedAttribute(new Attribute(new SigningTime()));
    sds.addSignerInfo(si);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The content is streamed and the signature produced during writeTo, so the bytes in out are
    // complete only after it returns.
    new ContentInfoStream(sds).writeTo(out);

    CMSSignedData bc = new CMSSignedData(out.toByteArray());
    assertArrayEquals(content, (byte[]) bc.getSignedContent().getContent());
    SignerInformation signer = bc.getSignerInfos().getSigners().iterator().next();
    // The Bouncy Castle verifier is built from the same certificate bytes the IAIK signer info
    // refers to.
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert.getEncoded()))));

    SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // verify(0) checks the first signer and returns its certificate, which it finds among the
    // certificates carried in the SignedData.
    assertEquals(iaikCert, parsed.verify(0));
    // Pairing the same signer info with different detached content changes what gets digested.
    // Bouncy Castle reports the message-digest mismatch by throwing rather than returning false,
    // hence assertThrows.
    CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray("other".getBytes(StandardCharsets.UTF_8)), bc.toASN1Structure());
    assertThrows(Exception.class, () -> detached.getSignerInfos().getSigners().iterator().next()
        .verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert.getEncoded()))));
  }
}
