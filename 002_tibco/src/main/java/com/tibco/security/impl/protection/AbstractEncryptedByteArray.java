package com.tibco.security.impl.protection;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Keeps a byte array in memory either as a plain copy (sensitivity 0), 
 * XOR-masked with a random pad (sensitivity 1) or encrypted (sensitivity 2).
 */
public abstract class AbstractEncryptedByteArray {
	protected static final Logger logger = LoggerFactory.getLogger(EncryptedByteArray.class);
	protected transient SecureRandom mySecureRandom;
	 
	private byte[] mask;
	private int sensitivity;

	private byte[] data = null;  //  data is stored as a clone (0), XOR-masked with the random mask (1)
	    							  //  or encrypted (2)
	protected static final int ENCRYPT = Cipher.ENCRYPT_MODE; 
	protected static final int DECRYPT = Cipher.DECRYPT_MODE;
	
	public AbstractEncryptedByteArray(SecureRandom mySecureRandom) throws AXSecurityException
	{
		this.mySecureRandom = mySecureRandom; 
	}
	
	public AbstractEncryptedByteArray(byte[] data) throws AXSecurityException 
	{
		this(data, 1);
	}
	
	public AbstractEncryptedByteArray(byte[] data, int protection) throws AXSecurityException {
		init(data, protection);
	}
	
	public AbstractEncryptedByteArray(InputStream stream) throws IOException, AXSecurityException {
		this(stream, 1);
	}
	
	public AbstractEncryptedByteArray(InputStream stream, int protection) throws IOException, AXSecurityException {
		init(stream, protection);
	}
		
	public AbstractEncryptedByteArray(EncryptedByteArray source) throws AXSecurityException {
		init(source);
	}
	
	protected abstract byte[] performCipherImplFunction (byte[] data, int mode) throws AXSecurityException;
	
	protected abstract void generateSecretKey() throws GeneralSecurityException;
	
	/**
	 * Reverses protect() for the current sensitivity and always returns a fresh array, so callers
	 * may wipe the result without touching the stored data.
	 */
	private byte[] unmask () throws AXSecurityException {
		switch (sensitivity) { 
		case 1: // buffer obfuscation
			// XOR with the same mask restores the plain bytes; mask and data have the same length
			// because protect() sized both from the source.
			byte[] xor = new byte[data.length];
			TibcryptUtil.xorBlock (data, mask, xor);
			return xor;
		case 2: // encrypted protection
			return performCipherImplFunction(data, DECRYPT);
		default: //  return srcData as a clone when there is no protection
			return (byte[]) data.clone();
		}		
	}
	
	/**
	 * Stores srcData under the current sensitivity, then wipes srcData, so the caller's array is
	 * zeroed after every call and must not be reused.
	 */
	private void protect (byte srcData[]) throws AXSecurityException 
	{
		// there is a mask/key for buffer obfuscation/encryption protection modes 
		int size = 0;
		
		switch (sensitivity) { 
		case 1: // buffer obfuscation
			// build a random array
			size = srcData.length;
			mask = new byte[size];	
			// A new mask is drawn on every protect(), so two instances with equal content hold
			// different masked bytes; equals() compares unmasked values for this reason.
			if (mySecureRandom == null) mySecureRandom = new SecureRandom();
			mySecureRandom.nextBytes (mask); 

			// xor srcData with the random array mask
			data = new byte[size];		
			TibcryptUtil.xorBlock (srcData, mask, data);
			break;
			
		case 2: // encrypted protection
			
			try {
				// Creates or re-uses a secret key
				generateSecretKey();
			} catch (GeneralSecurityException e) {
				throw new AXSecurityException ("Unable to generate protection key/parameters - Please ensure all required Providers are installed", e);
			}
			
			try {
				data = performCipherImplFunction(srcData, ENCRYPT);
			} catch (GeneralSecurityException se) {
				throw new AXSecurityException("Unable to generate protection key/parameters, or encrypt the buffer - Please ensure all required Providers are installed", se);
			}
			break;

		default: 
			// there is no mask/key when there is no protection
			// it is a good practice to make a copy of the srcData
			data = (byte[]) srcData.clone();
			break;
		}
		
		// Runs for every sensitivity, including 0, where the stored copy was cloned before the
		// wipe.
		TibcryptUtil.wipe(srcData);
		srcData = null;
	}
	
	  /**
	   * Out-of-range values fall back to 1, so a request such as 5 or -1 gets XOR masking rather
	   * than an error.
	   */
	  private void setSensitivity (int sensitivity) {
		    if ((sensitivity >= 0) && (sensitivity <= 2))
			   this.sensitivity = sensitivity;
		    else
			   this.sensitivity = 1;
	  }	
	  
	public void init(byte[] data) throws AXSecurityException {
		init(data, 1);
	}

