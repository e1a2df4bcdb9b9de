/*
 * Exception for a certificate whose key usage does not fit the requested security operation;
 * constructors given no message use the fixed default text.
 */
package com.tibco.security.excp;

import com.tibco.security.AXSecurityException;

public class KeyUsageMismatchException extends AXSecurityException {

	private static final long serialVersionUID = 2618946422580207792L;

	 static final String defaultMessage = "Key Usage in the certificate mismatch the security operation"; 
	
	public KeyUsageMismatchException(){
		super(defaultMessage);
	}
	
	public KeyUsageMismatchException(String message){
		super(message);
	}
	
	/**
	 * A wrapped cause still gets the default text as this exception's message, not the cause's own
	 * message.
	 */
	public KeyUsageMismatchException(Exception e){
		super(defaultMessage, e);
	}
	
	public KeyUsageMismatchException(String message, Exception e){
		super(message, e);
	}
}
