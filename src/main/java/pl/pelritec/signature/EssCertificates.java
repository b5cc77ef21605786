/*
 * Converts X.500 names to comma-separated strings and finds, within a signing-certificate
 * attribute, the ESS certificate ID that refers to a given certificate. getESSCertID hashes the
 * certificate with each ID's algorithm. When the ID also carries issuer and serial, it compares
 * those too, building both issuer strings with nameToSting so that each side is formatted the same
 * way.
 */
package pl.pelritec.signature;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.cms.SecurityProvider;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

public class EssCertificates
{

  public static String nameToSting(X500Principal name) throws CodingException
  {
    // Re-parses the DER encoding into an IAIK Name so both overloads share one formatter.
    Name passName = new Name(name.getEncoded());
    return nameToSting(passName);
  }


  public static String nameToSting(Name name)
  {

    StringBuilder result = new StringBuilder();
    Enumeration rdns = name.elements();
    boolean first = true;

    // Every attribute of every RDN is joined by ", " in encoding order, so a multi-valued RDN
    // contributes several entries; an empty name gives an empty string.
    while ( rdns.hasMoreElements() )
    {
      RDN rdn = (RDN)rdns.nextElement();
      Enumeration ava = rdn.elements();

      while ( ava.hasMoreElements() )
      {
        AVA a = (AVA)ava.nextElement();
        if (first == true)
        {
          result.append(a.toString());
          first = false;
        }    
        else
        {
          result.append(", ");
          result.append(a.toString());
        }
      }
    }
    return result.toString();
  }


  /**
   * Return the ESSCertID matching the given certificate from the raw SigningCertificate attribute
   * @param certificate the certificate to look for
   * @param sc the signing certificate attribute containing all ESS certificates IDs
   * @return the matching ESSCertID or null if not found
   * @throws CodingException
   * @throws NoSuchAlgorithmException
   */
  public static ESSCertID getESSCertID(final X509Certificate certificate, final SigningCertificate sc)
    throws CodingException, NoSuchAlgorithmException
  {
    ESSCertID result = null;

    if (certificate == null)
      throw new NullPointerException("paramCertificate must not be null");

    if (sc == null)
      throw new NullPointerException("signingCertificate must not be null");

    ESSCertID [] essCertIDs = sc.getESSCertIDs();

    if (essCertIDs == null)
      return null;

    for (ESSCertID essCertID : essCertIDs)
    {
      // Uses the ID's own provider when one is set, otherwise the default one.
      SecurityProvider securityProvider = essCertID.getSecurityProvider();

      if (securityProvider == null)
        securityProvider = SecurityProvider.getSecurityProvider();

      byte[] computedHash = securityProvider.getHash(essCertID.getHashAlgorithm(), certificate.getEncoded());
      if (CryptoUtils.equalsBlock(computedHash, essCertID.getCertHash()))
      {
        ESSIssuerSerial issuerSerial = essCertID.getIssuerSerial();
        // An ID without issuer and serial matches on the certificate hash alone.
        if (issuerSerial == null)
        {
          result = essCertID;
          break;
        }

        BigInteger serialNumber = issuerSerial.getSerialNumber();
        GeneralNames issuer = issuerSerial.getIssuer();

        // check if we found the right certID
        if (serialNumber.equals(certificate.getSerialNumber()))
        {
          StringBuilder issuer1 = new StringBuilder();
          Enumeration names = issuer.getNames();

          // Names are concatenated with no separator, so the result equals the certificate's
          // issuer only when the strings line up exactly; a GeneralName whose value is not a Name
          // throws ClassCastException.
          while(names.hasMoreElements())
          {
            GeneralName gName = (GeneralName) names.nextElement();
            Name aName = (Name)gName.getName();

            issuer1.append(nameToSting(aName));
          }

          if (issuer1.toString().equals(nameToSting(certificate.getIssuerX500Principal())))
          {
            result = essCertID;
            break;
          }

        }
      }
    }

    // The first matching ID wins; null means that no ID matched on the hash, or on the hash plus
    // issuer and serial.
    return result;
  }

}
