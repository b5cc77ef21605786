/*
 * Swing panel that takes a signature file as a stream, buffers it in memory, works out whether it
 * is XAdES, ASiC, a bare time-stamp token or a CMS (ETSI) signature, and shows its signatures,
 * counter-signatures and attributes in tabs. The constructor tries the parsers in a fixed order
 * and rewinds the shared byte buffer between them. It builds the component tree only when at least
 * one SignatureInfo was found. A selection in the SignatureListPanel reaches the inner
 * SignatureHandler, which loads the format-specific object (signerInfo or xadesSignature) and then
 * rebuilds the property tables whose models read those fields. Row selection in the tables fills a
 * value area and can open nested certificate or time-stamp dialogs. Buttons save content carried
 * inside the signature and verify integrity, asking for detached data or a data directory when the
 * caller has not supplied them through the setters.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.utils.ASN1InputStream;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.XAdESSignature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.pelritec.desktop.error.FaultUtils;
import pl.pelritec.procertum.OidRegistry;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.asic.AsicProcessor;
import pl.pelritec.procertum.asic.AsicProcessorFactory;
import pl.pelritec.procertum.dialogs.certpath.SignatureListPanel;
import pl.pelritec.procertum.dialogs.swing.table.PaddedCellRenderer;
import pl.pelritec.procertum.signing.CadesUtils;
import pl.pelritec.procertum.signing.SignatureService;
import pl.pelritec.procertum.signing.SignatureServiceFactory;
import pl.pelritec.procertum.signing.TaggingMode;
import pl.pelritec.procertum.timestamp.TimeStampServiceFactory;
import pl.pelritec.procertum.util.DomUtils;
import pl.pelritec.procertum.util.HexUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.TextHelper;
import pl.pelritec.procertum.util.cert.CertificateConverter;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESUtils;

/**
 * Panel prezentujący szczegóły podpisu.
 */
public class SignatureDetailsPanel extends JPanel {
	
	/**
	 * Format found by the constructor. It stays UNKNOWN only when no probe matches. Nearly every
	 * later decision (type label, save, verification, table models) switches on this value, and
	 * UNKNOWN falls through all of those branches.
	 */
	private enum SignatureType2 { UNKNOWN, ETSI, XADES, ASIC, TIMESTAMP };
	private SignatureType2 signatureType = SignatureType2.UNKNOWN;
	
	/**
	 * Top-level signatures produced by whichever parser ran; null until a parse succeeds. A
	 * non-empty list is the condition for building the full UI, and its size is the shown
	 * signature count.
	 */
	private List<SignatureInfo> signatures;
	
	/**
	 * Created in setupSignatureList and placed as the only child of signsTreeContainer. Its
	 * selections are reported to SignatureHandler.
	 */
	private SignatureListPanel signatureListPanel = null;
	/**
	 * Localized texts for labels, dialogs and messages; initComponents looks up the same bundle
	 * again under a local name.
	 */
	private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	/**
	 * Certificate of the signature currently shown. SignatureHandler sets it, and the certificate
	 * and unsigned property models receive it.
	 */
	private X509Certificate signingCertificate;
	/**
	 * Last signature that was loaded into the tables. SignatureHandler compares a new selection
	 * against it with equals, so picking the same entry again does not rebuild anything.
	 */
	private SignatureInfo selectedSignature = null;
	
	/**
	 * Flat list of every counter-signature at any depth below the top-level signatures. It is
	 * filled once by collectAllCounterSignatures and is never cleared, and only its size is
	 * displayed.
	 */
	private final List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
	
	/**
	 * Validator for XAdES input, used by onVerifyIntegrity with or without a data directory or
	 * detached data stream.
	 */
	private final UniXAdES xadesValidator = UniXAdESFactory.getInstance();
	/**
	 * Validator for ASiC containers; it is given the raw container bytes from signatureStream.
	 */
	private final AsicProcessor asicValidator = AsicProcessorFactory.getInstance();
	
	/**
	 * CMS service shared by parsing, tagging-mode detection and CMS integrity checks.
	 */
	private final SignatureService etsiSignatureService = SignatureServiceFactory.getInstance();;
	/**
	 * In-memory copy of the whole input. Nothing calls mark, so every reset() rewinds to offset 0.
	 * That lets the same bytes be probed and parsed many times, but each reader must call reset()
	 * first.
	 */
	private ByteArrayInputStream signatureStream;
	/**
	 * CMS signer of the selected signature, or a counter-signature re-read as a SignerInfo. The
	 * property models and showTimestampToken read it for ETSI and time-stamp input.
	 */
	private SignerInfo signerInfo = null;
	// not null jeżeli obrabiany jest podpis znacznika czasu
	private TimeStampToken timeStampToken = null;
	/**
	 * Parsed DOM for XAdES and ASiC input. It is used to find Signature elements, to canonicalize
	 * SignatureValue and to write enveloped content in onSave.
	 */
	private Document signatureDocument;
	/**
	 * Property of the row last selected in the signature, signed or unsigned table. The Show
	 * buttons act on it.
	 */
	private CertificateProperty selectedProperty;
	/**
	 * CMS SignedData parsed at load time and kept so SignatureHandler can look up signers by
	 * numeric id. Its content has already been read out during parsing.
	 */
	private SignedDataStream signedDataStream = null;
	/**
	 * Unmarshalled XML signature for the current selection. The property models and
	 * canonicalSignatureValue read it.
	 */
	private XAdESSignature xadesSignature;
	
	private static final Logger logger = LoggerFactory.getLogger(SignatureDetailsPanel.class);
	
	/**
	 * Directory most recently chosen in any file or directory chooser. The save dialog opens
	 * there.
	 */
	private String lastDirectory = "";

	/**
	 * Tagging mode of a CMS signature, read in setupSignatureList. It stays null for XML formats
	 * or when reading fails. It decides both whether saving is offered and whether verification
	 * needs external data.
	 */
	private TaggingMode signatureKind = null;

	/**
	 * Whether the verification-result label and text area are visible. It is read when the
	 * components are built and changed through setSignAndCertInfoTextAreaVisible.
	 */
	private boolean signAndCertInfoVisible = false;

	/**
	 * Probes the buffered input in the order XAdES, ASiC, time-stamp token, ETSI. Each later probe
	 * runs only while the type is still UNKNOWN, so the first match wins. A null stream skips
	 * detection entirely. Parser failures are only logged, so a matched type can still end with no
	 * signatures and the no-data label.
	 */
	public SignatureDetailsPanel(InputStream signedDataStream) throws IOException, pl.pelritec.procertum.exception.CodedException {
		
		if (null != signedDataStream) {
			// Copying everything into memory lets every probe and parser rewind with reset()
			// instead of needing a reopenable source.
			this.signatureStream = new ByteArrayInputStream(IOUtils.toByteArray(signedDataStream));
			
			/*
			 * Sprawdzamy czy jest to plik XAdES
			 */
			if (SignatureUtils.isXAdESSignature(signatureStream)) {
				signatureType = SignatureType2.XADES;
				parseXAdESSignature();
			}
			
			// Rewind after the XAdES probe and possible parse, both of which may have read bytes,
			// so the ASiC probe starts from the beginning.
			signatureStream.reset();
			
			/*
			 * Sprawdzamy czy jest to plik ASiC
			 */
			if (signatureType.equals(SignatureType2.UNKNOWN)) {
				if (SignatureUtils.isASiCSignature(signatureStream)) {
					signatureType = SignatureType2.ASIC;
					parseASiCSignature();
				}
			}
			
			// Same rewind before the time-stamp probe, since the ASiC probe or parser may have
			// read part of the buffer.
			signatureStream.reset();
			
			/*
			 * Sprawdzamy czy jest to plik TSA
			 */
			if (signatureType.equals(SignatureType2.UNKNOWN)) {
				if (SignatureUtils.isTimeStampToken(signatureStream)) {
					signatureType = SignatureType2.TIMESTAMP;
					parseTimestampToken();
				}
			}
						
			// Rewind before the ETSI probe. The earlier time-stamp parse drains the buffer
			// completely, but by then the type is already set and this probe is skipped.
			signatureStream.reset();
			
			/*
			 * Sprawdzamy czy jest to plik ETSI
			 */
			if (signatureType.equals(SignatureType2.UNKNOWN)) {
				if (SignatureUtils.isETSISignature(signatureStream)) {
					signatureType = SignatureType2.ETSI;
					parseETSISignature();
				}
			}
		} 
		// Both steps need a non-empty list. initComponents must run before setupSignatureList,
		// because the latter adds to signsTreeContainer and installs models on tables that
		// initComponents creates.
		if ((null != signatures) && (signatures.size() > 0)) {
			collectAllCounterSignatures();
			initComponents();
			setupSignatureList();
		} else {
			// Reached for a null stream, for input no probe recognised, and when a matched parser
			// failed or found nothing.
			add(new JLabel(messages.getString("noDataToShow")), BorderLayout.CENTER);
		}
		
		// initComponents always adds the time-stamp tab, and it is taken out again here unless the
		// input is a bare time-stamp token. mainTabs is null when initComponents never ran, hence
		// the check.
		if (!signatureType.equals(SignatureType2.TIMESTAMP)) {
			if (null != mainTabs) {
				mainTabs.remove(timestampTab);
			}
		}
	}
	
