package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import iaik.utils.Util;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an implementation of the EncryptedStringBuffer interface.
 */
public class EncryptedStringBufferImpl implements EncryptedStringBuffer
{
		/**
		 * Set to null at the start of every init, so a failed init leaves no earlier contents
		 * behind. The no-arg constructor leaves it null until an init call.
		 */
		private EncryptedByteArray encryptedBytes = null;
		/**
		 * Logs under the interface's class name, not this implementation's.
		 */
		private static final Logger logger = LoggerFactory.getLogger(EncryptedStringBuffer.class);

		public EncryptedStringBufferImpl() throws AXSecurityException {
		}

		public EncryptedStringBufferImpl(StringBuffer dataToEncrypt, int sensitivity)
		    throws AXSecurityException
		{
				init(dataToEncrypt, sensitivity);
		}

		public EncryptedStringBufferImpl(StringBuffer dataToEncrypt)
		    throws IllegalArgumentException, AXSecurityException
		{
				// A sensitivity of 1 is used when none is given.
				this(dataToEncrypt, 1);
		}

		public EncryptedStringBufferImpl(char[] charString, int sensitivity)
		    throws IllegalArgumentException, AXSecurityException
		{
				init(charString, sensitivity);
		}

		public EncryptedStringBufferImpl(char[] charString)
		    throws IllegalArgumentException, AXSecurityException
		{
				// A sensitivity of 1 is used when none is given.
				this(charString, 1);
		}

		public EncryptedStringBufferImpl(EncryptedStringBuffer encryptedStringBuffer)
		    throws IllegalArgumentException, AXSecurityException
		{
				init(encryptedStringBuffer);
		}

		/**
		 * Initializes the SecureString object with a StringBuffer and a sensitivity.
		 *
		 * @param dataToEncrypt a StringBuffer to be stored
		 * @param sensitivity the degree to which the data is protected
		 */
		public void init(StringBuffer dataToEncrypt, int sensitivity)
		    throws AXSecurityException
		{
				// Cleared before validation, so if this call throws, the object no longer holds
				// its previous data.
				encryptedBytes = null;
				if (dataToEncrypt==null) throw new IllegalArgumentException("Input StringBuffer = null is not acceptable");
				int strLength = dataToEncrypt.length();
				char[] charString = new char[strLength];
				// getChars is skipped for an empty buffer, which then encrypts to an empty byte
				// array.
				if (strLength>0) dataToEncrypt.getChars(0, strLength, charString, 0);
				//Now, charString has the actual chars in the StringBuffer instead of just eight bits of each char.
				//Convert char[] to byte[]
				byte[] dataToEncryptAsListOfBytes = charsToBytes(charString);
				encryptedBytes = new EncryptedByteArrayImpl(dataToEncryptAsListOfBytes, sensitivity);
				// The caller's StringBuffer is wiped, but only after encryption succeeds. If
				// encryption throws, the plaintext is left in place.
				TibcryptUtil.wipe(dataToEncrypt);
		}

		/**
		 * Initializes the SecureString object with a CharArray and a sensitivity.
		 *
		 * @param dataToEncrypt a CharArray to be stored
		 * @param sensitivity the degree to which the data is protected
		 */
		public void init(char[] dataToEncrypt, int sensitivity)
		    throws IllegalArgumentException, AXSecurityException
		{
				encryptedBytes = null;
				if (dataToEncrypt==null) throw new IllegalArgumentException("The input charArray  = null is not acceptable");
				// charsToBytes wipes the array it is given, so the caller's char[] is cleared by
				// this call.
				byte[] dataToEncryptAsListOfBytes = charsToBytes(dataToEncrypt);
				encryptedBytes = new EncryptedByteArrayImpl(dataToEncryptAsListOfBytes, sensitivity);
		}

		/**
		 * Initializes the SecureString object with an encryptedStringBuffer.
		 *
		 * @param encryptedStringBuffer An EncryptedStringBuffer which contains the data to be stored. The sensitivity of this object will be used as the sensitivity of this new object.
		 */
		public void init(EncryptedStringBuffer encryptedStringBuffer)
		    throws IllegalArgumentException, AXSecurityException
		{
				encryptedBytes = null;
				if (encryptedStringBuffer==null) throw new IllegalArgumentException("encryptedStringbuffer = null is not acceptable");
				//Convert char[] to bytes[]
				byte[] dataToEncryptAsListOfBytes = charsToBytes(encryptedStringBuffer.toCharArray());
				// The copy keeps the source's sensitivity, not a caller-supplied one.
				encryptedBytes = new EncryptedByteArrayImpl(dataToEncryptAsListOfBytes, encryptedStringBuffer.getSensitivity());
		}

