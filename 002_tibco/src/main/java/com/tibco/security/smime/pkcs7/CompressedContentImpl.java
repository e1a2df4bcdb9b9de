/*
 * Builds and reads CMS compressed-data (id-ct-compressedData) content for S/MIME in two ways.
 * Content given through setContent with a MIME type, or through setDataHandler, is held in an IAIK
 * S/MIME CompressedContent that does its own zlib compression. getContentType, getContent,
 * getDataHandler and writeTo delegate to that object whenever it has a data handler. Otherwise the
 * no-argument constructor starts a ContentInfo SEQUENCE for setCompressedContent to fill, while
 * the stream constructor reads the outer SEQUENCE for parseCompressedContent to walk down to the
 * compressed octets, which getContent then inflates. getEncodedStream and writeEncoded emit either
 * the DER-encoded ContentInfo or, once contentStream is set, that stream's bytes as they are.
 */
package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.smime.CompressedContent;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.CompressionProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressedContentImpl implements CompressedContent, void_ {

    private static final Logger logger = LoggerFactory.getLogger(CompressedContent.class);

	/**
	 * Outer ContentInfo being built: component 0 is the content-type OID and component 1 the [0]
	 * content added by setCompressedContent. Only the no-argument constructor creates it, so it
	 * stays null after the stream constructor.
	 */
	private SEQUENCE contentInfo = null;

	// used for parsing
	private DerInputStream derInput = null;
	/**
	 * MIME Content-Type reported when no S/MIME content object with a data handler is held.
	 */
	private String contentType = null;
	
	/**
	 * Last stream handed to setCompressedContent.
	 */
	private InputStream compressedInput = null;

	public CompressedContentImpl() {
		contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
		// The true flag asks IAIK for an indefinite-length encoding of the SEQUENCE.
		contentInfo = new SEQUENCE(true);
		// The OID has to be added first so that setCompressedContent can place the content at
		// index 1.
		contentInfo.addComponent(new ObjectID("1.2.840.113549.1.9.16.1.9", "id-ct-compressedData", "ct"));
	}

	/**
	 * Reads only the outer SEQUENCE and leaves derInput inside it for parseCompressedContent. Any
	 * failure while reading is wrapped in AXSecurityException.
	 */
	public CompressedContentImpl(InputStream isin) throws AXSecurityException, IOException {
		contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
		try {
			derInput = new DerInputStream(isin);
			derInput = derInput.readSequence();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
	
		
	/**
	 * Once this exists and has a data handler, the public accessors and writeTo delegate to it
	 * instead of the ASN.1 fields.
	 */
	private iaik.smime.CompressedContent smimeContent;

	/**
	 * In-memory DataSource used by setContent; its content type is read from smimeContent each
	 * time it is asked, not stored.
	 */
	class ByteArrayDataSource implements DataSource {
		ByteArrayInputStream bytes = null;

		ByteArrayDataSource(byte[] bytes) {
			this.bytes = new ByteArrayInputStream(bytes);
		}

		public String getContentType() {
			return smimeContent.getContentType();
		}

		public InputStream getInputStream() throws IOException {
			if (bytes == null)
				return null;
			// Rewinds to the start (mark 0 by default), so every call returns the same stream
			// positioned to give the whole byte array again.
			bytes.reset();
			return bytes;
		}

		public String getName() {
			return "unnamed";
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException("unsupported");
		}
	}

	/**
	 * Read buffer used by compress when the input size is unknown.
	 */
	private static final int COMPRESSION_BUFFER_SIZE = 16 * 1024;

	/**
	 * Streams a zlib-wrapped deflate of is into os (nowrap is false, so the zlib header and
	 * trailer are written). A positive size picks the buffer through SignedDataUtil.bufferSize,
	 * e.g. 4,000,000 gives 16192. finish flushes the remaining deflate data without closing os,
	 * and end then frees the Deflater.
	 */
	private void compress(InputStream is, int size, OutputStream os) throws AXSecurityException {
		try {
			Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
			DeflaterOutputStream dos = new DeflaterOutputStream(os, d);
			int BUFFER_SIZE = COMPRESSION_BUFFER_SIZE;
			if (size > 0) BUFFER_SIZE = SignedDataUtil.bufferSize(size);
			byte[] buffer = new byte[BUFFER_SIZE];

			int count;
			while ((count = is.read(buffer)) != -1)
				dos.write(buffer, 0, count);

			dos.finish();
			d.end();
		} catch (IOException e) {
			throw new AXSecurityException("error in compression", e);
		}
	}

    // parsing
    protected InputStream contentStream = null;
	
    /**
     * Walks ContentInfo, then the explicit [0], then CompressedData (version INTEGER, an algorithm
     * SEQUENCE holding the zlib OID and optional NULLs, then EncapsulatedContentInfo with the
     * id-data OID and a [0] OCTET STRING). It leaves contentStream on those still-compressed
     * octets. It needs derInput from the stream constructor. It returns at once when contentStream
     * is already set, so it parses only once, and not at all after setContentStream.
     */
    protected void parseCompressedContent() throws AXSecurityException {
    	
         if (contentStream != null) return;

         // ContentType: must be the id-ct-compressedData object identifier
         try {
             ObjectID contentType = null;
             // 6 = OBJECT IDENTIFIER tag
             if (derInput.nextTag() != 6)
                 throw new AXSecurityException("");
             
             contentType = derInput.readObjectID();
             if (!contentType.getID().equals("1.2.840.113549.1.9.16.1.9")) {
               throw new AXSecurityException("Error: "+
            		 "expected content object ID " + "1.2.840.113549.1.9.16.1.9");
             }
         }
         catch(Exception e){
             // This also catches the empty-message throws above, so the caller sees this text with
             // the inner exception appended.
             throw new AXSecurityException(
                      "First field in CompressedContent ContentInfo should " +
                      "be an ObjectID" + e);
         }

         // get content
         DerInputStream encapsulatedContent = null;
         
         try {
        	 // Steps into the explicit [0] wrapper that holds the CompressedData.
        	 encapsulatedContent = derInput.readContextSpecific();
         }catch (Exception e) {
            throw new AXSecurityException(
                      "ContentInfo should contain an explicit CON_SPEC ASN.1 Object " + e);
         }

         DerInputStream compressedData = null;
         try {
             int tag = encapsulatedContent.nextTag();
             // 16 = SEQUENCE tag
             if (tag != 16) {
               throw new AXSecurityException("");
             }
             compressedData = encapsulatedContent.readSequence();
         }
         catch(Exception e) {
           throw new AXSecurityException(
                     "CON_SPEC ASN.1 Object should contain a SEQUENCE of CompressedData " + e);
         }
         try {
           // 2 = INTEGER tag (version)
           if (compressedData.nextTag() != 2) 
             throw new AXSecurityException("");
       
           // The version is read only to move past it; any value is accepted.
           compressedData.readInteger().intValue();  
       	   if (compressedData.nextTag() != 16) {
             throw new AXSecurityException("");
           }
       	   // encapsulatedContent now means the algorithm identifier SEQUENCE, while compressedData
       	   // stays positioned after it, ready for the content.
       	   encapsulatedContent = compressedData.readSequence();
        	 }
         catch(Exception e) {
           throw new AXSecurityException("CompressedData CompressionAlgorithmIdentifier should be a SEQUENCE ASN.1 Object" + e);
         }
   
         try {
           if (encapsulatedContent.nextTag() != 6) {
             throw new AXSecurityException("");
           }
       	   ObjectID contentType = encapsulatedContent.readObjectID();
           // The zlib compression OID is the only algorithm accepted.
           if (!contentType.getID().equals("1.2.840.113549.1.9.16.3.8")) {
             throw new AXSecurityException("Only ZLIB Compression Algorithm is supported at this time ");
           }
           // skip NULL parameters (5 = NULL tag)
           int nextTag = encapsulatedContent.nextTag();
           while (nextTag == 5) {
  					encapsulatedContent.readNull();
  					nextTag = encapsulatedContent.nextTag();
           }
         }
         catch(Exception e) {
        	logger.error(e.toString(), e);
           	throw new AXSecurityException("CompressionAlgorithmIdentifier Object Identifier is missing " + e);
         }

      	 // get content
      	 DerInputStream contentInfo = null;
      	 
         try {
        	// Back on compressedData, the next element must be the EncapsulatedContentInfo
        	// SEQUENCE.
        	int tag = compressedData.nextTag();
        	if (tag != 16)  
                throw new AXSecurityException(" Expected Sequence,  but got " + tag);
   
        	contentInfo = compressedData.readConstructed();
         }catch (Exception e) {
        	logger.error(e.toString(), e);
            throw new AXSecurityException(
                      "EncapsulatedContentInfo ASN.1 Object should have 2 fields " + e);
         }
         try {
        	ObjectID eContentType = contentInfo.readObjectID();
            // Only the id-data inner content type is accepted.
            if (!eContentType.getID().equals("1.2.840.113549.1.7.1")) {
                throw new AXSecurityException("expected compressed ContentType to have 1.2.840.113549.1.7.1 Object Identifier");
            }
         }catch (Exception e) {
             throw new AXSecurityException(
                       "EncapsulatedContentInfo ASN.1 Object should have a Object Identifier field " + e);
         }
   
         DerInputStream eContent = null;
   
         try {
        	eContent = contentInfo.readContextSpecific();
         }catch (Exception e) {
        	logger.error(e.toString(), e);
            throw new AXSecurityException(
                      "eContent[0] should contain an explicit CON_SPEC ASN.1 Object " + e);
         }
         try {
        	// The octets are kept compressed here; getContent is what wraps them in an
        	// InflaterInputStream.
        	this.contentStream = eContent.readOctetString();
         }catch (Exception e) {
        	logger.error(e.toString(), e);
            throw new AXSecurityException(
                      "eContent[0] should be an OCTET_STRING ASN.1 Object " + e);
         }
	}

	public String getContentType() {
		if (hasSmimeContent())
			return smimeContent.getContentType();
		return this.contentType;
	}

	public void setContent(InputStream in, OutputStream out) throws AXSecurityException {
		// Compresses straight from in to out with no ASN.1 wrapping; size -1 selects the default
		// 16 KB buffer.
		compress(in, -1, out);
	}

	/**
	 * Reads all of in into memory and closes it, wraps the bytes in a DataHandler, and passes it
	 * to setDataHandler. After this the S/MIME object handles compression and encoding. Any
	 * failure is logged and rethrown with its message.
	 */
	public void setContent(InputStream in, String contentType, 
		String encoding) throws AXSecurityException {
		try {
			byte[] buf = new byte[2048];
			BufferedInputStream bis = new BufferedInputStream(in);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);

			int count;
			while ((count = bis.read(buf)) != -1)
				bos.write(buf, 0, count);

			bis.close();
			bos.close();

			ByteArrayDataSource bads = new ByteArrayDataSource(baos.toByteArray());
			DataHandler dh = new DataHandler(bads);
			
			setDataHandler(dh, contentType, encoding);

		} catch (Exception e) {
			logger.error(e.toString(), e);
			throw new AXSecurityException("Error during building content: " + e.getMessage());
		}
	}

	/**
	 * Replaces an existing [0] component, so repeated calls keep exactly two components. It relies
	 * on contentInfo from the no-argument constructor. The false flag makes the [0] tag explicit.
	 */
	public void setCompressedContent(InputStream is) throws AXSecurityException {
		this.compressedInput = is;
		if (contentInfo.countComponents() == 2) contentInfo.removeComponent(1);
		CompressedDataSequence compressedData = new CompressedDataSequence();
		compressedData.setContent(this.compressedInput);
		contentInfo.addComponent(new CON_SPEC(0, compressedData.toASN1Object(), false),1);
	}

	/**
	 * Does nothing when no S/MIME content object has been created yet.
	 */
	public void setContentHeaders(Header[] headers) throws AXSecurityException {
		try {
			if (smimeContent != null) smimeContent.setContentContentHeaders(headers);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			throw new AXSecurityException("Error when setting MIME headers on the content: "+e.getMessage());
		}
	}

	/**
	 * With S/MIME content this returns its content stream. Otherwise it parses when needed and
	 * returns a stream that inflates contentStream, so a stream set through setContentStream is
	 * inflated directly.
	 */
	public Object getContent() throws AXSecurityException {
		// unpack all encapsulation layers, invoke compressed stream...
		try {
			if (hasSmimeContent())
				return smimeContent.getContentInputStream();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		InputStream in = null;
		parseCompressedContent();
		in = new InflaterInputStream(contentStream);
		return in;
	}


	/**
	 * True for any CompressedContent implementation, not only this class.
	 */
	public static boolean isCompressedContent(Object object) {
		return object instanceof CompressedContent;
	}

	public DataHandler getDataHandler() throws AXSecurityException {
		try {
			if (hasSmimeContent())
			return smimeContent.getDataHandler();
			// The resulting DataSource serves the encoded form from getEncodedStream, not
			// decompressed content.
			return new DataHandler(new ContentDataSource(this));
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
	
	/**
	 * Adapts the owner's encoded output to a DataSource. The content type is captured once at
	 * construction, and each getInputStream call goes back to owner.getEncodedStream.
	 */
	class ContentDataSource implements DataSource {
		String contentType;
		CompressedContentImpl owner;
        public ContentDataSource(CompressedContentImpl owner) {
        	this.owner = owner;
            this.contentType = owner.getContentType();
        }
		public String getContentType() {
			return contentType;
		}
		
		public InputStream getInputStream() throws IOException {
			try {
				return owner.getEncodedStream();
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		
		public String getName() {
			return "unnamed";
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException("unsupported");
		}
	}
	
	/**
	 * Creates the S/MIME object on first use. It then sets a single Content-Type header and the
	 * transfer encoding only when these are non-null, attaches the handler and selects zlib. With
	 * a non-null handler, hasSmimeContent becomes true, so later calls delegate.
	 */
	public void setDataHandler(DataHandler dataHandler, String contentType, String encoding) throws AXSecurityException {
		try {			
			if (smimeContent == null) smimeContent = new iaik.smime.CompressedContent();
			if (contentType != null)
				smimeContent.setContentContentHeaders(new Header[]{new Header("Content-Type", contentType)});
			if (encoding != null)
				smimeContent.setContentContentTransferEncoding(encoding);
			smimeContent.setDataHandler(dataHandler);
			smimeContent.setCompressionAlgorithm(CompressionProvider.zlib_compress);
		} catch (Exception e) {
			throw new AXSecurityException(e);
        }
	}
	
	/**
	 * When contentStream is set it is copied in 2 KB chunks and so consumed; otherwise contentInfo
	 * is DER-encoded.
	 */
	private void writeEncoded(OutputStream out) throws IOException {
        if (this.contentStream == null) {
			DerCoder.encodeTo(contentInfo, out);
        } else {
			byte[] b = new byte[2048];
			for (int n; (n = this.contentStream.read(b)) != -1; )
				out.write(b, 0, n);
        }
	}
	
	/**
	 * Encodes contentInfo into memory when there is no contentStream; otherwise it returns
	 * contentStream itself, which a reader consumes.
	 */
	public InputStream getEncodedStream() throws IOException {
        if (this.contentStream ==null) {
			ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
			DerCoder.encodeTo(contentInfo, encodedBytes);
        	return new ByteArrayInputStream(encodedBytes.toByteArray());
        }else return contentStream;
	}
	
	/**
	 * Setting this makes parseCompressedContent skip parsing and makes the encoded output become
	 * this stream.
	 */
	public void setContentStream(InputStream in) throws IOException {
		contentStream = in;
	}
	
	public void writeTo(OutputStream os) throws IOException {
    	try {
			if (hasSmimeContent())
				smimeContent.writeTo(os);
			else writeEncoded(os);
		} catch (Exception e) {
			// Every failure, including an IOException, becomes a new IOException that keeps only
			// the message.
			IOException ioe = new IOException("Error during encoding: " + e.getMessage());
			throw ioe;
		}
	}
	
    
	/**
	 * False when there is no S/MIME object, when it has no data handler, or when asking for the
	 * handler throws.
	 */
	private boolean hasSmimeContent() {
		try {
			if (smimeContent == null || smimeContent.getDataHandler() == null)
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
