package com.tibco.security.impl.ibm;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateAlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.DN;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.ooOO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

/**
 * CSR - a certificate signing request. This object stores and can give a private key back. It
 * builds a DER encoded request from the DN for the purpose of sending it off to a CA to have
 * it be signed.
 */
public class CSRImpl extends CSR implements java.io.Serializable {

    private static final long serialVersionUID = 5123490079148048156L;

    /**
     * Holds the most recently generated private key, encrypted with the caller's password; each
     * generateCSR or generateSelfSignedCert call replaces it.
     */
    ShroudedPK secretKey = null;
    /**
     * DER bytes of the last request built by generateCSR; getPublicKey reads the key back from
     * these, so it stays null until a request has been generated.
     */
    byte[] mCSRBytes = null;
    String keyAlg = null;
    /**
     * Passed to PKFactory.createShroudedPK as the algorithm id; ShroudedPKImpl maps id 2 to SHA1
     * with three-key triple DES.
     */
    static final int keyStorageAlgorithm = 2;

    /** Create a key pair. The public key is embedded in
    the request. The private key is protected by the given password, and is returned
    via the getPrivateKey call
    */
    KeyPair createKeyPair(char[] passwd, int bitSize, String keyAlg) throws AXSecurityException {
        try {
            // create the asymmetric key pair
            KeyPairGenerator keygen = KeyPairGenerator.getInstance(keyAlg, ooOO.getInstance().getJCEProvider(0));
            // The bit size is handed straight to the generator, so any size the provider rejects
            // surfaces as an AXSecurityException.
            keygen.initialize(bitSize);
            KeyPair keypair = keygen.generateKeyPair();

            //set the private key
            secretKey = PKFactory.createShroudedPK(PKFactory.createPK(keypair.getPrivate()), passwd, keyStorageAlgorithm);
            return keypair;
        } catch (Exception t) {
            throw new AXSecurityException(t);
        }
    }

    /** Get the private key most recently generated.
    @return The private key
    */
    @Override
    public synchronized ShroudedPK getPrivateKey() {
        return secretKey;
    }

    /** Create a PKCS 10 certificate signing request in DER format.
    The keyAlgorithm will be DSA or RSA.
    @param the password to protect the private key
    @param the size of the key
    @param the algorthim : RSA or DSA
    @param the distinguished name to use
    @return The DER encoded certificate signing request.
    */
    @Override
    public synchronized byte[] generateCSR(
        char[] pwd,
        int keySizeIdentifier,
        String keyAlgorithm,
        DN distinguishedName)
        throws AXSecurityException {
        // The key pair is generated and secretKey replaced before the algorithm name is checked,
        // so an unsupported name still discards the previous private key.
        this.keyAlg = keyAlgorithm;
        KeyPair pair = this.createKeyPair(pwd, keySizeIdentifier, keyAlg);
        try {
            // build the subject name from the pDistinguishedName
            X500Name subjectName = buildSubjectName(distinguishedName);
            CertificationRequestInfo certReqInfo = null;
            certReqInfo = new CertificationRequestInfo(subjectName, pair.getPublic(), new PKCSAttributes());
            CertificationRequest certReq = null;
            String sAlg = null;
            // The digest is chosen from the key algorithm: SHA-256 for RSA and SHA for DSA. Any other
            // algorithm is rejected, even if the key generator accepted it.
            if (keyAlg.equalsIgnoreCase("RSA")) {
                sAlg = "SHA256";
            } else if (keyAlg.equalsIgnoreCase("DSA")) {
                sAlg = "SHA";
            } else {
                throw new AXSecurityException("unrecognized key algorithm: " + keyAlg);
            }
            certReq = new CertificationRequest(certReqInfo, pair.getPrivate(), sAlg);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            certReq.encode(os);
            // The bytes are kept as well as returned so that getPublicKey can parse them later.
            mCSRBytes = os.toByteArray();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AXSecurityException(e);
        } catch (IOException e) {
            throw new AXSecurityException(e);
        } catch (PKCSException e) {
            throw new AXSecurityException(e);
        }
        return mCSRBytes;
    }

