package com.tibco.security;

import java.security.GeneralSecurityException;

/**
 * Thrown when an error is encountered while initializing or using the <code>AXSecurity</code>
 * module.
 *  
 */
public class AXSecurityException extends GeneralSecurityException
{
	/**
	 * This is not named serialVersionUID, so serialization does not use it as the version
	 * identifier.
	 */
	private static final long VERSION_ID = 2L;

	/**
	 * Constructs an instance of this class with a detail message.
	 * 
	 * @param message The detail message.
	 */
	public AXSecurityException(
		String message)
	{
		super(message);
	}

	/**
	 * Constructs an instance of this class that wraps the provided <code>Exception</code>.
	 * This is helpful for consolidating the original exception into one encapsulating class 
	 * that can be caught be the main class.
	 * 
	 * @param exception An exception that is being wrapped.
	 */
	public AXSecurityException(
		Exception exception)
	{
		// The detail message becomes the wrapped exception's toString, as with
		// GeneralSecurityException(Throwable).
		super(exception);
	}

	/**
	 * Constructs an instance of this class with a detail message and wrapped <code>Exception</code>.
	 * 
	 * @param message The detail message.
	 * @param exception The wrapped exception.
	 */
	public AXSecurityException(String message, Exception exception)
	{
		super(message, exception);
	}

}
