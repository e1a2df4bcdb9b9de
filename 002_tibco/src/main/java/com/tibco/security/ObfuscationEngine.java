package com.tibco.security;

import com.tibco.security.dyn.crypto.class_;
import com.tibco.security.impl.E;
import com.tibco.security.impl.F;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

public class ObfuscationEngine {

	// ~ Static fields/initializers
	// =======================================================================================

	private static final String OBFUSCATION_KEY = "OBFUSCATION_KEY_FOR_TIBCO_08796453";
	private static final int FORMAT_VERSION = 1;
	/**
	 * "#!" marks output of encrypt; "#!!" (this prefix plus "!") marks output made with a
	 * SecretKey, so any test for "#!" also matches it.
	 */
	private static final String ENCRYPTION_PREFIX = "#!";
	private static final String OBFUSCATION_PREFIX = "#";
	private static final String ENCODING = "UTF-8";
	/**
	 * Key handed to Crypto whenever no SecretKey is found and on every plain "#!" path.
	 */
	private static final byte[] DEFAULT_KEY = {
	    0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Every member is static, so no instance is needed.
	 */
	protected ObfuscationEngine() {
	}

	
	@Deprecated
	public static byte[] Obfuscate(byte[] storedPasswdBuffer) {
		byte[] passwdBuffer = null;
		String sigstr = OBFUSCATION_KEY;
		// l counts marker plus password bytes; the marker has 34 characters, so a 5-byte password
		// gives l = 39 and a header of "39996".
		int l = storedPasswdBuffer.length + sigstr.length();
		byte[] orgArray = new byte[l];
		int i, offset = 0, offsetNum = 0;
		String enEnough ="";

		  //Fill original array first
		  for (i=0; i<sigstr.length(); i++) {
		    orgArray[i] = (byte)sigstr.charAt(i);
		  }
		  for (i=0; i<storedPasswdBuffer.length; i++) {
		    orgArray[i+sigstr.length()] = (byte) storedPasswdBuffer[i];
		  }
		  
		  //allocate buff enough to do all encoding, as if each character 
		  //will give us 1 + 5 (max 5 chars for each ch by integer type Big as (2^16)-1)

		  byte [] ecArray = new byte [6*(l-offset) + 6];
		  
		  //Say, how many chars are there going to be?
		  enEnough = String.valueOf(l - offset);
		  //Length terminator
		  enEnough += "996";
		  //Where does next num start?
		  offsetNum = enEnough.length();
		  //Fill encodedArray with that initial array
		  for (i=0; i < offsetNum; i++) {
			  ecArray[i] = (byte)enEnough.charAt(i);
		  }

		  // do scrambling

		  for (i=offset;i<l;i++){
		    // Each byte is shifted by its index minus 11; byte 100 at index 5 gives 94, written as
		    // "2" then "94". A negative sum wraps to a char near 65535, so five digits is the
		    // longest case.
		    char ch = (char) (orgArray[i] + i - offset - 11);
		    if (ch < 10) {

		      enEnough += "1";
		      enEnough += String.valueOf(ch);

		    } else if (ch < 100) {

		      enEnough += "2";
		      enEnough += String.valueOf((ch / 10));
		      enEnough += String.valueOf((ch % 10));

		    } else if (ch < 1000) {

		      enEnough += "3";
		      enEnough += String.valueOf((ch / 100));
		      enEnough += String.valueOf((ch % 100) / 10);
		      enEnough += String.valueOf((ch % 10));

		    } else if (ch < 10000) {

		      enEnough += "4";
		      enEnough += String.valueOf((ch / 1000));
		      enEnough += String.valueOf((ch % 1000) / 100);
		      enEnough += String.valueOf((ch % 100) / 10);
		      enEnough += String.valueOf((ch % 10));

		    } else if (ch < 100000) {

		      enEnough += "5";
		      enEnough += String.valueOf((ch / 10000));
		      enEnough += String.valueOf(((ch % 10000) / 1000));
		      enEnough += String.valueOf(((ch % 1000) / 100));
		      enEnough += String.valueOf(((ch % 100) / 10));
		      enEnough += String.valueOf((ch % 10));

		     }
		  }

		    try{
		      passwdBuffer = enEnough.getBytes(ENCODING);
		    } catch (UnsupportedEncodingException E) {
		    	System.out.println("Unsupported Encoding");
		    	return null;
		    }
		  

		  return passwdBuffer;
	}

	@Deprecated
	public static byte[] DeObfuscate(byte[] v_InBuf) throws SecRTException
	{
	  byte[] v_OutBuf = null;
	  String sigStr =OBFUSCATION_KEY;
	  
	  int i_In_offset_Sum = 0;
	  int i = 0;
	  int i_OutBufSize = 0;
	  int ninit = sigStr.length();;
	  int inBufSize = v_InBuf.length;
	  int nbOfLetter;
	  int j, l;
	  int sizeCript;
	  int normalSize;

	  int[] v_offsetTab = null;
	  int[]                                   p_offsetTabHandle = v_offsetTab;
	  String p_out_Buf = null;
	  String foStr ="";
	  int nbLetter =0;
	  String outStr = "";

	  try{
	    foStr = new String(v_InBuf,ENCODING);
	  } catch (Exception E) {
		  throw new SecRTException(1);
	  }
	  
	  // The header ends at the first "996"; everything before it must parse as the letter count.
	  nbLetter = foStr.indexOf("996");

	  if (nbLetter == -1) {
	    System.out.println("Missing length terminator");
	    throw new SecRTException(1);
	  }


	  outStr = foStr.substring(0,nbLetter);

	try{
	  nbOfLetter = Integer.parseInt(outStr);
	} catch (NumberFormatException E1) {
		System.out.println("NumberFormatException in getting actual length");
		throw new SecRTException(1);
	} 

	  //First make offset Table

	  //Start from position of first num (after the terminator)
	  i = nbLetter + 3;
	  sizeCript = 0;
	  int i_OffsetTabSize = 0;

	  // Reminder: a nbLetter + '996' + offset of each letter + crypted sig value must equal the size of
	  //           passed argument.

	  v_offsetTab = new int[nbOfLetter];
	  for (l = 0; l < nbOfLetter; l++) {
		  // Each entry is one digit-count byte; the walk then skips that byte plus that many
		  // digits to reach the next count.
		  v_offsetTab[l] = v_InBuf[i] > 48 ? (int)(v_InBuf[i]-48):(int)v_InBuf[i];
	      sizeCript += v_offsetTab[l];
	      i += v_offsetTab[l] + 1;
	  }

	  normalSize = nbLetter + 3 + nbOfLetter + sizeCript;

	  // Header, terminator, one count digit per letter and all value digits must add up to exactly
	  // the input length; any other length is rejected.
	  if ( normalSize != inBufSize) {
		  System.out.println("NormalSize "+ normalSize +" != inBufSize "+ inBufSize+" where NbLetter = "+nbOfLetter+" and SizeCript = "+sizeCript);
	    throw new SecRTException(1);
	  }

	  //----------------------------------------------------------------------

	  //Now get back ASCII (char) values, i.e. p_out_Buf.

	  i_OutBufSize = nbOfLetter;
	  i = nbLetter + 3;
	  l = 0;
	  int val = 0;

	  p_out_Buf = new String();

	  //Loop thru nbOfLetter:
	  for (l = 0; l < nbOfLetter; l++) {
	    val = 0;
	    for (j = 0; j < v_offsetTab[l]; j++) {
	      // Rebuilds the value from its decimal digits, most significant digit first.
	      val += (v_InBuf[i + j + 1] >= 48 ? (int)(v_InBuf[i + j + 1] - 48) : (int)v_InBuf[i + j + 1]) * 
	      (int)Math.pow(10, (double)(v_offsetTab[l] - j - 1));
	    }
	    i += j + 1;
	    p_out_Buf += String.valueOf((char)(val - l + 11));
	 }

	  //Now p_out_Buf holds the processed, unsigned string.
	  int ninbuf = p_out_Buf.indexOf(sigStr);

	  if (ninbuf == -1) {
	    System.out.println("Missing key terminator");
	    throw new SecRTException(1);
	  }

	  // Moves past the first occurrence of the marker; each remaining char is narrowed back to a
	  // byte.
	  ninbuf += ninit;
	  v_OutBuf = new byte[p_out_Buf.length()-ninbuf];
	  for(i=0;i<p_out_Buf.length()-ninbuf;i++){
		  v_OutBuf[i] = (byte)p_out_Buf.charAt(i+ninbuf);
	  }

	  return v_OutBuf;
	}

	public static String encrypt(char [] dt) throws AXSecurityException {
		try {
			String encstr;
			
			// Tries class_.Ò00000 first, then class_.super__3; decrypt repeats this order so both
			// sides pick the same key.
			SecretKey key = class_.Ò00000();
			if (key == null)
				key = class_.super__3();
			byte[] bKey = key != null ? key.getEncoded() : DEFAULT_KEY;
			String prefix;
			int algo;
			if (key == null) {
				prefix = ENCRYPTION_PREFIX;
				algo = ObfuscationEngine.algorithm;
			} else {
				prefix = ENCRYPTION_PREFIX + "!";
				// Key algorithm "LS" selects code 2 and any other name code 0; the configured
				// algorithm applies only when there is no key.
				algo = key.getAlgorithm().equals("LS")?
					2:
					0;
			}
			encstr = Crypto.rename(dt, algo, bKey);
			return prefix+encstr;			
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		
	}

	public static char [] decrypt(String dt) throws AXSecurityException {
		char [] ret = null;
		try {			
			// A null dt throws NullPointerException here, which the catch wraps in
			// AXSecurityException.
			if (!dt.startsWith(ENCRYPTION_PREFIX)) 
				throw new AXSecurityException(
					"Invalid string, Does not contain encryption prefix");
			int offset;
			byte [] bKey;
			int algo;
			// Tested before the shorter "#!" case because both prefixes start alike; offset 3
			// skips "#!!".
			if (dt.startsWith(ENCRYPTION_PREFIX + "!")) {
				offset = ENCRYPTION_PREFIX.length() + 1;
				SecretKey key = class_.Ò00000();
				if (key == null)
					key = class_.super__3();
				// With no key, a "#!!" value is passed through E.Ò00000, class_.super__6 and F.b2c
				// instead of Crypto.undo and returned directly.
				if (key == null) {
					byte[] bPKKey1 = E.Ò00000(dt.substring(offset));
					byte[] bPKKey2 = class_.super__6(bPKKey1);			
					return F.b2c(bPKKey2);
				 }
				bKey = key.getEncoded();
				algo = "LS".equals(key.getAlgorithm())?
					2:
					0;
			} else {
				algo = ObfuscationEngine.algorithm;
				offset = ENCRYPTION_PREFIX.length();
				// Plain "#!" values use DEFAULT_KEY and the current algorithm code, so they
				// decrypt only under the same security.encryption.algorithm setting that wrote
				// them.
				bKey = DEFAULT_KEY;
			}
			ret = Crypto.undo(dt.substring(offset), algo, bKey);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		return ret;
	}

	public static String encryptObfuscated(char [] dt) throws AXSecurityException{
		try {
			// An empty array fails here with an index exception, wrapped like any other failure.
			if (dt[0] != OBFUSCATION_PREFIX.charAt(0)) 
				throw new AXSecurityException(
					"Invalid Obfuscated input. "
					+ "Does not contain Obfuscation prefix");
			
			byte [] clear = DeObfuscate(
				new String(dt).substring(OBFUSCATION_PREFIX.length()).
					getBytes(ENCODING));
			char [] clearChar = new String(clear,ENCODING).toCharArray();
			byte [] bKey = DEFAULT_KEY;
			
			String encstr = Crypto.rename(
				clearChar, algorithm, bKey);
			return ENCRYPTION_PREFIX + encstr;
			
		} catch (Exception e) {
			throw new AXSecurityException(e);
		} 
	}

	// Re-encrypts a password encrypted with the given key and algorithm using the default key
	public static String encryptObsoleted(String dt, byte [] key, int version) throws AXSecurityException {
		try {
			// dt goes through E.Ò00000 first, and the result is read as UTF-8 text before
			// Crypto.undo runs with the caller's key and version.
			byte [] dec = E.Ò00000(dt);
			char [] clear = Crypto.undo(
				new String(dec, ENCODING), version, key);
			byte [] bKey = DEFAULT_KEY;
			String strEnc = Crypto.rename(
				clear, algorithm, bKey);
			return ENCRYPTION_PREFIX + strEnc;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	public static boolean hasEncryptionPrefix(String dt) throws AXSecurityException {
		boolean ret = false;
		try {
			// Also true for "#!!" values; a null dt ends in AXSecurityException.
			if (dt.startsWith(ENCRYPTION_PREFIX)) ret = true;
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		return ret;		
	}	
	
	/**
	 * The algorithm to use. It is configurable through the
	 * security.encryption.algorithm system property and kept package
	 * protected.
	 */
	static final int DEFAULT_ALGORITHM = 4;
	final static String ALGORITHM_PROPERTY = "security.encryption.algorithm";
	static int algorithm;

	static {
		// Read once when the class loads, so later changes to the property have no effect; names
		// match case-sensitively and any unknown value leaves code 4.
		algorithm = DEFAULT_ALGORITHM;
		String prop = System.getProperty(ALGORITHM_PROPERTY);
		if (prop != null && prop.length() != 0) {
			if (prop.equals("AES_128_CBC_ALGORITHM")) {
				algorithm = 0;
			} else if (prop.equals("DES_ECB_ALGORITHM")) {
				algorithm = 1;
			} else if (prop.equals("PBE_DES3_CBC_SHA1_ALGORITHM")) {
				algorithm = 2;
			} else if (prop.equals("DES3_ECB_ALGORITHM")) {
				algorithm = 3;
			}
		} else {
			algorithm = DEFAULT_ALGORITHM;
		}
		
	}
}
