/*
 * JAXB binding of the list of commitment rules, kept in document order.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Rules that apply to chosen commitment types. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRulesListType", propOrder = {"commitmentRule"})
public class CommitmentRulesListType {
	@XmlElement(name = "CommitmentRule")
	protected List<CommitmentRuleType> commitmentRule;

	// Creates the list lazily, so callers can iterate without a null check; the returned list is
	// the live field.
	public List<CommitmentRuleType> getCommitmentRule() {
		if (commitmentRule == null) commitmentRule = new ArrayList<>();
		return commitmentRule;
	}
}
