/*
 * Generates a fresh DSA or RSA key pair, keeps its private half encrypted under a caller's
 * password, and turns the public half plus a distinguished name into either an encoded PKCS#10
 * certification request or a self-signed X.509 v3 certificate. Both generate methods first call
 * createKeyPair, which replaces the stored shrouded key, and then convert the DN with toX500Name;
 * the certificate path also adds extensions from createExtensions. The public methods are
 * synchronized because they share the secretKey, mCSRBytes and keyAlg fields, and getPublicKey has
 * nothing to read until generateCSR has stored its bytes.
 */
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
import com.tibco.security.impl.crypto.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

public class CSRImpl  extends CSR implements Serializable {
    
    /***
     * Creates a keypair.
     *
     * @param keyPassword The password used to encrypt the private key.
     * @param keyAlg The keypair algorithm to use.
     */
    KeyPair createKeyPair(char[] keyPassword, int keyByteSize, String keyAlg)
        throws AXSecurityException {
            
        try {
            // The generator is looked up by keyAlg on the provider SecurityContext returns for
            // index 0, so an algorithm that provider lacks fails here and is wrapped in
            // AXSecurityException.
            KeyPairGenerator keyGen = 
                KeyPairGenerator.getInstance(keyAlg,
                SecurityContext.getInstance().getJCEProvider(0));

            // KeyPairGenerator.initialize takes the key size in bits, so a keyByteSize of 2048
            // produces a 2048-bit key.
            keyGen.initialize(keyByteSize);
            KeyPair keyPair = keyGen.generateKeyPair();
            
            // The new private key, encrypted with keyPassword under the keyStorageAlgorithm id,
            // replaces secretKey before the callers check keyAlg, so a generate call that fails
            // later has already swapped the stored key.
            secretKey = PKFactory.createShroudedPK(
                PKFactory.createPK(keyPair.getPrivate()),
                keyPassword,
                keyStorageAlgorithm);

            return keyPair;

        } catch (Exception e){
            // Any failure leaves as AXSecurityException, and secretKey then keeps its previous
            // value.
            throw new AXSecurityException(e);
        }
    }

    /** Return a handle to the corresponding shrouded private key. */
    public synchronized ShroudedPK getPrivateKey() {
        // Null until a generate method has run; each later generate call replaces it.
        return secretKey;
    }
    
    public synchronized byte[] generateCSR(char[] keyPassword, int keyByteSize, String keyAlg, DN dn)
        throws AXSecurityException {
        String sigAlg;
        this.keyAlg = keyAlg;
        KeyPair keyPair = createKeyPair(keyPassword, keyByteSize, keyAlg);
         
        try {
             X500Name csrName = toX500Name(dn);

             CertificationRequestInfo csrInfo = new CertificationRequestInfo( 
                 csrName, keyPair.getPublic(),
                 new PKCSAttributes());

             // Only RSA and DSA are accepted, case-insensitively; the digest name chosen here is
             // handed to CertificationRequest, which signs the request with the new private key,
             // so RSA requests use SHA-256 and DSA requests the digest named SHA.
             if (keyAlg.equalsIgnoreCase("RSA")) {
                 sigAlg = "SHA256";     
             }
             else if (keyAlg.equalsIgnoreCase("DSA")) {
                 sigAlg = "SHA";
             } else {
                 throw new AXSecurityException("unrecognized key algorithm: "+keyAlg);
             }
                 
             CertificationRequest csrCert = new CertificationRequest(
                 csrInfo,
                 keyPair.getPrivate(), sigAlg);

             ByteArrayOutputStream certOutput = new ByteArrayOutputStream();
             
             csrCert.encode(certOutput);

             // The encoding is kept so getPublicKey can parse it later; the same array is
             // returned, so a caller changing it also changes the stored request.
             mCSRBytes = certOutput.toByteArray();
         
             return mCSRBytes;
         }
         catch (NoSuchAlgorithmException nse) {
             throw new AXSecurityException(nse);
         }
         catch (IOException e) {
             throw new AXSecurityException(e);
         }
         catch (PKCSException pe) {
             throw new AXSecurityException(pe);
         }
    }
    
