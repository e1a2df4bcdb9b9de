/*
 * Keeps a private key only as the bytes of a one-entry JCEKS key store protected by a password.
 * storeKey writes the key under alias "key", with a one-element chain holding a fixed certificate,
 * and serializes the store to bytes. getPrivateKey loads those bytes with the same password and
 * wraps the key in A. Each instance is write-once: storeKey refuses when bytes is already set, and
 * getPrivateKey refuses until it is set. The stream and Object init variants are not supported.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.PK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
* @exclude
* J2SE implementation of ShroudedPK
*/
public class ShroudedPKImpl implements com.tibco.security.ShroudedPK {

    /**
     * The passed certificate, not the static field of the same name, becomes the entry's chain.
     */
    public ShroudedPKImpl(A pk, char[] password, Certificate dummy)
        throws com.tibco.security.AXSecurityException
    {
        storeKey(pk, password, dummy);
    }
    
    /**
     * Leaves bytes null until init(PK, char[], int) stores a key.
     */
    public ShroudedPKImpl() {
        // for serialization
    }
    
    public byte[] getBytes() throws com.tibco.security.AXSecurityException {
        // Returns a copy so callers cannot change the stored bytes. Throws NullPointerException if
        // no key has been stored yet.
        return (byte[]) bytes.clone();
    }

    public PK getPrivateKey(char[] password) throws com.tibco.security.AXSecurityException {
        
        if (bytes == null)
            throw new IllegalStateException("not initialized");
        try {
            KeyStore ks = KeyStore.getInstance("JCEKS");
            // One password opens both the store and the key entry, so a wrong password fails here
            // or in getKey and is wrapped.
            ks.load(new ByteArrayInputStream(bytes), password);
            
            PrivateKey pvk = (PrivateKey) ks.getKey("key", password);
            
            /* wrap up and out */
            
            return new A(pvk);
            
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }


    public void init(java.io.InputStream aStream) throws java.io.IOException,
            com.tibco.security.AXSecurityException {
        // Only init(PK, char[], int) can set the key.
        throw new UnsupportedOperationException();
    }

    public void init(Object xKey) throws com.tibco.security.AXSecurityException {
        throw new UnsupportedOperationException();
    }

    public void init(PK pvk, char[] password, int certType)
            throws com.tibco.security.AXSecurityException {
        // certType is ignored, and the class-wide certificate is always used as the chain.
        storeKey(pvk, password, dummy);
    }

    private void storeKey(PK pvk, char[] password, Certificate dummy)
        throws com.tibco.security.AXSecurityException
    {
        // A second store would replace the key, so it is refused.
        if (bytes != null)
            throw new IllegalStateException("already initialized?");
        try {
            KeyStore ks = KeyStore.getInstance("JCEKS");
            // Loading with null arguments creates an empty store to fill.
            ks.load(null, null);
            
            // A private key entry needs a certificate chain, so the fixed certificate forms a
            // chain of one.
            ks.setKeyEntry("key", pvk.getPrivateKey(), password, new Certificate[] { dummy });
            
            /* wrap up and out */
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The store is written under the same password that protects the entry.
            ks.store(baos, password);
            bytes = baos.toByteArray();
            
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    private static final long serialVersionUID = 1L;
    /**
     * The only instance state. Serialization keeps just these encrypted store bytes.
     */
    private byte[] bytes;
    /**
     * Static, so it is never part of serialized form.
     */
    private static transient Certificate dummy;
    
    static {
        try {
            // The certificate is parsed once at class load. If parsing fails, the RuntimeException
            // makes the class fail to initialize.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            dummy = cf.generateCertificate(new ByteArrayInputStream(
                    Crypto.base64decode(
                        "MIICPDCCAaUCEHC65B0Q2Sk0tjjKewPM" +
                        "ur8wDQYJKoZIhvcNAQECBQAwXzELMAkGA1UEBhMC" +
                        "VVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTcw" +
                        "NQYDVQQLEy5DbGFzcyAzIFB1YmxpYyBQcmltYXJ5" +
                        "IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTk2" +
                        "MDEyOTAwMDAwMFoXDTI4MDgwMTIzNTk1OVowXzEL" +
                        "MAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWdu" +
                        "LCBJbmMuMTcwNQYDVQQLEy5DbGFzcyAzIFB1Ymxp" +
                        "YyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9y" +
                        "aXR5MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKB" +
                        "gQDJXFme8huKARS0EN8EQNvjV69qRUCPhAwL0TPZ" +
                        "2RHP7gJYHyX3KqhEBarsAx94f56TuZoAqiN91qyF" +
                        "omNFx3InzPRMxnVx0jnvT0Lwdd8KkMaOIG+YD/is" +
                        "I19wKTakyYbnsZogy1Olhec9vn2a/iRFM9x2Fe0P" +
                        "onFkTGUugWhFpwIDAQABMA0GCSqGSIb3DQEBAgUA" +
                        "A4GBALtMEivPLCYATxQT3ab7/AoRhIzzKBxnki98" +
                        "tsX63/Dolbwdj2wsqFHMc9ikwFPwTtYmwHYBV4GS" +
                        "XiHx0bH/59AhWM1pF+NEHJwZRDmJXNycAA9WjQKZ" +
                        "7aKQRUzkuxCkPfAyAw7xzvjoyVGM5mKf5p/AfbdynMk2" +
                        "OmufTqj/ZA1k")));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

}
