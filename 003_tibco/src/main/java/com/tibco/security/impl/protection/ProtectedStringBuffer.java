package com.tibco.security.impl.protection;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an abstract implementation of the {@link EncryptedStringBuffer} interface. 
 */


public abstract class ProtectedStringBuffer implements EncryptedStringBuffer {

    /**
     * RunTime Logging
     */
  protected final static Logger logger = LoggerFactory.getLogger(EncryptedStringBuffer.class);
    /**
     * Holds the text as two bytes per char, high byte first; null until an init succeeds.
     */
    private EncryptedByteArray byteArray = null;

    protected EncryptedByteArray getEncryptedBytes(){
    	return byteArray;
    }

    /**
     * Replaces the store without wiping the previous one.
     */
    protected void setEncryptedBytes(EncryptedByteArray byteArr){
    	this.byteArray = byteArr;
    }

    public ProtectedStringBuffer() {
    }

    /**
     * Constructs a new <CODE>ProtectedStringBuffer</CODE> object using the specified <CODE>sourceStringBuffer</CODE>
     * and the specified <CODE>initSensitivity</CODE>. The contents of <CODE>sourceStringBuffer</CODE> are wiped.
     * 
     * @param sourceStringBuffer
     *                The string buffer to protect.
     * @param initSensitivity
     *                The requested protected storage setting.
     * 
     * @throws IllegalArgumentException
     *                 If <code>sourceStringBuffer = null</code> is not acceptable
     * @throws AXSecurityException
     *                If the protection mechanism for the specified string buffer could not be established (the protection
     *                method is unable to create an internal working buffer).
     */
    public ProtectedStringBuffer(StringBuffer sourceStringBuffer, int initSensitivity) throws IllegalArgumentException, AXSecurityException {
        this.init(sourceStringBuffer, initSensitivity);
    }

    /**
     * Constructs a new <CODE>ProtectedStringBuffer</CODE> object using the specified <CODE>sourceStringBuffer</CODE>
     * and the default sensitivity (<CODE>PROTECTION_XOR</CODE>). The contents of <CODE>sourceStringBuffer</CODE>
     * are wiped.
     * 
     * @param sourceStringBuffer
     *                The string buffer to protect.
     * 
     * @throws IllegalArgumentException
     *                 If <code>sourceStringBuffer = null</code> is not acceptable
     * @throws AXSecurityException
     *                If the protection mechanism for the specified string buffer could not be established (the protection
     *                method is unable to create an internal working buffer).
     */
    public ProtectedStringBuffer(StringBuffer sourceStringBuffer) throws IllegalArgumentException, AXSecurityException {
        this(sourceStringBuffer, 1);
    }

    /**
     * Constructs a new <CODE>ProtectedStringBuffer</CODE> object using the specified
     * <CODE>sourceCharArray</CODE> and the specified sensitivity. The contents of <CODE>sourceCharArray</CODE>
     * are wiped.
     * 
     * @param sourceCharArray
     *                The character array to protect.
     * @param initSensitivity
     *                The requested protected storage setting.
     * 
     * @throws IllegalArgumentException
     *                 If the character array is <code>null</code>.
     * @throws AXSecurityException
     *                If the protection mechanism for the specified string buffer array could not be established (the
     *                protection method is unable to create an internal working buffer).
     */
    public ProtectedStringBuffer(char[] sourceCharArray, int initSensitivity) throws IllegalArgumentException, AXSecurityException {
        this.init(sourceCharArray, initSensitivity);
    }

    /**
     * Constructs a new <CODE>ProtectedStringBuffer</CODE> object using the specified
     * <CODE>sourceCharArray</CODE> and the default sensitivity (<CODE>PROTECTION_XOR</CODE>). The contents of
     * <CODE>sourceCharArray</CODE> are wiped.
     * 
     * @param sourceCharArray
     *                The character array to protect.
     * 
     * @throws IllegalArgumentException
     *                 If the character array is <code>null</code>.
     * @throws AXSecurityException
     *                If the protection mechanism for the specified string buffer array could not be established (the
     *                protection method is unable to create an internal working buffer).
     */

