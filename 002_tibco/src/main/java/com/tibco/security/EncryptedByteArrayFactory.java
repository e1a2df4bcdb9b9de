package com.tibco.security;

import com.tibco.security.impl.ooOO;

import java.io.IOException;
import java.io.InputStream;

/**
 * The EncryptedByteArrayFactory class allows users to create
 * <code>EncryptedByteArray</code> with the initial data always stored encrypted in memory.
 * The EncryptedByteArray object stored in memory in obfuscated form can be stored in a key/value store
 * facility, such as <code>Credentials</code>. Users must be aware that the
 * persistence of <code>EncryptedByteArray</code> is not guaranteed. An object can be cleared prematurely
 * from memory under certain conditions, such as when a client application becomes idle.
 */

public class EncryptedByteArrayFactory {
  /**
   * Filled on first use by ensureFactory and kept for the life of the class. The null check is not
   * synchronized, so simultaneous first calls may each call ooOO.getInstance().
   */
  private static ooOO factory = null;

  /**
   * Obtains an EncryptedByteArray
   * with the MEDIUM sensitivity setting.
   *
   * @param source The byte array to initialize the EncryptedByteArray
   * with.
   */
  public static EncryptedByteArray getInstace(byte [] source) throws AXSecurityException{
    // Only the sensitivity differs: it defaults to MEDIUM.
    return getInstace(source,EncryptedByteArray.MEDIUM);
  }

  /**
   * Obtains an EncryptedByteArray.
   *
   * @param source The byte array to initialize the EncryptedByteArray
   * with.
   * @param sensitivity The sensitivity of the stored byte array.
   */
  public static EncryptedByteArray getInstace(byte [] source,int sensitivity) throws AXSecurityException{
    // Allocation comes before init, so if init throws, the exception reaches the caller and the
    // allocated object is dropped.
    EncryptedByteArray encryptedArray = allocate();
    encryptedArray.init(source, sensitivity);
    return encryptedArray;
  }

  /**
   * Obtains an EncryptedByteArray
   * with the MEDIUM sensitivity setting.
   *
   * @param source The InputStream to read in the byte array to initialize
   * the EncryptedByteArray with.
   */
  public static EncryptedByteArray getInstance(InputStream source) throws IOException, AXSecurityException{
    return getInstance(source,EncryptedByteArray.MEDIUM);
  }

  /**
   * Obtains an EncryptedByteArray.
   *
   * @param source The InputStream to read in the byte array to initialize
   * the EncryptedByteArray with.
   * @param sensitivity The sensitivity of the stored byte array.
   */
  public static EncryptedByteArray getInstance(InputStream source, int sensitivity) throws IOException, AXSecurityException{
    EncryptedByteArray encryptedArray = allocate();
    encryptedArray.init(source, sensitivity);
    return encryptedArray;
  }

  /**
   * Every EncryptedByteArray handed out here comes from the factory; this class never constructs
   * one itself.
   */
  private static EncryptedByteArray allocate()  throws AXSecurityException{
    ensureFactory();
    return factory.allocateEncryptedByteArray();
  }

  private static void ensureFactory() {
    if (factory ==null) {
      factory = ooOO.getInstance();
    }
  }
}
