/*
 * Holds a single INTEGER keySource and maps it to and from a SEQUENCE that contains just that
 * INTEGER; ClideInfo uses it for its private key info component.
 */
package pl.pelritec.procertum.clide;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import lombok.SneakyThrows;

public class ClidePrivKeyInfo implements ASN1Type {

	private INTEGER keySource;

    public ClidePrivKeyInfo(BigInteger keySource) {
        this(new INTEGER(keySource));
    }

    public ClidePrivKeyInfo(int keySource) {
        this(new INTEGER(keySource));
    }

	/**
	 * The given INTEGER reference is stored as is.
	 */
	public ClidePrivKeyInfo(INTEGER keySource) {
		this.keySource = keySource;
	}

	public ClidePrivKeyInfo(ASN1Object privKey){
		decode(privKey);
	}

	/**
	 * Anything other than a one-component SEQUENCE whose element is an INTEGER raises
	 * CodingException, which SneakyThrows lets out undeclared and ClideInfo.decode reports with
	 * its own message.
	 */
	@Override
	@SneakyThrows
	public void decode(ASN1Object asn1) {
		if(asn1 instanceof SEQUENCE)
		{
			SEQUENCE seq = (SEQUENCE)asn1;
			if(1 == seq.countComponents()){
				ASN1Object obj = seq.getComponentAt(0);
				if(obj instanceof INTEGER)
					keySource = (INTEGER)obj;
				else
					throw new CodingException("Object is not CLIDEPrivKeyInfo");
			}
			else
				throw new CodingException("Object is not CLIDEPrivKeyInfo");

		}
		else
			throw new CodingException("Object is not CLIDEPrivKeyInfo");
	}

	@Override
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(this.keySource);
		return seq;
	}

	public INTEGER getKeySource() {
		return this.keySource;
	}
}
