package com.tibco.security.impl.protection;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a byte array. The byte array may be stored in an encrypted form in
 * memory. The <CODE>clone()</CODE> and <CODE>equals()</CODE> methods for
 * objects of type <CODE>ProtectedByteArrayBase</CODE> work as with any other
 * Java object.
 */

public abstract  class ProtectedByteArrayBase {

	/**
	 * For RunTime logging
	 */
	protected final static Logger logger = LoggerFactory.getLogger(EncryptedByteArray.class);

	transient protected SecureRandom mySecureRandom;

	private byte[] mask;

	// 1 = XOR with a random mask, 2 = ciphered, otherwise stored as is
	private int sensitivity;
	private byte[] data = null;

	protected final static int ENCRYPT = 1;

	protected final static int DECRYPT = 2;

	/**
	 * Constructor of the ProtectedByteArrayBase
	 * 
	 * @param random
	 * @throws AXSecurityException
	 */
	public ProtectedByteArrayBase(SecureRandom random) throws AXSecurityException {
	  
		mySecureRandom = random;
	}

	/**
	 * Constructor of the ProtectedByteArrayBase
	 * 
	 * @param byteArray
	 * @throws AXSecurityException
	 */
	public ProtectedByteArrayBase(byte[] byteArray) throws AXSecurityException {
		this(byteArray, 1);
	}

	/**
	 * Constructor of the ProtectedByteArrayBase
	 * 
	 * @param byteArray
	 * @param initSensitivity
	 * @throws AXSecurityException
	 */
	public ProtectedByteArrayBase(byte[] byteArray, int initSensitivity) throws AXSecurityException {
		mySecureRandom = new SecureRandom();
		init(byteArray, initSensitivity);
	}

	/**
	 * Constructor of the ProtectedByteArrayBase
	 * 
	 * @param inStream
	 */
	public ProtectedByteArrayBase(InputStream inStream) throws IOException, AXSecurityException {
		this(inStream, 1);
	}

	
	/**
	 * Constructor of the ProtectedByteArrayBase
	 * 
	 * @param inStream
	 * @param initSensitivity
	 * @throws AXSecurityException
	 */
	public ProtectedByteArrayBase(java.io.InputStream inStream, int initSensitivity) throws IOException, AXSecurityException {
		mySecureRandom = new SecureRandom();
		init(inStream, initSensitivity);
	}

	public ProtectedByteArrayBase(EncryptedByteArray encryByteArray) throws AXSecurityException {
		mySecureRandom = new SecureRandom();
		init(encryByteArray);
	}

	/**
	 * Initializes the ProtectedByteArrayBase with byte array and sensitivity to
	 * PROTECTION_XOR
	 * 
	 * @param byteArray
	 * @throws AXSecurityException
	 */
	public void init(byte[] byteArray) throws AXSecurityException {
		this.init(byteArray, 1);
	}

	/**
	 * Initializes the ProtectedByteArrayBase with byte array and sensitivity
	 * 
	 * @param byteArray
	 * @param initSensitivity
	 * @throws AXSecurityException
	 */
	public void init(byte[] byteArray, int initSensitivity) throws AXSecurityException {
		// Cleared first, so an init that throws leaves the object empty rather than holding the
		// previous value.
		data = null;
		sensitivity = 1;
		byte[] dataToStore = null;
		if (byteArray == null)
			throw new IllegalArgumentException("byteArray = null is not acceptable");
		setSensitivity(initSensitivity);

		dataToStore = byteArray;
		storeBytes(dataToStore);
		dataToStore = null;
	}

	/**
	 * Initializes the ProtectedByteArrayBase with inputstream and sensitivity
	 * to PROTECTION_XOR
	 * 
	 * @param inStream
	 * @throws IOException
	 * @throws AXSecurityException
	 */
	public void init(InputStream inStream) throws java.io.IOException, AXSecurityException {
		this.init(inStream, 1);
	}

	/**
	 * Initializes the ProtectedByteArrayBase with inputstream and sensitivity
	 * 
	 * @param inStream
	 * @param initSensitivity
	 * @throws IOException
	 * @throws AXSecurityException
	 */
	public void init(InputStream inStream, int initSensitivity) throws java.io.IOException, AXSecurityException {
		data = null;
		sensitivity = 1;
		byte[] dataToStore = null;
		byte[] outputArray = null;
		if (inStream == null)
			throw new IllegalArgumentException("inputstream = null is not acceptable");
		outputArray = new byte[0];
		while (true) {
			byte tempByteArray[] = new byte[Math.max(inStream.available(), 1)];
			int bytesRead = inStream.read(tempByteArray);
			if (bytesRead < 0)
				break;
			outputArray = HashCodeUtil.append(outputArray, Arrays.copyOf(tempByteArray, bytesRead));
		}
		setSensitivity(initSensitivity);
		dataToStore = outputArray;
		storeBytes(dataToStore);
		outputArray = null;
		dataToStore = null;
	}

