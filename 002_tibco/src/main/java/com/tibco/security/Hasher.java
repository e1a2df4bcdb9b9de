package com.tibco.security;

import com.tibco.security.impl.A;
import com.tibco.security.impl.E;
import com.tibco.security.impl.ooOO;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/** 
* The Hasher is a mechanism used to hash passwords. A <code>hash</code>
* or <code>digest</code> is a one-way transformation for a given password
* that can be used for one-way password authentication.
* <p>
* A password can be hashed with SHA1, MD5, SHA256, SHA384 or SHA512 algorithm.
* The resultant hash code is different in each case.
*/

public final class Hasher {
  /**
   * SHA1_ALGORITHM: SHA1(<code>SHA</code>) algorithm
   */
  public static final int SHA1_ALGORITHM = 0xB;
  /**
   * MD5_ALGORITHM: MD5(<code>MD5</code>) algorithm
   */
  public static final int MD5_ALGORITHM = 0xC;

  /**
   * SHA1: constant representing the SHA1 algorithm
   */
  public static final String SHA1 = "SHA";

  /**
   * SHA256: constant representing the SHA-256 algorithm
   */
  public static final String SHA256 = "SHA-256";

  /**
   * SHA384: constant representing the SHA-384 algorithm
   */
  public static final String SHA384 = "SHA-384";

  /**
   * SHA512: constant representing the SHA-512 algorithm
   */
  public static final String SHA512 = "SHA-512";

  /**
   * MD5: constant representing the MD5 algorithm
   */
  public static final String MD5 = "MD5";

  /**
   * TIB_HASH_PREFIX: public static final String value for TIBHASH prefix
   */
  public static final String TIB_HASH_PREFIX = "<TibHash1>";

  /**
   * TIB_HASH_SUFFIX: private static final String value for TIBHASH suffix
   */
  private static final String TIB_HASH_SUFFIX = "</TibHash1>";

  /**
   * private int to record the length of the generated digest string.
   * It is used to determine if an given digest string is of valid or not.
   */
  private static final int DIGEST_HEX_LENGTH = 32;

  /**
   * This number is the total length when a digest string contains a colon.
   */
  private static final int COLON_DIGEST_LENGTH = DIGEST_HEX_LENGTH + 5;
    
  /**
   * Returns a hash version of the given clear text password using SHA-1 algorithm.
   * An XML prefix
   * <code>&lt;TiBHash1&gt;
   * </code> is added to the hashed version of password. hashedPass
   * can then be easily extracted from a hashcode using the extract method.
   *
   * @param password the clear text password to be hashed
   */
  public static String getHashDigest (String password) throws AXSecurityException {
    return getHashDigest (password, SHA1_ALGORITHM);
  }

  /**
   * Returns a hash version of the given clear text password using the given algorithm.
   * An XML prefix
   * <code>&lt;TiBHash1&gt; 
   * </code> is added to the hashed version of password. hashedPass
   * can then be easily extracted from a hashcode using the extract method.
   *
   * @param password the clear text password to be hashed
   * @param algorithm the algorithm which will be used to generate hash, valid values include SHA1_ALGORITHM and MD5_ALGORITHM
   */
  public static String getHashDigest (String password, int algorithm) throws AXSecurityException {
    // The prefix and suffix are added only to a non-null result; a null result is returned
    // unwrapped. A result "abc" would become "<TibHash1>abc</TibHash1>".
    String digest = A.o00000().o00000 (password, algorithm, null);
    if (digest != null)
      digest = TIB_HASH_PREFIX + digest + TIB_HASH_SUFFIX;
    return digest;
  }

  /**
   * Returns a digest form of the given clear text password with SHA-1 algorithm.
   * An XML prefix
   * <code>"&lt;TiBHash1&gt;
   * </code> is added to the generated result.
   *
   * @param password the clear text password to be hashed
   */
  public static String getHashDigest (char[] password) throws AXSecurityException {
    // new String copies the chars; the caller's array is not changed or wiped here.
    return getHashDigest(new String (password));
  }

