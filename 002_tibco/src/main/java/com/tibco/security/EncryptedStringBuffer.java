package com.tibco.security;

import java.io.UnsupportedEncodingException;

/**
 * The EncryptedStringBuffer interface stores a Java String or StringBuffer encrypted 
 * in memory using a new encryption key.
 * The secret data can be wiped from memory by calling wipe on this interface.
 */

public interface EncryptedStringBuffer {
  /**
   * Constant for base level sensitivity.
   */
  int BASE = 0;

  /**
   * Constant for medium level sensitivity.
   */
  int MEDIUM = 1;

  /**
   * Constant for high level sensitivity.
   */
  int HIGH = 2;

  /**
   * Initializes the EncryptedStringBuffer with a StringBuffer.
   *
   * @param source The StringBuffer to initialize the EncryptedStringBuffer
   * with.
   * @param sensitivity The sensitivity of the stored char[].
   */
  void init(StringBuffer source, int sensitivity) throws AXSecurityException;

  /**
   * Initializes the EncryptedStringBuffer with char[].
   *
   * @param source The char[] to initialize the EncryptedStringBuffer
   * with.
   * @param sensitivity The sensitivity of the stored char[].
   * @throws IllegalArgumentException when <code>source</code> equals <code>null</code>.
   */
  void init(char[] source, int sensitivity) throws IllegalArgumentException, AXSecurityException;

  /**
   * Initializes the EncryptedStringBuffer using another EncryptedStringBuffer.
   *
   * @param source The EncryptedStringBuffer to initialize the EncryptedStringBuffer
   * with.
   * @throws IllegalArgumentException when <code>source</code> equals <code>null</code>.
   */
  void init(EncryptedStringBuffer source) throws IllegalArgumentException, AXSecurityException;

  /**
   * Returns a clone of the EncryptedStringBuffer.<p>
   * <b>WARNING:</b> If the clone is no longer required and not used,
   * wipe the clone to remove it from memory.
   */
  Object clone();

  /**
   * Wipes the secret char[] from memory. Wiping from memory all
   * EncryptedStringBuffer objects is strongly recommended. All
   * objects referencing the instance will be wiped clean. Thus, if
   * a Credential contained this StringBuffer, the Credential's char[]
   * would also be cleared.
   */
  void wipe();

  /**
   * Determines whether two EncryptedStringBuffers contain identical
   * char[] values.<p>
   * <b>WARNING: </b> The preferred method for determining whether the EncryptedStringBuffers
   * contain the same values is to compare their respective hash codes. 
   * Use Object.hashCode() to obtain the hash code. The hash code provides a "weak" guarantee that 
   * the values match; however, it's also unaffected by a char[]'s being "wiped" 
   * from memory.
   */
  boolean equals(Object o);

  /** 
   * Returns a <code>java.lang.String</code> object that represents this object's data.
   *
   * <P><b>ATTENTION:</b>
   * You must wipe this object if it is not required and not
   * used, to avoid compromising the security of the data.</P>
   */
  String toString();
  
  /**
   * Returns a <code>EncryptedByteArray</code> containg the encoded characters
   * converted into characters and then encoded
   * using the <code>charset</code>. From the resulting byte array, a ciphertext is
   * produced and stored in a new EncryptedByteArray.<p>
   * <b>ATTENTION:</b>
   * Call EncryptedByteArray.wipe() on this object to remove
   * resulting ciphertext from memory.
   *
   * @param charsetName A canonical name for a character set.
   * @return a EncryptedByteArray containg a byte array representing this object's data
   * @throws java.io.UnsupportedEncodingException If the named charset is not supported.
   */
  EncryptedByteArray toEncryptedByteArray(String charsetName) throws UnsupportedEncodingException, AXSecurityException;
  
  /**
   * Returns a <code>EncryptedByteArray</code> containg the encoded characters
   * converted into characters and then encoded
   * using the platform's default charset. From the resulting byte array, a ciphertext is
   * produced and stored in a new EncryptedByteArray.<p>
   * <b>ATTENTION:</b>
   * Call EncryptedByteArray.wipe() on this object to remove
   * resulting ciphertext from memory.
   *
   * @return a EncryptedByteArray containg a bte array representing this object's data
   */
  EncryptedByteArray toEncryptedByteArray() throws AXSecurityException;
  
  /** 
   * Gets a <code>char[]</code> copy that represents this object's data.<p>
   *
   * <b>ATTENTION:</b>
   * You must wipe this object if it is not required and not
   * used, to avoid compromising the data.
   * 
   * @return a <code>char[]</code> copy representing this object's data
   */
  char[] toCharArray() throws AXSecurityException;
  
  /** 
   * Returns a <code>byte[]</code> .<p>
   * The StringBuffer content is decrypted and then decoded
   * using the <code>charset</code>.<p>
   * <b>ATTENTION:</b>
   * You must wipe the resulting byte array if this object is no longer
   * required and not used. Failing to wipe the resulting byte array 
   * can compromise the data.
   * <p>
   *
   * @see String.getBytes(String enc)
   * @param charsetName A canonical name for a character set.
   * @return a byte array representing this object's data
   * @throws java.io.UnsupportedEncodingException If the named charset is not supported.
   */
  byte[] toByteArray(String charsetName) throws UnsupportedEncodingException, AXSecurityException;
  
  /** 
   * Returns a <code>byte[]</code>; lower 8 bits of all characters in this StringBuffer are retrieved.<p>
   *
   * <b>ATTENTION:</b>
   * You must wipe the resulting byte array if this object is no longer
   * required and not used. Failing to wipe the resulting byte array 
   * can compromise the data.
   * <p>
   *
   * @return a byte array representing the lower 8 bits of all characters
   * in this StringBuffer
   */
  byte[] toASCIIByteArray() throws AXSecurityException;

  /** 
   * Returns a <code>byte[]</code> .<p>
   * The StringBuffer content is decrypted and then decoded
   * using the platform's default charset.<p>
   * <b>ATTENTION:</b>
   * You must wipe the resulting byte array if this object is no longer
   * required and not used. Failing to wipe the resulting byte array 
   * can compromise the data.
   * <p>
   *
   * @see String.getBytes()
   * @return a byte array representing this object's data
   */
  byte[] toByteArray() throws AXSecurityException;
  
  /** 
   * Returns a new <code>StringBuffer</code> containing the sequence of characters currently
   * contained in the secret.<p>
   *
   * <b>WARNING:</b>
   * You must wipe this object if it is not required and not
   * used, to avoid compromising security of the data.</P>
   *
   * @return a <code>StringBuffer</code> representing this object's data
   */
  StringBuffer getStringBuffer() throws AXSecurityException;
  
  /**
   * Gets an integer value that indicates the relative in-memory sensitivity of this object's data. 
   * The value is <code>BASE</code>, <code>MEDIUM</code>, or <code>HIGH</code>. 
   */
  int getSensitivity();
}
