/*
 * Implements the SMIMEProviders contract on top of the iaik.smime classes. getContentHandler
 * resolves MIME types through a flat table of pairs. The create methods either return the argument
 * when it already has the wanted interface or build a new wrapper. isSigned and isEncrypted accept
 * both iaik.smime and own interface types, while isCompressed checks only the own interface. Both
 * decrypt methods accept only iaik.smime.EncryptedContent: they recover the symmetric key with the
 * caller's private key and then read the content.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.pkcs7.B;
import com.tibco.security.smime.pkcs7.C;
import com.tibco.security.smime.pkcs7.F;
import com.tibco.security.smime.pkcs7.class_;
import com.tibco.security.smime.pkcs7.oOOO;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.SMimeParameters;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMIMESupport_entrust6 extends SMIMEProviders {

	static {
		// A static library setting, applied once when the class loads and so before any method
		// here runs.
		SMimeParameters.useNewContentTypes(true);
	}

	// pairs of MIME content type and the data content handler class for it
	public final static String[] dataHandlers = {
		"multipart/signed", "iaik.smime.signed_content",
		"application/x-pkcs7-signature", 
		"iaik.smime.signed_content",
		"application/x-pkcs7-mime", "com.tibco.security.smime.compressed_data_entrust",
		"application/x-pkcs10", "iaik.smime.pkcs10_content",
		"application/pkcs7-signature", "iaik.smime.signed_content",
		"application/pkcs7-mime", "com.tibco.security.smime.compressed_data_entrust",
		"application/pkcs10", "iaik.smime.pkcs10_content"
	}; 

	// ----------------  public methods: super-class methods  -----------------


	
	/**
	 * {@inheritDoc}
	 */
	public final String getContentHandler(String contentType) {
		// Even indexes hold content types and the next odd index holds their handler. The match
		// uses equals, so it is exact and case-sensitive and the first hit wins. For example,
		// application/pkcs7-mime at index 10 yields index 11, compressed_data_entrust. A null type
		// matches nothing and gets null back.
		for (int i=0; i<(dataHandlers.length/2); i++) {
			if (dataHandlers[2*i].equals(contentType) )
				return dataHandlers[2*i+1];
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public CompressAndSignedContent createCompressAndSignedContent(AlgorithmID alg, int level) throws AXSecurityException {
		return new F(alg, level);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public SignedContent createSignedContent(int cmsType) throws AXSecurityException {
		// The new object knows only its CMS type here; content must still be set through
		// setContent or setDataHandler before signing.
		SignedContent sc = new B();
		sc.init(cmsType);
		return sc;
	}

	/**
	 * {@inheritDoc}
	 */
	public SignedContent createSignedContent(Object reference) throws AXSecurityException {
		// Returns the caller's own instance rather than a copy, so later changes are shared.
		if (reference instanceof SignedContent) 
			return (SignedContent)reference;
		SignedContent sc =  new B();
		// Exceptions from setContent propagate unchanged.
		sc.setContent(reference);
		return sc;
	}

	/**
	 * {@inheritDoc}
	 */
	public EncryptedContent createEncryptedContent() throws AXSecurityException {
		return new C();
	}

	/**
	 * {@inheritDoc}
	 */
	public EncryptedContent createEncryptedContent(Object reference) throws AXSecurityException {
		if (reference instanceof EncryptedContent) 
			return (EncryptedContent)reference;
		EncryptedContent ec=new C();
		ec.init(reference);
		return ec;
	}

	/**
	 * {@inheritDoc}
	 */
	public CompressedContent createCompressedContent() throws AXSecurityException {
		return new class_();
	}

	/**
	 * {@inheritDoc}
	 */
	public CompressedContent createCompressedContent(Object reference) throws AXSecurityException {
		if (reference instanceof CompressedContent) 
			return (CompressedContent)reference;
		// Compressed content cannot be built from other objects, so anything else is rejected with
		// its class name.
		throw new AXSecurityException("unrecognized object type: "+reference.getClass().getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public MimeMultipart createMultipart() {
		return new iaik.smime.SMimeMultipart();
	}
	/**
	 * {@inheritDoc}
	 */
	public MimeMultipart createMultipart(String cmsType) {
		return new iaik.smime.SMimeMultipart(cmsType);
	}

	/**
	 * {@inheritDoc}
	 */
	public MimeBodyPart createBodyPart() {
		return new iaik.smime.SMimeBodyPart();
	}

	/**
	 * {@inheritDoc}
	 */
	public MimeBodyPart createBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
		return new iaik.smime.SMimeBodyPart(headers, content);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSigned(Object obj) {
		// A raw iaik.smime.SignedContent passes this check, yet createSignedContent wraps it in a
		// new B instead of returning it.
		if (obj instanceof iaik.smime.SignedContent || obj instanceof SignedContent) {
			return true;
		}
		else
			return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEncrypted(Object obj) {
		if (obj instanceof iaik.smime.EncryptedContent || obj instanceof EncryptedContent) {
			return true;
		}
		else
			return false;
	}

	public boolean isCompressed(Object obj) {
		// Only the own interface counts; no iaik.smime type is checked here.
		if (obj instanceof CompressedContent) {
			return true;
		}
		else
			return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object decrypt(Object obj, Identity id) throws AXSecurityException {
		if (obj instanceof iaik.smime.EncryptedContent) {
			try {
				iaik.smime.EncryptedContent ec = (iaik.smime.EncryptedContent)obj;
				// The second argument, 0, selects the first recipient entry. The key must be
				// decrypted before getContent can return the plain content.
				ec.decryptSymmetricKey(id.getEncryptionKey().getPrivateKey(), 0);
				return ec.getContent();
			} catch (Exception ex) {
				// Any failure, including a key that does not match, is wrapped into
				// AXSecurityException.
				throw new AXSecurityException(ex);
			}
		}
		else
			throw new AXSecurityException("invalid object type: "+obj.getClass().getName());
	}

	public Object decrypt(Object obj, PK pk) throws AXSecurityException {
		if (obj instanceof iaik.smime.EncryptedContent) {
			try {
				iaik.smime.EncryptedContent ec = (iaik.smime.EncryptedContent)obj;
				// Same two steps as the Identity overload, using the private key held by the PK.
				ec.decryptSymmetricKey(pk.getPrivateKey(), 0);
				return ec.getContent();
			} catch (Exception ex) {
				throw new AXSecurityException(ex);
			}
		}
		else
			throw new AXSecurityException("invalid object type: "+obj.getClass().getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public PKCS7Util getPKCS7Util() throws AXSecurityException {
		return new oOOO();
	}

}
