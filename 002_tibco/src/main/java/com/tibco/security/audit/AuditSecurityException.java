/*
 * Checked audit exception, a GeneralSecurityException, that the audit classes throw. It carries
 * either a message, a wrapped cause, or both.
 */
package com.tibco.security.audit;

import java.security.GeneralSecurityException;

/**
 * Operational Exception class
 */

public class AuditSecurityException extends GeneralSecurityException {
	public AuditSecurityException(String message) {
		super(message);
	}

	public AuditSecurityException(Exception e) {
		super(e);
	}

	public AuditSecurityException(String message,Exception nestedException) {
		super(message,nestedException);
	}

	private static final long serialVersionUID = 2L;
}
