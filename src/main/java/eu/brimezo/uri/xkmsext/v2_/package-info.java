/** XKMS extension types of the EU validation profile. */
@XmlSchema(namespace = "http://uri.brimezo.eu/xkmsExt/v2#", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
