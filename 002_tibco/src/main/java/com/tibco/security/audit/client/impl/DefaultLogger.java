/*
 * Concrete logger whose logEvent overloads each build one LoggingEvent and hand it to append.
 * Overloads are chosen by parameter types. Fixed operation codes 21 and 22 are supplied here for
 * authentication and authorization. The rest pass the caller's code through.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LoggingEvent;

import java.util.Hashtable;

public class DefaultLogger extends AbstractLogger {

	public DefaultLogger(String loggerName) {
		super(loggerName);
		// Creates the writer map that AbstractLogger relies on.
		this.logWriters= new Hashtable<String, LogWriter>();
	}

	public void logEvent(String appId, String executingUser, int operationType, String operationResource, boolean status, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, operationType, operationResource, status, text);
		append(event);
	}

	/**
	 * Fixed code 21 with a null resource.
	 */
	public void logEvent(String appId, String executingUser, boolean status, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, 21, null, status, text);
		append(event);

	}

	/**
	 * Fixed code 22, with the resource taken from the caller.
	 */
	public void logEvent(String appId, String executingUser, String operationResource, boolean status, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, 22, operationResource, status, text);
		append(event);

	}

	public void logEvent(String appId, String executingUser, String newIDEntityName, int operationType, boolean status, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, newIDEntityName, operationType, status, text);
		append(event);
	}

	/**
	 * This overload and the one below differ only in the order of the int and the new-entity name.
	 * Both build the same LoggingEvent, with the name-placement rules driven by the operation
	 * code.
	 */
	public void logEvent(String appId, String executingUser, String existingIDEntityName, String newIDEntityName, int operationType, boolean status, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, existingIDEntityName, newIDEntityName, operationType, status, text);
		append(event);
	}

	public void logEvent(String appId, String executingUser, String existingIDEntityName, int operationType, String newIDEntityName, boolean status, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, existingIDEntityName, newIDEntityName, operationType, status, text);
		append(event);
	}


	/**
	 * The only path that sets the event's boolean flag.
	 */
	public void logEvent(String appId, String executingUser, String operationResource, int operationType, boolean status, boolean flag, String text, String category) throws AuditSecurityException {
		LoggingEvent event = new LoggingEvent(appId, category, executingUser, operationResource, operationType, status, flag, text);
		append(event);
	}


}
