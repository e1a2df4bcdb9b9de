package com.tibco.security;

/**
 * Carries only a numeric code. No message or cause is set, so getMessage() returns null.
 */
public class SecRTException extends Exception {
	public int mErrorCode;

	public SecRTException (int errorCode) {
		mErrorCode = errorCode;
	}

	private static final long serialVersionUID = -2692820625902457297L;

}
