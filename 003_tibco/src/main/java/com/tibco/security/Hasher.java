package com.tibco.security;

import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.PasswordHasher;
import com.tibco.security.impl.crypto.Pbkdf2;
import com.tibco.security.impl.crypto.SecurityContext;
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
 * <p>
 * The Hasher class provides utilities that generates and compares hash digests.
 * </p>
 */
public final class Hasher {
	/**
	 * SHA1 fixed finger print algorithm
	 */
	public final static int SHA1_ALGORITHM   = 11;
	
	/**
	 * MD5 fixed finger print algorithm
	 */
	public final static int MD5_ALGORITHM   = 12;

	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String SHA1 = "SHA";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String SHA256 = "SHA-256";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String SHA384 = "SHA-384";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String SHA512 = "SHA-512";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String MD5 = "MD5";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String PBKDF2WithHmacSHA1 = "PBKDF2WithHmacSHA1";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String PBKDF2WithHmacSHA256 = "PBKDF2WithHmacSHA256";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String PBKDF2WithHmacSHA384 = "PBKDF2WithHmacSHA384";
	/**
	 * Algorithm name for use with {@link #generateHash(int, byte[], String, String)}
	 */
	public static final String PBKDF2WithHmacSHA512 = "PBKDF2WithHmacSHA512";
	
	/**
	 * Prefix that marks a hash digest string.
	 */
	public static final String TIB_HASH_PREFIX = "<TibHash1>";
	private static final String TIB_HASH_SUFFIX = "</TibHash1>";
	
	/**
	 *  Length of a digest without colons in it.
	 */
	private static final int DIGEST_HEX_LENGTH = 32;
	/**
	 * Length of a digest with a colon in it.
	 */
	private static final int COLON_DIGEST_LENGTH = 37;

	/**
	 *  Hashes the clear string with the SHA1 algorithm and wraps the result
	 *  in &lt;TibHash1&gt;&lt;/TibHash1&gt; tags.
	 *  @param clearString is the clear string to hash.
	 *  @exception AXSecurityException thrown in the event of a fatal error.
	 *  @return the hash digest.
	 */
	public static String getHashDigest(String clearString) throws AXSecurityException {
		return getHashDigest(clearString, SHA1_ALGORITHM);
	}
	/**
	 *  Hashes the clear string with the given algorithm and wraps the result
	 *  in &lt;TibHash1&gt;&lt;/TibHash1&gt; tags.
	 *  @param clearString is the clear string to hash.
	 *  @param algorithm is the algorithm to use {@link #SHA1_ALGORITHM} or {@link #MD5_ALGORITHM}
	 *  @exception AXSecurityException thrown in the event of a fatal error.
	 *  @return the hash digest, or null if no hash was produced.
	 */
	public static String getHashDigest(String clearString, int algorithm)
			throws AXSecurityException {
		// No random source is passed. A null result is returned as null and is never wrapped in
		// tags.
		String s = PasswordHasher.getInstance().hashWithRandom(clearString, algorithm, null);
		if (s != null) {
			s = new StringBuilder(TIB_HASH_PREFIX).append(s).append(TIB_HASH_SUFFIX).toString();
		}
		return s;
	}

	/**
	 *  Same as {@link #getHashDigest(String)} for a character array.
	 *  @param clearString is the clear string to hash.
	 *  @exception AXSecurityException thrown in the event of a fatal error.
	 *  @return the hash digest.
	 */
	public static String getHashDigest(char[] clearString)
			throws AXSecurityException {
		return getHashDigest(new String(clearString));
	}
	
	/**
	 * Queries whether a string starts with the preamble &lt;TibHash1&gt;
	 * and has content after it.
	 * @param s a string
	 * @return true if it is prefixed with {@link #TIB_HASH_PREFIX}
	 */
	public static boolean hasHashPrefix(final String s) {
		if (s == null) {
			return false;
		}
		// A string that is only the prefix has no digest, so it is rejected.
		if (s.length() <= TIB_HASH_PREFIX.length()) {
			return false;
		}
		return s.startsWith(TIB_HASH_PREFIX);
	}
	
