/*
 * Reads PKCS#7 SignedData with IAIK. getMessageDigest pushes the content through a
 * SignedDataStream and returns the digest recorded by the signer matching a given certificate.
 * getCertificates returns the certificates the SignedData carries. Both parse signature as a
 * ContentInfo of type signedData, and in explicit mode they decode the signer data from it.
 * bufferSize maps a data size to a read-buffer size and is also used by the compression classes.
 */
package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class SignedDataUtil {
    /**
     * Signer matching is by issuer and serial number of cert's certificate. IOException,
     * GeneralSecurityException and PKCSParsingException are all rewrapped as AXSecurityException.
     */
    public static byte[] getMessageDigest(InputStream content, InputStream signature, int bufferSize, Cert cert) throws Exception {
		InputStream in = null;
		try {
			ContentInfoStream contentInfo = new ContentInfoStream(signature);
			if (!contentInfo.hasContent())
			    throw new AXSecurityException("ContentInfo is empty");
			if (!contentInfo.getContentType().equals(ObjectID.pkcs7_signedData))
			    throw new AXSecurityException("ContentInfo is wrong type: " + contentInfo.getContentType().getName());
			
			// SHA-1 and MD5 are both offered so the stream can digest the content with whichever
			// one the signer used.
			AlgorithmID[] mda = {AlgorithmID.sha1, AlgorithmID.md5};

			// The incoming value is treated as a data size and replaced by a buffer size, e.g.
			// 10,000,000 becomes 65536.
			bufferSize = bufferSize(bufferSize);
			SignedDataStream signedData = new SignedDataStream(content, mda);
	
			// read signedData.getContentInputStream(), else decoding not launched of digest
			in = (InputStream) signedData.getInputStream();
	
			byte[] buffer = new byte[bufferSize];
			// Reads the content to the end so that the digests are computed as the bytes pass
			// through.
			while (in.read(buffer) > 0) {
			    // nothing
			}
	
			// explicit (detached) mode: the signer infos come from the separate signature stream
			if (signedData.getMode() == 2)
			    signedData.decode(contentInfo.getContentInputStream());
	
			SignerInfo[] sis = signedData.getSignerInfos();
			if (sis == null || sis.length < 1)
			    throw new AXSecurityException("This SignedData object contains no signatures");
	
			// findSignerInfo
			SignerInfo si = null;
			// Match key for locating this certificate's SignerInfo; the first equal entry wins.
			IssuerAndSerialNumber ias = new IssuerAndSerialNumber(cert.getCertificate());
			for (int i = 0; i < sis.length; i++) {
			    if (sis[i].getIssuerAndSerialNumber().equals(ias)) {
				si = sis[i];
				break;
			    }
			}
	
			if (si == null) {
			    throw new AXSecurityException("Couldn't find SignerInfo in signed content");
			}
	
			byte[] signerDigest = null;
	
			// When a signed messageDigest attribute exists, its first value is the digest. Without
			// one, getDigest recovers it from the encrypted digest with the certificate's public
			// key.
			Attribute as = si.getAuthenticatedAttribute(ObjectID.messageDigest);
			if (as == null)
			    signerDigest = si.getDigest(cert.getCertificate().getPublicKey(), si.getEncryptedDigest());
			else {
			    ASN1Object[] ma = as.getValue();
			    OCTET_STRING digest = (OCTET_STRING) ma[0];
			    signerDigest = digest.getWholeValue();
			}

			return signerDigest;
		} catch (IOException e) {
		    throw new AXSecurityException("Error retrieving message digest: " + e.getMessage());
		} catch (GeneralSecurityException e) {
		    throw new AXSecurityException("Couldn't find Message Digest: " + e.getMessage());
		} catch (PKCSParsingException e) {
		    throw new AXSecurityException(e);
		}
    }

    public static Cert[] getCertificates(InputStream content, InputStream signature) throws Exception {
	// Fails before the rewind below when there is no signature stream to parse.
	if (signature == null) throw new AXSecurityException("no signature provided to verify");
	// rewind the signature stream before parsing it
	signature.reset();
	try {
	    ContentInfoStream contentInfo = new ContentInfoStream(signature);
	    if (!contentInfo.hasContent())
		throw new AXSecurityException("ContentInfo is empty");
	    if (!contentInfo.getContentType().equals(ObjectID.pkcs7_signedData))
		throw new AXSecurityException("ContentInfo is wrong type: " + contentInfo.getContentType().getName());
			
	    AlgorithmID[] mda = {AlgorithmID.sha1, AlgorithmID.md5};
	    SignedDataStream signedData = new SignedDataStream(content, mda);
	    // explicit (detached) mode: the certificates come from the separate signature stream
	    if (signedData.getMode() == 2)
		signedData.decode(contentInfo.getContentInputStream());
			
	    X509Certificate[] certs = signedData.getCertificates();	
	    // A SignedData without certificates yields an empty array rather than null.
	    if (certs == null)
		return new Cert[0];
	   	
	    Cert[] ret = new Cert[certs.length];
	    for (int i = 0; i < certs.length; i++) {
		// Wraps each X.509 certificate in the toolkit's Cert type, keeping the original order.
		ret[i] = CertFactory.createCert((Object) certs[i]);
	    }
	    return ret;

	} catch (IOException e) {
	    throw new AXSecurityException("Error retrieving message digest: " + e.getMessage());
	} catch (GeneralSecurityException e) {
	    throw new AXSecurityException("Couldn't find Message Digest: " + e.getMessage());
	} catch (PKCSParsingException e) {
	    throw new AXSecurityException(e);
	}
    }

    
    /**
     * Sizes up to 3,000,000 (including -1 for unknown) give 8096, above that up to 5,000,000 give
     * 16192, up to 25,000,000 give 65536, and anything larger gives 256000, e.g. 4,000,000 gives
     * 16192.
     */
    protected static int bufferSize(int size) {
		int BUFFER_SIZE = 8096;
		if (size > 3000000 && size <= 5000000)
			BUFFER_SIZE = 16192;
		 else if (size > 5000000 && size <= 25000000)
			BUFFER_SIZE = 65536;
		 else if (size > 25000000)
			BUFFER_SIZE = 256000;
		return BUFFER_SIZE;
    }
}
