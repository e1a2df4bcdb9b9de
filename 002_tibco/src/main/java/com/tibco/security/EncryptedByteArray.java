package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The EncryptedByteArray interface is used to store a byte array and its
 * encrypted form in memory simultaneously. The byte array can be wiped
 * from memory by calling the wipe method on this interface.
 */

public interface EncryptedByteArray extends Serializable, Cloneable {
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
   * Initializes the EncryptedByteArray with a byte array.
   *
   * @param source The byte array to initialize the EncryptedByteArray
   * with.
   * @param sensitivity The sensitivity of the stored byte array.
   */
  void init(byte[] source, int sensitivity) throws AXSecurityException;

  /**
   * Initializes the EncryptedByteArray using the content in an InputStream.
   *
   * @param source The InputStream to read in the byte array to initialize
   * the EncryptedByteArray with.
   * @param sensitivity The sensitivity of the stored byte array.
   */
  void init(InputStream source, int sensitivity) throws IOException, AXSecurityException;

  /**
   * Initializes the EncryptedByteArray using another EncryptedByteArray.
   *
   * @param source The EncryptedByteArray to initialize the EncryptedByteArray
   * with.
   */
  void init(EncryptedByteArray source) throws AXSecurityException;

  /**
   * Returns a new EncryptedByteArray with the same contents as this.
   * The sensitivity of the stored byte array remains unchanged.<p>
   * <b>WARNING:</b> If the clone is no longer required and not used,
   * call the wipe method on the clone to erase the array from memory.
   */
  Object clone();

  /**
   * Wipes the secret byte array from memory. Calling wipe on all
   * EncryptedByteArray objects is strongly recommended. All
   * objects referencing the instance will be wiped clean. Thus, if
   * a Credential contained this entry, the Credential byte array would
   * also be cleared.
   */
  void wipe();

  /**
   * Determines whether two EncryptedByteArrays contain identical
   * byte arrays.<p>
   * <b>WARNING: </b> The preferred method for determining whether the EncryptedByteArrays
   * contain the same values is to compare their respective hash codes. 
   * Use Object.hashCode() to obtain the hash code. The hash code provides a "weak" guarantee that 
   * the values match; however, it is unaffected by an array being "wiped" 
   * from memory.
   */
  boolean equals(Object o);

  /** 
   * Gets a <code>byte[]</code> copy that represents this object's data.<p>
   *
   * <b>ATTENTION:</b>
   * You must wipe this object if it is not required and not
   * used, to avoid compromising the data.
   * 
   * @return a <code>byte[]</code> copy representing this object's data
   */
  byte[] getByteArray() throws AXSecurityException;

  /**
   * Gets an integer value that indicates the relative in-memory sensitivity of this object's data. 
   * The value is <code>BASE</code>, <code>MEDIUM</code>, or <code>HIGH</code>. 
   */
  int getSensitivity();
}
