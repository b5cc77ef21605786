/*
 * Holds what a signature records about one signed data object: its URI, digest value, identifier,
 * the name of the file carrying its content, and the transforms applied to it.
 */
package pl.pelritec.procertum;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

public class SignedDataReference {

    private URI uri;
    private byte[] digest;
    private String id;
    private String contentFileName;
    /**
     * Starts as an empty list, so getTransforms returns a non-null list unless setTransforms has
     * replaced it with null.
     */
    private List<Transform> transforms = new ArrayList<>();

    public SignedDataReference(URI uri, byte[] digest, String id) {
        // Leaves the content file name null, so this reference cannot be matched to a named
        // container entry.
        this(uri, digest, id, null);
    }

    public SignedDataReference(URI uri, byte[] digest, String id, String contentFileName) {
        this.uri = uri;
        this.digest = digest;
        this.id = id;
        this.contentFileName = contentFileName;
    }

    /**
     * Digest-only form; the URI, id and content file name all stay null.
     */
    public SignedDataReference(byte[] digest) {
        this.digest = digest;
    }

    public URI getURI() {
        return uri;
    }

    public byte[] getDigest() {
        return digest;
    }

    public String getId() {
        return id;
    }

    public String getContentFileName() {
        return contentFileName;
    }

    public List<Transform> getTransforms() {
        return transforms;
    }

    public void setTransforms(List<Transform> transforms) {
        this.transforms = transforms;
    }
}
