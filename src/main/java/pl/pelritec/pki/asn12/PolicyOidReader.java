/*
 * Extracts the policy identifiers from a certificate's CertificatePolicies extension as a Vector
 * of dotted OID strings, in the order the extension lists them. Every failure or absence leads to
 * null rather than an empty Vector.
 */
package pl.pelritec.pki.asn12;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class PolicyOidReader 
{
        private PolicyOidReader()
        {
        }

        public static Vector getPoliciesOID(X509Certificate certyfikat)
        {
                if (certyfikat == null)
                            throw new NullPointerException("Certificate can't be null object.");

                // The certificate must be an IAIK X509Certificate instance, otherwise this cast
                // throws ClassCastException.
                iaik.x509.X509Certificate x = (iaik.x509.X509Certificate) certyfikat;
                V3Extension extension = null;

                try
                {
                        extension = x.getExtension(CertificatePolicies.oid);
                }
                catch (X509ExtensionInitException ex)
                {
      			 // An extension that cannot be decoded is treated the same as a missing one.
      			 return null;
                }

                if ((extension == null) || (!(extension instanceof CertificatePolicies)))
                {
      			return null;
                }

                CertificatePolicies certificatePolicies = (CertificatePolicies) extension;

                Vector policySet = new Vector();

		PolicyInformation[] policies = certificatePolicies.getPolicyInformation();
			if (policies == null) return(null);
		for (int i = 0; i < policies.length; i++)
                {
                        ObjectID objid = policies[i].getPolicyIdentifier();
			String tmpId = objid.getID();
			// Policies whose identifier yields no ID string are skipped, and if all are skipped
			// the method returns null.
			if (tmpId != null) {
			    policySet.add(tmpId);
			}
                }
		if (policySet.size() >0)
	                return policySet;
		else return null;

	}
}
