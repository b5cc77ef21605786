/*
 * Writes a signing-time property element whose text is the stored date in UTC, followed by "Z".
 * marshalElement creates and places the element, then appendUtcText formats the date and adds it
 * as the element's text.
 */
package pl.pelritec.procertum.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.apache.commons.lang.time.DateFormatUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SigningTimeUTC extends SigningTimeImpl {

    public SigningTimeUTC(Date date) {
        super(date);
    }

    @Override
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) {
        Document document = DOMUtils.getOwnerDocument(parent);
        String tag = this.getQualifiedName(context.getNamespacePrefix(this.getNamespace(), context.getDefaultNamespacePrefix()));
        Element result = (Element)parent.insertBefore(document.createElementNS(this.getNamespace(), tag), nextSibling);
        this.appendUtcText(result, this.getDate());
        return result;
    }

    private void appendUtcText(Element element, Date date) {
        StringBuffer utcDateBuffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The ISO pattern has no zone field, so the formatter is pinned to UTC and "Z" is appended
        // by hand; a local 14:30:00 at UTC+2 is written as ...T12:30:00Z.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcDateBuffer.append(dateFormat.format(calendar.getTime())).append("Z");
        DOMUtils.addTextToElement(element, utcDateBuffer.toString());
    }
}
