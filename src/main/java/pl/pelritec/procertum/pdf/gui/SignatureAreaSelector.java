package pl.pelritec.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jpedal.PdfDecoder;
import org.jpedal.objects.PdfPageData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pdf.event.SelectionAreaEvent;
import pl.pelritec.procertum.pdf.event.SelectionAreaListener;

/**
 * Komponent GUI, ktory umozliwia wygodny wybor pozycji oraz wielkosci obrazka
 * tarczy (pieczatki) oraz wiadomosci tekstowej zawierajacej informacje o 
 * podpisie, np. czas jego sporzadzenia w postaci:
 * <ul> 
 *  <li> CN podpisujacego
 *  <li> lokalizacja
 *  <li> powod podpisania dokumentu
 * </ul>
 * Aplikacja pokazuje schemat tarczy, ktora umiescic w wybranym miejscu,
 * rysuje w tym miejscu prostokat symbolizujacy obszar, gdzie zostanie umieszczone
 * tlo z obrazkiem i jednoczesnie przedstawia w jaki sposob zostanie zilustrowany
 * caly obszar podpisu.
 */
public class SignatureAreaSelector extends JPanel {

	/** Loger dziennika wydarzen */
	private static final Logger LOG = LoggerFactory.getLogger(SignatureAreaSelector.class);
	
	/** Zasoby komunikatow */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
	
	/** Nazwa pola przechowujacego wybrany obraz do umieszczenia na tarczy (pieczatce) */
	protected static final String SELECTED_IMAGE_PROPERTY = "selectedImage";
	
	/** Nazwa pola przechowujacego wybrany obraz do umieszczenia na tarczy (pieczatce) */
	protected static final String SELECTED_BUFFERED_IMAGE_PROPERTY = "selectedBufferedImage";
	
	/** Nazwa pola przechowujacego wybrany dokument PDF */
	protected static final String SELECTED_DOCUMENT_PROPERTY = "selectedDocument";
	
	/** Nazwa pola przechowujacego wybrany obszar tarczy (pieczatki) */
	protected static final String SELECTED_AREA_PROPERTY = "selectedArea";
	
	/** Nazwa zdarzenia oznaczajacego zmiane numeru strony przegladanego dokumentu PDF */
	protected static final String PAGE_NO_CHANGED_EVENT = "page.number.changed.event";

	/** Nazwa zdarzenia oznaczajacego zmiane lokalizacji umieszczanej w tarczy */
	protected static final String SIGNER_LOCATION_ATTRIBUTE_CHANGED_EVENT = "signer.location.attribute.changed.event";
	
	/** Nazwa zdarzenia oznaczajacego zmiane powodu podpisu */
	protected static final String SIGNATURE_REASON_ATTRIBUTE_CHANGED_EVENT = "signature.reason.attribute.changed.event";
	
	/** Nazwa zdarzenia oznaczajacego zmiane nazwy podpisujacego */
	protected static final String SIGNER_COMMON_NAME_ATTRIBUTE_CHANGED_EVENT = "signer.common.name.attribute.changed.event";
	
	/** Nazwa przycisku wskazujacego, ze uzytkownik zaakceptowal wybor */
	protected static final String APPROVE_ACTION_COMMAND = "approve.action";

    
	/* --------------------------------------------------------------------- */
	/* ----------------------- Prywatne zmienne ---------------------------- */
	/* --------------------------------------------------------------------- */
	
	/**
	 * Lista suchaczy uzytkownika GUI
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Komponent odpowiedzialny za przegladanie dokumentow PDF
	 */
	private SignaturePreview pdfViewer;
	
	/**
	 * Zmienna zawierajaca plik dokumnetu PDF - miejsce, w ktorym umieszczany
     * beda podpis.
	 */
	private File selectedFile;
	
	/**
	 * Zmienna zawierajaca strumien wejscowy pliku dokumnetu PDF - miejsce, w którym umieszczany
     * beda podpis.
	 */
	private InputStream selectedStream;
	
	/**
	 * Wybrany obraz do umieszczenia w polu tekstowym
     */
	private BufferedImage selectedBufferedImage;
	
