// Stand-in for the patched iText build's com.lowagie.text.pdf.PdfSignatureChanges: called members only, written from the callers;
// lists the annotation and signature dictionaries written after each signature's byte range, read with the served OpenPDF.
package com.lowagie.text.pdf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfSignatureChanges {
    private static final Pattern OBJ = Pattern.compile("(?<![0-9])(\\d+) (\\d+) obj\\b");
    private final List<PdfChangedObject> changed = new ArrayList<>();

    public PdfSignatureChanges(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        AcroFields af = reader.getAcroFields();
        TreeMap<Long, String> signedEnds = new TreeMap<>();
        for (String name : af.getSignedFieldNames()) {
            PdfArray range = af.getSignatureDictionary(name).getAsArray(PdfName.BYTERANGE);
            if (range != null && range.size() == 4) {
                signedEnds.put((long) range.getAsNumber(2).intValue() + range.getAsNumber(3).intValue(), name);
            }
        }
        Matcher m = OBJ.matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            Map.Entry<Long, String> parent = signedEnds.floorEntry((long) m.start());
            if (parent == null) {
                continue;
            }
            PdfObject obj = reader.getPdfObject(Integer.parseInt(m.group(1)));
            if (obj instanceof PdfDictionary) {
                PdfName type = ((PdfDictionary) obj).getAsName(PdfName.TYPE);
                if (PdfName.ANNOT.equals(type) || PdfName.SIG.equals(type)) {
                    changed.add(new PdfChangedObject(type, parent.getValue(), af.getRevision(parent.getValue())));
                }
            }
        }
        reader.close();
    }

    public List<PdfChangedObject> getChangedObject() {
        return changed;
    }
}
