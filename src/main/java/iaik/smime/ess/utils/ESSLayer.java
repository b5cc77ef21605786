package iaik.smime.ess.utils;

import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;

import java.io.IOException;

import javax.activation.DataHandler;

public class ESSLayer {

    public static final int SIGNED_DATA = 0;
    public static final int ENVELOPED_DATA = 1;

    protected int type_;
    protected Object content_;
    protected DataHandler dataHandler_;

    private ESSLayerException exception;

    /**
     * Type stays -1 for layers that are neither signed nor enveloped, including layers whose
     * content failed to parse.
     */
    ESSLayer() {
        this.type_ = -1;
    }

    public ESSLayer(Object content) {
        this();
        if (content == null) {
            throw new NullPointerException("Cannot create ESSLayer for null content!");
        }
        this.content_ = content;
        // Any other content keeps type -1.
        if (this.content_ instanceof SignedContent) {
            this.type_ = SIGNED_DATA;
        } else if (this.content_ instanceof EncryptedContent) {
            this.type_ = ENVELOPED_DATA;
        }
    }

    protected ESSLayer(Object content, int type) {
        this.content_ = content;
        this.type_ = type;
    }

    /**
     * Returns the content, if available.
     * 
     * @return the content
     */
    public Object getContent() throws IOException {
        // Read lazily from the data handler once; the result is cached in content_ for later
        // calls.
        if (this.content_ == null && this.dataHandler_ != null) {
            try {
                this.content_ = this.dataHandler_.getContent();
            } catch (IOException e) {
                // passed on unchanged although this method declares no checked exceptions
                throw sneakyThrow(e);
            }
        }
        return this.content_;
    }

    /**
     * Returns the DataHandler of this layer if available.
     * 
     * @return the DataHandler of this layer.
     */
    public DataHandler getDataHandler() {
        return this.dataHandler_;
    }

    /**
     * Returns the exception that was thrown during processing of this layer, if any.
     * 
     * @return the exception that was thrown during processing of this layer, null if none.
     */
    public ESSLayerException getException() {
        return this.exception;
    }

    /**
     * Returns the type of this layer.
     * 
     * @return the type of this layer. See constant fields SIGNED_DATA and ENVELOPED_DATA.
     */
    public int getType() {
        return this.type_;
    }

    /**
     * The command map is set on every handler stored here, so a later lazy getContent resolves
     * content the same way ESSLayers does.
     */
    protected void setDataHandler(DataHandler dataHandler) {
        this.dataHandler_ = dataHandler;
        SMimeParameters.setDataHandlerCommandMap(this.dataHandler_);
    }

    void setException(ESSLayerException exception) {
        this.exception = exception;
    }

    /**
     * The unchecked cast to an erased T lets a checked exception be thrown undeclared; the return
     * type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
