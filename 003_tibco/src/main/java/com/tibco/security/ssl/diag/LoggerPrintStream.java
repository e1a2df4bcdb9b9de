/*
 * Lets PrintStream text reach an SLF4J logger as debug entries. Text collects in a byte buffer,
 * and each flush turns whatever has been buffered into one log message with its trailing line
 * break removed. The println overrides print without a line separator and then flush, so each
 * println call normally yields one entry.
 */
package com.tibco.security.ssl.diag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * LoggerPrintStream wraps an SLF4J logger as a PrintStream.
 * 
 */
class LoggerPrintStream extends PrintStream {

	public LoggerPrintStream(Logger logger) {
		super(new LoggerOutputStream(logger),true);  // autoflush=true
	}

	@Override
	public void println(String x) {
		super.print(x);
		flush();
	}

	@Override
	public void println(Object x) {
		super.print(x);
		flush();
	}

	@Override
	public void println() {
		flush();
	}

	static class LoggerOutputStream
	extends ByteArrayOutputStream {
		
		private final Logger logger;

		public LoggerOutputStream(Logger logger)	{
			this.logger = logger;
		}
		
		@Override
		public void flush()
		throws IOException {
			// Example: a buffer holding "abc\r\n" (5 bytes) gives len 3 and logs "abc", while a
			// lone "\n" gives len 0 and logs nothing. The buffer is reset before logging so that
			// the next message starts empty.
			byte[] bytes = toByteArray();
			if (bytes.length > 0) {
				reset();
				int len;
				// Skip terminating 'new line'.
				if (bytes[bytes.length -1] == '\n') {
					if (bytes.length > 1 && bytes[bytes.length -2] == '\r') {
						len = bytes.length -2;
					} else {
						len = bytes.length -1;
					}
				} else {
					len = bytes.length;
				}
				if (len > 0) {
					String s = new String(bytes, 0, len);
					this.logger.debug(s);
				}
			}
		}
	}

}
