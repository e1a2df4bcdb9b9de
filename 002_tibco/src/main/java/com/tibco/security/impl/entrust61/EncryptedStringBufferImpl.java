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
 *  The implementation of EncryptedStringBuffer
 */

public class EncryptedStringBufferImpl implements EncryptedStringBuffer {


	 /** The encrypted StringBuffer */
	  private EncryptedByteArray bytes = null;

     /** The logger */
     private static final Logger logger = LoggerFactory.getLogger(
                                         EncryptedStringBuffer.class);
  
      /**
   * Create an empty EncryptedStringBuffer
   * @throws AXSecurityException This exception is not thrown
   */
  public EncryptedStringBufferImpl()
        throws AXSecurityException
	 {
	 }

	 /**
   * Create an encrypted StringBuffer.
   * @param stringBuffer the String Buffer to be encrypted
   * @param desiredSensitivity The desired memory protection level.
   * @throws AXSecurityException Encypter/Creation Error
   */
  public EncryptedStringBufferImpl(StringBuffer stringBuffer, int desiredSensitivity) throws AXSecurityException
	  {
      init(stringBuffer, desiredSensitivity);
	  }
  
  /**
   * Create an encrypted StringBuffer.
   * @param stringBuffer the String Buffer to be encrypted
   * @throws AXSecurityException Encypter/Creation Error
   */
  public EncryptedStringBufferImpl(StringBuffer stringBuffer) throws IllegalArgumentException, AXSecurityException
  {
      // All one-argument constructors of this class use sensitivity 1.
      this(stringBuffer, 1);
  }

  /**
   * Create an encrypted StringBuffer.
   * @param charArray The char array to be encrypted
   * @param desiredSensitivity The desired memory protection level.
   * @throws AXSecurityException Encypter/Creation Error
   * @throws IllegalArgumentException: Input char array is null
   */

    public EncryptedStringBufferImpl(char[] charArray, int desiredSensitivity)
            throws IllegalArgumentException, AXSecurityException {
         init(charArray, desiredSensitivity);
    }
    
    /**
     * Create an encrypted StringBuffer.
     * @param charArray The char array to be encrypted
     * @throws AXSecurityException Encypter/Creation Error
     * @throws IllegalArgumentException: Input char array is null
     */
  public EncryptedStringBufferImpl(char[] charArray) throws IllegalArgumentException, AXSecurityException
  {
    this(charArray, 1);
  }

  /**
   * Create an encrypted StringBuffer.
   * @param encryptedStringBuffer The encrypted String Buffer to be encrypted
   * @throws AXSecurityException Encypter/Creation Error
   * @throws IllegalArgumentException: encryptedStringbuffer is null
   */
  public EncryptedStringBufferImpl(EncryptedStringBuffer encryptedStringBuffer) throws IllegalArgumentException, AXSecurityException
  {
    init(encryptedStringBuffer);
  }
  
  /**
   * Initialize from a StringBuffer, which is wiped afterwards.
   * @param stringBuffer the String Buffer to be encrypted
   * @param desiredSensitivity The desired memory protection level.
   * @throws AXSecurityException Encypter/Creation Error
   * @throws IllegalArgumentException: stringBuffer is null
   */
  public void init(StringBuffer stringBuffer, int desiredSensitivity) throws AXSecurityException
    {
      // reset this EncryptedStringBuffer
      this.bytes = null;
      
      // bytes is cleared before the null check, so a failed init leaves the object empty rather
      // than holding its previous contents.
      if (stringBuffer == null)
        {
          throw new IllegalArgumentException("Input StringBuffer = null is " +
              "not acceptable");
        }

      // obtaining the sensitive char data and perform the necessary conversions
      int len = stringBuffer.length();
      // An empty buffer gives a zero-length array, and getChars is skipped because there is
      // nothing to copy.
      char[] sensitiveChars = new char[len];
      if (len > 0)
        {
          stringBuffer.getChars(0, len, sensitiveChars, 0);
        }

      // charsToBytes wipes sensitiveChars. The plaintext left afterwards is in tmpbytes and in the
      // input buffer, which is wiped below.
      byte[] tmpbytes = charsToBytes(sensitiveChars);

      // encrypt the byte array
      this.bytes = new EncryptedByteArrayImpl(tmpbytes, desiredSensitivity);

      // now wipe out the input buffer
      TibcryptUtil.wipe(stringBuffer);


    }
  
