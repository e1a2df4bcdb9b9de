/*
 * Builds a PrintStream that sends text to the given class's SLF4J logger at debug level, or
 * returns null when debug logging is off.
 */
package com.tibco.security.ssl.diag;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogStreams {

	public static PrintStream createLoggingStream(Class clazz)
	{
		Logger logger = LoggerFactory.getLogger(clazz);
		PrintStream stream = null;
		if(logger.isDebugEnabled()) {
			stream = new LoggerPrintStream(logger);
		}
		
		return stream;
	}
}
