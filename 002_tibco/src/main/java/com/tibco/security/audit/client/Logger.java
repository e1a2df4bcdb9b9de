package com.tibco.security.audit.client;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;

/**
 * Named audit logger: each logEvent builds one LoggingEvent in the given category and hands it
 * to every LogWriter added to the logger.
 */
public interface Logger {

	public void addLogWriter(LogWriter writer) throws AuditSecurityException;

	/**
	 * Every overload carries appId, executingUser, status, text and category. They differ only in
	 * which identity, resource and operation fields they add.
	 */
	public void logEvent(String appId, String executingUser, int operationType, String operationResource, boolean status, String text, String category) throws AuditSecurityException;

	public void logEvent(String appId, String executingUser, boolean status, String text, String category) throws AuditSecurityException;

	public void logEvent(String appId, String executingUser, String operationResource, boolean status, String text, String category) throws AuditSecurityException;

	public void logEvent(String appId, String executingUser, String newIDEntityName, int operationType, boolean status, String text, String category) throws AuditSecurityException;

	/**
	 * This overload and the next take the same parameter types in a different order. The position
	 * of the int decides which one a call binds to.
	 */
	public void logEvent(String appId, String executingUser, String existingIDEntityName, String newIDEntityName, int operationType, boolean status, String text, String category) throws AuditSecurityException;

	public void logEvent(String appId, String executingUser, String existingIDEntityName, int operationType, String newIDEntityName, boolean status, String text, String category) throws AuditSecurityException;

	public void logEvent(String appId, String executingUser, String operationResource, int operationType, boolean status, boolean flag, String text, String category) throws AuditSecurityException;
}
