package com.tibco.security;

import com.tibco.security.impl.ooOO;

/**
 * The EncryptedStringBufferFactory class allows users to create
 * <code>EncryptedStringBuffer</code> with initial data always stored encrypted in memory.
 * The EncryptedStringBuffer object stored in memory in obfuscated form can be stored in a key/value store
 * facility, such as <code>Credentials</code>. Users must be aware that the
 * persistence of <code>EncryptedStringBuffer</code> is not guaranteed. An object can be cleared prematurely
 * from memory under certain conditions, such as when a client application becomes idle.
 */

public class EncryptedStringBufferFactory {   
  /**
   * This class keeps its own cached reference, separate from the one in EncryptedByteArrayFactory.
   * It is set lazily, without locking, on the first allocate.
   */
  private static ooOO factory = null;
  
  /**
   * Obtains an EncryptedStringBuffer instance.
   *
   * @param source The StringBuffer to initialize the EncryptedStringBuffer
   * with.
   * @param sensitivity The sensitivity of the stored char[].
   * @throws IllegalArgumentException when <code>source</code> equals <code>null</code>.
   */
  public static EncryptedStringBuffer getInstance( StringBuffer source, int sensitivity)
    throws IllegalArgumentException, AXSecurityException {
    // The object is allocated before the source is looked at, so a null source is reported by init
    // only after allocation has happened.
    EncryptedStringBuffer stringBuffer = allocate();
    stringBuffer.init(source,sensitivity);
    return stringBuffer;
  }
  /**
   * Obtains an EncryptedStringBuffer with
   * the MEDIUM sensitivity setting.
   *
   * @param source The StringBuffer to initialize the EncryptedStringBuffer
   * with.
   * @throws IllegalArgumentException when <code>source</code> equals <code>null</code>.
   */
  public static EncryptedStringBuffer getInstance( StringBuffer source)
    throws IllegalArgumentException, AXSecurityException {
    // Same as the two-argument form, with the sensitivity fixed at MEDIUM.
    return getInstance(source,EncryptedStringBuffer.MEDIUM);
  }

  /**
   * Obtains an EncryptedStringBuffer instance.
   *
   * @param source The char[] to initialize the EncryptedStringBuffer
   * with.
   * @param sensitivity The sensitivity of the stored char[].
   * @throws IllegalArgumentException when <code>source</code> equals <code>null</code>.
   */
  public static EncryptedStringBuffer getInstance(char[] source, int sensitivity)
    throws IllegalArgumentException, AXSecurityException {
    EncryptedStringBuffer stringBuffer = allocate();
    stringBuffer.init(source,sensitivity);
    return stringBuffer;
  }

  /**
   * Obtains an EncryptedStringBuffer object with
   * the MEDIUM sensitivity setting.
   *
   * @param source The char[] to initialize the EncryptedStringBuffer
   * with.
   * @throws IllegalArgumentException when <code>source</code> equals <code>null</code>.
   */
  public static EncryptedStringBuffer getInstance(char[] source)
    throws IllegalArgumentException, AXSecurityException {
    // Same as the two-argument form, with the sensitivity fixed at MEDIUM.
    return getInstance(source,EncryptedStringBuffer.MEDIUM);
  }

  /**
   * Every EncryptedStringBuffer handed out here comes from factory.allocateEncryptedStringBuffer.
   */
  private static EncryptedStringBuffer allocate()  throws AXSecurityException{
    ensureFactory();
    return factory.allocateEncryptedStringBuffer();
  }

private static void ensureFactory() {
    if (factory ==null) {
      factory = ooOO.getInstance();
    }
  }
}
