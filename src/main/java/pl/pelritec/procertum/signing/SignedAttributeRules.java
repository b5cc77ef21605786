package pl.pelritec.procertum.signing;

import iaik.asn1.ObjectID;
import iaik.smime.ess.SigningCertificateV2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.util.AttributeChecker;

/**
 * Pojemnik na listę ObjectID atrybutów, które mogą występować lub muszą być uwzględnione
 * przy obliczaniu skrótu z podpisu SignerInfo.
 * Zawiera listę domyślnych atrybutów.
 * 
 */
public class SignedAttributeRules extends AttributeChecker<ObjectID> {
	
	/**
	 * Konstruuje obiekt przechowujacy reguły dla atrybutów:<br />
	 * dopuszczalne podpisane i niepodpisane (ale wliczane do podpisu)
	 */
	public SignedAttributeRules() {
		super();
		// The synchronized wrapper makes single calls thread-safe; iterating the set still needs a
		// lock on the set itself.
		supportedSignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
		// Filled at construction, so each instance gets its own sets and changing one does not
		// affect another.
		addSignedAttributes(supportedSignedAttributes);
		
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
		addUnsignedAttributes(supportedUnsignedAttributes);
	}

	/** Poszerza zbiór niepodpisanych atrybutów o atrybuty wymienione w podanym porządku. */
	private static void addUnsignedAttributes(Set<ObjectID> withSet) {
		// A HashSet keeps no order and drops duplicates, so the order of this listing has no
		// effect on checks.
		withSet.addAll(Arrays.asList(new ObjectID[] {
		    	ObjectID.countersignature,
		    	ObjectID.timeStampToken,
		    	OidRegistry.id_aa_ets_archiveTimestamp,
		    	OidRegistry.id_aa_ets_archiveTimestamp2,
		    	OidRegistry.archiveTimestamp3,
		    	OidRegistry.id_aa_ets_certCRLTimestamp,
		    	OidRegistry.id_aa_ets_certificaterefs,
		    	OidRegistry.id_aa_ets_certValues,
		    	OidRegistry.id_aa_ets_escTimeStamp,
		    	OidRegistry.id_aa_ets_revocationRefs,
		    	OidRegistry.id_aa_ets_revocationValues
		    	}));
	}
	
	/** Poszerza zbiór podpisanych atrybutów o atrybuty wymienione w podanym porządku. */
	private static void addSignedAttributes(Set<ObjectID> withSet) {
		// Both ObjectID.signingCertificateV2 and SigningCertificateV2.oid are listed; if the two
		// are equal, the set keeps only one entry.
		withSet.addAll(Arrays.asList(new ObjectID[] {
		    	ObjectID.contentType,
		    	ObjectID.messageDigest,
		    	ObjectID.signingTime,
		    	ObjectID.signingCertificate,
		    	ObjectID.signingCertificateV2,
		    	SigningCertificateV2.oid,
		    	OidRegistry.experimentalIssuerAndSerialNumber,
		    	OidRegistry.signedFilename,
		    	OidRegistry.policyId,
		    	ObjectID.contentHint,
		    	ObjectID.contentIdentifier,
		    	OidRegistry.id_aa_ets_contentTimestamp,
		    	OidRegistry.id_aa_ets_signerLocation,
		    	OidRegistry.id_aa_ets_commitmentType,
		    	OidRegistry.id_aa_ets_signerAttr,
		    	OidRegistry.revocationInfoArchival
		    	}));
	}

}
