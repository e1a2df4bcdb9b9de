/*
 * Keeps loggers by name and creates a DefaultLogger the first time a name is requested. Later
 * requests for that name return the same instance.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.client.Logger;
import com.tibco.security.audit.client.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;

public class LoggerFactoryImpl implements LoggerFactory {

	// Contains current loggers
	protected Hashtable<String, Logger> m_currentLoggers = new Hashtable<String, Logger>();
	
	public LoggerFactoryImpl(){
		
	}
	
	public Iterator<Logger> getCurrentLoggers() {
		return m_currentLoggers.values().iterator();
	}

	public Logger getLogger(String loggerName) {
		return (Logger) m_currentLoggers.get(loggerName);

	}

	/**
	 * A second call with the same name returns the cached logger rather than a new one.
	 */
	public Logger createSimpleLogger(String name) {
		Logger m_logger = this.getLogger(name);
		if (m_logger == null) {
			m_logger = new DefaultLogger(name);
			m_currentLoggers.put(name, m_logger);
		}
		return m_logger;
	}
	
	

}
