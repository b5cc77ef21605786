/*
 * Builds a CMS signature with Bouncy Castle whose signed attributes include a signature policy
 * identifier, claimed signer attributes and a signing-certificate reference. The signature is read
 * back with IAIK's SignedData, and the test checks the Polish property list that
 * SignatureAttributesReader makes from the first signer info. The properties are joined into one
 * "name = value" text, so each assertion can search it and print all of it on failure.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import iaik.cms.SignedData;
import iaik.cms.SignerInfo;

/** The signed attributes that the details screen reads itself: an explicit signature policy and claimed signer attributes. */
class SignatureAttributesReaderTest {

	@Test
	void listsThePolicyAndTheClaimedSignerAttributes() throws Exception {
		KeyPair key = TestCertificates.rsa();
		X509Certificate cert = TestCertificates.userCertificate(key.getPublic());
		// A 32-byte policy digest, all zero except its first byte 0xAB; printed in hex it starts
		// "ab 00 00", as checked below.
		byte[] hash = new byte[32];
		hash[0] = (byte) 0xAB;
		// The policy pairs its identifier with a SHA-256 hash and one URI qualifier; both the
		// identifier and the URI must appear in the expected text.
		SignaturePolicyId policy = new SignaturePolicyId(new ASN1ObjectIdentifier("1.2.616.1.113527.2.4.1.2.1"),
				new OtherHashAlgAndValue(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(hash)),
				new SigPolicyQualifiers(new SigPolicyQualifierInfo[] { new SigPolicyQualifierInfo(
						PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String("http://policy.pelritec.test/p.der")) }));
		// SignerAttribute ::= SEQUENCE OF CHOICE { claimedAttributes [0] EXPLICIT SEQUENCE OF Attribute, ... }
		Attribute role = new Attribute(X509ObjectIdentifiers.id_at_name, new DERSet(new DERUTF8String("G\u0142\u00f3wna ksi\u0119gowa")));
		// true makes the [0] tag explicit, as the ASN.1 above requires; it wraps the sequence
		// holding the one claimed attribute.
		DERSequence signerAttr = new DERSequence(new org.bouncycastle.asn1.DERTaggedObject(true, 0, new DERSequence(role)));
		// AttributeTable is built from a Hashtable keyed by attribute type, so each type occurs
		// only once here.
		Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
		attributes.put(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId,
				new DERSet(new SignaturePolicyIdentifier(policy))));
		attributes.put(PKCSObjectIdentifiers.id_aa_ets_signerAttr, new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerAttr, new DERSet(signerAttr)));
		// ESSCertIDv2 built from a hash alone uses its default algorithm, SHA-256, so the
		// certificate's DER encoding is hashed with SHA-256 to match.
		attributes.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(java.security.MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))))));

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// DefaultSignedAttributeTableGenerator keeps the given attributes and adds the ones it
		// generates itself, such as content type and message digest.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		// true encapsulates the content, so the DER output is a complete signed-data structure
		// that IAIK can parse without the document.
		byte[] signature = generator.generate(new CMSProcessableByteArray("Dokument".getBytes()), true).getEncoded();

		// Only one signer was added, so index 0 is that signer.
		SignerInfo signer = new SignedData(new ByteArrayInputStream(signature)).getSignerInfos()[0];
		// The Polish locale selects the labels the assertions below look for.
		List<CertificateProperty> properties = new SignatureAttributesReader().parseCAdESSignedProperties(signer, new Locale("pl"));
		String text = properties.stream().map(p -> p.getPropName() + " = " + p.getExtendedPropValue()).collect(Collectors.joining("\n"));

		assertTrue(text.contains("Identyfikator polityki = ID: 1.2.616.1.113527.2.4.1.2.1"), text);
		assertTrue(text.contains("Skr\u00f3t: ab 00 00") && text.contains("http://policy.pelritec.test/p.der"), text);
		assertTrue(text.contains("Atrybuty podpisuj\u0105cego = [1] ") && text.contains("G\u0142\u00f3wna ksi\u0119gowa"), text);
	}
}
