package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

/**
 * Some parameters for the S/MIME package. Also some auxiliary functions used
 * by various classes in the package.
 * WARNING: this class is intended for internal use only!
 */
public class SMimeParameters
{


    /**
     * Debug flag; only set if the CMS debug mode is enabled as well.
     */
    private static boolean debug = false;

    static {
      debug = DebugCMS.getDebugMode() && debug;
    }

	/**
	 * A flag indicating whether the new content type names should
	 * be used as default instead of the old ones.
	 */
	private static boolean newContentTypes = true;

	/**
	 * The "pkcs7-mime" opt. "x-pkcs7-mime" string.
	 */
	static String pkcs7MimeType = "pkcs7-mime";

	/**
	 * The "application/pkcs7-signature" opt.
     * "application/x-pkcs7-signature" string.
	 */
	static String signatureType = "application/pkcs7-signature";

	/**
	 * The "pkcs10" opt. "x-pkcs10" string
	 */
	static String pkcs10Type = "pkcs10";

	/**
	 * Use some default Canonicalizer, if none is set explicitly.
	 */
	private static Canonicalizer canonicalizer = new DefaultCanonicalizer();

	/**
	 * The default value if SMimeBodyPart's contain SMimeBodyParts only.
	 */
	private static boolean checkForSMimeParts = true;

	/**
	 * The path of the temporary directory.
	 */
	private static String tempDirectory;

	/**
	 * The subdirectory of the temporary directory.
	 */
	private static String tempSubdirectory;

    /**
     * A temp file counter. This is used to ensure uniqueness of
     * filenames.
     */
    private static int tempFileCounter = 0;

	/**
	 * The default size of the internal buffers.
	 */
	private static int maxBufSize = 65536;

	/**
	 * An optional CommandMap that can be preset to handle the S/MIME DataTypes.
	 */
	private static CommandMap commandMap = null;

	/**
	 * Constructor. Not called.
	 */
	SMimeParameters() {
	}

    /**
     * Create a temporary file with a unique name in the
     * specified directory.
     *
     * @return the file or <code>null</code> if no temp directory is set
     * @exception IOException Cannot create temp directory
     */
    static synchronized File createTempFile() throws IOException {
        // Synchronized together with the counter, so two callers within the same millisecond still
        // get different names: the same time value followed by 1 and by 2.
        File tempFile = null;       
        if (tempSubdirectory != null) {           
            File dir = new File(tempSubdirectory);
            if (!dir.exists()) {              
                // mkdir creates only the last level, so the configured temp directory itself must
                // already exist.
                if (!dir.mkdir()) {
                    throw new IOException("Cannot create temp directory " +
                                          tempDirectory);
                }
            }
            // Only the path is built here; the file itself is not created.
            tempFile = new File(dir, "msg" + System.currentTimeMillis()
                                + Integer.toString(++tempFileCounter) + ".dat");
        }
        // Returns null when no temp directory is set, and callers must handle that.
        return tempFile;
    }