	/**
	 * A time-stamp token is itself CMS SignedData, so the ETSI parser first fills signatures and
	 * signedDataStream. The same bytes are then decoded again as a TimeStampToken for the
	 * time-stamp tab and for verification. Any failure is logged at debug level and can leave
	 * timeStampToken null.
	 */
	private void parseTimestampToken() {
		try {
			parseETSISignature();
			// parseETSISignature has read the buffer to its end, so it must be rewound before the
			// token is decoded from it.
			signatureStream.reset();
			this.timeStampToken = new TimeStampToken(IOUtils.toByteArray(signatureStream));
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania znacznika czasu", ex);
		}
	}

	/**
	 * Parses the buffer as a DOM document and asks UniXAdESUtils for the signatures in it. On any
	 * exception it logs at debug level and returns false, leaving signatures null.
	 */
	private boolean parseXAdESSignature() {
		try {
			signatureStream.reset();
			this.signatureDocument = DOMUtils.parse(signatureStream);
			this.signatures = UniXAdESUtils.getSignatures(signatureDocument);
			return true;
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania podpisu XAdES", ex);
		}
		return false;
	}
	
	private boolean parseASiCSignature() {
		try {
			signatureStream.reset();
            // The processor pulls the XAdES signature out of the container. From here on the panel
            // treats ASiC like XAdES over that document, while signatureStream still holds the
            // whole container for validation.
            byte[] xadeSignatureBytes = AsicProcessorFactory.getInstance().getXAdESSignature(signatureStream);
            signatureDocument = DOMUtils.parse(new ByteArrayInputStream(xadeSignatureBytes));
            this.signatures = UniXAdESUtils.getSignatures(signatureDocument);
            return true;
        } catch (Exception ex) {
            logger.debug("Błąd podczas parsowania podpisu ASiC", ex);
        }
		return false;
	}
	
	/**
	 * Makes two passes over the buffer: the service builds the SignatureInfo list, then
	 * SignedDataStream parses the same bytes again so signers can later be found by id.
	 */
	private boolean parseETSISignature() {
		try {
			signatureStream.reset();
			this.signatures = etsiSignatureService.getSignatures(signatureStream);
			signatureStream.reset();
			this.signedDataStream = new SignedDataStream(new ASN1InputStream(signatureStream));
			// When getMode() returns 2, an empty stream is set as the content input, so the drain
			// below reads nothing from the buffer.
			if (2 == this.signedDataStream.getMode()) {
				this.signedDataStream.setInputStream(new ByteArrayInputStream(new byte[0]));
			}
			// The content is read to its end and discarded. The streaming SignedDataStream reaches
			// the signer information only after its content has been consumed, and
			// SignatureHandler later searches those signers.
			IOUtils.copy(this.signedDataStream.getInputStream(), new NullOutputStream());
			return true;
		} catch (Exception ex) {
			logger.debug("Błąd podczas parsowania podpisu ETSI", ex);
		}
		return false;
	}
	
	/**
	 * Creates the signature list, sets the button states for the detected format, attaches
	 * selection listeners to all four property tables, and finally asks the list for its first
	 * entry so the tables get filled.
	 */
	private void setupSignatureList() {
		if (null != signatures) {
			signatureListPanel = new SignatureListPanel(signatures, new SignatureHandler());
			signsTreeContainer.add(signatureListPanel, BorderLayout.CENTER);
			
			// All four buttons start disabled. SignatureHandler enables the certificate button,
			// row selection enables the Show buttons, and the code below enables save only when
			// the content travels inside the signature.
			showCertificateButton.setEnabled(false);
			showSignedButton.setEnabled(false);
			showUnsignedButton.setEnabled(false);
			saveButton.setEnabled(false);
			
			if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
				try {
					// Saving XML content is offered only for an enveloping signature with a single
					// reference, which matches the single-document extraction done in onSave. A
					// failing check leaves save disabled.
					if (UniXAdESUtils.isEnvelopingWithSingleReference(signatures)) {
						saveButton.setEnabled(true);
					}
				} catch (Exception ex) {
					logger.error("Błąd podczas sprawdzania typu podpisu", ex);
				}
			} else if (signatureType.equals(SignatureType2.ETSI) || signatureType.equals(SignatureType2.TIMESTAMP)) {
				// Rewind, because the constructor's parsers left the buffer at its end.
				signatureStream.reset();
				try {
					signatureKind = etsiSignatureService.getSignatureType(signatureStream);
					// Only IMPLICIT signatures carry their content, so only they can be saved. If
					// getSignatureType throws or returns null, the exception is logged,
					// signatureKind stays null and save stays disabled.
					if (signatureKind.equals(TaggingMode.IMPLICIT)) {
						saveButton.setEnabled(true);
					}
				} catch (Exception ex) {
					logger.error("Błąd pobrania typu podpisu", ex);
				}
				
				if (signatureType.equals(SignatureType2.TIMESTAMP)) {
					// The time-stamp tab gets its model only here, built from the token decoded in
					// parseTimestampToken.
					timestampTable.setModel(new TimeStampPropertyTableModel(timeStampToken));
					timestampTable.setDefaultRenderer(Object.class, new PaddedCellRenderer());
					timestampTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				}
			}
			
			// Asks the list panel to select its first entry. Selections from that panel reach
			// SignatureHandler, which fills the property tables.
			signatureListPanel.selectFirstSignature();
		}
		
		// Shared by the signature, signed and unsigned tables. On each selection change it stores
		// the row's property in selectedProperty and shows its value. Both the row and column
		// selection models are watched, so clicking another cell in the same row refreshes the
		// text as well.
		class SignatureRowListener implements ListSelectionListener {
			private final JTable table;
			private final JTextArea textArea;
			private final JButton button;

