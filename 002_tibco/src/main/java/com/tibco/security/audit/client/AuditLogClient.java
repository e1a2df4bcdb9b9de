package com.tibco.security.audit.client;

import com.tibco.security.audit.AuditSecurityException;

/**
 * Client side of the audit log: one method per kind of security event.
 */
public interface AuditLogClient {

	/**
	 * This overload records a target and an operation code; the next one records a positive flag
	 * instead of both.
	 */
	public void logACLManagementEvent(String component, String anEndPoint, String aUser, String aTarget, int operation, boolean forChildren, String altInfo) throws AuditSecurityException;

	public void logACLManagementEvent(String component, String anEndPoint, String aUser, boolean positive, boolean forChildren, String altInfo) throws AuditSecurityException;

	public void logAuthenticationEvent(String component, String anEndPoint, boolean positive, String aUser) throws AuditSecurityException;

	public void logAuthorizationEvent(String component, String anEndPoint, String aUser, boolean positive, String aContext) throws AuditSecurityException;

	public void logDomainEvent(String component, String anEndPoint, int operation, String aUser, boolean positive, String altInfo) throws AuditSecurityException;

	public void logUserManagementEvent(String component, String anEndPoint, String aUser, int operation, boolean positive, String aNewUser) throws AuditSecurityException;

	/**
	 * Same as the overload above, with a context recorded alongside the user.
	 */
	public void logUserManagementEvent(String component, String anEndPoint, String aUser, String aContext, int operation, boolean positive, String aNewUser) throws AuditSecurityException;
}
