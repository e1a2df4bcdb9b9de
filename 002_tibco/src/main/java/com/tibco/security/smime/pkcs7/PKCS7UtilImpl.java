/*
 * Implements S/MIME signing, signature verification, digest recovery, encryption and decryption on
 * top of the IAIK CMS and S/MIME classes. It converts between this package's Cert, PK and Identity
 * wrappers and IAIK's X509Certificate and key types. Signing produces a detached signature.
 * Verification accepts either a detached signature with its content or a signature that carries
 * the content inside. Both verification and digest recovery go through readSignedData, which pulls
 * the content through to compute digests before parsing a detached signature, and
 * getSignerCertificates then rebuilds the signer's chain from the certificates carried in the
 * message. Every streaming loop sizes its buffer with bufferSize from the stream's available()
 * estimate, and library failures are rethrown as AXSecurityException.
 */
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
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

public class PKCS7UtilImpl implements PKCS7Util {

    /**
     * Buffers the whole signed output in memory; signDataToStream writes the same bytes straight
     * to a caller's stream.
     */
    public byte[] signData(InputStream in, Cert[] signerChain, PK key, String signAlg,
                           String digestAlg)
            throws AXSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signDataToStream(in, signerChain, key, signAlg, digestAlg, out);
        return out.toByteArray();
    }

    /**
     * Precondition: signerChain must be non-empty and must have the signer's own certificate
     * first, since element 0 supplies the issuer and serial number for the SignerInfo; the whole
     * array is embedded in the message in the given order. key must wrap the PrivateKey that
     * matches that certificate.
     */
    public void signDataToStream(InputStream in, Cert[] signerChain, PK key, String signAlg,
                                 String digestAlg, OutputStream out)
            throws AXSecurityException {

        if (in == null) {
            throw new AXSecurityException("no Data available to sign");
        }

        try {

            // mode 2: explicit (detached) signature
            SMimeSigned signedData = new SMimeSigned(in, 2);

            X509Certificate[] x509ChainArray = new X509Certificate[signerChain.length];
            for (int i = 0; i < signerChain.length; i++)
                x509ChainArray[i] = (X509Certificate) signerChain[i].getContents();


            signedData.setCertificates(x509ChainArray);

            AlgorithmID digestAlgID = null;

            // Names are matched ignoring case, so "sha", "SHA1" and "Sha1" all select SHA-1. The
            // MD5-with-DSA rejection happens here, before signAlg itself is checked, so the pair
            // "MD5"/"DSA" fails with that specific message.
            if (digestAlg.equalsIgnoreCase("SHA") || digestAlg.equalsIgnoreCase("SHA1")) {
                digestAlgID = AlgorithmID.sha1;
            } else if (digestAlg.equalsIgnoreCase("MD5")) {
                if (signAlg.equalsIgnoreCase("DSA"))
                    throw new AXSecurityException("DSA with MD5 is not supported");
                digestAlgID = AlgorithmID.md5;
            } else {
                throw new AXSecurityException("unrecognized message digest algorithm " +
                                                      digestAlg);
            }

            AlgorithmID signAlgID = null;

            if (signAlg.equalsIgnoreCase("RSA")) {
                signAlgID = AlgorithmID.rsaEncryption;
            } else if (signAlg.equalsIgnoreCase("DSA")) {
                signAlgID = AlgorithmID.dsa;
            } else {
                throw new AXSecurityException("unrecognized signature algorithm " + signAlg);
            }

            signedData.addSignerInfo(new SignerInfo(
                    new IssuerAndSerialNumber((X509Certificate) signerChain[0].getContents()),
                    digestAlgID,
                    signAlgID,
                    (PrivateKey) key.getContents()));


            // read the content through so that the digest gets computed
            InputStream cis = signedData.getInputStream();
            // The buffer only drains the stream to feed the digest. Its size comes from
            // available(), which is an estimate and may be 0, and 0 gives the 8096-byte default.
            byte buffer[] = new byte[bufferSize(cis.available())];
            int read = 0;
            while ((read = cis.read(buffer)) > 0) {
            }
            signedData.writeTo(out, read);
            return;

        } catch (java.security.NoSuchAlgorithmException nsae) {
            // Only these two checked exception types are wrapped here; the AXSecurityExceptions
            // thrown above for unknown algorithm names leave the method directly.
            throw new AXSecurityException(nsae);
        } catch (java.io.IOException ioe) {
            throw new AXSecurityException(ioe);
        }
    }

    /**
     * Verifies using the signer certificate the library finds in the message and returns that
     * signer's chain, signer first. contentIn is null when the content is inside the signature and
     * non-null for a detached signature.
     */
    public Cert[] verify(InputStream sigIn, InputStream contentIn)
            throws AXSecurityException {
        return verifySignature(sigIn, contentIn, null);
    }

    /**
     * Verifies with the public key of the given certificate instead of one carried in the message;
     * the chain that verifySignature builds is discarded.
     */
    public void verify(InputStream sigIn, InputStream contentIn, Cert signatureCert)
            throws AXSecurityException {
        verifySignature(sigIn, contentIn, signatureCert);
    }

    Cert[] verifySignature(InputStream sigIn, InputStream contentIn, Cert signatureCert)
            throws AXSecurityException {

        if (sigIn == null) {
            throw new AXSecurityException("no signature provided to verify");
        }

        Cert[] pkcs7CertChain = null;

        try {

            // available() only sizes the read buffer, so an inaccurate estimate changes speed, not
            // the result.
            int approxContentSize = 0;
            if (contentIn != null) {
                approxContentSize = contentIn.available();
            }
            SMimeSigned signedData = readSignedData(contentIn, sigIn, approxContentSize);

            SignerInfo[] signInfos = signedData.getSignerInfos();

            if ((signInfos == null) || (signInfos.length < 1))
                throw new AXSecurityException("This SignedData object contains no signatures");


            X509Certificate verifiedCert = null;

            try {

                // Without a supplied certificate the library's verify returns the certificate that
                // verified the signature; with one, only its public key is used and verifiedCert
                // stays null.
                if (signatureCert == null) {
                    verifiedCert = signedData.verify();
                } else {
                    signedData.verify(signatureCert.getCertificate().getPublicKey());
                }
            } catch (java.security.SignatureException se) {

                throw new AXSecurityException(se);
            }

            SignerInfo certSigner = null;

            X509Certificate userCert = null;
            
            if (signatureCert == null) {
                userCert = verifiedCert;
            } else {
                userCert = (X509Certificate) signatureCert.getCertificate();
            }

            // Picks the SignerInfo whose identifier matches the verifying certificate, so the
            // returned chain belongs to that signer even when the message has several signers; the
            // first match wins.
            for (int i = 0; i < signInfos.length; i++) {

                if (signInfos[i].getSignerIdentifier().identifiesCert(userCert)) {
                    certSigner = signInfos[i];
                    break;
                }
            }
            
            pkcs7CertChain = getSignerCertificates(signedData, certSigner);
        } catch (java.io.IOException ioe) {
            throw new AXSecurityException(ioe);
        }

        return pkcs7CertChain;
    }

    public byte[] getSignedMessageDigest(InputStream contentIn, InputStream sigFile,
                                         int approxContentSize, Cert signerCert)
            throws AXSecurityException {

        return computeSignedMessageDigest(contentIn, sigFile, approxContentSize, signerCert, null);
    }

    /**
     * Returns the digest that signerCert's signer signed, taken first from getSignedDigest and
     * otherwise recovered by decrypting an RSA signature value. For a non-RSA signature where
     * getSignedDigest gives nothing, the result is null. Every failure, including the two checks
     * below, is rethrown wrapped with the message "Error retrieving message digest".
     */
    public byte[] computeSignedMessageDigest(InputStream contentIn, InputStream sigFile,
                                             int approxContentSize, Cert signerCert,
                                             ByteArrayOutputStream messageDigest)
            throws AXSecurityException {

        byte[] digestBytes = null;

        try {
            SMimeSigned signedData = readSignedData(contentIn, sigFile, approxContentSize);


            SignerInfo[] signInfos = signedData.getSignerInfos();

            if ((signInfos == null) || (signInfos.length < 1))
                throw new AXSecurityException("This SignedData object contains no signatures");

            SignerInfo certSigner = null;
            for (int i = 0; i < signInfos.length; i++) {

                if (signInfos[i].getSignerIdentifier()
                        .identifiesCert((X509Certificate) signerCert.getCertificate())) {
                    certSigner = signInfos[i];
                    break;
                }
            }

            // Unlike verifySignature, a signer that cannot be matched is an error here.
            if (certSigner == null) {
                throw new AXSecurityException("Couldn't find SignerInfo in signed content");
            }

            try {
                digestBytes = certSigner.getSignedDigest();
            } catch (CMSException ce) {
                // fall back to decrypting the signature value below
            }


            // Reached both when getSignedDigest threw and when it returned null.
            if (digestBytes == null) {

                byte[] sigValue = certSigner.getSignatureValue();

                if (certSigner.getSignatureAlgorithm().equals(AlgorithmID.rsaEncryption)) {

                    // Decrypting a PKCS#1 v1.5 RSA signature with the public key recovers the
                    // DER-encoded DigestInfo that was signed, which holds the digest algorithm and
                    // the digest bytes.
                    Cipher cip = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cip.init(Cipher.DECRYPT_MODE, signerCert.getCertificate().getPublicKey());


                    byte[] decValue = cip.doFinal(sigValue);

                    DigestInfo digestInfo = new DigestInfo(DerCoder.decode(decValue));

                    digestBytes = digestInfo.getDigest();
                }
            }
        } catch (Exception ge) {
            throw new AXSecurityException("Error retrieving message digest",ge);

        }

        return digestBytes;
    }

    Cert[] getSignerCertificates(SignedDataStream sds, SignerInfo si)
            throws AXSecurityException {

        Cert[] pkcs7CertChain = null;

        try {

            java.security.cert.Certificate[] certs = sds.getCertificates();

            if (certs == null)
                return null;

            int numCerts = certs.length;

            ArrayList certChain = new ArrayList();

            X509Certificate signerCert = sds.getCertificate(si.getSignerIdentifier());

            if (signerCert != null) {

                certChain.add(signerCert);

                // follow the issuers up to a self-signed certificate
                while (true) {
                    Principal subject = signerCert.getSubjectDN();
                    Principal issuer = signerCert.getIssuerDN();

                    if (subject.equals(issuer))
                        break;

                    boolean foundCert = false;
                    for (int i = 0; i < numCerts; i++) {
                        X509Certificate cert = (X509Certificate) certs[i];
                        // Issuer and subject are compared as distinguished names only, and the
                        // first certificate whose subject matches is taken.
                        if (cert.getSubjectDN().equals(issuer)) {
                            // A certificate already in the chain ends the walk, so an issuer cycle
                            // cannot loop forever: foundCert stays false and the outer loop exits.
                            if (certChain.contains(cert))
                                break;
                            certChain.add(cert);
                            signerCert = cert;
                            foundCert = true;
                            break;
                        }
                    }

                    if (!foundCert)
                        break;
                }

                // Converted in chain order, so index 0 is always the signer's certificate.
                pkcs7CertChain = new Cert[certChain.size()];
                Iterator iter = certChain.iterator();
                int i = 0;
                while (iter.hasNext()) {
                    Cert axCert = CertFactory.createCert(iter.next());

                    pkcs7CertChain[i++] = axCert;

                }
            }
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }

        return pkcs7CertChain;
    }

    /**
     * Maps symmAlgId to a content-encryption algorithm and key length. 1 and 2 give RC2 at 40 and
     * 128 bits, 11 gives DES, 21 gives triple DES, and 30, 32 and 34 give AES at 128, 192 and 256
     * bits. Any other value throws before the input is touched.
     */
    public void encryptToStream(InputStream is, Cert[] recipientCerts, PK pk, int symmAlgId,
                                OutputStream out)
            throws AXSecurityException, java.io.IOException {

        AlgorithmID sea = null;
        int keySize = -1;

        switch (symmAlgId) {

            case 1: {
                sea = AlgorithmID.rc2_CBC;
                keySize = 40;
                break;
            }

            case 2: {
                sea = AlgorithmID.rc2_CBC;
                keySize = 128;
                break;
            }

            // DES and triple DES leave keySize at -1, and that value is passed on unchanged.
            case 11: {
                sea = AlgorithmID.des_CBC;
                break;
            }

            case 21: {
                sea = AlgorithmID.des_EDE3_CBC;
                break;
            }

            case 30: {
                sea = AlgorithmID.aes_128_CBC;
                keySize = 128;
                break;
            }

            case 32: {
                sea = AlgorithmID.aes_192_CBC;
                keySize = 192;
                break;
            }

            case 34: {
                sea = AlgorithmID.aes_256_CBC;
                keySize = 256;
                break;
            }

            default:
                throw new AXSecurityException("unsupported algorithm: " + symmAlgId);
        }

        try {

            SMimeEncrypted encData = new SMimeEncrypted(is, sea, keySize);

            int numRec = recipientCerts.length;

            RecipientInfo[] recInfos = new RecipientInfo[numRec];
            // Every recipient must hold a non-DSA key. The first DSA certificate aborts the whole
            // operation before anything is written, and each accepted recipient gets its own RSA
            // key-transport entry, so any one of them can decrypt.
            for (int i = 0; i < numRec; i++) {

                X509Certificate x509RecipCert = (X509Certificate) recipientCerts[i].getCertificate();

                if (x509RecipCert.getPublicKey() instanceof DSAPublicKey) {

                    throw new AXSecurityException
                            ("Error: DSA certificate is not supported for encryption");
                }


                recInfos[i] = new KeyTransRecipientInfo(x509RecipCert, AlgorithmID.rsaEncryption);
            }

            encData.setRecipientInfos(recInfos);

            // available() is read before encryption consumes the stream and only sizes the copy
            // buffer.
            encData.writeTo(out, bufferSize(is.available()));

        } catch (java.security.NoSuchAlgorithmException nse) {
            // Only NoSuchAlgorithmException is wrapped here; IOException from the streams
            // propagates as declared.
            throw new AXSecurityException(nse);
        }

    }

    public byte[] encrypt(InputStream is, Cert[] recipientCerts, PK pk,
                          int symmAlgId)
            throws AXSecurityException, java.io.IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptToStream(is, recipientCerts, pk, symmAlgId, out);
        return out.toByteArray();
    }

    /**
     * Holds the whole plaintext in memory; decryptToStream copies it to a caller's stream instead.
     */
    public byte[] decrypt(InputStream encrypted, Identity id)
            throws AXSecurityException, java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decryptToStream(encrypted, id, out);
        return out.toByteArray();
    }

    /**
     * The identity's encryption key decrypts the message, and its encryption certificate is passed
     * along to identify this identity's recipient entry. Any failure, including I/O errors, is
     * rethrown as AXSecurityException.
     */
    public void decryptToStream(InputStream encrypted, Identity id, OutputStream out)
            throws AXSecurityException, java.io.IOException {

        try {

            SMimeEncrypted encData = new SMimeEncrypted(encrypted);

            PK encKey = id.getEncryptionKey();

            PrivateKey privateKey = encKey.getPrivateKey();

            Cert encCert = id.getEncryptionCertificate();

            encData.setupCipher(privateKey, (X509Certificate) encCert.getContents());

            InputStream decryptedData = encData.getInputStream();

            int bufSize = bufferSize(decryptedData.available());

            byte buf[] = new byte[bufSize];

            int bread;

            // Reads until end of stream and writes exactly the bytes returned by each read.
            while ((bread = decryptedData.read(buf, 0, bufSize)) != -1) {

                out.write(buf, 0, bread);
            }
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }

    }

    /**
     * Picks a copy-buffer length from an approximate content size in bytes: up to 3,000,000 gives
     * 8096, above that up to 5,000,000 gives 16192, up to 25,000,000 gives 65536, and beyond that
     * 256000. Zero or negative sizes, which are common because available() may report 0, fall into
     * the first band. For example, 10,000,000 yields 64 * 1024 = 65536.
     */
    int bufferSize(int contentSize) {
        int bufSize = 8096; 

        if (contentSize > 3000000 && contentSize <= 5000000) {
            bufSize = 16192;
        } else if (contentSize > 5000000 && contentSize <= 25000000) {
            bufSize = 64 * 1024;
        } else if (contentSize > 25000000) {
            bufSize = 250 * 1024;
        }
        return bufSize;
    }

    /**
     * Builds an SMimeSigned either from detached content plus a separate signature (contentIn
     * non-null) or from a signature that encapsulates its content (contentIn null). It reads the
     * content through and returns the object ready for getSignerInfos and verify. All failures,
     * including a mode mismatch, are rethrown wrapped in AXSecurityException.
     */
    SMimeSigned readSignedData(InputStream contentIn, InputStream sigIn, int approxContentSize)
            throws AXSecurityException {

        SMimeSigned signedData = null;
        InputStream cis = null;

        try {
            int bufSize = bufferSize(approxContentSize);

            // Over detached content, only SHA-1 and MD5 digests are computed, matching the two
            // digests signDataToStream can produce; sigIn is not parsed yet.
            if (contentIn != null) {
                AlgorithmID[] algorithms = new AlgorithmID[]{AlgorithmID.sha1,
                                                             AlgorithmID.md5};

                signedData = new SMimeSigned(contentIn, algorithms);
            } else {
                // With no separate content, the signature stream is parsed at once and the content
                // is read from inside it.
                signedData = new SMimeSigned(sigIn);
            }

            // Example: a detached signature passed with contentIn null parses as mode 2 and is
            // rejected as "EXPLICIT not expected".
            int signingMode = signedData.getMode();

            // detached content requires explicit mode, no content requires implicit mode
            if ((contentIn != null) ^ (signingMode == 2)) {
                throw new AXSecurityException("signing mode "
                                                      + (signingMode == 2 ?
                        "EXPLICIT" :
                        "IMPLICIT") + " not expected.");
            }

            cis = signedData.getInputStream();

            byte[] buffer = new byte[bufSize];
            int read = 0;

            // read the content through so that the digest gets computed
            while ((read = cis.read(buffer)) > 0) {
            }

            // The detached signature is parsed only after the content has been read through, so
            // the digests computed above are complete when the signer infos are checked.
            if (signingMode == 2) {
                signedData.decode(sigIn);
            }
        } catch (Exception se) {
            throw new AXSecurityException(se);
        }
        return signedData;
    }
}
