package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.smime.PKCS7Util;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.DigestInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.smime.SMimeEncrypted;
import iaik.smime.SMimeSigned;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * PKCS#7/S/MIME signing, verification, digest extraction and enveloping over streams; failures are
 * reported as AXSecurityException.
 */
public class Pkcs7UtilImpl implements PKCS7Util {

	/**
	 * Return a pkcs7 signed object
	 * 
	 * @param data
	 *            the object to sign. currently SignedData cms object is being
	 *            used internally.
	 * @param certChain
	 *            certificate chain to include in the signature (usually
	 *            End-entity first with the root last).
	 * @param signingKey
	 *            the signing key
	 * @param keyAlgorithm
	 *            the algorithm used to sign the content
	 * @param digestAlgorithm
	 *            the digest algorithm
	 * @return the signed data
	 * @exception AXSecurityException
	 *                AXSecurityException thrown in case of problems
	 */
	@Override
	public byte[] signData(InputStream data, Cert[] certChain,
			PK signingKey, String keyAlgorithm, String digestAlgorithm)
			throws AXSecurityException {
		// The whole signed output is held in memory; signDataToStream writes it to a
		// caller-supplied stream instead.
		ByteArrayOutputStream bosOut = new ByteArrayOutputStream();
		signDataToStream(data, certChain, signingKey, keyAlgorithm,
				digestAlgorithm, bosOut);
		return bosOut.toByteArray();
	}

	@Override
	public void signDataToStream(InputStream data, Cert[] certChain,
			PK signingKey, String keyAlgorithm, String digestAlgorithm,
			OutputStream out) throws AXSecurityException {

		if (data == null) {
			throw new AXSecurityException("no Data available to sign");
		}

		try {
			// EXPLICIT mode: the written PKCS#7 holds the signature but not the content itself.
			SMimeSigned sd = new SMimeSigned(data, SignedDataStream.EXPLICIT);
			X509Certificate[] x509Array = new X509Certificate[certChain.length];
			for (int i = 0; i < certChain.length; i++) {
				// Each Cert must wrap an iaik X509Certificate; otherwise the ClassCastException is
				// not caught here and reaches the caller.
				x509Array[i] = (X509Certificate) certChain[i].getContents();
			}

			sd.setCertificates(x509Array);

			// digest algorithm
			AlgorithmID hashAlg = DigestAlgorithms
					.getByName(digestAlgorithm);

			/**
			 * DSA keys do not support MD5/DSA signing so need to throw
			 * exception
			 */
			if(digestAlgorithm.equalsIgnoreCase("MD5") &&
					keyAlgorithm.equalsIgnoreCase("DSA")) {
				throw new AXSecurityException("DSA with MD5 is not supported");
			}

			AlgorithmID sigAlg;
			if (keyAlgorithm.equalsIgnoreCase("RSA")) {
				sigAlg = AlgorithmID.rsaEncryption;
			} else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
				sigAlg = AlgorithmID.dsa;
			} else {
				throw new AXSecurityException("unrecognized signature algorithm "
						+ keyAlgorithm);
			}
			// The signer is identified by issuer and serial of certChain[0], so the signing
			// certificate must come first; an empty chain throws ArrayIndexOutOfBoundsException.
			SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(
					(X509Certificate) certChain[0].getContents()),
					hashAlg, sigAlg, (PrivateKey) signingKey.getContents());
			sd.addSignerInfo(si);

