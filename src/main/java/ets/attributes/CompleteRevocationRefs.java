package ets.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class represents the CompleteRevocationRefs attribute.
 * The CompleteRevocationRefs object is an unsigned property that qualifies the signature to provide
 * a mechanism to check that no references to the values of revocation have been removed.
 *
 *     CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef
 *     CrlOCspRef ::= SEQUENCE {
 *     crlids [0] CRLListID OPTIONAL,
 *     ocspids [1] OcspListID OPTIONAL,
 *     otherRev [2] OtherRevRefs OPTIONAL,
 *     signature [3] OtherRevRefs OPTIONAL
 *     }
 *
 *     CRLListID ::= SEQUENCE {
 *     crls SEQUENCE OF CrlValidatedID
 *     }
 *
 *     OCSPListID ::= SEQUENCE {
 *     ocspResponses SEQUENCE OF OcspResponsesID
 *     }
 *
 *     CrlValidatedID ::= SEQUENCE {
 *     crlRef H_CRLRef,
 *     crlBasicIdentifier KeyIdentifier OPTIONAL
 *     }
 *
 *     H_CRLRef ::= SEQUENCE {
 *     hashAlgorithm AlgorithmIdentifier,
 *     hashValue HashValue OPTIONAL
 *     }
 *
 *     CrlHash ::= HashValue
 *
 *     OCSPResponsesID ::= SEQUENCE {
 *     ocspIdentifier OCSPIdentifier,
 *     ocspRepHash HashValue OPTIONAL
 *     }
 *
 *     OcspIdentifier ::= SEQUENCE {
 *     ResponderID ResponderID,
 *     ProducedAt GeneralizedTime
 *     }
 *
 *     OtherRevRefs ::=  SEQUENCE {
 *          otherRevRefType RevRefOtherType,
 *          OtherRevRefValues…
 *  }
 *
 *
 */

@SuppressWarnings("serial")
public class CompleteRevocationRefs implements ASN1Type {

    public final static ObjectID CompleteRevocationRefsID = new ObjectID("1.2.840.113549.1.9.16.2.22");

    /**
     * crlCollections and ocspCollections feed toASN1Object and are set only by the encoding
     * constructors; when both are null, crlRefs and ocspRefs are encoded instead.
     * crlRefs and ocspRefs are filled only by decode. Each pair is null when the
     * object was built the other way.
     */
    private List<Collection<X509CRL>> crlCollections;
    private List<Collection<OCSPResponse>> ocspCollections;

    private List<Collection<CrlIdentifier>> crlRefs;
    private List<Collection<OcspIdentifier>> ocspRefs;


    /**
     * Constructs an empty CompleteRevocationRefs object.
     */
    public CompleteRevocationRefs() {
    }

    /**
     * Constructs a CompleteRevocationRefs object from an ASN.1 structure
     * @param o The ASN.1 structure
     */
    public CompleteRevocationRefs(ASN1Object o) {
        decode(o);
    }

    /**
     * Constructs a CompleteRevocationRefs from a vector of CRLs and a vector of OCSP responses.
     * @param crls the vector of CRLs to include in the encoded structure.
     * @param ocspResponses the vector of OCSP responses.
     */
    public CompleteRevocationRefs(Vector crls, Vector ocspResponses) {
        // The Vector form builds a single CrlOcspRef. Elements are not checked here: CRL entries
        // must be X509CRL, and OCSP entries must be OCSPResponse or BasicOCSPResponse, otherwise
        // encoding fails with a CodingException.
        crlCollections = new ArrayList<Collection<X509CRL>>();
        ocspCollections = new ArrayList<Collection<OCSPResponse>>();
        crlCollections.add(crls);
        ocspCollections.add(ocspResponses);
    }