		/**
		 * Creates and returns a copy of this object, or null if the copy fails.
		 */
		@Override
		public Object clone() {
				try {
						// Copies by decrypting and re-encrypting through the copy constructor.
						// Returns null, after logging, if that fails.
						return new EncryptedStringBufferImpl(this);
				} catch (AXSecurityException e) {
						logger.error(e.toString(), e);
				}
				return null;
		}


		/**
		 * Inverse of charsToBytes: each pair of bytes forms one char, high byte first. For
		 * example, 0x12 0x34 gives 0x1234. If the length is odd, the last byte is dropped.
		 */
		private char[] bytesToChars(byte[] bytes) {
			char[] chars = new char[bytes.length/2];

			for (int i=0; i<chars.length; i++) {
				// The & 0xff mask stops sign extension. Byte 0x9A is -102 as an int and would
				// otherwise set the upper bits.
				int a = ((int)bytes[2*i] & 0x00ff) << 8;
				a += (int) ((int)bytes[2*i+1] & (int)0x00ff);
				chars[i] = (char)a;
			}
			// The decrypted input bytes are wiped here, so callers must not reuse them.
			TibcryptUtil.wipe (bytes);
			return chars;
		}

		/**
		 * Big-endian, two bytes per char, so the full 16-bit value is kept. For example, 'A'
		 * (0x0041) becomes 0x00 0x41. The input char[] is wiped before returning.
		 */
		private byte[] charsToBytes(char[] chars) {
			byte[] bytes = new byte[2*chars.length];

			for (int i=0; i<chars.length; i++) {
				bytes[2*i] = (byte) (chars[i] >> 8);
				bytes[2*i+1] = (byte) (chars[i]);
			}
			TibcryptUtil.wipe (chars);
			return bytes;
		}


		/**
		 * Wipes this EncryptedStringBuffer. This method should be called
		 * as soon as the contents of this EncryptedStringBuffer is no longer
		 * needed for maximum security.
		 */
		public void wipe()
		{
				encryptedBytes.wipe();
		}

		/**
		 * Compares this EncryptedStringBuffer object against the specified object.
		 * @param obj the object to compare with
		 * @return true if the objects are the same; false otherwise.
		 */
		@Override
		public boolean equals(Object obj) {

				if (this == obj) {
						return true;
				}
				if ((obj == null) || (obj.getClass() != this.getClass())) {
						return false;
				}

				// object must be an EncryptedStringBufferImpl at this point
				EncryptedStringBufferImpl test = (EncryptedStringBufferImpl) obj;
				// Equality is delegated to the encrypted byte arrays. Two instances are never
				// equal across subclasses, because the class check above requires the exact same
				// class.
				return encryptedBytes.equals(test.encryptedBytes);

		}

		/**
		 * Converts the contents of this object into a string.
		 *
		 * @return the string representation of this object, or null if it cannot be obtained
		 */
		@Override
		public String toString()
		{
				StringBuffer sb = null;
				try
				{
						// The temporary buffer is wiped in finally. The returned String holds
						// plaintext that cannot be wiped.
						sb = getStringBuffer();
						return sb.toString();
				}
				catch (Exception e) {
						logger.error(e.toString(), e);
				}
				finally
				{
						TibcryptUtil.wipe(sb);
				}
				// Reached only when decryption or conversion threw. In that case toString returns
				// null.
				return null;
		}

		public EncryptedByteArray toEncryptedByteArray(String charsetName)
		    throws UnsupportedEncodingException, AXSecurityException
		{
				//The return value gets the sensitivity of *this* object
				return new EncryptedByteArrayImpl(toByteArray(charsetName), getSensitivity());
		}

/**
   * Converts the contents of this object into a byte array
   * and returns a reference to the new EncryptedByteArray object.
   *
   * @return A reference to the newly created EncryptedByteArray object.
   */
		public EncryptedByteArray toEncryptedByteArray()
		    throws AXSecurityException
		{
				return new EncryptedByteArrayImpl(toByteArray(), getSensitivity());
		}



		/**
		 * Converts the contents of this object to an array of chars.
		 *
		 * @return the converted data
		 */
		public char[] toCharArray()
		    throws AXSecurityException
		{
				byte[] bytes = encryptedBytes.getByteArray();
				char[] chars = new char[0];

				// Empty stored data yields a new empty array, without calling bytesToChars.
				if (bytes.length>0) chars = bytesToChars(bytes);
				return chars;
		}


