package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class represents a signed receipt for a signed (multiply-signed) content.
 */
public class SignedReceipt {

  // private members
  private SignerInfo[] originatorSignerInfos;

  private ReceiptRequest receiptRequest;

  private MLExpansionHistory mlExpansionHistory;

  private GeneralNames[] receiptsTo;

  private String senderAddress;

  protected PrintWriter debugWriter_;

  /**
   * Builds the receipt state from already separated signed layers; when the conditions are not
   * met, this fails with the unchecked SignedReceiptException. The receipt's sender defaults to
   * the first mail address in recipientName.
   */
  public SignedReceipt(SignedContent innerLayer, SignedContent outerLayer, GeneralNames recipientName) {
    checkReceiptConditions(innerLayer, outerLayer, recipientName, null);
  }

  /**
   * Check inner layer and outer layer and create a SignedReceipt object.
   * 
   * @param innerLayer
   *          innerLayer The inner signed layer of a signed (multiply signed) content.
   * @param outerLayer
   *          outerLayer The outer signed layer of a signed (multiply signed) content.
   * @param recipientName
   *          The name of the recipient of the signed content.
   * @param debugStream
   *          The stream to write debug output to.
   */
  public SignedReceipt(SignedContent innerLayer, SignedContent outerLayer, GeneralNames recipientName,
      OutputStream debugStream) {
    checkReceiptConditions(innerLayer, outerLayer, recipientName, debugStream);
  }

