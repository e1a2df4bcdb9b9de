/*
 * Supplies key material to the encryptor and decryptor factories. It holds a per-thread key slot
 * and a process-wide key slot. It makes a host-bound key by hashing the local host name with a
 * seed read from a .seed.bin file, or with a built-in default seed. It wraps and unwraps data with
 * that key, and it derives keys by hashing a password and parameters. A flag byte at the front of
 * wrapped data records which seed was used, so decodeWithSeed can rebuild the same key later on
 * the same host.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.Hasher;
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.CryptoVendor;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
<p>
  Key handling used by the encryptor and decryptor factories.
</p>
*/
public class EncryptionKeys {

  /**
   * Each thread sees only the key it set itself, and null until it calls setThreadKey.
   */
  private static ThreadLocal<SecretKey> threadKey = new ThreadLocal<SecretKey>(); 
  /**
   * One key for the whole process; null unless set by setSharedKey or by the static initializer.
   */
  private static SecretKey sharedKey = null;

  static {
    String sharedKeyEncoded = System.getProperty("com.tibco.security.dyn.sk");
    if (sharedKeyEncoded != null) {

      try {
      	int off = 0;
       	// Accepts the value with or without the three-character prefix that getKeyForLocal emits.
       	if (sharedKeyEncoded.startsWith("#!#")) {
       		off = 3;
       	}
        byte[] encoded = Base64.decode(sharedKeyEncoded.substring(off));
        byte[] decoded = decodeWithSeed(encoded);
        setSharedKey(new SecretKeySpec(decoded, "AES"));
      }
      catch (Exception e) {
        // Any decode failure aborts static initialization, so the EncryptionKeys class then fails
        // to load.
        throw new RuntimeException(e);
      }
    }
  }

  public  static void setThreadKey(SecretKey key)   { threadKey .set(key); }
  public  static SecretKey getThreadKey()           { return threadKey. get(); }
  public  static void setSharedKey(SecretKey key)   { sharedKey = key; }
  public  static SecretKey getSharedKey()           { return sharedKey; }

