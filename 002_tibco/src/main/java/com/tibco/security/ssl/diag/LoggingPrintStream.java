/*
 * Turns an SLF4J logger into a PrintStream. Printed text collects in an in-memory buffer, and each
 * println or flush logs the buffered bytes as one debug message with the trailing line break
 * removed.
 */
package com.tibco.security.ssl.diag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;

class LoggingPrintStream extends PrintStream
{
  public LoggingPrintStream(Logger paramLogger)
  {
    super(new LoggerOutput(paramLogger), true);
  }

  /**
   * Prints without a line separator and then flushes, so each call logs one whole message that has
   * no newline at its end.
   */
  public void println(String paramString) {
    super.print(paramString);
    flush();
  }

  public void println(Object paramObject)
  {
    super.print(paramObject);
    flush();
  }

  public void println() {
    flush();
  }

  static class LoggerOutput extends ByteArrayOutputStream {
    private final Logger logger;

    public LoggerOutput(Logger paramLogger) {
      this.logger = paramLogger;
    }

    /**
     * An empty buffer logs nothing. The buffer is reset before logging, so the next message starts
     * empty. For example, bytes "ab\r\n" log "ab", while a lone "\n" leaves a length of zero and
     * nothing is logged.
     */
    public void flush() throws IOException {
      byte[] arrayOfByte = toByteArray();
      if (arrayOfByte.length <= 0) {
        return;
      }
      reset();

      // drop a trailing LF or CRLF before logging
      int i = arrayOfByte.length;
      if ((arrayOfByte[(arrayOfByte.length - 1)] == 10) && 
        (arrayOfByte.length > 1) && (arrayOfByte[(arrayOfByte.length - 2)] == 13)) {
        i = arrayOfByte.length - 2;
      }
      else if (arrayOfByte[(arrayOfByte.length - 1)] == 10) {
        i = arrayOfByte.length - 1;
      }
      if (i > 0) {
        String str = new String(arrayOfByte, 0, i);
        this.logger.debug(str);
      }
    }
  }
}