    public ProtectedStringBuffer(char[] sourceCharArray) throws IllegalArgumentException, AXSecurityException {
        this(sourceCharArray, 1);
    }

    
    /**
     * Constructs a new <CODE>ProtectedStringBuffer</CODE> object from the contents
     * of the <CODE>sourceEncryptedStringBuffer</CODE>.
     * 
     * @param sourceEncryptedStringBuffer
     *                The encrypted string buffer to copy.
     * 
     * @throws IllegalArgumentException
     *                 If <code>sourceEncryptedStringBuffer = null</code> is not acceptable
     * @throws AXSecurityException
     *                If the protection mechanism for the specified string buffer array could not be established (the
     *                protection method is unable to create an internal working buffer).
     */
    public ProtectedStringBuffer(EncryptedStringBuffer sourceEncryptedStringBuffer) throws IllegalArgumentException, AXSecurityException {
        this.init(sourceEncryptedStringBuffer);
    }


	/**
	 * Initialize this ProtectedStringBuffer using the contents of the
	 * {@code StringBuffer} argument.
	 * 
	 * @param stringBuffer
	 *            the string buffer to encrypt
	 * @param sensitivity
	 *            the desired sensitivity for this buffer
	 * 
	 * @throws AXSecurityException
	 *             if the mechanism for protecting the buffer cannot be
	 *             established.
	 */
	public void init(StringBuffer stringBuffer, int sensitivity) throws AXSecurityException {

		// Cleared first, so a failed init leaves no previous value; toCharArray, wipe and
		// getSensitivity then throw NullPointerException.
		byteArray = null;
		char[] inChars = null;
		if (stringBuffer == null)
			throw new IllegalArgumentException("Input StringBuffer = null is not acceptable");
		// An empty buffer gives an empty char array and so an empty byte array.
		int charCount = stringBuffer.length();
		inChars = new char[charCount];
		if (charCount > 0) {
			stringBuffer.getChars(0, charCount, inChars, 0);
		}
		// charsToBytes wipes inChars. The source StringBuffer is wiped only after the encrypted
		// copy exists, so if createEncryptedByteArray throws, the caller's buffer is left intact.
		byteArray = createEncryptedByteArray(charsToBytes(inChars), sensitivity);
		TibcryptUtil.wipe(stringBuffer);
		inChars = null;

	}

	protected abstract EncryptedByteArray createEncryptedByteArray(byte[] bytes, int sensitivity) throws AXSecurityException;

	/**
	 * Initialize this ProtectedStringBuffer using the specified {@code char ::}
	 * array.
	 * 
	 * @param charArr
	 *            the {@code char ::} array containing the data to encrypt
	 * @param sensitivity
	 *            the sensitivity level to use
	 * 
	 * @throws IllegalArgumentException
	 *             if the input {@code charArray} is {@code  null}.
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism cannot be created
	 */
	public void init(char[] charArr, int sensitivity) throws IllegalArgumentException, AXSecurityException {
		byteArray = null;
		if (charArr == null) {
			throw new IllegalArgumentException("The input charArray  = null is not acceptable");
		}
		// charsToBytes wipes charArr before createEncryptedByteArray runs, so the caller's array
		// is cleared even if that call then throws.
		byteArray = createEncryptedByteArray(charsToBytes(charArr), sensitivity);
	}

	/**
	 * Initialize this ProtectedStringBuffer using the contents of the specified
	 * {@code EncryptedStringBuffer}.
	 * 
	 * @param encryptedStringBuffer
	 *            the encrypted string buffer to use
	 * 
	 * @throws IllegalArgumentException
	 *             if the {@code  encryptedStringBuffer} is {@code  null}.
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */

	public void init(EncryptedStringBuffer encryptedStringBuffer)
			throws IllegalArgumentException, AXSecurityException {
		byteArray = null;
		if (encryptedStringBuffer == null) {
			throw new IllegalArgumentException("encryptedStringbuffer = null is not acceptable");
		}
		// The plain chars from the source are turned into bytes and wiped, and the source's
		// sensitivity is carried over to the new store.
		byte[] inBytes = charsToBytes(encryptedStringBuffer.toCharArray());
		byteArray = createEncryptedByteArray(inBytes, encryptedStringBuffer.getSensitivity());
	}

	public abstract Object clone();
	