    /**
     * Generate a new key pair and sign an X509 certificate for it with its own private key.
     * The private key is kept and can be obtained via getPrivateKey.
     * This generates a certificate for self signed use.
     * @param pwd the password to protect this key
     * @param keySizeIdentifier size of the key
     * @param keyAlg the algorithm to use : "DSA" or "RSA"
     * @param distinguishedName the subject name for the certificate
     * @param pValidNotBefore date to start this certificate
     * @param pValidNotAfter date afterwhich this certificate should be considered invalid
     * @param pSerialNumber - the serial number for this certificate (should be unique for
     * any certificate signed by this signer)
     * @return A signed X509 certificate
     */
    @Override
    public synchronized Cert generateSelfSignedCert(
        char[] pwd,
        int keySizeIdentifier,
        String keyAlg,
        DN distinguishedName,
        java.util.Date pValidNotBefore,
        java.util.Date pValidNotAfter,
        java.math.BigInteger pSerialNumber)
        throws AXSecurityException {
        // As in generateCSR, the previous private key is replaced before the algorithm check can
        // fail.
        this.keyAlg = keyAlg;
        KeyPair pair = createKeyPair(pwd, keySizeIdentifier, keyAlg);

        try {
            // build the subject name from the pDistinguishedName
            X500Name subjectName = buildSubjectName(distinguishedName);
            AlgorithmId signingAlgID = null;
            // The algorithm id recorded in the certificate must match the signature name passed to
            // cert.sign below, or the signed certificate will not verify.
            if (keyAlg.equalsIgnoreCase("RSA")) {
                signingAlgID = new AlgorithmId(AlgorithmId.sha256WithRSAEncryption_oid);
            } else if (keyAlg.equalsIgnoreCase("DSA")) {
                signingAlgID = new AlgorithmId(AlgorithmId.sha1WithDSA_oid);
            } else {
                throw new AXSecurityException("unrecognized key algorithm: " + keyAlg);
            }

            X509CertInfo certInfo = new X509CertInfo();
            certInfo.set("validity", new CertificateValidity(pValidNotBefore, pValidNotAfter));
            certInfo.set("subject", subjectName);
            // Issuer equals subject because the certificate is signed with its own key.
            certInfo.set("issuer", subjectName);
            certInfo.set("algorithmID", new CertificateAlgorithmId(signingAlgID));
            certInfo.set("key", pair.getPublic());
            certInfo.set("serialNumber", pSerialNumber);
            // The version field is zero-based, so 2 here means an X.509 v3 certificate, which is
            // needed to carry the extensions set below.
            certInfo.set("version", new Integer(2));
            CertificateExtensions certExts = buildExtensions(pair, distinguishedName);
            certInfo.set("extensions", certExts);
            X509CertImpl cert = new X509CertImpl(certInfo);
            cert.sign(
                pair.getPrivate(),
                (keyAlg.equalsIgnoreCase("RSA")) ? "SHA256withRSA" : "SHA1withDSA",
                ooOO.getInstance().getJCEProvider(0));
            return CertFactory.createCert(cert);
        } catch (java.security.InvalidKeyException e) {
            throw new AXSecurityException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AXSecurityException(e);
        } catch (java.security.NoSuchProviderException e) {
            throw new AXSecurityException(e);
        } catch (java.security.SignatureException e) {
            throw new AXSecurityException(e);
        } catch (java.security.cert.CertificateException e) {
            throw new AXSecurityException(e);
        } catch (java.io.IOException e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Builds the name from CN, OU, O, L, ST and C only; any other attribute in the DN, such as
     * EMAILADDRESS, is left out of the subject.
     */
    X500Name buildSubjectName(DN pDistinguishedName) throws java.io.IOException {
        X500Name subjectName = new X500Name(
            pDistinguishedName.getAttributeValue("CN"),
            pDistinguishedName.getAttributeValue("OU"),
            pDistinguishedName.getAttributeValue("O"),
            pDistinguishedName.getAttributeValue("L"),
            pDistinguishedName.getAttributeValue("ST"),
            pDistinguishedName.getAttributeValue("C"));
        return subjectName;
    }

    CertificateExtensions buildExtensions(KeyPair pKeyPair, DN pDistinguishedName) throws IOException {
        CertificateExtensions certExts = new CertificateExtensions();

        // Every usage bit is set, including certificate and CRL signing, so the certificate can
        // serve for signing, encryption and issuing.
        KeyUsageExtension keyUsage = new KeyUsageExtension();
        Boolean val = new Boolean(true);
        keyUsage.set("non_repudiation", val);
        keyUsage.set("key_encipherment", val);
        keyUsage.set("data_encipherment", val);
        keyUsage.set("key_certsign", val);
        keyUsage.set("crl_sign", val);
        keyUsage.set("digital_signature", val);
        certExts.set(keyUsage.getName(), keyUsage);

        String emailAddress = pDistinguishedName.getAttributeValue("EMAILADDRESS");

        // The subject alternative name extension is added only when the DN carries an email
        // address, placed as an RFC 822 name.
        if (emailAddress != null) {
            SubjectAlternativeNameExtension subjectAltName = new SubjectAlternativeNameExtension();
            GeneralNames ghe = new GeneralNames();
            ghe.add(new RFC822Name(emailAddress));
            subjectAltName.set("subject_name", ghe);
            certExts.set(subjectAltName.getName(), subjectAltName);
        }

        // The key identifier is derived from the full encoded public key.
        SubjectKeyIdentifierExtension subjectKeyId = new SubjectKeyIdentifierExtension(pKeyPair.getPublic().getEncoded());
        certExts.set(subjectKeyId.getName(), subjectKeyId);
        return certExts;
    }

    /** Obtain the public key from the generated request
    @return The public key, or null if it cannot be read
    */
    @Override
    public synchronized PublicKey getPublicKey() {
        PublicKey publicKey = null;
        try {
            // Parses the stored request again on each call; before generateCSR has run, or on any
            // parse failure, the catch makes this return null.
            CertificationRequest certRequest = new CertificationRequest(mCSRBytes);
            publicKey = certRequest.getCertRequestInfo().getSubjectPublicKeyInfo();
        } catch (Exception e) {
            publicKey = null;
        }
        return publicKey;
    }
}
