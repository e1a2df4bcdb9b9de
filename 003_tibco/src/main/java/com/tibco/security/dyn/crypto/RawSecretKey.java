/*
 * Presents raw key bytes as a SecretKey so that a Cipher can wrap them.
 */
package com.tibco.security.dyn.crypto;

import javax.crypto.SecretKey;

public final class RawSecretKey implements SecretKey {
  private final byte[] keyBytes;

  private static final long serialVersionUID = 1L;

  public RawSecretKey(byte[] keyBytes) {
    // The array is kept by reference, so finalize also zeroes the caller's array.
    this.keyBytes = keyBytes;
  }

  @Override
  public String getAlgorithm() {
    return "LS";
  }

  @Override
  public byte[] getEncoded() {
    // Callers get a copy, which leaves the held bytes intact.
    return keyBytes.clone();
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  protected void finalize() throws Throwable {
    for (int i = 0; i < keyBytes.length; ++i)
      keyBytes[i] = (byte)0;
  }

}
