package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.new_.A;

import iaik.asn1.structures.AlgorithmID;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Static facade; every call forwards to the singleton returned by A.getInstance(), so behavior
 * depends on which implementation that yields.
 */
public class SMIME {
	/**
	 * check for the MIME_HANDLER to use.
	 * 
	 * @param contentType MIME Content type value
	 * @return the handler to use for the MIME type, null if no handler is
	 *         available.
	 */
	public static String getContentHandler(String contentType) {
		return A.getInstance().getContentHandler(contentType);
	}

	/**
	 * alg selects the compression algorithm and level its strength; both go to the implementation
	 * unchanged.
	 */
	public static CompressAndSignedContent createCompressAndSignedContent(
			AlgorithmID alg, int level) throws AXSecurityException {
		return A.getInstance().createCompressAndSignedContent(alg, level);
	}

	/**
	 * cmsType is SMIMEConstants.EXPLICIT or IMPLICIT.
	 */
	public static SignedContent createSignedContent(int cmsType)
			throws AXSecurityException {
		return A.getInstance().createSignedContent(cmsType);
	}

	/**
	 * An object that already is a SignedContent may come back unchanged instead of being wrapped.
	 */
	public static SignedContent createSignedContent(Object vendorReadyObject)
			throws AXSecurityException {
		return A.getInstance().createSignedContent(vendorReadyObject);
	}

	public static EncryptedContent createEncryptedContent()
			throws AXSecurityException {
		return A.getInstance().createEncryptedContent();
	}

	public static EncryptedContent createEncryptedContent(Object vendorReadyObject)
			throws AXSecurityException {
		return A.getInstance().createEncryptedContent(vendorReadyObject);
	}

	public static CompressedContent createCompressedContent()
			throws AXSecurityException {
		return A.getInstance().createCompressedContent();
	}

	public static CompressedContent createCompressedContent(Object vendorReadyObject)
			throws AXSecurityException {
		return A.getInstance().createCompressedContent(vendorReadyObject);
	}

	public static MimeMultipart createMultipart() {
		return A.getInstance().createMultipart();
	}

	public static MimeMultipart createMultipart(String cmsType) {
		return A.getInstance().createMultipart(cmsType);
	}

	public static MimeBodyPart createBodyPart() {
		return A.getInstance().createBodyPart();
	}

	public static MimeBodyPart createBodyPart(InternetHeaders headers,
			byte[] content) throws MessagingException {
		return A.getInstance().createBodyPart(headers, content);
	}

	public static boolean isSigned(Object obj) {
		return A.getInstance().isSigned(obj);
	}

	public static boolean isEncrypted(Object obj) {
		return A.getInstance().isEncrypted(obj);
	}

	public static boolean isCompressed(Object obj) {
		return A.getInstance().isCompressed(obj);
	}

	/**
	 * Uses the identity's encryption key as the private key for unwrapping the content key.
	 */
	public static Object decrypt(Object obj, Identity id)
			throws AXSecurityException {
		return A.getInstance().decrypt(obj, id);
	}

	public static Object decrypt(Object obj, PK pk) throws AXSecurityException {
		return A.getInstance().decrypt(obj, pk);
	}

	public static PKCS7Util getPKCS7Util() throws AXSecurityException {
		return A.getInstance().getPKCS7Util();
	}

}
