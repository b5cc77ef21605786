/*
 * Reads the bundled MimeTypes.html resource once, parses its tables with jsoup into a read-only
 * list of media type and extension entries, and answers two static checks against that list. Both
 * public methods go through getInstance, so the first call of either one triggers the load. Rows
 * of the first tbody give a name, a media type and comma-separated extensions, and each extension
 * becomes its own entry. Rows of the last tbody then add extension and media type pairs that are
 * not already present. If reading the resource throws an IOException, the list stays empty and
 * both checks return false.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa odpowiedzialna za parsowanie dokumentu <i>MimeTypes.html</i>.
 */
public final class MimeTypes {

    private static final Logger LOG = LoggerFactory.getLogger(MimeTypes.class);

    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static MimeTypes instance;

    /**
     * Filled once by load and wrapped as unmodifiable. A media type appears once per extension, so
     * the same media type can occur in several entries.
     */
    private List<MimeEntry> mimeTypes;

    private MimeTypes() {
        // The list is built in the constructor, so it is complete before any lookup can reach it.
        load();
    }

    private static MimeTypes getInstance() {
        if (instance == null) {
            instance = new MimeTypes();
        }

        return instance;
    }

    /**
     * Metoda sprawdza, czy przekazana wartość nagłówka 'Content-Type' jest zgodna
     * z rozszerzeniem <i>.xml</i>.
     *
     * @param contentType sprawdzana wartość <i>Content-Type</i>
     * @return <code>true</code> jeśli wartość jest zgodna z rozszerzeniem <i>.xml</i>, <code>false</code> w.p.p.
     */
    public static boolean isXmlContentType(String contentType) {
        // A null, empty or whitespace-only value is rejected before getInstance runs, so a blank
        // argument never triggers loading the table.
        if (StringUtils.isBlank(contentType)) {
            return false;
        }

        for (MimeEntry entry : getInstance().mimeTypes) {
            // The match is exact and case-sensitive. "text/xml" passes only if some entry pairs
            // that exact string with ".xml", and "text/xml; charset=UTF-8" does not match because
            // parameters are not stripped.
            if ((entry.getMediaType().equals(contentType)) && (".xml".equals(entry.getFileExtension()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Metoda weryfikująca, czy podana wartość istnieje w pliku <i>MimeTypes.html</i>.
     *
     * @param contentType sprawdzana wartość <i>Content-Type</i>
     * @return <code>true</code> w przypadku poprawnej wartości, <code>false</code> w.p.p.
     */
    public static boolean validateContentType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }

        for (MimeEntry entry : getInstance().mimeTypes) {
            // Returns at the first entry with an equal media type, whatever its extension.
            if (entry.getMediaType().equals(contentType)) {
                return true;
            }
        }

        return false;
    }

    private void load() {
        // Entries go into a local list, so mimeTypes is assigned exactly once, after both parse
        // passes.
        List<MimeEntry> entries = new ArrayList<MimeEntry>();

        try {
            String str = readMimeTypesHtml();
            Document document = Jsoup.parse(str);
            parseMainRows(entries, document);
            // This pass must run after the main rows, because its duplicate check scans the
            // entries those rows added.
            parseAdditionalRows(entries, document);
        } catch (IOException e) {
            // The only checked failure comes from reading the resource, which happens before any
            // parsing, so entries is still empty here.
            LOG.error("Nie można przeczytac pliku", e);
        }

        this.mimeTypes = Collections.unmodifiableList(entries);
    }

    private void parseMainRows(List<MimeEntry> entries, Document document) {
        // Each row of the first tbody needs at least three td cells: name, media type and
        // extensions.
        Element tbody = document.select("tbody").first();
        Elements tbodyTrs = tbody.select("tr");

        for (Element tr : tbodyTrs) {
            Elements tds = tr.select("td");

            // Splits on comma plus space. A cell ".htm, .html" yields ".htm" and ".html", giving
            // two entries with the same name and media type.
            String[] exts = tds.get(2).text().split(", ");
            for (String ext : exts) {
                entries.add(new MimeEntry(tds.get(0).text(), tds.get(1).text(), ext));
            }
        }
    }

    private void parseAdditionalRows(List<MimeEntry> entries, Document document) {
        // In these rows cell 0 holds the extension and cell 1 the media type, and the media type
        // is also used as the entry's name.
        Element lastTbody = document.select("tbody").last();
        Elements lastTds = lastTbody.select("tr");

        for (Element tr : lastTds) {
            Elements tds = tr.select("td");

            String mt = tds.get(1).text();
            MimeEntry newEntry = new MimeEntry(mt, mt, tds.get(0).text());

            // Does a linear scan using MimeEntry.equals, which compares extension and media type
            // only. A row whose pair already came from the main table is skipped.
            boolean rowAdd = true;
            for (MimeEntry en : entries) {
                if (en.equals(newEntry)) {
                    rowAdd = false;
                    break;
                }
            }

            if (rowAdd) {
                entries.add(newEntry);
            }
        }
    }

    private String readMimeTypesHtml() throws IOException {
        byte[] bytes;
        // Looks up the resource at the class-loader root, and try-with-resources closes the stream
        // after it is read.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("MimeTypes.html")) {
            bytes = IOUtils.toByteArray(in);
        }
        return new String(bytes, "UTF-8");
    }


    /**
     * One extension of one media type. Equality and hashing use only fileExtension and mediaType.
     */
    private static class MimeEntry {

        private String name;
        private String mediaType;
        private String fileExtension;

        public MimeEntry(String name, String mediaType, String fileExtension) {
            this.name = name;
            this.mediaType = mediaType;
            this.fileExtension = fileExtension;
        }

        public String getName() {
            return name;
        }

        public String getFileExtension() {
            return fileExtension;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getType() {
            // Splits at the first '/', so "text/xml" gives "text" here and "xml" from getSubtype.
            // A value without '/' makes this throw StringIndexOutOfBoundsException, while
            // getSubtype returns the whole string.
            return mediaType.substring(0, mediaType.indexOf('/'));
        }

        public String getSubtype() {
            return mediaType.substring(mediaType.indexOf('/') + 1);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fileExtension == null) ? 0 : fileExtension.hashCode());
            result = prime * result + ((mediaType == null) ? 0 : mediaType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MimeEntry other = (MimeEntry) obj;
            if (fileExtension == null) {
                if (other.fileExtension != null) {
                    return false;
                }
            } else if (!fileExtension.equals(other.fileExtension)) {
                return false;
            }
            if (mediaType == null) {
                if (other.mediaType != null) {
                    return false;
                }
            } else if (!mediaType.equals(other.mediaType)) {
                return false;
            }
            return true;
        }
    }
}
