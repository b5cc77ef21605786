/*
 * Models the CLIDEInfo ASN.1 structure: an optional INTEGER version, a private key info, an OCTET
 * STRING request id, a log hash and an optional OCTET STRING bicasContract, in that order. Objects
 * come either from field values through the constructors or from a parsed SEQUENCE through decode,
 * which hands the nested parts to ClidePrivKeyInfo and ClideLogHash. toASN1Object writes the
 * fields back in the same order and skips the two optional ones when null, and getAttribute wraps
 * the result as a ClideInfoAttribute.
 */
package pl.pelritec.procertum.clide;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.math.BigInteger;

import lombok.SneakyThrows;

/**
 * Struktura CLIDEInfo, przenoszona jako atrybut {@link ClideInfoAttribute}.
 */
public class ClideInfo implements ASN1Type {

	public static ObjectID objectID = new ObjectID(
			"1.2.616.1.113527.3.1.1.2", "clideInfoId");

	private INTEGER version;

	private ClidePrivKeyInfo privKeyInfo;

	private OCTET_STRING clideReqId;

	private ClideLogHash logHash;

	private OCTET_STRING bicasContract;

	/**
	 * Constructors without a version leave it null, and those without bicasContract leave that
	 * null, so toASN1Object omits them; byte arrays are wrapped as OCTET STRINGs.
	 */
	public ClideInfo(ClidePrivKeyInfo privKeyInfo, byte[] clideReqId,
			ClideLogHash logHash) {
		this(null, privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}

    public ClideInfo(int version, ClidePrivKeyInfo privKeyInfo, byte[] clideReqId,
            ClideLogHash logHash) {
        this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId),
                logHash, null);
    }

	public ClideInfo(BigInteger version, ClidePrivKeyInfo privKeyInfo,
			byte[] clideReqId, ClideLogHash logHash) {
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId),
				logHash, null);
	}

    public ClideInfo(ClidePrivKeyInfo privKeyInfo, byte[] clideReqId,
            ClideLogHash logHash, byte[] bicasContract) {
        this(null, privKeyInfo, new OCTET_STRING(clideReqId), logHash,
                new OCTET_STRING(bicasContract));
    }

    public ClideInfo(int version, ClidePrivKeyInfo privKeyInfo, byte[] clideReqId,
            ClideLogHash logHash, byte[] bicasContract) {
        this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId),
                logHash, new OCTET_STRING(bicasContract));
    }

    public ClideInfo(BigInteger version, ClidePrivKeyInfo privKeyInfo,
            byte[] clideReqId, ClideLogHash logHash, byte[] bicasContract) {
        this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId),
                logHash, new OCTET_STRING(bicasContract));
    }

	public ClideInfo(INTEGER version, ClidePrivKeyInfo privKeyInfo,
			OCTET_STRING clideReqId, ClideLogHash logHash,
			OCTET_STRING bicasContract) {
		this.version = version;
		this.privKeyInfo = privKeyInfo;
		this.clideReqId = clideReqId;
		this.logHash = logHash;
		this.bicasContract = bicasContract;
	}

	public ClideInfo(ASN1Object clideInfo) {
		decode(clideInfo);
	}

	/**
	 * Accepts only a SEQUENCE of three to five components; Lombok's SneakyThrows lets the
	 * CodingException escape although the signature declares none.
	 */
	@Override
	@SneakyThrows
	public void decode(ASN1Object asn1)
	{
		if(asn1 instanceof SEQUENCE)
		{
			SEQUENCE seq = (SEQUENCE) asn1;
			int size = seq.countComponents();
			if(size>=3 && size <=5)
			{
				// Slots follow the full layout, from 0 for version to 4 for bicasContract; i is
				// the slot and runs one ahead of the component index j once the version is
				// missing.
				Object tab[] = new Object[5];
				int i = 0;
				for(int j=0; j<size; j++)
				{
					ASN1Object obj = seq.getComponentAt(j);
					switch(i)
					{
					case 0:
						// the version is optional; without it the component is the private key info
						if(obj instanceof INTEGER)
						{
							tab[i] = obj;
							break;
						}
						else
						{
							// There is no break here, so control falls through to case 1 and the
							// same component is parsed as the private key info in slot 1.
							i++;
						}
					case 1:
							try {
								tab[i] = new ClidePrivKeyInfo(obj);
								break;
							} catch (Exception e) {
								// A nested decoding failure is reported with this structure's own
								// message; other exceptions pass through unchanged.
								if (e instanceof CodingException)
									throw new CodingException("Object is not CLIDEInfo");
								throw e;
							}
					case 2: if(obj instanceof OCTET_STRING)
							tab[i] = obj;
						else
							throw new CodingException("Object is not CLIDEInfo");
							break;
					case 3: try {
								tab[i] = new ClideLogHash(obj);
							} catch (Exception e) {
								if (e instanceof CodingException)
									throw new CodingException("Object is not CLIDEInfo");
								throw e;
							}
							break;
					case 4:
						if(obj instanceof OCTET_STRING)
							tab[i] = obj;
						else
							throw new CodingException("Object is not CLIDEInfo");
							break;
					}
					i++;
				}
				// Example: three components without a version fill slots 1 to 3 and end with i at
				// 4, which is accepted. Three with a version end at 3, and five without one reach
				// slot 5, which no case handles, and end at 6; both are rejected.
				if (i < 4 || i > 5)
					throw new CodingException("Object is not CLIDEInfo");
				// Slots that were never filled are null, so a missing version or bicasContract
				// leaves that field null.
				version = (INTEGER) tab[0];
				privKeyInfo = (ClidePrivKeyInfo) tab[1];
				clideReqId = (OCTET_STRING) tab[2];
				logHash = (ClideLogHash) tab[3];
				bicasContract = (OCTET_STRING) tab[4];
			}
			else
			{
					throw new CodingException("Object is not CLIDEInfo");
			}
		}
		else
		{
			throw new CodingException("Object is not CLIDEInfo");
		}
	}

	@Override
	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		if (null != this.version) {
			seq.addComponent(this.version);
		}
		// privKeyInfo and logHash are dereferenced, so they must be set before encoding.
		seq.addComponent(this.privKeyInfo.toASN1Object());
		seq.addComponent(this.clideReqId);
		seq.addComponent(this.logHash.toASN1Object());
		if (null != this.bicasContract) {
			seq.addComponent(this.bicasContract);
		}
		return seq;
	}

	public INTEGER getVersion() {
		return this.version;
	}

	public ClidePrivKeyInfo getPrivKeyInfo() {
		return this.privKeyInfo;
	}

	public OCTET_STRING getClideReqId() {
		return this.clideReqId;
	}

	public ClideLogHash getLogHash() {
		return this.logHash;
	}

	public OCTET_STRING getBicasContract() {
		return this.bicasContract;
	}

	public Attribute getAttribute() {
		return new ClideInfoAttribute(this);
	}

}