  /**
   * Initialize from a char array.
   * @param charArray The char array to be encrypted
   * @param desiredSensitivity The desired memory protection level.
   * @throws AXSecurityException Encypter/Creation Error
   * @throws IllegalArgumentException: Input char array is null
   */  
	public void init(char[] charArray, int desiredSensitivity)
			throws IllegalArgumentException, AXSecurityException {
      // reset this EncryptedStringBuffer
		this.bytes = null;
		
		if (charArray == null) {
			throw new IllegalArgumentException("The input charArray "
					+ " = null " + "is not acceptable");
		}

		// charsToBytes encodes and then wipes the caller's own array, so charArray is not intact
		// after this call.
		byte[] tmpbytes = charsToBytes(charArray);

		// encrypt the byte array
		this.bytes = new EncryptedByteArrayImpl(tmpbytes, desiredSensitivity);
      
	}
	  
	  
  public void init(EncryptedStringBuffer encryptedStringBuffer)
      throws IllegalArgumentException, AXSecurityException {

    // reset this EncryptedStringBuffer
    this.bytes = null;

    if (encryptedStringBuffer == null) {
      throw new IllegalArgumentException(
          "encryptedStringbuffer = null is not " + "acceptable");
    }

    // obtain the unencrypted data from the input EncStringBuffer
    // and encrypt it again with the same sensitivity
    char[] sensitiveChars = encryptedStringBuffer.toCharArray();
    // toCharArray returns fresh plaintext, and charsToBytes wipes it once it is encoded. The new
    // contents take the source's sensitivity, not a parameter.
    byte[] tmpbytes = charsToBytes(sensitiveChars);

    // encrypt the byte array
    this.bytes = new EncryptedByteArrayImpl(tmpbytes, encryptedStringBuffer.getSensitivity());

  }

     /**
    * Clone an EncrytedStringBuffer.
    * @return Object: The clone of the encryptedStringBuffer.
    */
	  public Object clone()
	    {
	      try {
	      // Copying decrypts and re-encrypts through init(EncryptedStringBuffer). On failure the
	      // error is logged and null is returned.
	      return new EncryptedStringBufferImpl(this);
        } catch (AXSecurityException ex) {
        // nothing much to do here w/o declaring throws AXSecurityException
          logger.error(ex.toString(), ex);
            return null;
         }
       }

      /**
       * Converts an unecrypted byte array to char array.
       * @param byteArray Unecrypted byte representation
       * @return The unecrypted char array
       */
	  private char[] bytesToChars(byte[] byteArray) 
     {
        // Each char is built from two bytes, high byte first, as UTF-16 big-endian code units.
        // Example: bytes 0x20, 0xAC give char 0x20AC. An odd trailing byte is ignored.
        char[] charArray = new char[byteArray.length/2];
        //iterates through the byte array and bitshifts the chars
        //into bytes under UTF-16.
        for (int i = 0; i < charArray.length; i++)
           {
              // The & 0xFF masks stop sign extension of negative bytes. Without them, 0x20 and
              // 0xAC would OR in 0xFFFFFFAC and give char 0xFFAC.
              charArray[i] = (char) ((((byteArray[2*i]) & 0xFF) << 8) |
                                      (byteArray[2*i+1] & 0xFF));
           }

        //IMPORTANT:
        //now wipe out the UNencrypted byteArray.  The returned charArray will
        //be wiped out by the calling routine.
        TibcryptUtil.wipe(byteArray);

        return charArray;
     }