	// Converts two-byte array into a single char array
		private char[] bytesToChars(byte[] bytes) {
			// Each char is rebuilt from a high and a low byte: 0x00, 0x41 give 0x0041. An odd
			// trailing byte is dropped, and the input bytes are wiped.
			char result[] = new char[bytes.length / 2];
			for (int i = 0; i < result.length; i++) {
				// The & 255 stops sign extension: byte 0xC3 would otherwise widen to 0xFFC3 and
				// overwrite the high byte.
				result[i] = (char) ((((int) bytes[2 * i] & 255) << 8)| (((int) bytes[2 * i + 1]) & 255));
			}
			TibcryptUtil.wipe(bytes);
			bytes = null;
			return result;
		}

	// Converts a single char array into a two-byte array
	    private byte[] charsToBytes(char[] chars) {
	        // High byte first: 0x00E9 becomes 0x00, 0xE9. The chars are wiped afterwards, so
	        // callers lose their input array.
	        byte result[] = new byte[chars.length * 2];
	        for (int i = 0; i < chars.length; i++) {
	            result[2 * i] = (byte) (chars[i] >> 8);
	            result[2 * i + 1] = (byte) (chars[i]);
	        }
	        TibcryptUtil.wipe(chars);
	        chars = null;
	        return result;
	    }


    /**
     * Overwrite the data within this <CODE>ProtectedStringBuffer</CODE> so that any in-memory copies of the
     * unprotected value cannot be read. Note that this operation does not guarantee complete secure wiping due to the
     * behaviour of the runtime environment.
     */

    public void wipe() {
    	// Throws NullPointerException if no init has succeeded.
    	byteArray.wipe();
       }

       /**
        * {@inheritDoc}
        */
      
	public abstract boolean equals(Object obj);

	/**
	 * Returns the {@code String} based on the protected value in this
	 * {@code ProtectedStringBuffer}.
	 * 
	 * <p>
	 * <B>Warning:</B> <I>The {@code String} is immutable, and under most
	 * runtime environments there is no facility to overwrite the object in
	 * memory. While best efforts are made to only create and garbage collect
	 * the object following a single use, the security of using a
	 * {@code String} to hold the protected value is dependent on the
	 * behaviour of the runtime environment.</I>
	 * 
	 * @return the {@code String} which contains the protected value
	 */
	public String toString() {
		StringBuffer strBuff = null;
		String returnString = null;
		// The temporary StringBuffer is wiped on every path, but the returned String cannot be.
		// Any failure is logged and gives null rather than an exception.
		try {

			strBuff = getStringBuffer();
			returnString = strBuff.toString();
			return returnString;
		} catch (Exception aEx) {
			logger.error(aEx.toString(), aEx);
			return null;
		} finally {
			TibcryptUtil.wipe(strBuff);
			strBuff = null;
		}
	}

	/**
	 * Return {@code EncryptedByteArray} encrypted from the contents of this
	 * {@code ProtectedStringBuffer}
	 * 
	 * @param encoding
	 *            the character encoding to use
	 * 
	 * @return a new {@code EncryptedByteArray} containing the encrypted data
	 * 
	 * @throws UnsupportedEncodingException
	 *             if the encoding is not supported
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	public EncryptedByteArray toEncryptedByteArray(String encoding)
			throws UnsupportedEncodingException, AXSecurityException {
		// Re-encrypts with this buffer's sensitivity, but the bytes are in the given encoding, not
		// the two-byte form used inside.
		return createEncryptedByteArray(toByteArray(encoding), getSensitivity());
	}

	/**
	 * Return {@code EncryptedByteArray} created from the contents of this
	 * buffer.
	 * 
	 * @return a new {@code EncryptedByteArray} containing the encrypted data
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	public EncryptedByteArray toEncryptedByteArray() throws AXSecurityException {
		// Same as above, using the default character conversion instead of a named encoding.
		return createEncryptedByteArray(toByteArray(), getSensitivity());
	}

	/**
	 * Get the {@code char ::} contents of this {@code ProtectedStringBuffer}.
	 * When this method returns, the array is no longer protected but is
	 * available for use.
	 * 
	 * @return the {@code char ::} array for this buffer
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */

	public char[] toCharArray() throws AXSecurityException {
		// bytesToChars wipes the revealed copy. Empty content gives a new empty char array without
		// conversion.
		byte[] data = byteArray.getByteArray();
		char[] result = new char[0];
		if (data.length > 0)
			result = bytesToChars(data);
		return result;
	}