	/**
	 * Removes the &lt;TibHash1&gt; prefix and, if present, the
	 * &lt;/TibHash1&gt; suffix from a digest string.
	 * @param s a digest string, that may be XMLHashedString .
	 * @return the digest without the prefixes/suffixes.
	 */
	public static String extractDigest(final String s) {
		if (!hasHashPrefix(s)) {
			return s;
		}
		// The closing tag is optional: "<TibHash1>abc</TibHash1>" and "<TibHash1>abc" both give
		// "abc".
		String ret = s.substring(TIB_HASH_PREFIX.length());
		if (ret.endsWith(TIB_HASH_SUFFIX)) {
			ret = ret.substring(0, ret.length()-TIB_HASH_SUFFIX.length());
		}
		return ret;
	}
	
	/**
	 * Queries whether a string may be a TibHash XML hashed string.
	 * It must be long enough to hold the tags and a digest, and is rejected
	 * when it ends with the closing tag but lacks the &lt;TibHash1&gt; prefix.
	 * @param s a string
	 * @return true if it may be an XML hashed string.
	 */
	public static boolean isXMLHashString(final String s) {
		if (s == null) {
			return false;
		}
		// Minimum length is 10 for the prefix, 11 for the suffix and 32 for a digest, so 53
		// characters.
		if (s.length() < TIB_HASH_PREFIX.length()+TIB_HASH_SUFFIX.length()+DIGEST_HEX_LENGTH) {
			return false;
		}
		// A string without the prefix that does not end with the suffix still passes;
		// extractDigest then returns it unchanged.
		if (!hasHashPrefix(s) && s.endsWith(TIB_HASH_SUFFIX)) {
			return false;
		}
		return true;
	}
	
	/**
	 * A quick digest syntax validation utility
	 * @param s either a simple string as produced by the {@link #getHashDigest(String)} method
	 * or the string within the XML tags (see {@link #getHashDigest(String)}).
	 * @return true if it looks like a valid hash.
	 */
	public static boolean isValidHashString(final String s) {
		if (s == null) {
			return false;
		}
		String ds = s;
		if (isXMLHashString(s)) {
			ds = extractDigest(s);
		}
		// Two forms are accepted: 32 Base64 characters with no colon, or 37 characters with hex on
		// both sides of the first colon, e.g. 4 hex, ':', 32 hex.
		int p = ds.indexOf(":");
		if (p == -1) {
			if (ds.length() != DIGEST_HEX_LENGTH) {
				return false;
			}
			if (!Base64.isBase64(ds)) {
				return false;
			}
		} else {
			if (ds.length() != COLON_DIGEST_LENGTH) {
				return false;
			}
			if (!HashCodeUtil.isHex(ds.substring(0, p))) {
				return false;
			}
			if (!HashCodeUtil.isHex(ds.substring(p+1))) {
				return false;
			}
		}
		
		return true;
	}
	/**
	 * Generate a hash of the text with a salt from the given random source.
	 * 
	 * @param clearText
	 *            - The text to be hashed.
	 * @param iterations
	 *            - The hashing algorithm selector passed to the hasher.
	 * @param random
	 *            The source of salt bytes
	 * 
	 * @return The hash digest string.
	 */
	@Deprecated
	public static String generateHash(String clearText, int iterations,
			SecureRandom random) throws AXSecurityException {
		return PasswordHasher.getInstance().hashWithRandom(clearText, iterations,
				random);
	}

	/**
	 * Compare whether an input password string has the same hash value as that
	 * of the given fingerprint string.
	 * 
	 * @param inPwdString
	 *            - The password to be tested.
	 * @param fingerPrint
	 *            - String containing the finger print value.
	 * 
	 * @return true If the user input password has the same hash value as that
	 *         of the finger print string; otherwise false.
	 */
	public static boolean compareHash(String inPwdString, String fingerPrint,
			int algo) throws AXSecurityException {
		return PasswordHasher.getInstance().verifyHash(inPwdString, fingerPrint,
				algo);
	}

