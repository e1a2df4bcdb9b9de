package com.tibco.security.audit.client.impl;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.LogWriter;
import com.tibco.security.audit.LogWriterFactory;
import com.tibco.security.audit.LoggingEvent;

/**
 * LogWriter implementation that wraps the real log writer. The real log writer and
 * the log manager are looked up by reflection, so this class can be loaded without
 * the log manager class being present.
 */
public class SimpleAuditLogWriter implements LogWriter {
    String writerName = null;
    boolean initialized = false;
    com.tibco.security.audit.LogWriter delegate = null;

    /**
     * Asks the log manager, via reflection, whether the log server is initialized.
     * Returns false if the log manager cannot be reached.
     */
    public static boolean isLogServerInitialized() {
    	boolean ret = false;
    	try {
    		// Any failure, whether the class is missing, the method is absent, invoke throws or
    		// the result is null, is swallowed and leaves ret false.
    		Class<?> clazz = Class.forName("com.tibco.administrator.audit.server.AuditLogManager");
    		java.lang.reflect.Method method = clazz.getMethod("isLogServerInitialized", (Class[]) null);
    		ret = (Boolean) method.invoke(null, (Object[]) null);
    	}
    	catch (Exception e) {
    	}
        return ret;
    }
	
	public SimpleAuditLogWriter(String name) {
		writerName = name;
	}

	public void init() throws AuditSecurityException {
    	try {
    		// Repeated init() calls are no-ops once a delegate exists; a failed attempt leaves
    		// initialized false so it can be retried.
    		if (!initialized) {
    			Class<?> clazz = Class.forName("com.tibco.administrator.audit.server.AuditLogManager");
    			java.lang.reflect.Method method = clazz.getMethod("getDefaultLogWriterFactory", (Class[]) null);
    			LogWriterFactory factory = (LogWriterFactory) method.invoke(null, (Object[]) null);
    			// The delegate always uses the writer name "Default", whatever name this wrapper
    			// was constructed with.
    			delegate = factory.createWriter("Default");
    			initialized = true;
    		}
    	}
    	catch (Exception e) {
    		// Every reflection or factory failure, including a null factory, is wrapped in
    		// AuditSecurityException.
    		throw new AuditSecurityException(e);
    	}
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.security.audit.LogWriter#close()
	 */
	@Override
	public void close() {
		
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.LogWriter#doAppend(com.tibco.security.audit.LoggingEvent)
	 */
	@Override
	public void doAppend(LoggingEvent event) throws AuditSecurityException {
    	try {
    		// Appending before a successful init() is refused rather than hitting a null delegate.
    		if (!initialized)
    			throw new AuditSecurityException("Not Initialized");
    		delegate.doAppend(event);
    	}
    	catch (Exception e) {
    		// The "Not Initialized" exception is caught here too, so callers receive it wrapped
    		// inside another AuditSecurityException.
    		throw new AuditSecurityException(e);
    	}
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.audit.LogWriter#getName()
	 */
	@Override
	public String getName() {
		return writerName;
	}

}