			// The content has to be read through this stream so the signer's digest is computed
			// before writeTo.
			InputStream dataIn = sd.getInputStream();
			byte[] buffer = new byte[bufferSize(dataIn.available())];
			int len = 0;
			while ((len = dataIn.read(buffer)) > 0) {
			}
			sd.writeTo(out, len);

		} catch (NoSuchAlgorithmException nsae) {
			throw new AXSecurityException(nsae);

		} catch (IOException ioe) {
			throw new AXSecurityException(ioe);
		}

	}

	/**
	 * Verify a pkcs7 signed object against optional content returning an
	 * array of signers
	 * 
	 * @param signedData
	 *            the signed object
	 * @param content
	 *            Optional argument to signedData, if signedData doesn't contain
	 *            embedded content.
	 * @return the array of signers (End-entity first with the root last)
	 */
	@Override
	public Cert[] verify(InputStream signedData, InputStream content)
			throws AXSecurityException {
		// With no certificate given, the signer certificate is taken from the message itself.
		return verifyAndCollectSigners(signedData, content, null);
	}

	/**
	 * Verify a pkcs7 signed object against optional content with the
	 * specified X509 certificate
	 * 
	 * @param signedData
	 *            the signed object
	 * @param content
	 *            Optional argument to signedData, if signedData doesn't contain
	 *            embedded content.
	 * @param verifyWithCert
	 *            The certificate with which the signature is to be verified
	 * @exception AXSecurityException
	 *                AXSecurityException thrown in case of problems
	 */
	@Override
	public void verify(InputStream signedData, InputStream content,
			Cert verifyWithCert) throws AXSecurityException {
		verifyAndCollectSigners(signedData, content, verifyWithCert);
	}

	/**
	 * Verifies, then returns the chain starting at the matching signer's certificate; null when
	 * the message carries no certificates or the signer's certificate is not among them.
	 */
	Cert[] verifyAndCollectSigners(InputStream signedData,
			InputStream content, Cert verifyWithCert)
			throws AXSecurityException {

		if (signedData == null) {
			throw new AXSecurityException("no signature provided to verify");
		}

		try {
			int dataAvailable = 0;
			// available() only sizes the read buffer; null content means implicit mode and the
			// default 8096-byte buffer.
			if(content != null) {
				dataAvailable = content.available();
			}

			// Content goes first: parseSignedData treats a non-null first stream as detached
			// content and decodes the second as the PKCS#7 object.
			SMimeSigned sd = parseSignedData(content, signedData,
					dataAvailable);

			SignerInfo[] signerInfos = sd.getSignerInfos();

			if (signerInfos == null || signerInfos.length < 1) {
				throw new AXSecurityException(
						"This SignedData object contains no signatures");
			}

			X509Certificate verifyWith = null;

			// if we are verifying using someone else's cert use that
			try {
				if (verifyWithCert == null) {
					// The library picks the signer certificate from the message and returns it.
					verifyWith = (X509Certificate) sd.verify();
				} else {
					// Only the public key of verifyWithCert takes part in this check.
					sd.verify(verifyWithCert.getCertificate().getPublicKey());
				}
			} catch (SignatureException se) {
				throw new AXSecurityException(se);
			}

			// try to find the signer info for the given cert
			SignerInfo signerInfo = null;
			X509Certificate result = null;
			if (verifyWithCert == null) {
				result = verifyWith;
			} else {
				result = (X509Certificate)verifyWithCert.getCertificate();
			}
			// If no SignerInfo matches, signerInfo stays null and collectCertChain reports that as
			// AXSecurityException.
			for (int i=0; i< signerInfos.length;i++) {
				if (signerInfos[i].getSignerIdentifier().identifiesCert(result)) {
					signerInfo = signerInfos[i];
					break;
				}
			}

			return collectCertChain(sd, signerInfo);
		} catch (IOException ioe) {
			throw new AXSecurityException(ioe);
		}
	}

	/**
	 * Get the signed digest from the signed Data and return the 
	 * value. Support IMPLICIT and EXPLICIT signature.  
	 * 
	 * @param signedData
	 *            Optional argument to signedData, if signedData doesn't contain
	 *            embedded content - for implicit signature only .
	 * @param content
	 *            the signed object
	 * @param verifyWithCert
	 *            the signer's certificate used to find the signer
	 *            information.
	 * @return the signed digest
	 * @exception AXSecurityException
	 *                AXSecurityException thrown in case of problems
	 */
	@Override
	public byte[] getSignedMessageDigest(InputStream signedData,
			InputStream content, int contentLength, Cert verifyWithCert)
	throws AXSecurityException {
		return extractMessageDigest(signedData, content, 
									                contentLength, verifyWithCert, null);
	}
	
	/**
	 * Returns the digest signed for verifyWithCert, which must not be null.
	 */
	public byte[] extractMessageDigest(InputStream signedData,
			InputStream content, int contentLength, Cert verifyWithCert, 
																				                ByteArrayOutputStream baOut)
			throws AXSecurityException {

		byte[] digest = null;
		
		try {
		  // First stream is detached content (explicit mode) or null (implicit mode); see
		  // parseSignedData.
		  SMimeSigned sd = parseSignedData(signedData, content, contentLength);

		  SignerInfo[] signerInfos = sd.getSignerInfos();

			if (signerInfos == null || signerInfos.length < 1) {
				throw new AXSecurityException(
						"This SignedData object contains no signatures");
			}
     
			// try to find the signer info for the given cert
			SignerInfo signerInfo = null;
			X509Certificate result = (X509Certificate) verifyWithCert
					.getCertificate();
			for (int i=0; i< signerInfos.length;i++) {
				if (signerInfos[i].getSignerIdentifier().
				                                    identifiesCert(result)) {
					signerInfo = signerInfos[i];
					break;
				}
			}
			
			if (signerInfo == null) {
				throw new AXSecurityException(
					"Couldn't find SignerInfo in signed content");
			}
			
		  // If the signed digest can't be read, fall back to decrypting
		  // the signature value.
      try{
      	digest = signerInfo.getSignedDigest();
			}catch(CMSException ce) {
			  // A CMSException leaves digest null so the RSA fallback below runs.
			  ;	
			}  
			 
			if(digest == null){
				  byte[] signatureValue = signerInfo.getSignatureValue();
					
					// decrypt the signature value
				  if (signerInfo.getSignatureAlgorithm().equals(
				                       AlgorithmID.rsaEncryption ))
				  {
						// For RSA the signature value decrypts with the signer's public key to a
						// DER DigestInfo holding the digest.
						Cipher decrypt = Cipher.getInstance(
																				 "RSA/ECB/PKCS1Padding", "Entrust");
						decrypt.init(Cipher.DECRYPT_MODE, 
							verifyWithCert.getCertificate().getPublicKey());
						DigestInfo digestInfo = 
						            new DigestInfo(DerCoder.decode(
						              decrypt.doFinal(signatureValue)));
						return digestInfo.getDigest();
				  }	
		  	}
		  	
		  	// Null here means no signed digest could be read and the signer is not RSA.
		  	return digest;
		}catch (Exception ioe) {
			// Every failure, including AXSecurityException raised above, is rewrapped with the
			// same message.
			throw new AXSecurityException("Error retrieving message digest",
					ioe);
		}
	}

	/**
	 * Chain order is signer first, then each issuer found in the message, matched by subject DN
	 * only.
	 */
	Cert[] collectCertChain(SignedDataStream signedData, SignerInfo signerInfo)
			throws AXSecurityException {

		try {
			Certificate[] certificateArray = signedData
					.getCertificates();

			// No certificates in the message gives null, not an empty array.
			if (certificateArray == null) {
				return null;
			}
			int certificateArrayLength = certificateArray.length;
			ArrayList certs = new ArrayList();
			// collect certs from the array here into arrayList..
			X509Certificate cert = signedData
					.getCertificate(signerInfo.getSignerIdentifier());

			// start our sequence from the signing cert
			if (cert != null) { // If couldn't find the cert from SignerInfo's
				// ID, return null
				certs.add(cert);

			} else {
				return null;
			}

			// The walk ends at a self-signed certificate or when no unused certificate has the
			// issuer's subject DN.
			Principal subject;
			Principal issuer;
			boolean certFound;

			// chase the chain
			for (;;) {
				subject = cert.getSubjectDN();
				issuer = cert.getIssuerDN();

				// self signed, so we're done
				if (subject.equals(issuer)) {
					break;
				}

				certFound = false;

				for (int i = 0; i < certificateArrayLength; i++) {
					X509Certificate certificate = (X509Certificate) certificateArray[i];
					// The contains check adds each certificate at most once, so the walk ends even
					// when DNs form a cycle, after at most certificateArrayLength additions.
					if (certificate.getSubjectDN().equals(issuer)
							&& !certs.contains(certificate)) {
						cert = certificate;
						certs.add(cert);
						certFound = true;
						break;
					}
				}

				// didn't find the issuer, so we're at the top of the cert chain
				if (!certFound) {
					break;
				}

			}
			Cert[] certChain = new Cert[certs.size()];
			int i = 0;
			Iterator itr = certs.iterator();
			while(itr.hasNext()) {
				Cert cChain = CertFactory.createCert((java.security.cert.X509Certificate) itr
				.next());
				certChain[i++] = cChain;
			}
			return certChain;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Write a pkcs7 enveloped object to the given stream
	 * 
	 * @param content
	 *            Content to be enveloped
	 * @param recipientCerts
	 *            Certs used to envelop data
	 * @param keyEncKey
	 *            not used
	 * @param algorithm
	 *            Algorithm used to envelop data
	 * @param out
	 *            the stream receiving the enveloped data
	 * @exception AXSecurityException
	 *                AXSecurityException thrown in case of problems
	 */
	@Override
	public void encryptToStream(InputStream content, Cert[] recipientCerts,
			PK keyEncKey, int algorithm, OutputStream out)
			throws AXSecurityException, java.io.IOException {

		AlgorithmID encAlg;
		// -1 is kept for DES and triple DES; RC2 and AES pass their key length in bits.
		int keySize = -1;

		// These codes must stay in step with SmimeEncryptedContentImpl.encrypt.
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

		// encrypt to the given cert
		try {
			SMimeEncrypted ej = new SMimeEncrypted(content, encAlg, keySize);
			RecipientInfo[] recipientInfos 
			                  = new RecipientInfo[recipientCerts.length];
			for (int i = 0; i < recipientCerts.length; i++) {
				X509Certificate x509cert = (X509Certificate) recipientCerts[i]
						.getCertificate();

			         /**
			          * Only RSA recipients are supported
			          */
		            if (x509cert.getPublicKey() instanceof DSAPublicKey) {
			        	throw new AXSecurityException(
			                  "Error: DSA certificate is not supported for encryption");
			        }
		          
				// Only DSA keys are rejected above; every other key is added with rsaEncryption.
				recipientInfos[i] = 
					new KeyTransRecipientInfo(x509cert, AlgorithmID.rsaEncryption);
			}
			ej.setRecipientInfos(recipientInfos);

			// content.available() only picks the write buffer size; 0 gives 8096.
			ej.writeTo(out, bufferSize(content.available()));

		} catch (NoSuchAlgorithmException nsae) {
			throw new AXSecurityException(nsae);
		}
	}

	@Override
	public byte[] encrypt(InputStream content, Cert[] recipientCerts,
			PK keyEncKey, int algorithm) throws AXSecurityException,
			java.io.IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encryptToStream(content, recipientCerts, keyEncKey, algorithm, out);

		return out.toByteArray();

	}

	@Override
	public byte[] decrypt(InputStream envelopedData, Identity decryptionIdentity)
			throws AXSecurityException, java.io.IOException{

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decryptToStream(envelopedData, decryptionIdentity, out);

		return out.toByteArray();
	}

	@Override
	public void decryptToStream(InputStream envelopedData,
			Identity decryptionIdentity, OutputStream out)
			throws AXSecurityException, java.io.IOException {

		try {
			// setupCipher must run before getInputStream so the stream yields plaintext.
			SMimeEncrypted e_data = new SMimeEncrypted(envelopedData);

			e_data.setupCipher(
					decryptionIdentity.getEncryptionKey().getPrivateKey(),
					(X509Certificate) decryptionIdentity
							.getEncryptionCertificate().getContents());
			InputStream dataIn = e_data.getInputStream();

			int dataAvailable = dataIn.available();
			int bufferLength = bufferSize(dataAvailable);

			byte[] buffer = new byte[bufferLength];
			int len = 0;
			// Copies until end of stream, so the whole plaintext passes through out.
			while ((len = dataIn.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Examples: 4,000,000 gives 16192; exactly 3,000,000 gives 8096; 30,000,000 gives 256000; zero
	 * or negative gives 8096. Same thresholds as SignedDataDigests.bufferSize.
	 */
	int bufferSize(int dataAvailable) {

		// default buffer for small amounts of data
		int bufferLength = 8096;
		if (dataAvailable > 3000000 && dataAvailable <= 5000000) {
			bufferLength = 16192;
		} else if (dataAvailable > 5000000 && dataAvailable <= 25000000) {
			bufferLength = 65536;
		} else if(dataAvailable > 25000000) {
		  bufferLength = 256000;	
		}
		
		return bufferLength;
	}
	
  /**
   * Non-null first stream: explicit mode, that stream is the raw content hashed with every
   * algorithm from DigestAlgorithms, and the second is decoded as the PKCS#7 afterwards. Null
   * first stream: the second must be an implicit PKCS#7 carrying its own content.
   */
  SMimeSigned parseSignedData(InputStream signedData,
			InputStream content,
			int contentLen) throws AXSecurityException {
	SMimeSigned sd = null;
	try {
		int bufferLength = bufferSize(contentLen);

		if (signedData != null) {
			AlgorithmID[] algorithms = DigestAlgorithms.getAlgorithms();
			sd = new SMimeSigned(signedData, algorithms);
		} else {
			sd = new SMimeSigned(content);
		}

		// check the signing mode
		int signatureMode = sd.getMode();
		// The XOR throws when the parsed mode disagrees with which stream was supplied.
		if ((signatureMode == SignedDataStream.EXPLICIT)
				^ (signedData != null)) {
			throw new AXSecurityException("signing mode "
					+ ((signatureMode == SignedDataStream.EXPLICIT) ? "EXPLICIT"
							: "IMPLICIT") + " not expected.");
		}
		
		InputStream dataIn = sd.getInputStream();

		byte[] buffer = new byte[bufferLength];
		// Draining the content computes the digests, so decode must come after it.
		while (dataIn.read(buffer) > 0)
			;		

		// in explicit mode decode the PKCS#7 object after reading the content
		if (signatureMode == SignedDataStream.EXPLICIT) {
			sd.decode(content);
		}
	} catch (Exception e) {
		throw new AXSecurityException(e);
	}
	
	return sd;
  }

}
