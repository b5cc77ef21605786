/*
 * A checked exception whose message constructors append the Windows last-error text and hex code
 * from WinErrors, and whose other constructors keep the numeric code as well.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.nativecall.WinErrors;

public class CryptoApiException extends Exception {

	private int errorCode;

	/**
	 * errorCode stays at Java's default of 0 here, because no last error is read.
	 */
	public CryptoApiException() {
		super("CryptoAPI Exception");
	}

	public CryptoApiException(String msg) {
		super("CryptoAPI Exception: " + msg + ". " + WinErrors.getLastErrorMessage() + " (LastWinError = " + WinErrors.getLastErrorHex() + ")");
		
		errorCode = WinErrors.getLastError();
	}
	
	public CryptoApiException(String msg, Throwable err) {
		super("CryptoAPI Exception: " + msg + ". " + WinErrors.getLastErrorMessage() + " (LastWinError = " + WinErrors.getLastErrorHex() + ")", err);
		
		errorCode = WinErrors.getLastError();
	}
	
	public CryptoApiException(Throwable err) {
		super(err);
		
		errorCode = WinErrors.getLastError();
	}

	public int getErrorCode() {
		return errorCode;
	}
}
