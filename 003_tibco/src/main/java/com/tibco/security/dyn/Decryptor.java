package com.tibco.security.dyn;

/**
 * Decrypts values an {@link Encryptor} produced; created by {@link DecryptorFactory}.
 */
public interface Decryptor {
    /**
     * @param ciphertext the encrypted text, starting with "#!!"
     * @return the clear text
     */
    public char[] decrypt(String ciphertext);

    /**
     * Counterpart of Encryptor.getKeyForLocal; it may throw UnsupportedOperationException instead
     * of returning a key.
     */
    public String getKeyForLocal() throws UnsupportedOperationException;
}