			SignatureRowListener(JTable table, JTextArea textArea, JButton button) {
				this.table = table;
				this.textArea = textArea;
				this.button = button;
			}
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int row = table.getSelectedRow();
				// -1 means no row is selected, for example right after a new model has been
				// installed.
				if (row == -1){
					return;
				}
				PropertyTableModel model = (PropertyTableModel) table.getModel();
				CertificateProperty prop = model.getPropertyAt(row);
				selectedProperty = prop;
				// Only time-stamp token and certificate-values attributes can be opened in a
				// dialog, so only these enable the Show button. The signature table is given a
				// null button, which is why it is checked.
				if (OidRegistry.timeStampToken.equals(prop.getOid()) || OidRegistry.id_aa_ets_certValues.equals(prop.getOid())) {
					if (null != button) {
						button.setEnabled(true);
					}
					
					if (OidRegistry.timeStampToken.equals(prop.getOid())) {
						// A time-stamp token row shows getPropValue passed through
						// TextHelper.addSpaces with argument 2; certificate values and every other
						// property show the extended value.
						textArea.setText(TextHelper.addSpaces(prop.getPropValue(), 2));
					} else {
						textArea.setText(prop.getExtendedPropValue());
					}
				} else {
					if (null != button) {
						button.setEnabled(false);
					}
					textArea.setText(prop.getExtendedPropValue());
				}
				// Moves the caret to the start so a long value is shown from its first line rather
				// than scrolled to the end.
				textArea.setCaretPosition(0);
			}
		}
		
		// The signature table passes no button because nothing in it can be opened in a dialog.
		SignatureRowListener signatureSelectionListener = new SignatureRowListener(signatureTable, signatureValueArea, null);
		signatureTable.getSelectionModel().addListSelectionListener(signatureSelectionListener);
		signatureTable.getColumnModel().getSelectionModel().addListSelectionListener(signatureSelectionListener);
		
		// Signed attributes can contain a time-stamp token or certificate values, so this table
		// drives showSignedButton.
		SignatureRowListener signedSelectionListener = new SignatureRowListener(signedTable, signedValueArea, showSignedButton);
		signedTable.getSelectionModel().addListSelectionListener(signedSelectionListener);
		signedTable.getColumnModel().getSelectionModel().addListSelectionListener(signedSelectionListener);
		
		SignatureRowListener unsignedSelectionListener = new SignatureRowListener(unsignedTable, unsignedValueArea, showUnsignedButton);
		unsignedTable.getSelectionModel().addListSelectionListener(unsignedSelectionListener);
		unsignedTable.getColumnModel().getSelectionModel().addListSelectionListener(unsignedSelectionListener);

		// Works like SignatureRowListener for the time-stamp tab, but has no button and does not
		// touch selectedProperty. The Show buttons therefore keep acting on the last attribute
		// row.
		class TimestampRowListener implements ListSelectionListener {
			private final JTable table;
			private final JTextArea textArea;

			TimestampRowListener(JTable table, JTextArea textArea) {
				this.table = table;
				this.textArea = textArea;
			}
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int row = table.getSelectedRow();
				if (row == -1){
					return;
				}
				PropertyTableModel model = (PropertyTableModel) table.getModel();
				CertificateProperty prop = model.getPropertyAt(row);
				// Shows the extended value of the selected token property; the caret is reset
				// afterwards as in the other tables.
				textArea.setText(prop.getExtendedPropValue().toString());
				textArea.setCaretPosition(0);
			}
		}
		
		TimestampRowListener timestampPropertySelectionListener = new TimestampRowListener(timestampTable, timestampValueArea);
		timestampTable.getSelectionModel().addListSelectionListener(timestampPropertySelectionListener);
		timestampTable.getColumnModel().getSelectionModel().addListSelectionListener(timestampPropertySelectionListener);
	}
	
	/**
	 * Counts only top-level signatures; counter-signatures are counted separately.
	 */
	private Integer getSignatureCount() {
		return signatures.size();
	}
	
	/**
	 * Depth-first walk that appends a signature's direct counter-signatures and then recurses into
	 * each one. Example: A with counters B and C, where B has counter D, appends B and C, then D,
	 * for a count of 3. The local list shadows the field of the same name.
	 */
	private void collectCounterSignatures(SignatureInfo signature) {
		List<SignatureInfo> counterSignatures = signature.getCounterSignatures();
		this.counterSignatures.addAll(counterSignatures);
		for (SignatureInfo counter : counterSignatures) {
			collectCounterSignatures(counter);
		}
	}
	
	/**
	 * Size of the flattened list, so counter-signatures at every depth count once each.
	 */
	private Integer getCounterSignatureCount() {
		return counterSignatures.size();
	}


	
	/**
	 * Must run only once per panel: the field is never cleared, so a second call would double
	 * every count.
	 */
	private void collectAllCounterSignatures() {
		for (SignatureInfo signature: signatures) {
			collectCounterSignatures(signature);
		}
	}
	
	/**
	 * Maps the detected type to the label text. ASiC is returned as a literal rather than from the
	 * bundle, and UNKNOWN yields null.
	 */
	private String getSignatureTypeText() {
		if (signatureType.equals(SignatureType2.ETSI)) {
			return messages.getString("sigEtsi");
		} else if (signatureType.equals(SignatureType2.XADES)) {
			return messages.getString("sigXades");
		} else if (signatureType.equals(SignatureType2.ASIC)) {
			return "ASiC";
		} else if (signatureType.equals(SignatureType2.TIMESTAMP)){
			return messages.getString("timestamp");
		}
		return null;
	}

	/**
	 * Replaces the format label after construction. It needs initComponents to have run, which
	 * happens only when at least one signature was found.
	 */
	public void setSigTypePades() {
		signatureTypeValue.setText(messages.getString("sigPades"));
	}

	/**
	 * Tworzy i rozmieszcza komponenty panelu.
	 */
    private void initComponents() {
        // Every component is created first and configured and laid out afterwards.
        // setupSignatureList, the listeners and the setters depend on these fields being non-null
        // once this method has run.
        mainTabs = new JTabbedPane();
        mainTab = new JPanel();
        saveButton = new JButton();
        signatureInfoContainer = new JPanel();
        signedDataInfoPanel = new JPanel();
        signedDataInfoInner = new JPanel();
        signedDataInfoLabel = new JLabel();
        separator1 = new JSeparator();
        signatureTypeLabel = new JLabel();
        signatureCountLabel = new JLabel();
        counterSignaturesLabel = new JLabel();
        signatureTypeValue = new JLabel();
        signatureCountValue = new JLabel();
        counterSignatureCountValue = new JLabel();
        separator2 = new JSeparator();
        signsTab = new JPanel();
        signsPanel = new JPanel();
        showCertificateButton = new JButton();
        verifyIntegrityButton = new JButton();
        signsTreeContainer = new JPanel();
        signAndCertInfoLabel = new JLabel();
        signAndCertInfoScroll = new JScrollPane();
        signAndCertInfoArea = new JTextArea();
        attributesTabs = new JTabbedPane();
        signatureAttributesPanel = new JPanel();
        signatureTableScroll = new JScrollPane();
        // prepareRenderer is overridden so each cell's tooltip shows its full value, which helps
        // when a column is too narrow. A null cell clears the tooltip, because the renderer
        // component is reused between cells and would otherwise keep the previous text.
        signatureTable = new JTable() {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(row, column);
                    if (value != null)
                        jc.setToolTipText(value.toString());
                    else
                        jc.setToolTipText(null);
                }
                return c;
            }
        };
        // Single selection keeps getSelectedRow in the row listener unambiguous.
        signatureTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        signatureValueScroll = new JScrollPane();
        signatureValueArea = new JTextArea();
        signatureValueLabel = new JLabel();
        signedAttributesPanel = new JPanel();
        signedTableScroll = new JScrollPane();
        // Same tooltip override as the signature table, for signed attributes.
        signedTable = new JTable() {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(row, column);
                    if (value != null)
                        jc.setToolTipText(value.toString());
                    else
                        jc.setToolTipText(null);
                }
                return c;
            }
        };
        signedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        signedValueScroll = new JScrollPane();
        signedValueArea = new JTextArea();
        signedValueLabel = new JLabel();
        showSignedButton = new JButton();
        unsignedAttributesPanel = new JPanel();
        unsignedTableScroll = new JScrollPane();
        // Same tooltip override, for unsigned attributes.
        unsignedTable = new JTable() {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(row, column);
                    if (value != null)
                        jc.setToolTipText(value.toString());
                    else
                        jc.setToolTipText(null);
                }
                return c;
            }
        };
        unsignedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        unsignedValueScroll = new JScrollPane();
        unsignedValueArea = new JTextArea();
        unsignedValueLabel = new JLabel();
        showUnsignedButton = new JButton();
        timestampTab = new JPanel();
        timestampPropertiesScroll = new JScrollPane();
        // Same tooltip override, for time-stamp token properties.
        timestampTable = new JTable() {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(row, column);
                    if (value != null)
                        jc.setToolTipText(value.toString());
                    else
                        jc.setToolTipText(null);
                }
                return c;
            }
        };
        timestampTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        timestampValueLabel = new JLabel();
        timestampValueScroll = new JScrollPane();
        timestampValueArea = new JTextArea();

        setName("Form"); // NOI18N
        // BorderLayout is set here so mainTabs, added last, fills the whole panel.
        setLayout(new BorderLayout());

        mainTabs.setName("mainTabbedPane"); // NOI18N

        mainTab.setName("mainTab"); // NOI18N
        mainTab.setLayout(new GridBagLayout());

        // Looked up again with the same base name as messages; the texts below are read from it by
        // key.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        saveButton.setText(bundle.getString("Zapisz zawartość...")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onSave(evt);
            }
        });
        // The save button sits in row 1 of the main tab, right-aligned under the information block
        // in row 0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        mainTab.add(saveButton, gridBagConstraints);

        signatureInfoContainer.setName("jPanel1"); // NOI18N
        signatureInfoContainer.setLayout(new GridBagLayout());

        signedDataInfoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Informacje o danych podpisanych"))); // NOI18N
        signedDataInfoPanel.setName("jPanel4"); // NOI18N
        signedDataInfoPanel.setLayout(new GridBagLayout());

        signedDataInfoInner.setBackground(new Color(255, 255, 255));
        signedDataInfoInner.setBorder(BorderFactory.createEtchedBorder());
        signedDataInfoInner.setName("jPanel3"); // NOI18N
        signedDataInfoInner.setLayout(new GridBagLayout());

        signedDataInfoLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        // An ImageIcon built from a file name loads from the file system relative to the process
        // working directory, not from the classpath.
        signedDataInfoLabel.setIcon(new ImageIcon("src/pl/pelritec/procertum/resources/images/sig.gif"));
        signedDataInfoLabel.setText(bundle.getString("Informacje o danych podpisanych")); // NOI18N
        signedDataInfoLabel.setName("sigInfoLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        signedDataInfoInner.add(signedDataInfoLabel, gridBagConstraints);

        separator1.setName("jSeparator1"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        signedDataInfoInner.add(separator1, gridBagConstraints);

        signatureTypeLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        signatureTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        signatureTypeLabel.setLabelFor(signatureTypeValue);
        signatureTypeLabel.setText(bundle.getString("Format podpisu:")); // NOI18N
        signatureTypeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        signatureTypeLabel.setName("sigTypeLabel"); // NOI18N
        // Column 0 holds the bold captions and column 1 the values, in rows 2 to 4 beneath the
        // heading and the first separator.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 5);
        signedDataInfoInner.add(signatureTypeLabel, gridBagConstraints);

        signatureCountLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        signatureCountLabel.setHorizontalAlignment(SwingConstants.LEFT);
        signatureCountLabel.setText(bundle.getString("Liczba podpisów:")); // NOI18N
        signatureCountLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        signatureCountLabel.setName("sigCountLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 5);
        signedDataInfoInner.add(signatureCountLabel, gridBagConstraints);

        counterSignaturesLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        counterSignaturesLabel.setHorizontalAlignment(SwingConstants.LEFT);
        counterSignaturesLabel.setText(bundle.getString("Liczba kontrasygnat:")); // NOI18N
        counterSignaturesLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        counterSignaturesLabel.setName("sigCountersLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 5);
        signedDataInfoInner.add(counterSignaturesLabel, gridBagConstraints);

        // Filled from the detected type at build time; setSigTypePades may overwrite it later.
        signatureTypeValue.setText(getSignatureTypeText());
        signatureTypeValue.setName("sigTypeVal"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        signedDataInfoInner.add(signatureTypeValue, gridBagConstraints);

        // getSignatureCount unboxes to a number and is turned back into text; the list is
        // non-empty here, because otherwise this method would not run.
        signatureCountValue.setText(getSignatureCount().toString());
        signatureCountValue.setName("countVal"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        signedDataInfoInner.add(signatureCountValue, gridBagConstraints);

        // Relies on collectAllCounterSignatures having run before initComponents, as the
        // constructor arranges.
        counterSignatureCountValue.setText(getCounterSignatureCount().toString());
        counterSignatureCountValue.setName("counterVal"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        signedDataInfoInner.add(counterSignatureCountValue, gridBagConstraints);

        separator2.setName("jSeparator2"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // weighty 1.0 on the last separator makes it take all spare height, so the rows above stay
        // packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        signedDataInfoInner.add(separator2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        signedDataInfoPanel.add(signedDataInfoInner, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        signatureInfoContainer.add(signedDataInfoPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainTab.add(signatureInfoContainer, gridBagConstraints);

        mainTabs.addTab(bundle.getString("sigMain"), mainTab);

        signsTab.setName("signsTab"); // NOI18N
        signsTab.setLayout(new GridBagLayout());

        signsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("sigSigns"))); // NOI18N
        signsPanel.setName("jPanel2"); // NOI18N
        signsPanel.setLayout(new GridBagLayout());

        showCertificateButton.setText(bundle.getString("Wyświetl certyfikat")); // NOI18N
        showCertificateButton.setName("sigsShowCert"); // NOI18N
        showCertificateButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onShowCertificate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        signsPanel.add(showCertificateButton, gridBagConstraints);

        verifyIntegrityButton.setText(bundle.getString("Weryfikuj integralność")); // NOI18N
        verifyIntegrityButton.setName("verifyIntegrityButton"); // NOI18N
        verifyIntegrityButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onVerifyIntegrity(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        signsPanel.add(verifyIntegrityButton, gridBagConstraints);

        signsTreeContainer.setBorder(BorderFactory.createEtchedBorder());
        signsTreeContainer.setName("signsTree"); // NOI18N
        signsTreeContainer.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        // The list container spans both button rows on the right, and ipady 30 adds to its minimum
        // height.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 30;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 10);
        signsPanel.add(signsTreeContainer, gridBagConstraints);

        signAndCertInfoLabel.setText(bundle.getString("Informacje o podpisie i certyfikacie podpisującego:")); // NOI18N
        signAndCertInfoLabel.setName("jLabel1"); // NOI18N
        // The result label and area start hidden unless the flag was changed beforehand.
        // onVerifyIntegrity writes into the area either way.
        signAndCertInfoLabel.setVisible(signAndCertInfoVisible);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        signsPanel.add(signAndCertInfoLabel, gridBagConstraints);

        signAndCertInfoScroll.setBorder(BorderFactory.createEtchedBorder());
        signAndCertInfoScroll.setName("jScrollPane3"); // NOI18N
        signAndCertInfoScroll.setVisible(signAndCertInfoVisible);

        signAndCertInfoArea.setEditable(false);
        signAndCertInfoArea.setColumns(20);
        signAndCertInfoArea.setFont(new Font("Arial", Font.PLAIN, 11)); // NOI18N
        signAndCertInfoArea.setLineWrap(true);
        signAndCertInfoArea.setRows(2);
        signAndCertInfoArea.setWrapStyleWord(true);
        signAndCertInfoArea.setName("signAndCertInfoTextArea"); // NOI18N
        signAndCertInfoScroll.setViewportView(signAndCertInfoArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        signsPanel.add(signAndCertInfoScroll, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        signsTab.add(signsPanel, gridBagConstraints);

        attributesTabs.setName("signatureAttributesTabbedPane"); // NOI18N

        signatureAttributesPanel.setName("jPanel5"); // NOI18N
        signatureAttributesPanel.setLayout(new GridBagLayout());

        signatureTableScroll.setBorder(BorderFactory.createEtchedBorder());
        signatureTableScroll.setName("jScrollPane4"); // NOI18N

        // Placeholder two-column model; SignatureHandler replaces it with a property model once a
        // signature is selected.
        signatureTable.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Pole", "Wartość"
            }
        ) {
            // Both columns are read-only, so the table is only for viewing.
            boolean[] canEdit = new boolean [] {
                false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        signatureTable.setIntercellSpacing(new Dimension(0, 1));
        signatureTable.setName("signatureTableMain"); // NOI18N
        signatureTable.setShowHorizontalLines(false);
        signatureTable.setShowVerticalLines(false);
        signatureTableScroll.setViewportView(signatureTable);
        // After setViewportView the table's parent is the viewport. Giving it the table background
        // makes the empty space below the last row match the rows.
        signatureTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // weighty 0.6 for the table and 0.4 for the value area split spare height about 60/40
        // between them.
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        signatureAttributesPanel.add(signatureTableScroll, gridBagConstraints);

        signatureValueScroll.setBorder(BorderFactory.createEtchedBorder());
        signatureValueScroll.setName("jScrollPane5"); // NOI18N

        signatureValueArea.setEditable(false);
        signatureValueArea.setBackground(Color.WHITE);
        signatureValueArea.setColumns(20);
        signatureValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12)); // NOI18N
        signatureValueArea.setLineWrap(true);
        signatureValueArea.setWrapStyleWord(true);
        signatureValueArea.setName("valMain"); // NOI18N
        signatureValueScroll.setViewportView(signatureValueArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        signatureAttributesPanel.add(signatureValueScroll, gridBagConstraints);

        signatureValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        signatureValueLabel.setName("jLabel2"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        signatureAttributesPanel.add(signatureValueLabel, gridBagConstraints);

        attributesTabs.addTab(bundle.getString("sigMain"), signatureAttributesPanel);

        signedAttributesPanel.setName("jPanel6"); // NOI18N
        signedAttributesPanel.setLayout(new GridBagLayout());

        signedTableScroll.setBorder(BorderFactory.createEtchedBorder());
        signedTableScroll.setName("jScrollPane6"); // NOI18N

        signedTable.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        signedTable.setIntercellSpacing(new Dimension(0, 1));
        signedTable.setName("signedAttributesTable"); // NOI18N
        signedTable.setShowHorizontalLines(false);
        signedTable.setShowVerticalLines(false);
        signedTableScroll.setViewportView(signedTable);
        signedTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        signedAttributesPanel.add(signedTableScroll, gridBagConstraints);

        signedValueScroll.setBorder(BorderFactory.createEtchedBorder());
        signedValueScroll.setName("jScrollPane7"); // NOI18N

        signedValueArea.setEditable(false);
        signedValueArea.setBackground(Color.WHITE);
        signedValueArea.setColumns(20);
        signedValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12)); // NOI18N
        signedValueArea.setLineWrap(true);
        signedValueArea.setWrapStyleWord(true);
        signedValueArea.setName("signedAttributeValueTextArea"); // NOI18N
        signedValueScroll.setViewportView(signedValueArea);
        // The accessible name is set to an empty string explicitly.
        signedValueArea.getAccessibleContext().setAccessibleName("");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        signedAttributesPanel.add(signedValueScroll, gridBagConstraints);

        signedValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        signedValueLabel.setName("jLabel3"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        signedAttributesPanel.add(signedValueLabel, gridBagConstraints);

        showSignedButton.setText(bundle.getString("Pokaż")); // NOI18N
        showSignedButton.setName("showSignedButton"); // NOI18N
        // Both Show buttons end in onShowSelectedProperty; this one goes through onShowSigned
        // first.
        showSignedButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onShowSigned(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        signedAttributesPanel.add(showSignedButton, gridBagConstraints);

        attributesTabs.addTab(bundle.getString("sigSignedAttr"), signedAttributesPanel);

        unsignedAttributesPanel.setName("jPanel7"); // NOI18N
        unsignedAttributesPanel.setLayout(new GridBagLayout());

        unsignedTableScroll.setBorder(BorderFactory.createEtchedBorder());
        unsignedTableScroll.setName("jScrollPane8"); // NOI18N

        unsignedTable.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
            		false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        unsignedTable.setIntercellSpacing(new Dimension(0, 1));
        unsignedTable.setName("signatureTableUnsigned"); // NOI18N
        unsignedTable.setShowHorizontalLines(false);
        unsignedTable.setShowVerticalLines(false);
        unsignedTableScroll.setViewportView(unsignedTable);
        unsignedTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        unsignedAttributesPanel.add(unsignedTableScroll, gridBagConstraints);

        unsignedValueScroll.setBorder(BorderFactory.createEtchedBorder());
        unsignedValueScroll.setName("jScrollPane9"); // NOI18N

        unsignedValueArea.setBackground(Color.WHITE);
        unsignedValueArea.setColumns(20);
        unsignedValueArea.setEditable(false);
        unsignedValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12)); // NOI18N
        unsignedValueArea.setLineWrap(true);
        unsignedValueArea.setWrapStyleWord(true);
        unsignedValueArea.setName("valUnsigned"); // NOI18N
        unsignedValueScroll.setViewportView(unsignedValueArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        unsignedAttributesPanel.add(unsignedValueScroll, gridBagConstraints);

        unsignedValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        unsignedValueLabel.setName("jLabel4"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        unsignedAttributesPanel.add(unsignedValueLabel, gridBagConstraints);

        showUnsignedButton.setText(bundle.getString("Pokaż")); // NOI18N
        showUnsignedButton.setName("showUnsignedButton"); // NOI18N
        // Calls the shared handler directly, so the unsigned tab opens the same dialogs as the
        // signed one.
        showUnsignedButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onShowSelectedProperty(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        unsignedAttributesPanel.add(showUnsignedButton, gridBagConstraints);

        attributesTabs.addTab(bundle.getString("sigUnsignedAttr"), unsignedAttributesPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // weighty 2.0 against the signs panel's default 0 gives all extra height to the attribute
        // tabs.
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        signsTab.add(attributesTabs, gridBagConstraints);

        mainTabs.addTab(bundle.getString("sigSigns"), signsTab);

        timestampTab.setName("tstTab"); // NOI18N
        timestampTab.setLayout(new GridBagLayout());

        timestampPropertiesScroll.setBorder(BorderFactory.createEtchedBorder());
        timestampPropertiesScroll.setName("jScrollPane10"); // NOI18N

        timestampTable.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
            		false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        timestampTable.setIntercellSpacing(new Dimension(0, 1));
        timestampTable.setName("timestampPropertiesTable"); // NOI18N
        timestampTable.setShowHorizontalLines(false);
        timestampTable.setShowVerticalLines(false);
        timestampPropertiesScroll.setViewportView(timestampTable);
        timestampTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        timestampTab.add(timestampPropertiesScroll, gridBagConstraints);

        timestampValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        timestampValueLabel.setName("jLabel5"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        timestampTab.add(timestampValueLabel, gridBagConstraints);

        timestampValueScroll.setBorder(BorderFactory.createEtchedBorder());
        timestampValueScroll.setName("jScrollPane11"); // NOI18N

        timestampValueArea.setBackground(Color.WHITE);
        timestampValueArea.setColumns(20);
        timestampValueArea.setEditable(false);
        timestampValueArea.setFont(new Font("Lucida Console", Font.PLAIN, 12)); // NOI18N
        timestampValueArea.setLineWrap(true);
        timestampValueArea.setRows(5);
        timestampValueArea.setWrapStyleWord(true);
        timestampValueArea.setName("timestampPropertyValueTextArea"); // NOI18N
        timestampValueScroll.setViewportView(timestampValueArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        timestampTab.add(timestampValueScroll, gridBagConstraints);

        // Added for every format; the constructor removes it again unless the input is a bare
        // time-stamp token.
        mainTabs.addTab(bundle.getString("Znacznik czasu"), timestampTab);

        add(mainTabs, BorderLayout.CENTER);
    }

    /**
     * Delegates unchanged; signed and unsigned attributes are opened the same way.
     */
    private void onShowSigned(ActionEvent evt) {
    	onShowSelectedProperty(evt);
    }
    
	/**
	 * Dispatches on the OID of the last selected row. Other OIDs do nothing, and the buttons are
	 * enabled only for these two anyway.
	 */
	private void onShowSelectedProperty(ActionEvent evt) {
		ObjectID property = selectedProperty.getOid();
		if (OidRegistry.timeStampToken.equals(property)) {
			showTimestampToken(selectedProperty);
		} else if (OidRegistry.id_aa_ets_certValues.equals(property)) {
			showCertificateValues(selectedProperty);
		}
	}

	/**
	 * Converts the property's value, cast to a raw List, into certificates and shows them in a
	 * modal selection dialog owned by the window holding this panel. Both the expired and the
	 * qualified-certificate filters are switched off before display. Any exception is logged only.
	 */
	private void showCertificateValues(CertificateProperty prop) {
		try {
			Component mainComponent = SwingUtilities.getRoot(this);
			CertificateSelectionDialog dialog;
			Collection certs = CertificateConverter.convert((List) prop.getValue());
			// The owner depends on what the root is. getRoot returns null when the panel is not in
			// a window hierarchy, and the dialog then gets a null frame owner.
			if (mainComponent instanceof JDialog) {
				dialog = new CertificateSelectionDialog((JDialog) mainComponent, true, certs);
			} else if (mainComponent instanceof JFrame) {
				dialog = new CertificateSelectionDialog((JFrame) mainComponent, true, certs);
			} else {
				dialog = new CertificateSelectionDialog((JFrame) null, true, certs);
			}
			dialog.setFilterExpiredCertificatesSelected(false);
			dialog.setFilterQualifiedCertificatesSelected(false);
			dialog.setTitle(messages.getString("certificateValues"));
			dialog.setModal(true);
			dialog.setLocation(DialogUtils.getCascadeLocation(this, 50, 50));
			dialog.setVisible(true);
		} catch (Exception e) {
			logger.error("Błąd podczas wizualizacji listy certyfikatów", e);
		}
	}

	/**
	 * Opens a nested SignatureDialog on the token bytes and passes it, as the signed document, the
	 * data the token stamps: the raw CMS signature value for CMS input, or the canonical
	 * SignatureValue element for XML. Errors, including a missing Id in canonicalSignatureValue,
	 * are logged only.
	 */
	private void showTimestampToken(CertificateProperty prop) {
		try {
			SignatureDialog dialog;
			byte[] tstBytes = prop.getByteValue();
			Component mainComponent = SwingUtilities.getRoot(this);
			if (mainComponent instanceof JDialog) {
				dialog = new SignatureDialog((JDialog) mainComponent, new ByteArrayInputStream(tstBytes));
			} else if (mainComponent instanceof JFrame) {
				dialog = new SignatureDialog((JFrame) mainComponent, new ByteArrayInputStream(tstBytes));
			} else {
				dialog = new SignatureDialog(new ByteArrayInputStream(tstBytes));
			}
			byte[] signOrSigValue;
			// signerInfo and xadesSignature are set by SignatureHandler, so this relies on a
			// signature having been selected first.
			if (isEtsiOrTimestamp(signatureType)) {
				signOrSigValue = signerInfo.getSignatureValue();
			} else {
				signOrSigValue = canonicalSignatureValue(xadesSignature);
			}
			dialog.setSignedDocument(signOrSigValue);
			dialog.setTitle(messages.getString("Znacznik czasu"));
			dialog.setModal(true);
			dialog.setLocation(DialogUtils.getCascadeLocation(this, 50, 50));
			dialog.setVisible(true);
		} catch (Exception e) {
			logger.error("Błąd podczas wizualizacji znacznika czasu", e);
		}
	}

	/**
	 * Finds the SignatureValue element and canonicalizes it with inclusive Canonical XML 1.0, the
	 * input over which a XAdES signature time stamp is computed. If SignatureValue has an Id, it
	 * is looked up directly. Otherwise the SignatureValue child of the element carrying the
	 * Signature's Id is used. With neither Id present, a RuntimeException is thrown.
	 */
	private byte[] canonicalSignatureValue(XAdESSignature sig) throws IOException {
		String sigValueId = sig.getSignatureValue().getId();
		Element elementSigValue = null;
		if(StringUtils.isBlank(sigValueId)) {
			String sigId = sig.getId();
			if(StringUtils.isBlank(sigId)) {
				throw new RuntimeException("One of Signature or SignatureValue elements must have Id attribute");
			}
			// The SignatureValue child is found by the XML-DSig namespace and local name below the
			// element the Signature Id points to.
			elementSigValue = DomUtils.getChildElement(DomUtils.getElementById(signatureDocument, sigId), "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
			DOMUtils.distributeNSDeclarations(elementSigValue);
			byte[] canonicalizedNode = DomUtils.canonizeNode(elementSigValue, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			return canonicalizedNode;
		} else {
			elementSigValue = DomUtils.getElementById(signatureDocument, sigValueId);
			DOMUtils.distributeNSDeclarations(elementSigValue);
			byte[] canonicalizedNode = DomUtils.canonizeNode(elementSigValue, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			return canonicalizedNode;
		}
	}
	
	/**
	 * ETSI and bare time-stamp input are both CMS, so they share the signerInfo-based paths.
	 */
	private boolean isEtsiOrTimestamp(SignatureType2 sigType) {
		return sigType.equals(SignatureType2.ETSI) || sigType.equals(SignatureType2.TIMESTAMP) ? true : false;
	}
    
    /**
     * Writes the data carried inside the signature to a file the user chooses. For CMS input the
     * buffer is parsed again and its content copied. For XAdES and ASiC, UniXAdESUtils writes the
     * content from the DOM. Any Throwable is logged and shown through FaultUtils, and the output
     * stream is closed and the cursor restored in every case.
     */
    private void onSave(ActionEvent evt) {
    	
    	/*
    	 * Zapis jest dostępny tylko wtedy, gdy dane znajdują się w samym podpisie
    	 * (XAdES enveloping z pojedynczą referencją lub podpis ETSI implicit).
    	 */
    	
    	FileOutputStream outputStream = null;
		// A blank or null stored name becomes an empty suggestion; otherwise the caller's file
		// name is proposed.
		String fileName = "";
		if (StringUtils.isBlank(signedDocumentFileName)) {
			fileName = "";
		} else {
			fileName = signedDocumentFileName;
			
		}
    	
    	try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// A null result means the user cancelled, so nothing is written and no message is
			// shown.
			outputStream = showSaveAsDialog(null, fileName, true);
			if (null != outputStream) {
				if (signatureType.equals(SignatureType2.ETSI) || signatureType.equals(SignatureType2.TIMESTAMP)) {
					signatureStream.reset();
					// A fresh SignedDataStream is needed because the one built during parsing has
					// already had its content read out.
					SignedDataStream signedDataStream = new SignedDataStream(signatureStream);
					
					InputStream dataStream = signedDataStream.getInputStream();
					IOUtils.copy(dataStream, outputStream);
				} else if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
					// ASiC also writes from signatureDocument, the XAdES document taken from the
					// container.
					UniXAdESUtils.getContent(signatureDocument, outputStream);
				}
				logger.info("Dane zostały zapisane");
				showConfirmSuccess();
			}
    	} catch (Throwable _t) {
    		logger.error("Błąd zapisu pliku", _t);
    		FaultUtils.showFault(this, messages.getString("Błąd zapisu pliku"), _t);
    	} finally {
    		// closeQuietly accepts null, which covers the cancel path.
    		IOUtils.closeQuietly(outputStream);
			setCursor(null);
		}
    }

	/**
	 * Returns an open FileOutputStream for the chosen file, or null on cancel. Declining the
	 * overwrite or a FileNotFoundException reopens the dialog recursively, so the method returns
	 * only once the user picks a writable file or cancels. The caller owns and must close the
	 * stream, and opening it truncates an existing file.
	 */
	public FileOutputStream showSaveAsDialog(String dialogTitle, String initialFileName, boolean showNoneSelectedFilter) {
		JFileChooser fileChooser = new JFileChooser(getLastDirectory());
		FileOutputStream outputStream = null;
		if (null == dialogTitle) {
			fileChooser.setDialogTitle(this.messages.getString("saveIn"));
		} else {
			fileChooser.setDialogTitle(dialogTitle);
		}
		if (null != initialFileName) {
			fileChooser.setSelectedFile(new File(initialFileName));
		}
		// The flag decides whether the chooser offers its accept-all filter.
		fileChooser.setAcceptAllFileFilterUsed(showNoneSelectedFilter);
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File selectedFile = fileChooser.getSelectedFile();
		if (selectedFile != null) {
			// getParent is null for a bare file name, which would reset the remembered directory
			// to null.
			setLastDirectory(selectedFile.getParent());
		}
		logger.debug("Plik zostanie zapisany w: " + selectedFile);
		boolean canWriteToFile = true;
		if (!showConfirmOverrideDialog(selectedFile.getPath())) {
			// The chooser reopens in the directory just remembered, with only the name
			// preselected. Example: choosing dir/out.xml and declining sets lastDirectory to dir
			// and shows the chooser there with out.xml filled in.
			return showSaveAsDialog(dialogTitle, selectedFile.getName(), showNoneSelectedFilter);
		}
		try {
			outputStream = new FileOutputStream(selectedFile);
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException here covers directories and paths the process cannot write.
			canWriteToFile = false;
		}
		if (canWriteToFile) {
			return outputStream;
		} else {
			logger.info("Brak uprawnień do zapisu");
			showConfirmNoAccess(selectedFile.getPath());
			return showSaveAsDialog(dialogTitle, selectedFile.getName(), showNoneSelectedFilter);
		}

	}
    
	/**
	 * Returns true when the file does not exist or the user picks the first option. Only a choice
	 * of the second option, whose index 1 equals NO_OPTION, returns false.
	 */
	public boolean showConfirmOverrideDialog(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			String[] options = { this.messages.getString("yesOverride"), this.messages.getString("noDontOverride") };
			// A null parent centres the dialog on the screen. The second option, not overwriting,
			// is the default choice.
			int result = JOptionPane.showOptionDialog(null, this.messages.getString("fileExists") + "\n\n" + file.toString() + "\n\n" + this.messages.getString("overrideFile") + "\n\n",
					this.messages.getString("error"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

			if (result == JOptionPane.NO_OPTION) {
				return false;
			}

			return true;
		}
		return true;
	}

	/**
	 * Tells the user the chosen file's directory cannot be written. The single OK option means the
	 * result is never read, and true is always returned.
	 */
	public boolean showConfirmNoAccess(String fileName) {
		File file = new File(fileName);
		String[] options = { this.messages.getString("okButton") };
		JOptionPane.showOptionDialog(null, this.messages.getString("noAccess") + "\n" + file.getParent(), this.messages.getString("error"), JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

		return true;
	}

	/**
	 * Confirms a completed save with a single OK option and always returns true.
	 */
	public boolean showConfirmSuccess() {
		String[] options = { this.messages.getString("okButton") };
		JOptionPane.showOptionDialog(null, this.messages.getString("saveSuccess"), this.messages.getString("success"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
				options, options[0]);

		return true;
	}
	
	private void setLastDirectory(String path) {
        this.lastDirectory = path;
    }
    
    private String getLastDirectory() {
        return this.lastDirectory;
    }

	/**
	 * Checks that the signature still matches its data and chooses the data source by format: XML
	 * validators read from the buffer, with a directory or detached data when needed. Explicit CMS
	 * needs the document, from setSignedDocument bytes or a chooser, while implicit CMS carries
	 * it. A bare time stamp is checked against the document it stamps. Success is taken to be a
	 * validator returning without throwing.
	 */
	private void onVerifyIntegrity(ActionEvent evt) {
		
		FileInputStream signedDataStream = null;
		
		Boolean res = false;
		Throwable throwable = null;
		
		// One rewind serves every branch below, since each reads the signature from its start
		// exactly once.
		signatureStream.reset();
		
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
				// Only the first top-level signature's references choose the path, even when the
				// file holds several signatures.
				SignatureInfo signature = signatures.get(0);
				
				URI uri = signature.getSignedDataReferences().get(0).getURI();
				
				// Several references can point to files on disk; the directory holding them is
				// then asked for.
				if (signature.getSignedDataReferences().size() > 1) {
					/*
					 * Patrzymy czy nie wystepuja referencje do plików
					 */
					if (UniXAdESUtils.hasReferencesToLocalData(signature)) {
						logger.debug("Wskazywanie katalogu z danymi do weryfikacji integralności");
						JFileChooser directoryChooser = new JFileChooser();
						// A directory set through setSignedDocumentsDir is preselected, but only
						// if it exists as a directory.
						if ((null != signedDocumentsDir) && signedDocumentsDir.isDirectory()) {
							directoryChooser.setCurrentDirectory(signedDocumentsDir);
						}
						directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						directoryChooser.setDialogTitle(messages.getString("chooseDir"));
						
						int selectionResult = directoryChooser.showOpenDialog(this);
						
						boolean doSegregation = false;
				        if (selectionResult == JFileChooser.APPROVE_OPTION) {
				            doSegregation = true;
				        } else if (selectionResult == JFileChooser.CANCEL_OPTION) {
				            // Cancelling returns before any result is shown; the finally block
				            // still restores the cursor.
				            return;
				        }
				        
				        if (doSegregation) {
				        	File directory = directoryChooser.getSelectedFile();
				        	logger.debug("Wskazano katalog: {}", directory);
				        	String directoryPath = directory.getPath();
				        	
				        	setLastDirectory(directoryPath);
							if (signatureType.equals(SignatureType2.XADES)) {
								// XAdES gets the chosen directory so its references can be
								// resolved; the ASiC validator is not given it.
								xadesValidator.validate(signatureStream, directoryPath);
							} else if (signatureType.equals(SignatureType2.ASIC)) {
								asicValidator.validate(signatureStream);
							}
				        	res = true;
				        }
					} else {
						// Several references but none to local files: validation needs only the
						// signature itself.
						if (signatureType.equals(SignatureType2.XADES)) {
							xadesValidator.validate(signatureStream);
						} else if (signatureType.equals(SignatureType2.ASIC)) {
							asicValidator.validate(signatureStream);
						}
						res = true;
					}
				} else {
					// A single reference with a non-blank URI that is not a same-document fragment
					// starting with '#' points to data outside the signature.
					if ((uri != null) && !uri.toString().startsWith("#") && !StringUtils.isBlank(uri.toString())) {
						if (signatureType.equals(SignatureType2.ASIC)) {
							if (signatureType.equals(SignatureType2.XADES)) {
								xadesValidator.validate(signatureStream);
							} else if (signatureType.equals(SignatureType2.ASIC)) {
								asicValidator.validate(signatureStream);
							}
							res = true;
						} else {
							/*
							 * Podpis detached
							 */
							if (null != signedDocumentBytes) {
								// Bytes supplied by the caller are used without asking the user
								// for a file.
								xadesValidator.validate(signatureStream, new ByteArrayInputStream(signedDocumentBytes));
								res = true;
							} else {
								JFileChooser fileChooser = new JFileChooser();
								if (null != signedDocumentFileName) {
									fileChooser.setSelectedFile(new File(signedDocumentFileName));
								}
								fileChooser.setDialogTitle(messages.getString("chooseFile"));
								
								int selectionResult = fileChooser.showOpenDialog(this);
								
								boolean doSegregation = false;
						        if (selectionResult == JFileChooser.APPROVE_OPTION) {
						            doSegregation = true;
						        } else if (selectionResult == JFileChooser.CANCEL_OPTION) {
						            return;
						        }
								
								if (doSegregation) {
									File file = fileChooser.getSelectedFile();
									// The chosen file's directory is passed as well when known;
									// getParent is null only for a bare name.
									String filesPath = file.getParent();
									setLastDirectory(filesPath);
									signedDataStream = new FileInputStream(file);
									if (null != filesPath) {
										xadesValidator.validate(signatureStream, signedDataStream, filesPath);
									} else {
										xadesValidator.validate(signatureStream, signedDataStream);
									}
									res = true;
								}
							}
						}
					} else {
						// A single reference that is empty, null or a '#' fragment means the data
						// is inside the signature.
						if (signatureType.equals(SignatureType2.XADES)) {
							xadesValidator.validate(signatureStream);
						} else if (signatureType.equals(SignatureType2.ASIC)) {
							asicValidator.validate(signatureStream);
						}
						res = true;
					}
				}
			} else if (signatureType.equals(SignatureType2.ETSI)) {
				// Only an explicit (detached) CMS signature needs the signed document from
				// outside.
				if (signatureKind.equals(TaggingMode.EXPLICIT)) {
					if (null != signedDocumentBytes) {
						etsiSignatureService.validate(signatureStream, new ByteArrayInputStream(signedDocumentBytes));
						res = true;
					} else {
						JFileChooser fc = new JFileChooser();
						if (null != signedDocumentFileName) {
							fc.setSelectedFile(new File(signedDocumentFileName));
						}
						fc.setDialogTitle(messages.getString("chooseFile"));
						
						int result = fc.showOpenDialog(this);
						
						boolean proceed = false;
						
				        if (result == JFileChooser.APPROVE_OPTION) {
				        	proceed = true;
				        } else if (result == JFileChooser.CANCEL_OPTION) {
				            return;
				        }
						
						if (proceed) {
							File file = fc.getSelectedFile();
							// Remembers the file's directory for later choosers; the stream is
							// opened on the chosen file either way.
							if (null != file) {
								setLastDirectory(file.getParent());
							}
							signedDataStream = new FileInputStream(file);
							etsiSignatureService.validate(signatureStream, signedDataStream);
							res = true;
						}
					}
				} else if (signatureKind.equals(TaggingMode.IMPLICIT)) {
					// Implicit signatures carry their content, so no external stream is passed.
					etsiSignatureService.validate(signatureStream, null);
					res = true;
				}
			} else if (signatureType.equals(SignatureType2.TIMESTAMP)) {
				if (null != signedDocumentBytes) {
					// The encoded token is checked against the document it stamps, taken from
					// supplied bytes or a chosen file.
					TimeStampServiceFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), signedDocumentBytes);
					res = true;
				} else {
					JFileChooser fc = new JFileChooser();
					if (null != signedDocumentFileName) {
						fc.setSelectedFile(new File(signedDocumentFileName));
					}
					fc.setDialogTitle(messages.getString("chooseFile"));
					
					int result = fc.showOpenDialog(this);
					
					boolean proceed = false;
					
			        if (result == JFileChooser.APPROVE_OPTION) {
			        	proceed = true;
			        } else if (result == JFileChooser.CANCEL_OPTION) {
			            return;
			        }
					
					if (proceed) {
						File file = fc.getSelectedFile();
						if (null != file) {
							setLastDirectory(file.getParent());
						}
						signedDataStream = new FileInputStream(file);
						TimeStampServiceFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), signedDataStream);
						res = true;
					}
				}
			}
		} catch (Throwable t) {
			// Any Throwable, including errors from the choosers or from opening files, becomes a
			// failed result with its message kept for display.
			res = false;
			throwable = t;
			logger.error("Błąd weryfikacji integralności podpisu", t);
		} finally {
			setCursor(null);
			// closeQuietly accepts null, so paths that never opened a file are covered.
			IOUtils.closeQuietly(signedDataStream);
		}
		
		// res is a Boolean, so equals(true) compares against the autoboxed value.
		if (res.equals(true)) {
			signAndCertInfoArea.setText(messages.getString("verifiedOK"));
			JOptionPane.showMessageDialog(this, messages.getString("verifiedOK"), messages.getString("success"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// The failure text is followed by the exception message on its own line, both in the
			// info area and in the fault dialog.
			signAndCertInfoArea.setText(messages.getString("verifiedError") + SystemUtils.LINE_SEPARATOR + throwable.getMessage());
			FaultUtils.showFault(this, messages.getString("verifiedError"), throwable);
		}
		
		// Scrolls the result area back to its first line.
		signAndCertInfoArea.setCaretPosition(0);
	}
	
	/**
	 * Ustawia widoczność przycisku weryfikacji integralności podpisu.
	 */
	public void setVerifyIntegrityButtonVisible(boolean setVerifyIntegrityButtonVisible) {
		// The button exists only when the components were built, i.e. when at least one signature
		// was found.
		if (verifyIntegrityButton != null) {
			verifyIntegrityButton.setVisible(setVerifyIntegrityButtonVisible);
		}
	}

    /**
     * Reads the list panel back as the first child of signsTreeContainer, where setupSignatureList
     * put it, and opens a modal certificate dialog for its selected certificate. Nothing happens
     * when no certificate is selected. A CertificateException is logged and the cursor is restored
     * either way.
     */
    private void onShowCertificate(ActionEvent evt)  {
    	SignatureListPanel signatureListPanel = (SignatureListPanel) signsTreeContainer.getComponent(0);
    	if (null != signatureListPanel.getSelectedCertificate()) {
    		try {
    			setCursor(new Cursor(Cursor.WAIT_CURSOR));
    			CertificateDialog certificateDialog;
    			Component mainComponent = SwingUtilities.getRoot(this);
    			if (mainComponent instanceof JDialog) {
    				certificateDialog = new CertificateDialog((JDialog)mainComponent, signatureListPanel.getSelectedCertificate());
    			} else if (mainComponent instanceof JFrame) {
    				certificateDialog = new CertificateDialog((JFrame)mainComponent, signatureListPanel.getSelectedCertificate());
    			} else {
    				certificateDialog = new CertificateDialog(signatureListPanel.getSelectedCertificate());
    			}
    			certificateDialog.setModal(true);
    			certificateDialog.setLocation(DialogUtils.getCascadeLocation(this, 50, 50));
    			certificateDialog.setVisible(true);
    		} catch (CertificateException ex) {
    			logger.error("Błąd pobierania certyfikatu", ex);
    		} finally {
    			setCursor(null);
    		}
    	}
    }
    
    /**
     * Components created in initComponents; they all stay null when the constructor found no
     * signatures.
     */
    private JTabbedPane attributesTabs;
    private JScrollPane signAndCertInfoScroll;
    private JSeparator separator1;
    private JPanel signsTab;
    private JLabel signedDataInfoLabel;
    private JButton showSignedButton;
    private JLabel timestampValueLabel;
    private JPanel signatureInfoContainer;
    private JLabel signedValueLabel;
    private JPanel mainTab;
    private JLabel signAndCertInfoLabel;
    private JTextArea signatureValueArea;
    private JTextArea signedValueArea;
    private JScrollPane signatureTableScroll;
    private JPanel signedAttributesPanel;
    private JLabel counterSignaturesLabel;
    private JTextArea signAndCertInfoArea;
    private JTextArea unsignedValueArea;
    private JTable timestampTable;
    private JTable signatureTable;
    private JPanel unsignedAttributesPanel;
    private JScrollPane signedTableScroll;
    private JSeparator separator2;
    private JLabel signatureTypeValue;
    private JLabel signatureCountLabel;
    private JLabel unsignedValueLabel;
    private JLabel signatureValueLabel;
    private JTextArea timestampValueArea;
    private JLabel signatureTypeLabel;
    private JPanel signsTreeContainer;
    private JScrollPane signedValueScroll;
    private JButton saveButton;
    private JButton showCertificateButton;
    private JButton showUnsignedButton;
    private JPanel signedDataInfoInner;
    private JTabbedPane mainTabs;
    private JPanel signsPanel;
    private JScrollPane timestampValueScroll;
    private JLabel signatureCountValue;
    private JTable unsignedTable;
    private JScrollPane signatureValueScroll;
    private JPanel timestampTab;
    private JLabel counterSignatureCountValue;
    private JPanel signedDataInfoPanel;
    private JTable signedTable;
    private JScrollPane unsignedTableScroll;
    private JScrollPane timestampPropertiesScroll;
    private JPanel signatureAttributesPanel;
    private JScrollPane unsignedValueScroll;
    private JButton verifyIntegrityButton;

	/**
	 * Suggested name in the open choosers and in the save dialog; an empty or blank value means no
	 * suggestion in the save dialog.
	 */
	private String signedDocumentFileName = "";

	/**
	 * When set, CMS, time-stamp and detached XAdES verification use these bytes instead of asking
	 * for a file.
	 */
	private byte[] signedDocumentBytes;

	/**
	 * Optional starting directory for the chooser that asks where referenced local files are.
	 */
	private File signedDocumentsDir;

    /**
     * Receives the selection from the signature list and rebuilds the three property tables for
     * it. A signature is picked only when exactly one entry is selected. Choosing the signature
     * that is already shown does nothing, so the tables and value areas keep their state. The
     * format-specific object (signerInfo for CMS, xadesSignature for XML) must be set before the
     * table models are created below, because every model reads those fields rather than the
     * SignatureInfo it is given.
     */
    private class SignatureHandler implements SignatureListPanel.SignatureSelectionHandler {
		@Override
		public void handle(List<SignatureInfo> signatures) {
			SignatureInfo selectedSignature = null;
			if (signatures.size() == 1) {
				selectedSignature = signatures.get(0);
			}
			if ((null != selectedSignature) && ((null == SignatureDetailsPanel.this.selectedSignature) || !SignatureDetailsPanel.this.selectedSignature.equals(selectedSignature))) {
				SignatureDetailsPanel.this.selectedSignature = selectedSignature;
				signingCertificate = selectedSignature.getCertificate();
				/*
				 * Pobiera prosty identyfikator podpisu, pobierany dla XAdES
				 */
				String sigId = selectedSignature.getId();
				/*
				 * Jeżeli jest to CAdES, poszukujemy po prostym identyfikatorze
				 */
				if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
					if (null != signatureDocument) {
						Element sigElement = null;
						if (null != sigId) {
							// getElement searches below the document element for the signature's
							// Id, and the first match is used.
							sigElement = DomUtils.getElement(signatureDocument.getDocumentElement(), null, null, sigId).get(0);
						} else {
							// Nie mamy sigId
							if (signatures.size() == 1) {
								// Próbujemy odnaleźć pierwszy element Signature
								sigElement = DomUtils.getChildElement(signatureDocument.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
							} else {
								logger.warn("Elementy Signature bez atrybutu Id nie są obsługiwane w przypadku plików z kilkoma podpisami równoważnymi");
							}
						}

						if (null != sigElement) {
							// KeySelectorImpl supplies the key for a later validation;
							// unmarshalling only builds the object tree and does not validate
							// anything.
							DOMValidateContext context = new DOMValidateContext(new KeySelectorImpl(), sigElement);
							XMLSignatureFactory fac;
							try {
								// The provider is passed explicitly so the factory yields objects
								// that can be cast to XAdESSignature.
								fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
								xadesSignature = (XAdESSignature) fac.unmarshalXMLSignature(context);
							} catch (MarshalException e1) {
								logger.error("Błąd parsowania podpisu XAdES", e1);
							}
						}
					}
				} else if (signatureType.equals(SignatureType2.ETSI) || signatureType.equals(SignatureType2.TIMESTAMP)) {
					// For CMS input the SignatureInfo id is a decimal number used to find either a
					// top-level SignerInfo or a nested counter-signature. Integer.parseInt throws
					// NumberFormatException on a non-numeric id.
					Object searchResult = CadesUtils.searchForSignById(signedDataStream, Integer.parseInt(sigId));
					if (searchResult instanceof SignerInfo) {
						signerInfo = (SignerInfo) searchResult;
					} else if (searchResult instanceof CounterSignature) {
						CounterSignature counter = (CounterSignature) searchResult;
						try {
							// A counter-signature is encoded as a SignerInfo structure, so it is
							// re-read as one and the same readers work for both kinds.
							signerInfo = new SignerInfo(counter.toASN1Object());
						} catch (CodingException ex) {
							logger.error("Błąd metody toASN1Object dla wybranej kontrasygnaty", ex);
						}
					}
				}
				
				SignatureDetailsPanel.this.signatureTable.setModel(new CertificatePropertiesModel(selectedSignature, signingCertificate));
				SignatureDetailsPanel.this.signedTable.setModel(new SignedPropertiesModel(selectedSignature));
				SignatureDetailsPanel.this.unsignedTable.setModel(new UnsignedPropertiesModel(selectedSignature, signingCertificate));
				
				// PaddedCellRenderer is installed under the Object class key, so it serves every
				// column; each selection installs a new instance.
				signatureTable.setDefaultRenderer(Object.class, new PaddedCellRenderer());
				signatureTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				signedTable.setDefaultRenderer(Object.class, new PaddedCellRenderer());
				signedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				unsignedTable.setDefaultRenderer(Object.class, new PaddedCellRenderer());
				unsignedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				
				// Old values belong to the previous signature and are cleared along with the
				// models.
				signatureValueArea.setText("");
				SignatureDetailsPanel.this.signedValueArea.setText("");
				unsignedValueArea.setText("");

				showCertificateButton.setEnabled(true);
				// The certificate button works for any selected signature; Show on the unsigned
				// tab waits for a qualifying row.
				showUnsignedButton.setEnabled(false);
			}
		}		
	}
    
    /**
     * Rows are issuer and serial number when CertificateProperties returns them, then
     * format-specific rows, then the signature value. ETSI adds version and digest algorithm from
     * signerInfo, and XML formats add one row listing the data references. Bare time-stamp input
     * gets neither of those rows, only the signature value.
     */
    class CertificatePropertiesModel extends PropertyTableModel {
		public CertificatePropertiesModel(SignatureInfo signature, X509Certificate cert) {
			CertificateProperty property;
			property = CertificateProperties.getIssuerProperty(cert);
			
			if (null != property) {
				properties.add(property);
			}
			
			property = CertificateProperties.getSerialNumberProperty(cert);
			
			if (null != property) {
				properties.add(property);
			}
			if (signatureType.equals(SignatureType2.ETSI)) {
				// Example: a SignerInfo version of 1 is shown as V1.
				String versionValue = "V" + signerInfo.getVersion();
				property = new CertificateProperty(bundle.getString("certPropVer"), versionValue, 1);
				properties.add(property);
				
				String digestMethodValue = "";
				try {
					digestMethodValue = signerInfo.getDigestAlgorithm().getImplementationName();
				} catch (NoSuchAlgorithmException ex) {
					// If the digest algorithm has no implementation name, the row is still added
					// with an empty value.
					logger.error("Błąd pobierania nazwy algorytmu skrótu", ex);
				}
				property = new CertificateProperty(bundle.getString("sigAlg"), digestMethodValue, 1);
				properties.add(property);
			} else if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
				List<?> references = xadesSignature.getSignedInfo().getReferences();
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < references.size(); i++) {
					Reference reference = (Reference) references.get(i);
					// References of the XAdES SignedProperties type are skipped, so only data
					// references are listed, but the numbering keeps the original index. Example:
					// references [data, SignedProperties, data] are listed as Referencja[1] and
					// Referencja[3].
					if (!"http://uri.etsi.org/01903#SignedProperties".equals(reference.getType())) {
						builder.append(bundle.getString("Referencja") + "[" + (i + 1) + "]:" + SystemUtils.LINE_SEPARATOR);
						// An Id line appears only when the reference has a non-blank Id.
						if (StringUtils.isNotBlank(reference.getId())) {
							builder.append("ID: " + reference.getId() + SystemUtils.LINE_SEPARATOR);	
						}
						builder.append("URI: " + reference.getURI() + SystemUtils.LINE_SEPARATOR);
						// The digest is shown as hex text.
						builder.append(bundle.getString("Skrót") + ": " + HexUtils.bytesToHex(reference.getDigestValue()) + SystemUtils.LINE_SEPARATOR);	
						builder.append(SystemUtils.LINE_SEPARATOR);
					}
				}
				property = new CertificateProperty(bundle.getString("sigPropRef"), "", builder.toString());
				properties.add(property);
			}
			addSignatureValueProperty();
		}

		/**
		 * CMS input shows the signature algorithm name and the hex signature value passed through
		 * TextHelper.addSpaces with argument 2. If the algorithm name cannot be resolved, a row
		 * with an error text is added instead. XML formats show the SignatureMethod algorithm
		 * identifier and the hex value in the same way.
		 */
		private void addSignatureValueProperty() {
			CertificateProperty property;
			if (signatureType.equals(SignatureType2.ETSI) || signatureType.equals(SignatureType2.TIMESTAMP)) {
				try {
					String propName = bundle.getString("sigPropHash");
					String algorithm = "";
					algorithm = signerInfo.getSignatureAlgorithm().getImplementationName();
					String value = TextHelper.addSpaces(HexUtils.bytesToHex(signerInfo.getSignatureValue()), 2);
					property = new CertificateProperty(propName, algorithm, value);
					properties.add(property);
				} catch (NoSuchAlgorithmException ex) {
					logger.error("Błąd pobierania nazwy algorytmu podpisu", ex);
					property = new CertificateProperty(bundle.getString("sigPropHash"), bundle.getString("Błąd podczas odczytu atrybutu"));
					properties.add(property);
				}
			} else if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
				String signatureMethod = xadesSignature.getSignedInfo().getSignatureMethod().getAlgorithm();
				String value = TextHelper.addSpaces(HexUtils.bytesToHex(xadesSignature.getSignatureValue().getValue()), 2);
				property = new CertificateProperty(bundle.getString("sigPropHash"), signatureMethod, value);
				properties.add(property);
			}
		}
	}
    
    /**
     * Signed attributes come from SignatureAttributesReader, read from xadesSignature or
     * signerInfo depending on the format. For UNKNOWN the model stays empty.
     */
    class SignedPropertiesModel extends PropertyTableModel {
        public SignedPropertiesModel(SignatureInfo signature) {
            SignatureAttributesReader reader = new SignatureAttributesReader();
            if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
            	List<CertificateProperty> xadesProperties = reader.parseXAdESSignedProperties(xadesSignature);
            	properties.addAll(xadesProperties);
            } else if (signatureType.equals(SignatureType2.ETSI) || signatureType.equals(SignatureType2.TIMESTAMP)) {
            	List<CertificateProperty> cadesProperties = reader.parseCAdESSignedProperties(signerInfo);
            	properties.addAll(cadesProperties);
            }
        }
    }

    /**
     * Unsigned attributes are read the same way from the format-specific object; for UNKNOWN the
     * model stays empty.
     */
    class UnsignedPropertiesModel extends PropertyTableModel {
        public UnsignedPropertiesModel(SignatureInfo signature, X509Certificate cert) {
            SignatureAttributesReader reader = new SignatureAttributesReader();
            if (signatureType.equals(SignatureType2.XADES) || signatureType.equals(SignatureType2.ASIC)) {
            	List<CertificateProperty> xadesProperties = reader.parseXAdESUnsignedProperties(xadesSignature);
            	properties.addAll(xadesProperties);
            } else if (signatureType.equals(SignatureType2.ETSI) || signatureType.equals(SignatureType2.TIMESTAMP)) {
            	List<CertificateProperty> cadesProperties = reader.parseCAdESUnsignedProperties(signerInfo);
            	properties.addAll(cadesProperties);
            }
        }
    }

	/**
	 * Used as the suggested name in the choosers and as the default name when saving content.
	 */
	public void setSignedDocumentFileName(String path) {
		this.signedDocumentFileName = path;
	}

	/**
	 * The array is stored as given, not copied. A non-null value lets verification skip the file
	 * chooser.
	 */
	public void setSignedDocument(byte[] bytes) {
		this.signedDocumentBytes = bytes;
	}

	/**
	 * Reports the flag only; it does not query the components.
	 */
	public boolean isSignAndCertInfoTextAreaVisible() {
		return signAndCertInfoVisible;
	}

	/**
	 * Needs the components to exist, i.e. at least one signature was found. Changes both the label
	 * and the scroll pane holding the result area.
	 */
	public void setSignAndCertInfoTextAreaVisible(boolean visibility) {
		this.signAndCertInfoVisible = visibility;
		signAndCertInfoScroll.setVisible(visibility);
		signAndCertInfoLabel.setVisible(visibility);
	}
	
	/**
	 * Ustawia katalog bazowy z danymi do weryfikacji
	 */
	public void setSignedDocumentsDir(File directory) {
		// Checked when the directory chooser opens and used there only if it is an existing
		// directory.
		signedDocumentsDir = directory;
	}
}
