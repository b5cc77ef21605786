/*
 * Lists the CAdES forms a signature can reach, each paired with an ordering level and a numeric
 * code. Every format query is routed to SignatureFormatChecker. A query starts either from a raw
 * signature stream plus a signer index or from an already parsed signer object.
 */
package pl.pelritec.procertum.signing;

import iaik.asn1.ObjectID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public enum SignatureFormat {
    /**
     * Several forms share a level, such as ES_X_TYPE_1 and ES_X_TYPE_2 at level 4, so only the
     * code tells them apart.
     */
    ES(1, 513),
    ES_T(2, 515),
    ES_C(3, 527),
    ES_X_TYPE_1(4, 655),
    ES_X_TYPE_2(4, 591),
    ES_X_LONG(5, 575),
    ES_X_LONG_TYPE_1(5, 703),
    ES_X_LONG_TYPE_2(5, 639),
    ES_A(6, 819);
    
    private int code;
    private int level = 0;

    SignatureFormat(int level, int code) {
        this.level = level;
        this.code = code;
    }

    public int getLevel() {
        return this.level;
    }

    int getCode() {
        return this.code;
    }

    public boolean isAtLeast(InputStream signature, int signerIndex) throws IOException, SignatureException2 {
        return SignatureFormatChecker.isFormatSatisfiedFromStream(signature, signerIndex, this);
    }

    public boolean isAtMost(InputStream signature, int signerIndex) throws IOException, SignatureException2 {
        return SignatureFormatChecker.isHighestFormatFromStream(signature, signerIndex, this);
    }

    public boolean isAtMost(Object signer) throws SignatureException2 {
        return SignatureFormatChecker.isHighestFormat(signer, this);
    }

    public static Set<SignatureFormat> getFormats(InputStream signature, int signerIndex) throws IOException, SignatureException2 {
        return SignatureFormatChecker.getSatisfiedFormats(signature, signerIndex);
    }

    static Set<SignatureFormat> formatsOf(Object signer) throws SignatureException2 {
        return SignatureFormatChecker.getSatisfiedFormatsOf(signer);
    }

    /**
     * Parses without a document, so an explicit signature gets empty content. It throws
     * IllegalArgumentException unless there is exactly one SignerInfo and that SignerInfo carries
     * no countersignature attribute.
     */
    public static Set<SignatureFormat> getFormatsOfSingleSignature(InputStream signatureInputStream) throws IOException, SignatureException2 {
        SignedDataStream signedDataStream = CadesUtils.inputStream2SignedDataStream(signatureInputStream, null);
        SignerInfo[] signerInfos = signedDataStream.getSignerInfos();
        if (signerInfos.length != 1) {
            throw new IllegalArgumentException("Funkcja przyjmuje tylko pojedyńczy podpis");
        }
        SignerInfo signerInfo = signerInfos[0];
        if (null != signerInfo.getUnsignedAttribute(ObjectID.countersignature)) {
            throw new IllegalArgumentException("Przekazany podpis nie może mić kontrasygnat");
        }
        return formatsOf(signerInfo);
    }
}
