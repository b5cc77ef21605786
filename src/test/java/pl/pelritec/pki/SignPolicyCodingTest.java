/*
 * Round-trips signature-policy ASN.1 structures through DER with the project's classes. Each test
 * builds or hand-assembles a structure, encodes it and decodes the bytes. It then compares the
 * decoded fields and checks that re-encoding gives the same bytes. Helpers build a commitment type
 * and a full SignPolicyHash. Further tests cover stream decoding of a revocation requirement,
 * refusal of truncated or inconsistent DER, DeltaTime arithmetic and comparison, and
 * GeneralSubtree with its DEFAULT minimum left out.
 */
package pl.pelritec.pki;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import pl.pelritec.pki.cms.directory.DirectoryString;
import pl.pelritec.pki.commitment.CommitmentRule;
import pl.pelritec.pki.commitment.CommitmentRules;
import pl.pelritec.pki.commitment.CommitmentType;
import pl.pelritec.pki.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.constraints.GeneralSubtree;
import pl.pelritec.pki.revocation.RevocationCheckMode;
import pl.pelritec.pki.revocation.RevocationRequirement;
import pl.pelritec.pki.signpolext.SignPolExtensions;
import pl.pelritec.pki.signpolicy.SignPolicy;
import pl.pelritec.pki.signpolicy.SignPolicyHash;
import pl.pelritec.pki.signpolicy.SignatureValidationPolicy;
import pl.pelritec.pki.signpolicy.SigningPeriod;
import pl.pelritec.pki.timestamp.DeltaTime;

/** DER coding of the signature-policy structures (ETSI TR 102 272) through the project's classes. */
class SignPolicyCodingTest {

  private static final ObjectID PROOF_OF_ORIGIN = new ObjectID("1.2.840.113549.1.9.16.6.1");

  private static CommitmentType commitmentType() {
    CommitmentType type = new CommitmentType(PROOF_OF_ORIGIN);
    // The two DirectoryString choices differ, UTF8String here and BMPString below; the round-trip
    // test checks that the BMPString choice survives decoding.
    type.setFieldOfApplication(new DirectoryString(new UTF8String("e-faktura")));
    type.setSemantics(new DirectoryString(new BMPString("Proof of origin")));
    return type;
  }

  private static SignPolicyHash policyHash() {
    SelectedCommitmentTypes types = new SelectedCommitmentTypes();
    types.addRecognizedComitmentType(commitmentType());
    // The selection holds two choices, the recognised commitment type and an EMPTY entry.
    types.addEMPTY();
    CommitmentRules rules = new CommitmentRules();
    rules.addCommitmentRule(new CommitmentRule(types));

    SigningPeriod period = new SigningPeriod(new GeneralizedTime("20240101000000Z"));
    // notAfter is optional in SigningPeriod; setting it lets the round trip check that it is read
    // back.
    period.setNotAfter(new GeneralizedTime("20341231235959Z"));
    SignatureValidationPolicy validation =
        new SignatureValidationPolicy(period, new pl.pelritec.pki.signpolicy2.SignPolicy(), rules);

    GeneralNames issuer = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://policy.example.pl/"));
    SignPolicy info = new SignPolicy(new ObjectID("1.2.616.1.113527.2.4.1.1"), new GeneralizedTime("20240101120000Z"),
        issuer, new DirectoryString(new PrintableString("Test signature policy")), validation);

    // A clone is passed so nothing SignPolicyHash does to its AlgorithmID can reach the shared
    // AlgorithmID.sha256 object.
    SignPolicyHash hash = new SignPolicyHash((AlgorithmID) AlgorithmID.sha256.clone(), info);
    // 32 bytes is the SHA-256 output length. The filled value is only compared after decoding,
    // never recomputed.
    byte[] digest = new byte[32];
    Arrays.fill(digest, (byte) 0x5a);
    hash.setSignPolicyHash(digest);
    return hash;
  }

