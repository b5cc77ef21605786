/*
 * Builds and reads MIME header text that describes a file. createMimeContentDescription assembles
 * headers in a fixed order and joins them with newlines through TextHelper.
 * getContentDispositionFilename scans multi-line text for a quoted filename, and neither method
 * keeps state.
 */
package pl.pelritec.procertum.util.internet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.TextHelper;

public class MimeHeaders {

	private static final Logger log = LoggerFactory.getLogger(MimeHeaders.class);
	
	/**
	 * Returns the quoted value from the first line that starts with Content-Disposition and
	 * matches the pattern, so Content-Disposition: filename="a.pdf" gives a.pdf; blank input or no
	 * match gives null. The prefix check is case-sensitive even though the pattern is not.
	 */
	public static String getContentDispositionFilename(String text) {
		if (StringUtils.isBlank(text)) return null;
		
		
		LineIterator it = new LineIterator(new StringReader(text));
		
		String newName = null;
		
		while (it.hasNext()) {
			String line = it.next();
			if (!line.startsWith("Content-Disposition")) {
				continue;
			}
			Pattern p = Pattern.compile("Content-Disposition: filename=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(line);
			
			if (m.find()) {
				newName = m.group(1);
				break;
			}
		}
		return newName;
	}
	
	
	/**
	 * tworzy naglowki MIME opisujace zawartosc pliku (typ, kodowanie,
	 * opcjonalny opis i nazwe pliku); opis spoza ASCII jest kodowany QCodec (ISO-8859-2)
	 * 
	 * @throws EncoderException 
	 */
	public static String createMimeContentDescription(String filename, String contentType, String description) throws EncoderException {
		if (filename == null) {
			throw new IllegalArgumentException("filename is null");
		}
		List<MimeHeader> headers = new ArrayList<MimeHeader>();
		headers.add(new MimeHeader("MIME-Version", "1.0"));
		
		// Null, empty or whitespace-only content types fall back to application/octet-stream.
		if (StringUtils.isNotBlank(contentType)) {
			headers.add(new MimeHeader("Content-Type", contentType));
		} else if (StringUtils.isBlank(contentType)) {
			headers.add(new MimeHeader("Content-Type", "application/octet-stream"));
		}
		headers.add(new MimeHeader("Content-Transfer-Encoding", "binary"));
		if (StringUtils.isNotBlank(description)) {
			
			String d = description;
			
			// Any character outside printable ASCII (32 to 126), such as a tab or a Polish letter,
			// makes the whole description a Q-encoded ISO-8859-2 word; plain ASCII text is kept
			// verbatim.
			if (!StringUtils.isAsciiPrintable(description)) {
				QCodec qcodec = new QCodec("ISO-8859-2");
				d = qcodec.encode(description);
			}
			
			headers.add(new MimeHeader("Content-Description", d));
		}
		// The filename is wrapped in quotes but not encoded, so it is written exactly as given.
		headers.add(new MimeHeader("Content-Disposition", "filename=\""+filename+"\""));
		
		return TextHelper.join(headers,"\n");
	}
}
