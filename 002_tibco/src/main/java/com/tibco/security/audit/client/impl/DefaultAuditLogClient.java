/*
 * Entry point for audit logging. A lazily built default client owns one logger named "Default"
 * that has a single SimpleAuditLogWriter. Each public log method maps its arguments onto a
 * DefaultLogger.logEvent overload and adds a fixed category string. That overload picks the
 * LoggingEvent constructor and so the operation code and field layout.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.Logger;
import com.tibco.security.audit.client.LoggerFactory;

public class DefaultAuditLogClient implements AuditLogClient {
	
	LoggerFactory loggerFactory = null;
	Logger logger = null;
	/**
	 * Shared by all callers once the first getDefaulClient call succeeds.
	 */
	static AuditLogClient defaultClient = null;
	
	/**
	 * The static field is assigned only after init succeeds. If init throws, the field stays null
	 * and the next call starts over.
	 */
	public static AuditLogClient getDefaulClient() throws AuditSecurityException{
		if (defaultClient == null) {
			DefaultAuditLogClient client = new DefaultAuditLogClient();
			client.init();
			defaultClient = client;
		}
		return defaultClient;
	}
	
	public static boolean isLogServerInitialized() {
		return SimpleAuditLogWriter.isLogServerInitialized();
	}
	
	protected DefaultAuditLogClient() {
		super();
	}
	
	/**
	 * The order matters: the writer's init looks up the server-side writer factory, and it may
	 * throw before the writer is attached. In that case the logger exists but has no writer.
	 */
	protected void init() throws AuditSecurityException {
		loggerFactory = new LoggerFactoryImpl();
		logger =loggerFactory.createSimpleLogger("Default");
		SimpleAuditLogWriter writer = new SimpleAuditLogWriter("Default");
		writer.init();
		logger.addLogWriter(writer);
	}
	
	/**
	 * entityType becomes the existing-entity name and entityName the new one, so the operation
	 * code decides their final layout in LoggingEvent.
	 */
	public void logACLManagementEvent(String appId, String executingUser, String entityName, String entityType, int operationType, boolean status, String text)
			throws AuditSecurityException {
		logger.logEvent(appId, executingUser, entityType, operationType, entityName, status, text, "Authorizations Management");
	}

	/**
	 * Recorded with the fixed operation code 32, and allow is stored as the event's flag.
	 */
	public void logACLManagementEvent(String appId, String executingUser, String resourceName, boolean allow, boolean status, String text)
			throws AuditSecurityException {
		logger.logEvent(appId, executingUser, resourceName, 32, status, allow, text, "Authorizations Management");

	}

	/**
	 * Produces an event with operation code 21 and no resource.
	 */
	public void logAuthenticationEvent(String appId, String executingUser, boolean status, String text) throws AuditSecurityException {
		logger.logEvent(appId, executingUser, status, text, "Authentication");
	}

	/**
	 * The permission is stored as the operation resource, with code 22.
	 */
	public void logAuthorizationEvent(String appId, String executingUser, String permission, boolean status, String text) throws AuditSecurityException {
		logger.logEvent(appId, executingUser, permission, status, text, "Authorization");
	}

	/**
	 * The resource name is stored as the operation resource, and the given operation code is kept
	 * as passed.
	 */
	public void logDomainEvent(String appId, String executingUser, int operationType, String resourceName, boolean status, String text)
			throws AuditSecurityException {
		logger.logEvent(appId, executingUser, operationType, resourceName, status, text, "Domain Management");

	}

	/**
	 * The account is stored as the new entity name, and there is no resource.
	 */
	public void logUserManagementEvent(String appId, String executingUser, String userAccount, int operationType, boolean status, String text)
			throws AuditSecurityException {
		logger.logEvent(appId, executingUser, userAccount, operationType, status, text, "User Management");
	}

	/**
	 * userAccount is passed as the existing name and operationDescription as the new one. For
	 * codes such as 10, that puts the account in newIDEntityName and the description in
	 * operationResource.
	 */
	public void logUserManagementEvent(String appId, String executingUser, String userAccount, String operationDescription, int operationType, boolean status, String text)
			throws AuditSecurityException {
		logger.logEvent(appId, executingUser, userAccount, operationDescription, operationType, status, text, "User Management");
	}


	

}
