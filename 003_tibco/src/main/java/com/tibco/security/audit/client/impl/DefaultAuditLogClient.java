package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.Logger;
import com.tibco.security.audit.client.LoggerFactory;

/**
 * Default implementation of AuditLogClient interface.
 */
public class DefaultAuditLogClient implements AuditLogClient {
	LoggerFactory loggerFactory = null;
	Logger logger = null;
	static AuditLogClient defaultClient = null;
	
	/**
	 * Factory method to create default instance.
	 */
	public static AuditLogClient getDefaulClient() throws AuditSecurityException {
		// The check and assignment are not synchronized, so two threads arriving together can each
		// build and init a client; the last assignment wins.
		if (defaultClient == null) {
			// The field is assigned only after init() succeeds, so if init() throws, later calls
			// build and init a fresh client.
			DefaultAuditLogClient client = new DefaultAuditLogClient();
			client.init();
			defaultClient = client;
		}
		return defaultClient;
	}

	/** 
	 * Checks if log manager has been initialized.
	 */
	public static boolean isLogServerInitialized() {
		// Goes through reflection, so this returns false rather than failing when the log manager
		// class cannot be loaded.
		return SimpleAuditLogWriter.isLogServerInitialized();
	}
	
	protected DefaultAuditLogClient () {
	}

	/**
	 * Order matters: the writer must finish init() before it is attached, since its doAppend()
	 * rejects every event until initialized.
	 */
	protected void init() throws AuditSecurityException {
		loggerFactory = new LoggerFactoryImpl();
		logger = loggerFactory.createSimpleLogger("Default");
		// Init failures here, such as the log manager being absent, surface as
		// AuditSecurityException from init().
		SimpleAuditLogWriter logWriter = new SimpleAuditLogWriter("Default");
		logWriter.init();
		logger.addLogWriter(logWriter);

	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logACLManagementEvent(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, boolean, java.lang.String)
	 */
	@Override
	public void logACLManagementEvent(String component, String anEndPoint,
			String aUser, String aTarget, int operation, boolean forChildren, String altInfo)
			throws AuditSecurityException {
		// The trailing string is the event category passed for every call through this method; the
		// other methods pass their own.
		logger.logEvent(component, anEndPoint, aTarget, operation, aUser, forChildren, altInfo, "Authorizations Management");
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logACLManagementEvent(java.lang.String, java.lang.String, java.lang.String, boolean, boolean, java.lang.String)
	 */
	@Override
	public void logACLManagementEvent(String component, String anEndPoint,
			String aUser, boolean positive, boolean forChildren, String altInfo)
			throws AuditSecurityException {
		// This overload has no operation argument and always passes the fixed code 32 to the
		// logger.
		logger.logEvent(component, anEndPoint, aUser, 32, forChildren, positive, altInfo, "Authorizations Management");

	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logAuthenticationEvent(java.lang.String, java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void logAuthenticationEvent(String component, String anEndPoint,
			boolean positive, String aUser) throws AuditSecurityException {
		logger.logEvent(component, anEndPoint, positive, aUser, "Authentication");
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logAuthorizationEvent(java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void logAuthorizationEvent(String component, String anEndPoint,
			String aUser, boolean positive, String aContext) throws AuditSecurityException {
		logger.logEvent(component, anEndPoint, aUser, positive, aContext, "Authorization");
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logDomainEvent(java.lang.String, java.lang.String, int, java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public void logDomainEvent(String component, String anEndPoint,	int operation, String aUser, boolean positive, String altInfo) throws AuditSecurityException {
		logger.logEvent(component, anEndPoint, operation, aUser, positive, altInfo, "Domain Management");
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logUserManagementEvent(java.lang.String, java.lang.String, java.lang.String, int, boolean, java.lang.String)
	 */
	@Override
	public void logUserManagementEvent(String component, String anEndPoint,
			String aUser, int operation, boolean positive, String aNewUser)
			throws AuditSecurityException {
		logger.logEvent(component, anEndPoint, aUser, operation, positive, aNewUser, "User Management");

	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.client.AuditLogClient#logUserManagementEvent(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, boolean, java.lang.String)
	 */
	@Override
	public void logUserManagementEvent(String component, String anEndPoint,	String aUser, String aContext, int operation, boolean positive,  String aNewUser)		throws AuditSecurityException {
		logger.logEvent(component, anEndPoint, aUser, aContext, operation, positive, aNewUser, "User Management");
	}


}
