package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.impl.ooOO;
import com.tibco.security.impl.protection.B;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * EncryptedByteArrayImpl is an implementation of EncryptedByteArray
 * This class is used to initialize itself from a general blob of data.
 * On this same blob it can protect or unprotect the data.
 * Only one of these operations at a time.
 */
public final class EncryptedByteArrayImpl extends B implements EncryptedByteArray {

    private static final long serialVersionUID = -8150691859628408918L;

    static final String IBM_3DES_CBC_ALGORITHM = "DESede/CBC/PKCS5Padding";

    IvParameterSpec ivParametrSpec;

    SecretKey mySecretKey;

    public EncryptedByteArrayImpl(SecureRandom pSecureRandom) throws AXSecurityException {
        super(pSecureRandom);
    }

    /** clone performs a deep copy of the object.
    @return a deep copy of the object, or null if the copy fails.
     */
    @Override
    public Object clone() {
        try {
            // Reuses this object's random source so the copy draws from the same generator.
            EncryptedByteArrayImpl leb = new EncryptedByteArrayImpl(this.mySecureRandom);
            leb.init(this);
            return leb;
        } catch (com.tibco.security.AXSecurityException xe) {
            // Failures are logged and turned into null, so callers of clone must check for null.
            logger.error(xe.toString(), xe);
            return null;
        }
    }

    /** performs operation on the Impl class based on the protection mode.
    @param pBlobArray byte array.
    @param pMode int representing protection mode.
    @return the protected or unprotected byte array.
    @exception if a security error is encountered.
     */
    @Override
    protected byte[] performCipherImplFunction(byte[] pBlobArray, int pMode) throws AXSecurityException {
        try {
            Cipher myCipher =
                Cipher.getInstance(
                    IBM_3DES_CBC_ALGORITHM,
                    ooOO.getInstance().getJCEProvider(1));
            // The same key and IV are used for every call, so data protected here can only be
            // unprotected by this instance or a copy that holds the same key.
            myCipher.init(pMode, mySecretKey, ivParametrSpec);
            return myCipher.doFinal(pBlobArray);
        } catch (java.security.GeneralSecurityException xe) {
            // The message states the direction of the failure: protect for encryption mode,
            // unprotect for any other mode.
            if (pMode == Cipher.ENCRYPT_MODE) {
                throw new AXSecurityException(
                    "Unable to protect data " + xe.toString(),
                    xe);
            } else {
                throw new AXSecurityException(
                    "Unable to unprotect data " + xe.toString(),
                    xe);
            }
        }
    }

    /** Generates a triple DES key used by all the functions to encrypt,
    and decrypt the data.
    @exception security errors thrown
     */
    @Override
    protected void generateSecretKey() throws java.security.GeneralSecurityException {

        KeyGenerator keyGen =
            KeyGenerator.getInstance(
                "DESede",
                ooOO.getInstance().getJCEProvider(1));
        // Falls back to the shared random source when none was supplied at construction.
        if (mySecureRandom == null)
            mySecureRandom = ooOO.getInstance().getSecureRandom();
        keyGen.init(mySecureRandom);
        mySecretKey = keyGen.generateKey();

        // Triple DES has a 64-bit block, so the CBC IV must be exactly 8 bytes.
        byte[] binaryRandomBytesForSeed = new byte[8];
        mySecureRandom.nextBytes(binaryRandomBytesForSeed);
        ivParametrSpec = new IvParameterSpec(binaryRandomBytesForSeed);
        binaryRandomBytesForSeed = null;
    }
}