  /**
   * Determines whether the given string contains a TibHash prefix
   *
   * @param hashcode the hashcode to be checked
   */
  public static boolean hasHashPrefix (String hashcode) {
    // A string no longer than the prefix, including a bare "<TibHash1>", does not count as
    // prefixed.
    if (hashcode == null)
      return false;
    else if (hashcode.length() <= TIB_HASH_PREFIX.length ())
      return false;
    return hashcode.startsWith (TIB_HASH_PREFIX);
  }

  /**
  * Extracts value from XML formated TibHash digest string.
  * If the given digest string does not contain any TibHash prefix,
  * the digest string itself is returned.
  *
  * @param digest the TibHash digest string.
  */
  public static String extractDigest (String digest) {
    if (!hasHashPrefix(digest)) { 
      return digest;
    }
    else {
      // The suffix is removed only when present, so a prefixed string with no suffix keeps
      // everything after the prefix.
      digest = digest.substring (TIB_HASH_PREFIX.length ());
      if (digest.endsWith (TIB_HASH_SUFFIX)) {
        digest = digest.substring (0, digest.length() - TIB_HASH_SUFFIX.length ());
      }
      return digest;
    }
  }

  /**
   * Checks the format of a given hash string.
   *
   * @param hashcode the hashcode
   * @return false if the string is null, too short, or ends with the TibHash suffix
   * without starting with the TibHash prefix; true otherwise.
   */
  public static boolean isXMLHashString (String hashcode) {
    // The minimum is 10 + 11 + 32 = 53 characters. A string without the prefix that is at least
    // this long passes, unless it ends with the suffix.
    if ((hashcode == null) || (hashcode.length() < ((TIB_HASH_PREFIX.length() + TIB_HASH_SUFFIX.length()) + DIGEST_HEX_LENGTH))) {
        return false;
    }
    if (!hasHashPrefix(hashcode)) {
      if (hashcode.endsWith(TIB_HASH_SUFFIX)) {
        return false;
      }
    }
    return true;
     
  }

  /**
   * Checks the format of a given digest string.
   *
   * @param digest the digest string.
   * @return true, if the given string is a string which represents a digest in hexadecimal format.
   */
  public static boolean isValidHashString (String digest) {
    if (digest == null) {
        return false;
    }
    // Only strings of 53 or more characters are unwrapped. A shorter wrapped string keeps its tags
    // and then fails the length checks below.
    if (isXMLHashString (digest)) {
      digest = extractDigest (digest);
    }
    // Two shapes are accepted: 32 characters with no colon that pass E.o00000, or 37 characters
    // where the text on both sides of the first colon passes isHex.
    int index = digest.indexOf(":");
    if (index == -1) {
      if (digest.length() != DIGEST_HEX_LENGTH) {
        return false;
      }
      else if (!E.o00000 (digest)){
        return false;
      }
    }
    else {
      if (digest.length() != COLON_DIGEST_LENGTH) {
        return false;
      }
      else {
        String s = digest.substring (0, index);
        if (!HashCodeUtil.isHex (s))
          return false;
        s = digest.substring (index + 1);
        if (!HashCodeUtil.isHex (s))
          return false;
      }
    }
    return true;
  }

    /**
     * Generates a hash of a given clear text data with a given
     * algorithm. The generated hash cannot be converted to its clear text
     * form
     *
     * @param data the data to be hashed
     * @param algorithm the algorithm which will be used to generate hash
     * @param seed the random source for randomized algorithms, may be null
     *
     * @return String the generated hash String
     */
  public static String generateHash (String data, int algorithm, SecureRandom seed) throws AXSecurityException {
    return A.o00000().o00000 (data, algorithm, seed);
  }

  /**
   * Compares input data with the hashed text. It will check the input data using the algorithm
   * specified by algorithm parameter.
   *
   * @param data the data to be hashed.
   * @param hashedString the text to which input data is to be compared. The input data is hashed with
   * the algorithm specified by the algorithm parameter and is then compared with hashedString
   * @param algorithm the algorithm to be compared against, valid values include SHA1_ALGORITHM and MD5_ALGORITHM
   *
   * @return boolean. true if input data was converted to hased text equivalent to hashedText
   * using algorithm specified else false
   */
  public static boolean compareHash(String data,  String hashedString,  int algorithm)
    throws AXSecurityException {
    return A.o00000().o00000(data,hashedString,algorithm);
  }