	/** Licznik do budowania identyfikatorow zdarzen */
	private int eventCounter;

	/**
	 *	Zmienna przechowujaca wybrany obszar dokumentu PDF, na którym
	 * 	zostanie umieszczony podpis.
	 *
	 */
	private Rectangle selectedRectangle;
    
	/**
	 *	Zmienna przechowujaca numer strony, na którym umieszczony będzie
	 *  podpis
     */
	private int selectedPageNo;
	/**
	 *	Zmienna przechowujaca numer aktualnie wyswietlanej strony dokumentu
	 */
	private int currentPage;

	/**
	 *	Zmienna przechowujaca liczbe stron w dokumencie - wybranym dokumencie
     */
	private int pageCount;
    
    /** Lokalizacja złożenia podpisu */
    private String signerLocation;
    
    /** Powód złożenia podpisu */
    private String signatureReason;
    
    /** Nazwa podpisującego */
    private String signerCommonName;
    
	/* --------------------------------------------------------------------- */
	/* --------------------- Komponenty GUI -------------------------------- */
	/* --------------------------------------------------------------------- */
   
	private JButton firstPageButton;
    private JButton lastPageButton;
    private JButton nextPageButton;
    private JButton previousPageButton;
    private JLabel slashLabel;
    private JPanel bottomPanel;
    private JPanel pageInfoPanel;
    private JPanel navigationButtonsPanel;
    private JScrollPane scrollPane;
    private JLabel pageLabel;
    private JLabel pageCountLabel;
    private JTextField pageNumberField;

    /**
	 * Komponent odpowiedzialny za wyswietlanie zawartosci strony
     */
	private SignaturePreview pageView;
    
    
	/* --------------------------------------------------------------------- */
	/* ----------------------- Publiczny interfejs ------------------------- */
	/* --------------------------------------------------------------------- */

	/**
	 * Tworzy komponent
	 */
	public SignatureAreaSelector() {
		// Components must exist before the listeners are registered, because the handlers use
		// them.
		buildComponents();
		registerPropertyListeners();
	}

