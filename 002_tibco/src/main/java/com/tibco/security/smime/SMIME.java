/*
 * Holds no state of its own. Each method looks the provider up again on every call, passes its
 * arguments through unchanged, and returns the provider's result or lets its exception propagate.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import iaik.asn1.structures.AlgorithmID;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Static facade; every call forwards to the singleton returned by SMIMEProviders.getInstance(), so behavior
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
		return SMIMEProviders.getInstance().getContentHandler(contentType);
	}

	/**
	 * With SMIMESupport_entrust6 as provider, the algorithm and level go unchecked into a new F.
	 */
	public static CompressAndSignedContent createCompressAndSignedContent(
			AlgorithmID alg, int level) throws AXSecurityException {
		return SMIMEProviders.getInstance().createCompressAndSignedContent(alg, level);
	}

	/**
	 * cmsType is meant to be SMIMEConstants.EXPLICIT (0) or IMPLICIT (1), and the provider's init
	 * receives it.
	 */
	public static SignedContent createSignedContent(int cmsType)
			throws AXSecurityException {
		return SMIMEProviders.getInstance().createSignedContent(cmsType);
	}

	/**
	 * With SMIMESupport_entrust6, an argument that is already a SignedContent comes back as the
	 * same instance; anything else becomes the content of a new object.
	 */
	public static SignedContent createSignedContent(Object vendorReadyObject)
			throws AXSecurityException {
		return SMIMEProviders.getInstance().createSignedContent(vendorReadyObject);
	}

	public static EncryptedContent createEncryptedContent()
			throws AXSecurityException {
		return SMIMEProviders.getInstance().createEncryptedContent();
	}

	/**
	 * With SMIMESupport_entrust6, an existing EncryptedContent is returned as it is; other objects
	 * go to a new instance's init.
	 */
	public static EncryptedContent createEncryptedContent(Object vendorReadyObject)
			throws AXSecurityException {
		return SMIMEProviders.getInstance().createEncryptedContent(vendorReadyObject);
	}

	public static CompressedContent createCompressedContent()
			throws AXSecurityException {
		return SMIMEProviders.getInstance().createCompressedContent();
	}

	/**
	 * With SMIMESupport_entrust6 there is no wrapping: anything that is not already a
	 * CompressedContent raises AXSecurityException.
	 */
	public static CompressedContent createCompressedContent(Object vendorReadyObject)
			throws AXSecurityException {
		return SMIMEProviders.getInstance().createCompressedContent(vendorReadyObject);
	}

	public static MimeMultipart createMultipart() {
		return SMIMEProviders.getInstance().createMultipart();
	}

	/**
	 * Unlike createSignedContent, this takes the CMS type as a String and hands it to the
	 * multipart constructor.
	 */
	public static MimeMultipart createMultipart(String cmsType) {
		return SMIMEProviders.getInstance().createMultipart(cmsType);
	}

	public static MimeBodyPart createBodyPart() {
		return SMIMEProviders.getInstance().createBodyPart();
	}

	public static MimeBodyPart createBodyPart(InternetHeaders headers,
			byte[] content) throws MessagingException {
		return SMIMEProviders.getInstance().createBodyPart(headers, content);
	}

	/**
	 * The type predicates never throw; each answers only from the provider's instanceof checks.
	 */
	public static boolean isSigned(Object obj) {
		return SMIMEProviders.getInstance().isSigned(obj);
	}

	public static boolean isEncrypted(Object obj) {
		return SMIMEProviders.getInstance().isEncrypted(obj);
	}

	public static boolean isCompressed(Object obj) {
		return SMIMEProviders.getInstance().isCompressed(obj);
	}

	/**
	 * With SMIMESupport_entrust6, the private key is taken from the identity's encryption key.
	 */
	public static Object decrypt(Object obj, Identity id)
			throws AXSecurityException {
		return SMIMEProviders.getInstance().decrypt(obj, id);
	}

	/**
	 * Same path as the Identity overload, but the caller supplies the key holder directly.
	 */
	public static Object decrypt(Object obj, PK pk) throws AXSecurityException {
		return SMIMEProviders.getInstance().decrypt(obj, pk);
	}

	/**
	 * SMIMESupport_entrust6 builds a new utility on every call.
	 */
	public static PKCS7Util getPKCS7Util() throws AXSecurityException {
		return SMIMEProviders.getInstance().getPKCS7Util();
	}

}