	/**
	 * Delete the temp directory (iaiksmime subdirectory of the specified
	 * temp directory.
	 *
     * @return <code>true</code> if the action was successful
	 */
	public static boolean deleteTempDirectory() {
	    boolean success = false;
        if (SMimeParameters.tempSubdirectory != null) {
            File f = new File(SMimeParameters.tempSubdirectory);
            if (f.exists()) {
                // A trailing separator is ensured so each listed name can be appended directly.
                String absPath = new String(f.getAbsolutePath().trim());
                if (!absPath.endsWith(File.separator)) {
                    absPath += File.separator;
                }
                String[] files = f.list();    			    			
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f2 = new File(absPath + files[i]);
                        if (f2.exists()) {
                            try {
                                // Failures are ignored. A non-empty subdirectory is not removed
                                // and makes the final delete fail.
                                f2.delete();
                            } catch (Throwable t) {}
                        }                            
                    }
                }
                try {
                    // The result reflects only the removal of the directory itself. It is also
                    // false when none was set or it did not exist.
                    success = f.delete();
                } catch (Throwable t) {}
            }
        }
        return success;
	}

	/**
	 * Returns the currently set canonicalizer.
	 *
	 * @return the canonicalizer
	 */
	public static synchronized Canonicalizer getCanonicalizer() {
	    return canonicalizer;
	}

	/**
	 * Returns the default value if SMimeBodyPart's contain SMimeBodyParts only.
	 * If the flag is true only SMimeBodyParts may be added to a
	 * SMimeBodyPart.
	 *
	 * @return the default flag
	 */
	public static synchronized boolean getCheckForSMimeParts() {
	  return checkForSMimeParts;
	}

	/**
	 * Get the CommandMap used to handle the S/MIME DataTypes.
	 *
	 * @return the CommandMap
	 */
	public static CommandMap getCommandMap() {
	    return commandMap;
	}

	/**
	 * Retrieve the maximum allowed size of the input/output buffers
	 * used by the S/MIME classes.
	 *
	 * @return the maximum buffer size
	 */
	public static synchronized int getMaxBufSize() {
		return maxBufSize;
	}

	/**
	 * Check if the new content types should be used as default
	 * instead of the old ones.
	 *
	 * @return <code>true</code> if the new content types should be
	 * used, <code>false</code> if the old ones should be used
	 */
 	public static synchronized boolean getNewContentTypes() {
		return newContentTypes;
	}

    /**
     * Get the path of the temporary directory used to hold the
     * temporary files for memory efficient processing of S/MIME input/outputs.
     *
     * @return the path or <code>null</code> if no temp directory
     * has been set
     */
    public static synchronized String getTempDirectory() {
      return tempDirectory;
    }

    /**
     * Return the CryptoContent if the DataHandler delivers one.
     *
     * @param dataHandler the data handler
     *
     * @return the cryptoContent object or <code>null</code> if the
     * DataHandler does not deliver a CryptoContent
     */
    static CryptoContent getCryptoContent(DataHandler dataHandler) {
        CryptoContent content = null;
        if (dataHandler != null) {
            // Lowercased so the match ignores case. With the new names, "pkcs7-mime" also matches
            // "application/x-pkcs7-mime" as a substring; with the old names, only the x- form
            // matches.
            String mimetype = dataHandler.getContentType().toLowerCase();
            if (mimetype.indexOf(pkcs7MimeType) != -1 ||
                mimetype.indexOf("multipart/signed") != -1) {
                // content should be CryptoContent
                Object obj = null;
                try {
                    // Any failure while fetching the content is swallowed and yields null.
                    obj = dataHandler.getContent();
                    if (obj instanceof CryptoContent) {
                        content = (CryptoContent)obj;
                    }
                } catch (Throwable t) {
                    // ignore
                } finally {
                    // close input stream if it implements InputStream
                    if (obj != null && obj instanceof InputStream) {
                        // Any content that is an InputStream is closed before returning.
                        try {
                            ((InputStream)obj).close();
                        } catch (IOException ioe) {}
                    }
                }
            }
        }
        return content;
    }

	/**
	 * Set the canonicalizer used to canonicalize MIME based S/MIME content.
	 *
	 * @param canonicalizer the canonicalizer to use
	 */
	public static synchronized void setCanonicalizer(Canonicalizer
      												 canonicalizer) {
		SMimeParameters.canonicalizer = canonicalizer;
	}

	/**
	 * Set the default value if SMimeBodyPart's contain SMimeBodyParts only.
	 * If the flag is true only SMimeBodyParts may be added to a
	 * SMimeBodyPart.
	 *
	 * @param check the default flag
	 */
	public static synchronized void setCheckForSMimeParts(boolean check) {
	  checkForSMimeParts = check;
	}

	/**
	 * Set the MailcapCommandMap used to handle the S/MIME DataTypes.
	 *
	 * @param commandMap the MailcapCommandMap
	 */
	public static void setCommandMap(MailcapCommandMap commandMap) {
	    SMimeParameters.commandMap = commandMap;
	}

    /**
     * Set the MailcapCommandMap used (if set) to handle the S/MIME DataTypes.
     *
     * @param dataHandler the data handler 
     */
    public static void setDataHandlerCommandMap(DataHandler dataHandler) {
        // Nothing is set when either value is null, leaving the handler's own map in place.
        if (dataHandler != null && commandMap != null) {
           dataHandler.setCommandMap(commandMap);	    
        }
    }
    
    /**
   	 * Set the path of the temporary directory used to hold the
   	 * temporary files for memory efficient processing of S/MIME input/outputs.
   	 *
   	 * @param dir the path
   	 * @param maxBufSize the size of the input/output buffers; <code>0</code>
   	 * to use the default size or a positive value to set a new default value
   	 */
   	public static synchronized void setTempDirectory(String dir, int maxBufSize)
   	{
   		tempDirectory = dir;
   		if (tempDirectory == null) {
   		  tempSubdirectory = null;
   		} else {
   		  // Work goes into a fixed "iaiksmime" subdirectory, so "/tmp" becomes "/tmp/iaiksmime".
   		  // Both paths are cleared together for null, so hasTempDirectory can test either one.
   		  tempSubdirectory = new StringBuffer(tempDirectory)
      						   .append(System.getProperty("file.separator"))
                               .append("iaiksmime").toString();
   		}
   		// Zero or a negative value restores 65536 rather than keeping the current size.
   		if (maxBufSize <= 0) {
   		  SMimeParameters.maxBufSize = 65536;
   		} else {
   		  SMimeParameters.maxBufSize = maxBufSize;
   		}
   	}

	/**
	 * Use the new content type names for the content types of S/MIME
	 * messages. The new names are as follows (old names are below):
	 * <ul>
	 *   <li>"application/pkcs7-mime"</li>
	 *   <li>"application/pkcs7-signature"</li>
	 *   <li>"application/pkcs10"</li>
	 * </ul>
	 *
	 * @param newContentTypes if <code>true</code> use the new
	 * content type names or use the old one's otherwise.
	 */
	public static synchronized void useNewContentTypes(boolean newContentTypes)
    {
	  // The three names switch together. getCryptoContent matches on pkcs7MimeType, so this also
	  // changes which content types it recognizes.
	  SMimeParameters.newContentTypes = newContentTypes;
	  if (newContentTypes == true) {
		SMimeParameters.pkcs7MimeType = "pkcs7-mime";
		SMimeParameters.signatureType = "application/pkcs7-signature";
		SMimeParameters.pkcs10Type = "pkcs10";
	  } else {
	    SMimeParameters.pkcs7MimeType = "x-pkcs7-mime";
		SMimeParameters.signatureType = "application/x-pkcs7-signature";
		SMimeParameters.pkcs10Type = "x-pkcs10";
	  }
    }
	
	/**
   	 * Is a temporary directory set to process clear text S/MIME content
     * without storing it internally?
   	 *
   	 * @return <code>true</code> if a temporary directory is set,
     * <code>false</code> otherwise
   	 */
   	static boolean hasTempDirectory() {
   	  return tempDirectory != null;
   	}

} //SMimeParameters