		/**
		 *  Converts the contents of this object to a byte array
		 *  using the given character encoding.
		 *
		 *  DANGER: This could compromise the security if
		 *  incorrectly used and exposed to potential
		 *  attackers!
		 *
		 *  @return The encoded bytes.
		 */
		public byte[] toByteArray(String charsetName)
		    throws UnsupportedEncodingException, AXSecurityException
		{
				char[] chars = this.toCharArray();
				byte[] bytes = new byte[0];

				// Encoding is skipped for empty contents, which give an empty byte array.
				if (chars.length>0) bytes = HashCodeUtil.charToByte(chars, charsetName);
				return bytes;
		}


/**
   * Helper for methods that are entirely parametric on the character encoding.
   * Attempts to encode with the given name.  It is assumed to be an error if
   * the encoding is unavailable since the methods that call this one are meant
   * to be total anyway.
   */
		private byte[] toByteArrayUnchecked(String encoding)
		    throws AXSecurityException
		{
				byte[] result;
				try {
						// Used only with charset names the Java platform requires, so an
						// UnsupportedEncodingException is turned into an unchecked
						// RuntimeException.
						result = toByteArray(encoding);
				} catch (UnsupportedEncodingException x) {
						// shouldn't happen since the methods that call this one are meant to be total
						throw new RuntimeException("The '" + encoding
						                           + "' character encoding is not supported by this JVM; Sun states that any"
						                           + " implementation of the Java 2 platform, Standard Edition, v. 1.3"
						                           + " or higher is required to support this encoding");
				}
				return result;
		}

		/** Encodes the contents of this EncryptedStringBuffer using the ISO-8859-1 aka Latin-1 character encoding. */
		protected byte[] toIso88591Bytes()
		    throws AXSecurityException
		{
				return toByteArrayUnchecked("ISO-8859-1");
		}

		/** Encodes the contents of this EncryptedStringBuffer using the US-ASCII (aka 7-Bit ASCII) character encoding. */
		protected byte[] toAsciiBytes()
		    throws AXSecurityException
		{
				return toByteArrayUnchecked("US-ASCII");
		}

		/** Encodes the contents of this EncryptedStringBuffer using the UTF-8 encoding of Unicode. */
		protected byte[] toUtf8Bytes()
		    throws AXSecurityException
		{
				return toByteArrayUnchecked("UTF-8");
		}

		/**
		 * Converts the contents of the object into an ASCII byte array.
		 * @return a byte array containing data
		 * @exception AXSecurityException security exception
		 */
		public byte[] toASCIIByteArray ()
		    throws AXSecurityException
		{
				try {
						// The charset name comes from the IAIK Util class. If it is unsupported,
						// an unchecked RuntimeException is thrown.
						return toByteArray(Util.getASCIIEncoding());
				} catch (UnsupportedEncodingException uee) {
						/*
						 * in theory should never happen because
						 * ASCII is a required charset for all J2SE/J2EE
						 * implementations.
						 */
						throw new RuntimeException("ASCII compatible character encoding is not supported: " + uee.toString());
				}
		}

		/**
		 *  Converts the contents of this object to a byte array.
		 *
		 *  DANGER: This could compromise the security if
		 *  incorrectly used and exposed to potential
		 *  attackers!
		 *
		 *  @return The encoded bytes.
		 */
		public byte[] toByteArray()
		    throws AXSecurityException
		{
				char[] chars = this.toCharArray();
				byte[] bytes = new byte[0];

				// Encoding is skipped for empty contents, which give an empty byte array.
				if (chars.length>0) bytes = HashCodeUtil.charToByte(chars);
				return bytes;
		}


		/**
		 * Returns the contents of this object as a string buffer.
		 *
		 * DANGER! This could compromise the security if
		 * incorrectly used and exposed to potential
		 * attackers!
		 *
		 * @see #wipe()
		 *
		 * @return the string buffer representation of this object
		 */
		public StringBuffer getStringBuffer()
				throws AXSecurityException
		{
				StringBuffer tempString = new StringBuffer();
				char[] chars = this.toCharArray();
				tempString.append(chars);
				// The intermediate char[] is wiped. The returned buffer still holds plaintext for
				// the caller to wipe.
				TibcryptUtil.wipe(chars);
				return tempString;
		}

/**
   * Gets the sensitivity level of this object
   *
   * @return One of the following sensitivity levels:
   * <UL>
   *    <LI><CODE>NON_SENSITIVE</CODE>
   *    <LI><CODE>PROTECTED_SENSITIVITY</CODE>
   *    <LI><CODE>CONFIDENTIAL_SENSITIVITY</CODE>
   *    <LI><CODE>SECRET_SENSITIVITY</CODE>
   *    <LI><CODE>TOP_SECRET_SENSITIVITY</CODE>
   * </UL>
   */
		public int getSensitivity() {
				return encryptedBytes.getSensitivity();
		}

}
