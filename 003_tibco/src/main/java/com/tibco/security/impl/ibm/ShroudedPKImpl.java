/*
 * Holds a private key as the encoded bytes of a PKCS#8 EncryptedPrivateKeyInfo. The bytes come
 * either raw from a stream or by encrypting a PK with a password and a numeric algorithm id;
 * getPrivateKey reverses that with the same password and rebuilds a DSA or RSA key through static
 * key factories. init(Object) always throws, because a clear key cannot be shrouded without a
 * password.
 */
package com.tibco.security.impl.ibm;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.crypto.SecurityContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class ShroudedPKImpl implements ShroudedPK {
    
    /** Initializes from a stream.
     * @param in The encrypted stream.
     */
    public void init(InputStream in) throws IOException, AXSecurityException {
        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
        BufferedInputStream buf = new BufferedInputStream(in);

        // Copies the stream one byte at a time until end of stream; the stream is not closed, and
        // the bytes are not checked until getPrivateKey parses them.
        while (true) {
            int i = buf.read();
            if (i==-1) {
                break;
            }
            bOs.write(i);
        }
        
        mEncodedKeyBytes = bOs.toByteArray();
    }

    
    /** Initializes from an existing clear text key.
     * @param privateKey The private key to wrap.
     * @param password The password to use for encrypting. 
     * @param algorithm The shround algorithm to use.
     */
    public void init(PK privateKey, char[] password, int algorithm)
        throws AXSecurityException {
        try {
            String defaultProvider = SecurityContext.getInstance().getJCEProvider(0);

            PrivateKey theKey = privateKey.getPrivateKey();

            // Wraps the key's encoded form as a PKCS#8 private key info, the plaintext that is
            // encrypted below.
            PrivateKeyInfo Pi = new PrivateKeyInfo(theKey.getEncoded());
            EncryptedPrivateKeyInfo encrypt = null;
    
            // Ids map to digest and cipher pairs: 0 MD5 with DES, 1 SHA1 with 40BitRC2, 2 SHA1
            // with 3KeyTripleDES, 3 SHA1 with 128BitRC2; any other id throws before anything is
            // encoded, leaving mEncodedKeyBytes unchanged.
            switch (algorithm) {
            default:
                throw new AXSecurityException(
                             "unsupported algorithm id: " + algorithm); //NOI18N
            case 1:
                encrypt = new EncryptedPrivateKeyInfo(
                                 password, Pi, "SHA1", "40BitRC2");
                break;   
            case 3:
                encrypt = new EncryptedPrivateKeyInfo(
                                 password, Pi, "SHA1", "128BitRC2");
                break;   
            case 2:
                encrypt = new EncryptedPrivateKeyInfo(
                                 password, Pi, "SHA1", "3KeyTripleDES");
                break;   
            case 0:
                encrypt = new EncryptedPrivateKeyInfo(
                                 password, Pi, "MD5", "DES");
                break;   
            }
    
            ByteArrayOutputStream bOs = new ByteArrayOutputStream();
            encrypt.encode(bOs);
            mEncodedKeyBytes =  bOs.toByteArray();
    
        } catch (Exception e) {
            // An AXSecurityException, such as the unsupported-id one, is rethrown as is; other
            // exceptions are wrapped.
            if (e instanceof AXSecurityException) {
                throw (AXSecurityException)e;
            }
            throw new AXSecurityException(e);
        }
    }
    
    /** Initializes from a crypto engine object.
     * @param crypto The engine private key.
     */
    public void init(Object crypto) throws AXSecurityException {
        if (crypto instanceof PrivateKey) {
            throw new AXSecurityException("Unsupported object type: a password is required to encrypt a private key");
        } else {
            throw new AXSecurityException("Unsupported object type");
        }
    }
     
    /** Decrypts the stored key and returns it as a private key abstraction.
     * @param password The password to use for accessing the encrypted objects.
     */
    public PK getPrivateKey(  char[] password)
        throws AXSecurityException {
        try {
            EncryptedPrivateKeyInfo encrypt = new EncryptedPrivateKeyInfo(
                 mEncodedKeyBytes
                 );
            
            // A wrong password fails here or when the result is parsed, and surfaces as
            // AXSecurityException.
            byte[] pk8Encoded =
                encrypt.decrypt(
                    password
                    );
    
            PrivateKeyInfo Pi = new PrivateKeyInfo(pk8Encoded);
    
            // The algorithm named in the decrypted key info picks the factory; only DSA and RSA
            // are rebuilt.
            String algName = Pi.getAlgorithm();
    
            // The decrypted PKCS#8 bytes serve directly as the key spec.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec( 
                pk8Encoded );
                
            PrivateKey thePrivateKey = null;
    
            if (algName.equalsIgnoreCase("DSA")) { //NOI18N
                thePrivateKey = dsaFactory.generatePrivate(spec);
            } else if (algName.equalsIgnoreCase("RSA")) { //NOI18N
                thePrivateKey = rsaFactory.generatePrivate(spec);
            } else {
                throw new AXSecurityException(
                    "Unsupported key algorithm: " + algName); //NOI18N
            }
    
            return new com.tibco.security.impl.ibm.PrivateKeyHolder(thePrivateKey);
    
        } catch (Exception e) {
            if (e instanceof AXSecurityException) {
                throw (AXSecurityException)e;
            }
            throw new AXSecurityException(e);
        }
    }

    /**
     * Returns the stored array itself, not a copy; null until an init has stored bytes.
     */
    public byte[] getBytes() throws AXSecurityException {
       return mEncodedKeyBytes;
    }
    
    //
    // Initialize from the appropriate protocol factory.
    //
    static KeyFactory dsaFactory = null;
    static KeyFactory rsaFactory = null;
    
    static {
        try {
            // Both factories come from the default provider list, not a named provider; if either
            // algorithm is missing, class initialization fails.
            dsaFactory = KeyFactory.getInstance("DSA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No factory for DSA keys");
        }
        try {
            rsaFactory = KeyFactory.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No factory for RSA keys");
        }
    }

    private static final long   serialVersionUID = 2367035748154999850L;

    byte[] mEncodedKeyBytes = null;

    transient KeyStore m_ks;    
}
