/*
 * Holds one dotted object identifier string as a constant for shared use.
 */
package pl.pelritec.x509.extensions.qualified.structures;

public interface QcStatementOids
{
	public final static String	ID_ETSI_QCS_QCCOMPILANCE		= "0.4.0.1862.1.1";
}
