/*
 * Keeps subject alternative names as separate lists of e-mail, DNS, URI, GUID and UPN strings, and
 * converts between those lists and a SubjectAltName. decode appends the wrapped extension's names
 * to the lists, taking GUID and UPN values from otherName entries keyed by guidOid and upnOid.
 * syncNames builds a fresh SubjectAltName from the lists each time getSubjectAltName, toASN1Object
 * or toString is called.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.extensions.SubjectAltName;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;

public class SubjectAlternativeNameExtension {
  private SubjectAltName sanExtension;
  /**
   * Each name list stays null until its first add, so a non-null list holds at least one entry and
   * the single-value getters can safely read index 0.
   */
  private ArrayList emails;
  private ArrayList dnsNames;
  private ArrayList uris;
  private ArrayList guids;
  private ArrayList upns;
  /**
   * GUID and UPN otherName entries are recognised and written under these OIDs; changing them
   * after construction affects only later decode and syncNames calls, since the constructor
   * decodes at once.
   */
  private ObjectID guidOid = new ObjectID("1.3.6.1.4.1.311.25.1"); 
  private ObjectID upnOid = new ObjectID("1.3.6.1.4.1.311.20.2.3"); 
  private boolean critical = false;
  
  public SubjectAlternativeNameExtension() {
    super();
  }

  public SubjectAlternativeNameExtension(SubjectAltName sanExtension) {
    this.sanExtension = sanExtension;
    decode();
  }
  public void setCritical(boolean val) {
    this.critical = val;
  }
  
  /**
   * Returns only the first e-mail, or null when none was added or decoded.
   */
  public String getEmail() {
    if (this.emails == null) return null;
    return (String)this.emails.get(0);
  }
  
  public String[] getEmails() {
    if (this.emails == null) return null;
    String[] result = new String[this.emails.size()];
    this.emails.toArray(result);
    return result;
  }

  /**
   * Appends rather than replaces, so repeated calls, or a decode after setting, keep every value,
   * duplicates included.
   */
  public void setEmail(String email) {
    if (this.emails == null) this.emails = new ArrayList();
    this.emails.add(email);
  }
  
  public String getDns() {
    if (this.dnsNames == null) return null;
    return (String)this.dnsNames.get(0);
  }
  
  public String[] getDnss() {
    if (this.dnsNames == null) return null;
    String[] result = new String[this.dnsNames.size()];
    this.dnsNames.toArray(result);
    return result;
  }
  
  public void setDns(String dns) {
    if (this.dnsNames == null) this.dnsNames = new ArrayList();
    this.dnsNames.add(dns);
  }
  public String getUri() {
    if (this.uris == null) return null;
    return (String)this.uris.get(0);
  }
  
  public String[] getUris() {
    if (this.uris == null) return null;
    String[] result = new String[this.uris.size()];
    this.uris.toArray(result);
    return result;
  }
  
  public void setUri(String uri) {
    if (this.uris == null) this.uris = new ArrayList();
    this.uris.add(uri);    
  }
  public String getGuid() {
    if (this.guids == null) return null;
    return (String)this.guids.get(0);
  }
  
  public String[] getGuids() {
    if (this.guids == null) return null;
    String[] result = new String[this.guids.size()];
    this.guids.toArray(result);
    return result;
  }
  
  public void setGuid(String guid) {
    if (this.guids == null) this.guids = new ArrayList();
    this.guids.add(guid);    
  }
  public ObjectID getGuidOid() {
    return guidOid;
  }
  
  public void setGuidOid(ObjectID guidOid) {
    this.guidOid = guidOid;
  }
  public String getUpn() {
    if (this.upns == null) return null;
    return (String)this.upns.get(0);
  }
  
  public String[] getUpns() {
    if (this.upns == null) return null;
    String[] result = new String[this.upns.size()];
    this.upns.toArray(result);
    return result;
  }
  
  public void setUpn(String upn) {
    if (this.upns == null) this.upns = new ArrayList();
    this.upns.add(upn);    
  }
  public ObjectID getUpnOid() {
    return upnOid;
  }
  
  public void setUpnOid(ObjectID upnOid) {
    this.upnOid = upnOid;
  }

  
  /**
   * Appends to the lists without clearing them and copies the critical flag; rfc822Name, dNSName,
   * uniformResourceIdentifier and otherName entries are read, and all other name types are
   * skipped.
   */
  public void decode() {
    if (sanExtension == null) return;
    
    critical = sanExtension.isCritical();
    
    GeneralNames gns = sanExtension.getGeneralNames();
    Enumeration gnsEnum = gns.getNames();
    if (gnsEnum == null) return;
    
    while (gnsEnum.hasMoreElements()){
      GeneralName gn = (GeneralName)gnsEnum.nextElement();
      switch (gn.getType()) {
        case GeneralName.rfc822Name:
          this.setEmail((String)gn.getName());
          break;
        case GeneralName.dNSName:
          this.setDns((String)gn.getName());
          break;
        case GeneralName.uniformResourceIdentifier:
          this.setUri((String)gn.getName());
          break;
        case GeneralName.otherName:
          parseOtherName(gn);
          break;
      }
    }
  }

  /**
   * Expects the otherName value as a SEQUENCE of an ObjectID and a [0] CON_SPEC; any other
   * structure fails these casts, which sit outside the try, so the exception leaves decode.
   */
  private void parseOtherName(GeneralName gn) {
    SEQUENCE seq = (SEQUENCE)gn.getName();
    ObjectID oid = (ObjectID)seq.getComponentAt(0);
    CON_SPEC val = (CON_SPEC)seq.getComponentAt(1);
    
    if (oid == null || val == null) return;

    try {
      // OIDs other than guidOid and upnOid are ignored, and any exception inside this block is
      // printed and drops just this one name.
      if (oid.equals(this.guidOid)) {
        OCTET_STRING oct = (OCTET_STRING)val.getValue();
        byte[] octBytes = oct.getWholeValue();
        String guidRes = "";
        // Writes each byte as two upper-case hex digits; the & 0xf removes sign extension, so byte
        // 0xE2 (-30) gives hi 14 and lo 2, which become 'E' and '2'.
        for (int i=0;i < octBytes.length ;i++ ) {
          byte hi = (byte)((octBytes[i]>>4)&0xf);
          byte lo = (byte)(octBytes[i]&0xf);
          byte lo1,lo2;
          if (hi < 10) lo1 = (byte)(hi + (byte)'0');
          else lo1 = (byte)(hi + (byte)'A' - 10);
          if (lo < 10) lo2 = (byte)(lo + (byte)'0');
          else lo2 = (byte)(lo + (byte)'A' - 10);
          guidRes += new String(new byte[]{lo1,lo2});
        }
        System.out.println(guidRes);
        this.setGuid(guidRes);
      } else if (oid.equals(this.upnOid)) {
        UTF8String utf8 = (UTF8String)val.getValue();
        String utf8Str = (String)utf8.getValue();
        this.setUpn(utf8Str);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the extension from the lists first; when every list is empty the previous extension
   * is kept, which is null after the no-argument constructor.
   */
  public SubjectAltName getSubjectAltName() {
    syncNames();
    return this.sanExtension;    
  }
  
  /**
   * Any failure, including a null extension when no names exist, is rethrown as a CodingException
   * without its cause.
   */
  public ASN1Object toASN1Object() throws CodingException {
    try {
      syncNames();
      return this.sanExtension.toASN1Object();
    } catch (Exception e) {
      throw new CodingException();
    }
  }
  
  private void syncNames(){
    // Names are grouped by kind in a fixed order (e-mail, DNS, URI, GUID, UPN), not in the order
    // they were set.
    ArrayList generals = new ArrayList();
    
    if (this.emails != null && this.emails.size() > 0) {
      for (int i=0;i < this.emails.size() ;i++ ) {
        String pos = (String)this.emails.get(i);
        generals.add(new GeneralName(GeneralName.rfc822Name,pos));
      }
    }
    
    if (this.dnsNames != null && this.dnsNames.size() > 0) {
      for (int i=0;i < this.dnsNames.size() ;i++ ) {
        String pos = (String)this.dnsNames.get(i);
        generals.add(new GeneralName(GeneralName.dNSName,pos));
      }
    }    
    
    if (this.uris != null && this.uris.size() > 0) {
      for (int i=0;i < this.uris.size() ;i++ ) {
        String pos = (String)this.uris.get(i);
        generals.add(new GeneralName(GeneralName.uniformResourceIdentifier,pos));
      }
    }    
    
    if (this.guids != null && this.guids.size() > 0) {
      for (int i=0;i < this.guids.size() ;i++ ) {
        String guidStr = (String)this.guids.get(i);
        // Reverses the hex form from parseOtherName: "e2" parses to 226, whose byteValue is -30,
        // i.e. 0xE2; an odd-length string makes the last substring throw, and a non-hex pair
        // throws NumberFormatException.
        byte[] octs = new byte[guidStr.length()/2];
        for (int j=0;j < guidStr.length();j+=2) {
          BigInteger currEntry = new BigInteger(guidStr.substring(j,j+2),16);
          octs[j/2] = currEntry.byteValue();
        }
        OCTET_STRING oct = new OCTET_STRING(octs);
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(this.guidOid);
        // GUID and UPN values go in a [0] context-specific wrapper after their OID, the same
        // layout parseOtherName reads back.
        seq.addComponent(new CON_SPEC(0,oct));
        generals.add(new GeneralName(GeneralName.otherName,seq));
      }
    }
    
    if (this.upns != null && this.upns.size() > 0) {
      for (int i=0;i < this.upns.size() ;i++ ) {
        String currUpn = (String)this.upns.get(i);
        UTF8String utf8 = new UTF8String(currUpn);
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(this.upnOid);
        seq.addComponent(new CON_SPEC(0,utf8));
        generals.add(new GeneralName(GeneralName.otherName,seq));
      }
    }
    
    // Only a non-empty name set replaces the wrapped extension, and each rebuild creates a new
    // SubjectAltName carrying the current critical flag.
    if (generals.size() > 0) {
      GeneralNames gNames = new GeneralNames();
      for (int i=0;i<generals.size() ;i++ ) {
        gNames.addName((GeneralName)generals.get(i));
      }
      this.sanExtension = new SubjectAltName(gNames);
      this.sanExtension.setCritical(critical);
    }
  }
  
  /**
   * Prints "null" when no names were ever set and no extension was given.
   */
  public String toString() {
    this.syncNames();
    return String.valueOf(this.sanExtension);
  }
  
  /**
   * Builds an extension from sample values of every kind, decodes the rebuilt result, and prints
   * it beside the upper-cased GUID.
   */
  public static void main(String args[]) {
    try {
      SubjectAlternativeNameExtension san = new SubjectAlternativeNameExtension();
      san.setDns("www.dns.pl");
      san.setEmail("user1@mail.example");
      san.setEmail("user2@mail.example");
      san.setUri("URI.uri.URI");
      san.setUpn("UPN.upn.UPN");
      String testGuid = "e28a6a7ce4ca4db2bad40b3b5394e132";
      san.setGuid(testGuid);
      san.getSubjectAltName();
      san.decode();
      System.out.println(san.toString());
      System.out.println(testGuid.toUpperCase());
      System.out.println("*** KONIEC ***");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
