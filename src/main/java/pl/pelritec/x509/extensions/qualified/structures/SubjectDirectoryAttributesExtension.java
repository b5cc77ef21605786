package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Container klas dla rozszerzenia SubjectDirectoryAttributes.
 */
public class SubjectDirectoryAttributesExtension
{
	/**
	 * Holds the extension passed to the constructor. buildAttributes replaces it with a newly
	 * built one whenever at least one value is set; otherwise it keeps its earlier value, which is
	 * null after the no-arg constructor.
	 */
	private SubjectDirectoryAttributes			subjectDirectoryAttributes;

	private String								gender;
	private String								genderAsn1Type;

	private String								placeOfBirth;
	private String								placeOfBirthAsn1Type;

	private Date								dateOfBirth;

	private String								title;
	private String								titleAsn1Type;

	/**
	 * Each entry of a list field becomes its own attribute. All entries in one list share the
	 * single ASN.1 string type stored next to it.
	 */
	private ArrayList							countriesOfResidence;
	private String								countryOfResidenceAsn1Type;

	private ArrayList							countriesOfCitizenship;
	private String								countryOfCitizenshipAsn1Type;

	private ArrayList							emails;
	private String								emailAsn1Type;
	
	private ArrayList							roles;
	
	private ArrayList							telephones;
	private String								telephoneAsn1Type;
	
	private ArrayList							faxes;
	private String								faxAsn1Type;

	/**
	 * decode copies this from the extension it reads. buildAttributes applies it to each extension
	 * it creates.
	 */
	private boolean								critical					= false;

	public SubjectDirectoryAttributesExtension()
	{

	}

	/**
	 * Konstruktor tworzacy obiekt z istniejacego rozszerzenia dekodujac go.
	 * 
	 * @param subjectDirectoryAttributes istniejace rozszerzenie
	 */
	public SubjectDirectoryAttributesExtension(SubjectDirectoryAttributes subjectDirectoryAttributes)
	{
		// A null extension is accepted. In that case decode returns at once and every field keeps
		// its default.
		this.subjectDirectoryAttributes = subjectDirectoryAttributes;
		decode();
	}

	public SubjectDirectoryAttributes getSubjectDirectoryAttributes()
	{
		// Rebuilds on every call, so setter changes made after decoding show up here. Later calls
		// return a new object rather than updating this one.
		buildAttributes();
		return subjectDirectoryAttributes;
	}

	public void setCritical(boolean critical)
	{
		this.critical = critical;
	}

