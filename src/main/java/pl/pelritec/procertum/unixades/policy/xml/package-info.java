/**
 * JAXB binding of an XML signature policy (the element layout of ETSI TR 102 038); only the parts the
 * policy adapter reads are bound, the rest of a policy document is skipped.
 */
@XmlSchema(namespace = "http://uri.etsi.org/2038/v1.1.1#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
