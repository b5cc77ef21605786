/*
 * Decides whether a stream parses as XML with a SAX reader, and rejects input whose parse asked
 * for any entity to be resolved. getXMLReader supplies the reader, and an ExternalEntityDetector
 * serves as its content, DTD, entity and error handler. The detector records each resolveEntity
 * call and returns empty content in place of the entity, so parsing continues and the flag is
 * checked after the whole parse.
 */
package pl.pelritec.xml;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class XmlDetector {

	private static final Logger		logger	= LoggerFactory.getLogger(XmlDetector.class);
	
	private XmlDetector(){};
	
	@Deprecated
	@SneakyThrows(IOException.class)
	public static Boolean isXML(InputStream in) {
	
		// getXMLReader throws a RuntimeException when no SAX reader can be created, so that case
		// is not reported as false.
		XMLReader xr = getXMLReader();  
		Boolean isXML = false;
		
		try {
			// A new detector per call keeps the external-entity flag from carrying over between
			// parses.
			ExternalEntityDetector detector = new ExternalEntityDetector();
			xr.setContentHandler(detector);
			xr.setDTDHandler(detector);
			xr.setEntityResolver(detector);
			// DefaultHandler ignores recoverable errors and throws on fatal ones, so only input
			// that is not well-formed ends the parse with a SAXException.
			xr.setErrorHandler(detector);
			
			xr.parse(new InputSource(in));
			
			// input referring to external entities is not accepted as XML
			if (detector.getExternalEntityResolved()) return false;
			
			isXML = true;
			
		} catch (SAXException ex) {
			logger.debug("", ex); 
		} catch (CharConversionException ex) {
			logger.debug("", ex); 
		} 
		
		return isXML;
	}

	/**
	 * Delegates to the deprecated isXML with no extra checks.
	 */
	public static Boolean canSignAsXML(InputStream in) {
		return isXML(in);
	}
	
	public static XMLReader getXMLReader() {
		
		XMLReader xmlreader = null;
		
		try {
			xmlreader = XMLReaderFactory.createXMLReader();
		} catch (Exception ex) {
			logger.debug("", ex); 
		}
		
		// the JDK's bundled Xerces parser replaces the default one when available
		try {
			xmlreader = XMLReaderFactory
				.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");			
		} catch (Exception ex) { 
			logger.debug("", ex); 
		} 
		
		if (xmlreader == null) 
			throw new RuntimeException("Can't create XMLReader. No SAX driver found."); 
		
		return xmlreader; 
	}
	
	static class ExternalEntityDetector extends DefaultHandler {

		private boolean externalEntityResolved = false;

		public boolean getExternalEntityResolved() {
			return externalEntityResolved;
		}

		/**
		 * Called for each external entity the parser resolves, including an external DTD subset.
		 * The empty stream stands in for the entity's content so no outside source is read.
		 */
		public InputSource resolveEntity(String publicId, String systemId) {
			  externalEntityResolved = true;
			  return new InputSource(IOUtils.toInputStream(""));
		}
		
	}

}