  @Test
  void signPolicyHashRoundTrips() throws Exception {
    SignPolicyHash original = policyHash();
    byte[] der = original.getEncoded();
    // 0x30 is the DER tag of a constructed SEQUENCE. The mask is needed because Java bytes are
    // signed.
    assertEquals(0x30, der[0] & 0xff, "a DER SEQUENCE");

    SignPolicyHash decoded = new SignPolicyHash(DerCoder.decode(der));
    // Identical re-encoded bytes show that decoding kept every field, optional ones and string
    // choices included.
    assertArrayEquals(der, decoded.getEncoded());
    assertEquals(AlgorithmID.sha256, decoded.getSignPolicyHashAlg());
    assertArrayEquals(original.getSignPolicyHash(), decoded.getSignPolicyHash());

    SignPolicy info = decoded.getSignPolicyInfo();
    assertEquals("1.2.616.1.113527.2.4.1.1", info.getSignPolicyIdentifier().getID());
    assertEquals("20240101120000Z", info.getDateOfIssue().getValue());
    // getNames returns an Enumeration, and its first element is the only name added in policyHash.
    GeneralName issuer = info.getPolicyIssuerName().getNames().nextElement();
    assertEquals(GeneralName.uniformResourceIdentifier, issuer.getType());
    assertEquals("http://policy.example.pl/", issuer.getName());
    SigningPeriod period = info.getSignatureValidationPolicy().getSigningPeriod();
    assertEquals("20341231235959Z", period.getNotAfter().getValue());
    // policyHash adds exactly one CommitmentRule.
    assertEquals(1, info.getSignatureValidationPolicy().getCommitmentRules().getCommitmentRules().size());
  }

  @Test
  void commitmentTypeRoundTrips() throws Exception {
    CommitmentType original = commitmentType();
    byte[] der = original.getEncoded();

    CommitmentType decoded = new CommitmentType(DerCoder.decode(der));
    assertEquals(PROOF_OF_ORIGIN, decoded.getIdentifier());
    assertEquals("e-faktura", decoded.getFieldOfApplication().getDirectoryString().toString());
    assertTrue(decoded.getSemantics().getDirectoryString() instanceof BMPString);
    assertEquals("Proof of origin", decoded.getSemantics().getDirectoryString().toString());
    assertArrayEquals(der, decoded.getEncoded());
  }

  @Test
  void revocationRequirementRoundTripsThroughStream() throws Exception {
    SignPolExtensions extensions = new SignPolExtensions();
    extensions.addSignPolExtn(new ObjectID("1.2.616.1.113527.2.4.9"), new byte[] {1, 2, 3});
    RevocationRequirement original = new RevocationRequirement(RevocationCheckMode.BOTHCHECK, extensions);
    byte[] der = original.getEncoded();

    // decode must overwrite the NOCHECK given to the constructor, so the assertion below sees the
    // decoded value and not a leftover.
    RevocationRequirement decoded = new RevocationRequirement(RevocationCheckMode.NOCHECK);
    // This path reads from an InputStream instead of a decoded ASN.1 object.
    decoded.decode(new ByteArrayInputStream(der));
    assertEquals(RevocationCheckMode.BOTHCHECK, decoded.getEnuRevReqValue());
    assertArrayEquals(new byte[] {1, 2, 3}, decoded.getExRevReq().getSignPolExtns().get(0).getExtnValue());
    assertArrayEquals(der, decoded.getEncoded());
  }

  @Test
  void malformedDerIsRefused() {
    byte[] der = policyHash().getEncoded();
    // Cutting the last five bytes leaves the outer length claiming more bytes than remain.
    byte[] truncated = Arrays.copyOf(der, der.length - 5);
    assertThrows(CodingException.class, () -> DerCoder.decode(truncated));
    // a SEQUENCE whose INTEGER claims more content than the SEQUENCE holds
    byte[] inconsistent = {0x30, 0x03, 0x02, 0x05, 0x01};
    // The decoder must report this as CodingException rather than read past the SEQUENCE or fail
    // with some other exception type.
    assertThrows(CodingException.class,
        () -> new RevocationRequirement(RevocationCheckMode.NOCHECK).decode(new ByteArrayInputStream(inconsistent)));
  }

