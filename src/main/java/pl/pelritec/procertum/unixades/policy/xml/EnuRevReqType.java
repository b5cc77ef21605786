/*
 * Revocation-check choices bound by their exact XML text, so a document must say, for example,
 * ocspCheck rather than the constant name OCSPCHECK.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** Revocation check required for a certificate. */
@XmlType(name = "EnuRevReqType")
@XmlEnum
public enum EnuRevReqType {
	@XmlEnumValue("clrCheck") CLRCHECK,
	@XmlEnumValue("ocspCheck") OCSPCHECK,
	@XmlEnumValue("bothCheck") BOTHCHECK,
	@XmlEnumValue("eitherCheck") EITHERCHECK,
	@XmlEnumValue("noCheck") NOCHECK,
	@XmlEnumValue("other") OTHER
}