  /**
   * Wraps blob with the host-bound key and puts the flag byte in front. This gives the layout
   * decodeWithSeed reads: byte 0 is 0x80 or 0xc0, and the rest is the output of rename in mode 0.
   */
  public static byte[] encryptBlock(byte[] blob) {

    byte[] keyBytes = new byte[16];
    try {
      byte flag = fillSeedHash(keyBytes);

      char[] blobChars = CryptoVendor.b2c(blob);

      byte[] encoded = CryptoVendor.getInstance().rename(blobChars, 0, keyBytes);
      return HashCodeUtil.concatenateBlock(new byte[] {flag}, encoded);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      // The derived key is cleared even when wrapping throws.
      TibcryptUtil.wipe(keyBytes);
    }
  }
  /**
   * Fills keyBytes with the first 16 bytes of a hash of the host name under the non-strict seed.
   * It returns the flag deriveKeyFromFlag needs to recompute that key: 0x80 when the seed is 2
   * bytes long, as the default seed is, and 0xc0 otherwise.
   */
  static byte fillSeedHash(byte[] keyBytes) {
    byte[] seedBytes = loadSeed(false);
    byte[] hashByte = null;
    try {
     // The key depends on the local host name. A failed host lookup surfaces as a
     // RuntimeException.
     hashByte = Hasher.generateHash(31, seedBytes, "SHA", InetAddress.getLocalHost().getHostName().toCharArray());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Checked only when assertions are enabled. The hash must be at least 16 bytes long, or
    // arraycopy throws.
    assert keyBytes.length == 16;
    System.arraycopy(hashByte,0,keyBytes,0,keyBytes.length);
    return seedBytes.length == 2 ? (byte)0x80 : (byte)0xc0;
  }

  /**
   * Reads the home directory from the system property first, then from the environment. With
   * strict false, every failure falls through to the default 2-byte seed: no directory, no file,
   * no seed entry, bad Base64 or a read error. With strict true, each of these throws instead.
   */
  private static byte[] loadSeed(boolean strict) {
  	String tibcoHome = System.getProperty("TIBCO_HOME");
  	if (tibcoHome == null) {
  	  tibcoHome = System.getenv("TIBCO_HOME");
  	}
  	
  	if (tibcoHome != null) {
  	  File seedFile = new File(tibcoHome, ".seed.bin");
  	  Properties p = new Properties();
  	  try {
  	    // The file is read as a Properties file whose seed entry holds Base64 text.
  	    p.load(new FileInputStream(seedFile));
  	    String seedBinEncoded = p.getProperty("seed");
  	    if (seedBinEncoded == null) {
  	     if (strict)  
  	      throw new RuntimeException("Corrupted seed.bin");
  	    } 
  	    else {
  	 	  try {
		    return Base64.decode(seedBinEncoded);
		  }
  	 	  catch (RuntimeException e) {
  	 	    if (strict)
  	 	      throw new RuntimeException("Corrupted seed.bin", e);
  	 	  }
  	   }
  	  }
  	  catch (FileNotFoundException e) {
  	    if (strict)
  	      throw new RuntimeException("Expected "+seedFile.getAbsolutePath()+" not found");
  	  } catch (IOException e) {
  	    if (strict)
  	      throw new RuntimeException(e);
  	  }
  	}
  	else {
  	  if (strict)
  	    throw new RuntimeException("TIBCO_HOME not found");
  	}
    
    // Default seed. deriveKeyFromFlag hard-codes the same bytes, and both must stay equal.
    return new byte[] { 0x14, 0x08 };
  }

  /**
   * Rebuilds the key that fillSeedHash made, using its flag. If bit 0x40 is set (e.g. 0xc0), the
   * seed file must load strictly. Otherwise (e.g. 0x80) the default seed is used. The hash call
   * must match the one in fillSeedHash exactly.
   */
  private static byte[] deriveKeyFromFlag(byte flag) {
    byte[] seedBytes;
    if ((flag & 0x40) != 0)
      seedBytes = loadSeed(true);
    else
      seedBytes = new byte[] { 0x14, 0x08 };

    byte[] hashByte = null;
    try {
      hashByte = Hasher.generateHash(31, seedBytes, "SHA", InetAddress.getLocalHost().getHostName().toCharArray());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    byte[] keyBytes = new byte[16];
    System.arraycopy(hashByte, 0, keyBytes, 0, keyBytes.length);
    return keyBytes;
  }

  /**
   * Unwraps data in the encryptBlock layout. If either of the top two bits of byte 0 is set, that
   * byte is a flag: it is stripped and picks the key. Otherwise the whole array goes to undo with
   * a null key. An empty array throws ArrayIndexOutOfBoundsException.
   */
  public static byte[] decodeWithSeed(byte[] encBlob) {
    byte[] keyBytes = null;
    char[] blob = null;
    try {
      if ((encBlob[0] & 0xc0) != 0) {
        keyBytes = deriveKeyFromFlag(encBlob[0]);
        byte[] encBlob2 = new byte[encBlob.length-1];
        System.arraycopy(encBlob, 1, encBlob2, 0, encBlob2.length);
        encBlob = encBlob2;
      }

      blob = CryptoVendor.getInstance().undo(encBlob, 0, keyBytes);
      return charsToBytes(blob);
    }
    catch (AXSecurityException e) {
      throw new RuntimeException(e);
    }
    finally {
      // The key and the intermediate chars are cleared on every exit.
      TibcryptUtil.wipe(keyBytes);
      TibcryptUtil.wipe(blob);
    }
  }

  /**
   * Splits each char into two bytes, high byte first. For example, 'A' (0x0041) becomes 0x00,
   * 0x41, so the output is twice the input length.
   */
  private static byte[] charsToBytes(char[] input) {
    byte[] r = new byte[2*input.length];
    int offset = 0;
    for (char c : input) {
      r[offset++] = (byte)((c>>8) & 0xff);
      r[offset++] = (byte)(c & 0xff);
    }
    return r;
  }

  /**
   * Joins a fixed number, the callback password and the text form of each parameter into one char
   * sequence, then hashes it. With base64 true, the key is the UTF-16 bytes of the Base64 text of
   * the whole hash. Otherwise it is the first 16 hash bytes. Any failure, including one from the
   * handler, becomes a RuntimeException.
   */
  public static EncryptedByteArray deriveEncryptedKey(CallbackHandler handler, Object[] params, boolean base64) {
    char[] input = null;
    StringBuilder sb = new StringBuilder();
    try {
      // fixed salt prefix
      sb.append(-3874183417021312190L);

      if (handler != null) {
        PasswordCallback pc = new PasswordCallback("prompt", false);
        handler.handle(new Callback[] {pc});
        sb.append(pc.getPassword());
        // The password is appended before it is cleared, so the builder still holds it until the
        // finally block wipes the builder.
        pc.clearPassword();
      }
      if (params != null) {
        for (Object p : params)
          appendValue(sb, p);
      }
      input = new char[sb.length()];
      sb.getChars(0, input.length, input, 0);
      byte[] result;
      if (base64) {
        String encoded = Base64.encode(Hasher.generateHash(0x021, new byte[] {0x14, 0x01}, "SHA", input));
        return EncryptedByteArrayFactory.getInstace(encoded.getBytes("UTF16"));
      }
      else {
        result = new byte[16];
        System.arraycopy(Hasher.generateHash(0x021, new byte[] {0x14, 0x01}, "SHA", input), 0, result, 0, result.length);
        EncryptedByteArray r = EncryptedByteArrayFactory.getInstace(result);
        TibcryptUtil.wipe(result);
        return r;
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      // The char copy and the builder are both wiped on every exit, including failures.
      TibcryptUtil.wipe(input);
      TibcryptUtil.wipe(sb);
    }
  }
 	 
  /**
   * Appends o by its toString unless o is an array. A char array goes in as text. Other primitive
   * arrays go in element by element with no separator, so byte[]{-1, 2} gives "-12". Object arrays
   * recurse. A null value or null element throws NullPointerException from getClass.
   */
  private static void appendValue(StringBuilder sb, Object o) {
    if (!o.getClass().isArray()) {
      sb.append(o);
    }
    else {
      Class<?> c = o.getClass().getComponentType();
      if (c == char.class)
        sb.append((char[])o);
      else if (c == byte.class) {
        for (byte b : (byte[])o)
          sb.append(b);
      }
      else if (c == int.class) {
        for (int b : (int[])o)
          sb.append(b);
      }
      else if (c == long.class) {
        for (long b : (long[])o)
          sb.append(b);
      }
      else if (c == short.class) {
        for (short b : (short[])o)
          sb.append(b);
      }
      else if (c == double.class) {
        for (double b : (double[])o)
          sb.append(b);
      }
      else if (c == float.class) {
        for (float b : (float[])o)
          sb.append(b);
      }
      else if (c == boolean.class) {
        for (boolean b : (boolean[])o)
          sb.append(b);
      }
      else {
        for (Object o2 : (Object[])o)
          appendValue(sb, o2);
      }
    }
  }

}
