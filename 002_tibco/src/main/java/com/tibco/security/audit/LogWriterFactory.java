package com.tibco.security.audit;

/**
 * Creates LogWriters by writer id.
 */
public interface LogWriterFactory {

	/**
	 * A failure to build the writer is reported as AuditSecurityException.
	 */
	public LogWriter createWriter(String writerId) throws AuditSecurityException;
}
