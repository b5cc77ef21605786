/*
 * Handles ASiC containers by loading every zip entry into memory, keyed by entry name, and handing
 * META-INF/signatures.xml to UniXAdES. Signed data objects are found by matching the first
 * signature's references to entries by content file name. Verification replaces signatures.xml
 * with the UniXAdES output and rewrites the whole archive with mimetype first. Methods taking a
 * non-null stream read it to the end and close it; no state is kept between calls.
 */
package pl.pelritec.procertum.asic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureList;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;
import pl.pelritec.procertum.util.InputStreamDataSource;
import pl.pelritec.procertum.util.SignableDataSource;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;

class AsicProcessorImpl implements AsicProcessor {

	private static final Logger logger = LoggerFactory.getLogger(AsicProcessorImpl.class);
	
    @Override
    public List<SignatureInfo> getSignatures(InputStream signature) throws CodedException {
        if (null == signature) {
            throw new IllegalArgumentException("signature is null");
        }
        // A container without signatures.xml ends in an AsicException thrown from parseSignatures.
        return (SignatureList) readSignatures(signature);
    }

    @Override
    public byte[] getXAdESSignature(InputStream signature) {
        if (null == signature) {
            throw new IllegalArgumentException("signature is null");
        }
        final Map<String, byte[]> entries = readZipEntries(signature);
        // Returns null, not an exception, when the archive has no META-INF/signatures.xml.
        return getSignaturesXml(entries);
    }

    @Override
    public void validate(InputStream signature) throws IOException, CodedException {
        if (null == signature) {
            throw new IllegalArgumentException("signature is null");
        }
        final Map<String, byte[]> entries = readZipEntries(signature);
        final byte[] xades = getSignaturesXml(entries);
        final UniXAdES unixades = UniXAdESFactory.getInstance();
        // Collecting data objects parses the XML first, so a missing signatures.xml fails with
        // AsicException before a null array reaches ByteArrayInputStream.
        final List<SignableDataSource> dataObjects = collectDataObjects(xades, entries);
        unixades.validate(new ByteArrayInputStream(xades), dataObjects.toArray(new SignableDataSource[0]));
    }

    @Override
    public void verify(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream signatureAndValidationData) throws IOException, CodedException {
        verifyAndRepack(signature, false, validationDataFormat, signatureAndValidationData);
    }

    @Override
    public void verifyQualified(InputStream signature, ValidationDataFormat validationDataFormat, OutputStream signatureAndValidationData) throws IOException, CodedException {
        verifyAndRepack(signature, true, validationDataFormat, signatureAndValidationData);
    }

    @Override
    public void getContent(InputStream signature, OutputStream content) throws IOException, CodedException {
        if (null == signature) {
            throw new IllegalArgumentException("signature is null");
        }
        final Map<String, byte[]> entries = readZipEntries(signature);
        final byte[] xades = getSignaturesXml(entries);
        List<SignatureInfo> signatures = parseSignatures(xades);
        // Only the first signature is inspected, and its references decide which entry is the
        // content.
        final List<SignedDataReference> dataObjectsReferences = signatures.get(0).getSignedDataReferences();
        // Both zero and several references are rejected, because exactly one entry is copied to
        // the output.
        if (dataObjectsReferences.size() != 1) {
            throw new AsicException(ErrorCode.UNSUPPORTED_SIGNATURE, "Multiple reference ASiC signature");
        }
        final SignedDataReference signedDataReference = dataObjectsReferences.get(0);
        final String fileName = signedDataReference.getContentFileName();
        final byte[] payloadData = entries.get(fileName);

        if (payloadData != null) {
            IOUtils.write(payloadData, content);
        } else {
            throw new IllegalArgumentException("File: " + fileName + " not found in ASiC archive");
        }
    }

