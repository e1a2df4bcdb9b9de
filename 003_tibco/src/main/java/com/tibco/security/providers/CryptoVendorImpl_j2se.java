package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.crypto.CryptoVendor;
import com.tibco.security.util.TibcryptUtil;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A crypto vendor for the SUN crypto API. The algorithm codes are those of
 * {@link com.tibco.security.Crypto}: 0 AES-128 CBC, 1 DES ECB, 2 password based 3DES CBC
 * with SHA-1, 3 3DES ECB, 4 3DES CBC.
 * <p>
 * The clear text is encrypted as two bytes per char, low byte first. For the CBC
 * algorithms the cipher text starts with the IV, for the password based one with the salt.
 * The key of the password based algorithm holds the password as UTF-16 bytes.
 */
public class CryptoVendorImpl_j2se extends CryptoVendor
{
  /**
   * Indexed by algorithm code; the arrays below follow the same order and must keep the same
   * length.
   */
  private static final String[] TRANSFORMATIONS = {
    "AES/CBC/PKCS5Padding", "DES/ECB/PKCS5Padding", "PBEWithSHA1AndDESede",
    "DESede/ECB/PKCS5Padding", "DESede/CBC/PKCS5Padding"};

  private static final String[] KEY_ALGORITHMS = {"AES", "DES", "DESede", "DESede", "DESede"};

  /**
   * KeyGenerator sizes in bits. DES and DESede do not count their parity bits, so the encoded keys
   * are 8 and 24 bytes.
   */
  private static final int[] KEY_SIZES = {128, 56, 168, 168, 168};

  // IV or salt length; 0 for the ECB algorithms
  private static final int[] PREFIX_LENGTHS = {16, 0, 8, 0, 8};

  private static final int PBE_ALGORITHM = 2;
  private static final int PBE_ITERATIONS = 1000;

  @Override
  public byte[] rename(char[] plainText, int algorithm, byte[] key) throws AXSecurityException
  {
    byte[] clear = new byte[plainText.length * 2];
    try
    {
      for (int i = 0; i < plainText.length; i++)
      {
        // Low byte first: 'A' (0x0041) becomes 0x41 then 0x00, so a text of n chars gives 2n
        // bytes.
        clear[2 * i] = (byte) plainText[i];
        clear[2 * i + 1] = (byte) (plainText[i] >> 8);
      }
      // prefixLength also rejects unknown codes before any table is indexed with them.
      byte[] prefix = new byte[prefixLength(algorithm)];
      // A fresh random IV or salt on every call, so equal texts encrypt differently; undo reads it
      // back from the front of the cipher text.
      TIBCOSecurity.getSecureRandom().nextBytes(prefix);
      Cipher c = Cipher.getInstance(TRANSFORMATIONS[algorithm]);
      c.init(Cipher.ENCRYPT_MODE, toKey(algorithm, key), toParameters(algorithm, prefix));
      byte[] encrypted = c.doFinal(clear);
      byte[] result = new byte[prefix.length + encrypted.length];
      System.arraycopy(prefix, 0, result, 0, prefix.length);
      System.arraycopy(encrypted, 0, result, prefix.length, encrypted.length);
      return result;
    }
    catch (AXSecurityException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new AXSecurityException(e);
    }
    finally
    {
      // Zeroes the byte copy of the clear text whether encryption succeeds or fails.
      TibcryptUtil.wipe(clear);
    }
  }

  @Override
  public char[] undo(byte[] cipherText, int algorithm, byte[] key) throws AXSecurityException
  {
    try
    {
      byte[] prefix = new byte[prefixLength(algorithm)];
      readIV(cipherText, prefix);
      Cipher c = Cipher.getInstance(TRANSFORMATIONS[algorithm]);
      c.init(Cipher.DECRYPT_MODE, toKey(algorithm, key), toParameters(algorithm, prefix));
      return decrypt(cipherText, prefix.length, c);
    }
    catch (AXSecurityException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new AXSecurityException(e);
    }
  }

  @Override
  public byte[] generateKey(int algorithm, SecureRandom randomUtil) throws AXSecurityException
  {
    try
    {
      KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHMS[algorithm]);
      generator.init(KEY_SIZES[algorithm], randomUtil);
      return generator.generateKey().getEncoded();
    }
    catch (Exception e)
    {
      throw new AXSecurityException(e);
    }
  }

  private static int prefixLength(int algorithm) throws AXSecurityException
  {
    if (algorithm < 0 || algorithm >= TRANSFORMATIONS.length)
      throw new AXSecurityException("unsupported algorithm " + algorithm);
    return PREFIX_LENGTHS[algorithm];
  }

  private static Key toKey(int algorithm, byte[] key) throws Exception
  {
    if (algorithm == PBE_ALGORITHM)
    {
      char[] password = b2c(key);
      PBEKeySpec spec = new PBEKeySpec(password);
      try
      {
        return SecretKeyFactory.getInstance(TRANSFORMATIONS[algorithm]).generateSecret(spec);
      }
      finally
      {
        // The spec's copy of the password and the converted chars are zeroed once the key is made,
        // or once making it fails.
        spec.clearPassword();
        TibcryptUtil.wipe(password);
      }
    }
    return new SecretKeySpec(key, KEY_ALGORITHMS[algorithm]);
  }

  private static AlgorithmParameterSpec toParameters(int algorithm, byte[] prefix)
  {
    if (algorithm == PBE_ALGORITHM)
      return new PBEParameterSpec(prefix, PBE_ITERATIONS);
    // ECB takes no IV, so init gets null parameters.
    return prefix.length == 0 ? null : new IvParameterSpec(prefix);
  }
}
