package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.pkcs7.class_;

import iaik.smime.encrypted_content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data content handler for compressed objects.
 * <p>Content of type application/pkcs7-mime that is compressed-data is
 * read as CompressedContent; other content is handled by the superclass.
 */

public class compressed_data_entrust extends encrypted_content {

	/**
	 * Failures are logged here and getContent returns null instead of throwing.
	 */
	private static final Logger logger = LoggerFactory.getLogger(compressed_data_entrust.class);
	/** the data flavor for compressed data */
	private static ActivationDataFlavor dataFlavor = 
		new ActivationDataFlavor(String.class, "application/pkcs7-mime", "Compression");
	
	/**
	 * Subclasses can override this to offer another flavor; both getTransferDataFlavors and
	 * getTransferData rely on it.
	 */
	protected ActivationDataFlavor getDF() {
		return dataFlavor;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]
					{ getDF() };
	}

	public Object getTransferData(DataFlavor df, DataSource ds)
		throws IOException {
		// Any flavor other than getDF() yields null rather than an exception.
		if (getDF().equals(df)) 
			return getContent(ds);
		else
			return null;
	}

	/**
	 * read the Content of the data source; returns null on failure
	 * 
	 */
	public Object getContent(DataSource ds) {
		try {
			String ctype = ds.getContentType();
			// Case-insensitive substring test; any content type mentioning compressed-data,
			// whatever its smime-type parameter, goes to class_; a null type throws and is logged.
			if(ctype.toLowerCase().indexOf("compressed-data") >= 0) {
				return new class_(ds.getInputStream());
			}
			else {
				return super.getContent(ds);
			}
		} catch (AXSecurityException ex) {
			Throwable cause = ex.getCause();
			// This specific parse error is treated as not-compressed input and returns null
			// without logging.
			if((cause instanceof IOException)
					&& "Next ASN.1 object is no SEQUENCE!"
							.equals(cause.getMessage()))
				return null;
			logger.error(ex.toString(), ex );
		} catch (Exception ex) {
			logger.error(ex.toString(), ex );
		}
		return null;
	}
	
	/**
	 * write the contained data to the output stream.
	 * 
	 */
    public void writeTo(Object content, String mimeType, OutputStream os)
    	throws IOException {
    	// Raw bytes are written as given; CompressedContent serializes itself; anything else goes
    	// to the encrypted-content handler.
    	if ((content instanceof CompressedContent)
    			||
    		(content instanceof byte[])) {
    		if(content instanceof byte[])
    			os.write((byte[])content);
    		else {
    			((CompressedContent)content).writeTo(os);
    			// Flushed only on the CompressedContent path; the byte array path leaves flushing
    			// to the caller.
    			os.flush();
    		}
    	}
    	else 		
    		super.writeTo(content, mimeType, os);
    }
}
