package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.excp.KeyUsageMismatchException;
import com.tibco.security.smime.CompressAndSignedContent;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.CompressedContent;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;

/**
 * Compresses the content first and then signs the compressed object. The fields hide the fields of
 * the same names in SignedContentImpl, so the inherited methods that are not overridden here
 * (verify, output, getCertificates, getMessageDigest) work on the parent's signedContent, which
 * stays null.
 */
public class CompressAndSignedContentImpl extends SignedContentImpl implements CompressAndSignedContent {
	iaik.smime.CompressedContent compressedContent;
	iaik.smime.SignedContent signedContent;
	/**
	 * Only the value 1 selects implicit signing; it is fixed at construction.
	 */
	int mode2;
	X509Certificate[] signerCertChain;

	/**
	 * Buffers the whole stream so that the DataHandler can read it more than once, each time
	 * through a fresh ByteArrayInputStream.
	 */
	private class InMemoryDataSource implements DataSource {
		private final String name;
		private final String contentType;
		private final ByteArrayOutputStream buffer;

		InMemoryDataSource(final InputStream in, final String name, final String contentType) throws IOException {
			this.name = name;
			this.contentType = contentType;
			buffer = new ByteArrayOutputStream();
			// Reads 256 bytes at a time until end of stream; the stream is not closed here.
			final byte readBuffer[] = new byte[256];
			int bytesRead;
			while ((bytesRead = in.read(readBuffer)) != -1) {
				buffer.write(readBuffer, 0, bytesRead);
			}
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(buffer.toByteArray());
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// The source is read-only, so writing is refused.
			throw new IOException("Cannot write to this read-only resource");
		}
	}

	/**
	 * Constructs a CompressAndSignedContent object using a compression algorithm.
	 * The constructor will throw an expcetion if the algorithm specified is invalid
	 * or not supported.
	 */
	public CompressAndSignedContentImpl(final AlgorithmID compressionAlgorithm, final int mode2) throws AXSecurityException {
		super();
		compressedContent = new iaik.smime.CompressedContent();
		this.mode2 = mode2;
		// Built here rather than in setContent, so content set through this class never replaces
		// the signer container.
		signedContent = new iaik.smime.SignedContent(mode2 == 1 ? true : false);

		try {
			// An unsupported algorithm fails at construction, before any content is set.
			compressedContent.setCompressionAlgorithm(compressionAlgorithm);
		} catch (final NoSuchAlgorithmException e) {
			throw new AXSecurityException("Compression algorithm not supported: " + e.getMessage(), e);
		}
	}

