/*
 * A standalone window that shows a SignatureDetailsPanel for a signature read from a stream, with
 * an OK button below it. The constructor first builds the layout, then creates the panel and
 * places it in the center of the content panel, then binds Escape and packs. OK and Escape both
 * raise a window-closing event, and the default close operation is EXIT_ON_CLOSE, so closing this
 * frame ends the whole JVM. The public setters forward to the panel. main installs security
 * providers and opens a sample file for manual testing.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.comparators.WindowUtils;
import pl.pelritec.procertum.exception.CodedException;

/**
 * Okno wyświetlające panel ze szczegółowymi informacjami o podpisie. Okno można zamknąć przyciskiem OK
 * lub naciskając klawisz Esc.
 */
public class SignatureFrame extends JFrame
{
    /**
     * Instance logger, used only to record failures while building the signature panel.
     */
    private final Logger        logger           = LoggerFactory.getLogger(SignatureFrame.class);
    private SignatureDetailsPanel signaturePanel;
    private JButton             okButton;
    private JPanel              contentPanel;

    /**
     * Runs once when the class loads, before any frame exists; it fills in log4j.configuration
     * only when nothing was set from outside, so an externally given value wins.
     */
    static
    {
        if (System.getProperty("log4j.configuration", null) == null)
            System.setProperty("log4j.configuration", "log4j.properties");
    }

    /** 
     * Konstruktor który umożliwia utworzenie obiektu przy pomocy strumienia reprezentującego sygnaturę
     * @param signatureStream strumień wejściowy reprezentujący sygnaturę
     */
    public SignatureFrame(InputStream signatureStream)
    {
        // Must come first: contentPanel is created in initComponents, and adding the signature
        // panel before that would fail with a NullPointerException.
        initComponents();

        // Read or parse errors are logged and rethrown unchecked with the original as cause, so a
        // caller gets no half-built frame, and every constructed frame has a non-null
        // signaturePanel for the setters below.
        try {
            signaturePanel = new SignatureDetailsPanel(signatureStream);
            contentPanel.add(signaturePanel, BorderLayout.CENTER);
        } catch (IOException e) {            
            logger.error("", e);
            throw new IllegalArgumentException(e);
        } catch (CodedException e) {           
            logger.error("", e);
            throw new IllegalArgumentException(e);
        }

        // Escape is turned into a window-closing event, so it behaves like OK and, under
        // EXIT_ON_CLOSE, ends the application.
        WindowUtils.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
        // A second pack is needed because the one in initComponents ran before the signature panel
        // was added.
        pack();
    }

    private void initComponents()
    {
        contentPanel = new JPanel();
        okButton = new JButton();

        // Closing this window exits the JVM, so embedding it in a larger application would end
        // that application too.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // Title and button text come from the Messages bundle; a missing key throws
        // MissingResourceException from getString.
        ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

        setTitle(messages.getString("signedData"));

        getContentPane().setLayout(new GridBagLayout());

        // Minimum and preferred sizes are both 450 by 500, so pack cannot shrink the content area
        // below that.
        contentPanel.setMinimumSize(new Dimension(450, 500));
        contentPanel.setPreferredSize(new Dimension(450, 500));
        contentPanel.setLayout(new BorderLayout());

        // The content panel takes the default cell (0,0), fills both ways and gets all extra
        // space; the button goes in row 1, anchored east, with no weight.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(contentPanel, gridBagConstraints);

        okButton.setText(messages.getString("OK"));
        okButton.setMaximumSize(new Dimension(100, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setPreferredSize(new Dimension(75, 23));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                onOkClicked(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(okButton, gridBagConstraints);

        pack();
    }

    /**
     * Firing a closing event instead of calling dispose lets window listeners and the
     * EXIT_ON_CLOSE operation run just as for the close box.
     */
    private void onOkClicked(ActionEvent evt)
    {        
        WindowUtils.fireWindowClosingEvent(this);
    }

    /**
     * Ustawia widoczność przycisku weryfikacji integralności.
     * @param verifyIntegrityButtonVisible true - przycisk widoczny, false - przycisk ukryty.
     */
    public void setVerifyIntegrityButtonVisible(boolean verifyIntegrityButtonVisible)
    {
        this.signaturePanel.setVerifyIntegrityButtonVisible(verifyIntegrityButtonVisible);
    }
    
    /**
     * Ustawia nazwę pliku zawierającego dokument podpisany.
     * @param fileName nazwa pliku zawierającego dokument podpisany.
     */
    public void setSignedDocumentFileName(String fileName)
    {
        this.signaturePanel.setSignedDocumentFileName(fileName);
    }
    
    public boolean isSignAndCertInfoTextAreaVisible()
    {
        return signaturePanel.isSignAndCertInfoTextAreaVisible();
    }

    public void setSignAndCertInfoTextAreaVisible(boolean signAndCertInfoTextAreaVisible)
    {
        this.signaturePanel.setSignAndCertInfoTextAreaVisible(signAndCertInfoTextAreaVisible);
    }   
    
    /**
     * Manual test entry point: runs on the event thread, sets the system look and feel and
     * registers three providers. It then shows the frame for a fixed sample file, and any
     * exception is only printed.
     */
    public static void main(String[] args)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                try //Ustawiamy LookAndFeel i instalujemy dostawców kryptograficznych.
                {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    // insertProviderAt uses 1-based positions and shifts later providers down; a
                    // provider already registered is not added again.
                    Security.insertProviderAt(new be.brarivex.cryptoapi.provider.CryptoAPIProvider(), 2);
                    Security.insertProviderAt(new IAIK(), 3);
                    Security.insertProviderAt(new XSecProvider(), 4);

                    SignatureFrame signatureFrame = new SignatureFrame(new FileInputStream("C:/Users/user/Desktop/A.txt.xadeS"));
                    signatureFrame.setVerifyIntegrityButtonVisible(true);
                    signatureFrame.setVisible(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Metoda służy do wskazania katalogu z danymi sygnowanymi.
     * @param dir katalog z danymi sygnowanymi.
     */
    public void setSignedDocumentsDir(File dir)
    {
        // Forwards to the panel; like the other setters it relies on the constructor having
        // created signaturePanel.
        signaturePanel.setSignedDocumentsDir(dir);
    }
}
