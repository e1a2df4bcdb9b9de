/*
 * Produces and checks salted password digests in two string forms: algorithm 11 is salted SHA-1
 * packed by HashCodeUtil.concatenate64, and algorithm 12 is salted MD5 built by
 * HashCodeUtil.buildMD5String. One shared instance is created lazily by getInstance, using the
 * random source from TIBCOSecurity. hash draws a fresh salt through generateSalt, which reads the
 * instance's current random source, then passes it to sha1Digest or md5Digest. verifyHash parses
 * the stored value back into hash and salt, recomputes the digest with that salt and compares the
 * results. hashWithRandom replaces the shared random source, so later salts from the same instance
 * also use it.
 */
package com.tibco.security.impl.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Hasher;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.util.Debugger;
import com.tibco.security.impl.util.HashCodeUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordHasher {

	/**
	 * Stays null until initialize runs; after that every getInstance call returns this same
	 * object.
	 */
	protected static PasswordHasher instance = null;
	
    /**
     * Number of salt characters drawn per hash; each character is ASCII, so the salt is this many
     * bytes.
     */
    private static final int SALT_LENGTH = 2;
    
    private static final String UTF8_CHARSET = "UTF-8";   
    
    private static final String SHA1_ALGORITHM = "SHA-1";
    private static final String MD5_ALGORITHM = "MD5";
    /**
     * Read by generateRandomString through getRandom; set by the constructor and replaced by
     * hashWithRandom.
     */
    private SecureRandom secureRandom = null;

	static final Logger LOG = LoggerFactory.getLogger(Hasher.class);
	
    private PasswordHasher(SecureRandom rand) {
    	secureRandom = rand;
    }


    public static synchronized boolean isInitialized() {
        return instance != null;
	}	

	/**
	 * Returns at once when an instance exists, so later calls keep the first random source; a
	 * failure while creating it is logged and wrapped.
	 */
	public static void initialize() throws AXSecurityException {

		if (instance != null)
			return;
			
		
		try {

			instance = (PasswordHasher) new PasswordHasher(TIBCOSecurity.getSecureRandom());
		}
		catch (Exception e) {
			LOG.error(null, e );
        	throw new AXSecurityException("Unable to initialize crypto vendor ", e);
        } 	
    }
    
    /**
     * Calls initialize every time, so whichever caller comes first creates the instance.
     */
    public static PasswordHasher getInstance() throws AXSecurityException {
	
        initialize();
		return instance;
	}	
    
    public String hashWithRandom(String clearText, int algo, SecureRandom rand) throws AXSecurityException {
    	// A null rand falls back to the SecurityContext source; either choice stays on the
    	// instance for later salts.
    	if ( rand == null )
    		this.secureRandom = SecurityContext
			.getInstance().getSecureRandom();
    	else
    		this.secureRandom = rand;
    	return hash(clearText, algo);
    }
    
    protected String hash(String clearText, int algo) throws AXSecurityException
	{
	    byte saltHash[];
		if(clearText == null)
		    throw new AXSecurityException("Unable to generate digest from a null input text");
				
		byte[] clearTextArray;
		try {
			clearTextArray = clearText.getBytes(UTF8_CHARSET);
		}
		catch (Exception e) {
			throw new AXSecurityException("Cannot get correct encoding ", e);
		}

		byte[] saltArray = null;
		
		// The salt is drawn before the switch, so an unsupported algo still uses random bytes
		// before it fails.
		saltArray = generateSalt();
		
		try {				
			switch(algo)
			{
			    case 11: // salted SHA-1, Base64 encoded
			    	
			    	saltHash = sha1Digest(saltArray, clearTextArray);
				    
			    	// The digest comes first and the salt second; verifySha1Hash relies on this
			    	// order when it splits after 20 bytes, the SHA-1 digest length.
			    	String encSaltHash = HashCodeUtil.concatenate64(saltHash,saltArray);
				    
				    return encSaltHash;
			    case 12: // salted MD5, "salt:hash" hex string

			    	saltHash = md5Digest(saltArray, clearTextArray);
				    // Takes the salt first and the digest second, the reverse of the SHA-1 case.
				    String encMd5SaltHash = HashCodeUtil.buildMD5String(saltArray,saltHash);
				    return encMd5SaltHash;
			    
				default:
					throw new NoSuchAlgorithmException("Algorithm #" + algo + " is not supported.");
			}
		}
		catch (AXSecurityException AXSE)
		{
		    throw AXSE;
		}
		catch (Exception e)
		{
		    throw new AXSecurityException("Exception during hash generation.", e);
		}
	}
    
    public boolean verifyHash(String expectedClearName, String hashedClearName, int algo)
    throws AXSecurityException
{
        // Both null counts as a match and exactly one null as a mismatch, decided before any
        // encoding.
        if (expectedClearName == null && hashedClearName == null) {
            return true;
        }
        if (expectedClearName == null || hashedClearName == null) {
            return false;
        }

        byte[] expectedClearNameinBytes;
        try {
            expectedClearNameinBytes = expectedClearName.getBytes(UTF8_CHARSET);
		}
        catch (Exception e) {  
            throw new AXSecurityException("Cannot get correct encoding "+e.getMessage());
		}

    try
    {
        switch(algo)
        {
	        case 11: // salted SHA-1
		            return verifySha1Hash(expectedClearNameinBytes, hashedClearName);
	        case 12: // salted MD5

	        	boolean verifyMd5 = verifyMd5Hash(expectedClearNameinBytes, hashedClearName);
		            return verifyMd5;
	        
	        default:
	            throw new NoSuchAlgorithmException("Algorithm #" + algo + " is not supported.");
        }
    }
    catch(AXSecurityException AXSE)
    {
        throw AXSE;
    }
    catch(Exception e)
    {
        throw new AXSecurityException("Exception during hash generation.", e);
    }
}
    
    
    private String generateRandomString(int length) {
    	byte[] saltBytes = new byte[length];
		char[] saltChars = new char[length];
		char[] str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,"
			.toCharArray();

	    SecureRandom saltRandom = getRandom();
	    // Falls back to SecurityContext when the instance has no random source.
	    if ( saltRandom == null )
	    	saltRandom = SecurityContext
				.getInstance().getSecureRandom();
	    saltRandom.nextBytes(saltBytes);            
	    int i = 0;
        for (; i < length; i++) {
            // The mask keeps the low six bits, an index from 0 to 63 into the 64-character
            // alphabet; for example, byte -1 (0xFF) gives index 63, which is ','.
            saltChars[i] = str[saltBytes[i]&0x3F];
        }		
		String saltText = new String(saltChars);
		return saltText;	
    }
    
    private boolean verifySha1Hash(byte[] expectedCleanName, String hashedCleanName)
    throws AXSecurityException
{
    // Element 0 is the stored 20-byte digest and element 1 is the salt that follows it.
    byte[][] arHashedSalt = HashCodeUtil.splitBase64String(hashedCleanName, 20);
    // Hash the input bytes followed by the stored salt with SHA-1
    byte[] saltedHash = sha1Digest(arHashedSalt[1], expectedCleanName);
    return digestsEqual(arHashedSalt[0], saltedHash);
}

    private boolean verifyMd5Hash(byte[] expectedClearName, String hashedClearName)
        throws AXSecurityException
    {
	    if (hashedClearName == null)
	        throw new AXSecurityException("Null digest found in the input param");  
	    
	    // The stored MD5 form is salt text, a colon, then hash text; the first colon splits them.
	    int indexOfSeparator = hashedClearName.indexOf(':');
	    
	    if(indexOfSeparator == -1)
	        throw new AXSecurityException("invalid hash markers in MD5 hashed value");
	
	    String stringSalt = hashedClearName.substring(0, indexOfSeparator);
	    String stringTrueHash = hashedClearName.substring(indexOfSeparator + 1);
	
	    byte[] byteSalt;
	    byte[] byteTrueHash2 = null;
	
	    byteSalt = HashCodeUtil.fromHex(stringSalt);
	    byteTrueHash2 = md5Digest(byteSalt, expectedClearName);

	    Debugger.debugPrint(" String salt =" + stringSalt+" String truehas ="+stringTrueHash
                +" byte salt ="+HashCodeUtil.toHex(byteSalt)+" new hash= "+HashCodeUtil.toHex(byteTrueHash2));
	    
	    // Rebuilds the whole salt:hash string and compares it with the stored text instead of
	    // comparing digest bytes.
	    String buildMD5String = HashCodeUtil.buildMD5String(byteSalt, byteTrueHash2);
	    return buildMD5String.equals(hashedClearName);
}

protected byte[] generateSalt() throws AXSecurityException {
	byte[] saltArray = (byte[])null;
	// Repeats until encoding yields a non-empty array; two ASCII characters give 2 bytes on the
	// first pass.
	do {
		 String saltText = generateRandomString(SALT_LENGTH);
	
			try {
				saltArray = saltText.getBytes(UTF8_CHARSET);
			}
			catch (Exception e) {
				throw new AXSecurityException("Cannot get correct encoding ", e);
			}
		} while ((saltArray == null) || (saltArray.length <= 0));
	return saltArray;
}

    protected SecureRandom getRandom(){
		return secureRandom;
	}
    

    /**
     * SHA-1 digest of the clear text followed by the salt.
     * 
     */    
    protected byte[] sha1Digest(byte[] saltArray, byte[] clearTextArray ) throws AXSecurityException {
    	
        MessageDigest digest = null;
        
		try {
	    	// A new MessageDigest is made on each call, so no digest state carries over between
	    	// calls.
	    	digest = MessageDigest.getInstance(SHA1_ALGORITHM);
		}
        catch (Exception e) {
            throw new AXSecurityException("Cannot get Message Digest for SHA-1", e);
        }           
       
        digest.reset();
		
        try {
        	digest.update(clearTextArray);
		}
		catch (Exception e) {
			throw new AXSecurityException("Unable to get correct encoding ", e);
		}
		
        // The salt goes in after the clear text, although it is the first parameter.
        digest.update(saltArray);
        return digest.digest();             
    }  
    
    protected byte[] md5Digest(byte[] saltArray, byte[] clearNameArray ) throws AXSecurityException {
	
	    MessageDigest digest = null;
	    
		try {
	    	digest = MessageDigest.getInstance(MD5_ALGORITHM);
		}
	    catch (Exception e) {
	        throw new AXSecurityException("Cannot get Message Digest for MD5", e);
	    }
	    
	    // XOR the clear text in place with the repeated salt
	    if (saltArray.length > 0) { 
	        // Changes the caller's array; with a 2-byte salt, text byte 3 is XORed with salt[1].
	        for (int i = 0; i < clearNameArray.length; i++) { 
	            clearNameArray[i] = (byte)(clearNameArray[i] ^ saltArray[i%saltArray.length]); 
	        } 
	    } 
	    
	    // Only the XORed text is digested; unlike sha1Digest, the salt bytes are not appended.
	    return digest.digest(clearNameArray);
	}

    /**
	 * Compares two digest arrays using {@link MessageDigest#isEqual(byte[], byte[])}.
	 * 
	 * @param hash1Array first digest to compare
	 * @param hash2Array second digest to compare
	 * 
	 * @return true if the digests are equal, false otherwise
	 */
	protected boolean digestsEqual(byte[] hash1Array, byte[] hash2Array) {
	    // Returns false when the lengths differ and true only when every byte matches.
	    return MessageDigest.isEqual(hash1Array, hash2Array);
	}
	    
}