	/**
	 * Compare whether an input password string has the same hash value as that
	 * of the given fingerprint string.
	 * 
	 * @param inPwdString
	 *            - The password to be tested.
	 * @param fingerPrint
	 *            - String containing the finger print value.
	 * @return true If the user input password has the same hash value as that
	 *         of the finger print string; otherwise false.
	 * @see #compareHash(String, String, int).
	 */
	public static boolean compareHash(String inPwdString, String fingerPrint)
			throws AXSecurityException {
		// The fingerprint is checked before the password, so a malformed fingerprint throws even
		// when the password is null.
		if (fingerPrint == null) {
			throw new AXSecurityException(
					"Invalid input digest string. The digest must not equal to null.");
		}
		if (!isValidHashString(fingerPrint)) {
			throw new AXSecurityException(
					"Invalid input digest string, wrong digest syntax.");
		}
		if (inPwdString == null) {
			return false;
		}
		
		// A password with the encryption prefix is decrypted first, so the clear text is what gets
		// hashed.
		if (ObfuscationEngine.hasEncryptionPrefix(inPwdString)) {
			char[] clear = ObfuscationEngine.decrypt(inPwdString);
			inPwdString = new String(clear);
		}
		if (hasHashPrefix(fingerPrint)) {
			fingerPrint = extractDigest(fingerPrint);
		}
		// The colon form is verified as MD5 and the plain form as SHA1, the same split
		// isValidHashString uses.
		int p = fingerPrint.indexOf(":");
		if (p != -1) {
			return PasswordHasher.getInstance().verifyHash(inPwdString, fingerPrint,
					MD5_ALGORITHM);
		}
		return PasswordHasher.getInstance().verifyHash(inPwdString, fingerPrint,
				SHA1_ALGORITHM);
	}

	/**
	 * Generates and returns a password hashed using the salt and the password.
	 * The password is either an obfuscated string or Base64 encoded characters;
	 * see {@link #generateHash(int, byte[], String, char[])}.
	 * 
	 * @param iterations
	 *            - The number of iterations of the hashing function or the iteration count
	 *            @param salt is the salt for the operation
	 *            @param algorithm one of the constants listed, or an algorithm supported by JCA.
	 *            @param password The password
	 *            @return the hashed password
	 */
	public static byte[] generateHash(final int iterations, final byte[] salt, final String algorithm, final String password)
	throws AXSecurityException {
		char[] pass;
		if (ObfuscationEngine.hasEncryptionPrefix(password)) {
			pass = ObfuscationEngine.decrypt(password);
		} else {
			// The decoded bytes are read as big-endian UTF-16, two bytes per char; an odd final
			// byte is dropped. The decoded copy is wiped once the chars are taken.
			byte[] inPassword = Base64.decode(password);
			CharBuffer cb = ByteBuffer.wrap(inPassword).asCharBuffer();
			pass = new char[cb.remaining()];
			cb.get(pass);
			TibcryptUtil.wipe(inPassword);
		}
		return generateHash(iterations, salt, algorithm, pass);
	}
	
