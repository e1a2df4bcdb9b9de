package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.util.SecureByteArray;
import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The byte array implementation.  This is backed by the Entrust {@link com.entrust.toolkit.util.SecureByteArray} class.
 */
final public class EncryptedByteArrayImpl implements EncryptedByteArray {
	 private static final long serialVersionUID = 7659944317845626537L;

	/**
	  * The internal byte array
	  */
	 private SecureByteArray mySecureByteArray = null;
	 
	 /**
	  * Returns the live reference, not a copy; the copy init reads the source through this.
	  */
	 private SecureByteArray getSecureByteArray() {
	     return mySecureByteArray;
	 }

	 /** The logger */
	 private static final Logger  logger =
	          LoggerFactory.getLogger(EncryptedByteArray.class);

	 /**
	  * Leaves the secure array null. An init must run before wipe, getByteArray, equals or
	  * getSensitivity.
	  */
	 public EncryptedByteArrayImpl() {
	 }


	 /**
	  * Create an encrypted Byte Array from a byte Array.
	  * @param byteArray: Byte Array to be encrypted
	  * @throws AXSecurityException  Thrown if the Object can not be created
	  */
	  public EncryptedByteArrayImpl(byte[] byteArray)
	        throws AXSecurityException
	  {
		  // Every one-argument constructor here and in EncryptedStringBufferImpl uses sensitivity
		  // 1.
		  this(byteArray, 1);
	  }
	 
	  /**
	   * Create an encrypted Byte Array from a byte Array.
	   * 
	   * @param byteArray Byte Array to be encrypted
	   * @param desiredSensitivity The desired memory protection level
	   * @throws AXSecurityException Thrown if the Object can not be created
	   */
	  public EncryptedByteArrayImpl(byte[] byteArray, int desiredSensitivity)
	        throws AXSecurityException
	 {
		 init(byteArray, desiredSensitivity);
	 }


	 /**
	  * Initialize the encrypted Byte Array from a byte Array.
         * 
         * @param byteArray
         *            : Byte Array to be encrypted
         * @param desiredSensitivity
         *            : The desired memory protection level
         * @throws AXSecurityException
         *             : Thrown if the Object can not be created
	  */
	 public void init(byte[] byteArray, int desiredSensitivity)
	        throws AXSecurityException
	 {
	     if (byteArray == null) {
	            throw new IllegalArgumentException(
	                    "byteArray = null is not acceptable");
	        }
	        // The toolkit's unchecked SecurityException is rethrown as the checked
	        // AXSecurityException. Every init and getByteArray wraps it the same way.
	        try {
	         // Calling init again replaces the secure array held before.
	         mySecureByteArray = new SecureByteArray(byteArray, desiredSensitivity);
	        } catch (SecurityException ex) {
	            throw new AXSecurityException(ex);
	        }
	 }

	 
	 /**
	   * Create an encrypted Byte Array from an input stream.
	   * 
	   * @param inputstream Input stream to build encryptedByteArray
	   * @throws IOException
	   * @throws AXSecurityException Thrown if the Object can not be created
	   */
	  public EncryptedByteArrayImpl(InputStream inputstream)
	        throws IOException, AXSecurityException
	 {
	      this(inputstream, 1);
	 }
	 
     /**
      * Create an encrypted Byte Array from an input stream.
      * 
      * @param inputstream Input stream to build encryptedByteArray
      * @param desiredSensitivity The desired memory protection level
      * @throws IOException
      * @throws AXSecurityException Thrown if the Object can not be created
      */
     public EncryptedByteArrayImpl(InputStream inputstream, int desiredSensitivity)
           throws IOException, AXSecurityException
    {
         init(inputstream, desiredSensitivity);
    }
     
	 /**
	   * Initialize the encrypted Byte Array from an input stream.
	   * @param inputstream Input stream to build encryptedByteArray
	   * @param desiredSensitivity The desired memory protection level
	   * @throws IOException
	   * @throws AXSecurityException Thrown if the Object can not be created
	   */
	  public void init(InputStream inputstream, int desiredSensitivity)
	        throws IOException, AXSecurityException
	 {
	    if (inputstream == null) {
	           throw new IllegalArgumentException(
	                   "inputstream = null is not acceptable");
	       }
		 try {
			 mySecureByteArray = new SecureByteArray(inputstream, desiredSensitivity);
		 } catch (SecurityException ex) {
			 throw new AXSecurityException(ex);
		 }
	 }

	 /**
	  * Copy the encrypted Byte Array into a new Object
         * 
         * @param inputData
         *            The EncryptedByteArray object to be copied
         * @throws AXSecurityException
         *             Thrown if the Object can not be created
	  */
	 public EncryptedByteArrayImpl(EncryptedByteArray inputData) throws AXSecurityException
	 {
		 init(inputData);
	 }
	 
	 /**
	  * Copy the encrypted Byte Array into this Object
         * 
         * @param inputData
         *            The EncryptedByteArray object to be copied
         * @throws AXSecurityException
         *             Thrown if the Object can not be created
         * @throws IllegalArgumentException
         *             Thrown if encryptedByteArray = null.
	  */
	 public void init(EncryptedByteArray inputData) throws AXSecurityException
	 {
	     if (inputData == null) {
	            throw new IllegalArgumentException(
	                    "encryptedByteArray = null is not acceptable");
	        }

	     // Only this class is accepted. Any other EncryptedByteArray implementation fails this
	     // cast with ClassCastException.
	     EncryptedByteArrayImpl ebaimpl =
	            (EncryptedByteArrayImpl) inputData;

	    try {
	        // Builds a new SecureByteArray from the source's instead of sharing the field
	        // reference.
	        mySecureByteArray = new SecureByteArray(ebaimpl.getSecureByteArray());
	    } catch(SecurityException ex) {
	        throw new AXSecurityException(ex);
	    }	 
	 }

	 /**
	  * Clone a encryptedByteArray
	  * @return Object The clone of the encryptedByteArray
	  */
	 public Object clone()
	 {
	    try {
	        // clone cannot declare the checked exception, so a failed copy is logged and null is
	        // returned. Callers must check for null.
	        return new EncryptedByteArrayImpl(this);
	    } catch (AXSecurityException ex) {
	        // nothing much to do here w/o declaring throws AXSecurityException
          logger.error(ex.toString(), ex);
	       return null;
	    }
	 }
	 
	 public void wipe() {
	     mySecureByteArray.wipe();
	 }
	 
	/**
     * Retrieves decrypted data.
     * 
     * @return The decrypted data.
     * @throws AXSecurityException
     *             Thrown if an error occurs while attempting to obtain the
     *             encrypted data.
     */
    public byte[] getByteArray() throws AXSecurityException {
	try {
	    return mySecureByteArray.getByteArray();
	} catch (SecurityException ex) {
	    throw new AXSecurityException(ex);
	}
    }    

    public boolean equals(Object o) {
        EncryptedByteArrayImpl thatEBA = (EncryptedByteArrayImpl) o;
        return this.mySecureByteArray.equals(thatEBA.getSecureByteArray());
    }


    public int getSensitivity() {
        return mySecureByteArray.getSensitivity();
    }


}
