/*
 * Loads a signing and encryption identity from a keystore through the IBMJCE provider, or builds
 * one in memory from a private key and certificates. The four-argument init sorts a supplied
 * certificate chain, loads the keystore, then replaces the signing and encryption chains read from
 * it with chains built from their first certificate and the supplied ones. Static DSA and RSA key
 * factories come from the provider SecurityContext returns for index 0.
 */
package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class KeyStoreIdentity extends com.tibco.security.impl.crypto.KeyStoreIdentity
        implements Identity {

    static KeyFactory dsaKeyFactory = null;
    static KeyFactory rsaKeyFactory = null;

    static {
        // Key factories of the configured JCE provider.
        String providerName = SecurityContext.getInstance().getJCEProvider(0);
        try {
            dsaKeyFactory = KeyFactory.getInstance("DSA", providerName); //NOI18N
            rsaKeyFactory = KeyFactory.getInstance("RSA", providerName); //NOI18N
        } catch (Exception e) {
            // A missing provider or algorithm makes class initialization fail, so the class cannot
            // be used at all.
            throw new RuntimeException("Error: cannot instantiate key factories");  //NOI18N
        }
    }

    public KeyStoreIdentity() {
    }

    String providerName = SecurityContext.getInstance().getJCEProvider(0);

    public void init(InputStream keyStoreIs, String keyStoreType, char[] password, Cert[] pkcs7Certs)
        throws AXSecurityException, IOException {
        // A null chain is rejected before any keystore is read.
        if (pkcs7Certs == null) {
            throw new AXSecurityException("null cert chain array found.");                    
        }
        Cert[] externalCertArray = CertUtils.sortCerts(pkcs7Certs);
        // The inherited key and chain fields tested below are read only after this load has run.
        init(keyStoreIs, keyStoreType, password);
        // insert the pkcs7Cert into the chain
        if (signingKey != null) {
            if (signingCertChain != null) {
                try {
                    // The keystore chain is reduced to its first certificate, which is combined
                    // with the sorted external certificates; any failure is reported with both
                    // subjects in the message.
                    signingCertChain = CertUtils.insertAndVerifyChain(signingCertChain[0], externalCertArray);
                } catch (Exception e){
                    throw new AXSecurityException("The signing certificate chain mismatch. The inputted chain for [" +
                        externalCertArray[0].getSubjectDN().toString() +
                        "] is not for the private key of [" +
                        signingCertChain[0].getSubjectDN().toString() + "] or cert verification error",
                        e);
                }
            }       
        } 
 
        if (encryptionKey != null) {
            if (encryptionCertChain != null) {
                try{
                    encryptionCertChain = CertUtils.insertAndVerifyChain(encryptionCertChain[0], externalCertArray);
                } catch (Exception e) {
                    throw new AXSecurityException("The encryption certificate chain mismatch. The inputted chain for [" +
                        externalCertArray[0].getSubjectDN().toString() +
                        "] is not for the private key of [" +
                        encryptionCertChain[0].getSubjectDN().toString() + "] or cert verification error",
                        e);
                }
            } else {
                // An encryption key without a chain is an error, whereas a signing key without one
                // is left unchanged.
                throw new AXSecurityException("The encryption certificate is missing.");                                    
            }
        }    
    }
    
    public void init(InputStream keyStoreIs, String keyStoreType,
            char[] password) throws AXSecurityException  {

        try {
            // type keeps the name the caller passed, before the PKCS12 remap below.
            type = keyStoreType;
            this.password = password;
            if (keyStoreType.equalsIgnoreCase("PKCS12")) { //NOI18N
                // PKCS12 is requested under the type name PKCS12KS, and the provider is fixed to
                // IBMJCE here rather than taken from providerName.
                keyStoreType = "PKCS12KS"; //NOI18N
            }
            keyStore2 = KeyStore.getInstance(keyStoreType, "IBMJCE"); //NOI18N
            keyStore2.load(keyStoreIs, password);
            
            init(keyStore2, password);
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }

    }

    public void init(KeyStore ks, char[] password) throws AXSecurityException {
        // Passes null as the third argument of the base-class init.
        init(ks, password, null);
    }

    
    public void init(PK privateKey, char[] password, Cert[] certs, String filName) throws AXSecurityException {
        try {
            this.password = password;
            // The same sorted chain and key serve as both the signing and the encryption identity.
            signingCertChain = encryptionCertChain = CertUtils.sortCerts(certs);
            signingKey = encryptionKey = privateKey;
            keyStore2 = KeyStore.getInstance("PKCS12KS", "IBMJCE");
            // Loading with a null stream creates an empty keystore that the key entry is then
            // added to.
            keyStore2.load(null, password);
            
            X509Certificate[] certArray = null;
            if (certs != null) {
                certArray = CertUtils.convertCertificateList(certs);
            }
            // The key is stored under the alias "key", protected by the same password; a null
            // certs array leaves the chain argument null.
            keyStore2.setKeyEntry(("key"), privateKey.getPrivateKey(),
                                  password,
                                  certArray);
            
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

}
