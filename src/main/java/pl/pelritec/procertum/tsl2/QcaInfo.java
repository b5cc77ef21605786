/*
 * Holds one issuing certificate read from a trust list, together with the policy identifiers found
 * for its service.
 */
package pl.pelritec.procertum.tsl2;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasa przechowuje informację na temat certyfikatów dla których wydawane są certyfikaty kwalifikowane.
 */
public class QcaInfo {
	X509Certificate x509Certificate;
	/**
	 * Starts as an empty list, so the loader can add policies through the getter; setPolicyList
	 * swaps in the caller's list by reference.
	 */
	List<String> policyList = new ArrayList<String>();

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}	

	public List<String> getPolicyList() {
		return policyList;
	}

	public void setPolicyList(List<String> policyList) {
		this.policyList = policyList;
	}	
}
