/*
 * Reads the certificate extension registered under the ApplicationPolicies object identifier. init
 * stores the decoded SEQUENCE, toASN1Object hands that same SEQUENCE back, and
 * getApplicationPolicies and toString read policy identifiers from it, so init must run before
 * either.
 */
package pl.pelritec.procertum.verification.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

public class ApplicationPoliciesExtension extends V3Extension {

    public final static ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.10", "ApplicationPolicies");
    private SEQUENCE policySequence;

    @Override
    public ASN1Object toASN1Object() {
        return policySequence;
    }

    @Override
    public void init(ASN1Object asn1Object) {
        policySequence = (SEQUENCE)asn1Object;
    }

    @Override
    public int hashCode() {
        // Hashes only the identifier, so every instance has the same hash code.
        return oid.hashCode();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    public ObjectID[] getApplicationPolicies() {
        List<ObjectID> list = new ArrayList<ObjectID>();
        for (int i = 0; i < policySequence.countComponents(); i++) {
            // Each entry is itself a structure whose first component is the policy OID; a sequence
            // of two entries gives an array of two identifiers.
            list.add((ObjectID)policySequence.getComponentAt(i).getComponentAt(0));
        }
        return list.toArray(new ObjectID[] {});
    }

    @Override
    public String toString() {
        try {
            ObjectID[] policies = getApplicationPolicies();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < policies.length; i++) {
                // Prints one policy name per line, each followed by a newline.
                builder.append(policies[i].getName()).append("\n");
            }
            return builder.toString();
        } catch (CodingException e) {
            return e.getMessage();
        }
    }
}
