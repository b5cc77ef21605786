/*
 * Extends File with mutable processing flags and two display strings, status and error message,
 * each set and read directly; subclasses reuse the shared bundle for localized text.
 */
package pl.pelritec.swing.signature;

import java.io.File;
import java.util.ResourceBundle;

public class FileWithStatus extends File {
	
	private boolean processing = false;
	
	private boolean readyToProcess = false;
	
	/**
	 * Has no initializer, so like the other flags it starts false.
	 */
	private boolean ok;
		
	private String status = "";
	
	private String errorMessage = "";
	
	/**
	 * Loaded once when the class initializes; a missing bundle makes class initialization fail
	 * with MissingResourceException.
	 */
	protected static final ResourceBundle rb = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	public FileWithStatus(File file) {
		this(file.getPath());
	}
	
	public FileWithStatus(String pathname) {
		super(pathname);			
	}	

	public boolean isProcessing() {
		return processing;
	}
	
	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public boolean isReadyToProcess() {
		return readyToProcess;
	}
	
	public void setReadyToProcess(boolean readyToProcess) {
		this.readyToProcess = readyToProcess;
	}
	
	public boolean isOk() {
		return ok;
	}


	public void setOk(boolean ok) {
		this.ok = ok;
	}	
	
	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}	
}
