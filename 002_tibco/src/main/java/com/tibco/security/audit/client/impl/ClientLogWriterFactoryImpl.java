/*
 * Caches log writers by id for the client side. createClientWriter builds and initializes a
 * SimpleAuditLogWriter on the first request for an id and returns the cached one afterwards.
 * createWriter is not supported here, and there is no log file path.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LogWriterFactory;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Concrete LogWriterFactory implementation for use in the client environment.
 */
public class ClientLogWriterFactoryImpl implements LogWriterFactory {

	// Contains current writers
	protected Hashtable<String, LogWriter> m_currentWriters = new Hashtable<String, LogWriter>();

	public Iterator<LogWriter> getCurrentWriters() {
		return m_currentWriters.values().iterator();
	}

	public LogWriter getWriter(String writerId) {
		return (LogWriter) m_currentWriters.get(writerId);

	}

	/**
	 * init runs before the writer is cached. If init throws, nothing is stored, and a later call
	 * with the same id tries again.
	 */
	public LogWriter createClientWriter(String writerId) throws AuditSecurityException {
		LogWriter m_writer = this.getWriter(writerId);
		if (m_writer == null) {
			m_writer = new SimpleAuditLogWriter(writerId);
			((SimpleAuditLogWriter) m_writer).init();
			m_currentWriters.put(writerId, m_writer);
		}
		return m_writer;
	}

	/**
	 * Always throws; client code must use createClientWriter.
	 */
	public LogWriter createWriter(String writerId) throws AuditSecurityException {
		throw new AuditSecurityException("Not Supported");
	}

	public String getLogFilePath() {
		return null;

	}


}
