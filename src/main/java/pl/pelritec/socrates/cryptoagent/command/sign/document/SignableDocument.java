/*
 * Combines the signature parameters inherited from SignatureInfo with the document to be signed.
 * That document data is the content bytes, file name, content type, description and two display
 * flags. The constructor passes mode, format, type, digest algorithm and decoded signature up to
 * the superclass and keeps the rest. Only the signature list can change after construction,
 * through its setter. equals and hashCode are inherited, so they compare only SignatureInfo fields
 * and ignore the content and other fields declared here.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import java.util.List;

import pl.pelritec.socrates.cryptoagent.command.sign.model.type.DigestAlgorithm;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignOperation;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureFormat;
import pl.pelritec.socrates.cryptoagent.command.sign.model.type.SignatureType2;

/**
 * Klasa przechowująca informacje o dokumencie podpisywalnym: zawartość, nazwę pliku,
 * typ i opis zawartości, atrybuty podpisu oraz informacje o podpisach.
 */
public class SignableDocument extends SignatureInfo {

    /**
     * The constructor stores the given array itself, and getDecodedContent returns that same
     * array.
     */
    private byte[] content;
    private String contentDescription;
    private String fileName;
    private String contentType;
    private boolean showDataBeforeSign;
    private boolean addGraphicalMarkToPdf;
    /**
     * Package-private and null until setSignaturesInfo is called. The element type is fully
     * qualified because it shares its simple name with this package's SignatureInfo.
     */
    List<pl.pelritec.procertum.SignatureInfo> signaturesInfo;

    public SignableDocument(SignOperation mode, byte[] content, SignatureFormat format, SignatureType2 type, DigestAlgorithm digestAlgorithm, String fileName, String contentType, String contentDescription, byte[] decodedSignature, boolean showDataBeforeSign, boolean addGraphicalMarkToPdf) {
        super(mode, format, type, digestAlgorithm, decodedSignature);

        this.content = content;
        this.fileName = fileName;
        this.contentType = contentType;
        this.contentDescription = contentDescription;
        this.showDataBeforeSign = showDataBeforeSign;
        this.addGraphicalMarkToPdf = addGraphicalMarkToPdf;
    }

    /**
     * SourceDialog reads this array to check its size, show it as UTF-8 text and write it to a
     * file.
     */
    public byte[] getDecodedContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public boolean shouldShowDataBeforeSign() {
        return showDataBeforeSign;
    }

    public boolean shouldAddGraphicalMarkToPdf() {
        return addGraphicalMarkToPdf;
    }

    public List<pl.pelritec.procertum.SignatureInfo> getSignaturesInfo() {
        return signaturesInfo;
    }

    public void setSignaturesInfo(List<pl.pelritec.procertum.SignatureInfo> signaturesInfo) {
        this.signaturesInfo = signaturesInfo;
    }
}