  /**
   * Compares an input data with an hashed data with a prefixed algorithm.
   *
   * @param data   the clear-text data to be compared.
   * @param hashedData the hashed data to which <code>data</code> is to be compared.
   * @return boolean.
   *    "true" if the data is equal to hashedData with a prefixed algorithm else "false".
   *
   * @throws AXSecurityException If a security error occurs.
   */
  public static boolean compareHash (String data, String hashedData) throws AXSecurityException {
    //XML Hash format -  "<TibHash1>hexAlgorithm:digest</TibHash1>"
    //Non-XML Hash format-"hexAlgorithm:digest" or "digest".
    if (hashedData == null) {
      // A null digest throws, while a null data value only returns false further down, after the
      // format check.
      String message = "Invalid input digest string. The digest must not equal to null.";
      throw new AXSecurityException(message);    
    }

    if (!isValidHashString(hashedData)) {
      String message = "Invalid input digest string, wrong digest syntax.";
      throw new AXSecurityException(message);
    }

    if (data == null) return false;

    // Data carrying the encryption prefix is decrypted first, so the comparison runs on the clear
    // text.
    if (ObfuscationEngine.hasEncryptionPrefix(data)) {
      char[] temp = ObfuscationEngine.decrypt(data);
      data = new String(temp); 
    }
    if (hasHashPrefix(hashedData)) {
      hashedData = extractDigest(hashedData);
    }
    // The algorithm is picked from the digest's shape: a colon selects MD5_ALGORITHM, no colon
    // selects SHA1_ALGORITHM.
    int indexOfColon = hashedData.indexOf(":");
    if (indexOfColon != -1) {
      return A.o00000().o00000(data,hashedData,MD5_ALGORITHM);
    }
    else {
      return A.o00000().o00000(data, hashedData, SHA1_ALGORITHM);
    }
  }
  
  /**
   * Hashes a password according to the PBE (password-based encryption) algorithm defined in PKCS#5. 
   * 
   * @param bits The number of hashing iterations, at least 1.
   * @param salt A cryptographically secure random string. For a strong brute-force attack the salt string must be at least 8 bytes long. 
   * @param algorithm The digest algorithm, one of SHA1, SHA256, SHA384, SHA512 or MD5. 
   * @param passwordOrEncryptedPassword The password, either in encrypted form or in the form decoded by the internal encoder.
   * 
   * @return The derived key byte[]
   **/  
  public static byte[] generateHash(int bits, byte[] salt, String algorithm, String passwordOrEncryptedPassword) throws AXSecurityException {
    // decrypt password if needed 
    char[] passwordChars = null;
    if (ObfuscationEngine.hasEncryptionPrefix(passwordOrEncryptedPassword)) { 
      passwordChars = ObfuscationEngine.decrypt(passwordOrEncryptedPassword);  
    } 
    else {
      // The bytes are read as big-endian two-byte chars, the ByteBuffer default, so 6 bytes give 3
      // chars and an odd last byte is dropped.
      byte[] passwordBytes = E.Ò00000(passwordOrEncryptedPassword);
      CharBuffer passwordBuffer = ByteBuffer.wrap(passwordBytes).asCharBuffer();
      passwordChars = new char[passwordBuffer.remaining()];
      passwordBuffer.get(passwordChars);
      // The byte form is wiped as soon as its chars have been copied out.
      TibcryptUtil.wipe(passwordBytes);
      //ATTENTION: char[] that corresponds to immutable user-supplied
      //arguments cannot be reused. Only pass them into this function if you
      //aren't planning to use them later.
    }
    return generateHash(bits, salt, algorithm, passwordChars);
  }

