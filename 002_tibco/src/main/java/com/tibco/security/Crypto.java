package com.tibco.security;

import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.CryptoVendor;

import java.security.SecureRandom;

/**
 * Defines utility methods to perform encryption and decryption of
 * byte arrays.
 * <p>
 * The reversible methods  provided here are not intended for "hiding". They are
 * meant to provide a small level of obfuscation.
 * </p>
 */

public final class Crypto
{

  /**
   * Algorithm selectors passed unchanged to CryptoVendor. They are public constants, so changing a
   * value changes what existing callers select.
   */
  public static final int AES_128_CBC_ALGORITHM = 0;
  public static final int DES_ECB_ALGORITHM = 1;

  public static final int PBE_DES3_CBC_SHA1_ALGORITHM = 2;

  /**
   * 3DES ECB algorithm
   */
  public static final int DES3_ECB_ALGORITHM = 3;

  /**
   * 3DES CBC algorithm
   */
  public static final int DES3_CBC_ALGORITHM = 4;

  /**
   * Encrypts the byte array <i>cbToEncrypt</i> with a key.
   *
   * @param keyBytes the key bytes to use in encrypting
   * @param algorithm an int specifying the algorithm to use, one of
   *  {@link #AES_128_CBC_ALGORITHM},
   *  {@link #DES_ECB_ALGORITHM},
   *  {@link #PBE_DES3_CBC_SHA1_ALGORITHM},
   *  {@link #DES3_ECB_ALGORITHM},
   *  {@link #DES3_CBC_ALGORITHM}.
   * @param cbToEncrypt the byte array to encrypt
   * @return a String Base64 encoding of the encrypted byte array
   *
   * @throws AXSecurityException
   */

  public static String rename(char []keyBytes, int algorithm, byte[] cbToEncrypt)
    throws AXSecurityException
  {
    // The key comes in as char[] here but as byte[] in undo. The encrypted bytes come back as
    // Base64 text, the form undo expects.
    return Base64.encode(CryptoVendor.getInstance().rename(keyBytes, algorithm, cbToEncrypt));
  }

  /**
   * Decrypts the Base64 string <i>b64String</i> with the key <i>keyBytes</i>.
   *
   * @param b64String the Base64 string to decrypt
   * @param algorithm an int specifying the algorithm to use, one of
   *  {@link #AES_128_CBC_ALGORITHM},
   *  {@link #DES_ECB_ALGORITHM},
   *  {@link #PBE_DES3_CBC_SHA1_ALGORITHM},
   *  {@link #DES3_ECB_ALGORITHM}.
   *  {@link #DES3_CBC_ALGORITHM}.
   * @param keyBytes the key bytes to use in decrypting
   * @return a char array
   *
   * @throws AXSecurityException
   */
  public static char[] undo(String b64String, int algorithm, byte[] keyBytes) throws AXSecurityException
  {
    // The Base64 text is decoded before decryption; the plaintext comes back as chars, not bytes.
    return CryptoVendor.getInstance().undo(Base64.decode(b64String), algorithm, keyBytes);
  }

  /**
   * Utility method to generate a key for the specified algorithm.
   * @param algorithm an int specifying the algorithm to use, one of
   *  {@link #AES_128_CBC_ALGORITHM},
   *  {@link #DES_ECB_ALGORITHM},
   *  {@link #PBE_DES3_CBC_SHA1_ALGORITHM},
   *  {@link #DES3_ECB_ALGORITHM}.
   *  {@link #DES3_CBC_ALGORITHM}.
   * @throws AXSecurityException
   * @return a random key for the specified algorithm.
   */
  public static byte[] generateKey(int algorithm) throws AXSecurityException
  {
    // Uses the shared SecureRandom from TIBCOSecurity.
    return generateKey(algorithm, TIBCOSecurity.getSecureRandom());
  }

  /**
   * Utility method to generate a key for the specified algorithm and random number generator.
   * @param algorithm an int specifying the algorithm to use, one of
   *  {@link #AES_128_CBC_ALGORITHM},
   *  {@link #DES_ECB_ALGORITHM},
   *  {@link #PBE_DES3_CBC_SHA1_ALGORITHM},
   *  {@link #DES3_ECB_ALGORITHM}.
   *  {@link #DES3_CBC_ALGORITHM}.
   *
   * @throws AXSecurityException
   * @return a random key for the specified algorithm.
   */
  public static byte[] generateKey(int algorithm, SecureRandom random) throws AXSecurityException
  {
    // This class adds no check on the algorithm value; CryptoVendor handles every one.
    return CryptoVendor.getInstance().generateKey(algorithm, random);
  }

  /**
   * Returns the base64 encoding of a byte array.
   * @param cbToEncode the byte array to Base64 encode
   * @return a String containing the encoded data
   */
  public static String base64encode(byte[] cbToEncode)
  {
    return Base64.encode(cbToEncode);
  }

  /**
   * Returns the decoded byte array from a base64-encoded String.
   * @param cpString the String to decode
   * @return the decoded byte array
   * @exception IllegalArgumentException if <i>cpString</i> is not valid Base64 data
   */
  public static byte[] base64decode(String cpString) throws IllegalArgumentException
  {
    return Base64.decode(cpString);
  }
}