	/**
	 * This method sets the content of CompressAndSignedContent from the
	 * InputStream. The stream is read into memory and named "unnamed", with a
	 * generic binary content type.
	 *
	 * @param is java.io.InputStream, this method does not close the InputStream.
	 *           the caller of this method should close the InputStream.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setContent(final InputStream is) throws AXSecurityException {
		// A generic binary type is used as the type of the inner data.
		this.setContent(is, "unnamed", "application/octet-stream");
	}

	/**
	 * This method sets the content of CompressAndSignedContent from the
	 * InputStream. The stream is read into an in-memory data source with the
	 * given name and content type.
	 *
	 * @param is java.io.InputStream, this method does not close the InputStream.
	 *           the caller of this method should close the InputStream.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setContent(final InputStream is, final String name, final String contentType) throws AXSecurityException {
		InMemoryDataSource mbds = null;
		try {
			mbds = new InMemoryDataSource(is, name, contentType);
		} catch (final IOException e) {
			throw new AXSecurityException("IO Exception during the reading the input stream", e);
		}
		this.setDataHandler(new DataHandler(mbds));
	}

	/**
	 * Sets the content of CompressAndSignedContent using a data handler.
	 *
	 * @param dataHandler javax.activation.DataHandler
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setDataHandler(final javax.activation.DataHandler dataHandler) throws AXSecurityException {
		try {
			compressedContent.setDataHandler(dataHandler);
		} catch (final MessagingException e) {
			throw new AXSecurityException("Data Handler has problem: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the given text as the content to be compressed.
	 *
	 * @param text java.lang.String the text to be contained in this part.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setText(final String text) throws AXSecurityException {
		try {
			compressedContent.setText(text);
		} catch (final MessagingException e) {
			throw new AXSecurityException("Data Handler has problem: " + e.getMessage(), e);
		}
	}

	/**
	 * This method puts the compressed content into the signed content and adds a
	 * signature entry (SignerInfo) using the identity's signing key. All
	 * certificates in the signing certificate chain of the identity are added.
	 *
	 * @param id             com.tibco.security.Identity
	 * @param signingAlgName String The name of the signing algorithm.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void sign(final Identity id, final String signingAlgName) throws AXSecurityException {
		// Compressed content must be fully set before sign, because it is placed into the signed
		// container here. This runs even when the arguments are invalid, and repeated calls re-set
		// the content.
		signedContent.setContent(compressedContent, compressedContent.getContentType());

		if ((id == null) || (signingAlgName == null)) {
			throw new AXSecurityException("Got an invalid input parameter, indentity or algorithm is null.");
		}
		try {
			if (id.getSigningKey() == null) {
				throw new AXSecurityException("null signing key found");
			}

			final Cert[] certs = id.getSigningCertChain();
			signerCertChain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				signerCertChain[i] = (X509Certificate) certs[i].getContents();
			}
			// An empty chain raises ArrayIndexOutOfBoundsException here, which is wrapped below.
			if (!CertUtils.canSign(signerCertChain[0])) {
				throw new KeyUsageMismatchException();
			}
			final PrivateKey iaikKey = id.getSigningKey().getPrivateKey();

			signedContent.setCertificates(signerCertChain);
			signedContent.addSigner(iaikKey, signerCertChain[0], DigestAlgorithms.getByName(signingAlgName), null);
		} catch (final Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Sets the content to be compressed. The content may be a
	 * javax.mail.Multipart object or any Java object.
	 *
	 * @param content java.lang.Object the content, which may be an
	 *                javax.mail.Multipart object or any Java object.
	 * @param type    java.lang.String
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setContent(final Object content, final String type) throws AXSecurityException {
		try {
			compressedContent.setContent(content, type);
		} catch (final MessagingException e) {
			throw new AXSecurityException("Set content has problem: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the javax.mail.Multipart object as the content to be compressed.
	 *
	 * @param content javax.mail.Multipart which becomes the content to be
	 *                compressed.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setContent(final Multipart content) throws AXSecurityException {
		try {
			compressedContent.setContent(content);
		} catch (final MessagingException e) {
			throw new AXSecurityException("Data Handler has problem: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets a javax.activation.DataHandler wrapping this.getVendorSignedObject()
	 * with the signed content type.
	 *
	 * @return DataHandler javax.activation.DataHandler object
	 * @throws AXSecurityException
	 */
	@Override
	public javax.activation.DataHandler getDataHandler() throws AXSecurityException {
		return new javax.activation.DataHandler(this.getVendorSignedObject(), this.getContentType());
	}

	@Override
	public void setContent(final Object content) throws AXSecurityException {
		if (content instanceof CompressedContent) {
			// Replaces the compressor, so the compression algorithm given to the constructor no
			// longer applies.
			compressedContent = (CompressedContent) content;
		} else if (content instanceof Multipart) {
			this.setContent((Multipart) content);
		} else {
			// A null content throws NullPointerException here, not AXSecurityException.
			throw new AXSecurityException("invalid object type: " + content.getClass().getName());
		}
	}

	/**
	 * Returns the content type for a signed data object.
	 *
	 * @return String A string that represents a value of the content type.
	 */
	@Override
	public String getContentType() {
		// Reads the signed container from this class, not the parent's, which stays null here.
		return (signedContent.getContentType());
	}

	/**
	 * Returns the content of a signed data object.
	 *
	 * @return Object An object that represents the content of a signed data object.
	 * @throws AXSecurityException if the signed data object is not in a proper MIME
	 *                             format or the underlying security provider throws
	 *                             an exception.
	 */
	@Override
	public Object getContent() throws AXSecurityException {
		try {
			return (signedContent.getContent());
		} catch (final Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Gets the vendor object corresponding to the output of the S/MIME processing.
	 *
	 * @return Object The signed object
	 */
	@Override
	public Object getVendorSignedObject() {
		return signedContent;
	}

	/**
	 * Gets the vendor compressed content object.
	 *
	 * @return Object The CompressedContent object.
	 */
	@Override
	public Object getVendorCompressedObject() {
		return compressedContent;
	}

}
