package pl.pelritec.procertum.tsl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 *         The NextUpdateType type represents the time instant when the TSL information will be reviewed, revised and modified if necessary.
 *         
 *         
 *         <p>Java class for NextUpdateType complex type.
 *         
 *         <p>The following schema fragment specifies the expected content contained within this class.
 *         
 * 
 *         <pre>
 * &lt;complexType name="NextUpdateType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="dateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NextUpdateType", propOrder = {
    "dateTime"
})
public class NextUpdate {

    // With no @XmlElement, the element name defaults to the field name, so renaming this field
    // renames the dateTime element in the XML. A null value leaves the element out entirely,
    // producing an empty NextUpdate.
    protected XMLGregorianCalendar dateTime;


    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }


    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }

}
