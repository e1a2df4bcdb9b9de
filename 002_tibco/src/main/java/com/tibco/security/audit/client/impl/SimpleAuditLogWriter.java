/*
 * Client-side writer that forwards each event to a writer obtained reflectively from a server-side
 * audit manager class. init must succeed before doAppend is called, otherwise every append fails.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LogWriterFactory;
import com.tibco.security.audit.LoggingEvent;

import java.lang.reflect.Method;

public class SimpleAuditLogWriter implements LogWriter{

	String name = null;
	
	boolean initialized = false;
	LogWriter logWriter = null;
	
	/**
	 * Looks up and invokes a static method by reflection. Any failure, such as the class being
	 * absent, makes this return false instead of throwing.
	 */
	public static boolean isLogServerInitialized() {
		boolean isLogServerInitialized = false;
		try {
			Class<?> f = Class.forName("com.tibco.administrator.audit.server.AuditLogManager");
			Method m;
			m = f.getMethod ("isLogServerInitialized",null);
			isLogServerInitialized = (Boolean)m.invoke(null,null);
		 } catch (Exception e) {

		};
		return isLogServerInitialized;
	}
	
	public SimpleAuditLogWriter(String name) {
		super();
		this.name = name;
	}
	
	/**
	 * After the first success, later calls do nothing. Every reflective or factory failure is
	 * wrapped in AuditSecurityException.
	 */
	public void init() throws AuditSecurityException {
		try {
			if (!initialized) {
				Class<?> f = Class.forName("com.tibco.administrator.audit.server.AuditLogManager");
			    Method m;
				m = f.getMethod ("getDefaultLogWriterFactory",null);
			    LogWriterFactory factory = (LogWriterFactory)m.invoke(null,null);
				logWriter = factory.createWriter("Default");
				initialized = true;
			}
		} catch (Exception e) {
			throw new AuditSecurityException(e);
		};
		
	}
	
	public void close() {
		
		
	}

	/**
	 * Both the "Not Initialized" error and any failure from the wrapped writer reach the caller as
	 * an AuditSecurityException wrapping the original exception.
	 */
	public void doAppend(LoggingEvent event) throws AuditSecurityException {
		try {
			if (!initialized) {
				throw new AuditSecurityException("Not Initialized");
			}
			logWriter.doAppend(event);
		} catch (Exception e) {
			throw new AuditSecurityException(e);
		};
		
	}

	public String getName() {
		return name;
	}

}
