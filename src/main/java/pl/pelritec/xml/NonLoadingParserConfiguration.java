/*
 * Answers false whenever the load-external-dtd feature is queried, whatever value was set for it,
 * and takes every other feature from the inherited Xerces configuration.
 */
package pl.pelritec.xml;

import org.apache.xerces.parsers.XIncludeAwareParserConfiguration;

/**
 * Parser configuration that never loads external DTDs.
 */
public class NonLoadingParserConfiguration extends XIncludeAwareParserConfiguration {

	public NonLoadingParserConfiguration() {
		super();
	}
	
	public boolean getFeature(String feature) {
		if (feature.equals("http://apache.org/xml/features/nonvalidating/load-external-dtd"))
		    return false;
		return super.getFeature(feature);
	}
}