	public boolean isCritical()
	{
		return critical;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public String getGender_asn1Type()
	{
		return this.genderAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola gender w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param genderAsn1Type nowy typ pola gender
	 */
	public void setGender_asn1Type(String genderAsn1Type)
	{
		this.genderAsn1Type = genderAsn1Type;
	}

	public Date getDateOfBirth()
	{
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth)
	{
		this.dateOfBirth = dateOfBirth;
	}

	public String getPlaceOfBirth()
	{
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String placeOfBirth)
	{
		this.placeOfBirth = placeOfBirth;
	}

	/**
	 * Zwraca typ pola placeOfBirth w ANS.1 STRING. Wspierane typy to printableString, teletextString,
	 * universalString, utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola placeOfBirth w ANS.1 STRING
	 */
	public String getPlaceOfBirth_asn1Type()
	{
		return placeOfBirthAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola placeOfBirth w ANS.1 STRING. Wspierane typy to printableString, teletextString,
	 * universalString, utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param placeOfBirthAsn1Type nowy typ pola placeOfBirth w ANS.1 STRING.
	 */
	public void setPlaceOfBirth_asn1Type(String placeOfBirthAsn1Type)
	{
		this.placeOfBirthAsn1Type = placeOfBirthAsn1Type;
	}

	/**
	 * Zwraca pierwszy element z wartosci pola CountryOfCitizenship lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return pierwszy element z wartosci pola CountryOfCitizenship lub <b>null</b> jesli nie istnieje
	 */
	public String getCountryOfCitizenship()
	{
		// A null or empty list, for example after setCountryOfCitizenships(new String[0]), gives
		// null.
		if (this.countriesOfCitizenship == null || countriesOfCitizenship.isEmpty())
			return null;
		else
			return (String) countriesOfCitizenship.get(0);
	}

	/**
	 * Zwraca wszystkie wartosci pola CountryOfCitizenship lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return wszystkie wartosci pola CountryOfCitizenship lub <b>null</b> jesli nie istnieje
	 */
	public String[] getCountryOfCitizenships()
	{
		if (this.countriesOfCitizenship == null)
			return null;

		// Returns a new array, so changing it does not change the stored list.
		String[] result = new String[countriesOfCitizenship.size()];
		this.countriesOfCitizenship.toArray(result);
		return result;
	}

	/**
	 * Dodaje do listy wartosci pola CountryOfCitizenship nowa wartosc. Jesli pole nie istnieje tworzy je rzez dodania
	 * nowego elementu.
	 * 
	 * @param countryOfCitizenship nowa warosc dodawana do listy wartosci pola CountryOfCitizenship
	 */
	public void setCountryOfCitizenship(String countryOfCitizenship)
	{
		// Appends rather than replaces. Passing the same value twice stores it twice, and it is
		// then encoded as two attributes.
		if (this.countriesOfCitizenship == null)
			countriesOfCitizenship = new ArrayList();

		countriesOfCitizenship.add(countryOfCitizenship);
	}

	/**
	 * Zwraca typ pola CountryOfCitizenship w ANS.1 STRING. Wspierane typy to printableString, teletextString,
	 * universalString, utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola CountryOfCitizenship w ANS.1 STRING
	 */
	public String getCountryOfCitizenship_asn1Type()
	{
		return countryOfCitizenshipAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola CountryOfCitizenship w ANS.1 STRING. Wspierane typy to printableString, teletextString,
	 * universalString, utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param countryOfCitizenshipAsn1Type - nowy typ dla pola CountryOfCitizenship
	 */
	public void setCountryOfCitizenship_asn1Type(String countryOfCitizenshipAsn1Type)
	{
		this.countryOfCitizenshipAsn1Type = countryOfCitizenshipAsn1Type;
	}

	/**
	 * Ustawia pole CountryOfCitizenship z tablicy wartosci.
	 * 
	 * @param countryOfCitizenship array zawierajacy tablice wartosci
	 */
	public void setCountryOfCitizenships(String[] countryOfCitizenship)
	{
		// A null array leaves the current list untouched. Any other array, including an empty one,
		// replaces the list. The other array setters follow the same rule.
		if (countryOfCitizenship == null)
			return;

		this.countriesOfCitizenship = new ArrayList();
		for (int i = 0; i < countryOfCitizenship.length; i++)
			countriesOfCitizenship.add(countryOfCitizenship[i]);
	}

	/**
	 * Zwraca pierwszy element z wartosci pola CountryOfResidence lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return pierwszy element z wartosci pola CountryOfResidence lub <b>null</b> jesli nie istnieje
	 */
	public String getCountryOfResidence()
	{
		if (this.countriesOfResidence == null || countriesOfResidence.isEmpty())
			return null;
		else
			return (String) countriesOfResidence.get(0);
	}

	/**
	 * Zwraca wszystkie wartosci pola CountryOfResidence lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return wszystkie wartosci pola CountryOfResidence lub <b>null</b> jesli nie istnieje
	 */
	public String[] getCountryOfResidences()
	{
		if (this.countriesOfResidence == null)
			return null;

		String[] result = new String[countriesOfResidence.size()];
		this.countriesOfResidence.toArray(result);
		return result;
	}

	/**
	 * Dodaje do listy wartosci pola CountryOfResidence nowa wartosc. Jesli pole nie istnieje tworzy je rzez dodania
	 * nowego elementu.
	 * 
	 * @param countryOfResidence nowa warosc dodawana do listy wartosci pola CountryOfResidence
	 */
	public void setCountryOfResidence(String countryOfResidence)
	{
		if (this.countriesOfResidence == null)
			countriesOfResidence = new ArrayList();

		countriesOfResidence.add(countryOfResidence);
	}

	/**
	 * Zwraca typ pola CountryOfResidence w ANS.1 STRING. Wspierane typy to printableString, teletextString,
	 * universalString, utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola CountryOfResidence w ANS.1 STRING
	 */
	public String getCountryOfResidence_asn1Type()
	{
		return countryOfResidenceAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola CountryOfResidence w ANS.1 STRING. Wspierane typy to printableString, teletextString,
	 * universalString, utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param countryOfResidenceAsn1Type - nowy typ dla pola CountryOfResidence
	 */
	public void setCountryOfResidence_asn1Type(String countryOfResidenceAsn1Type)
	{
		this.countryOfResidenceAsn1Type = countryOfResidenceAsn1Type;
	}

	/**
	 * Ustawia pole CountryOfResidence z tablicy wartosci.
	 * 
	 * @param countryOfResidences tablica zawierajaca nowe wartosci dla pola CountryOfResidence
	 */
	public void setCountryOfResidences(String[] countryOfResidences)
	{
		if (countryOfResidences == null)
			return;

		this.countriesOfResidence = new ArrayList();
		for (int i = 0; i < countryOfResidences.length; i++)
			countriesOfResidence.add(countryOfResidences[i]);
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Zwraca typ pola Title w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola Title w ANS.1 STRING
	 */
	public String getTitle_asn1Type()
	{
		return titleAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola Title w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param titleAsn1Type - nowy typ dla pola Title
	 */
	public void setTitle_asn1Type(String titleAsn1Type)
	{
		this.titleAsn1Type = titleAsn1Type;
	}

	/**
	 * Zwraca pierwszy element z wartosci pola Role lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return pierwszy element z wartosci pola Role lub <b>null</b> jesli nie istnieje
	 */
	public String getRole()
	{
		if (this.roles == null || roles.isEmpty())
			return null;
		else
			return (String) roles.get(0);
	}

	/**
	 * Zwraca wszystkie wartosci pola Role lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return wszystkie wartosci pola Role lub <b>null</b> jesli nie istnieje
	 */
	public String[] getRoles()
	{
		if (this.roles == null)
			return null;

		String[] result = new String[roles.size()];
		this.roles.toArray(result);
		return result;
	}

	/**
	 * Dodaje do listy wartosci pola Role nowa wartosc. Jesli pole nie istnieje tworzy je rzez dodania nowego elementu.
	 * 
	 * @param role nowa wartosc dodawana do listy wartosci pola Role
	 */
	public void setRole(String role)
	{
		if (this.roles == null)
			roles = new ArrayList();

		roles.add(role);
	}

	/**
	 * Ustawia pole Role z tablicy wartosci.
	 * 
	 * @param roles tablica wartosci pola Role
	 */
	public void setRoles(String[] roles)
	{
		if (roles == null)
			return;

		this.roles = new ArrayList();
		for (int i = 0; i < roles.length; i++)
			this.roles.add(roles[i]);
	}

	/**
	 * Zwraca pierwszy element z wartosci pola Email lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return pierwszy element z wartosci pola Email lub <b>null</b> jesli nie istnieje
	 */
	public String getEmail()
	{
		if (this.emails == null || emails.isEmpty())
			return null;
		else
			return (String) this.emails.get(0);
	}

	/**
	 * Zwraca wszystkie wartosci pola Email lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return wszystkie wartosci pola Email lub <b>null</b> jesli nie istnieje
	 */
	public String[] getEmails()
	{
		if (this.emails == null)
			return null;

		String[] result = new String[emails.size()];
		this.emails.toArray(result);
		return result;
	}

	/**
	 * Dodaje do listy wartosci pola Email nowa wartosc. Jesli pole nie istnieje tworzy je przez dodania nowego
	 * elementu.
	 * 
	 * @param email nowa wartosc dodawana do listy wartosci pola Email
	 */
	public void setEmail(String email)
	{
		if (this.emails == null)
			this.emails = new ArrayList();

		this.emails.add(email);
	}

	/**
	 * Zwraca typ pola Email w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola Email w ANS.1 STRING
	 */
	public String getEmail_asn1Type()
	{
		return emailAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola Email w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param emailAsn1Type - nowy typ dla pola Email
	 */
	public void setEmail_asn1Type(String emailAsn1Type)
	{
		this.emailAsn1Type = emailAsn1Type;
	}

	/**
	 * Ustawia pole Email z tablicy wartosci.
	 * 
	 * @param emails tablica wartosci pola Email
	 */
	public void setEmails(String[] emails)
	{
		if (emails == null)
			return;

		this.emails = new ArrayList();
		for (int i = 0; i < emails.length; i++)
			this.emails.add(emails[i]);
	}
	
	/**
	 * Zwraca pierwszy element z wartosci pola Telephone lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return pierwszy element z wartosci pola Telephone lub <b>null</b> jesli nie istnieje
	 */
	public String getTelephone()
	{
		if (this.telephones == null || telephones.isEmpty())
			return null;
		else
			return (String) telephones.get(0);
	}

	/**
	 * Zwraca wszystkie wartosci pola Telephone lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return wszystkie wartosci pola Telephone lub <b>null</b> jesli nie istnieje
	 */
	public String[] getTelephones()
	{
		if (this.telephones == null)
			return null;

		String[] result = new String[telephones.size()];
		this.telephones.toArray(result);
		return result;
	}

	/**
	 * Dodaje do listy wartosci pola Telephone nowa wartosc. Jesli pole nie istnieje tworzy je rzez dodania nowego elementu.
	 * 
	 * @param role nowa wartosc dodawana do listy wartosci pola Telephone
	 */
	public void setTelephone(String role)
	{
		if (this.telephones == null)
			telephones = new ArrayList();

		telephones.add(role);
	}

	/**
	 * Ustawia pole Telephone z tablicy wartosci.
	 * 
	 * @param roles tablica wartosci pola Telephone
	 */
	public void setTelephones(String[] roles)
	{
		if (roles == null)
			return;

		this.telephones = new ArrayList();
		for (int i = 0; i < roles.length; i++)
			this.telephones.add(roles[i]);
	}
	/**
	 * Zwraca typ pola Telephone w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola Telephone w ANS.1 STRING
	 */
	public String getTelephone_asn1Type()
	{
		return telephoneAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola Telephone w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param telephoneAsn1Type - nowy typ dla pola Telephone
	 */
	public void setTelephone_asn1Type(String telephoneAsn1Type)
	{
		this.telephoneAsn1Type = telephoneAsn1Type;
	}
	
	
	
	/**
	 * Zwraca pierwszy element z wartosci pola Fax lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return pierwszy element z wartosci pola Fax lub <b>null</b> jesli nie istnieje
	 */
	public String getFax()
	{
		if (this.faxes == null || faxes.isEmpty())
			return null;
		else
			return (String) faxes.get(0);
	}

	/**
	 * Zwraca wszystkie wartosci pola Fax lub <b>null</b> jesli nie istnieje.
	 * 
	 * @return wszystkie wartosci pola Fax lub <b>null</b> jesli nie istnieje
	 */
	public String[] getFaxs()
	{
		if (this.faxes == null)
			return null;

		String[] result = new String[faxes.size()];
		this.faxes.toArray(result);
		return result;
	}

	/**
	 * Dodaje do listy wartosci pola Fax nowa wartosc. Jesli pole nie istnieje tworzy je rzez dodania nowego elementu.
	 * 
	 * @param fax nowa wartosc dodawana do listy wartosci pola Fax
	 */
	public void setFax(String fax)
	{
		if (this.faxes == null)
			faxes = new ArrayList();

		faxes.add(fax);
	}

	/**
	 * Ustawia pole Fax z tablicy wartosci.
	 * 
	 * @param faxes tablica wartosci pola Fax
	 */
	public void setFaxs(String[] faxes)
	{
		if (faxes == null)
			return;

		this.faxes = new ArrayList();
		for (int i = 0; i < faxes.length; i++)
			this.faxes.add(faxes[i]);
	}
	/**
	 * Zwraca typ pola Fax w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String.
	 * 
	 * @return typ pola Fax w ANS.1 STRING
	 */
	public String getFax_asn1Type()
	{
		return faxAsn1Type;
	}

	/**
	 * Ustawia nowy typ pola Fax w ANS.1 STRING. Wspierane typy to printableString, teletextString, universalString,
	 * utf8String, bmpString, ia5String. Domyslny typ to printableString.
	 * 
	 * @param faxAsn1Type - nowy typ dla pola Fax
	 */
	public void setFax_asn1Type(String faxAsn1Type)
	{
		this.faxAsn1Type = faxAsn1Type;
	}
	
	
	
	/**
	 * Zwraca obiekt enkodujacy rozszerzenie SubjectDirectoriAttributes w ANS.1.
	 * 
	 * @return ANS.1 obiekt zawierajace rozszerzenie
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		// Any failure while building or encoding, unchecked exceptions included, is turned into a
		// CodingException with no message and no cause.
		try
		{
			buildAttributes();
			return this.subjectDirectoryAttributes.toASN1Object();
		}
		catch (Exception ex)
		{
			throw new CodingException();
		}
	}

	/**
	 * Dekoduje zapamietane rozszerzenie.
	 */
	public void decode()
	{
			if (this.subjectDirectoryAttributes == null)
				return;

			// Overwrites any value set earlier through setCritical.
			this.critical = subjectDirectoryAttributes.isCritical();
			this.countriesOfCitizenship = null;
			this.countriesOfResidence = null;
			this.roles = null;
			this.emails = null;
			this.telephones = null;
			this.faxes = null;
			// Only the first value of each attribute is read, and any further values in it are
			// ignored. Attributes with a type not tested below are skipped.
			Attribute[] attrs = this.subjectDirectoryAttributes.getAttributes();
			for (int i = 0; i < attrs.length; i++)
			{
				if (attrs[i].getType().equals(ObjectID.gender))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.gender = (String) asn1Value[0].getValue();
					this.genderAsn1Type = getStringTypeName(asn1Value[0]);
				}

				if (attrs[i].getType().equals(ObjectID.dateOfBirth))
				{
					// Reads fixed positions YYYYMMDDHHMMSS as UTC. For example, "19800305140709Z"
					// gives 5 March 1980, 14:07:09 UTC. MONTH is zero-based, hence the -1. A string
					// shorter than 14 characters throws StringIndexOutOfBoundsException.
					String strDate = (String) attrs[i].getValue()[0].getValue();
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.set(Calendar.MILLISECOND, 0);
					cal.set(Calendar.YEAR, Integer.parseInt(strDate.substring(0, 4)));
					cal.set(Calendar.MONTH, Integer.parseInt(strDate.substring(4, 6)) - 1);
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strDate.substring(6, 8)));
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strDate.substring(8, 10)));
					cal.set(Calendar.MINUTE, Integer.parseInt(strDate.substring(10, 12)));
					cal.set(Calendar.SECOND, Integer.parseInt(strDate.substring(12, 14)));

					int dpos;
					// The fraction is taken from between the last '.' and the final character,
					// which is assumed to be the 'Z' terminator.
					if ((dpos = strDate.lastIndexOf('.')) != -1)
						cal.set(Calendar.MILLISECOND, Integer.parseInt(strDate.substring(dpos + 1, strDate.length() - 1)));
					this.dateOfBirth = cal.getTime();
				}

				if (attrs[i].getType().equals(ObjectID.placeOfBirth))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.placeOfBirth = (String) asn1Value[0].getValue();
					this.placeOfBirthAsn1Type = getStringTypeName(asn1Value[0]);
				}

				if (attrs[i].getType().equals(ObjectID.countryOfCitizenship))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					// List values are appended to the lists emptied at the start of decode. The
					// string type of the last decoded entry becomes the type for the whole list.
					this.setCountryOfCitizenship((String) asn1Value[0].getValue());
					this.countryOfCitizenshipAsn1Type = getStringTypeName(asn1Value[0]);
				}

				if (attrs[i].getType().equals(ObjectID.countryOfResidence))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.setCountryOfResidence((String) asn1Value[0].getValue());
					this.countryOfResidenceAsn1Type = getStringTypeName(asn1Value[0]);
				}

				if (attrs[i].getType().equals(ObjectID.title))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.title = (String) asn1Value[0].getValue();
					this.titleAsn1Type = getStringTypeName(asn1Value[0]);
				}
				
				// Expects a SEQUENCE whose first component is a context-specific tag wrapping a
				// GeneralName, the same shape buildAttributes writes for roles. The name inside is
				// cast to String.
				if (attrs[i].getType().equals(new ObjectID("2.5.4.72")))
				{
					ASN1Object[] asn1Values = attrs[i].getValue();
					CON_SPEC conSpec = (CON_SPEC)(( SEQUENCE )asn1Values[0]).getComponentAt( 0 );
					ASN1Object value = (ASN1Object)conSpec.getValue();
					GeneralName generalName = new GeneralName( value );
					setRole( (String)generalName.getName() );
				}

				if (attrs[i].getType().equals(ObjectID.emailAddress))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.setEmail((String) asn1Value[0].getValue());
					this.emailAsn1Type = getStringTypeName(asn1Value[0]);
				}
				
				if (attrs[i].getType().equals(new ObjectID("2.5.4.20")))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.setTelephone((String) asn1Value[0].getValue());
					this.telephoneAsn1Type = getStringTypeName(asn1Value[0]);
				}
				
