package com.tibco.security.audit;

/**
 * Destination of audit log entries; a Logger hands each LoggingEvent to all of its writers,
 * which it keeps by name.
 */
public interface LogWriter {

	public String getName();

	/**
	 * The Logger calls this once per event; a write failure is reported as AuditSecurityException.
	 */
	public void doAppend(LoggingEvent event) throws AuditSecurityException;

	public void close();
}
