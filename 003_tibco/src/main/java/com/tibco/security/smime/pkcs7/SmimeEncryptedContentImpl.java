/*
 * Wraps an S/MIME EncryptedContent for building encrypted messages and for decrypting received
 * ones. All methods act on the one `ec` field, so init or one of the setContent methods must run
 * before encrypt, decrypt, output or the getters. encrypt adds RSA key-transport recipients and
 * sets the cipher from a numeric code. The decrypt overloads choose the recipient entry either by
 * matching an identity's certificate or by trying the private key against each entry in turn, then
 * unwrap the symmetric key and return the decrypted content.
 */
package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.EncryptedContent;
import com.tibco.security.smime.SMIMEConstants;
import com.tibco.security.smime.SignedContent;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;

public class SmimeEncryptedContentImpl implements EncryptedContent,
		SMIMEConstants {
	/**
	 * Stays null until init or a setContent call assigns it; every other method dereferences it.
	 */
	iaik.smime.EncryptedContent ec = null;

	@Override
	public void init(Object vendorObject) throws AXSecurityException {
		if (!(vendorObject instanceof iaik.smime.EncryptedContent)) {
			throw new AXSecurityException("invalid object type");
		}
		ec = (iaik.smime.EncryptedContent) vendorObject;
	}

	@Override
	public Object encrypt(Cert recipient, int algorithm)
			throws AXSecurityException {
		return encrypt(new Cert[] { recipient }, algorithm);
	}

	@Override
	public Object encrypt(Cert[] recipients, int algorithm)
			throws AXSecurityException {
		AlgorithmID encAlg;
		// DES and triple DES leave the key size at 0, while RC2 and AES pass an explicit size (for
		// example, code 2 gives RC2 with 128 bits).
		int keySize = 0;

		ec.setSMimeType();

		// Recipients are added before the algorithm code is checked, so an unsupported code throws
		// with the recipients already added to `ec`.
		for (int i = 0; i < recipients.length; i++) {
			X509Certificate x509cert = (X509Certificate) recipients[i]
					.getContents();
			ec.addRecipient(x509cert, AlgorithmID.rsaEncryption);
		}

		switch (algorithm) {
		case 11: // DES
			encAlg = AlgorithmID.des_CBC;
			break;
		case 21: // triple DES
			encAlg = AlgorithmID.des_EDE3_CBC;
			break;
		case 1: // RC2 40
			encAlg = AlgorithmID.rc2_CBC;
			keySize = 40;
			break;
		case 2: // RC2 128
			encAlg = AlgorithmID.rc2_CBC;
			keySize = 128;
			break;
		case 30: // AES 128
			encAlg = AlgorithmID.aes_128_CBC;
			keySize = 128;
			break;
		case 32: // AES 192
			encAlg = AlgorithmID.aes_192_CBC;
			keySize = 192;
			break;
		case 34: // AES 256
			encAlg = AlgorithmID.aes_256_CBC;
			keySize = 256;
			break;
		default:
			throw new AXSecurityException("unsupported algorithm: "
					+ algorithm);
		}
		ec.setEncryptionAlgorithm(encAlg, keySize);
		try {
			// The DataHandler wraps `ec` itself, so the object returned is the same
			// EncryptedContent held in the field.
			return getDataHandler().getContent();
		} catch (IOException ioe) {
			throw new AXSecurityException(ioe);
		}
	}

	@Override
	public void setContent(Object o, String type) throws AXSecurityException {
		ec = new iaik.smime.EncryptedContent();
		ec.setContent(o, type);
	}

	@Override
	public void setContent(Multipart multipart) throws AXSecurityException {
		ec = new iaik.smime.EncryptedContent();
		ec.setContent(multipart);
	}

	@Override
	public void setContent(SignedContent sc) throws AXSecurityException {
		ec = new iaik.smime.EncryptedContent();
		iaik.smime.SignedContent mp = (iaik.smime.SignedContent) sc
				.getVendorSignedObject();
		String mpContentType = mp.getContentType();
		// A content type containing "multipart" is passed as multipart content; any other type is
		// passed together with its content type string.
		if (mpContentType.indexOf("multipart") != -1) {
			ec.setContent(mp);
		} else {
			ec.setContent(mp, mp.getContentType());
		}
	}

	@Override
	public DataHandler getDataHandler() throws AXSecurityException {
		return new DataHandler(getContent(), getContentType());
	}

	@Override
	public Object getContent() {
		return ec;
	}

	@Override
	public String getContentType() {
		return ec.getContentType();
	}

	@Override
	public void output(OutputStream os, String format)
			throws AXSecurityException, IOException {
		try {
			// The `format` argument does not affect output; the content is always written by `ec`
			// in its own encoding.
			ec.writeTo(os);
		} catch (MessagingException me) {
			throw new AXSecurityException(me);
		}
	}

	@Override
	public Object decrypt(Identity decIdentity) throws AXSecurityException {
		try {
			if (decIdentity == null || decIdentity.getEncryptionKey() == null) {
				throw new AXSecurityException("No decryption keys presented");
			}

			boolean gotChain;
			// getEncryptionCertChain is called only to probe whether a chain is present; an
			// AXSecurityException here selects the key-only path below.
			try {
				decIdentity.getEncryptionCertChain();
				gotChain = true;
			} catch (AXSecurityException axex) {
				// no chain
				gotChain = false;
			}

			// with a chain, look up the matching recipient
			if (gotChain) {
				Identity[] ids = new Identity[1];
				ids[0] = decIdentity;
				return decrypt(ids);
			}

			return decrypt(decIdentity.getEncryptionKey());
		} catch (Exception e) {
			// Every failure, including the "No decryption keys presented" exception above, arrives
			// wrapped in a further AXSecurityException.
			throw new AXSecurityException(e);
		}
	}

	@Override
	public Object decrypt(Identity[] decIdentities) throws AXSecurityException {

		if (decIdentities == null || decIdentities.length == 0) {
			throw new AXSecurityException("No decryption keys presented");
		}

		RecipientInfo[] recipients = ec.getRecipientInfos();
		Identity matchedIdentity = null;

		int pos = 0;
		for (int i = 0; i < decIdentities.length; i++) {
			IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(
					(X509Certificate) decIdentities[i].getEncryptionCertificate()
							.getContents());
			// `pos` outlives the loop so the matched recipient's index reaches
			// decryptSymmetricKey. For example, with identities A and B and recipients r0 and r1,
			// B matching r1 leaves `pos` at 1.
			for (pos = 0; pos < recipients.length; pos++) {
				if (recipients[pos].isRecipientInfoFor(iasn)) {
					matchedIdentity = decIdentities[i];
					break;
				}
			}
			if (matchedIdentity != null) {
				break;
			}
		}

		if (matchedIdentity == null) {
			throw new AXSecurityException("Error decrypting content -- "
					+ "no supplied decryption keys match");
		}

		try {
			ec.decryptSymmetricKey(matchedIdentity.getEncryptionKey()
					.getPrivateKey(), pos);
			return ec.getContent();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	@Override
	public Object decrypt(PK decKey) throws AXSecurityException {

		try {
			RecipientInfo[] recipients = ec.getRecipientInfos();
			int pos = 0;
			// Each recipient index is tried in order until the key unwraps. With three recipients,
			// failures at 0, 1 and 2 raise `pos` to 3, and the last failure is rethrown.
			while (true) {
				try {
					ec.decryptSymmetricKey(decKey.getPrivateKey(), pos);
					break;
				} catch (Exception ex) {
					if (++pos >= recipients.length) {
						throw ex;
					}
				}
			}
			return ec.getContent();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
}
