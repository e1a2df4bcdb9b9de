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
 * Keeps character data as an EncryptedByteArray holding two bytes per char.
 */
public abstract class AbstractEncryptedStringBuffer implements EncryptedStringBuffer {
		protected static final Logger logger = LoggerFactory.getLogger(EncryptedStringBuffer.class);

		private EncryptedByteArray encryptedBytes = null;
				
		protected abstract EncryptedByteArray createEncryptedByteArray(byte[] byteArray, int protectionLevel) throws AXSecurityException;
		protected EncryptedByteArray getEncryptedByteArray() {
			return encryptedBytes;
		}
		
		protected void setEncryptedByteArray(EncryptedByteArray encryptedByteArray) {
			this.encryptedBytes = encryptedByteArray;
		}
		
		public AbstractEncryptedStringBuffer () { 
		}

		/** 
		 * @param sbuf presumed to be properly constructed (non-null)
		 * @throws IllegalArgumentException 
		 */
		public AbstractEncryptedStringBuffer (StringBuffer sbuf, int protection) 
		throws IllegalArgumentException, AXSecurityException {
			init (sbuf, protection);
		}

		public AbstractEncryptedStringBuffer (StringBuffer sbuf) 
		throws IllegalArgumentException, AXSecurityException {
			this (sbuf, 1);
		}

		/** 
		 * @param chArray presumed to be properly constructed (non-null)
		 * @throws IllegalArgumentException 
		 */
		public AbstractEncryptedStringBuffer (char[] chArray, int protection) 
		throws IllegalArgumentException, AXSecurityException {
			init (chArray, protection);
		}

		public AbstractEncryptedStringBuffer (char[] chArray) 
		throws IllegalArgumentException, AXSecurityException {
			this (chArray, 1);
		}

		public AbstractEncryptedStringBuffer (EncryptedStringBuffer encryptedStringBuffer) 
		throws IllegalArgumentException, AXSecurityException {
			init (encryptedStringBuffer);
		}


		/** 
		 * @param sbuf presumed to be properly constructed (non-null)
		 * @throws IllegalArgumentException 
		 */
		public void init (StringBuffer sbuf, int protection) 
		throws AXSecurityException {
			encryptedBytes = null;

			if (sbuf == null) throw new IllegalArgumentException ("Input StringBuffer = null is not acceptable");

			// Copying through a char array lets the bytes be built and wiped without creating an
			// immutable String.
			int size = sbuf.length();
			char []chArr = new char [size];
			if (size > 0) sbuf.getChars (0, size, chArr, 0);

			encryptedBytes = createEncryptedByteArray (charsToBytes(chArr), protection);
			// The caller's StringBuffer is wiped once its content has been protected.
			TibcryptUtil.wipe (sbuf); 
		}
		    
		/** 
		 * @param chArray presumed to be properly constructed (non-null)
		 * @throws IllegalArgumentException 
		 */
		public void init (char []chArray, int protection) 
		throws IllegalArgumentException, AXSecurityException {
			encryptedBytes = null;
			if (chArray == null) throw new IllegalArgumentException ("The input charArray  = null is not acceptable");
			
			// charsToBytes() wipes chArray, so the caller's array is zeroed after this call.
			encryptedBytes = createEncryptedByteArray (charsToBytes(chArray), protection);
		}
		
		public void init(EncryptedStringBuffer encryptedStringBuffer) 
		throws IllegalArgumentException, AXSecurityException {
			encryptedBytes = null;

			if (encryptedStringBuffer == null)
			{
				throw new IllegalArgumentException ("encryptedStringbuffer = null is not acceptable");
			}
			else
			{
				// toCharArray() returns a plain copy, which charsToBytes() wipes after conversion;
				// the source's sensitivity is carried over.
				encryptedBytes = createEncryptedByteArray (charsToBytes(encryptedStringBuffer.toCharArray()), encryptedStringBuffer.getSensitivity());
			}	
		}
		
		public abstract Object clone ();

		/** 
		 * Joins each pair of bytes (high byte first) into a single 16-bit char 
		 * and wipes the source buffer. 
		 * We assume that the byte array length is even.  
		 * @param buffer presumed to be properly constructed 
		 */
		private char[] bytesToChars (byte[] buffer)
		{
			// An odd length drops the last byte; buffers from charsToBytes() are always even, e.g.
			// 3 chars give 6 bytes.
			char []chArr = new char [buffer.length/2];
			for (int i=0;i<chArr.length;i++)
				chArr[i] = (char) (((buffer[2*i]&0xFF) << 8) | (buffer[2*i+1]&0xFF));

			TibcryptUtil.wipe(buffer);
			return chArr;
		}