  public SignedReceipt(SignedContent innerLayer, SignedContent outerLayer, String recipientMailAddress) {
    // The address is stored before the checks so that checkReceiptConditions keeps it instead of
    // taking it from recipientName.
    this.senderAddress = recipientMailAddress;
    GeneralNames recipientName =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(recipientMailAddress)));
    checkReceiptConditions(innerLayer, outerLayer, recipientName, null);
  }

  public SignedReceipt(SignedContent innerLayer, SignedContent outerLayer, String recipientMailAddress,
      OutputStream debugStream) {
    this.senderAddress = recipientMailAddress;
    GeneralNames recipientName =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(recipientMailAddress)));
    checkReceiptConditions(innerLayer, outerLayer, recipientName, debugStream);
  }

  /**
   * The resolved layers must contain a signed inner layer; the outer signed layer is optional.
   */
  public SignedReceipt(ESSLayers essLayers, GeneralNames recipientName) throws ESSLayerException {
    processLayers(essLayers, recipientName, null);
  }

  public SignedReceipt(ESSLayers essLayers, GeneralNames recipientName, OutputStream debugStream)
      throws ESSLayerException {
    processLayers(essLayers, recipientName, debugStream);
  }

  public SignedReceipt(ESSLayers essLayers, String recipientMailAddress) throws ESSLayerException {
    this.senderAddress = recipientMailAddress;
    GeneralNames recipientName =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(recipientMailAddress)));
    processLayers(essLayers, recipientName, null);
  }

  public SignedReceipt(ESSLayers essLayers, String recipientMailAddress, OutputStream debugStream)
      throws ESSLayerException {
    this.senderAddress = recipientMailAddress;
    GeneralNames recipientName =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(recipientMailAddress)));
    processLayers(essLayers, recipientName, debugStream);
  }

  /**
   * The MIME part is first resolved into ESS layers, and the checks then run on those layers.
   */
  public SignedReceipt(Part mimePart, GeneralNames recipientName) throws ESSLayerException {
    processPart(mimePart, recipientName, null);
  }

  public SignedReceipt(Part mimePart, GeneralNames recipientName, OutputStream debugStream) throws ESSLayerException {
    processPart(mimePart, recipientName, debugStream);
  }

  public SignedReceipt(Part mimePart, String recipientMailAddress) throws ESSLayerException {
    this.senderAddress = recipientMailAddress;
    GeneralNames recipientName =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(recipientMailAddress)));
    processPart(mimePart, recipientName, null);
  }

  public SignedReceipt(Part mimePart, String recipientMailAddress, OutputStream debugStream) throws ESSLayerException {
    this.senderAddress = recipientMailAddress;
    GeneralNames recipientName =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(recipientMailAddress)));
    processPart(mimePart, recipientName, debugStream);
  }

  /**
   * Create a MimeMessage for this receipt.
   * 
   * @return MimeMessage A MimeMessage containing the receipt to be sent to the recipients.
   * @throws MessagingException
   *           If the sender address or the recipients are missing, or the message cannot be built.
   */
  private MimeMessage buildReceiptMessage(ReceiptContent content, Session session, String subject)
      throws MessagingException {
    // The receipt is sent from senderAddress, the recipient of the original message, to every mail
    // address found in receiptsTo.
    if (senderAddress == null) {
      throw new MessagingException("Cannot create message; missing sender address!");
    }

    MimeMessage receiptMessage = new MimeMessage(session);
    InternetAddress sender = new InternetAddress(senderAddress);
    receiptMessage.setFrom(sender);

    String[] rcpAddresses = ESSUtil.getMailAddresses(receiptsTo);
    // An empty receiptsTo list is accepted when the receipt is checked, but fails here.
    if (rcpAddresses.length == 0) {
      throw new MessagingException("Cannot create message; no recipients!");
    }
    InternetAddress[] recipients = new InternetAddress[rcpAddresses.length];
    for (int i = 0; i < rcpAddresses.length; i++) {
      recipients[i] = new InternetAddress(rcpAddresses[i]);
    }
    receiptMessage.setRecipients(Message.RecipientType.TO, recipients);

    receiptMessage.setSentDate(new Date());
    receiptMessage.setSubject(subject);

    receiptMessage.setContent(content, content.getContentType());
    // Headers are set after setContent so that the Content-Type written by setContent does not
    // replace them.
    content.setHeaders(receiptMessage);
    // saveChanges makes JavaMail update the derived headers before the message is returned.
    receiptMessage.saveChanges();

    return receiptMessage;
  }

  /**
   * Create a receipt containing the SignerInfo of the originator's signature of the innerLayer.
   * 
   * @return Receipt The receipt object with the receipt's signer information.
   * 
   * @throws ESSException
   *           If creation of the receipt fails.
   * @throws CloneNotSupportedException
   *           If the SignerInfo cannot be cloned.
   * 
   */
  public Receipt createReceipt() throws ESSException, CloneNotSupportedException {
    // Only the first originator SignerInfo is used, even when several signers asked for a receipt.
    if ((originatorSignerInfos == null) || (originatorSignerInfos.length == 0)) {
      throw new ESSException("Cannot create Receipt. Missing originator SignerInfo!");
    }
    return new Receipt(originatorSignerInfos[0]);
  }

  /**
   * Create a ReceiptContent object from the SignerInfo of the originator's signature.
   * 
   * @return ReceiptContent Note that the receipt's signer certificates are not set.
   * @throws ESSException
   *           If creation of the receipt content fails.
   * @throws CloneNotSupportedException
   *           If the SignerInfo cannot be cloned.
   */
  public ReceiptContent createReceiptContent() throws ESSException, CloneNotSupportedException {
    if ((originatorSignerInfos == null) || (originatorSignerInfos.length == 0)) {
      throw new ESSException("Cannot create ReceiptContent. Missing originator SignerInfo!");
    }
    return new ReceiptContent(originatorSignerInfos[0]);
  }

  /**
   * The ReceiptContent is signed with the given SignerInfo; NoSuchAlgorithmException is rethrown
   * as ESSException.
   */
  public MimeMessage createReceiptMessage(SignerInfo si, X509Certificate[] certChain, Session session, String subject)
      throws ESSException, CloneNotSupportedException, MessagingException {
    ReceiptContent receiptContent = createReceiptContent();
    receiptContent.setCertificates(certChain);
    try {
      receiptContent.setSigner(si);
    } catch (NoSuchAlgorithmException e) {
      throw new ESSException("Error setting SignerInfo: " + e.toString());
    }
    return buildReceiptMessage(receiptContent, session, subject);
  }

  /**
   * Same as the other overload, but the signer is built here from the key, the certificates and
   * the algorithms.
   */
  public MimeMessage createReceiptMessage(PrivateKey senderKey, X509Certificate[] certChain,
      X509Certificate senderCertificate, AlgorithmID digestAlg, AlgorithmID signatureAlg,
      X509Certificate additionalCert, boolean includeSigningTimeAttribute, Session session, String subject)
      throws ESSException, CloneNotSupportedException, MessagingException {
    ReceiptContent receiptContent = createReceiptContent();
    receiptContent.setCertificates(certChain);
    try {
      receiptContent.setSigner(senderKey, senderCertificate, digestAlg, signatureAlg, additionalCert,
          includeSigningTimeAttribute);
    } catch (NoSuchAlgorithmException e) {
      throw new ESSException("Error setting SignerInfo: " + e.toString());
    }
    return buildReceiptMessage(receiptContent, session, subject);
  }

  /**
   * Write message to debug stream, if not <code>null</code>.
   * 
   */
  private void logDebug(String msg) {
    if (debugWriter_ != null) {
      debugWriter_.println(msg);
    }
  }

  public MLExpansionHistory getMLExpansionHistory() {
    return mlExpansionHistory;
  }

  public SignerInfo[] getOriginatorSignerInfos() {
    return originatorSignerInfos;
  }

  public ReceiptRequest getReceiptRequest() {
    return receiptRequest;
  }

  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  /**
   * Returns the addresses joined by commas, e.g. "a@x,b@y", or null when receiptsTo yields no
   * address.
   */
  public String getReceiptsToAddressList() {
    String addressList = null;
    String[] addresses = ESSUtil.getMailAddresses(receiptsTo);
    if (addresses.length > 0) {
      addressList = addresses[0];
    }

    for (int i = 1; i < addresses.length; i++) {
      addressList = addressList.concat("," + addresses[i]);
    }

    return addressList;
  }

  public String[] getReceiptsToAddresses() {
    return ESSUtil.getMailAddresses(receiptsTo);
  }

  /**
   * Check the inner and outer layer of a signed content, as well as recipient, decide if a receipt has been requested and if we
   * are allowed to create it. Throws a SignedReceiptException if no signed receipt may be created.
   * 
   * @param innerLayer
   *          The inner layer of a signed content.
   * @param outerLayer
   *          The outer layer of a signed content.
   * @param recipientName
   *          The name of the receipt recipient.
   * @param debugStream
   *          An output stream for debugging information.
   */
  private void checkReceiptConditions(SignedContent innerLayer, SignedContent outerLayer, GeneralNames recipientName,
      OutputStream debugStream) {
    // The writer is created only once, so a writer already set by processPart or processLayers is
    // kept.
    if (debugWriter_ == null) {
      setDebugStream(debugStream);
    }
    // A sender address given to the constructor takes precedence over the one taken from
    // recipientName.
    if (senderAddress == null) {
      String[] recipientAddresses = ESSUtil.getMailAddresses(recipientName);
      if (recipientAddresses != null) {
        senderAddress = recipientAddresses[0];
      }
    }

    // read the MLExpansionHistory attribute of the outer layer, if present

    if (outerLayer != null) {
      try {
        // Only a CodingException aborts, with code 5. An ESSException is swallowed and leaves
        // mlExpansionHistory null, so the recipient then counts as first tier.
        AttributeValue attrValue = ESSUtil.getAttributeValue(outerLayer, MLExpansionHistory.oid, false);
        if (attrValue != null) {
          // The value may arrive already decoded or in generic form; the generic form is re-parsed
          // from its ASN.1 encoding.
          if (attrValue instanceof MLExpansionHistory) {
            mlExpansionHistory = (MLExpansionHistory) attrValue;
          } else {
            mlExpansionHistory = new MLExpansionHistory(attrValue.toASN1Object());
          }
        }
      } catch (CodingException codingEx) {
        String errorMsg = "Error parsing MLExpansionHistory attribute of outer layer: " + codingEx.toString();
        logDebug(errorMsg);
        throw new SignedReceiptException(5, errorMsg);
      } catch (ESSException ignore) {
      }
    }

    // check if the originator requested a receipt

    try {
      // Only signers carrying a ReceiptRequest count; if there are none, no receipt is requested
      // (code 0).
      originatorSignerInfos = ESSUtil.getSignerInfosWithAttribute(innerLayer, ReceiptRequest.oid, true);
      if (originatorSignerInfos.length == 0) {
        logDebug("No receipt requested!");
        throw new SignedReceiptException(0);
      } else {
        // Only the first signer's request is read; the request values of other signers are not
        // compared.
        Attribute receiptRequestAttribute = originatorSignerInfos[0].getSignedAttribute(ReceiptRequest.oid);
        if (receiptRequestAttribute != null) {
          AttributeValue attrValue = receiptRequestAttribute.getAttributeValue();
          if (attrValue != null) {
            if (attrValue instanceof ReceiptRequest) {
              receiptRequest = (ReceiptRequest) attrValue;
            } else {
              receiptRequest = new ReceiptRequest(attrValue.toASN1Object());
            }
          }
        }
      }
    } catch (CodingException codingEx) {
      String errorMsg = "Error parsing ReceiptRequest attribute : " + codingEx.toString();
      logDebug(errorMsg);
      throw new SignedReceiptException(5, errorMsg);
    } catch (ESSException ignore) {
      // Failure to collect the signer infos is reported as code 4.
      SignedReceiptException receiptEx = new SignedReceiptException(4);
      logDebug(receiptEx.getMessage());
      throw receiptEx;
    }

    // A ReceiptRequest attribute without a value also ends with code 0.
    if (receiptRequest == null) {
      logDebug("Cannot create SignedReceipt. No receipt request found!");
      throw new SignedReceiptException(0);
    }

    MLReceiptPolicy mlReceiptPolicy = null;
    if (mlExpansionHistory != null) {
      logDebug("MLExpansionHistory attribute present in outer layer.");

      // Only the last MLData entry decides the policy. Policy value 0 (none) suppresses the
      // receipt with code 2.
      MLData lastMLData = mlExpansionHistory.getLastMLData();
      if (lastMLData == null) {
        logDebug("No MLData in MLExpansionHistory attribute.");
      } else {
        mlReceiptPolicy = lastMLData.getMLReceiptPolicy();
        if (mlReceiptPolicy == null) {
          logDebug("No MLReceiptPolicy in MLData.");
        } else if (mlReceiptPolicy.getValue() == 0) {
          // receipt policy == NONE --> no receipt should be sent
          logDebug("MLReceiptPolicy value is NONE");
          throw new SignedReceiptException(2);
        }
      }

    } else {
      logDebug("No MLExpansionHistory attribute in outer layer.");
    }

    // ReceiptsFrom indicates from whom the signer requests a signed receipt
    ReceiptsFrom receiptsFrom = receiptRequest.getReceiptsFrom();
    // A non-empty receiptList takes precedence over allOrFirstTier, and recipientName must match
    // one of its entries, otherwise code 1.
    GeneralNames[] receiptList = receiptsFrom.getReceiptList();
    if ((receiptList != null) && (receiptList.length > 0)) {
      // check if recipientName matches any name in recipientsFrom's receiptList
      logDebug("ReceitsFrom is a receipt list.");
      boolean recipientListed = false;
      for (int i = 0; i < receiptList.length; i++) {
        if (ESSUtil.compareGeneralNames(receiptList[i], recipientName)) {
          logDebug("Name of recipient included in receiptList; signed receipt may be created.");
          recipientListed = true;
          break;
        }
      }

      if (!recipientListed) {
        logDebug("Name of recipient not included in receiptList; no signed receipt will be created.");
        throw new SignedReceiptException(1);
      }
    } else {
      // check if we are a "first tier" recipient (i. e. not a ml expansion history was
      // found)
      int allOrFirstTierValue = receiptsFrom.getAllOrFirstTier();
      // Value 0 allows every recipient. Value 1 rejects anyone who received the message via a
      // mailing list (an ML history is present) with code 3. Other values pass without a check.
      if (allOrFirstTierValue == 0) {
        logDebug("AllOrFirstTier value is allRecipients; signed receipt may be created.");
      } else if (allOrFirstTierValue == 1) {
        logDebug("AllOrFirstTier value is firstTierRecipients.");
        if (mlExpansionHistory != null) {
          logDebug("Not a first tier recipient; no signed receipt will be created.");
          throw new SignedReceiptException(3);
        }
      }
    }

    // collect the names the receipt is to be sent to
    receiptsTo = receiptRequest.getReceiptsTo();
    // Normalised to an empty array so that the length checks and the array copy below need no null
    // tests.
    if (receiptsTo == null) {
      receiptsTo = new GeneralNames[0];
    }

    if (mlReceiptPolicy != null) {
      GeneralNames[] mlReceiptsTo = mlReceiptPolicy.getRecipientList();
      if (mlReceiptsTo == null) {
        mlReceiptsTo = new GeneralNames[0];
      }

      // IN_ADDITION_TO appends the ML entries not already present, compared by equals, keeping
      // order: [A,B] plus [B,C] gives [A,B,C].
      if (mlReceiptPolicy.getValue() == 2) {
        logDebug("MLReceiptPolicy value is IN_ADDITION_TO; expand receiptTo list");
        if (mlReceiptsTo.length > 0) {
          // append mlReceiptsTo to receiptTo, but do not duplicate any
          // recipient
          Vector mlReceiptsTo_missing_receiptTo = new Vector();
          for (int mlidx = 0; mlidx < mlReceiptsTo.length; mlidx++) {
            GeneralNames aMlReceiptTo = mlReceiptsTo[mlidx];

            boolean aMlReceiptTo_already_included = false;
            for (int idx = 0; idx < receiptsTo.length; idx++) {
              if (aMlReceiptTo.equals(receiptsTo[idx])) {
                aMlReceiptTo_already_included = true;
                break;
              }
            }
            if (!aMlReceiptTo_already_included) {
              mlReceiptsTo_missing_receiptTo.addElement(aMlReceiptTo);
            }
          }

          int size = mlReceiptsTo_missing_receiptTo.size();
          if (size > 0) {
            GeneralNames[] receiptsTo_expanded = new GeneralNames[receiptsTo.length + size];
            System.arraycopy(receiptsTo, 0, receiptsTo_expanded, 0, receiptsTo.length);
            int idx = receiptsTo.length;
            for (Enumeration enumeration = mlReceiptsTo_missing_receiptTo.elements(); enumeration.hasMoreElements();) {
              receiptsTo_expanded[idx++] = (GeneralNames) enumeration.nextElement();
            }
            receiptsTo = receiptsTo_expanded;
          }

        } else {
          logDebug("mlReceiptsTo is empty; nothing to expand");
        }

      } else if (mlReceiptPolicy.getValue() == 1) {
        logDebug("MLReceiptPolicy value is INSTEAD_OF; receiptTo list will be adopted from MLReceiptPolicy");
        receiptsTo = mlReceiptsTo;
      }
    }
    // An empty list does not stop the receipt here; buildReceiptMessage refuses it later.
    if (receiptsTo.length == 0) {
      // no "Receipt To:" addresses; only a warning is written
      logDebug("Warning: Receipt may be created but receiptsTo list is empty!");
    }

  }

  /**
   * Process the given ESSLayers object and create a SignedReceipt object from its inner signed layer and --- if existing ---
   * from its outer signed layer.
   * 
   * @param essLayers
   *          The resolved ESSLayers. A signed inner layer must exist.
   * @param recipientName
   *          The name as it would be listed in some component of the ReceiptsFrom field belonging to the receipt
   *          request.
   * @param debugStream
   *          An output stream for debug messages (may be null).
   * @throws ESSLayerException
   *           If a signed layer cannot be parsed.
   */
  private void processLayers(ESSLayers essLayers, GeneralNames recipientName, OutputStream debugStream)
      throws ESSLayerException {
    // Creates the writer only if processPart has not already set one.
    if (debugWriter_ == null) {
      setDebugStream(debugStream);
    }

    // A null ESSLayers object and a missing inner signed layer (index -1) are both reported as
    // NullPointerException.
    if (essLayers == null) {
      String errMsg = "Cannot create SignedReceipt from null message.";
      logDebug(errMsg);
      throw new NullPointerException(errMsg);
    }

    int innerSignedIndex = essLayers.getIndexOfInnerSignedLayer();
    if (innerSignedIndex == -1) {
      String errMsg = "Cannot create SignedReceipt from null signed layer.";
      logDebug(errMsg);
      throw new NullPointerException(errMsg);
    }

    // create SignedContents from processed layers in order to create the
    // SignedReceipt
    ESSLayer erroneousLayer = null;
    // erroneousLayer tracks the layer being parsed so that the ESSLayerException can name it. A
    // null innerLayer in the catch block means the inner layer failed.
    SignedContent innerLayer = null;
    SignedContent outerLayer = null;
    try {
      erroneousLayer = (SignedESSLayer) essLayers.getLayerAtIndex(innerSignedIndex);
      innerLayer = (SignedContent) erroneousLayer.getContent();

      int outerSignedIndex = essLayers.getIndexOfOuterSignedLayer();
      // Without an outer signed layer, null is passed on, and no ML expansion history is
      // considered.
      if (outerSignedIndex != -1) {
        erroneousLayer = (SignedESSLayer) essLayers.getLayerAtIndex(outerSignedIndex);
        outerLayer = (SignedContent) erroneousLayer.getContent();
      }

    } catch (IOException ioEx) {
      String errMsg = null;
      if (innerLayer == null) {
        errMsg = "Error parsing signed inner layer: ";
      } else {
        errMsg = "Error parsing signed outer layer: ";
      }
      logDebug("Cannot create SignedReceipt! " + errMsg + ioEx.toString());
      throw new ESSLayerException(0, errMsg + ioEx.toString(), ioEx, erroneousLayer);
    }

    checkReceiptConditions(innerLayer, outerLayer, recipientName, debugStream);
  }

  private void processPart(Part mimePart, GeneralNames recipientName, OutputStream debugStream)
      throws ESSLayerException {
    // Replaces any existing writer, which is set to null when debugStream is null.
    setDebugStream(debugStream);
    MLA mlAgent = new MLA();
    mlAgent.setDebugStream(null, debugStream);
    logDebug("Parsing layers...");
    ESSLayers essLayers = mlAgent.resolve(mimePart, null);
    processLayers(essLayers, recipientName, debugStream);
  }

  /**
   * Set the stream to write debug output to.
   * 
   * @param debugStream
   *          The stream to write tracing output to.
   */
  private void setDebugStream(OutputStream debugStream) {
    // Auto-flush is on, so each debug line reaches the stream immediately.
    if (debugStream == null) {
      debugWriter_ = null;
    } else {
      debugWriter_ = new PrintWriter(debugStream, true);
    }
  }

}
