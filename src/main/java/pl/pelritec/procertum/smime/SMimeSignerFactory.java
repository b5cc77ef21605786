/*
 * Returns a new SMimeService as the SMimeSigner on each call.
 */
package pl.pelritec.procertum.smime;

/**
 * 
 * <h1>S/MIME Factory</h1>
 *
 */
public class SMimeSignerFactory
{
    public static SMimeSigner getInstance()
    {
        return new SMimeService();
    }
}
