package org.w3._2002._03.xkms_wsdl;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** XKMS 2.0 service; ports are built from the XKMSPortType annotations, the address is set by the caller. */
public class XKMSService extends Service {
    static final String NS = "http://www.w3.org/2002/03/xkms#wsdl";

    public XKMSService() {
        super(null, new QName(NS, "XKMSService"));
    }

    public XKMSPortType getXKMSPort() {
        return getPort(new QName(NS, "XKMSPort"), XKMSPortType.class);
    }
}
