package com.tibco.security;

import com.tibco.security.dyn.crypto.EncryptionKeys;
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.CryptoVendor;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObfuscationEngine {

	private static final String OBFUSCATION_KEY = "OBFUSCATION_KEY_PLACEHOLDER_0000";

	private static final int FORMAT_VERSION = 1;

	static final private String ENCRYPTION_PREFIX = "#!";
	static final private String OBFUSCATION_PREFIX = "#";
	private static final String UTF8_CHARSET_NAME = "UTF-8";

	// default key, used when no thread or shared key is configured
	private static final byte[] defaultKeyBytes = { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	// algorithm used when the system property is not set
	static final int DEFAULT_ALGORITHM_ID = 4;

	static final String ALGORITHM_PROPERTY_KEY = "security.encryption.algorithm";
	/**
	 * Algorithm id handed to Crypto.rename and Crypto.undo whenever the default key is used. It is
	 * read once at class load, and an unrecognised property value leaves the default in place.
	 */
	static int encryptionAlgorithm = DEFAULT_ALGORITHM_ID;
	static {
		String algorithmString = System.getProperty(ALGORITHM_PROPERTY_KEY);
		if (algorithmString == null || algorithmString.length() == 0) {
			encryptionAlgorithm = DEFAULT_ALGORITHM_ID;
		} else if (algorithmString
				.equals("AES_128_CBC_ALGORITHM")) {
			encryptionAlgorithm = 0;
		} else if (algorithmString.equals("DES_ECB_ALGORITHM")) {
			encryptionAlgorithm = 1;
		} else if (algorithmString.equals("PBE_DES3_CBC_SHA1_ALGORITHM")) {
			encryptionAlgorithm = 2;
		} else if (algorithmString.equals("DES3_ECB_ALGORITHM")) {
			encryptionAlgorithm = 3;
		}
	}

	protected ObfuscationEngine() {
	};

	/**
	 * Obfuscate data using a very simple algorithm. This is not meant to
	 * protect the data from anyone trying hard to retrieve it, only to protect
	 * it from anyone trying easily to retrieve it.
	 */
	@Deprecated
	public static byte[] Obfuscate(byte[] uncript) {
		byte lengthStr[], key[] = null;
		String keyStr = OBFUSCATION_KEY;
		int res = 0, newsize, offsetLetter, i, sizeMax = 0;
		byte[] inBufByte;

		newsize = uncript.length + keyStr.length();

		inBufByte = new byte[newsize];
		for (i = 0; i < keyStr.length(); i++) {
			inBufByte[i] = (byte) keyStr.charAt(i);
		}

		for (i = 0; i < uncript.length; i++) {
			inBufByte[i + keyStr.length()] = uncript[i];
		}

		lengthStr = new byte[(3 * 2) * newsize + 6];

		String strnum = new String();
		strnum = String.valueOf(newsize);
		strnum += "996";
		for (i = 0; i < strnum.length(); i++) {
			lengthStr[i] = (byte) strnum.charAt(i);
		}

		for (offsetLetter = 0; offsetLetter < newsize; offsetLetter++) {
			char ascii = (char) (inBufByte[offsetLetter] + offsetLetter - 11);

			if (ascii < 10) {
				strnum += "1";
				strnum += String.valueOf(ascii);
			} else if (ascii < 100) {
				strnum += "2";
				strnum += String.valueOf(ascii / 10);
				strnum += String.valueOf(ascii % 10);
			} else if (ascii < 1000) {
				strnum += "3";
				strnum += String.valueOf(ascii / 100);
				strnum += String
						.valueOf(ascii % 100 / 10);
				strnum += String.valueOf(ascii % 10);
			} else if (ascii < 10000) {
				strnum += "4";
				strnum += String.valueOf(ascii / 1000);
				strnum += String
						.valueOf(ascii % 1000 / 100);
				strnum += String
						.valueOf(ascii % 100 / 10);
				strnum += String.valueOf(ascii % 10);
			} else if (ascii < 100000) {
				strnum += "5";
				strnum += String.valueOf(ascii / 10000);
				strnum += String
						.valueOf(ascii % 10000 / 1000);
				strnum += String
						.valueOf(ascii % 1000 / 100);
				strnum += String
						.valueOf(ascii % 100 / 10);
				strnum += String.valueOf(ascii % 10);
			}
		}
		lengthStr = null;
		try {
			// Callers get null if UTF-8 is unavailable, not an exception.
			lengthStr = strnum.getBytes(UTF8_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported Encoding");
			return null;
		}
		return lengthStr;
	} // Obfuscate

	/**
	 * DeObfuscate data using a very simple algorithm. This is not meant to
	 * protect the data from anyone trying hard to retrieve it, only to protect
	 * it from anyone trying easily to retrieve it.
	 */
	@Deprecated
	public static byte[] DeObfuscate(byte[] inData) throws SecRTException {
		String keyStr = OBFUSCATION_KEY;
		int i, real, size, res, offsetLetter;
		byte[] uncrypt = null;
		String straux = null;
		int NbLetter;
		int[] posoff = null;
		String tempoo = null;

		try {
			straux = new String(inData, UTF8_CHARSET_NAME);
		} catch (Exception e) {
			throw new SecRTException(1);
		}

		// The first "996" ends the letter count. For example, a count of 35 is written as "35996".
		i = straux.indexOf("996"); // length separator
		if (i == -1) {
			System.out.println("Missing length terminator");
			throw new SecRTException(1);
		} else {
			tempoo = straux.substring(0, i);
			try {
				NbLetter = Integer.parseInt(tempoo);
			} catch (NumberFormatException e) {
				System.out
						.println("NumberFormatException in getting actual length");
				throw new SecRTException(1);
			}

		}

		i += 3;
		size = i; // start of the encoded letters
		int SizeCript = 0;
		posoff = new int[NbLetter];
		// The first pass only sums the digit counts so the total length can be checked before any
		// value is rebuilt.
		for (res = 0; res < NbLetter; res++) {
			posoff[res] = inData[i] > '0' ? (inData[i] - '0') : inData[i];
			SizeCript += posoff[res];
			i += posoff[res] + 1;
		}
		// The input must be exactly header plus one count digit per letter plus all value digits.
		// For example, header "35996" (5 chars) with 35 letters of 2 digits each needs 5 + 35 + 70
		// = 110 bytes.
		if ((size + NbLetter + SizeCript) != inData.length) {
			System.out.println("NormalSize " + (size + NbLetter + SizeCript) + " != inBufSize " + inData.length
					+ " where NbLetter = " + NbLetter + " and SizeCript = " + SizeCript);
			throw new SecRTException(1);
		}

		i = straux.indexOf("996") + 3;

		// Compute length string
		tempoo = new String();
		for (offsetLetter = 0; offsetLetter < NbLetter; offsetLetter++) {
			int sum = 0;
			int j;
			for (j = 0; j < posoff[offsetLetter]; j++) {
				sum += (int) ((inData[i + j + 1] >= '0' ? (inData[i + j + 1] - '0') : inData[i + j + 1])
						* Math.pow(10, posoff[offsetLetter] - j - 1));
			}
			i += j + 1;
			tempoo += String.valueOf((char)(sum - offsetLetter + 11));
		}

		// Everything after the first occurrence of the key is the payload, and each char is
		// narrowed to a byte. If nothing follows the key, the result is an empty array.
		res = tempoo.indexOf(keyStr);
		if (res == -1) {
			System.out.println("Missing key terminator");
			throw new SecRTException(1);
		} else {
			res += keyStr.length();
			uncrypt = new byte[tempoo.length() - res];
			for (i = 0; i < tempoo.length() - res; i++) {
				uncrypt[i] = (byte) tempoo.charAt(i + res);
			}
		}
		return uncrypt;
	} // DeObfuscate

	/**
	 * Encrypts the name using the Crypto.rename()
	 * 
	 * @param name
	 *            the name to be encrypted
	 * @return the encrypted name, starting with "#!"
	 * @exception AXSecurityException
	 *                thrown in case of error
	 */
	public static String encrypt(char[] name) throws AXSecurityException {

		SecretKey secretKey = null;
		try {
			// A thread key wins over the shared key. With neither, the default key, the configured
			// algorithm and "#!" are used. With a key, "#!!" is used, with algorithm 2 for "LS"
			// and 0 otherwise. decrypt makes the same choice, so both methods must change
			// together.
			secretKey = EncryptionKeys.getThreadKey();
			if (secretKey == null) {
				secretKey = EncryptionKeys.getSharedKey();
			}
			byte[] keyBytes = null;
			String prefix;
			int algorithm;
			if (secretKey == null) {
				keyBytes = defaultKeyBytes;
				prefix = ENCRYPTION_PREFIX;
				algorithm = encryptionAlgorithm;
			} else {
				keyBytes = secretKey.getEncoded();
				prefix = ENCRYPTION_PREFIX + "!";
				if (secretKey.getAlgorithm().equals(
						"LS")) {
					algorithm = 2;
				} else {
					algorithm = 0;
				}
			}
			// A value that already carries the prefix and whose body length is a multiple of 4 is
			// trial-decrypted. If that succeeds, the call is logged with a stack trace but the
			// value is still encrypted again.
			if (name.length > ENCRYPTION_PREFIX.length() + 1
					&& name[0] == ENCRYPTION_PREFIX.charAt(0)
					&& name[1] == ENCRYPTION_PREFIX.charAt(1)) {
				int prefixSize = ENCRYPTION_PREFIX.length()
						+ (name[2] == '!' ? 1 : 0);
				int extra = name.length - prefixSize;
				if ((extra % 4) == 0) { // looks like it was encrypted already
					try {
						decrypt(String.valueOf(name));
						Logger log = LoggerFactory
								.getLogger(ObfuscationEngine.class);
						log.info(
								"this is a bug",
								new Exception("Wrong values passed to API"));
						log.trace("this is a bug; wrong value passed="
								+ String.valueOf(name));
					} catch (AXSecurityException e) {
						// not an encrypted value
					}
				}
			}
			return prefix + Crypto.rename(name, algorithm, keyBytes);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}

	} // encrypt

	/**
	 * Returns decrypted value using the Crypto.undo()
	 * 
	 * @param name
	 *            the encrypted name starting with "#!", as returned by
	 *            encrypt(...).
	 * @return the decrypted name, in plain text
	 * @exception AXSecurityException
	 *                thrown in case of error
	 */
	public static char[] decrypt(String name) throws AXSecurityException {
		try {
			if (!name.startsWith(ENCRYPTION_PREFIX)) {
				throw new AXSecurityException(
						"Invalid string, Does not contain encryption prefix");
			}
			byte[] keyBytes = null;
			int algorithm;
			int offset = 0;
			// This check has to run before the "#!" branch is taken, since "#!" is also a prefix
			// of "#!!". With "#!!" and no key, the body is Base64-decoded and passed to
			// decodeWithSeed instead of Crypto.undo.
			if (name.startsWith(ENCRYPTION_PREFIX + "!")) {
				offset = ENCRYPTION_PREFIX.length() + 1;
				SecretKey secretKey = EncryptionKeys.getThreadKey();
				if (secretKey == null) {
					secretKey = EncryptionKeys.getSharedKey();
				}
				if (secretKey == null) {
					return CryptoVendor.b2c(EncryptionKeys
							.decodeWithSeed(Base64.decode(name.substring(offset))));
				} else {
					keyBytes = secretKey.getEncoded();
					algorithm = "LS".equals(secretKey
							.getAlgorithm()) ? 2
							: 0;

				}
			} else {
				// Plain "#!" always uses the default key and configured algorithm, whatever thread
				// or shared key is set.
				algorithm = encryptionAlgorithm;
				offset = ENCRYPTION_PREFIX.length();
				keyBytes = defaultKeyBytes;
			}

			return Crypto.undo(name.substring(offset), algorithm, keyBytes);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	} // decrypt

	/**
	 * Returns the encrypted version of an obfuscated input
	 * 
	 * @param str
	 *            the obfuscated value, starting with "#"
	 * @return encrypted version of the value, starting with "#!"
	 * @exception AXSecurityException
	 *                thrown in case of error
	 */
	public static String encryptObfuscated(char[] str)
			throws AXSecurityException {
		byte[] pwByteArray = null;
		char[] pwd = null;

		try {
			// An empty array fails here and comes back wrapped. The result is always "#!" under
			// the default key, never "#!!".
			if (str[0] == OBFUSCATION_PREFIX.charAt(0)) {
				pwByteArray = DeObfuscate(new String(str).substring(
						OBFUSCATION_PREFIX.length()).getBytes(
						UTF8_CHARSET_NAME));
				pwd = new String(pwByteArray, UTF8_CHARSET_NAME).toCharArray();
			} else {
				throw new AXSecurityException(
						"Invalid Obfuscated input. Does not contain Obfuscation prefix");
			}
			return ENCRYPTION_PREFIX
					+ Crypto.rename(pwd, encryptionAlgorithm, defaultKeyBytes);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	} // encryptObfuscated

	/**
	 * Decrypts a value encrypted with the given key and algorithm and
	 * encrypts it again with the default key.
	 * 
	 * @param inputName
	 *            the Base64 encoded encrypted name
	 * @param key
	 *            the key used to encrypt the input
	 * @param algorithm
	 *            the algorithm used to encrypt the input
	 * @return the re-encrypted name, starting with "#!"
	 * @exception AXSecurityException
	 *                thrown in case of error
	 */
	public static String encryptObsoleted(String inputName, byte[] key,
			int algorithm) throws AXSecurityException {
		char[] pwd = null;

		try {
			// The input is Base64-decoded, read as UTF-8 and undone with the caller's key and
			// algorithm, then renamed under the default key.
			byte[] pwByteArray = Base64.decode(inputName);

			pwd = Crypto.undo(new String(pwByteArray, UTF8_CHARSET_NAME),
					algorithm, key);

			pwByteArray = Crypto.rename(pwd, encryptionAlgorithm,
					defaultKeyBytes).getBytes(UTF8_CHARSET_NAME);

			return ENCRYPTION_PREFIX + new String(pwByteArray, UTF8_CHARSET_NAME);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	} // encryptObsoleted

	/**
	 * Determines whether the argument string has the prefix necessary for this
	 * original passsword encryption
	 * 
	 * @param inputName
	 *            input name presumably maybe prefixed
	 * @return boolean to indicate whether input string has the right prefix
	 * @exception AXSecurityException
	 *                thrown in case of error
	 */
	public static boolean hasEncryptionPrefix(String inputName)
			throws AXSecurityException {
		try {
			// This is also true for "#!!" values. A null input comes back as a wrapped exception.
			if (inputName.startsWith(ENCRYPTION_PREFIX)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	} // hasEncryptionPrefix
} // ObfuscationEngine