	/**
	 * Generates the hash of the password with the salt using
	 * the given algorithm.  If the algorithm begins with 
	 * {@code PBKDF2With} it will derive a key with PBKDF2 using
	 * the given HMAC, as long as that HMAC's digest.
	 * <br/>
	 * Otherwise the algorithm is used to generate a
	 * {@link MessageDigest} to hash the password and the salt with.
	 * The number of iterations refer to the times a
	 * password is hashed.  
	 * 
	 * @param iterations the number of times to {@link MessageDigest#digest()} to generate a hash.
	 * @param salt A byte array used to salt/hash with.
	 * @param algorithm something like {@link #SHA1}, or "PBKDF2WithHmacSHA512".
	 * @param password The password as a <code>char[]</code>; it is wiped afterwards.
	 * @return A byte array of the hashed password.  If the password has 
	 * non-ASCII chars it is encoded as UTF-8.
	 * @exception IllegalArgumentException thrown if iterations is less than
	 * 1, salt or password is <code>null</code>, or the algorithm is not found.
	 * @exception NullPointerException is thrown if the algorithm is <code>null</code>.
	 */
	public static byte[] generateHash(int iterations,
			final byte[] salt,
			final String algorithm,
			final char[] password) 
	throws IllegalArgumentException, NullPointerException {
		// The output length is the HMAC's digest length, e.g. PBKDF2WithHmacSHA256 gives
		// HmacSHA256, then SHA256, then 32 bytes. The name after "Hmac" must be a key in
		// digestCache.
		if (algorithm.startsWith("PBKDF2With")) {
			final String digestName = algorithm.substring("PBKDF2With".length());
			return Pbkdf2.pbkdf2(password, salt, iterations, digestCache.get(digestName.substring("Hmac".length())).get().getDigestLength(), digestName);
		}
		try {
			if (iterations < 1) {
				throw new IllegalArgumentException(Integer.toString(iterations));
			}
			if (salt == null || password == null) {
				throw new IllegalArgumentException(Integer.toString(iterations));
			}
	
			// One MessageDigest per thread, so concurrent calls never share digest state.
			ThreadLocal<MessageDigest> local = digestCache.get(algorithm);
			if (local != null) {
				MessageDigest dig = local.get();
				byte[] passb;
				// For chars up to 127, one byte per char gives the same bytes as UTF-8 without
				// going through a Charset.
				if (!containsNonAscii(password)) {
					passb = new byte[password.length];
					for (int i=0; i<password.length; i++) {
						passb[i] = (byte)password[i];
					}
				} else {
					CharBuffer cb = CharBuffer.wrap(password);
					ByteBuffer bb = Charset.forName("UTF8").encode(cb);
					passb = new byte[bb.remaining()];
					bb.get(passb);
				}
				dig.update(passb);
				// The first round is H(password || salt).
				byte[] hashedPass = dig.digest(salt);
				// Each later round computes H(password || salt || previous hash). The leading
				// digest call only resets the state and its result is unused. Any change to this
				// sequence changes the output, so hashes already stored would stop matching.
				while (--iterations > 0) {
					dig.digest(hashedPass);
					dig.update(passb);
					dig.update(salt);
					hashedPass = dig.digest(hashedPass);
				}
				// Leaves this thread's cached digest clear for the next call.
				dig.reset();
				return hashedPass;
			} else {
				throw new IllegalArgumentException(algorithm);
			}
		} finally {
			// Runs on every path through the try, including the exceptions thrown above.
			TibcryptUtil.wipe(password);
		}
	}

	private static boolean containsNonAscii(final char[] string) {
		for (int i = string.length-1; i>=0; i--) {
			// A value above 127 is outside 7-bit ASCII and sends the password through UTF-8
			// encoding.
			if (string[i]>127) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps JCA names and their hyphen-free aliases to per-thread digests. It is filled only in the
	 * static block below and read-only after that.
	 */
	private static final Map<String, ThreadLocal<MessageDigest>> digestCache = new HashMap<String, ThreadLocal<MessageDigest>>(5);
	static {
		registerDigest(SHA1);
		// Each alias shares the same ThreadLocal as its JCA name. The PBKDF2 branch looks up names
		// like SHA256 that come from HMAC names without a hyphen.
		digestCache.put("SHA1", digestCache.get(SHA1));
		registerDigest(SHA256);
		digestCache.put("SHA256", digestCache.get(SHA256));
		registerDigest(SHA384);
		digestCache.put("SHA384", digestCache.get(SHA384));
		registerDigest(SHA512);
		digestCache.put("SHA512", digestCache.get(SHA512));
		registerDigest(MD5);
	}
	
	private static void registerDigest(final String algo) {
		digestCache.put(algo, new DigestThreadLocal(algo));
	}

	static class DigestThreadLocal extends ThreadLocal<MessageDigest> {
		private final String algorithm;
		
		public DigestThreadLocal(final String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		protected MessageDigest initialValue() {
			try {
				// Tries the SecurityContext provider first and then the default providers. If both
				// fail, a RuntimeException wrapping the first failure is thrown on the thread's
				// first get().
				return MessageDigest.getInstance(this.algorithm, SecurityContext.getInstance().getProvider());
			} catch (NoSuchAlgorithmException e) {
				// Fall back to the default providers
				try {
					return MessageDigest.getInstance(this.algorithm);
				} catch (NoSuchAlgorithmException e1) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
