/*
 * Holds one of five ASN.1 string types a directory string may take, set by whichever constructor
 * is used. It hands that string back or prints it, but does no encoding or decoding itself.
 */
package pl.pelritec.pki.cms.directory;

import iaik.asn1.BMPString;
import iaik.asn1.PrintableString;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

/**
 * DirectoryString syntax.
 */
public class DirectoryString 
{
	/**
	 * Only the field given to the constructor is set, and the others stay null.
	 */
	private T61String t61String = null;
	private PrintableString printableString = null;
	private UNIString uniString = null;
	private UTF8String utf8String = null;
	private BMPString bmpString = null;	

	public DirectoryString(T61String t61String) 
	{
		this.t61String = t61String;
	}

	public DirectoryString(PrintableString printableString) 
	{
		this.printableString = printableString;
	}

	public DirectoryString(UNIString uniString) 
	{
		this.uniString = uniString;
	}

	public DirectoryString(UTF8String utf8String) 
	{
		this.utf8String = utf8String;
	}

	public DirectoryString(BMPString bmpString) 
	{
		this.bmpString = bmpString;
	}

	/**
	 * Checks the fields in a fixed order (T61, Printable, UNI, UTF8, BMP) and returns the first
	 * non-null one typed as Object, so callers must test its class. Passing null to a constructor
	 * makes this return null.
	 */
	public Object getDirectoryString()
	{
		if (t61String != null)
			return t61String;
		else if (printableString != null)
			return printableString;
		else if (uniString != null)
			return uniString;
		else if (utf8String != null)
			return utf8String;
		else if (bmpString != null)
			return bmpString;
		else
			return null;
	}

    @Override
    public String toString() 
    {
        StringBuffer str = new StringBuffer();
        str.append("\nDirectoryString: ");
		// Uses the same order as getDirectoryString; with every field null, only the label is
		// printed.
		if (t61String != null)
			str.append(t61String.toString());
		else if (printableString != null)
			str.append(printableString.toString());
		else if (uniString != null)
			str.append(uniString.toString());
		else if (utf8String != null)
			str.append(utf8String.toString());
		else if (bmpString != null)
			str.append(bmpString.toString());
        return str.toString();
    }
}
