/*
 * Identifies a recipient key by a required subject key identifier, an optional date and an
 * optional other key attribute, and converts between this form and an ASN.1 SEQUENCE. decode fills
 * the fields from a SEQUENCE, and toASN1Object writes them back in the same order. equals compares
 * all three fields through the has methods, which treat two nulls as a match. identifiesCert
 * matches on the subject key identifier alone, read from a certificate.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

public class RecipientKeyIdentifier implements CertificateIdentifier
{

    /**
     * toASN1Object, toString and hashCode use this field without a null check. The no-argument
     * constructor leaves it null until decode runs.
     */
    SubjectKeyID subjectKeyIdentifier;
    Date         date;
    OtherKeyAttribute otherKeyAttribute;


    public RecipientKeyIdentifier ()
    {
    }


    public RecipientKeyIdentifier (ASN1Object asn1)
    {
        decode (asn1);
    }


    public RecipientKeyIdentifier (SubjectKeyID subjectKeyIdentifier_)
    {
        if (subjectKeyIdentifier_ == null) {
            throw new IllegalArgumentException("Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
        }

        this.subjectKeyIdentifier = subjectKeyIdentifier_;
    }


    public RecipientKeyIdentifier(X509Certificate certificate_)
    throws X509ExtensionException
    {
        // An X509ExtensionException raised while SubjectKeyID reads the certificate passes to the
        // caller.
        this.subjectKeyIdentifier = new SubjectKeyID(certificate_);
    }


    public void decode (ASN1Object asn1)
    {
        try {
            // One to three components are accepted, and the first is always the key identifier.
            // With two components, for example, the second is either the date or the other key
            // attribute.
            int identifierParts = asn1.countComponents();

            this.subjectKeyIdentifier = new SubjectKeyID(asn1.getComponentAt(0));

            if (this.subjectKeyIdentifier == null) {
                throw new CodingException("Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
            }

            // A count above three is rejected only after the first component has already been
            // decoded and stored.
            if (identifierParts > 3) {
                throw new CodingException(
                        "Cannot create RecipientKeyIdentifier. Invalid number of components: "+identifierParts);
            }

            ASN1Object component;
            for (int i = 1; i < identifierParts; i++) {
                component = asn1.getComponentAt(i);
                // A GeneralizedTime is accepted only at index 1. For example, {id, time, attr}
                // sets the date and then the attribute, while {id, attr, time} throws at index 2.
                if (component.isA(ASN.GeneralizedTime)) {
                    if (i == 1) {
                        this.date = new ChoiceOfTime(component).getDate();
                    } else {
                        throw new CodingException("Invalid RecipientKeyIdentifier. Date is not second component!");
                    }
                } else {
                    this.otherKeyAttribute = new OtherKeyAttribute(component);
                }
            }
        }
        catch (CodingException ex) {
            // decode declares no checked exceptions; pass the CodingException on unchanged
            throw sneakyThrow(ex);
        }
    }


    public boolean equals (Object obj)
    {
        if (this == obj)
            return true;
        // All three fields must match. This stays consistent with hashCode, which uses only the
        // key identifier, so equal objects share a hash.
        if (obj instanceof RecipientKeyIdentifier) {
            RecipientKeyIdentifier recKeyId = (RecipientKeyIdentifier)obj;

            // compare key identifier
            if (hasSubjectKeyIdentifier(recKeyId.getSubjectKeyIdentifier()) == false)
                return false;

            // compare date
            if (hasDate(recKeyId.getDate()) == false)
                return false;

            // compare other key attribute
            if (hasOtherKeyAttribute(recKeyId.getOtherKeyAttribute()) == false)
                return false;

            return true;
        }
        return false;
    }


    public Date getDate ()
    {
        return date;
    }


    /**
     * Returns the key identifier type of this identifier.
     *
     * @return the key identifier type of this identifier
     */
    public int getKeyIdType ()
    {
        return 2;
    }


    public String getKeyIdTypeName ()
    {
        return "RecipientKeyIdentifier";
    }


    public OtherKeyAttribute getOtherKeyAttribute ()
    {
        return otherKeyAttribute;
    }


    public SubjectKeyID getSubjectKeyIdentifier ()
    {
        return subjectKeyIdentifier;
    }


    /**
     * Two nulls match, but a null on only one side does not, so an identifier with a date never
     * equals one without a date.
     */
    public boolean hasDate (Date date_)
    {
        if (date != null && date_ != null) {
            return date.equals(date_);
        }

        if (date == null && date_ == null) {
            return true;
        }

        return false;
    }


    public boolean hasOtherKeyAttribute (OtherKeyAttribute keyAttr_)
    {
        if (otherKeyAttribute != null && keyAttr_ != null) {
            return otherKeyAttribute.equals(keyAttr_);
        }

        if (otherKeyAttribute == null && keyAttr_ == null) {
            return true;
        }

        return false;
    }


    public boolean hasSubjectKeyIdentifier (SubjectKeyID id_)
    {
        if (subjectKeyIdentifier != null && id_ != null) {
            return subjectKeyIdentifier.equals(id_);
        }

        if (subjectKeyIdentifier == null && id_ == null) {
            return true;
        }

        return false;
    }


    /**
     * Returns the hash code value for this object.
     *
     * @return A hash code value for this object.
     */
    public int hashCode ()
    {
      return subjectKeyIdentifier.hashCode();
    }


    public boolean identifiesCert (X509Certificate cert)
    {
        // If the certificate's subject key identifier cannot be read, the exception is taken as no
        // match rather than passed on.
        try {
            if (subjectKeyIdentifier.equals(new SubjectKeyID(cert))) {
                return true;
            }
        }
        catch (X509ExtensionException ex) {
            // return false
        }

        return false;
    }

    public void setDate (Date date)
    {
        this.date = date;
    }

    public void setOtherKeyAttribute (OtherKeyAttribute keyAttr)
    {
        this.otherKeyAttribute = keyAttr;
    }

    public ASN1Object toASN1Object ()
    {
        ConstructedType retval = new SEQUENCE();

        // The order identifier, date, attribute matches what decode accepts, since decode takes a
        // date only at index 1.
        retval.addComponent(subjectKeyIdentifier.toASN1Object());

        if (date != null) {
            ChoiceOfTime d = new ChoiceOfTime(date);
            // RecipientKeyIdentifier only allows GeneralizedTime encoding
            d.setEncodingType(ASN.GeneralizedTime);
            retval.addComponent(d.toASN1Object());
        }

        if (otherKeyAttribute != null) {
            retval.addComponent(otherKeyAttribute.toASN1Object());
        }

        return retval;
    }


    public String toString ()
    {
        StringBuffer retval = new StringBuffer();

        retval.append("subjectKeyIdentifier: ").append(subjectKeyIdentifier.toString());
        if (date != null) {
            retval.append("\ndate: ").append(date.toString());
        }

        if (otherKeyAttribute != null) {
            retval.append("\nother: ").append(otherKeyAttribute.toString());
        }

        return retval.toString();
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping it. The cast to T is erased
     * at runtime, so callers see the original exception type. The RuntimeException return type
     * lets a caller write throw sneakyThrow(...), so the compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