	/**
	 * Get the {@code byte ::} array data based on the characters in this
	 * {@code ProtectedStringBuffer} and the specified character encoding. When
	 * this method returns, the array is no longer protected but is available
	 * for use.
	 * 
	 * @param encoding
	 *            String identifying the external character encoding to use
	 * 
	 * @return a non-protected {@code byte ::} array for this buffer
	 * 
	 * @throws UnsupportedEncodingException
	 *             The specified encoding is unknown to the JVM.
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */

	public byte[] toByteArray(String encoding)
			throws UnsupportedEncodingException, AXSecurityException {
		char[] dataAsChars = toCharArray();
		byte[] result = new byte[0];
		// Empty content gives an empty array without calling the encoder.
		if (dataAsChars.length > 0)
			result = HashCodeUtil.charToByte(dataAsChars, encoding);
		return result;
	}

	private byte[] encodeBytes(String charsetName) throws AXSecurityException {
		byte[] bytes;
		try {
			bytes = toByteArray(charsetName);
		} catch (UnsupportedEncodingException e) {
			// Only reached for a charset the JVM does not know; the shown callers pass fixed
			// names, so the checked exception becomes unchecked.
			throw new RuntimeException("The '"+charsetName+"' character encoding is not supported by this JVM; Sun states that any implementation of the Java 2 platform, Standard Edition, v. 1.3 or higher is required to support this encoding");
		}
		return bytes;
	}

	/**
	 * Get the {@code byte ::} array data based the characters in this
	 * {@code ProtectedStringBuffer} and the character encoding ISO-8859-1. When
	 * this method returns, the array is no longer protected but is available
	 * for use.
	 * 
	 * @return a non-protected {@code byte ::} array for this buffer
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	protected byte[] toIso88591Bytes() throws AXSecurityException {
		return encodeBytes("ISO-8859-1");
	}

	/**
	 * Get the {@code byte ::} array data based the characters in this
	 * {@code ProtectedStringBuffer} and the character encoding US ASCII. When
	 * this method returns, the array is no longer protected but is available
	 * for use.
	 * 
	 * @return a non-protected {@code byte ::} array for this buffer
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	protected byte[] toAsciiBytes() throws AXSecurityException {
		return encodeBytes("US-ASCII");
	}

	/**
	 * Get the {@code byte ::} array data based the characters in this
	 * {@code ProtectedStringBuffer} and the character encoding UTF-8. When this
	 * method returns, the array is no longer protected but is available for
	 * use.
	 * 
	 * @return a non-protected {@code byte ::} array for this buffer.
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	protected byte[] toUtf8Bytes()	throws AXSecurityException {
			return encodeBytes("UTF-8");
	}

	/**
	 * Get the {@code byte ::} array created from the characters in this
	 * {@code ProtectedStringBuffer } using the the 7-bit ASCII character
	 * encoding. This method is equivalent to <CODE>toByteArray("ASCII")</CODE>.
	 * When this method returns, the array is no longer protected but is
	 * available for use.
	 * 
	 * @return a non-protected {@code byte ::} array for this buffer
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */

	public byte[] toASCIIByteArray() throws AXSecurityException {
		return encodeBytes("ASCII");
	}

	/**
	 * Get the {@code byte ::} array created from the characters in this
	 * {@code ProtectedStringBuffer } using the default character conversion.
	 * When this method returns, the array is no longer protected but is
	 * available for use.
	 * 
	 * @return a non-protected {@code byte ::} array for this buffer
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	public byte[] toByteArray() throws AXSecurityException {
		char chars[] = toCharArray();
		byte result[] = new byte[0];
		if (chars.length > 0)
		result = HashCodeUtil.charToByte(chars);
		return result;
	}

	/**
	 * Get the non-protected {@code StringBuffer} contained in this
	 * {@code ProtectedStringBuffer}. When this method returns, the string is no
	 * longer protected but is available for use.
	 * 
	 * @return a non-protected string containing the plaintext.
	 * 
	 * @throws AXSecurityException
	 *             if the protection mechanism for the input buffer cannot be
	 *             established.
	 */
	public StringBuffer getStringBuffer() throws AXSecurityException {
		// The revealed chars are wiped once copied; sb holds plain text and is the caller's to
		// wipe.
		StringBuffer sb = new StringBuffer();
		char[] innerChars = toCharArray();
		sb.append(innerChars);
		TibcryptUtil.wipe(innerChars);
		innerChars = null;
		return sb;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSensitivity() {
		// Reads the sensitivity from the store, so it throws NullPointerException before a
		// successful init.
		return byteArray.getSensitivity();
	}

}
