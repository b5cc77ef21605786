/*
 * Compares, tests containment of and formats X.500 distinguished names by decoding them into IAIK
 * Name objects and flattening every RDN into one list of AVAs through getAVAs. The String and
 * X500Principal overloads turn their inputs into DER-encoded principals and then into Name before
 * delegating to the Name-based equals or containsAllAvas, so matching depends on attribute type
 * and value and not on RDN order. The formatting methods render each AVA through formatAva, which
 * uses OidRegistry friendly names and treats postal address and country specially, and they return
 * the principal's own string or null when decoding throws.
 */
package pl.pelritec.procertum.util.x500;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.OidRegistry;

public class X500Utils {
	private static final Logger LOG = LoggerFactory.getLogger(X500Utils.class);
	
	@SuppressWarnings("unchecked")
	public static List<AVA> getAVAs(Name x500name){
		List<AVA> result = new ArrayList<AVA>();
		Enumeration<RDN> rdns = x500name.elements();
		while(rdns.hasMoreElements()){
			RDN rdn = rdns.nextElement();
			Enumeration<AVA> avas = rdn.elements();
			while(avas.hasMoreElements())
				result.add(avas.nextElement());
		}
		return result;
	}
	
	
	/**
	 * String names are parsed with the SN alias; a malformed string makes X500Principal throw
	 * IllegalArgumentException, not CodingException.
	 */
	public static boolean equals(String x500name1,
			X500Principal x500principal2) throws CodingException {
		return equals(new X500Principal(x500name1, attributeAliases()), x500principal2);
	}

	public static boolean equals(X500Principal x500principal1,
			String x500name2) throws CodingException {
		return equals(x500principal1, new X500Principal(x500name2, attributeAliases()));
	}
	
	public static boolean equals(String x500name1,
			String x500name2) throws CodingException {
		return equals(new X500Principal(x500name1, attributeAliases()), new X500Principal(x500name2, attributeAliases()));
	}


	public static boolean equals(X500Principal x500principal1,
			X500Principal x500principal2) throws CodingException {
		// Both principals go through their DER encoding so they are decoded into the same IAIK
		// structure before their AVAs are matched.
		return equals(new Name(x500principal1.getEncoded()), new Name(x500principal2.getEncoded()));
	}
	
	public static boolean containsAllAvas(X500Principal x500principal1, String x500name2) throws CodingException {
		return containsAllAvas(x500principal1, new X500Principal(x500name2, attributeAliases()));
	}
	
	/**
	 * Mapa  aliasów AVA
	 */
	private static Map<String, String> attributeAliases() {
		// Built on each call; it maps the SN keyword to the surname OID so that strings using SN
		// can be parsed.
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("SN", "2.5.4.4");
		return aliases;
	}
	
	public static boolean containsAllAvas(X500Principal x500principal1, X500Principal x500principal2) throws CodingException {
		return containsAllAvas(new Name(x500principal1.getEncoded()), new Name(x500principal2.getEncoded()));
	}

	/**
	 * True when every AVA of the second name has an AVA of the same type and equal value somewhere
	 * in the first; for example, a first name CN=a, O=x and a second name O=x give true, the
	 * reverse gives false, and a second name with no AVAs gives true.
	 */
	public static boolean containsAllAvas(Name x500name1, Name x500name2) {
		List<AVA> l1 = getAVAs(x500name1);
		for(AVA ava2 : getAVAs(x500name2)){
			boolean gotcha = false;
			for(AVA ava1 : l1){
				if(ava1.getType().equals(ava2.getType())){
					Object value2 = ava2.getValue();
					Object value1 = ava1.getValue();
					// Array-valued AVAs, such as a postal address, are compared element by
					// element, because equals on arrays only compares identity.
					if(value2 instanceof Object[])gotcha = Arrays.equals((Object[])value2, (Object[])value1);
					else gotcha = value2.equals(value1);
					if(gotcha)break;
				}
			}
			if(!gotcha)return false;
		}
		return true;
	}
	
	/**
	 * Names are equal when they have the same number of AVAs and each AVA on either side has a
	 * type-and-value match on the other side; RDN order is ignored.
	 */
	public static boolean equals(Name x500name1, Name x500name2){
		List<AVA> l1 = getAVAs(x500name1);
		List<AVA> l2 = getAVAs(x500name2);
		if(l1.size() != l2.size())return false;
		for(AVA ava2 : l1){
			boolean gotcha = false;
			for(AVA ava1 : l2){
				if(ava1.getType().equals(ava2.getType())){
					Object value2 = ava2.getValue();
					Object value1 = ava1.getValue();
					if(value2 instanceof Object[])gotcha = Arrays.equals((Object[])value2, (Object[])value1);
					else gotcha = value2.equals(value1);
					if(gotcha)break;
				}
			}
			if(!gotcha)return false;
		}
		// The reverse pass is needed because equal sizes are not enough: with l1 = CN=a, CN=a and
		// l2 = CN=a, O=x the first pass succeeds, but here O=x finds no match and the result is
		// false.
		for(AVA ava2 : l2){
			boolean gotcha = false;
			for(AVA ava1 : l1){
				if(ava1.getType().equals(ava2.getType())){
					Object value2 = ava2.getValue();
					Object value1 = ava1.getValue();
					if(value2 instanceof Object[])gotcha = Arrays.equals((Object[])value2, (Object[])value1);
					else gotcha = value2.equals(value1);
					if(gotcha)break;
				}
			}
			if(!gotcha)return false;
		}
		return true;
	}