      /**
       * Converts an unencrypted char array to bytes.
       * @param charArray Unencrypted char array
       * @return byteArray Unencrypted byte array representation
       */
	  private byte[] charsToBytes(char[] charArray) 
      {
        // The output is exactly twice the char count. For example, 'A' (0x0041) becomes 0x00, 0x41
        // and 0x20AC becomes 0x20, 0xAC. An empty array yields an empty byte array.
        byte[] byteArray = new byte[2*charArray.length];
        //iterates through the char array and bitshifts the bytes into
        //UTF-encoded chars for encryption.

        for (int i = 0; i < charArray.length; i++)
          {
            // The byte cast keeps only the low eight bits, so shifting right by 8 yields the high
            // byte. char is unsigned, so no sign bits enter.
            byteArray[2*i] = (byte) (charArray[i] >> 8);
            byteArray[2*i + 1] = (byte) (charArray[i]);
          }

          //IMPORTANT:
          //now wipe out the UNencrypted charArray.  The returned byteArray
          //will be wiped out by the calling routine.
          TibcryptUtil.wipe(charArray);

          return byteArray;
      }
      /**
       * Wipe the contents of the Encrypted stringBuffer.
       */
	  public void wipe()
    {
      // Requires a successful init. bytes is null after the no-argument constructor or a failed
      // init.
      this.bytes.wipe();
    }

      /**
       * Checks to determine if the contents of the encryptedByteArray
       * objects are equivalent.
       * @param encryptedStringBuffer : Object that is to be compared to this
       * object
       * @return boolean True-if these two EncryptedByteArrays are equivalent
       */  
	  public boolean equals(Object encryptedStringBuffer)
    {
      if (this == encryptedStringBuffer) { return true; }
      // Requires an exact class match, so a subclass instance never compares equal. Contents are
      // compared through the encrypted arrays.
      if (encryptedStringBuffer == null ||
          encryptedStringBuffer.getClass() != getClass()) { return false; }

      EncryptedStringBufferImpl that =
           (EncryptedStringBufferImpl) encryptedStringBuffer;
      return this.bytes.equals(that.bytes);
    }

      /**
       * Returns the string form of the encryptedStringBuffer.
       * @return the string form of the plaintext, or null on error
       */

      public String toString()
           {
              // Returns null when decryption fails; the error is logged, not thrown. The temporary
              // buffer is wiped in every case, but the returned String is immutable and cannot be
              // wiped.
              String ret = null;
              StringBuffer unencButTemp = null;
              try {
                  unencButTemp = getStringBuffer();
                  ret = unencButTemp.toString();
              } catch (Exception ex) {
                  logger.error(ex.toString(), ex);
              } finally {
                  TibcryptUtil.wipe(unencButTemp);
              }

              return ret;
           }

      /**
       * Converts the encrypted stringbuffer to an EncryptedByteArray
       * @param charEncoding:  Character Encoding
       * @return The equivalent encryptedByteArray used to encrypt this EncryptedByteArray
       * @throws UnsupportedEncodingException: If the character encoding does not exist
       * @throws AXSecurityException  Encrypter creation error
       */
	  public EncryptedByteArray toEncryptedByteArray(String charEncoding)
        throws UnsupportedEncodingException, AXSecurityException
	  {
        //obtaining unencrypted byteArray from char[]
        byte[] unencByteArray = toByteArray(charEncoding);

         // encrypt the byte[]
         return new EncryptedByteArrayImpl(unencByteArray,
                                           this.getSensitivity());

	  }

      /**
       * Converts the encrypted stringbuffer to an EncryptedByteArray
       * with the same sensitivity.
       * @return EncryptedByteArray The equivalent encryptedByteArray used
       * to encrypt this EncryptedByteArray
       * @throws AXSecurityException  Encrypter creation error
       */
	  public EncryptedByteArray toEncryptedByteArray()
        throws AXSecurityException
	  {
      //obtaining unencrypted byteArray from char[]
      byte[] unencByteArray = toByteArray();

       // encrypt the byte[]
       return new EncryptedByteArrayImpl(unencByteArray, this.getSensitivity());
	  }

      /**
        * Create an unecrypted char array.
        * @return The unecrypted char array
        */
	  public char[] toCharArray() throws AXSecurityException
	   {
         //obtaining unencryted byte[], wiping out sensitive data, and converting
          byte[] unencryptedByteArray = this.bytes.getByteArray();

          // Zero-length plaintext skips bytesToChars and yields an empty array. bytesToChars wipes
          // the decrypted bytes, and the returned chars are plaintext the caller must wipe.
          char[] unencryptedCharArray = new char[0];

          if (unencryptedByteArray.length > 0)
          {
              unencryptedCharArray = bytesToChars(unencryptedByteArray);
          }
            return unencryptedCharArray;
        }
	    /**
        * Disclose the information as a byte array in the given character encoding.
        * @param charEncoding:  Character Encoding
        * @return byte array
        * @throws UnsupportedEncodingException: If the character encoding does not exist
        * @throws AXSecurityException  Encrypter creation error
        */

