/*
 * Loads a key store and sets the signing and encryption keys and their certificate chains, which
 * are fields inherited from the superclass. The stream-based init chooses the KeyStore type, loads
 * the store with the password, then hands the store to init(KeyStore, char[]), which forwards to
 * the three-argument init with null. The variant that takes a CA chain sorts that chain, loads the
 * store the same way, then rebuilds each chain from its first certificate plus the sorted CA
 * certificates. The PK variant builds an empty JCEKS store and stores one key under alias "key",
 * used for both signing and encryption.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.OoOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.CryptoVendorImpl_j2se;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class IdentityImpl extends OoOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO implements
        Identity {

    private void initVendor() throws Exception {
        // The vendor object is built only for whatever its constructor does, and is discarded at
        // once.
        new CryptoVendorImpl_j2se();
    }

    /**
     * @see com.tibco.security.Identity#init
     */
    public void init(java.io.InputStream aStream, String keystoreType, char[] password)
        throws AXSecurityException
    {
        try
        {
            // Type and password are recorded before loading, so they stay set even if the load
            // below fails.
            this.storeType = keystoreType;
            this.password = password;

             String trueKeystoreType;
            // "PKCS12" in any case, for example "Pkcs12", becomes "pkcs12". Every other type, such
            // as "JKS", is passed on unchanged.
            if ( keystoreType.equalsIgnoreCase("PKCS12"))
            {
                trueKeystoreType = "pkcs12";
            }else
            {
                trueKeystoreType = keystoreType;
            }
            keyStore = KeyStore.getInstance( trueKeystoreType);

            // The password is used to check the store, so a wrong password fails here and is
            // wrapped below.
            keyStore.load( aStream, password);

            init(keyStore, password);
        }catch( Exception x)
        {
            // Every failure, including a null keystoreType hitting equalsIgnoreCase, reaches the
            // caller as AXSecurityException.
            throw new AXSecurityException( x);
        }
    }



    /**
     * @see com.tibco.security.Identity#init
     */
    public void init(java.io.InputStream aStream, String keystoreType, char[] password,
                     Cert[] theCAChain)
        throws AXSecurityException, java.io.IOException
    {
        // A null chain is rejected before anything is loaded, so the identity is left untouched.
        if ( theCAChain == null)
        {
            throw new AXSecurityException("null cert chain array found.");
        }
        // The chain is sorted once, and the result serves both the signing and the encryption
        // rebuild below.
        Cert[] sortedCAChain = CertUtils.sortCerts( theCAChain);
             
        init( aStream, keystoreType, password);
        //initialize the signing chain.
        if ( signingKey != null && signingChain != null)
        {
            try
            {
                // Only the first certificate of the loaded chain is kept. The rest of the chain is
                // replaced by what insertAndVerifyChain builds from it and the sorted CA
                // certificates.
                signingChain = CertUtils.insertAndVerifyChain(signingChain[0], sortedCAChain);
            }catch( Exception x)
            {
                throw new AXSecurityException( "The signing certificate chain mismatch." +
                                               " The inputted chain for [" +
                                               sortedCAChain[0].getSubjectDN().toString() + 
                                               "] is not for the private key of [" +
                                               signingChain[0].getSubjectDN().toString() +
                                               "] or cert verification error",
                                               x);
            }
        }
        
        //initialize the encryption chain.
        if ( encryptionKey != null && encryptionChain != null )
        {
            try
            {
                encryptionChain = CertUtils.insertAndVerifyChain(encryptionChain[0], sortedCAChain);
            }catch( Exception x)
            {
                // The same rebuild as for signing, but for the encryption chain, with its own
                // error message.
                throw new AXSecurityException( "The encryption certificate chain mismatch." +
                                               " The inputted chain for [" +
                                               sortedCAChain[0].getSubjectDN().toString() + 
                                               "] is not for the private key of [" +
                                               encryptionChain[0].getSubjectDN().toString() +
                                               "] or cert verification error",
                                               x);
            }
        }else if ( encryptionKey != null)
        {
            // An encryption key without a chain is an error, while a signing key without a chain
            // is accepted as loaded.
            throw new AXSecurityException( "The encryption certificate is missing.");
        }
    }

    /**
     * the main initialization
     *
     */
    public void init(final java.security.KeyStore aStore, final char[] password) 
        throws AXSecurityException
    {
        // Forwards with null as the third argument.
        init( aStore, password, null);
    }

    public void init( final PK theKey,
                      final char[] password,
                      Cert[] certs,
                      String keyType)
        throws com.tibco.security.AXSecurityException
    {
        try
        {
            this.password = password;

            // Runs the vendor setup before the store is requested from the SunJCE provider.
            initVendor();
            keyStore = KeyStore.getInstance("JCEKS", "SunJCE");

            // Loading from a null stream creates an empty store protected by this password.
            keyStore.load(null, password);

            // Both chain fields receive the same sorted array object, so a change to one array is
            // seen through the other.
            this.signingChain = this.encryptionChain = CertUtils.sortCerts( certs);
            
            //initialize the encryption key.
            this.encryptionKey = theKey;
            //sign the same way
            this.signingKey = theKey;
            X509Certificate[] javaCerts = null;
            // With certs null, the key entry below is given a null chain.
            if(certs != null)
            {
                javaCerts = CertUtils.convertCertificateList(certs);
            }

            // The key entry is protected by the same password as the store.
            keyStore.setKeyEntry("key", theKey.getPrivateKey(),
                                 password, 
                                 javaCerts);
        }catch( Exception x)
        {
            // Any failure, such as a null theKey, is wrapped as AXSecurityException.
            throw new AXSecurityException( x);
        }

    }
    
    // class fields
    static String jceProvider = ooOO.getInstance().getJCEProvider(0);

}