				if (attrs[i].getType().equals(new ObjectID("2.5.4.23")))
				{
					ASN1Object[] asn1Value = attrs[i].getValue();
					this.setFax((String) asn1Value[0].getValue());
					this.faxAsn1Type = getStringTypeName(asn1Value[0]);
				}
				
				
				
			}
	}

	/**
	 * Buduje listę atrybutów (Attribute) na podstawie wartości przekazanych do rozszerzenia.
	 */
	private void buildAttributes()
	{
		// The attribute order is fixed: gender, date of birth, place of birth, citizenship,
		// residence, title, roles, emails, telephones, faxes.
		ArrayList attrsList = new ArrayList();

		ASN1Object asn1StringObj;
		// A value that is only whitespace is left out. Non-blank values are written untrimmed.
		if ((this.gender != null) && (!gender.trim().equals("")))
		{
			asn1StringObj = toAsn1String(this.genderAsn1Type, this.gender);
			attrsList.add(new Attribute(ObjectID.gender, new ASN1Object[] { asn1StringObj }));
		}

		if (dateOfBirth != null)
		{

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTime(this.dateOfBirth);

			// For example, 5 March 1980, 14:07:09 UTC becomes "19800305140709Z". Milliseconds are not
			// written, so decoding after a build gives whole seconds.
			DecimalFormat dateFormat = new DecimalFormat("0000");
			DecimalFormat numberFormat = new DecimalFormat("00");

			StringBuffer dateBuffer = new StringBuffer();
			dateBuffer.append(dateFormat.format(cal.get(Calendar.YEAR)));
			dateBuffer.append(numberFormat.format((cal.get(Calendar.MONTH) + 1)));
			dateBuffer.append(numberFormat.format(cal.get(Calendar.DAY_OF_MONTH)));
			dateBuffer.append(numberFormat.format(cal.get(Calendar.HOUR_OF_DAY)));
			dateBuffer.append(numberFormat.format(cal.get(Calendar.MINUTE)));
			dateBuffer.append(numberFormat.format(cal.get(Calendar.SECOND)));
			dateBuffer.append('Z');
			GeneralizedTime generalizedTime = new GeneralizedTime(dateBuffer.toString());
			attrsList.add(new Attribute(ObjectID.dateOfBirth, new ASN1Object[] { generalizedTime }));
		}

		if ((this.placeOfBirth != null) && (!placeOfBirth.trim().equals("")))
		{
			asn1StringObj = toAsn1String(this.placeOfBirthAsn1Type, this.placeOfBirth);
			attrsList.add(new Attribute(ObjectID.placeOfBirth, new ASN1Object[] { asn1StringObj }));
		}

		// An empty list writes no attribute.
		if ((this.countriesOfCitizenship != null) && (countriesOfCitizenship.size() > 0))
		{
			for (int i = 0; i < this.countriesOfCitizenship.size(); i++)
			{
				asn1StringObj = toAsn1String(this.countryOfCitizenshipAsn1Type, (String) this.countriesOfCitizenship.get(i));
				attrsList.add(new Attribute(ObjectID.countryOfCitizenship, new ASN1Object[] { asn1StringObj }));
			}
		}

		if ((this.countriesOfResidence != null) && (countriesOfResidence.size() > 0))
		{
			for (int i = 0; i < this.countriesOfResidence.size(); i++)
			{
				asn1StringObj = toAsn1String(this.countryOfResidenceAsn1Type, (String) this.countriesOfResidence.get(i));
				attrsList.add(new Attribute(ObjectID.countryOfResidence, new ASN1Object[] { asn1StringObj }));
			}
		}

		if ((this.title != null) && (!title.trim().equals("")))
		{
			asn1StringObj = toAsn1String(this.titleAsn1Type, this.title);
			attrsList.add(new Attribute(ObjectID.title, new ASN1Object[] { asn1StringObj }));
		}

		if ((this.roles != null) && (roles.size() > 0))
		{
			// An exception on one role stops the build. The trace is printed and the exception is
			// passed on to the caller unchecked.
			try
			{
				for (int i = 0; i < this.roles.size(); i++)
				{
					SEQUENCE seq = new SEQUENCE();
					GeneralName gn = new GeneralName( GeneralName.uniformResourceIdentifier, (String)this.roles.get(i));
					// Each role is written as a URI GeneralName under context tag 1 inside a
					// SEQUENCE. decode reads component 0 of that SEQUENCE back.
					seq.addComponent(new CON_SPEC( 1, gn.toASN1Object() ) );
					Attribute at = new Attribute(new ObjectID("2.5.4.72") , new ASN1Object[] { seq });
					attrsList.add( at );
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		if ((this.emails != null) && (emails.size() > 0))
		{
			for (int i = 0; i < this.emails.size(); i++)
			{
				asn1StringObj = toAsn1String(this.emailAsn1Type, (String) this.emails.get(i));
				attrsList.add(new Attribute(ObjectID.emailAddress, new ASN1Object[] { asn1StringObj }));
			}
		}
		
		if ((this.telephones != null) && (telephones.size() > 0))
		{
			for (int i = 0; i < this.telephones.size(); i++)
			{
				asn1StringObj = toAsn1String(this.telephoneAsn1Type, (String) this.telephones.get(i));
				attrsList.add(new Attribute(new ObjectID("2.5.4.20"), new ASN1Object[] { asn1StringObj }));
			}
		}

		if ((this.faxes != null) && (faxes.size() > 0))
		{
			for (int i = 0; i < this.faxes.size(); i++)
			{
				asn1StringObj = toAsn1String(this.faxAsn1Type, (String) this.faxes.get(i));
				attrsList.add(new Attribute(new ObjectID("2.5.4.23"), new ASN1Object[] { asn1StringObj }));
			}
		}
		
		// With no attributes the previous extension object is kept unchanged, and critical is not
		// applied to it.
		if (attrsList.size() > 0)
		{
			Attribute[] attributes = new Attribute[attrsList.size()];
			for (int i = 0; i < attributes.length; i++)
				attributes[i] = (Attribute) attrsList.get(i);
			this.subjectDirectoryAttributes = new SubjectDirectoryAttributes(attributes);
			this.subjectDirectoryAttributes.setCritical(critical);
		}

	}

	public String toString()
	{
		// Builds first so that the output reflects the current field values.
		buildAttributes();
		return String.valueOf(subjectDirectoryAttributes);
	}

	/**
	 * Tworzy obiekt dziedziczacy po ASN1String majacy zadana wartosc oraz zadanego typu.
	 * 
	 * @param type typ ASN1String
	 * @param value wartosc
	 * @return zwraca obiekt ASN1String
	 */
	private ASN1Object toAsn1String(String type, String value)
	{
		ASN1String result = null;
		// A null or unrecognised type name falls back to PrintableString, and names are matched
		// ignoring case. These names must stay in step with getStringTypeName so that a decode
		// followed by a build keeps each value's string type.
		if (type == null)
			result = new PrintableString(value);
		else if (type.equalsIgnoreCase("printableString"))
			result = new PrintableString(value);
		else if (type.equalsIgnoreCase("teletextString"))
			result = new T61String(value);
		else if (type.equalsIgnoreCase("universalString"))
			result = new UNIString(value);
		else if (type.equalsIgnoreCase("utf8String"))
			result = new UTF8String(value);
		else if (type.equalsIgnoreCase("bmpString"))
			result = new BMPString(value);
		else if (type.equalsIgnoreCase("ia5String"))
			result = new IA5String(value);
		else
			result = new PrintableString(value);

		return result;
	}

	/**
	 * Zwraca nazwe typu ANS.
	 * 
	 * @param asn1String obiekt dziedziczacy po ASN1String, ktorego typ ma byc odczytany
	 * @return nazwa typu
	 */
	private String getStringTypeName(ASN1Object asn1String)
	{
		// Any class not listed here, including objects that are not strings, is reported as
		// printableString and is therefore re-encoded as PrintableString.
		String result = "printableString";
		if (asn1String instanceof PrintableString)
			result = "printableString";
		else if (asn1String instanceof T61String)
			result = "teletextString";
		else if (asn1String instanceof UNIString)
			result = "universalString";
		else if (asn1String instanceof UTF8String)
			result = "utf8String";
		else if (asn1String instanceof BMPString)
			result = "bmpString";
		else if (asn1String instanceof IA5String)
			result = "ia5String";
		else
			result = "printableString";

		return result;
	}

	/**
	 * Katwka testow.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		try
		{
			// With null, decode does nothing, so the object starts empty.
			SubjectDirectoryAttributesExtension subjectDirAttr = new SubjectDirectoryAttributesExtension(null);

			subjectDirAttr.setGender("F");
			subjectDirAttr.setDateOfBirth(new Date());
			subjectDirAttr.setPlaceOfBirth("Koluszki");
			subjectDirAttr.setCountryOfCitizenships(new String[] { "PL", "DE" });
			subjectDirAttr.setCountryOfResidences(new String[] { "PL", "US" });
			subjectDirAttr.setTitle("Dyrektor generalny");
			subjectDirAttr.setRoles(new String[] { "Prokurator generalny", "Prokurator generalny2" });
			subjectDirAttr.setEmails(new String[] { "user1@mail.example", "user2@mail.example" });
			
			subjectDirAttr.getSubjectDirectoryAttributes();
			// decode reads the lists back from the built extension, so the printed result holds
			// each country, role and email once.
			subjectDirAttr.decode();
			System.out.println(subjectDirAttr.toString());
			System.out.println("*** KONIEC ***");

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}
}
