/*
 * Maps each certificate RespondWith option to its XKMS URI, which value() returns for use as a
 * string in a request's RespondWith list.
 */
package org.w3._2002._03.xkms_;

/** RespondWith values asking for certificates. */
public enum RespondWithEnum {
    X509_CERT("http://www.w3.org/2002/03/xkms#X509Cert"),
    X509_CHAIN("http://www.w3.org/2002/03/xkms#X509Chain");

    private final String value;

    RespondWithEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
