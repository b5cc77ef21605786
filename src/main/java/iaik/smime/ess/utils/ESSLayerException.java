/*
 * Exception raised while unwrapping S/MIME layers, carrying an integer reason code, the layer
 * where processing stopped and, optionally, the underlying exception. The reason codes select
 * fixed message texts through getReasonMsg, which three of the four constructors put in front of
 * the message. The layer refers back to the ESSLayer that also stores this exception.
 */
package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

public class ESSLayerException extends ESSException {

    public static final int CONTENT_PARSING_PROBLEM = 0;
    public static final int NO_DECRYPTION_KEY = 1;
    public static final int CEK_DECRYPTION_ERROR = 2;
    public static final int ATTRIBUTE_PARSING_ERROR = 3;
    public static final int ATTRIBUTE_MISMATCH = 4;
    public static final int MAIL_LIST_EXPANSION_LOOP = 5;
    public static final int SECURITY_LABEL = 6;
    public static final int RECEIPT_REQUEST_IN_OUTER_LAYER = 7;
    public static final int SIGNATURE_VERIFICATION_ERROR = 8;

    /**
     * One of the constants above; it is not checked, so other values give an empty reason text.
     */
    private int reason;
    /**
     * Stays null when the exception is built with a constructor that takes no wrapped exception.
     */
    private Exception wrappedException;
    private ESSLayer layer;

    public ESSLayerException(int reason, ESSLayer layer) {
        super(getReasonMsg(reason));
        this.reason = reason;
        this.layer = layer;
    }

    public ESSLayerException(int reason, Exception wrapped, ESSLayer layer) {
        // The message is the reason text, a space and the wrapped exception's message, so wrapped
        // must not be null; reason 1 with a wrapped message x gives No decryption key. x.
        super(getReasonMsg(reason) + " " + wrapped.getMessage());
        this.reason = reason;
        this.wrappedException = wrapped;
        this.layer = layer;
    }

    public ESSLayerException(int reason, String msg, ESSLayer layer) {
        super(getReasonMsg(reason) + " " + msg);
        this.reason = reason;
        this.layer = layer;
    }

    public ESSLayerException(int reason, String msg, Exception wrapped, ESSLayer layer) {
        // Unlike the other constructors, msg becomes the whole message with no reason text in
        // front.
        super(msg);
        this.reason = reason;
        this.wrappedException = wrapped;
        this.layer = layer;
    }

    /**
     * @return the aborted layer.
     */
    public ESSLayer getLayer() {
        return this.layer;
    }

    /**
     * @return the reason code for this exception.
     */
    public int getReason() {
        return this.reason;
    }

    /**
     * Maps a reason code to its fixed text; codes outside 0 to 8 match no case and return the
     * empty string.
     */
    public static String getReasonMsg(int reason) {
        String msg = "";
        switch (reason) {
            case CONTENT_PARSING_PROBLEM:
                msg = "Error parsing content.";
                break;
            case NO_DECRYPTION_KEY:
                msg = "No decryption key.";
                break;
            case CEK_DECRYPTION_ERROR:
                msg = "Error decrypting content encryption key.";
                break;
            case ATTRIBUTE_PARSING_ERROR:
                msg = "Error parsing attribute.";
                break;
            case ATTRIBUTE_MISMATCH:
                msg = "Attributes not identical as required.";
                break;
            case MAIL_LIST_EXPANSION_LOOP:
                msg = "Mail list expansion loop deteceted!";
                break;
            case SECURITY_LABEL:
                msg = "Access denied by SecurityLabel attribute.";
                break;
            case RECEIPT_REQUEST_IN_OUTER_LAYER:
                msg = "ReceipRequest attribute not allowed in outer layer.";
                break;
            case SIGNATURE_VERIFICATION_ERROR:
                msg = "Signature verification error.";
        }
        return msg;
    }

    /**
     * @return the wrapped exception.
     */
    public Exception getWrappedException() {
        return this.wrappedException;
    }
}
