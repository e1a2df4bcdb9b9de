/*
 * Builds the CMS CompressedData SEQUENCE: component 0 is version INTEGER 0, component 1 is the
 * zlib AlgorithmIdentifier, and component 2 is the EncapsulatedContentInfo.
 * CompressedContentImpl.setCompressedContent uses the no-argument constructor and then addContent,
 * and wraps getASN1Object in a [0] tag. writeTo DER-encodes the same SEQUENCE, while toByteStream
 * flattens selected field values into raw bytes.
 */
package com.tibco.security.smime.pkcs7;

import com.entrust.toolkit.asn1.structures.AlgorithmIdentifier;
import com.tibco.security.AXSecurityException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.EncapsulatedContentInfo;
import iaik.cms.EncapsulatedContentInfoStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The CompressedData ASN.1 structure: version, compression algorithm and encapsulated content.
 *
 */
class CompressedDataStructure implements CompressionConstants
{
    /**
     * Component order is fixed as version, algorithm, content; toByteStream uses each index to
     * decide the type it casts to.
     */
    private SEQUENCE structure = null;

    public CompressedDataStructure() {
        structure = new SEQUENCE(true);
        INTEGER version = new INTEGER(0);
        AlgorithmIdentifier compressionAlgorithm = new AlgorithmIdentifier(new ObjectID(ZLIB_ALGORITHM_OID));
        // Asks for the algorithm identifier to be built without parameters.
        compressionAlgorithm.setNoParameters(true);
        structure.addComponent(version);
        structure.addComponent(compressionAlgorithm.toASN1Object());
    }

    /**
     * Constructs a new CompressedDataStructure with encoded content read from the specified input stream.
     */
    public CompressedDataStructure(InputStream input) throws AXSecurityException {
        try {
            structure = new SEQUENCE(true);
            INTEGER version = new INTEGER(0);
            AlgorithmIdentifier compressionAlgorithm = new AlgorithmIdentifier(new ObjectID(ZLIB_ALGORITHM_OID));
            compressionAlgorithm.setNoParameters(true);
            structure.addComponent(version);
            structure.addComponent(compressionAlgorithm.toASN1Object());
            // Here the input is parsed as an existing EncapsulatedContentInfo, whereas addContent
            // wraps raw data.
            EncapsulatedContentInfoStream encapsulatedContent = new EncapsulatedContentInfoStream(input);
            structure.addComponent(encapsulatedContent.toASN1Object());
        } catch(CMSParsingException e) {
            throw new AXSecurityException(e);
        } catch(IOException e) {
            throw new AXSecurityException(e);
        } catch(CMSException e) {
            throw new AXSecurityException(e);
        }
    }

    public void addContent(InputStream input) throws AXSecurityException {
        try {
            // Wraps the raw input as plain data content and inserts it at index 2, after the
            // version and the algorithm.
            EncapsulatedContentInfoStream encapsulatedContent = new EncapsulatedContentInfoStream(input, new ObjectID(DATA_OID));
            // The block size comes from input.available(), so it reflects only what the stream
            // reports as readable at this moment.
            encapsulatedContent.setBlockSize(SignedDataDigests.bufferSize(input.available()));
            structure.addComponent(encapsulatedContent.toASN1Object(), 2);
        } catch(Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Returns the version bytes, the algorithm OID and, if present, the content type OID
     * and content of the EncapsulatedContentInfo as one byte stream.
     */
    public InputStream toByteStream() throws IOException {
        // The result is not DER. It holds the version as two's-complement bytes (the single byte
        // 0x00 for version 0), the OIDs as their dotted text in the platform charset, and then the
        // content bytes, with no tags or lengths separating them.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = structure.countComponents();
        // With fewer than three components the loop never reaches index 2, and no content bytes
        // are written.
        for(int i = 0; i < len; i++)
        {
            ASN1Object thisObj = structure.getComponentAt(i);
            switch(i)
            {
                case 0: // version
                    INTEGER i0 = (INTEGER) thisObj;
                    BigInteger bi = (BigInteger) i0.getValue();
                    out.write(bi.toByteArray());
                    break;
                case 1: // algorithm identifier
                    // The algorithm OID is the first component of the identifier SEQUENCE.
                    ObjectID algOid = (ObjectID) ((ConstructedType) thisObj).getComponentAt(0);
                    byte[] algorithmId = algOid.getID().getBytes();
                    out.write(algorithmId);
                    break;
                case 2:
                    EncapsulatedContentInfo contentInfo;
                    try {
                        contentInfo = new EncapsulatedContentInfo(thisObj);
                    } catch(CMSParsingException e) {
                        throw new IOException(e.getMessage());
                    }
                    if(contentInfo != null)
                    {
                        out.write(contentInfo.getContentType().getID().getBytes());
                        out.write(contentInfo.getContent());
                    }
                    break;
            }
        }
        out.flush();
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Returns the underlying ASN.1 SEQUENCE.
     */
    public ASN1Object getASN1Object() {
        return structure;
    }

    /**
     * Write the CompressedDataStructure in its asn.1 structure to the output stream
     */
    public void writeTo(OutputStream out) throws AXSecurityException {
        try {
            structure.countComponents();
            DerCoder.encodeTo(structure, out);
        } catch(Exception e) {
            throw new AXSecurityException(e);
        }
    }
}
