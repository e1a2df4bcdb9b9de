/*
 * Immutable audit record. Each constructor fills the fields from the caller's arguments, adds a
 * US-locale full date-time stamp, and records the creating thread's name. The loggers then pass
 * the record unchanged to every registered writer. The four constructors differ in which entity
 * and resource fields they fill. One constructor also uses the operation code to decide where its
 * two entity names are stored. Fields a constructor does not set stay null or false, so writers
 * must accept nulls.
 */
package com.tibco.security.audit;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log entry object which holds all relevant data relating to an entry to be sent
 * to the appropriate LogWriters
 */

public class LoggingEvent {
	/**
	 * Set once, when the class is loaded, and shared by all events. It is not changed later.
	 */
	private static long startTime = System.currentTimeMillis();

	private String appId;
	private String category;
	private int operation;
	private String executingUser;
	private String newIDEntityName;
	private String existingIDEntityName;
	private String appMessage;
	private String operationResource;
	private boolean operationFlag;
	private boolean operationStatus;
	private String timeStamp;
	private String threadName;

	public static long getStartTime() throws AuditSecurityException {
		return startTime;
	}

	public String getThreadName() throws AuditSecurityException {
		return threadName;
	}

	public String getM_existingIDEntityName()
	{
		return existingIDEntityName;
	}
	
	public String getM_newIDEntityName()
	{
		return newIDEntityName;
	}
	
	public boolean isM_operationFlag()
	{
		return operationFlag;
	}

	public String getM_appId()
	{
		return appId;
	}
	
	public String getM_appMessage(){
		return appMessage;
	}
	
	public String getM_category()
	{
		return category;
	}
	
	public String getM_executingUser()
	{
		return executingUser;
	}
	
	public int getM_operation()
	{
		return operation;
	}
	
	public String getM_operationResoource()
	{
		return operationResource;
	}
	
	public boolean isM_operationStatus()
	{
		return operationStatus;
	}
	
	public String getM_threadName()
	{
		return threadName;
	}
	
	public String getM_timeStamp()
	{
		return timeStamp;
	}


	/**
	 * Used for events with a single resource, such as authentication (code 21) and authorization
	 * (code 22). The entity names stay null and the flag stays false.
	 */
	public LoggingEvent(String tmpAppId, String tmpCategory, String tmpExecutingUser, int tmpOperation, String tmpOperationResource, boolean isOperationSuccessful, String tmpAppMessage) throws AuditSecurityException {
		appId = tmpAppId;
		category = tmpCategory;
		operationResource = tmpOperationResource;
		executingUser = tmpExecutingUser;
		operation = tmpOperation;
		appMessage = tmpAppMessage;
		operationStatus = isOperationSuccessful;
		
		// A new formatter is built on each call, so no DateFormat instance is shared between
		// threads. Locale.US keeps the wording the same on every host.
		timeStamp = DateFormat.getDateTimeInstance(DateFormat.FULL,
					DateFormat.FULL, Locale.US).format(new Date());
		threadName = Thread.currentThread().getName();
	}

	/**
	 * Used for events that concern a single new entity. Both existingIDEntityName and
	 * operationResource stay null.
	 */
	public LoggingEvent(String tmpAppId, String tmpCategory, String tmpExecutingUser, String tmpNewIDEntityName, int tmpOperation, boolean isOperationSuccessful, String tmpAppMessage) throws AuditSecurityException {
		appId = tmpAppId;
		category = tmpCategory;
		executingUser = tmpExecutingUser;
		newIDEntityName = tmpNewIDEntityName;
		operation = tmpOperation;
		appMessage = tmpAppMessage;
		operationStatus = isOperationSuccessful;
		
		timeStamp = DateFormat.getDateTimeInstance(DateFormat.FULL,
					DateFormat.FULL, Locale.US).format(new Date());
		threadName = Thread.currentThread().getName();
	}

	/**
	 * The stored fields depend on the operation code. For codes 3–7, 9 and 25–29, both names are
	 * kept as given. For codes 10, 11, 23, 24, 30 and 31, the existing name goes into
	 * newIDEntityName and the new name becomes operationResource, while existingIDEntityName stays
	 * null. Any other code keeps neither name.
	 */
	public LoggingEvent(String tmpAppId, String tmpCategory, String tmpExecutingUser, String tmpExistingIDEntityName, String tmpNewIDEntityName, int tmpOperation, boolean isOperationSuccessful, String tmpAppMessage) throws AuditSecurityException {

		appId = tmpAppId;
		category = tmpCategory;
		executingUser = tmpExecutingUser;
		operation = tmpOperation;
		newIDEntityName = null;
		appMessage = tmpAppMessage;
		operationStatus = isOperationSuccessful;

		// Operation codes decide how the two entity names are stored
		switch (operation) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				newIDEntityName = tmpNewIDEntityName;
				existingIDEntityName = tmpExistingIDEntityName;

				break;			
				
			case 10:
			case 11:
			case 23:
			case 24:
			case 30:
			case 31:
				newIDEntityName = tmpExistingIDEntityName;
				operationResource = tmpNewIDEntityName;
				break;
			default:
		}
		
		timeStamp = DateFormat.getDateTimeInstance(DateFormat.FULL,
					DateFormat.FULL, Locale.US).format(new Date());
		threadName = Thread.currentThread().getName();
	}

	/**
	 * The only constructor that sets operationFlag. Callers use it for allow/deny ACL events with
	 * code 32.
	 */
	public LoggingEvent(String tmpAppId, String tmpCategory, String tmpExecutingUser, String tmpOperationResource, int tmpOperation, boolean isOperationSuccessful, boolean flag, String tmpAppMessage) throws AuditSecurityException {
		appId = tmpAppId;
		category = tmpCategory;
		executingUser = tmpExecutingUser;
		newIDEntityName = null;
		operation = tmpOperation;
		appMessage = tmpAppMessage;
		operationStatus = isOperationSuccessful;
		operationFlag = flag;
		operationResource = tmpOperationResource;
		
		timeStamp = DateFormat.getDateTimeInstance(DateFormat.FULL,
					DateFormat.FULL, Locale.US).format(new Date());
		threadName = Thread.currentThread().getName();
	}

	
	
}
