package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlType;

/** A text in one language (the xml:lang attribute). */
@XmlType(name = "NonEmptyMultiLangURIType")
public class MultiLangUri extends LangText {
}
