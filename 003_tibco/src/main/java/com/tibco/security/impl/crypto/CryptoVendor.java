package com.tibco.security.impl.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.TIBCOSecurity;

import java.nio.BufferUnderflowException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for crypto vendor implementations, which are loaded by name
 * at runtime and kept as a singleton.
 */
public abstract class CryptoVendor
{

  /**
   * Volatile so getInstance sees the value written under the class lock by init().
   */
  protected static volatile CryptoVendor singleton = null;
  protected static final Logger logger = LoggerFactory.getLogger(
      (String.valueOf("com.tibco.security.impl.np.".replace('/','.')))
      + "CryptoVendor");

  /**
   * Check if the {@link CryptoVendor} is initialized.
   *
   * @return true if the {@link CryptoVendor} is initialized, false otherwise
   */
  public static synchronized boolean isInitialized()
  {
    if (singleton != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Initialize the {@link CryptoVendor} to the default vendor
   *
   * @throws AXSecurityException If initialization of CryptoVendor fails.
   */
  public synchronized static void init() throws AXSecurityException
  {
    // Once a vendor is set, later calls to init() keep it.
    if (singleton != null)
    {
      return;
    }

    // make sure basic security is initialized.
    SecurityContext.init();

    // initialize to the default vendor.
    String vendor = TIBCOSecurity.getVendor();
    init(vendor);
  }

  /**
   * Initialize the {@link CryptoVendor} to the specified vendor
   *
   * @param vendorName Initialize {@link CryptoVendor} to the specified
   *                   vendorName
   * @throws AXSecurityException If initialization of CryptoVendor fails.
   */
  public static void init(String vendorName) throws AXSecurityException
  {
    // init(String) is not synchronized and replaces any existing singleton.
    if (vendorName == null)
      throw new AXSecurityException("null vendor specified in init()");
    try
    {
      // The vendor name is appended to a fixed class-name prefix; that class must extend
      // CryptoVendor and have a public no-arg constructor.
      Class<?> c = Class.forName("com.tibco.security.providers.CryptoVendorImpl_" + vendorName);

      // Assigned before logging, so a logging failure cannot undo initialization.
      singleton = c.asSubclass(CryptoVendor.class).newInstance();
      try
      {
        if (logger.isTraceEnabled())
          logger.trace("Initialized crypto vendor " + vendorName, new Exception("FOR TRACING ONLY -- NOT AN ERROR"));
        else if (logger.isDebugEnabled())
          logger.debug("Initialized crypto vendor " + vendorName);
      }
      catch (Throwable mtie)
      {
        if (logger.isDebugEnabled())
          logger.debug("Initialized crypto vendor " + vendorName);
      }
    }
    catch (Exception e)
    {
      // Only the message is kept; the original exception is not chained.
      throw new AXSecurityException(
        "Cannot initialize crypto vendor " +
        vendorName +
        ": " + e.getMessage());
    }

  }

  /**
   * Get the instance of {@link CryptoVendor}
   *
   * @return {@link CryptoVendor} instance
   * @throws AXSecurityException If getInstance fails.
   */
  public static CryptoVendor getInstance()
    throws AXSecurityException
  {
    init();
    return singleton;
  }

  /**
   * Encrypts the specified text with a given key.
   *
   * @param plainText clear text.
   * @param offset    offset into the text.
   * @param key       key bytes.
   * @return The encrypted text.
   * @throws AXSecurityException if encryption fails.
   */
  public abstract byte[] rename(char[] plainText, int offset, byte[] key) throws AXSecurityException;

  /**
   * Recovers clear text from its encrypted form using specified key.
   *
   * @param cipherText value from a previous rename() operation.
   * @param offset     offset into the cipher text.
   * @param key        key bytes.
   * @return The original text.
   * @throws AXSecurityException if decryption fails.
   */
  public abstract char[] undo(byte[] cipherText, int offset, byte[] key) throws AXSecurityException;

  public static void readIV(byte ciphertext[], byte[] iv)
  {
    // Copies the first iv.length bytes of the ciphertext into iv and fails if the ciphertext is
    // shorter.
    if (iv.length > ciphertext.length)
      throw new BufferUnderflowException();
    System.arraycopy(ciphertext, 0, iv, 0, iv.length);
  }

  /**
   * @param numBits key size in bits
   * @param randomUtil source of randomness
   * @return generated key bytes
   */
  public abstract byte[] generateKey(int numBits, SecureRandom randomUtil) throws AXSecurityException;

  public static char[] decrypt(byte[] ciphertext, int offset, Cipher c) throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] cleartext = c.doFinal(ciphertext, offset, ciphertext.length - offset);
    // Each char is two bytes, so an odd-length plaintext cannot be mapped to chars.
    if (cleartext.length % 2 != 0)
      throw new IllegalArgumentException("odd length");
    char[] clearTextChars = new char[cleartext.length / 2];
    for (int i = 0, j = 0; i < clearTextChars.length; i++, j += 2)
    {
      int[] bigEndian = new int[8];
      // two bytes per char, little-endian
      clearTextChars[i] = (char) (((char) cleartext[j + 1] << 8) | (cleartext[j] & 0xFF));
    }
    // try to clear out some sensitive data (won't work with Strings).
    for (int i = 0; i < cleartext.length; i++)
    {
      // Overwrites the decrypted bytes once converted into chars.
      cleartext[i] = -1;
    }
    return clearTextChars;
  }

  public static char[] b2c(byte[] bytes)
  {
    boolean bigendian;
    int len = bytes.length;
    int offs;

    // Bytes -2,-1 are FE FF (big-endian BOM), -1,-2 are FF FE (little-endian BOM); both are
    // skipped.
    if (len > 1 && bytes[0] == -2 && bytes[1] == -1)
    {
      // FE FF byte order mark
      bigendian = true;
      offs = 2;
    }
    else
    if (len > 1 && bytes[0] == -1 && bytes[1] == -2)
    {
      // FF FE byte order mark
      bigendian = false;
      offs = 2;
    }
    else
    {
      bigendian = true;
      offs = 0;
    }

    // E.g. 7 bytes with a BOM gives 3 - 1 = 2 chars; a trailing odd byte is ignored.
    char[] chars = new char[ len/2 - offs/2 ];

    for (int i = offs; i < (len - 1); i += 2)
    {
      byte hi;
      byte lo;
      if (bigendian)
      {
        hi = bytes[i];
        lo = bytes[i + 1];
      }
      else
      {
        hi = bytes[i + 1];
        lo = bytes[i];
      }
      // Masking lo prevents sign extension from overwriting the high byte.
      chars[i / 2 - offs / 2] = (char) ((char) (hi << 8) | (char) (lo & 0xFF));
    }
    return (chars);
  }

}
