/*
 * Implements the S/MIME provider with IAIK S/MIME classes and this package's pkcs7
 * implementations. A static block switches IAIK to its newer content types when the class loads,
 * before any instance is built. dataHandlers is a flat table of content type and handler class
 * pairs read by getContentHandler. Several create methods return their argument when it already
 * has the wanted type and otherwise build a new implementation. The decrypt methods wrap IAIK
 * encrypted content in SmimeEncryptedContentImpl before decrypting.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.pkcs7.CompressedContentImpl;
import com.tibco.security.smime.pkcs7.Pkcs7UtilImpl;
import com.tibco.security.smime.pkcs7.SmimeEncryptedContentImpl;
import com.tibco.security.smime.pkcs7.SignedContentImpl;
import com.tibco.security.smime.pkcs7.CompressAndSignedContentImpl;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SMimeParameters;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMIMESupport_entrust6 extends SMIMEProviders.Provider {
	static {
		SMimeParameters.useNewContentTypes(true);
	}

	// pairs of content type and handler class name
	public static final String[] dataHandlers = {
	        // x- prefixed types
			"multipart/signed", "iaik.smime.signed_content", "application/x-pkcs7-signature",
			"iaik.smime.signed_content", "application/x-pkcs7-mime",
			"com.tibco.security.smime.compressed_data_entrust", "application/x-pkcs10",
			"iaik.smime.pkcs10_content",

			// types without the x- prefix
			"application/pkcs7-signature", "iaik.smime.signed_content", "application/pkcs7-mime",
			"com.tibco.security.smime.compressed_data_entrust", "application/pkcs10",
			"iaik.smime.pkcs10_content" };

	@Override
	public final String getContentHandler(String contentType) {
		// Even slots hold content types and odd slots the handler class. For example,
		// application/pkcs7-mime sits at index 10, so the match is at i = 5 and index 11 is
		// returned. Matching is exact and case-sensitive, so a null or differently cased type
		// returns null.
		for (int i = 0; i < dataHandlers.length / 2; i++) {
			if (dataHandlers[2 * i].equals(contentType)) {
				return dataHandlers[(2 * i) + 1];
			}
		}
		return null; // unknown
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public CompressAndSignedContent createCompressAndSignedContent(AlgorithmID digestAlgorithm, int defaultSize) throws AXSecurityException {
		return new CompressAndSignedContentImpl(digestAlgorithm, defaultSize);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public SignedContent createSignedContent(int defaultSize) throws AXSecurityException {
		SignedContent sc = new SignedContentImpl();
		// Builds an empty SignedContentImpl and passes the size hint to init before returning it.
		sc.init(defaultSize);
		return sc;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public SignedContent createSignedContent(Object content) throws AXSecurityException {
		// An existing SignedContent is returned as the same reference, so the caller and this
		// method share one object.
		if (content instanceof SignedContent) {
			return (SignedContent) content;
		}
		SignedContent sc = new SignedContentImpl();
		sc.setContent(content);
		return sc;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public EncryptedContent createEncryptedContent() throws AXSecurityException {
		return new SmimeEncryptedContentImpl();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public EncryptedContent createEncryptedContent(Object content) throws AXSecurityException {
		if (content instanceof EncryptedContent) {
			return (EncryptedContent) content;
		}
		EncryptedContent ec = new SmimeEncryptedContentImpl();
		// Any other object becomes the content of a new SmimeEncryptedContentImpl through init.
		ec.init(content);
		return ec;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public CompressedContent createCompressedContent() throws AXSecurityException {
		return new CompressedContentImpl();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public CompressedContent createCompressedContent(Object content) throws AXSecurityException {
		if (content instanceof CompressedContent) {
			return (CompressedContent) content;
		}
		// Unlike the signed and encrypted factories, no wrapping is attempted. A null argument
		// fails at getClass with a NullPointerException rather than an AXSecurityException.
		throw new AXSecurityException("unrecognized object type: " + content.getClass().getName());

	}

	@Override
	public MimeMultipart createMultipart() {
		return new SMimeMultipart();
	}

	@Override
	public MimeMultipart createMultipart(String subType) {
		return new SMimeMultipart(subType);
	}

	@Override
	public MimeBodyPart createBodyPart() {
		return new SMimeBodyPart();
	}

	@Override
	public MimeBodyPart createBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
		return new SMimeBodyPart(headers, content);
	}

	@Override
	public boolean isSigned(Object content) {
		// Accepts both IAIK's SignedContent and this package's SignedContent interface, so content
		// of either type counts as signed.
		if (content instanceof iaik.smime.SignedContent || content instanceof SignedContent) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEncrypted(Object content) {
		if (content instanceof iaik.smime.EncryptedContent || content instanceof EncryptedContent) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isCompressed(Object content) {
		// Only this package's CompressedContent counts, and no IAIK type is tested.
		return content instanceof CompressedContent;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Object decrypt(Object content, Identity decId) throws AXSecurityException {
		Object ret = null;
		// Only IAIK EncryptedContent is accepted, and any other object, including a package
		// EncryptedContent that is not also an IAIK one, gets an AXSecurityException. Failures
		// while wrapping or decrypting are rethrown as AXSecurityException with the original as
		// cause. A null argument fails at getClass.
		if (content instanceof iaik.smime.EncryptedContent) {
			try {
				SmimeEncryptedContentImpl ec = new SmimeEncryptedContentImpl();
				ec.init(content);
				ret = ec.decrypt(decId);
			} catch (Exception e) {
				throw new AXSecurityException(e);
			}
		} else {
			throw new AXSecurityException("invalid object type: " + content.getClass().getName());
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Object decrypt(Object content, PK pk) throws AXSecurityException {
		Object ret = null;
		// Follows the same flow as the Identity form, decrypting with a bare PK instead.
		if (content instanceof iaik.smime.EncryptedContent) {
			try {
				SmimeEncryptedContentImpl ec = new SmimeEncryptedContentImpl();
				ec.init(content);
				ret = ec.decrypt(pk);
			} catch (Exception e) {
				throw new AXSecurityException(e);
			}
		} else {
			throw new AXSecurityException("invalid object type: " + content.getClass().getName());
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public PKCS7Util getPKCS7Util() throws AXSecurityException {
		// Builds a new helper on each call, with no instance kept or reused.
		return new Pkcs7UtilImpl();
	}
}
