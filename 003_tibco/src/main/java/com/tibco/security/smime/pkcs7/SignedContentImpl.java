package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.excp.KeyUsageMismatchException;
import com.tibco.security.smime.SignedContent;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DigestInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.mail.Multipart;

/**
 * This class implement the SignedContent interface.
 */
public class SignedContentImpl implements SignedContent {
	/**
	 * Stays null until one of the setContent or setDataHandler methods runs, so sign, verify and
	 * output before that throw NullPointerException.
	 */
	iaik.smime.SignedContent signedContent;
	/**
	 * Only the value 1 selects implicit signing; it is read when the content is set, so init must
	 * come before setContent.
	 */
	int mode;
	/**
	 * Index 0 is the signer's own certificate, which sign checks for signing key usage.
	 */
	X509Certificate[] signerCertChain;

	public SignedContentImpl() {
		signedContent = null;
	}

	/**
	 * Initiates the mode of S/MIME. Mode 1 produces enveloped (implicit) signed
	 * content, any other value multipart signed content.
	 * 
	 * @param mode int The mode of S/MIME.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void init(int mode) throws AXSecurityException {
		this.mode = mode;
	}

	/**
	 * Adds a signature entry to the SignedData object.
	 * 
	 * @param id             com.tibco.security.Identity The identity used for
	 *                       digital signature, which must have signing key
	 *                       associated.
	 * @param signingAlgName String The name of the signing algorithm.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void sign(Identity id, String signingAlgName) throws AXSecurityException {
		if ((id == null) || (signingAlgName == null)) {
			throw new AXSecurityException("Got an invalid input parameter, indentity or algorithm is null.");
		}
		try {
			if (id.getSigningKey() == null) {
				throw new AXSecurityException("null signing key found");
			}
			// The algorithm name is resolved before the chain is read, so an unknown name fails
			// without touching signerCertChain.
			final AlgorithmID sigAlgId = DigestAlgorithms.getByName(signingAlgName);

			Cert[] certs = id.getSigningCertChain();
			signerCertChain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				// Assumes every Cert wraps an IAIK X509Certificate; any other type raises
				// ClassCastException, which is wrapped below.
				signerCertChain[i] = (X509Certificate) certs[i].getContents();
			}
			// An empty chain gives ArrayIndexOutOfBoundsException here, which is then wrapped as
			// AXSecurityException.
			if (!CertUtils.canSign(signerCertChain[0])) {
				throw new KeyUsageMismatchException();
			}
			final PrivateKey iaikKey = id.getSigningKey().getPrivateKey();

			signedContent.setCertificates(signerCertChain);
			signedContent.addSigner(iaikKey, signerCertChain[0], sigAlgId, null);
		} catch (final AXSecurityException e) {
			throw e;
		} catch (final Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Sets the content of the signed data. It takes as object and it's type.
	 * 
	 * @param content  The object to be set as content.
	 * @param mimeType MIME type string for the data object set as conter.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setContent(Object content, String mimeType) throws AXSecurityException {
		// A new SignedContent is built on every call, which drops any signers added earlier.
		signedContent = new iaik.smime.SignedContent(mode == 1 ? true : false);
		signedContent.setContent(content, mimeType);
	}

	/**
	 * Sets the content of the signed data.
	 * 
	 * @param part javax.mail.Multipart The multipart object to be set as the
	 *             content.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void setContent(Multipart part) throws AXSecurityException {
		// An already signed multipart is adopted as is, keeping its signers, instead of being
		// wrapped as content.
		if (part instanceof iaik.smime.SignedContent) {
			signedContent = (iaik.smime.SignedContent) part;
		} else {
			signedContent = new iaik.smime.SignedContent(mode == 1 ? true : false);
			signedContent.setContent(part);
		}
	}

	@Override
	public void setContentContentTransferEncoding(String transferEncodingString) {
		signedContent.setContentContentTransferEncoding(transferEncodingString);
	}

	@Override
	public javax.activation.DataHandler getDataHandler() throws AXSecurityException {
		return new javax.activation.DataHandler(this.getVendorSignedObject(), this.getContentType());
	}

	@Override
	public void setDataHandler(javax.activation.DataHandler dataHandler) throws AXSecurityException {
		// Replaces any earlier signed content, so it must be called before sign.
		signedContent = new iaik.smime.SignedContent(mode == 1 ? true : false);
		signedContent.setDataHandler(dataHandler);
	}

	@Override
	public void setContent(Object content) throws AXSecurityException {
		if (content instanceof iaik.smime.SignedContent) {
			signedContent = (iaik.smime.SignedContent) content;
		} else if (content instanceof Multipart) {
			setContent((Multipart) content);
		} else {
			// A null content throws NullPointerException here, not AXSecurityException.
			throw new AXSecurityException("invalid object type: " + content.getClass().getName());
		}
	}

	/**
	 * Gets the certificates associated with the signed data object.
	 * 
	 * @return com.tibco.security.Cert[] Array of Cert object
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public Cert[] getCertificates() throws AXSecurityException {
		Certificate[] certs = signedContent.getCertificates();

		// A message that carries no certificates gives an empty array, never null.
		if (certs == null) {
			return new Cert[0];
		}

		Cert[] result = new Cert[certs.length];

		for (int i = 0; i < certs.length; i++) {
			result[i] = CertFactory.createCert(certs[i]);
		}

		return result;
	}

	/**
	 * Verifies the signature with the associated certificate in the signed data
	 * object. The verification algorithm is same as that used to sign the data.
	 * Certificate path verification is not verified. If longer verification is
	 * desired, the certificate path must verified independently.
	 * 
	 * @return com.tibco.security.Cert Signing certificate
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public Cert verify() throws AXSecurityException {
		try {
			return CertFactory.createCert(signedContent.verify());
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Verifies the signature using specified verifying certificate and associated
	 * certificate verification algorithm. Certificate path verification is not
	 * verified. If longer verification is desired, the certificate path must
	 * verified independently.
	 * 
	 * @param cert com.tibco.security.Cert Certificate used for signature
	 *             verification.
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */
	@Override
	public void verify(Cert cert) throws AXSecurityException {
		try {
			// Only SignatureException is wrapped; other runtime failures reach the caller
			// unchanged.
			signedContent.verify(cert.getCertificate().getPublicKey());
		} catch (SignatureException e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Writes the signed content to the given stream.
	 * 
	 * @throws AXSecurityException if the underlying security provider throws an
	 *                             exception
	 */

	@Override
	public void output(java.io.OutputStream out, String verb) throws AXSecurityException, IOException {
		try {
			signedContent.writeTo(out);
		} catch (javax.mail.MessagingException e) {
			throw new AXSecurityException(e);
		}

	}

	@Override
	public String getContentType() {
		return (signedContent.getContentType());
	}

	@Override
	public Object getContent() throws AXSecurityException {
		try {
			return (signedContent.getContent());
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Gets the message digest.
	 * 
	 * @param cert
	 * @return the message digest
	 * @throws AXSecurityException
	 */

	@Override
	public byte[] getMessageDigest(Cert cert) throws AXSecurityException {
		try {
			SignerInfo[] signerInfos = signedContent.getSignerInfos();
			if (signerInfos == null || signerInfos.length < 1) {
				throw new AXSecurityException("No SignerInfos found in signed content");
			}
			// With no certificate given, the signer found by verify() is used, so this path also
			// checks the signature.
			if (cert == null) {
				cert = CertFactory.createCert(signedContent.verify());
			}

			SignerInfo signerInfo = null;
			// Signers are matched by issuer and serial number, so a certificate reissued with a
			// new serial will not match.
			IssuerAndSerialNumber target = new IssuerAndSerialNumber((X509Certificate) cert.getCertificate());
			for (int i = 0; i < signerInfos.length; i++) {
				if (signerInfos[i].getSignerIdentifier().equals(target)) {
					signerInfo = signerInfos[i];
					// The first match wins if the same signer appears more than once.
					break;
				}
			}

			if (signerInfo == null) {
				throw new AXSecurityException("Couldn't find SignerInfo in signed content");
			} else {
				return messageDigestOf(signerInfo, cert);
			}
		} catch (GeneralSecurityException e) {
			// Only the message text is kept; the original exception is not chained.
			throw new AXSecurityException("Couldn't find Message Digest: " + e.getMessage());
		}
	}

	/**
	 * Returns the digest the signer signed. The messageDigest signed attribute is used when
	 * present; otherwise the RSA signature is decrypted to recover it.
	 */
	byte[] messageDigestOf(SignerInfo signerInfo, Cert cert) throws AXSecurityException {
		Attribute attribute = signerInfo.getSignedAttribute(ObjectID.messageDigest);
		if (attribute != null) {
			// The first attribute value is taken as the OCTET_STRING holding the digest.
			return (byte[]) ((OCTET_STRING) (attribute.getValue())[0]).getValue();
		}

		try {
			byte[] contentSignature = signerInfo.getSignatureValue();

			// Recovering the digest by decryption works only for plain RSA signatures, so other
			// algorithms are rejected.
			if (!signerInfo.getSignatureAlgorithm().equals(AlgorithmID.rsaEncryption)) {
				throw new AXSecurityException(
						"Error retrieving message digest: invalid signature algorithm: " + signerInfo.getSignatureAlgorithm().toString());
			}

			// This call names a fixed JCE provider, so it fails if that provider is not installed.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");

			// Mode 2 is Cipher.DECRYPT_MODE; with the public key it undoes the PKCS#1 v1.5
			// signature padding.
			cipher.init(2, cert.getCertificate().getPublicKey());

			byte decryptedSignature[] = cipher.doFinal(contentSignature);

			// The decrypted block is a DER DigestInfo holding the digest algorithm and the digest
			// bytes.
			DigestInfo result = new DigestInfo(DerCoder.decode(decryptedSignature));

			return result.getDigest();
		} catch (AXSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new AXSecurityException("Error retrieving message digest: " + e.getMessage());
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

}
