/*
 * Base for loggers that fan each event out to a set of writers. Writers are held by name, and each
 * name maps to one writer. append sends an event to every writer in turn.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LoggingEvent;
import com.tibco.security.audit.client.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

abstract class AbstractLogger implements Logger {
	
	protected String loggerName;
	
	protected ResourceBundle resourceBundle;
	
	/**
	 * Subclasses must assign this map before any writer is added or any event is appended.
	 * DefaultLogger does so in its constructor.
	 */
	protected Hashtable<String, LogWriter> logWriters;

	protected AbstractLogger(String loggerName) {
		this.loggerName = loggerName;
	}

	public Enumeration<LogWriter> getAllWriters() {
		return this.logWriters.elements();
	}

	/**
	 * Adding a writer whose name is already present replaces the old one only when the two are not
	 * equal. An equal writer leaves the map unchanged.
	 */
	public synchronized void addLogWriter(LogWriter writer) throws AuditSecurityException {
		LogWriter matching = (LogWriter) logWriters.get(writer.getName());
		if (matching == null) {
			this.logWriters.put(writer.getName(), writer);
		} else if (matching != null && !matching.equals(writer)) {
			this.logWriters.remove(matching.getName());
			this.logWriters.put(writer.getName(), writer);
		}

	}

	/**
	 * With no writers, this prints a warning and the event is dropped. If one writer throws, the
	 * exception propagates and the writers after it never see the event.
	 */
	protected void append(LoggingEvent loggingEvent) throws AuditSecurityException {
		Enumeration<LogWriter> logWriterList = this.getAllWriters();
		if(!logWriterList.hasMoreElements()){
			System.err.println("No Writers have been added for Audit Log");
		}
		while (logWriterList.hasMoreElements()) {
			 logWriterList.nextElement().doAppend(loggingEvent);
		 }
	}
	
	
}
