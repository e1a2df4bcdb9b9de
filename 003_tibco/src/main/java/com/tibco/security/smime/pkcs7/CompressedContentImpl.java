/*
 * Builds, reads and writes CMS compressed-data (zlib) content for S/MIME along two paths. On the
 * built-in path, the no-argument constructor starts a ContentInfo SEQUENCE holding the
 * compressed-data OID, setCompressedContent adds a [0] CompressedDataStructure, and
 * getEncodedStream or writeTo DER-encode the result. The stream constructor instead reads a DER
 * SEQUENCE, which parseContent walks down to the OCTET STRING that getContent inflates. On the
 * delegate path, setContent with headers or setDataHandler creates an
 * iaik.smime.CompressedContent; once that delegate has a data handler, getContentType, getContent,
 * getDataHandler and writeTo go to it instead. A stream given to setContentStream takes precedence
 * over contentInfo when encoding and stops parseContent from parsing.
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

/**
 * An S/MIME body part representing compressed data.
 * If input data is not previously compressed, the setContent methods may be used to supply input data.
 * The getEncodedStream method allows the retrieval
 * of a PKCS#7 object content-type = id-ct-compressedData
 *
 */
public class CompressedContentImpl implements CompressedContent, CompressionConstants
{
    private static final Logger log = LoggerFactory.getLogger(CompressedContent.class);
    /**
     * Outgoing ContentInfo: component 0 is the compressed-data OID and component 1 is the [0]
     * CompressedData added by setCompressedContent; only the no-argument constructor creates it.
     */
    private SEQUENCE contentInfo = null;
    /**
     * Positioned inside the outer SEQUENCE by the stream constructor; parseContent consumes it one
     * field at a time.
     */
    private DerInputStream derInput = null;
    private String contentType = null;
    /**
     * Raw stream last passed to setCompressedContent; its bytes are read through the
     * CompressedDataStructure built from it.
     */
    private InputStream encapsulatedStream = null;
    /**
     * Holds either the OCTET STRING found by parseContent or a stream given to setContentStream;
     * once it is non-null, parseContent does nothing and encoding writes this stream's bytes
     * instead of contentInfo.
     */
    protected InputStream encodedContent = null;
    /**
     * Created lazily by setDataHandler and used only after hasDelegate sees a data handler on it.
     */
    private iaik.smime.CompressedContent delegate;

    /**
     * DataSource over the built-in encoding, returned by getDataHandler when there is no delegate;
     * each getInputStream call goes through getEncodedStream again.
     */
    class ContentDataSource implements DataSource
    {
        String mimeType;
        CompressedContentImpl owner;

        public ContentDataSource(CompressedContentImpl owner) {
            this.owner = owner;
            // The content type is captured once here, so later changes to the delegate do not
            // change what this source reports.
            mimeType = owner.getContentType();
        }

