package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.ooOO;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShroudedPKImpl implements ShroudedPK {
  byte[] encodedKeyBytes=null;
  
  /**
   * Initialize a ShroudedPK object from a DER encoded input stream.
   * 
   * @param input
   *            The stream holding the DER encoding of the encrypted key.
   * @throws IOException
   * @throws AXSecurityException
   *             Thrown if an issue is encountered while creating the object
   */
  public void init(InputStream input) throws IOException, AXSecurityException {
    // Reads the stream to its end one byte at a time and keeps the raw bytes. Nothing is parsed
    // until getPrivateKey, and the stream is left open.
    ByteArrayOutputStream derOut=new ByteArrayOutputStream();
    BufferedInputStream in = new BufferedInputStream(input);
    int b=0;
    
    while((b=in.read())!=-1)
      derOut.write(b);
            
    this.encodedKeyBytes=derOut.toByteArray();
  }

  /**
   * Construct an encrypted private key
   * @param pk :Private Key to be encrypted
   * @param passwordChars :Password used to encrypt the key
   * @param algorithmID :Algorithm to use for pkcs8 encryption
   * @throws AXSecurityException Thrown if an issue is encountered while creating the object
   */ 
  public void init(PK pk, char[] passwordChars, int algorithmID) throws AXSecurityException {

    EncryptedPrivateKeyInfo enpk;
    enpk=new EncryptedPrivateKeyInfo(pk.getPrivateKey());
    try {
      AlgorithmID toolkitAlgId = null;
      // Ids 0, 1 and 2 select the three PBE schemes below. Any other value is rejected.
      if (algorithmID == 0) {
        toolkitAlgId = AlgorithmID.pbeWithMD5AndDES_CBC;
      } else if (algorithmID == 1) {
        toolkitAlgId = AlgorithmID.pbeWithSHAAnd40BitRC2_CBC;
      } else if (algorithmID == 2) {
        toolkitAlgId = AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC;
      } else {
          // This throw is caught below and wrapped again, so callers see it as the cause of an
          // AXSecurityException.
          throw new AXSecurityException("unsupported algorithm id: " + algorithmID);
      }

      enpk.encrypt(passwordChars,
                   toolkitAlgId,
                   ooOO.getInstance().getSecureRandom(),
                   2000);
      // encodedKeyBytes changes only after encryption succeeds, so a failure keeps the previous
      // encoding.
      encodedKeyBytes=enpk.getEncoded();
    } catch (Exception e) {
      throw new AXSecurityException(e);
    }    
  }
  
  /**
   * Initialize from an EncryptedPrivateKeyInfo object.
   * @param key The EncryptedPrivateKeyInfo to take the encoding from
   * @throws AXSecurityException if an attempt is made to initialize this object with something other than EncryptedPrivateKeyInfo
   */
  public void init(Object key) throws AXSecurityException {
    if(key instanceof EncryptedPrivateKeyInfo){
    	this.encodedKeyBytes=((EncryptedPrivateKeyInfo)key).getEncoded();
    }else{
      throw new AXSecurityException("Unsupported object type: " + key.getClass().getName());
    }
  }

  /**
   * Retrieve the PK object
   * 
   * @return PK The decrypted PK
   * @param password
   *            The password used to encrypt the PK
   * @throws AXSecurityException
   *             Thrown if an error occurs while attempting to obtain the
   *             encrypted data.
   */
  public PK getPrivateKey(char[] password) throws AXSecurityException{
    
    try {
       PK retval=null;
       
       // The stored bytes are parsed and decrypted on every call. A wrong password or malformed
       // bytes surface as an AXSecurityException.
       EncryptedPrivateKeyInfo enpk=new EncryptedPrivateKeyInfo(this.encodedKeyBytes);
       
       retval=PKFactory.createPK(enpk.decrypt(password));
       
       return retval;
    } catch (Exception e) {
      throw new AXSecurityException(e);
    }    
  }

  /**
   * @return byte[] The Byte Array representation of this key.
   * @throws AXSecurityException Thrown if an issue is encountered while creating the object
   */
  public byte[] getBytes() throws AXSecurityException{
    // Returns the internal array itself, or null before any init.
    return this.encodedKeyBytes;
  }

}