    public List<SignatureInfo> parseSignatures(byte[] signature) throws CodedException {
        // A null array means the archive had no signatures.xml entry, so it is reported as an
        // unsupported signature.
        if (signature == null) {
            throw new AsicException(ErrorCode.UNSUPPORTED_SIGNATURE, "No META-INF/signatures.xml in ASiC archive");
        }
        return UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(signature));
    }

    /**
     * Shared by verify and verifyQualified; the qualified flag picks UniXAdES.verifyQualified over
     * verify. The output is buffered in memory, replaces signatures.xml in the entry map, and the
     * map is written out as a new zip. For example, an input holding mimetype,
     * META-INF/signatures.xml and doc.pdf yields the same three names, mimetype first and
     * signatures.xml updated.
     */
    public void verifyAndRepack(InputStream signature, boolean qualified, ValidationDataFormat validationDataFormat, OutputStream signatureAndValidationData) throws IOException, CodedException {
        if (null == signature) {
            throw new IllegalArgumentException("signature is null");
        }
        final Map<String, byte[]> entries = readZipEntries(signature);
        final byte[] xades = getSignaturesXml(entries);
        final UniXAdES unixades = UniXAdESFactory.getInstance();
        final List<SignableDataSource> dataObjects = collectDataObjects(xades, entries);
        final ByteArrayOutputStream unixadesWithValidationData = new ByteArrayOutputStream();
        if (qualified) {
            unixades.verifyQualified(new ByteArrayInputStream(xades), validationDataFormat, unixadesWithValidationData, dataObjects.toArray(new SignableDataSource[0]));
        } else {
            unixades.verify(new ByteArrayInputStream(xades), validationDataFormat, unixadesWithValidationData, dataObjects.toArray(new SignableDataSource[0]));
        }
        // Overwrites the existing key, so no second signatures.xml entry is written.
        entries.put("META-INF/signatures.xml", unixadesWithValidationData.toByteArray());
        writeZipEntries(entries, signatureAndValidationData);
    }

    public byte[] getSignaturesXml(Map<String, byte[]> entries) {
        return entries.get("META-INF/signatures.xml");
    }

    /**
     * Maps each reference of the first signature, in reference order, to the entry named by its
     * content file name. A reference with no file name, or with a name absent from the archive,
     * throws AsicException.
     */
    private List<SignableDataSource> collectDataObjects(byte[] signaturesXml, Map<String, byte[]> entries) throws CodedException {
        final List<SignatureInfo> signatures = parseSignatures(signaturesXml);
        final SignatureInfo signature = signatures.get(0);
        final List<SignedDataReference> dataObjectsReferences = signature.getSignedDataReferences();
        List<SignableDataSource> dataObjects = new ArrayList<SignableDataSource>();
        for (SignedDataReference reference : dataObjectsReferences) {
            byte[] payloadData = entries.get(reference.getContentFileName());
            if (payloadData == null) {
                throw new AsicException(ErrorCode.UNSUPPORTED_SIGNATURE, "File: " + reference.getContentFileName() + " not found in ASiC archive");
            }
            dataObjects.add(new InputStreamDataSource(new ByteArrayInputStream(payloadData)));
        }
        return dataObjects;

    }

    private List<SignatureInfo> readSignatures(InputStream signature) throws CodedException {
        final Map<String, byte[]> entries = readZipEntries(signature);
        return parseSignatures(getSignaturesXml(entries));
    }

    /**
     * SneakyThrows lets an IOException from reading the zip reach callers even though this method
     * declares none.
     */
    @SneakyThrows
    private Map<String, byte[]> readZipEntries(final InputStream asic) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(asic);
            // Keys are entry names exactly as stored; a name repeated in the archive keeps only
            // its last content.
            Map<String, byte[]> entries = new HashMap<String, byte[]>();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final String name = entry.getName();
                // Directory entries are dropped, so they are not recreated when the archive is
                // written back.
                if (!entry.isDirectory()) {
                    // Reads only to the end of the current entry, because ZipInputStream reports
                    // end of stream at each entry boundary.
                    entries.put(name, IOUtils.toByteArray(zis));
                }
            }
            return entries;
        } finally {
            // Closing the zip stream also closes the caller's input stream.
            IOUtils.closeQuietly(zis);
        }
    }

    /**
     * Writes mimetype first and uncompressed, then every other entry compressed in HashMap
     * iteration order, which need not match the input order. Closing the zip stream also closes
     * the caller's output stream.
     */
    private void writeZipEntries(Map<String, byte[]> entries, OutputStream updatedAsic) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(updatedAsic);
        try {
            final byte[] mimetype = entries.get("mimetype");
            if (mimetype != null) {
                ZipEntry mimetypeEntry = new ZipEntry("mimetype");
                // A STORED entry needs its size and CRC-32 set before putNextEntry, otherwise
                // ZipOutputStream throws a ZipException.
                mimetypeEntry.setMethod(ZipEntry.STORED);
                mimetypeEntry.setSize(mimetype.length);
                CRC32 crc = new CRC32();
                crc.update(mimetype);
                mimetypeEntry.setCrc(crc.getValue());
                zos.putNextEntry(mimetypeEntry);
                zos.write(mimetype);
                zos.closeEntry();
            }
            final Iterator<Entry<String, byte[]>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, byte[]> entry = it.next();
                // Skipped because it was already written first; a second entry with the same name
                // would make ZipOutputStream throw.
                if ("mimetype".equals(entry.getKey())) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                zos.write(entry.getValue());
                zos.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

}
