/*
 * Builds ASiC-E containers in memory and reads them back through AsicProcessorFactory. The signer
 * key and certificate come from the TestPki extension, which starts once for the class with no
 * TSA. container() signs PAYLOAD with a detached XAdES through UniXAdESFactory and zips the
 * mimetype, the payload bytes and the signature. The tests then list signatures, extract content,
 * validate, verify and repack. They also check the layout of the repacked mimetype entry and that
 * a payload other than the signed one is refused.
 */
package pl.pelritec.procertum.asic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import pl.pelritec.procertum.TestPki;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;

/** An ASiC-E container (mimetype, payload, META-INF/signatures.xml with a detached XAdES) made at test time. */
class AsicProcessorTest {
    /**
     * The signature is always computed over these bytes, while container() may store different
     * bytes, which is how the tampered case is built.
     */
    static final byte[] PAYLOAD = "Umowa do podpisu w kontenerze ASiC".getBytes(StandardCharsets.UTF_8);
    /**
     * Because a signer DN is given, beforeAll sets pki.cert and pki.key before any test runs;
     * false means no TSA is started.
     */
    @RegisterExtension
    static final TestPki pki = new TestPki("CN=ASiC Test CA,O=Test,C=PL", "CN=Jan Podpisujacy,C=PL", false);

    /**
     * Writes the entries in the map's iteration order with ZipOutputStream's default DEFLATED
     * method, so the mimetype written here is compressed.
     */
    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Collects entries by name into a HashMap, which loses their order; a repeated name keeps only
     * its last content.
     */
    static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> m = new HashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each getNextEntry call places the stream at that entry's data, and readAllBytes
            // stops at the end of that entry.
            for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
                m.put(e.getName(), zis.readAllBytes());
            }
        }
        return m;
    }

    /**
     * The reference URI umowa.txt matches the zip entry name holding the payload, and the
     * signature covers PAYLOAD whatever payload is passed in.
     */
    static byte[] container(byte[] payload) throws Exception {
        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        UniXAdESFactory.getInstance().signBinary(new ByteArrayInputStream(PAYLOAD), new URI("umowa.txt"), pki.cert, pki.key,
                SignatureType.DETACHED, sig);
        // LinkedHashMap keeps insertion order, so mimetype becomes the first zip entry.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mimetype", "application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII));
        entries.put("umowa.txt", payload);
        entries.put("META-INF/signatures.xml", sig.toByteArray());
        return zip(entries);
    }

    @Test
    void containerListsAndVerifiesItsSignature() throws Exception {
        byte[] asic = container(PAYLOAD);
        AsicProcessor processor = AsicProcessorFactory.getInstance();

        assertEquals(1, processor.getSignatures(new ByteArrayInputStream(asic)).size());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        processor.getContent(new ByteArrayInputStream(asic), content);
        assertArrayEquals(PAYLOAD, content.toByteArray());

        // validate reports failure by throwing, as changedPayloadIsRefused shows, so reaching the
        // next line is the check.
        processor.validate(new ByteArrayInputStream(asic));
        ByteArrayOutputStream repacked = new ByteArrayOutputStream();
        // verify writes a new container; the payload must come out unchanged and signatures.xml
        // must still hold a signature value.
        processor.verify(new ByteArrayInputStream(asic), ValidationDataFormat.XADES, repacked);
        Map<String, byte[]> entries = unzip(repacked.toByteArray());
        assertArrayEquals(PAYLOAD, entries.get("umowa.txt"));
        assertTrue(new String(entries.get("META-INF/signatures.xml"), StandardCharsets.UTF_8).contains("SignatureValue"));
    }

    @Test
    void repackedContainerStartsWithAStoredMimetype() throws Exception {
        ByteArrayOutputStream repacked = new ByteArrayOutputStream();
        AsicProcessorFactory.getInstance().verify(new ByteArrayInputStream(container(PAYLOAD)), ValidationDataFormat.XADES, repacked);
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(repacked.toByteArray()))) {
            ZipEntry first = zis.getNextEntry();
            assertEquals("mimetype", first.getName());
            // The input's mimetype was deflated by zip(), so STORED here shows the processor
            // writes this entry anew rather than copying it.
            assertEquals(ZipEntry.STORED, first.getMethod());
            assertEquals("application/vnd.etsi.asic-e+zip", new String(zis.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void changedPayloadIsRefused() throws Exception {
        // The signature covers PAYLOAD, but umowa.txt holds other bytes, so the reference digest
        // cannot match.
        byte[] asic = container("Umowa zmieniona po podpisaniu".getBytes(StandardCharsets.UTF_8));
        UniXAdESVerifyException e = assertThrows(UniXAdESVerifyException.class,
                () -> AsicProcessorFactory.getInstance().validate(new ByteArrayInputStream(asic)));
        // The message is also passed as the failure text, so a different error shows up in the
        // report.
        assertTrue(e.getMessage().contains("reference validation failed"), e.getMessage());
    }
}