	/**
	 * Each AVA becomes one segment followed by newlinestyle, and the final separator is then
	 * removed; any exception returns X500Principal.toString() instead.
	 */
	public static String format(X500Principal x500principal, String newlinestyle) {
		try{
		List<AVA> avas = getAVAs(new Name(x500principal.getEncoded()));
		StringBuilder sb = new StringBuilder();
		for(AVA ava : avas){
			sb.append(formatAva(ava, false, newlinestyle)).append(newlinestyle);
		}
		return StringUtils.removeEnd(sb.toString(), newlinestyle);
		}catch(Exception x){
			return x500principal.toString();
		}
	}

	/**
	 * The output follows the name's AVA order, not the order of elements; it is an empty string
	 * when nothing matches and null if decoding throws.
	 */
	public static String getElements(X500Principal x500principal1,
			ObjectID... elements) {
		try{
		List<AVA> avas = getAVAs(new Name(x500principal1.getEncoded()));
		StringBuilder sb = new StringBuilder();
		String separator = ", ";
		for(AVA ava : avas){
			for(ObjectID element : elements){
				if(ava.getType().equals(element))
					sb.append(formatAva(ava, false, separator)).append(separator);
			}
		}
		return StringUtils.removeEnd(sb.toString(), separator);
		}catch(Exception x){
		}
		return null;
	}
	
	/**
	 * Selects AVAs the same way as getElements but renders only their values, without the
	 * friendly-name prefix.
	 */
	public static String getElementsValues(X500Principal x500principal1,
			ObjectID... elements) {
		try{
		List<AVA> avas = getAVAs(new Name(x500principal1.getEncoded()));
		StringBuilder sb = new StringBuilder();
		String separator = ", ";
		for(AVA ava : avas){
			for(ObjectID element : elements){
				if(ava.getType().equals(element))
					sb.append(formatAva(ava, true, separator)).append(separator);
			}
		}
		return StringUtils.removeEnd(sb.toString(), separator);
		}catch(Exception x){
		}
		return null;
	}
	
	/**
	 * Adds the friendly-name prefix unless valueOnly is set; a country value of PL, in any letter
	 * case, becomes Polska without quoting, and any exception falls back to the AVA's toString.
	 */
	private static Object formatAva(AVA ava, boolean valueOnly, String newlinestyle){
		StringBuilder sb = new StringBuilder();
		try{
			if(ava.getType().equals(OidRegistry.postalAddress))sb.append(formatPostalAddress(ava, valueOnly, newlinestyle));
			else{ 
				String value = ava.getValue().toString(); 
				if(ava.getType().equals(OidRegistry.country)){
					if(!valueOnly)
						sb.append(OidRegistry.getFriendlyName(ava.getType())).append("=");
					if(value.equalsIgnoreCase("PL"))sb.append("Polska");
					else sb.append(quote(value, newlinestyle)); 
				} 
				else{ if(!valueOnly)
					sb.append(OidRegistry.getFriendlyName(ava.getType())).append("=");
					sb.append(quote(value, newlinestyle));}
			}
		}catch(Exception x){
			sb.append(ava.toString());
		}
		return sb.toString();
	}
	
	public static String quote(String s, String newlinestyle){
		// Quotes a value only when it contains the separator, so a multi-line value is kept apart
		// from the breaks between AVAs.
		if(s.contains(newlinestyle))return "\"" + s + "\"";
		return s;
	}

	private static String formatPostalAddress(AVA ava, boolean valueOnly, String newlinestyle){
		try {
			StringBuilder sb = new StringBuilder();
			ASN1Object[] asns = (ASN1Object[]) ava.getValue();
			StringBuilder paddress = new StringBuilder();
			// Non-null address lines are joined with "; " and then trimmed, so lines A and B give
			// "A; B;" with the last semicolon kept.
			for(int i = 0; i < asns.length; i++){
				if(asns[i] != null){
					paddress.append(asns[i].getValue()).append("; ");
				}
			}
			if(!valueOnly)
				sb.append(OidRegistry.getFriendlyName(OidRegistry.postalAddress)).append("=");
			sb.append(quote(paddress.toString().trim(), newlinestyle));
			return sb.toString();
		} catch (Exception e) {
			return ava.toString();
		}
	}

}