  @Test
  void deltaTimeArithmeticKeepsWholeDays() {
    // Arguments are days, hours, minutes, seconds, in the same order assertDelta checks.
    assertDelta(DeltaTime.makeDelta(1, 2, 3, 4), 1, 2, 3, 4);
    DeltaTime threeDays = new DeltaTime(BigInteger.valueOf(3), BigInteger.ONE, BigInteger.ZERO, BigInteger.ZERO);
    // Three days and one hour is already whole, so copying it must keep the values as they are.
    assertDelta(DeltaTime.makeDelta(threeDays), 3, 1, 0, 0);
    // 20 h + 5 h = 25 h, which carries 1 day and leaves 1 h; with the two given days that gives 3
    // days and 1 hour.
    assertDelta(DeltaTime.add(DeltaTime.makeDelta(1, 20, 0, 0), DeltaTime.makeDelta(1, 5, 0, 0)), 3, 1, 0, 0);
  }

  @Test
  void generalSubtreeWithTheDefaultMinimumOmittedDecodesAndReencodesUnchanged() throws Exception {
    GeneralName base = new GeneralName(GeneralName.dNSName, "example.pl");
    SEQUENCE baseOnly = new SEQUENCE();
    baseOnly.addComponent(base.toASN1Object());
    byte[] der = DerCoder.encode(baseOnly);
    // With the minimum omitted, the DEFAULT 0 must be reported. Re-encoding must also leave it out
    // to give the same bytes.
    GeneralSubtree decoded = new GeneralSubtree(DerCoder.decode(der));
    assertEquals(BigInteger.ZERO, decoded.getMinimum());
    assertArrayEquals(der, decoded.getEncoded());

    SEQUENCE withMaximum = new SEQUENCE();
    withMaximum.addComponent(base.toASN1Object());
    // The maximum is given as context tag [1] with value 2, and the minimum is still absent.
    withMaximum.addComponent(new CON_SPEC(1, new INTEGER(2), false));
    der = DerCoder.encode(withMaximum);
    decoded = new GeneralSubtree(DerCoder.decode(der));
    assertEquals(BigInteger.ZERO, decoded.getMinimum());
    assertEquals(BigInteger.valueOf(2), decoded.getMaximum());
    assertArrayEquals(der, decoded.getEncoded());
  }

  @Test
  void decodedDeltaTimeComparesByTotalDurationAndReencodesUnchanged() throws Exception {
    // two days given as 48 hours: seconds, minutes, hours, days
    SEQUENCE twoDays = new SEQUENCE();
    twoDays.addComponent(new INTEGER(0));
    twoDays.addComponent(new INTEGER(0));
    // 48 hours in the hours field and 0 days.
    twoDays.addComponent(new INTEGER(48));
    twoDays.addComponent(new INTEGER(0));
    byte[] der = DerCoder.encode(twoDays);
    DeltaTime decoded = new DeltaTime(DerCoder.decode(der));
    // 48 hours is 172800 s and 1 day 23 hours is 169200 s, so decoded compares greater (1), and
    // the reversed static compare gives -1.
    assertEquals(1, decoded.compare(DeltaTime.makeDelta(1, 23, 0, 0)));
    assertEquals(-1, DeltaTime.compare(DeltaTime.makeDelta(1, 23, 0, 0), decoded));
    // Re-encoding keeps 48 hours instead of rewriting it as 2 days.
    assertArrayEquals(der, decoded.getEncoded());
  }

  private static void assertDelta(DeltaTime delta, int days, int hours, int minutes, int seconds) {
    // All four fields are compared as one list, so a failure shows every field at once.
    assertEquals(List.of(days, hours, minutes, seconds), List.of(delta.getDeltaDays().intValue(),
        delta.getDeltaHours().intValue(), delta.getDeltaMinutes().intValue(), delta.getDeltaSeconds().intValue()));
  }
}
