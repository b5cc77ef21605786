/*
 * Maps the eight CSPAssuranceType schema strings to Java constants for XML binding. Each constant
 * holds its full URI string twice: once in its @XmlEnumValue annotation and once in the value
 * field. value() turns a constant into its string and fromValue turns a string back into a
 * constant, so the two round-trip every listed string.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CSPAssuranceType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;simpleType name="CSPAssuranceType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceNone"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceIndependentDocumentReview"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceInternalComplianceAudit"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceSupervisionWithoutComplianceAudit"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceExternalComplianceAudit"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceExternalComplianceAuditCertified"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceSupervisionWithExternalComplianceAudit"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceAccreditationWithExternalComplianceAudit"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CSPAssuranceType")
@XmlEnum
public enum CSPAssuranceType {

    /**
     * Each annotation string must stay identical to the constructor argument beside it. The
     * binding reads the annotation while value() and fromValue read the field, so a mismatch would
     * make them disagree.
     */
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceNone")
    NONE("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceNone"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceIndependentDocumentReview")
    INDEPENDENT_DOCUMENT_REVIEW("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceIndependentDocumentReview"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceInternalComplianceAudit")
    INTERNAL_COMPLIANCE_AUDIT("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceInternalComplianceAudit"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceSupervisionWithoutComplianceAudit")
    SUPERVISION_WITHOUT_COMPLIANCE_AUDIT("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceSupervisionWithoutComplianceAudit"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceExternalComplianceAudit")
    EXTERNAL_COMPLIANCE_AUDIT("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceExternalComplianceAudit"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceExternalComplianceAuditCertified")
    EXTERNAL_COMPLIANCE_AUDIT_CERTIFIED("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceExternalComplianceAuditCertified"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceSupervisionWithExternalComplianceAudit")
    SUPERVISION_WITH_EXTERNAL_COMPLIANCE_AUDIT("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceSupervisionWithExternalComplianceAudit"), @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceAccreditationWithExternalComplianceAudit")
    ACCREDITATION_WITH_EXTERNAL_COMPLIANCE_AUDIT("http://uri.brimezo.eu/xkmsExt/v2#CSPAssuranceAccreditationWithExternalComplianceAudit");
    /**
     * Set once by the constructor and never reassigned, so each constant's string is fixed for the
     * life of the program.
     */
    private final String value;

    CSPAssuranceType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan in declaration order using exact, case-sensitive String.equals. The eight
     * strings are distinct, so at most one constant matches. For example NONE.value() matches on
     * the first comparison and ACCREDITATION_WITH_EXTERNAL_COMPLIANCE_AUDIT.value() only on the
     * eighth.
     */
    public static CSPAssuranceType fromValue(String v) {
        for (CSPAssuranceType c: CSPAssuranceType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached when nothing matches, including null input (equals returns false for null) and
        // strings that differ only in case or whitespace. The exception message is the input
        // itself.
        throw new IllegalArgumentException(v);
    }

}
