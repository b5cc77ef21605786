package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;

/**
 * One row of a property table: a label, a short value, and a detailed value shown below the table.
 * The group number orders the rows by kind (e.g. 2 - extensions, 4 - fingerprint, 5 - time-stamps).
 */
public class CertificateProperty {

	private final String propName;
	private final String propValue;
	private final String extendedPropValue;
	private final int group;
	private ObjectID oid;
	private byte[] byteValue;
	private Object value;

	public CertificateProperty(String propName, String propValue) {
		this(propName, propValue, null, 0);
	}

	public CertificateProperty(String propName, String propValue, int group) {
		this(propName, propValue, null, group);
	}

	public CertificateProperty(String propName, String propValue, String extendedPropValue) {
		this(propName, propValue, extendedPropValue, 0);
	}

	public CertificateProperty(String propName, String propValue, String extendedPropValue, int group) {
		this.propName = propName;
		this.propValue = propValue;
		this.extendedPropValue = extendedPropValue;
		this.group = group;
	}

	public String getPropName() {
		return propName;
	}

	public String getPropValue() {
		return propValue == null ? "" : propValue;
	}

	/** The detailed value; without one, the short value. */
	public String getExtendedPropValue() {
		return extendedPropValue == null ? getPropValue() : extendedPropValue;
	}

	public int getGroup() {
		return group;
	}

	public ObjectID getOid() {
		return oid;
	}

	public void setOid(ObjectID oid) {
		this.oid = oid;
	}

	public byte[] getByteValue() {
		return byteValue;
	}

	public void setByteValue(byte[] byteValue) {
		this.byteValue = byteValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return propName + ": " + getPropValue();
	}
}