  /**
   * Hash algorithm used by the String variant of generateHash.  Use only for unobfuscated passwords.
   * The given password chars are wiped.
   */
  public static byte[] generateHash(int bits, byte[] salt, String algorithm, char[] passwordChars) throws IllegalArgumentException, NullPointerException {
    try {
      // The message holds only the bits value, even when the failure is a null salt or password.
      if (bits < 1 || salt == null || passwordChars == null) {
        throw new IllegalArgumentException(Integer.toString(bits));
      }
      // The name must match a registered one exactly, e.g. "SHA", not "SHA-1". Any other name, or
      // null, throws with that name.
      ThreadLocal<MessageDigest> threadLocal = digests.get(algorithm);
      if (threadLocal == null) {
        throw new IllegalArgumentException(algorithm);
      }
      // Each thread gets its own MessageDigest per algorithm, so concurrent calls never share
      // digest state.
      MessageDigest alg = threadLocal.get();
      byte[] passwordBytes;
      // For ASCII chars the low byte equals the UTF-8 encoding, so both branches give the same
      // bytes for such passwords.
      if (!containsNonAscii(passwordChars)) {
        // ASCII only: take the low byte of each char
        passwordBytes = new byte[passwordChars.length];
        for (int i = 0; i < passwordChars.length; i++)
          passwordBytes[i] = (byte)passwordChars[i];
      } else {
        //not-ASCII so encode as UTF-8
        ByteBuffer encoded = Charset.forName("UTF8").encode(CharBuffer.wrap(passwordChars));
        passwordBytes = new byte[encoded.remaining()];
        encoded.get(passwordBytes);
      }
      
      //Step(1)
      alg.update(passwordBytes);
      //Steps (2-4)
      byte[] temp = alg.digest(salt);
      
      //Steps(5-6)
      for (--bits; bits > 0; --bits) {
        //Step(5) the result of this digest is discarded
        alg.digest(temp);
        
        //update with PW and Salt
        alg.update(passwordBytes);
        // Each round hashes password, salt and the previous result, so bits=2 yields
        // H(p||s||H(p||s)) and bits=1 yields H(p||s). The discarded digest above only leaves the
        // engine empty for the round.
        alg.update(salt);
        
        //Step(6) - saves digest back to temp
        temp = alg.digest(temp);
      }
      
      // The per-thread instance is reused by the next call on this thread, so it is left reset.
      alg.reset();
      
      return temp;
    }
    finally {
      // Runs on every path, including the argument errors, so the caller's array is always wiped
      // and must not be reused.
      TibcryptUtil.wipe(passwordChars);
    }
  }
  
  private static boolean containsNonAscii(char[] password) {
    // A single char above 0x7F switches the whole password to UTF-8 encoding.
    for (int i = password.length - 1; i >= 0; --i) {
      if (password[i] > 0x7F)
        return true;
    }
    return false;
  }
  
  /**
   * Written only by register in the static block, then only read, so threads share it without
   * locking.
   */
  static final private Map<String,ThreadLocal<MessageDigest>> digests = new HashMap<String,ThreadLocal<MessageDigest>>(5);
  /***
   * Registers the supported digest algorithms.
   */
  static {
    register(Hasher.SHA1);
    register(Hasher.SHA256);
    register(Hasher.SHA384);
    register(Hasher.SHA512);
    register(Hasher.MD5);
  }
  
  static class DigestThreadLocal extends ThreadLocal<MessageDigest> {
    private final String algorithm;
    
    public DigestThreadLocal(String algorithm) {
      this.algorithm = algorithm;
    }
    
    /**
     * Tries the provider from ooOO first, then any installed provider. The resulting
     * RuntimeException is thrown from threadLocal.get() in generateHash.
     */
    protected MessageDigest initialValue() {
      try {
        return MessageDigest.getInstance(algorithm, ooOO.getInstance().getProvider());
      }
      catch(NoSuchAlgorithmException nsae) { //algorithm may be disabled, try to use in another JCE
        try {
          return MessageDigest.getInstance(algorithm);
        }
        catch(NoSuchAlgorithmException nsaf) { //no provider has the algorithm
          // Wraps the first failure; the second exception is dropped.
          throw new RuntimeException(nsae);
        }
      }
    }
  }
  
  static private void register(String algorithm) {
    digests.put(algorithm, new DigestThreadLocal(algorithm));
  }
}