	/**
	 * Initializes the ProtectedByteArrayBase with EncryptedByteArray
	 * 
	 * @param encryByteArray
	 * @throws AXSecurityException
	 */
	public void init(EncryptedByteArray encryByteArray) throws AXSecurityException {
		data = null;
		sensitivity = 1;
		if (encryByteArray == null)
			throw new IllegalArgumentException("encryptedBytearray = null is not acceptable");
		try {
			// Sensitivity is taken from the source before its revealed bytes are stored, since
			// storeBytes picks the mode from it.
			setSensitivity(encryByteArray.getSensitivity());
			byte[] dataToStore = encryByteArray.getByteArray();
			storeBytes(dataToStore);
			dataToStore = null;
		} catch (Exception aEx) {
			throw new AXSecurityException(aEx);
		}
	}

	public abstract Object clone();

	protected abstract byte[] performCipherImplFunction(byte[] bufferIn, int operation) throws AXSecurityException;

	protected abstract void generateSecretKey() throws GeneralSecurityException;

	/**
	 * Always returns a new array; the stored form is left as it is.
	 */
	private byte[] revealBytes() throws AXSecurityException {
		switch (sensitivity) {
		case 1: {
			byte[] outBuffer = new byte[data.length];
			// XOR with the same mask undoes the masking: 0x5A ^ 0x3C = 0x66, and 0x66 ^ 0x3C =
			// 0x5A.
			TibcryptUtil.xorBlock(data, mask, outBuffer);
			return outBuffer;
		}
		case 2:
			return performCipherImplFunction(data, DECRYPT);
		default:
			return (byte[]) data.clone();
		}
	}

	/**
	 * Mode 1 needs mySecureRandom to be set. Mode 2 generates new key material before each
	 * encryption. Any other mode keeps a plain copy.
	 */
	private void storeBytes(byte[] dataToStore) throws AXSecurityException {
		switch (sensitivity) {
		case 1:
			// A fresh mask of the same length is drawn on every store, so data and mask always
			// have equal length.
			mask = new byte[dataToStore.length];
			mySecureRandom.nextBytes(mask);
			data = new byte[dataToStore.length];
			TibcryptUtil.xorBlock(dataToStore, mask, data);
			break;
		case 2:
			try {
				generateSecretKey();
			} catch (GeneralSecurityException aEx) {
				throw new AXSecurityException("Unable to generate protection key/parameters - Please ensure all required Providers are installed", aEx);
			}
			try {
				data = performCipherImplFunction(dataToStore, ENCRYPT);
			} catch (GeneralSecurityException exception) {
				throw new AXSecurityException("Unable to generate protection key/parameters, or encrypt the buffer - Please ensure all required Providers are installed", exception);
			}
			break;
		default:
			data = (byte[]) dataToStore.clone();
			break;
		}
		// Wipes the caller's array, so every init consumes the bytes it was given, whichever mode
		// stored them.
		TibcryptUtil.wipe(dataToStore);
		dataToStore = null;
	}

	/**
	 * Values outside 0..2 fall back to 1, the XOR mask; 0 is kept and stores a plain copy.
	 */
	private void setSensitivity(int newSensitivity) {
		if (newSensitivity < 0 || newSensitivity > 2) {
			sensitivity = 1;
		} else
			sensitivity = newSensitivity;
	}

	public void wipe() {
		TibcryptUtil.wipe(data);
		// After wipe, getByteArray returns an empty array rather than null.
		data = new byte[0];
	}

	public boolean equals(Object object) {
		if (this == object)
			return true;
		if ((object == null))
			return false;
		if (object.getClass() != this.getClass())
			return false;
		EncryptedByteArray inValue = (EncryptedByteArray) object;
		byte[] thisByteArray = null;
		byte[] inByteArray = null;
		try {
			thisByteArray = getByteArray();
			inByteArray = inValue.getByteArray();
			// isEqual is used so the comparison time does not depend on where the bytes differ.
			return MessageDigest.isEqual(thisByteArray, inByteArray);
		} catch (AXSecurityException exception) {
			logger.error(exception.toString(), exception);
			return false;
		} finally {
			// Both revealed plain copies are wiped whether the comparison returns or throws.
			TibcryptUtil.wipe(thisByteArray);
			thisByteArray = null;
			TibcryptUtil.wipe(inByteArray);
			inByteArray = null;
		}
	}

	/**
	 * Returns null only before any data has been stored; empty data gives a new empty array
	 * without calling revealBytes.
	 */
	public byte[] getByteArray() throws AXSecurityException {
		if (data == null)
			return null;
		if (data.length > 0) {
			return revealBytes();
		} else
			return new byte[0];
	}

	public int getSensitivity() {
		return sensitivity;
	}
}
