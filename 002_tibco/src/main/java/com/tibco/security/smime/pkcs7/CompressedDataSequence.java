/*
 * Holds the CMS CompressedData SEQUENCE: version 0, a parameterless zlib algorithm identifier, and
 * the encapsulated content at index 2. The no-argument constructor builds the first two
 * components, and setContent inserts an id-data EncapsulatedContentInfoStream at index 2.
 * CompressedContentImpl.setCompressedContent embeds the result of toASN1Object under [0]. The
 * stream constructor instead parses is as an EncapsulatedContentInfoStream and appends it.
 */
package com.tibco.security.smime.pkcs7;

import com.entrust.toolkit.asn1.structures.AlgorithmIdentifier;
import com.tibco.security.AXSecurityException;

import iaik.asn1.ASN1Object;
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

class CompressedDataSequence implements void_ {
	
	private SEQUENCE sequence = null;
	
	public CompressedDataSequence() {
		sequence = new SEQUENCE(true);
		sequence.addComponent(new INTEGER(0));  // version
		AlgorithmIdentifier aid = new AlgorithmIdentifier(new ObjectID("1.2.840.113549.1.9.16.3.8"));
		aid.setNoParameters(true);
		sequence.addComponent(aid.toASN1Object()); // CompressionAlgorithmIdentifier
	}

	public CompressedDataSequence(InputStream is) throws AXSecurityException {
		try {
			sequence = new SEQUENCE(true);
			sequence.addComponent(new INTEGER(0));  // version
			AlgorithmIdentifier aid = new AlgorithmIdentifier(new ObjectID("1.2.840.113549.1.9.16.3.8"));
			aid.setNoParameters(true);
			sequence.addComponent(aid.toASN1Object()); // CompressionAlgorithmIdentifier
			EncapsulatedContentInfoStream ec = new EncapsulatedContentInfoStream(is);
			sequence.addComponent(ec.toASN1Object());
		} catch (CMSParsingException e) {
			throw new AXSecurityException(e);
		} catch (IOException e) {
			throw new AXSecurityException(e);
		} catch (CMSException e) {
			throw new AXSecurityException(e);
		}
	}

	public void setContent(InputStream is) throws AXSecurityException {
		try {
			// id-data content type
			EncapsulatedContentInfoStream ec = new EncapsulatedContentInfoStream(is,
				new ObjectID("1.2.840.113549.1.7.1"));
			// The block size comes from is.available(), e.g. 6,000,000 gives 65536, and 0 or a
			// small value gives 8096.
			ec.setBlockSize(SignedDataUtil.bufferSize(is.available()));
			sequence.addComponent(ec.toASN1Object(), 2);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
	
	/**
	 * Concatenates raw component bytes rather than DER: the version's two's-complement bytes, the
	 * algorithm OID as text, then the content-type OID text followed by the content bytes.
	 */
	public InputStream toInputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int n = sequence.countComponents();
		for (int i = 0; i < n; i++) {
			ASN1Object o = sequence.getComponentAt(i);
			switch (i) {
				case 0: //version
					byte[] encoded = ((BigInteger) ((INTEGER)o).getValue()).toByteArray();
					baos.write(encoded);
					break;
				case 1: //AlgID
					baos.write(((ObjectID)((SEQUENCE)o).getComponentAt(0)).getID().getBytes());
					break;
				case 2: //eContent
					EncapsulatedContentInfo eco;
					try {
						eco = new EncapsulatedContentInfo(o);
					} catch (CMSParsingException e) {
						throw new IOException(e.getMessage());
					}
					if (eco == null)
						break;
					baos.write(eco.getContentType().getID().getBytes());
					baos.write(eco.getContent());
					break;
			}
		}
		baos.flush();
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		return is;
	}
	
	public ASN1Object toASN1Object() {
		return sequence;
	}
	public void writeTo(OutputStream os) throws AXSecurityException {
		try {
			int count = sequence.countComponents();
			// DER-encodes the whole SEQUENCE, including any content at index 2, to os.
			DerCoder.encodeTo(sequence, os);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
}
