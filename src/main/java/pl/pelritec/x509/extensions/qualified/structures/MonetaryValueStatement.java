/*
 * Models one QC statement carrying a three-letter currency code, a non-negative amount and an
 * exponent, and converts it to and from an ASN.1 SEQUENCE of PrintableString, INTEGER, INTEGER.
 * Constructing any instance registers the class with QCStatement under statementID, so that
 * statement type can later be decoded into this class. The constructor and setters check values,
 * decode fills the same fields from a parsed structure, and toASN1Object writes them back in the
 * same order.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

import java.math.BigInteger;

public class MonetaryValueStatement extends QCStatementInfo {

	/**
	 * Identifier returned by getStatementID and used as the registration key in both constructors.
	 */
	public final static ObjectID statementID = new ObjectID("0.4.0.1862.1.2", "TransactionLimitQCStatement");

	public final static String CURRENCY_CODE_PLN = "PLN";
	
	/**
	 * The defaults give PLN, amount 0 and exponent 0, so an object from the no-argument
	 * constructor still encodes a complete SEQUENCE.
	 */
	private String currencyCode = CURRENCY_CODE_PLN;
	private BigInteger amount = new BigInteger("0");
	private BigInteger exponent = new BigInteger("0");
	
	public MonetaryValueStatement() {
		QCStatement.register(statementID, MonetaryValueStatement.class);
	}
	
	public MonetaryValueStatement(String currencyCode, BigInteger amount, BigInteger exponent) {

		// Calls the no-argument constructor first, so registration happens even if a check below
		// throws.
		this();
		if ((currencyCode == null) || (currencyCode.length() != 3)) {
			throw new IllegalArgumentException("invalid currencyCodeAlphabetic");
		}
		// compareTo returns -1 only for negative values, so zero is accepted; the exponent may be
		// any non-null value, negative included.
		if ((amount == null) || (amount.compareTo(BigInteger.ZERO) == -1)) {
			throw new IllegalArgumentException("invalid amount");
		}
		if (exponent == null) {
			throw new IllegalArgumentException("invalid exponent");
		}
		this.currencyCode = currencyCode;
		this.amount = amount;
		this.exponent = exponent;
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#getStatementID()
	 */
	public ObjectID getStatementID() {
		return MonetaryValueStatement.statementID;
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object asn1Object) {
		try {
			// Fields are set as each component is read, so a failure on amount or exponent leaves
			// currencyCode already replaced; only the ASN.1 types are checked here, not the code
			// length or the amount's sign.
			ASN1Object currencyObj = asn1Object.getComponentAt(0);
			if (!(currencyObj instanceof PrintableString)) {
				StringBuffer buffer = new StringBuffer("B??d dekodowania sktuktury MonetaryValue");
				buffer.append(" Brak pola currency w spodziewanym miejscu.");
				throw new CodingException(buffer.toString());
			}
			this.currencyCode = (String)((PrintableString )currencyObj).getValue();
			
			ASN1Object amountObj = null;
			try {
				amountObj = asn1Object.getComponentAt(1);
				if (!(amountObj instanceof INTEGER)) {
					StringBuffer buffer = new StringBuffer("B??d dekodowania sktuktury MonetaryValue.");
					buffer.append(" Brak pola amount w spodziewanym miejscu.");
					throw new CodingException(buffer.toString());
				}
				this.amount = (BigInteger)((INTEGER )amountObj).getValue();
			} catch (Exception ex) {
				throw new CodingException("B??d parsowanie struktury MonetaryValue.");
			}
			
			ASN1Object exponentObj = null;
			try {
				exponentObj = asn1Object.getComponentAt(2);
				if (!(exponentObj instanceof INTEGER)) {
					StringBuffer buffer = new StringBuffer("B??d dekodowania sktuktury MonetaryValue.");
					buffer.append(" Brak pola exponent w spodziewanym miejscu.");
					throw new CodingException(buffer.toString());
				}
				this.exponent = (BigInteger)((INTEGER )exponentObj).getValue();
			} catch (Exception ex) {
				throw new CodingException("B??d parsowanie struktury MonetaryValue.");
			}

		} catch (Exception ex) {
			// rethrow lets the checked CodingException leave decode, whose signature declares no
			// exceptions.
			throw rethrow(ex);
		}
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#toASN1Object()
	 */
	public ASN1Object toASN1Object() {
		
		// The component order must match the indexes decode reads: currency at 0, amount at 1,
		// exponent at 2.
		SEQUENCE result = new SEQUENCE();
		result.addComponent(new PrintableString(this.currencyCode));
		result.addComponent(new INTEGER(this.amount));
		result.addComponent(new INTEGER(this.exponent));
		return result;
	}

	public void setCurrencyCode(String currencyCode) {
		if ((currencyCode == null) || (currencyCode.length() != 3)) {
			throw new IllegalArgumentException("invalid currencyCodeAlphabetic");
		}
		this.currencyCode = currencyCode;
	}
	
	public String getCurrencyCode() {
		return this.currencyCode;
	}

	public void setAmount(BigInteger amount) {
		if ((amount == null) || (amount.compareTo(BigInteger.ZERO) == -1)) {
			throw new IllegalArgumentException("invalid amount");
		}
		this.amount = amount;
	}

	public BigInteger getAmount() {
		return this.amount;
	}

	public void setExponent(BigInteger exponent) {
		if (exponent == null) {
			throw new IllegalArgumentException("invalid exponent");
		}
		this.exponent = exponent;
	}

	public BigInteger getExponent() {
		return this.exponent;
	}

	/* (non-Javadoc)
	 * @see iaik.x509.extensions.qualified.structures.QCStatementInfo#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("\ncurrencyCode: ");
		buffer.append(this.currencyCode);

		buffer.append("\namount: ");
		buffer.append(this.amount.toString());

		buffer.append("\nexponent: ");
		buffer.append(this.exponent.toString());

		return buffer.toString();
	}

	// Throws a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so no check happens at run time; the RuntimeException return
		// type lets callers write throw rethrow(ex).
		throw (T) thrown;
	}
}
