package pl.pelritec.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.V3Extension;

/**
 * S/MIME capabilities extension whose value is a fixed list of algorithms rather than one passed
 * in.
 */
public class SmimeCapabilitiesExtension extends V3Extension
{
  /** OID */
  public final static ObjectID oid = ObjectID.smimeCapabilities;
  
  private SEQUENCE capabilities;

  
  /**
   * Called only to fill capabilities, so toString works before init.
   */
  public SmimeCapabilitiesExtension()
  {
  	toASN1Object();
  }
  
  public String toString() {
      return capabilities.toString();
  }

    /**
     * Rebuilds the list on every call and overwrites capabilities, so a value set by init is
     * replaced here. Order is RC2-CBC and RC4, each with 128 as parameter, then DES-CBC and
     * DES-EDE3-CBC with no parameter.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE seq1 = new SEQUENCE();
        seq1.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        seq1.addComponent(new INTEGER(128));
        
        SEQUENCE seq2 = new SEQUENCE();
        seq2.addComponent(AlgorithmID.rc4.getAlgorithm());
        seq2.addComponent(new INTEGER(128));
        
        SEQUENCE seq3 = new SEQUENCE();
        seq3.addComponent(AlgorithmID.des_CBC.getAlgorithm());
        
        SEQUENCE seq4 = new SEQUENCE();
        seq4.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
        
    	capabilities = new SEQUENCE();
    	capabilities.addComponent(seq1);
    	capabilities.addComponent(seq2);
    	capabilities.addComponent(seq3);
    	capabilities.addComponent(seq4);

        return capabilities;
    }


	/** Initializes the extension from the given ASN.1 object.
	  * @param obj the ASN.1 object that belongs to this extension.
	  */
	public void init(ASN1Object obj) {
		capabilities = (SEQUENCE)obj;
	}

	/** Returns the hash code of the extension, derived from its object ID.
	  * @return the hash code of this extension.
	  */
	public int hashCode() {
		return oid.hashCode();
	}

	/** Returns the object ID related to this extension.
	  * @return the object ID related to this extension.
	  */
	public ObjectID getObjectID() {
		return oid;
	}

}