        public String getContentType() {
            return mimeType;
        }
        public InputStream getInputStream() throws IOException {
            try    {
                return owner.getEncodedStream();
            } catch(Exception e) {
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
     * DataSource over the bytes buffered by setContent(InputStream, String, String); it is handed
     * to the delegate as its data.
     */
    class BufferedDataSource implements DataSource
    {
        ByteArrayInputStream buffer = null;
        BufferedDataSource(byte[] buf) {
            buffer = new ByteArrayInputStream(buf);
        }

        public String getContentType() {
            // Reports the delegate's content type rather than one of its own.
            return delegate.getContentType();
        }
        public InputStream getInputStream() throws IOException {
            if(buffer == null)
                return null;
            // A ByteArrayInputStream's mark starts at position 0, so reset rewinds to the start
            // and every caller reads the whole buffer; all callers share this one stream object.
            buffer.reset();
            return buffer;
        }
        public String getName() {
            return "unnamed";
        }
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("unsupported");
        }
    }

    /**
     * Creates a new {@code CompressedContent} object.
     */
    public CompressedContentImpl() {
        // Starts the ContentInfo with only the content-type OID; setCompressedContent has to add
        // the content before encoding gives a full structure.
        contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
        contentInfo = new SEQUENCE(true);
        contentInfo.addComponent(new ObjectID("1.2.840.113549.1.9.16.1.9", CONTENT_TYPE_NAME, CONTENT_TYPE_PREFIX));
    }

    public CompressedContentImpl(InputStream in) throws AXSecurityException, IOException {
        contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
        try    {
            // Reads the outer SEQUENCE header and leaves the stream on its first field for
            // parseContent; any decoding error is wrapped in AXSecurityException.
            derInput = new DerInputStream(in);
            derInput = derInput.readSequence();
        } catch(Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Deflates input and writes the results to out.
     * @param in input byte stream
     * @param size the number of bytes in <code>in</code>
     * @param out the output stream to write to
     * @throws AXSecurityException compression exception
     */
    private void deflate(InputStream in, int size, OutputStream out) throws AXSecurityException {
        try {
            // With nowrap false the output is zlib format, with a header and checksum, which is
            // the form InflaterInputStream reads back in getContent.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
            DeflaterOutputStream deflaterout = new DeflaterOutputStream(out, deflater);
            // Default 16384-byte buffer. setContent(InputStream, OutputStream) passes -1, so that
            // path always uses this size; only a positive size lets SignedDataDigests.bufferSize
            // choose one.
            int blocksize = 16384;
            if(size > 0 )
                blocksize = SignedDataDigests.bufferSize(size);
            byte b[] = new byte[blocksize];
            for(int ret = 0; (ret = in.read(b)) != -1; )
            {
                deflaterout.write(b, 0, ret);
            }
            // finish writes the remaining compressed data and the trailer without closing out, so
            // the caller still owns the output stream; end then frees the deflater's native
            // memory.
            deflaterout.finish();
            deflater.end();
        } catch(IOException e) {
            throw new AXSecurityException("error in compression", e);
        }
    }

    /**
     * Walks ContentInfo, then [0], then the CompressedData SEQUENCE (version, algorithm,
     * EncapsulatedContentInfo), then [0] OCTET STRING, and leaves that OCTET STRING's contents in
     * encodedContent. It needs derInput from the stream constructor, and each step throws
     * AXSecurityException on an unexpected tag or OID.
     */
    protected void parseContent() throws AXSecurityException {
        // Returns early when the content is already parsed or was set through setContentStream,
        // because the fields of derInput have already been consumed by then.
        if(encodedContent != null)
            return;

        ObjectID oId = null;

        // first field should be ObjectID
        try {
            int tag = derInput.nextTag();
            // The empty message here only triggers the catch below, which supplies the text.
            if(tag != 6) // OBJECT IDENTIFIER
                throw new AXSecurityException("");
            oId = derInput.readObjectID();
            if(!oId.getID().equals(COMPRESSED_DATA_OID))
                throw new AXSecurityException("Error: expected content object ID " + COMPRESSED_DATA_OID);
        } catch(Exception e) {
            throw new AXSecurityException("First field in CompressedContent ContentInfo should be an ObjectID" + e);
        }
        DerInputStream explicit;

        // next field should be context-specific
        try {
            explicit = derInput.readContextSpecific();
        } catch(Exception e) {
            throw new AXSecurityException("ContentInfo should contain an explicit CON_SPEC ASN.1 Object " + e);
        }

        // and then it should be an encapsulated sequence
        DerInputStream eDerInput;
        try {
            int tag = explicit.nextTag();
            if(tag != 16) // SEQUENCE
                throw new AXSecurityException("");
            eDerInput = explicit.readSequence();
        } catch(Exception e) {
            throw new AXSecurityException("CON_SPEC ASN.1 Object should contain a SEQUENCE of CompressedData " + e);
        }

        // Next step is to find a version INTEGER
        try {
            int integerTag = eDerInput.nextTag();

            if(integerTag != 2) // INTEGER
            {
                throw new AXSecurityException("");
            }
            else {
                // The version is read only to move past it; its value is not checked.
                eDerInput.readInteger().intValue();
            }
        } catch(Exception e) {
            throw new AXSecurityException("CompressedData CompressionAlgorithmIdentifier should be a SEQUENCE ASN.1 Object" + e);
        }

        // read the compressionAlgorithmIdentifier
        DerInputStream d;
        try {
            int tag = eDerInput.nextTag();
            if(tag != 16) // SEQUENCE
                throw new AXSecurityException("");
            d = eDerInput.readSequence();
        } catch(Exception e) {
            throw new AXSecurityException("CompressedData CompressionAlgorithmIdentifier should be a SEQUENCE ASN.1 Object" + e);
        }

        // CompressionAlgorithmIdentifier should be an Object Id, optionally followed by NULL parameters.
        try {
            int tag = d.nextTag();
            if(tag != 6) // OBJECT IDENTIFIER
                throw new AXSecurityException("");
            oId = d.readObjectID();

            // Currently Only ZLIB is allowed.
            if(!oId.getID().equals(ZLIB_ALGORITHM_OID))
                throw new AXSecurityException("Only ZLIB Compression Algorithm is supported at this time ");

            // if Parameters are present skip them
            for(int tagNumber = d.nextTag(); tagNumber == 5; tagNumber = d.nextTag()) // NULL
            {
                d.readNull();
            }
        } catch(Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException("CompressionAlgorithmIdentifier Object Identifier is missing " + e);
        }

        // Now get the EncapsulatedContentInfo: objectId and eContent
        DerInputStream encapContentInput;
        try {
            int tag = eDerInput.nextTag();
            if(tag != 16) // SEQUENCE
            {
                throw new AXSecurityException(" Expected Sequence,  but got " + tag);
            }
            else {
                // readConstructed opens the EncapsulatedContentInfo so that its content type and
                // eContent can be read in turn.
                encapContentInput = eDerInput.readConstructed();
            }
        } catch(Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException("EncapsulatedContentInfo ASN.1 Object should have 2 fields " + e);
        }

        // the EncapsulatedContentInfo starts with its content type
        try {
            oId = encapContentInput.readObjectID();
            // Only the plain data type is accepted as the encapsulated content type.
            if(!oId.getID().equals(DATA_OID))
                throw new AXSecurityException("expected compressed ContentType to have " + DATA_OID + " Object Identifier");
        } catch(Exception e) {
            throw new AXSecurityException("EncapsulatedContentInfo ASN.1 Object should have a Object Identifier field " + e);
        }

        DerInputStream eContentInfo = null;
        try {
            eContentInfo = encapContentInput.readContextSpecific();
        } catch(Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException("eContent[0] should contain an explicit CON_SPEC ASN.1 Object " + e);
        }

        try {
            // The OCTET STRING holds the zlib stream that getContent inflates.
            encodedContent = eContentInfo.readOctetString();
        } catch(Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException("eContent[0] should be an OCTET_STRING ASN.1 Object " + e);
        }
    }

    /**
     * Returns the content type string of this compressed content.
     */
    public String getContentType() {
        // The delegate's type wins only once the delegate has a data handler; otherwise this
        // returns the fixed compressed-data type set by both constructors.
        return hasDelegate() ? delegate.getContentType() : contentType;
    }

    /**
     * Reads content from the specified stream, compresses it and writes the result to the output stream.
     * @param in the content to compress
     * @param outputStream receives the compressed data
     * @throws com.tibco.security.AXSecurityException if compression fails
     */
    public void setContent(InputStream in, OutputStream outputStream) throws AXSecurityException {
        // Compresses straight into the caller's stream and leaves contentInfo and the delegate
        // unchanged; a size of -1 selects the default buffer.
        deflate(in, -1, outputStream);
    }

    /**
     * Buffers the whole input in memory so the data source can replay it, then passes it to the
     * delegate through setDataHandler; any failure, including one inside setDataHandler, is
     * rethrown as AXSecurityException carrying only the message.
     */
    public void setContent(InputStream in, String contentTypeValue, String contentTransferEncoding) throws AXSecurityException {
         try {
            byte[] b = new byte[2048];
            BufferedInputStream bufin = new BufferedInputStream(in);
            ByteArrayOutputStream baoin = new ByteArrayOutputStream();
            BufferedOutputStream boutin = new BufferedOutputStream(baoin);
            for(int n = 0; (n = bufin.read(b) ) != -1; ) {
                boutin.write(b, 0, n );
            }
            bufin.close();
            // Closing boutin flushes its buffer into baoin, and this has to happen before
            // toByteArray is called.
            boutin.close();
            BufferedDataSource ds = new BufferedDataSource(baoin.toByteArray());
            DataHandler dh = new DataHandler(ds);
            setDataHandler(dh, contentTypeValue, contentTransferEncoding);
        }catch(Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException("Error during building content: " + e.getMessage());
        }
    }

    /**
     * Sets component 1 of contentInfo to a [0] CompressedData built from in, replacing any earlier
     * one so that repeated calls still leave two components.
     */
    public void setCompressedContent(InputStream in) throws AXSecurityException {
        encapsulatedStream = in;

        // Replace current contentinfo with new compressedContent from inputStream
        if(contentInfo.countComponents() == 2)
        contentInfo.removeComponent(1);
        CompressedDataStructure compData = new CompressedDataStructure();
        compData.addContent(encapsulatedStream);
        // Tag [0] wraps the whole SEQUENCE, which is the shape parseContent expects: a
        // context-specific field that contains a SEQUENCE.
        CON_SPEC implicit = new CON_SPEC(0, compData.getASN1Object(), false);
        contentInfo.addComponent(implicit, 1);
    }

    /**
     * Allow the setting of content specific headers on the compressed part
     * - just passes it on to delegate, if there is one
     */
    public void setContentHeaders (Header[] headers) throws AXSecurityException {
        try {
            // Without a delegate the headers are not stored anywhere.
            if(delegate != null)
                delegate.setContentContentHeaders(headers);
        } catch(Exception e) {
            log.error(e.toString(), e);
            throw new AXSecurityException("Error when setting MIME headers on the content: " + e.getMessage());
        }
    }

    public Object getContent() throws AXSecurityException {
        try {
            // The delegate path returns the delegate's content stream. Otherwise parseContent
            // locates the compressed bytes, or uses the stream from setContentStream, and the
            // bytes are inflated as the caller reads them.
            if(hasDelegate())
        return delegate.getContentInputStream();
        } catch(Exception e) {
            throw new AXSecurityException(e);
        }
        parseContent();
        return new InflaterInputStream(encodedContent);
    }

    public static boolean isCompressedContent(Object obj) {
        // True for any CompressedContent implementation, not only for this class.
        return obj instanceof CompressedContent;
    }

    public DataHandler getDataHandler() throws AXSecurityException {
        try {
            if(hasDelegate())
                return delegate.getDataHandler();
            return new DataHandler(new ContentDataSource(this));
        } catch(Exception e) {
            throw new AXSecurityException(e);
        }
    }

    public void setDataHandler(DataHandler dh, String contentTypeValue, String contentTransferEncoding) throws AXSecurityException {
        try {
            // The delegate is created on first use and reused afterwards; a null content type or
            // transfer encoding leaves the delegate's current value in place.
            if(delegate == null)
            {
                delegate = new iaik.smime.CompressedContent();
            }
            if(contentTypeValue != null)
            {
                // Replaces the inner content's headers with a single Content-Type header.
                Header[] headers = new Header[1];
                Header nextHeader = new Header("Content-Type", contentTypeValue);
                headers[0] = nextHeader;
                delegate.setContentContentHeaders(headers);
            }
            if(contentTransferEncoding != null)
            {
                delegate.setContentContentTransferEncoding(contentTransferEncoding);
            }
            delegate.setDataHandler(dh);
            // Compression is always zlib, which matches the only algorithm parseContent accepts.
            delegate.setCompressionAlgorithm(CompressionProvider.zlib_compress);
        } catch(Exception e) {
            throw new AXSecurityException(e);
        }
    }

    private void writeContentInfo(OutputStream out) throws IOException {
        // Writes encodedContent as is when it is set, matching getEncodedStream.
        if(encodedContent == null)
            DerCoder.encodeTo(contentInfo, out);
        else {
            byte[] b = new byte[2048];
            // Copying reads encodedContent to its end, so this stream yields its bytes only once
            // unless it is replaced.
            for(int n = 0; (n = encodedContent.read(b)) != -1; )
                out.write(b, 0, n);
        }
    }

    /**
     * Returns the DER encoded compressed-data ContentInfo, or the encoded content if it has been set.
     */
    public InputStream getEncodedStream() throws IOException {
        // Without encodedContent, contentInfo is DER-encoded into memory, and each call builds a
        // new stream.
        if(encodedContent == null)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DerCoder.encodeTo(contentInfo, out);
            return new ByteArrayInputStream(out.toByteArray());
        }
        // The stored stream itself is returned, so reading it moves the same position that writeTo
        // later reads from.
        return encodedContent;
    }

    /**
     * @param in the contents to use for the already compressed data object
     * @throws IOException never thrown here
     */
    public void setContentStream(InputStream in) throws IOException {
        // Marks the content as already compressed: parseContent skips parsing, and
        // getEncodedStream and writeTo emit these bytes.
        encodedContent = in;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        try {
            // Delegate output takes over once the delegate holds a data handler; any failure comes
            // out as IOException carrying only the message.
            if(hasDelegate())
                delegate.writeTo(outputStream);
            else
                writeContentInfo(outputStream);
        } catch(Exception e) {
            throw new IOException("Error during encoding: " + e.getMessage());
        }
    }

    /**
     * Utility method.  Returns true if a delegate with a data handler has been set.
     */
    private boolean hasDelegate() {
        try {
            // An exception from the delegate counts as having no delegate instead of being passed
            // on.
            if(delegate != null && delegate.getDataHandler() != null)
                return true;
            return false;
        } catch(Exception e) {
            return false;
        }
    }
}
