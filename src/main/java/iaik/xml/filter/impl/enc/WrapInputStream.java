/*
 * Wraps a byte stream of XML content in a synthetic enclosing element built from the namespace
 * declarations in scope at a given DOM node. The constructor builds the start tag, then chains
 * start tag, caller's stream and end tag into one sequence. Every InputStream method just forwards
 * to that sequence.
 */
package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WrapInputStream extends InputStream {
    /**
     * Set once in the constructor and never replaced, so all reads see the three parts in order.
     */
    private InputStream delegate;

    public WrapInputStream(InputStream inputStream, Node node) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<Dummy");
        // Only element nodes add declarations; a null or non-element node yields a bare "<Dummy>"
        // start tag.
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            for (Iterator<Map.Entry<String, String>> iterator = DOMUtils.getInScopeNSDecls((Element) node)
                    .entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                stringBuffer.append(("".equals(key)) ? "" : new StringBuffer().append("").append(key).append("=\"")
                        .toString());
                stringBuffer.append(value);
                stringBuffer.append("\"");
            }
        }
        stringBuffer.append('>');
        // The order of the additions below fixes the output order: start tag bytes, then the
        // caller's content, then "</Dummy>".
        Vector<InputStream> vector = new Vector(3);
        try {
            vector.add(new ByteArrayInputStream(stringBuffer.toString().getBytes("UTF8")));
            vector.add(inputStream);
            vector.add(new ByteArrayInputStream("</Dummy>".getBytes("UTF8")));
        } catch (UnsupportedEncodingException e) {
            // UTF8 is a charset every Java platform must support, so this branch should not be
            // reached in practice.
            throw new RuntimeException(e.getMessage());
        }
        this.delegate = new SequenceInputStream(vector.elements());
    }

    public int read() throws IOException {
        // Returns -1 only after all three parts are exhausted.
        return this.delegate.read();
    }

    @Override
    public int available() throws IOException {
        return this.delegate.available();
    }

    @Override
    public void close() throws IOException {
        // Closing the sequence also closes the caller's stream.
        this.delegate.close();
    }

    @Override
    public synchronized void mark(int readLimit) {
        this.delegate.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        // SequenceInputStream does not override markSupported, so this reports false and reset
        // throws.
        return this.delegate.markSupported();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return this.delegate.read(buffer, offset, length);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.delegate.read(buffer);
    }

    @Override
    public synchronized void reset() throws IOException {
        this.delegate.reset();
    }

    @Override
    public long skip(long count) throws IOException {
        return this.delegate.skip(count);
    }
}