      public byte[] toByteArray(String charEncoding)
	   throws UnsupportedEncodingException, AXSecurityException
	   {
        //obtaining unencryted char[]
        char[] unencryptedSensitiveData;
        unencryptedSensitiveData = this.toCharArray();

        //converting to byte[]
        byte[] unencryptedByte = new byte[0];

        if (unencryptedSensitiveData.length > 0)
        {
          // Empty content returns an empty array without consulting charEncoding. An unsupported
          // encoding is therefore reported only for non-empty content.
          unencryptedByte = HashCodeUtil.charToByte(unencryptedSensitiveData,
                                                    charEncoding);
        }
        return unencryptedByte;
	   }

       /**
        * Helper method for the implementation of the ISO88591, UTF8, and ASCII
        * variants of toByteArray.
        */
    private byte[] toByteArrayOrThrow(String charEncoding) throws AXSecurityException
     {
        byte[] tmp;
        try {
            // The checked encoding exception becomes unchecked because the callers pass only
            // standard charset names.
            tmp = this.toByteArray(charEncoding);
        }
        catch (UnsupportedEncodingException ex) {
            //the standard charsets are supported by every implementation of the Java platform,
            //so this is not expected for the callers' encodings.
            throw new RuntimeException("The '" + charEncoding + "' character encoding is not supported by this JVM; Sun states that any implementation of the Java 2 platform, Standard Edition, v. 1.3 or higher is required to support this encoding"); //arbitrary RuntimeException
        }
        return tmp;
    }
    
      /**
       * Returns the contents encoded as ISO-8859-1.
       */
    protected byte[] toISO88591ByteArray() throws AXSecurityException
    {
        return this.toByteArrayOrThrow("ISO-8859-1");
    }

      /**
        * Returns the contents encoded as US-ASCII.
        */
    protected byte[] toUSASCIIByteArray() throws AXSecurityException
    {
        return this.toByteArrayOrThrow("US-ASCII");
    }

      /**
        * Returns the contents encoded as UTF-8.
        */
    protected byte[] toUTF8ByteArray() throws AXSecurityException
    {
        return this.toByteArrayOrThrow("UTF-8");
    }

     /**
      * Return the EncryptedStringBuffer Byte Array in an ASCII-compatible manner.
      */
    public byte[] toASCIIByteArray() throws AXSecurityException
    {
        byte[] tmp = null;
        try {
            // The encoding name comes from iaik Util, not from a fixed constant.
            tmp = this.toByteArray(Util.getASCIIEncoding());
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("ASCII compatible character encoding is not supported: " + ex.toString()); //arbitrary RuntimeException
        }
        return tmp;
    }

      /**
       * Disclose the information in the ByteArray.
       * @return byte[]
       * @throws AXSecurityException  Encrypter creation error
       */

      public byte[] toByteArray() throws AXSecurityException
      {
            //obtaining unencryted char[]
            char[] unencC = this.toCharArray();
            
      
            //converting to byte[]
            byte[] unencB = new byte[0];
            
            if (unencC.length > 0)
            {
              unencB = HashCodeUtil.charToByte(unencC);
            }
            
            return unencB;
      }
	  public StringBuffer getStringBuffer() throws AXSecurityException
	   {
        //obtaining unencryted char[]
          char[] unencC = this.toCharArray();

          //converting to StringBuffer
          StringBuffer unencS = new StringBuffer();
          // The returned buffer holds plaintext. The caller owns it and should wipe it, as
          // toString does.
          unencS.append(unencC);

          //wipe out the char[]
          TibcryptUtil.wipe(unencC);

          return unencS;
      }

      /**
       * Obtain the sensitivity of the bytearray.
       */	  
	  public int getSensitivity()
	  {
	    // Like wipe, this requires bytes to be set.
	    return this.bytes.getSensitivity();
    }
      
  
}