		/** 
		 * Splits each 16-bit char into two bytes (high byte first) 
		 * and wipes the source array.
		 * @param chArr presumed to be properly constructed 
		 */
		private byte[] charsToBytes (char[] chArr)
		{
			byte [] buffer = new byte [2*chArr.length];
			for (int i=0;i<chArr.length;i++)
			{
				// The high byte goes first, e.g. char 0x00E9 becomes bytes 0x00, 0xE9, which
				// bytesToChars() joins back.
				buffer[2*i] = (byte) (chArr[i] >> 8) ;
				buffer[2*i+1] = (byte) chArr[i]; 
			}

			TibcryptUtil.wipe(chArr);
			return buffer;
		}

		/**
		 * Throws NullPointerException if no init ever set encryptedBytes.
		 */
		public void wipe() { encryptedBytes.wipe(); }

		@Override
		public abstract boolean equals (Object obj);
		    
		/** 
		 * Returns the decrypted contents as a String, or null if they 
		 * cannot be read. The intermediate StringBuffer is wiped.
		 */
		public String toString() {
			StringBuffer sb = null;
			try 
			{
				sb = getStringBuffer(); 
				// The String returned is immutable and cannot be wiped; only the intermediate
				// StringBuffer is cleared.
				return sb.toString();
			}
			catch (Exception e) 
			{
				logger.error(e.toString(), e);
			}
			finally
			{
				TibcryptUtil.wipe(sb);
				sb = null;
			}

			return null;
		}

		public EncryptedByteArray toEncryptedByteArray (String charset) throws UnsupportedEncodingException, AXSecurityException {
			// The result keeps this buffer's sensitivity but holds the encoded bytes, not two
			// bytes per char.
			return createEncryptedByteArray (toByteArray(charset), this.getSensitivity());
		}
		
		public EncryptedByteArray toEncryptedByteArray () throws AXSecurityException {
			return createEncryptedByteArray (toByteArray(), this.getSensitivity());
		}
		
		/** Note that the result of this function call is created in memory. 
		 * It should be wiped or freed immediately. */
		public char[] toCharArray() throws AXSecurityException {
			byte[] theBits = encryptedBytes.getByteArray();

			char []chArr = new char [0];
			// An empty content skips bytesToChars() and returns a new zero-length array.
			if (theBits.length > 0)
				chArr = bytesToChars (theBits);

			return chArr;
		}

		public byte[] toByteArray(String charset) throws UnsupportedEncodingException, AXSecurityException
		{
			char []chArr = toCharArray();
			byte[] buffer = new byte[0];
			if (chArr.length > 0)
				buffer = HashCodeUtil.charToByte(chArr, charset);

			return buffer;
		}
		
		private byte[] toByteArrayWithEncoding(String charsetName) throws AXSecurityException {
			try {
				return toByteArray(charsetName);
			} catch (UnsupportedEncodingException e) {
				// JRE should always support these encodings.
				throw new RuntimeException ("The '" + charsetName + "' character encoding is not supported by this JVM; " +
						"Sun states that any implementation of the Java 2 platform, Standard Edition, v. 1.3 or higher is required " +
				"to support this encoding");
			}
		}
		
		protected byte[] toIso88591Bytes() throws AXSecurityException {
			return toByteArrayWithEncoding("ISO-8859-1");
		}
		
		protected byte[] toUsAsciiBytes() throws AXSecurityException {
			return toByteArrayWithEncoding("US-ASCII");
		}
		
		protected byte[] toUtf8Bytes() throws AXSecurityException {
			return toByteArrayWithEncoding("UTF-8");
		}
		
		public byte[] toASCIIByteArray () throws AXSecurityException
		{
			return toByteArrayWithEncoding("ASCII");
		}

		public byte[] toByteArray() throws AXSecurityException
		{
			char []chArr = toCharArray();

			byte[] buffer = new byte[0];
			if (chArr.length > 0)
				buffer = HashCodeUtil.charToByte(chArr);

			return buffer;
		}

		public StringBuffer getStringBuffer () throws AXSecurityException 
		{
			// The returned StringBuffer holds plain text; only the temporary char array is wiped
			// here.
			StringBuffer sbuf = new StringBuffer ();

			char []chArr = toCharArray();
			sbuf.append (chArr);

			TibcryptUtil.wipe (chArr); 
			return sbuf;
		}

		public int getSensitivity() {
			return encryptedBytes.getSensitivity();
		}
	}