    /**
	 * Buduje wszystkie komponenty GUI okna
     */
	private void buildComponents() {
		this.scrollPane = new JScrollPane();
		// Arrow clicks scroll by 10 pixels in both directions.
		this.scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		this.scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		// pageView and pdfViewer refer to the same preview instance.
		this.pageView = pdfViewer = new SignaturePreview(scrollPane);
		// Selections made in the preview go through setSelectedArea, so the property event and
		// page binding happen for mouse selections too.
		pdfViewer.addSelectionListener(new SelectionAreaListener(){
			public void arreaSelected(SelectionAreaEvent selectionArea) {
				setSelectedArea(selectionArea.getSelectedArea());
			}
		});
		this.bottomPanel = new JPanel();
		this.pageInfoPanel = new JPanel();
		this.pageLabel = new JLabel();
		this.pageNumberField = new JTextField();
		this.slashLabel = new JLabel();
		this.pageCountLabel = new JLabel();
		this.navigationButtonsPanel = new JPanel();
		this.firstPageButton = new JButton();
		this.previousPageButton = new JButton();
		this.nextPageButton = new JButton();
		this.lastPageButton = new JButton();

		setLayout(new BorderLayout());

		this.pageView.setBackground(new Color(86, 86, 86));
		this.scrollPane.setViewportView(this.pageView);

		add(this.scrollPane, BorderLayout.CENTER);

		this.bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		this.pageInfoPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		this.pageLabel.setLabelFor(this.pageNumberField);
		ResourceBundle bundle = ResourceBundle
				.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
		this.pageLabel.setText(bundle
				.getString("SignatureAreaSelector.labelPage.text"));
		this.pageInfoPanel.add(this.pageLabel);

		this.pageNumberField.setColumns(3);
		this.pageNumberField.setHorizontalAlignment(SwingConstants.CENTER);
		this.pageNumberField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPageNumberEntered(evt);
			}
		});
		this.pageInfoPanel.add(this.pageNumberField);

		this.slashLabel.setText(" / ");
		this.pageInfoPanel.add(this.slashLabel);

		// Placeholder text, replaced with the real count once a document is loaded.
		this.pageCountLabel.setText("null");
		this.pageInfoPanel.add(this.pageCountLabel);

		this.bottomPanel.add(this.pageInfoPanel);

		this.firstPageButton.setIcon(new ImageIcon(getClass().getResource(
				"/org/jpedal/examples/viewer/res/fback.gif")));
		this.firstPageButton.setToolTipText(bundle
				.getString("SignatureAreaSelector.action.firstPage"));
		this.firstPageButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFirstPageClicked(evt);
			}
		});

		this.navigationButtonsPanel.add(this.firstPageButton);

		this.previousPageButton.setIcon(new ImageIcon(getClass().getResource(
				"/org/jpedal/examples/viewer/res/back.gif")));
		this.previousPageButton.setToolTipText(bundle
				.getString("SignatureAreaSelector.action.previousPage"));
		this.previousPageButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPreviousPageClicked(evt);
			}
		});

		this.navigationButtonsPanel.add(this.previousPageButton);

		this.nextPageButton.setIcon(new ImageIcon(getClass().getResource(
				"/org/jpedal/examples/viewer/res/forward.gif")));
		this.nextPageButton.setToolTipText(bundle
				.getString("SignatureAreaSelector.action.nextPage"));
		this.nextPageButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onNextPageClicked(evt);
			}
		});

		this.navigationButtonsPanel.add(this.nextPageButton);

		this.lastPageButton.setIcon(new ImageIcon(getClass().getResource(
				"/org/jpedal/examples/viewer/res/fforward.gif")));
		this.lastPageButton.setToolTipText(bundle
				.getString("SignatureAreaSelector.action.lastPage"));
		this.lastPageButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onLastPageClicked(evt);
			}
		});

		this.navigationButtonsPanel.add(this.lastPageButton);

		this.bottomPanel.add(this.navigationButtonsPanel);

		add(this.bottomPanel, BorderLayout.SOUTH);
		
	}
	
    /**
	 * Przejscie do pierwszej storny
     * @param evt zdarzenie, ktore spowodowalo wywolanie metody
     */
    private void onFirstPageClicked(java.awt.event.ActionEvent evt) {
        gotoFirstPage();
    }
    
	/**
	 * Przejscie do poprzedniej strony
	 * 
	 * @param evt
	 *            zdarzenie, ktore spowodowalo wywolanie metody
	 */
	private void onPreviousPageClicked(java.awt.event.ActionEvent evt) {
		gotoPreviousPage();
	}
    
	/**
	 * Przejscie do kolejnej strony
	 * 
	 * @param evt
	 *            zdarzenie, ktore spowodowalo wywolanie metody
	 */
	private void onNextPageClicked(java.awt.event.ActionEvent evt) {
		gotoNextPage();
	}
    
	/**
	 * Przejscie do ostatniej strony
     * @param evt zdarzenie, ktore spowodowalo wywolanie metody
     */
	private void onLastPageClicked(java.awt.event.ActionEvent evt) {
		gotoLastPage();
	}
    
	/**
	 * Zmiana numeru strony
     * @param evt zdarzenie, ktore spowodowalo wywolanie metody
     */
	private void onPageNumberEntered(java.awt.event.ActionEvent evt) {
		changedPageNoAction();
	}
    
    /**
	 * Rejestracja sluchacza zmian wlasciwosci (property change listener) komponentu.
     */
    private void registerPropertyListeners(){
        // A listener with no property name gets every property change of this panel, including
        // Swing's own, so validate runs after each of them, not only the names handled here.
        this.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
				if (SELECTED_DOCUMENT_PROPERTY.equals(evt.getPropertyName())) {
					processSelectDocumentEvent();
				}
				else if (SELECTED_IMAGE_PROPERTY.equals(evt.getPropertyName())) {
					processSelectImageEvent();
				}
				else if (PAGE_NO_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processPageNoChangedEvent(evt);
				}
				else if (SELECTED_AREA_PROPERTY.equals(evt.getPropertyName())) {
					processSelectedAreaEvent(evt);
				}
				else if (SIGNER_LOCATION_ATTRIBUTE_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processSignerLocationChanged(evt);
				}
				else if (SIGNATURE_REASON_ATTRIBUTE_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processSignatureReasonChanged(evt);
				}
				else if (SIGNER_COMMON_NAME_ATTRIBUTE_CHANGED_EVENT.equals(evt.getPropertyName())) {
					processSignerCommonNameChanged(evt);
				}
                SignatureAreaSelector.this.validate();
            }
        });
    }

	protected void processSelectedAreaEvent(PropertyChangeEvent evt) {
		// The area belongs to the page being viewed when it was drawn; that page then gets the
		// signature symbol in processPageNoChangedEvent.
		setSelectedPageNo(currentPage);
	}

   /**
	* Zmiana numeru strony
	*/
   protected void changedPageNoAction() {
	   String notParsedValue = this.pageNumberField.getText();
	   boolean changed = false;
	   try {
		   // Non-numeric and out-of-range input both end in the beep, the field reset to the
		   // current page, and a message quoting the raw text.
		   int newValue = Integer.parseInt(notParsedValue);
		   if (isValidPageNo(newValue)) {
			   gotoPage(newValue);
			   pageNumberField.setText(Integer.toString(getCurrentPage()));
			   changed = true;
		   }
	   } catch (NumberFormatException ex) {
		   LOG.debug("Niepoprawny numer strony: " + notParsedValue, ex);
	   }
	   if (!changed) {
		   Toolkit.getDefaultToolkit().beep();
		   pageNumberField.setText(Integer.toString(getCurrentPage()));
		   JOptionPane.showMessageDialog(this, MessageFormat.format(
					   bundle.getString("SignatureAreaSelector.errorChangingPage"), 
					   notParsedValue));
	   }
   }
    
   /** Pobiera numer aktualeni wyświetlanej strony */
    public int getCurrentPage() {
        return currentPage;
    }
    
   /** Metoda ustawia strony aktualnie wyświetlanej */
    protected void setCurrentPage(int aCurrentPage) {
        currentPage = aCurrentPage;
        // The old value -1 never equals a page number, so this event always fires, even when the
        // same page is set again, and the field, buttons and symbol are always refreshed.
        firePropertyChange(PAGE_NO_CHANGED_EVENT, -1, aCurrentPage);
    }
    
	/**
	 * Przejscie do pierwszej strony
	 */
	protected void gotoFirstPage() {
		gotoPage(1);
	}

	/**
	 * Przejscie do poprzedniej storny
	 */
	protected void gotoPreviousPage() {
		int nextPageNo = getCurrentPage();
		nextPageNo--;
		gotoPage(nextPageNo);
	}

	/**
	 * Przejscie do kolejnej strony
	 */
	protected void gotoNextPage() {
		int nextPageNo = getCurrentPage();
		nextPageNo++;
		gotoPage(nextPageNo);
	}
   
	/**
	 * Przejscie do ostatniej strony
	 */
	protected void gotoLastPage() {
		gotoPage(pageCount);
	}
   
   /**
	* Zmiana numeru strony
	* @param newPageNo nowy numer strony
	*/
   protected void gotoPage(int newPageNo) {
	   // Pobranie i walidacja numeru strony
	   if (!isValidPageNo(newPageNo)) {
		   return;
	   }
	   // Order matters: the page is decoded before currentPage changes, so if decoding throws,
	   // currentPage stays as it was and only the field is reset below.
	   try {
		   pdfViewer.decodePage(newPageNo);
		   pdfViewer.invalidate();
		   scrollPane.setViewportView(getPdfDecoder());
		   // Fires PAGE_NO_CHANGED_EVENT, which updates the field, the buttons and whether the
		   // symbol is drawn.
		   setCurrentPage(newPageNo);
		   repaint();
		   // Each new page starts scrolled to the top-left corner.
		   scrollToTop();
   	   } catch (Exception ex) {
		   LOG.error("Nie można przejść do wybranej strony dokumentu PDF", ex);
		   Toolkit.getDefaultToolkit().beep();
		   pageNumberField.setText(Integer.toString(getCurrentPage()));
		   JOptionPane.showMessageDialog(SignatureAreaSelector.this, MessageFormat.format(
					   bundle.getString("SignatureAreaSelector.errorChangingPage"), 
					   newPageNo));
	   }
   }
   
	/**
	 * Przewinięcie całej strony do góry okna
	 */
	private void scrollToTop() {
		JScrollBar vertical = scrollPane.getVerticalScrollBar();
		JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
		vertical.setValue(vertical.getMinimum());
		horizontal.setValue(horizontal.getMinimum());
	}

	/**
    * Sprawdza czy podany numer strony jest poprawny w odniesieniu do liczby stron w 
	* wybranym dokumencie PDF.
    * @param pageNo numer strony
    */
   private boolean isValidPageNo(int pageNo) {
	   // Page numbers are 1-based and inclusive: 1..pageCount.
	   return pageNo>=1 && pageNo<=pageCount;
   }
   
	/**
	 * Pobiera komponent odpowiedzialny za przegladanie plików PDF.
	 * 
	 * @return komponent odpowiedzialny za przegladanie plików PDF
	 */
	public SignaturePreview getPdfDecoder() {
		return pdfViewer;
	}

	
	/**
	 * Pobiera wybrany obszar strony dokumentu PDF
	 * 
	 * @return prostokat zawierajacy wybrany obszar strony
	 */
	private Rectangle getSelectedRectangle() {
		return selectedRectangle;
	}
   
	/**
     * Pobiera numer wybranej strony
	 * @return numer strony
	 */
	public int getSelectedPageNo() {
		return selectedPageNo;
	}
    
	/**
     * Metoda ustawia numer wybranej strony
	 */
	protected void setSelectedPageNo(int aSelectedPageNo) {
		selectedPageNo = aSelectedPageNo;
	}

	
	/**
	 * Funkcja zwraca obszar prostokata zawierajacego zaznaczony przez
	 * uzytkownika obszar na stronie PDF. Prostokat zawiera zaznaczony obszat
	 * wyrazony w formacie, ktory akceptuje biblioteka iText.
	 * 
	 * @return zaznaczony obszar
	 */
	public com.lowagie.text.Rectangle getSelectedArea() {
		 return calculateITextRectangle(getSelectedRectangle());
	}
	
	/**
	 * Metoda ustawia zaznaczony obszar tarczy
	 */
	protected void setSelectedArea(Rectangle selectedRectangle) {
		this.selectedRectangle = selectedRectangle;
		
		// Zmiana zaznaczonego obszaru
		firePropertyChange(SELECTED_AREA_PROPERTY, null, selectedRectangle);
	}


	/**
	 * Pobiera aktualnie wybrany plik dokumentu PDF.
	 * 
	 * @return wybrany plik dokumentu PDF
	 */
	public File getSelectedDocument() {
		return selectedFile;
	}
	
	/**
	 * Ustawia wybrany dokument PDF.
	 * 
	 * @param document
	 *            dokument podlegajacy podpisaniu
	 */
	public void setSelectedDocument(File document) {
		selectedStream = null;
		this.selectedFile = document;
		// Always fires, even for the same file, so choosing it again reloads it. The stream is
		// cleared first so only one source is left for processSelectDocumentEvent.
		firePropertyChange(SELECTED_DOCUMENT_PROPERTY, null, selectedFile);
	}
	
	/**
     * Ustawia wybrany strumień do dokumentu PDF.
	 * 
	 * @param stream strumień wejściowy do dokumentu PDF
	 */
	public void setSelectedDocument(InputStream stream) {
		selectedFile = null;
		this.selectedStream = stream;
		// The file is cleared first, because processSelectDocumentEvent prefers the file whenever
		// one is set.
		firePropertyChange(SELECTED_DOCUMENT_PROPERTY, null, selectedStream);
	}
   
	/**
     * Pobiera wybrany strumień do dokumentu PDF
	 * @return strumień
	 */
	protected InputStream getSelectedDocumentStream() {
		return selectedStream;
	}
    
    /**
     * Ustawia zaznaczony obrazek do podpisu
     */
    public void setSelectedImageFile(File selectedImageFile) throws IOException {
		// A directory or a missing file clears the image instead of failing; read errors still
		// propagate as IOException.
		if (selectedImageFile != null && selectedImageFile.isFile()) {
        	// ImageIO.read returns null when no registered reader can decode the file, which also
        	// clears the image.
        	setSelectedImage(ImageIO.read(selectedImageFile));
        }
		else {
			setSelectedImage(null);
		}
    }

    /**
     * Ustawia zaznaczony obrazek do podpisu
     */
    public void setSelectedImage(BufferedImage selectedBufferedImage) {
		BufferedImage oldValue = this.selectedBufferedImage;
		this.selectedBufferedImage = selectedBufferedImage;
        // BufferedImage compares by identity, so setting the same non-null image instance again
        // fires nothing.
        firePropertyChange(SELECTED_IMAGE_PROPERTY, oldValue, selectedBufferedImage);
    }
	
    /**
     * Pobiera zaznaczony obrazek do podpisu
	 * @return wybór obrazu
     */
    public BufferedImage getSelectedImage() {
        return selectedBufferedImage;
    }

	
	/* --------------------------------------------------------------------- */
	/* ------------------ Wewnetrzna logika klasy -------------------------- */
	/* --------------------------------------------------------------------- */
   
	/**
	 * Dekoduje aktualnie wybrany dokument PDF.
	 * 
	 * @param document
	 *            plik z dokumentem PDF
	 */
	protected void decodeDocument(File document) {

		// Sprawdzamy, czy plik wskazuje na cos
		File docFile = getSelectedDocument();
		if (docFile == null) {
			return;
		}
		InputStream inputStream = null;
		try {
			inputStream = FileUtils.openInputStream(docFile);
			decodeDocument(inputStream);
		} catch (IOException ex) {
			LOG.error("Nie można wczytać dokumentu PDF.", ex);
			getPdfDecoder().closePdfFile();
			JOptionPane.showMessageDialog(SignatureAreaSelector.this, bundle
					.getString("SignatureAreaSelector.errorOpeningDocument")
					+ "\n\n"
					+ bundle
							.getString("SignatureAreaSelector.errorDescriptionLabel")
					+ ex.getMessage());
		} finally {
			// The stream is closed here, by the method that opened it, whatever the outcome; the
			// stream overload never closes its argument.
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Dekoduje dokument PDF z podanego strumienia wejściowego.
	 * 
	 * @param inputStream
	 *            strumień wejściowy dokumentu
	 */
	protected void decodeDocument(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		PdfDecoder pdfDecoder = getPdfDecoder();
		try {
			pdfDecoder.openPdfFileFromInputStream(inputStream, true);
			// An encrypted document makes this throw; the catch below shows the error dialog and
			// the first page is not decoded.
			decryptDocument();
			pdfDecoder.decodePage(1);
			pdfDecoder.setPageParameters(1.0f, 1);
		} catch (Exception ex) {
			LOG.error("Nie można otworzyć dokumentu PDF.", ex);
			pdfDecoder.closePdfFile();
			JOptionPane.showMessageDialog(SignatureAreaSelector.this,
					bundle
							.getString("SignatureAreaSelector.errorOpeningDocument")
							+ "\n\n"
							+ bundle
									.getString("SignatureAreaSelector.errorDescriptionLabel")
							+ ex.getMessage());
		}
	}

   /**
    * Odrzuca aktualnie otwarty dokument PDF, jesli jest zabezpieczony haslem.
    */
	protected void decryptDocument() {
		// Password-protected documents are rejected instead of decrypted; the exception is meant
		// to reach the catch in decodeDocument(InputStream).
		if (getPdfDecoder().isEncrypted()) {
			throw new RuntimeException(
					"Dokumenty PDF z ustawionym hasłem nie są obsługiwane");
		}
   }

	/**
	 * Funkcja zwraca obszar prostokata zawierajacego zaznaczony przez
	 * uzytkownika obszar na stronie PDF. Prostokat zawiera zaznaczony obszat
	 * wyrazony w formacie, ktory akceptuje biblioteka iText.
	 * 
	 * @param selectedRectangle
	 *            zaznaczony obszar
	 * @return aktualnie wybrany obszar strony dokumentu
	 */
	protected com.lowagie.text.Rectangle calculateITextRectangle(Rectangle selectedRectangle) {
		// No area selected yet yields null, so callers of getSelectedArea must handle null.
		if (selectedRectangle == null) {
			return null;
		}
		// Converts the Swing selection (origin top-left, y grows down) to PDF space (origin
		// bottom-left, y grows up); x is kept as is. Example: page height 842, y1 = 100, height =
		// 50 gives itextY1 = 842 - 150 = 692, so the result spans y 692 to 742.
		float x1 = (float) selectedRectangle.getX();
		float y1 = (float) selectedRectangle.getY();
		float width = (float) selectedRectangle.getWidth();
		float height = (float) selectedRectangle.getHeight();
		PdfPageData pdfData = pdfViewer.getPdfPageData();
		int rotation = pdfData.getRotation(getSelectedPageNo());
		float itextY1;
		// For a page turned 90 or 270 degrees the displayed height is the media box width, so that
		// width is subtracted from instead of the height; 0, 180 and any other value use the media
		// box height.
		if (rotation == 90) {
			itextY1 = pdfData.getMediaBoxWidth(getSelectedPageNo())
				- (y1 + height);
		} else if (rotation == 180) {
			itextY1 = pdfData.getMediaBoxHeight(getSelectedPageNo())
				- (y1 + height);
		} else if (rotation == 270) {
			itextY1 = pdfData.getMediaBoxWidth(getSelectedPageNo())
				- (y1 + height);
		} else {
			itextY1 = pdfData.getMediaBoxHeight(getSelectedPageNo())
				- (y1 + height);				
		}
		com.lowagie.text.Rectangle itextRectangle = new com.lowagie.text.Rectangle(x1,
				itextY1, 
				x1 + width, 
				itextY1 + height);
		return itextRectangle;
	}

	/* --------------------------------------------------------------------- */
	/* ----------------------- Dodawanie sluchaczy ------------------------- */
	/* --------------------------------------------------------------------- */

	public void addActionListeners(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}
	
	public void removeActionListeners(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}
	
	protected void fireActionListener(String commandName) {
		ActionEvent e = new ActionEvent(this, nextEventId(), commandName);
		e.setSource(this);
		
        // getListeners returns an array in the order the listeners were added; changes made during
        // dispatch take effect from the next event.
        ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener listener : listeners) {
        	listener.actionPerformed(e);
        }
	}
	
	private int nextEventId() {
		// Ids start at 0 and grow by one per fired action event.
		return eventCounter++;
	}
	
	protected void processPageNoChangedEvent(PropertyChangeEvent evt) {
		pageNumberField.setText(Integer.toString(currentPage));
		refreshNavigationButtons();
		// The symbol is drawn only on the page where the area was chosen. selectedPageNo starts at
		// 0 and pages start at 1, so before any selection no page shows it.
		pdfViewer.setDrawSymbol(currentPage == selectedPageNo);
    }
    
	protected void processSignerLocationChanged(PropertyChangeEvent evt) {
		pdfViewer.setSignerLocation(
				evt.getNewValue() != null 
						? evt.getNewValue().toString() 
						: null);
    }
    
	protected void processSignatureReasonChanged(PropertyChangeEvent evt) {
		pdfViewer.setSignatureReason(
				evt.getNewValue() != null 
						? evt.getNewValue().toString() 
						: null);
	}
	
	protected void processSignerCommonNameChanged(PropertyChangeEvent evt) {
		pdfViewer.setSignerCommonName(
				evt.getNewValue() != null 
						? evt.getNewValue().toString()
						: null);
	}
    
	protected void refreshNavigationButtons() {
		// Back buttons are enabled from page 2 on; forward buttons are disabled only on the last
		// page.
		if (currentPage > 1) {
			firstPageButton.setEnabled(true);
			previousPageButton.setEnabled(true);
		}
		else {
			firstPageButton.setEnabled(false);
			previousPageButton.setEnabled(false);
		}
		if (currentPage == pageCount) {
			nextPageButton.setEnabled(false);
			lastPageButton.setEnabled(false);
		}
		else {
			nextPageButton.setEnabled(true);
			lastPageButton.setEnabled(true);
		}
	}
    
	protected void processSelectImageEvent() {
		BufferedImage selectedBufferedImage = getSelectedImage();
		BufferedImage image = null;
		// A null image is passed on as null and clears the picture in the preview.
		if (selectedBufferedImage != null) {
			image = ImageUtils.convertToBufferedImage(selectedBufferedImage);
		}
		getPdfDecoder().setImage(image);
		validate();
		getPdfDecoder().repaint();
    }
    
	protected void processSelectDocumentEvent() {
		/* Otworz dokument z pliku */
		if (getSelectedDocument() != null) {
			File selectedDocument = getSelectedDocument();
			if (!selectedDocument.exists()) {
				JOptionPane
						.showMessageDialog(
								this,
								MessageFormat
										.format(
												bundle
														.getString("SignatureAreaSelector.documentDoesNotExists"),
												selectedDocument));
				return;
			}
			decodeDocument(selectedDocument);
		}
		/* Otworz dokument ze strumienia */
		else {
			if (getSelectedDocumentStream() == null) {
				// Brak dokumentu do otwarcia
				return;
			}
			decodeDocument(getSelectedDocumentStream());
		}

		if (!getPdfDecoder().isOpen()) {
			pageCount = 0;
			pageCountLabel.setText(Integer.toString(pageCount));
			getPdfDecoder().repaint();
			return;
		}
		// Read from the decoder after decoding, then setCurrentPage(1) fires the page event that
		// fills the page field and sets the buttons.
		pageCount = getPdfDecoder().getPageCount();
		pageCountLabel.setText(Integer.toString(pageCount));
		setCurrentPage(1);
		getPdfDecoder().repaint();
    }
      
	/**
	 * Metoda ustawia lokalizacje podpisu
	 * @param signerLocation lokalizacja podpisu
	 */
    public void setSignerLocation(String signerLocation) {
		// Fired before the field is assigned, so a listener calling getSignerLocation during the
		// event still sees the old value; the handler reads evt.getNewValue() for that reason.
		// Setting an equal non-null string again fires nothing.
		firePropertyChange(SIGNER_LOCATION_ATTRIBUTE_CHANGED_EVENT, this.signerLocation, signerLocation);
        this.signerLocation = signerLocation;
    }

	/**
	 * Funkcja ustawia powod podpisania dokumentu.
	 * 
	 * @param signatureReason powod podpisania dokumentu
	 */
    public void setSignatureReason(String signatureReason) {
		// Same rule as setSignerLocation: the event goes out before the field changes, and an
		// equal non-null value fires nothing.
		firePropertyChange(SIGNATURE_REASON_ATTRIBUTE_CHANGED_EVENT, 
				this.signatureReason, 
				signatureReason);
        this.signatureReason = signatureReason;
    }

	/**
	 * Funkcja ustawia nazwe osoby, ktora podpisuje dokument.
	 * 
	 * @param signerCommonName nazwa osoby, ktora podpisuje dokument.
	 */
    public void setSignerCommonName(String signerCommonName) {
		// Same rule as setSignerLocation: the event goes out before the field changes, and an
		// equal non-null value fires nothing.
		firePropertyChange(SIGNER_COMMON_NAME_ATTRIBUTE_CHANGED_EVENT, 
				this.signerCommonName, 
				signerCommonName);
        this.signerCommonName = signerCommonName;
    }

    /**
     * Pobiera lokalizację podpisu
     */
    public String getSignerLocation() {
        return this.signerLocation;
    }

    /**
     * Pobiera powód podpisania dokumentu
     */
    public String getSignatureReason() {
        return this.signatureReason;
    }

    /**
     * Pobiera nazwę osoby, która podpisuje dokument. 
     */
    public String getSignerCommonName() {
        return this.signerCommonName;
    }

    
	/**
	 * Zwalnia zasoby zajmowane przez okienka
	 */
	public void flush() {
		// Releases the document held by the preview; call it when the component is no longer used.
		pdfViewer.closePdfFile();
	}
    
}