    /**
     * Constructs a CompleteRevocationRefs from a list of CRL collections and a list of OCSP response collections.
     * @param crls the CRL collections to include in the encoded structure.
     * @param ocspResponses the OCSP response collections.
     */
    public CompleteRevocationRefs(List<Collection<X509CRL>> crls, List<Collection<OCSPResponse>> ocspResponses) {
        // The lists are kept as passed. The i-th collection of each list together forms the i-th
        // CrlOcspRef.
        crlCollections = crls;
        ocspCollections = ocspResponses;
    }
    /**
     * Replaces any earlier decoded references. For every CrlOcspRef, one collection (possibly
     * empty) is added to each list, so index i of crlRefs and ocspRefs always describes the same
     * entry.
     */
    public void decode(ASN1Object asn1Object) {
        crlRefs = new ArrayList<Collection<CrlIdentifier>>();
        ocspRefs = new ArrayList<Collection<OcspIdentifier>>();


        SEQUENCE sequence = (SEQUENCE) asn1Object;
        ASN1Object obj;

        for (int i = 0; i < sequence.countComponents(); i++) {
            Collection<CrlIdentifier> crls = new ArrayList<CrlIdentifier>();
            Collection<OcspIdentifier> ocsps = new ArrayList<OcspIdentifier>();

            SEQUENCE refs = (SEQUENCE) sequence.getComponentAt(i);

            // j is the index of the next unread element. crlids [0] is only looked for first; if
            // it is absent, j stays 0 and the same element is tested for ocspids [1]. otherRev [2]
            // and signature [3] are not read.
            int j = 0;
            if (j < refs.countComponents()) {
                obj = refs.getComponentAt(j);
                if (obj instanceof CON_SPEC) {
                    CON_SPEC crlSpec = (CON_SPEC) obj;

                    if (crlSpec.getAsnType().getTag() == 0) {
                        //  crlIDs
                        SEQUENCE crlSeq = (SEQUENCE)((SEQUENCE) crlSpec.getComponentAt(0)).getComponentAt(0);
                        // crlSeq is the SEQUENCE OF CrlValidatedID, reached through the explicit
                        // [0] content and the CRLListID SEQUENCE around it.
                        for (int k = 0; k < crlSeq.countComponents(); k++) {
                            crls.add(new CrlIdentifier(crlSeq.getComponentAt(k)));
                        }
                        j++;
                    }
                }
            }
            if (j < refs.countComponents()) {
                obj = refs.getComponentAt(j);
                if (obj instanceof CON_SPEC) {
                    CON_SPEC ocspSpec = (CON_SPEC) obj;

                    if (ocspSpec.getAsnType().getTag() == 1) {
                        //  ocspids
                        SEQUENCE ocspSeq = (SEQUENCE)((SEQUENCE) ocspSpec.getComponentAt(0)).getComponentAt(0);
                        // Same two levels of unwrapping as for crlids: the [1] content, then
                        // OCSPListID, then the SEQUENCE OF entries.
                        for (int k = 0; k < ocspSeq.countComponents(); k++) {
                            ocsps.add(new OcspIdentifier(ocspSeq.getComponentAt(k)));
                        }
                        j++;
                    }
                }
            }
            this.crlRefs.add(crls);
            this.ocspRefs.add(ocsps);
        }
    }

