package com.tibco.security.impl.ibm;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.ooOO;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An encrypted private key.
 */
public class ShroudedPKImpl implements ShroudedPK {

    private static final long serialVersionUID = 2367035748154999850L;

    byte[] mEncodedKeyBytes = null;

    /**
     * Transient, so it is not serialized; only the encoded key bytes travel with the object.
     */
    transient KeyStore m_ks = null;

    static KeyFactory dsaFactory = null;

    static KeyFactory rsaFactory = null;

    static {
        // These factories use the default provider list, unlike the configured provider in the
        // rest of this package.
        try {
            dsaFactory = KeyFactory.getInstance("DSA");
        } catch (NoSuchAlgorithmException ne) {
            throw new RuntimeException("No factory for DSA keys");
        }
        try {
            rsaFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ne) {
            throw new RuntimeException("No factory for RSA keys");
        }
    }

    /** Read-in an shroudedPK from the input stream.
    @param pInputStream the source stream.
    @throws IOException if an I/O error occurs reading from pInputStream.
    @throws AXSecurityException if a situation occurs that does not 
    satisfy goal of the operation.
    */
    public void init(java.io.InputStream pInputStream) throws java.io.IOException, AXSecurityException {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.BufferedInputStream js = new java.io.BufferedInputStream(pInputStream);
        int c;
        // Reads the stream to its end and keeps the raw bytes unparsed; any format error appears
        // only when getPrivateKey decrypts them.
        while ((c = js.read()) != -1) {
            baos.write(c);
        }
        this.mEncodedKeyBytes = baos.toByteArray();
    }

    /** Initialize this shroudedPK by encrypting the given PK with the password.
    @param pPk the PK.
    @param pPassword the password.
    @param pAlgorithmID an int representing the algorithm type.
    @throws AXSecurityException if a situation occurs that does not 
    satisfy goal of the operation.
    */
    public void init(PK pPk, char[] pPassword, int pAlgorithmID) throws AXSecurityException {
        try {
            // The returned value is unused; the call only forces ooOO to be set up before the IBM
            // PKCS#8 classes run.
            ooOO.getInstance().getJCEProvider(0);
            PrivateKey pkey = pPk.getPrivateKey();
            PrivateKeyInfo k = new PrivateKeyInfo(pkey.getEncoded());
            EncryptedPrivateKeyInfo ep = null;
            // Ids 0 to 3 choose the password-based digest and cipher; any other id is rejected.
            switch (pAlgorithmID) {
                case 0 :
                    ep = new EncryptedPrivateKeyInfo(pPassword, k, "MD5", "DES");
                    break;
                case 1 :
                    ep = new EncryptedPrivateKeyInfo(pPassword, k, "SHA1", "40BitRC2");
                    break;
                case 2 :
                    ep = new EncryptedPrivateKeyInfo(pPassword, k, "SHA1", "3KeyTripleDES");
                    break;
                case 3 :
                    ep = new EncryptedPrivateKeyInfo(pPassword, k, "SHA1", "128BitRC2");
                    break;
                default :
                    throw new AXSecurityException("unsupported algorithm id: " + pAlgorithmID);
            }
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            ep.encode(baos);
            this.mEncodedKeyBytes = baos.toByteArray();
        } catch (Exception ex) {
            // Our own exceptions are rethrown as they are so that their messages are not wrapped
            // again.
            if (ex instanceof AXSecurityException)
                throw (AXSecurityException) ex;
            throw new AXSecurityException(ex);
        }
    }

    /*
    Initialize this encrypted private key from another object.
    No type is supported; a java.security.PrivateKey needs a password, see init(PK, char[], int).

    Throws an AXSecurityException when the condition in the instance
    does not meet the contract conditions of the goal.
    */
    public void init(Object pObj) throws AXSecurityException {
        if (pObj instanceof java.security.PrivateKey) {
            // A bare private key cannot be encrypted here without a password; init(PK, char[], int) does that.
            throw new AXSecurityException("Unsupported object type: a password is required to encrypt a private key");
        } else {
            throw new AXSecurityException("Unsupported object type");
        }
    }

    /** Obtain the authentication private key stored in this object.
    @param pPassword the password to gain access to the key.
    @return The decrypted PK.
    @throws AXSecurityException if a situation occurs that does not 
    satisfy goal of the operation.
    */
    public com.tibco.security.PK getPrivateKey(char[] pPassword) throws AXSecurityException {
        try {
            EncryptedPrivateKeyInfo ekeyinfo = new EncryptedPrivateKeyInfo(mEncodedKeyBytes);
            // A wrong password fails here or while parsing the decrypted bytes, and is reported as
            // an AXSecurityException.
            byte[] keybytes = ekeyinfo.decrypt(pPassword);
            PrivateKeyInfo kinfo = new PrivateKeyInfo(keybytes);
            String alg = kinfo.getAlgorithm();
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keybytes);
            PrivateKey key = null;
            // Only DSA and RSA keys can be rebuilt; any other algorithm is reported as
            // unsupported.
            if (alg.equalsIgnoreCase("DSA")) {
                key = dsaFactory.generatePrivate(keySpec);
            } else if (alg.equalsIgnoreCase("RSA")) {
                key = rsaFactory.generatePrivate(keySpec);
            } else {
                throw new AXSecurityException("Unsupported key algorithm: " + alg);
            }
            return new oOOO(key);
        } catch (Exception e) {
            if (e instanceof AXSecurityException)
                throw (AXSecurityException) e;
            throw new AXSecurityException(e);
        }
    }

    /**
     * @return The bytes for this object. These will be in an encoded form.
     */
    public byte[] getBytes() throws com.tibco.security.AXSecurityException {
        // Returns the internal array itself, so changes made by the caller alter this key.
        return mEncodedKeyBytes;
    }
}
