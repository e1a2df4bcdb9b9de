package com.tibco.security.audit.client;

/**
 * Creates Loggers by name.
 */
public interface LoggerFactory {

	/**
	 * Unlike the Logger methods it returns, this declares no checked exception.
	 */
	public Logger createSimpleLogger(String name);
}
