/*
 * Returns a PrintStream that sends printed lines to the class's SLF4J logger at debug level, or
 * null when debug logging is off.
 */
package com.tibco.security.ssl.diag;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerStreams
{
  public static PrintStream debugStream(Class paramClass)
  {
    Logger localLogger = LoggerFactory.getLogger(paramClass);
    return localLogger.isDebugEnabled() ? new LoggingPrintStream(localLogger) : null;
  }
}
