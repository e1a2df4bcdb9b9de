package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.OoOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO;
import com.tibco.security.impl.ooOO;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * An identity represents a key/certificate pair of common usage in an individual or
 * a server entity.
 */
public class D extends OoOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO
 implements Identity {

    static KeyFactory dsaKeyFactory = null;

    static KeyFactory rsaKeyFactory = null;

    /**
     * Each instance looks up the provider at construction time; the static key factories below use
     * the provider current when the class loads.
     */
    String provider = ooOO.getInstance().getJCEProvider(0);

    static {

        String p = ooOO.getInstance().getJCEProvider(0);

        try {
            dsaKeyFactory = KeyFactory.getInstance("DSA", p);
            rsaKeyFactory = KeyFactory.getInstance("RSA", p);
        } catch (Exception e) {
            throw new RuntimeException("Error: cannot instantiate key factories");
        }
    }

    /** Read-in an Identity from the input stream, specified as a PKCS12 format store.
    This method reads and parses the store using the password to decrypt the private key.
    @param pStoreStream The source stream.
    @param pStoreType The String so store type, for example "PKCS12".
    @param pPassword The char array that contains the password to access
    this entity.
    @param pCertChain array of Cert as a chain to verify the correctness of the
    certificate in the input stream.
    @throws IOException if an I/O error occurs reading from pInputStream
    @throws AXSecurityException if a situation occurs that does not 
    satisfy goal of the operation. 
     */
    public void init(java.io.InputStream pStoreStream, String pStoreType, char[] pPassword, Cert[] pCertChain)
        throws AXSecurityException, IOException {
        // A chain is required for this overload. It is sorted before use, so callers may pass it
        // in any order.
        if (pCertChain == null) {
            throw new AXSecurityException("null cert chain array found.");
        }
        // sort and validate input cert chain
        pCertChain = CertUtils.sortCerts(pCertChain);
        // The store must load first, so that signingCerts and encryptionCerts hold the key's own
        // certificate at index 0 for the chain merge.
        this.init(pStoreStream, pStoreType, pPassword);
        if (this.signingKey != null && this.signingCerts != null) {
            try {
                // Replaces the loaded signing chain with the given chain joined to the key's
                // certificate. Any mismatch or verification failure is rethrown with both subjects
                // named.
                this.signingCerts = CertUtils.insertAndVerifyChain(this.signingCerts[0], pCertChain);
            } catch (Exception e) {
                throw new AXSecurityException(
                    "The signing certificate chain mismatch. "
                        + "The inputted chain for ["
                        + pCertChain[0].getSubjectDN().toString()
                        + "] is not for the private key of ["
                        + this.signingCerts[0].getSubjectDN().toString()
                        + "] or cert verification error",
                    e);
            }
        }

        if (this.encryptionKey != null && this.encryptionCerts != null) {
            try {
                this.encryptionCerts = CertUtils.insertAndVerifyChain(this.encryptionCerts[0], pCertChain);
            } catch (Exception e) {
                throw new AXSecurityException(
                    "The encryption certificate chain mismatch. "
                        + "The inputted chain for ["
                        + pCertChain[0].getSubjectDN().toString()
                        + "] is not for the private key of ["
                        + this.encryptionCerts[0].getSubjectDN().toString()
                        + "] or cert verification error",
                    e);
            }
        } else if (this.encryptionKey != null) {
            throw new AXSecurityException("The encryption certificate is missing.");
        }
    }

    /** Read-in an Identity from the input stream, specified as a keystore.
    This method reads and parses the store using the password to decrypt the private key.
    @param pStoreStream The source stream.
    @param pStoreType The String store type.
    @param pPassword The char array representing the password to access
    this entity.
    @throws AXSecurityException if a situation occurs that does not satisfy the
    goal of the operation.  
     */
    public void init(java.io.InputStream pStoreStream, String pStoreType, char[] pPassword)
        throws AXSecurityException {
        try {
            this.storeType = pStoreType;
            this.password = pPassword;

            String keyStoreType = pStoreType;

            // The name PKCS12 is mapped to the IBM provider's store type PKCS12KS; other store
            // types are passed through unchanged.
            if (pStoreType.equalsIgnoreCase("PKCS12")) {
                keyStoreType = "PKCS12KS";
            }
            // The keystore provider is fixed to IBMJCE rather than taken from the configured
            // provider list.
            this.keyStore = KeyStore.getInstance(keyStoreType, "IBMJCE");
            this.keyStore.load(pStoreStream, pPassword);
            this.init(this.keyStore, pPassword);
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /** Initialize the Identity from an in memory key store.
    @param pKeystore An initialized keystore.
    @param pPassword The password to recover keys with.
    @throws AXSecurityException if a situation occurs that does not 
    satisfy goal of the operation.
     */
    @Override
    public void init(
        KeyStore pKeystore,
        char[] pPassword)
        throws AXSecurityException {
        this.init(pKeystore, pPassword, null);
    }

    /** Initialize the Identity from a key and a certificate array.
    The key is stored in the keystore under the entry name "key".
    @param pKey The key.
    @param pPassword The password to recover keys with.
    @param pChain the certificate chain that starts with the <code>pKey</code> signed cert
           and ends with the root CA certificate
    @param pAlias not used
    @throws AXSecurityException if a situation occurs that does not 
    satisfy goal of the operation.
     */
    public void init(
        PK pKey,
        char[] pPassword,
        Cert[] pChain,
        String pAlias)
        throws AXSecurityException {
        try {
            this.password = pPassword;
            // One key and one sorted chain serve as both the signing and the encryption identity.
            this.encryptionCerts = this.signingCerts = CertUtils.sortCerts(pChain);
            this.encryptionKey = pKey;
            this.signingKey = pKey;
            this.keyStore = KeyStore.getInstance("PKCS12KS", "IBMJCE");
            // Loading with a null stream creates an empty store that the entry below can be added
            // to.
            this.keyStore.load(null, pPassword);

            X509Certificate[] stdChain = null;

            if (pChain != null) {
                // A null chain is passed on as null, so the key is stored without certificates.
                stdChain = CertUtils.convertCertificateList(pChain);
            }

            // The key is always stored under the alias "key"; pAlias is ignored.
            this.keyStore.setKeyEntry("key", pKey.getPrivateKey(), pPassword, stdChain);
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

}