    /**
     * This method returns the CompleteRevocationRefs as ASN.1 structure.
     * @return the ASN.1 structure representing the CompleteRevocationRefs.
     * @throws iaik.asn1.CodingException
     */
    public ASN1Object toASN1Object() {
        try {
            if (crlCollections == null && ocspCollections == null) {
                return refsToASN1Object();
            }
            SEQUENCE sequence = new SEQUENCE();
            Iterator<Collection<X509CRL>> crlCollectionIterator = crlCollections.iterator();
            Iterator ocspCollectionIterator = ocspCollections.iterator();
            // Pairs are taken until either list runs out. For example, three CRL collections and
            // two OCSP collections give two CrlOcspRef entries, and the third CRL collection is
            // not encoded.
            while (crlCollectionIterator.hasNext() && ocspCollectionIterator.hasNext()) {
                Collection<X509CRL> crls = crlCollectionIterator.next();
                Iterator<X509CRL> crlIterator;
                // Typed as a CRL collection only for the cast. Its elements are tested as OCSP
                // types below.
                Collection<X509CRL> ocsps = (Collection<X509CRL>) ocspCollectionIterator.next();
                Iterator ocspIterator;
                SEQUENCE refs = new SEQUENCE();
                SEQUENCE crlIdSequence, ocspIdSequence;

                SEQUENCE crlIDs, ocspIDs;
                if (crls != null) {
                    crlIDs = new SEQUENCE();
                    crlIdSequence = new SEQUENCE();
                    crlIterator = crls.iterator();
                    while (crlIterator.hasNext()) {
                        X509CRL crl = crlIterator.next();
                        crlIdSequence.addComponent(new CrlIdentifier(crl).toASN1Object());
                    }
                    // An empty or null collection leaves the optional [0] field out rather than
                    // writing an empty list.
                    if (crlIdSequence.countComponents() > 0) {
                        crlIDs.addComponent(crlIdSequence);
                        refs.addComponent(new CON_SPEC(0, crlIDs));
                    }
                }
                if (ocsps != null) {
                    ocspIDs = new SEQUENCE();
                    ocspIdSequence = new SEQUENCE();
                    ocspIterator = ocsps.iterator();
                    while (ocspIterator.hasNext()) {
                        Object currentOCSP = ocspIterator.next();
                        if (currentOCSP instanceof OCSPResponse) {
                            OCSPResponse ocsp = (OCSPResponse) currentOCSP;
                            ocspIdSequence.addComponent(new OcspIdentifier(ocsp).toASN1Object());
                        } else {
                            // Anything that is not an OCSPResponse is cast to BasicOCSPResponse.
                            // Other types throw ClassCastException, which the catch below turns
                            // into a CodingException.
                            BasicOCSPResponse ocsp = (BasicOCSPResponse) currentOCSP;
                            ocspIdSequence.addComponent(new OcspIdentifier(ocsp).toASN1Object());
                        }
                    }
                    if (ocspIdSequence.countComponents() > 0) {
                        ocspIDs.addComponent(ocspIdSequence);
                        refs.addComponent(new CON_SPEC(1, ocspIDs));
                    }
                }
                // Added even when both fields were left out, so the output keeps one entry per
                // input pair.
                sequence.addComponent(refs);
            }
            return sequence;
        } catch (Exception ex) {
            throw sneakyThrow(new CodingException(ex.getMessage()));
        }
    }

    /**
     * Encodes the references read by decode, or an empty sequence if there are none.
     */
    private SEQUENCE refsToASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        for (int i = 0; crlRefs != null && i < crlRefs.size(); i++) {
            SEQUENCE refs = new SEQUENCE();
            SEQUENCE crlIDs = new SEQUENCE();
            SEQUENCE crlIdSequence = new SEQUENCE();
            for (CrlIdentifier crlId : crlRefs.get(i)) {
                crlIdSequence.addComponent(crlId.toASN1Object());
            }
            if (crlIdSequence.countComponents() > 0) {
                crlIDs.addComponent(crlIdSequence);
                refs.addComponent(new CON_SPEC(0, crlIDs));
            }
            SEQUENCE ocspIDs = new SEQUENCE();
            SEQUENCE ocspIdSequence = new SEQUENCE();
            for (OcspIdentifier ocspId : ocspRefs.get(i)) {
                ocspIdSequence.addComponent(ocspId.toASN1Object());
            }
            if (ocspIdSequence.countComponents() > 0) {
                ocspIDs.addComponent(ocspIdSequence);
                refs.addComponent(new CON_SPEC(1, ocspIDs));
            }
            sequence.addComponent(refs);
        }
        return sequence;
    }

    /**
     * Null unless decode has run.
     */
    public List<Collection<CrlIdentifier>> getCRLRefs() {
        return crlRefs;
    }

    public List<Collection<OcspIdentifier>> getOCSPRefs() {
        return ocspRefs;
    }

    /**
     * Throws the passed exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
