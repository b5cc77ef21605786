/*
 * Keeps an array of certificates tied to one file. The one-argument constructor reads the file at
 * once, while the other constructor and setCertificates overwrite the file straight away from a
 * given array. getCertificates returns that same array, not a copy.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.utils.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Reads or writes a file of X.509 certificates, either as concatenated DER or as base64 blocks.
 */
public class CertificateFileStore
{
        /**
         * Encoding selectors for setCertificates; any value other than BINARY_ENC takes the base64
         * path.
         */
        public static final int BINARY_ENC = 0;
        public static final int BASE64_ENC = 1;

        private File file;

        private X509Certificate[] certificates;

        /**
         * These streams are held in fields but are opened and closed within a single call each.
         */
        private InputStream is;

        private OutputStream os;

        public CertificateFileStore(File file) 
                throws IOException, CertificateException
        {
                this.file = file;

                is = new FileInputStream(file);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Vector buffer = new Vector();
                try
                {
                        // Each generateCertificate call consumes one certificate from the stream,
                        // so the loop repeats until no bytes remain; the standard X.509 factory
                        // accepts either DER or base64 blocks with BEGIN/END lines.
                        while (is.available() > 0)
                        {
                                buffer.add((X509Certificate) cf.generateCertificate(is));
                        }
                }
                finally
                {
                        // Closing in finally releases the file even when a certificate fails to
                        // parse and the constructor throws.
                        is.close();
                }

                certificates = new X509Certificate[buffer.size()];
                for (int i = 0; i < buffer.size(); i++)
                        certificates[i] = (X509Certificate) buffer.get(i);
        }

        public CertificateFileStore(File file,
                X509Certificate[] certificates, int encoding)
                throws IOException, CertificateEncodingException
        {
                this.file = file;
                // Writes the file during construction, so an existing file is overwritten.
                setCertificates(certificates, encoding);
        }

        public X509Certificate[] getCertificates()
        {
                return certificates;
        }

        public void setCertificates(X509Certificate[] certificates, int encoding)
                throws IOException, CertificateEncodingException
        {

                // The array is stored before the file is opened, so the in-memory certificates
                // change even if writing later fails.
                this.certificates = certificates;

                // Opening the FileOutputStream truncates the file, so the previous contents are
                // gone before any certificate is written.
                os = new FileOutputStream(file);
                switch (encoding)
                {

                        case BINARY_ENC:

                                // DER encodings are concatenated without separators, and the
                                // reading constructor splits them again one certificate at a time.
                                for (int i = 0; i < this.certificates.length; i++)
                                {
                                        os.write(this.certificates[i]
                                                .getEncoded());
                                }
                                break;
                        default:
                                // Each certificate goes into its own base64 body between a BEGIN
                                // and an END marker. A file with several certificates therefore
                                // holds one block per certificate.
                                for (int i = 0; i < this.certificates.length; i++)
                                {
                                        Base64OutputStream out64 = new Base64OutputStream(
                                                os);

                                        os.write("-----BEGIN CERTIFICATE-----".getBytes());
                                        os.write(new byte[] { (byte) '\r', (byte) '\n' });

                                        out64.write(this.certificates[i]
                                                .getEncoded());
                                        // Flushing pushes any base64 text still buffered into os
                                        // before the END marker is written after it.
                                        out64.flush();

                                        os.write(new byte[] { (byte) '\r', (byte) '\n' });
                                        os.write("-----END CERTIFICATE-----".getBytes());
                                        os.write(new byte[] { (byte) '\r', (byte) '\n' });
                                }
                }
                os.close();

        }
}