	public void init (byte []data, int sensitivity) throws AXSecurityException {
		// Clearing the fields first means a thrown exception leaves getByteArray() returning null
		// instead of stale content.
		this.data = null;
		this.sensitivity = 1; // This should be the chosen default.
		byte[] bytes = null;
		
		if (data == null)  {
			throw new IllegalArgumentException ("byteArray = null is not acceptable");
		} else {
			// Set this to ensure that we use the correct strength symmetric encryptor/decryptor
			// when encrypting/decrypting.
			setSensitivity (sensitivity);
			
			// Because the source array is now apparently separate to the data buffer,
			// the data array itself will now have to be wiped.
			protect (data);
			
			bytes = null;
			data = null;
		}
	}
	
	public void init(InputStream stream) throws IOException, AXSecurityException {
		init(stream, 1);
	}	
	
	public void init(InputStream stream, int sensitivity) throws IOException, AXSecurityException {
		this.data = null;
		this.sensitivity = 1; // This should be the chosen default.
		byte[] bytes = null;
				
		if (stream == null)
			throw new IllegalArgumentException ("inputstream = null is not acceptable");
		else {
			byte[] data = new byte[0];
			byte[] chunkOfData = null;
			
			// Reads only what available() reports; a stream that returns 0 before its end yields a
			// shorter array, and an empty stream yields a zero-length buffer.
			while (stream.available() > 0) {
				chunkOfData = new byte[stream.available()];
				
				stream.read(chunkOfData);			
				data = HashCodeUtil.append(data, chunkOfData);
			}

			// Set this to ensure that we use the correct strength symmetric encryptor/decryptor
			// when encrypting/decrypting.
			setSensitivity(sensitivity);

			// Because the source array is now apparently separate to the data buffer,
			// the data array itself will now have to be wiped.
			protect (data);
			
			data = bytes = chunkOfData = null;
		}	
	}
	
	  public void init(EncryptedByteArray source) throws AXSecurityException {
		    this.data = null;
		    this.sensitivity = 1;
		    
		    if (source == null) {
		    	throw new IllegalArgumentException ("encryptedBytearray = null is not acceptable");
		    } else {
		    	try {
		    		this.setSensitivity (source.getSensitivity()); 
		    		// getByteArray() returns a fresh plain copy, which protect() re-protects under
		    		// a new mask or key and then wipes; the source keeps its own data.
		    		protect (source.getByteArray());
		    	} catch (Exception e) {
					// Any failure, including a runtime one from the source, is wrapped, leaving
					// this instance with null data.
					throw new AXSecurityException (e);
				} finally {
					source = null;
				}
		    }
	  }
	  		
	  @Override
	  // Implementations of this abstract method ensure that the fields are properly cloned
	  public abstract Object clone();
	    
	  /**
	   * Leaves a zero-length array, so getByteArray() afterwards returns an empty array instead of
	   * null or decrypting.
	   */
	  public void wipe() {
		  TibcryptUtil.wipe (data);
		  data = new byte [0]; 
	  }
	      
	  @Override
	  /** 
	   * Two instances are considered equal if the underlying byte 
	   * arrays (before any encryption) are identical. This uses Arrays.equals() 
	   * instead of Array.deepEquals(), because 1. Arrays.equals() works for byte[] 
	   * arrays, and 2. Java does not have a method that compares byte[][] (array of 
	   * arrays) deeply. 
	   */ 
	  public boolean equals (Object obj) {
		  if (this == obj) return true;
		  
		  // Exact class match keeps instances of different subclasses unequal even when their
		  // contents match.
		  if ((obj == null) || (obj.getClass() != this.getClass())) {
		      return false;
		  }

		  // cast to test the member variables
		  EncryptedByteArray src = (EncryptedByteArray) obj;
		  
		  byte[] theBits = null;
		  byte[] thisBits = null;
		  try
		  {
			  thisBits = getByteArray();
			  theBits = src.getByteArray();	  

			  return Arrays.equals (thisBits, theBits); 
		  } catch (AXSecurityException axse)
		  {
			  // A decryption failure on either side makes the instances unequal instead of
			  // propagating.
			  logger.error(axse.toString(), axse); // could be thrown if could not decrypt.
		  } finally {
			  // Both plain copies are wiped whether the comparison succeeded or failed.
			  TibcryptUtil.wipe (thisBits);
			  thisBits = null;
			  TibcryptUtil.wipe (theBits);
			  theBits = null;
		  }

		  return false;
	  }
	  		  
	  /**
	   * Null means never initialised; a zero-length array, after wipe() or from empty input, gives
	   * an empty result without calling unmask().
	   */
	  public byte[] getByteArray() throws AXSecurityException {
		    //  return a null pointer for an un-initialized class 
		    if (data == null) return null;
		    	
		    if (data.length > 0) return unmask ();
		    else return new byte [0]; 
	  }	    

	  public int getSensitivity() { 
		 return sensitivity;
	  }
}