    /***
     * Creates a self-signed certificate.
     *
     * @param keyPassword The password used to encrypt the private key.
     * @param keyAlg The keypair algorithm to use.
     * @param dn The distinguished name to use as the subject and alternate subject name.
     */
    public synchronized Cert generateSelfSignedCert(char[] keyPassword, int keyByteSize, String keyAlg, DN dn,
                              Date notBefore, Date notAfter, BigInteger serialNumber) throws AXSecurityException {

        this.keyAlg = keyAlg;
        KeyPair keyPair = createKeyPair(keyPassword, keyByteSize, keyAlg);
        
        try {                        
             X500Name certName = toX500Name(dn);
             String sigDSA = "SHA1withDSA";
             String sigRSA = "SHA256withRSA";
             // The recorded signature algorithm must agree with the one passed to sign below,
             // which makes the same RSA/DSA choice: the sha256WithRSAEncryption OID for RSA, the
             // id looked up for SHA1withDSA for DSA.
             AlgorithmId keyAlgId = null;
             if (keyAlg.equalsIgnoreCase("RSA")) {
                 keyAlgId = new AlgorithmId(AlgorithmId.sha256WithRSAEncryption_oid); 
             }
             else if (keyAlg.equalsIgnoreCase("DSA")) {
                 keyAlgId = AlgorithmId.get(sigDSA); 
             } else {
                throw new AXSecurityException("unrecognized key algorithm: "+keyAlg);
             }
             X509CertInfo certInfo = new X509CertInfo();
         
             certInfo.set("validity", new CertificateValidity(notBefore,notAfter));
             // Subject and issuer are the same name, which is what makes the result self-signed.
             certInfo.set("subject", certName);
             certInfo.set("issuer", certName);                           
             certInfo.set("algorithmID", new CertificateAlgorithmId(keyAlgId));
             certInfo.set("key", keyPair.getPublic());
             certInfo.set("serialNumber", serialNumber);
             certInfo.set("version", new Integer(2)); // X.509 version 3
             // Extensions exist only in version 3 certificates, which is why the version field
             // above is set.
             CertificateExtensions extensions = createExtensions(keyPair, dn);
             certInfo.set("extensions", extensions);
    
             X509CertImpl certAsX509 = new X509CertImpl(certInfo);
    
             // The certificate is signed with its own new private key through the index-0
             // provider; keyAlg is already known to be RSA or DSA here, so the ternary covers
             // every case.
             certAsX509.sign(keyPair.getPrivate(), keyAlg.equalsIgnoreCase("RSA")?sigRSA:sigDSA,
                 SecurityContext.getInstance().getJCEProvider(0));
        
             return CertFactory.createCert(certAsX509);
         
         } catch (InvalidKeyException e) {
             throw new AXSecurityException(e);
         } catch (NoSuchAlgorithmException nse) {
             throw new AXSecurityException(nse);
         } catch (NoSuchProviderException npe) {
             throw new AXSecurityException(npe);
         } catch (SignatureException se) {
             throw new AXSecurityException(se);
         } catch (CertificateException ce) {
             throw new AXSecurityException(ce);
         } catch (IOException e) {                                    
             throw new AXSecurityException(e);
         }
    }
    
    
    /**
     * Only CN, OU, O, L, ST and C are carried into the X.500 name; other DN attributes, such as
     * EMAILADDRESS, are dropped here and only read by createExtensions.
     */
    X500Name toX500Name(DN dn) throws IOException {             
         X500Name x500Name = new X500Name(dn.getAttributeValue("CN"),
             dn.getAttributeValue("OU"),
             dn.getAttributeValue("O"),
             dn.getAttributeValue("L"),
             dn.getAttributeValue("ST"),
             dn.getAttributeValue("C"));
    
         return x500Name;
    }
    
    CertificateExtensions createExtensions(KeyPair keyPair, DN dn) throws IOException {
         CertificateExtensions extensions = new CertificateExtensions();
         //
         // Key usage extension allows all of the standard usages.
         //             
         KeyUsageExtension keyUsage = new KeyUsageExtension();
        
         // All six usage bits set below are switched on, so the key usage also covers signing
         // certificates and CRLs, not only end-entity use.
         Boolean t = new Boolean(true);
         keyUsage.set("non_repudiation", t);
         keyUsage.set("key_encipherment", t);
         keyUsage.set("data_encipherment", t);
         keyUsage.set("key_certsign", t);
         keyUsage.set("crl_sign", t);
         keyUsage.set("digital_signature", t);
         extensions.set(keyUsage.getName(), keyUsage);
         //
         // subject alternative name with email address, if there is one.
         //             
        
         String altName = dn.getAttributeValue("EMAILADDRESS");
         // The alternative name is added only when the DN has an EMAILADDRESS value, as a single
         // RFC 822 name; with no email the extension is absent rather than empty.
         if (altName != null) {
             SubjectAlternativeNameExtension subjectAlternativeName = new SubjectAlternativeNameExtension();
             GeneralNames names = new GeneralNames();
             names.add(new RFC822Name(altName));
             subjectAlternativeName.set("subject_name",
                 names);
             extensions.set(subjectAlternativeName.getName(),
                 subjectAlternativeName);
         }
         //
         // add subject key identifier.
         //             
        
         SubjectKeyIdentifierExtension subjectKeyId = new SubjectKeyIdentifierExtension(
             keyPair.getPublic().getEncoded());
         // The key identifier extension is built from the public key's full encoded form and added
         // last.
         extensions.set(subjectKeyId.getName(), subjectKeyId);
        
         return extensions;
    }
    
    /** Returns the public key of the encoded CSR, or null if it cannot be read. */
    public synchronized PublicKey getPublicKey() {
         try {
             // Parses the stored request back instead of keeping the key; before generateCSR has
             // run mCSRBytes is null, and any parse failure is swallowed so the caller sees null.
             CertificationRequest csrCert =  new CertificationRequest(mCSRBytes);
    
             return csrCert.getCertRequestInfo().getSubjectPublicKeyInfo();
         }
         catch (Exception e) {
             return null;
         }
    }
        
    /** The serial version UID */
    private static final long serialVersionUID = 5123490079148048156L;
      
    ShroudedPK secretKey = null;
    /**
     * DER encoding of the latest request from generateCSR.
     */
    byte[] mCSRBytes = null;
    String keyAlg = null;
    /**
     * Shroud algorithm id passed to PKFactory.createShroudedPK for every generated key.
     */
    static final int keyStorageAlgorithm = 2;
}
