package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.pkcs7.CompressedContentImpl;

import iaik.smime.encrypted_content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content handler for compressed S/MIME data.
 * 
 * @see javax.activation.DataContentHandler
 * @see javax.activation.CommandMap
 * 
 */
public class compressed_data_entrust extends encrypted_content {

	private static final Logger logger = LoggerFactory.getLogger(compressed_data_entrust.class);

	/**
	 * One flavor instance is shared by all handler instances; getTransferData matches requests
	 * only against it.
	 */
	private static ActivationDataFlavor dataFlavor = new ActivationDataFlavor(String.class, "application/pkcs7-mime",
			"Compression");

	protected ActivationDataFlavor getDF() {
		return dataFlavor;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { getDF() };
	}

	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
		if (getDF().equals(df)) {
			return getContent(ds);
		}
		// Requests for any flavor other than the shared one yield null rather than an exception.
		return null; // no other conversions supported
	}

	/**
	 * Returns compressed content for "compressed-data" sources and defers to
	 * the superclass for any other content type. Returns null on failure.
	 */
	@Override
	public Object getContent(DataSource ds) {
		try {
			// Content types are matched case-insensitively by substring; only "compressed-data"
			// ones are parsed here.
			if (ds.getContentType().toLowerCase().indexOf("compressed-data") < 0) {
				return super.getContent(ds);
			} else
				return new CompressedContentImpl(ds.getInputStream());
		} catch (AXSecurityException axse) {
			Throwable cause = axse.getCause();
			// Input that is not an ASN.1 sequence yields no content without logging.
			if (cause instanceof IOException && "Next ASN.1 object is no SEQUENCE!".equals(cause.getMessage())) {
				return null;
			}
			logger.error(axse.toString(), axse);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	/**
	 * Writes compressed content or raw bytes directly to the stream; any other
	 * object is handed to the superclass.
	 */
	@Override
	public void writeTo(Object data, String mimeType, OutputStream out) throws IOException {
		// Byte arrays are written as is with no flush; compressed content is flushed after
		// writing.
		if (data instanceof CompressedContent || data instanceof byte[]) {
			if (data instanceof byte[]) {
				out.write((byte[]) data);
			} else {
				((CompressedContent) data).writeTo(out);
				out.flush();
			}
		} else {
			super.writeTo(data, mimeType, out);
		}
	}
}
