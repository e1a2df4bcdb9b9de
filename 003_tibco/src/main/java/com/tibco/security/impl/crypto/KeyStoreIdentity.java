package com.tibco.security.impl.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Abstract base class for an Identity backed by a Java KeyStore.  Signing and
 * encryption cert chains and keys are looked up lazily by certificate usage.
 */
public abstract class KeyStoreIdentity extends BaseIdentity
{
    /**
     * Flag to indicate we are looking for Signing Cert
     */
  protected static int SIGNING_USAGE = 0;

  /**
   * Flag to indicate we are looking for Encryption Cert
   */
  protected static int ENCRYPTION_USAGE = 1;

  /**
   * The signing cert chain
   */
  protected Cert signingCertChain[] =  null;
  
  /**
   * The encryption cert chain
   */
  protected Cert encryptionCertChain[] = null;

  /**
   * The signing private key
   */
  protected PK  signingKey = null;

  /**
   * The encryption key
   */
  protected PK encryptionKey = null;

  protected KeyStore keyStore2 = null;
  
  protected char[] password;

    /**
   * Initializes the Identity with KeyStore
   * @param keystore KeyStore
   * @param password password for accessing key in keystore
   * @throws com.tibco.security.AXSecurityException if initialization failed
   */
  @Override
  public void init(KeyStore keystore, char[] password)
    throws AXSecurityException
  {
    init(keystore, password, null);
  }

  /**
   * Initializes the Identity with a KeyStore
   * @param keystore KeyStore containing key entries
   * @param password password to recover key entries
   * @param alias entry as alias to find entries in key store
   * @throws com.tibco.security.AXSecurityException if initialization failed
   */
  @Override
  public void init(KeyStore keystore, char[] password, String alias)
    throws AXSecurityException  {
    // Fields are cleared and refilled from the keystore on every init call.
    type = null;
    
    //read the key material from the keystore into a bundle
    BaseIdentity.CredentialBundle bundle = this.extractCredentials(keystore, password, alias);
    //then fill in all the local fields again.
    signingCertChain = bundle.signingChain;
    signingKey = bundle.signingKey;
    encryptionCertChain = bundle.encryptionChain;
    encryptionKey = bundle.encryptionKey;
    this.password = password;
    // Set last; the getters use a null keyStore2 to mean not initialized.
    keyStore2 = keystore;
  }

  @Override
  public Cert[] getEncryptionCertChain() throws AXSecurityException {
    // Unlike the other getters, this one throws instead of returning an empty result when
    // uninitialized.
    if(keyStore2==null)throw new AXSecurityException("Identity is not initialized yet");
    // Filled lazily on first call and cached; later keystore changes are not reflected.
    if(encryptionCertChain==null){
      //attempt to find an encryption cert chain
      String alias = findAlias(ENCRYPTION_USAGE);
      try {
        // getCertificateChain may return null for an alias; findAlias only returns aliases with a
        // non-empty chain.
        Certificate[] chain = keyStore2.getCertificateChain(alias);
        encryptionCertChain = new Cert[chain.length];
        for(int i =0; i<chain.length;i++){
          encryptionCertChain[i]=CertFactory.createCert((X509Certificate)chain[i]);
        }
        // Stored sorted so index 0 is what getEncryptionCertificate returns.
        encryptionCertChain = CertUtils.sortCerts(encryptionCertChain);
      } catch (KeyStoreException e) {
        throw new AXSecurityException(e);
      }
    }
    return encryptionCertChain;
  }
  
  @Override
  public Cert[] getSigningCertChain() throws AXSecurityException {
    if(keyStore2==null){
      LOG.debug("Deprecated API Usage: using unintialized Identity?!");
      // Returns an empty array instead of throwing, for older callers.
      return new Cert[0];
    }
    if(signingCertChain==null){
      //attempt to find a signing cert chain
      String alias = findAlias(SIGNING_USAGE);
      try {
        Certificate[] chain = keyStore2.getCertificateChain(alias);
        signingCertChain = new Cert[chain.length];
        for(int i =0; i<chain.length;i++){
          signingCertChain[i]=CertFactory.createCert((X509Certificate)chain[i]);
        }
        signingCertChain = CertUtils.sortCerts(signingCertChain);
      } catch (KeyStoreException e) {
        throw new AXSecurityException(e);
      }
    }
    return signingCertChain;
  }

  public KeyStore getKeyStore(){
    return keyStore2;
  }
  
  @Override
  public PK getEncryptionKey() throws AXSecurityException {
    if(keyStore2==null){
      LOG.debug("Deprecated API Usage: using unintialized Identity?!");
      return null;
    }
    if(encryptionKey==null){
      String alias = findAlias(ENCRYPTION_USAGE);
      try {
        // Uses the init password for the key; the cast fails if the entry is not a private key.
        encryptionKey = PKFactory.createPK((PrivateKey)keyStore2.getKey(alias,password));
      } catch (Exception e) {
        throw new AXSecurityException(e);
      }
    }
    return encryptionKey;
  }

  @Override
  public PK getSigningKey() throws AXSecurityException{
    if(keyStore2 ==null){
      LOG.debug("Deprecated API Usage: using unintialized Identity?!");
      return null;
    }
    if(signingKey ==null){
      String alias = findAlias(SIGNING_USAGE);
      try {
        signingKey =PKFactory.createPK((PrivateKey)keyStore2.getKey(alias,password));
      } catch (Exception e) {
        throw new AXSecurityException(e);
      }
    }
    return signingKey;
  }

  @Override
  public Cert getSigningCertificate()
      throws AXSecurityException
  {
    // Only reads the field and never triggers the lazy lookup, so a missing chain throws here.
    if (this.signingCertChain == null) {
      throw new AXSecurityException("no certificate suitable for signing is available");
    }
    return this.signingCertChain[0];
  }

  @Override
  public Cert getEncryptionCertificate()
      throws AXSecurityException
  {
    // Same as the signing case: the lazy lookup is not triggered here.
    if (this.encryptionCertChain == null) {
      throw new AXSecurityException("no certificate suitable for encryption is available");
    }
    return this.encryptionCertChain[0];
  }
	
  /**
   * Returns the first key entry, in keystore enumeration order, whose leaf cert matches the usage.
   */
  protected String findAlias(int usage) throws AXSecurityException{
    try {
      //find the first key entry whose valid leaf cert matches the usage
      Enumeration enumeration = keyStore2.aliases();
      String alias;
      while(enumeration.hasMoreElements()){
        alias = (String) enumeration.nextElement();
        if(keyStore2.isKeyEntry(alias)){
          Certificate[]chain=keyStore2.getCertificateChain(alias);
          if(chain!=null&&chain.length>0){
            //look for a signing OR encryption cert (according to the usage flag)
            // and return the alias (key)
            X509Certificate cert = (X509Certificate)chain[0];
            // An expired or not-yet-valid leaf is skipped and the search moves to the next alias.
            try {
              cert.checkValidity();
            } catch (CertificateException ce) {
              continue;
            }
            if (usage==SIGNING_USAGE&&isSigningCert(CertFactory.createCert(cert)))
              return alias;
            else if	(usage==ENCRYPTION_USAGE&&isEncryptionCert(CertFactory.createCert(cert)))
              return alias;
          }
        }
      }
    } catch (Exception e) {
      throw new AXSecurityException(e);
    }
    // Reached only when no entry matched the usage.
    throw new AXSecurityException("no suitable key or cert chain");
  }

  /**
   * Stores the key store to the given stream.
   * 
   * @param stream
   * @param password
   * @throws java.io.IOException
   * @throws com.tibco.security.AXSecurityException
   */
  @Override
  @Deprecated
  protected void exportKeyMaterial(OutputStream stream, char[] password)
    throws IOException, AXSecurityException
  {
    try {
      // Writes the whole keystore protected by the supplied password, not the stored one.
      keyStore2.store(stream,password);
    } catch (CertificateException e) {
      throw new AXSecurityException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new AXSecurityException(e);
    } catch (KeyStoreException e) {
      throw new AXSecurityException(e);
    }
  }

  @Override
  public void dispose()
  {
  }

  @Override
  public char[] getPassword(){
    // Returns the stored array itself, so callers can see or change the same array.
    return password;
  }
  
  @Override
  public Object getSSLIdentity(){
    return keyStore2;
  }
  
  @Override
  public Object getSSLSigningIdentity(){
    return keyStore2;
  }
  
  @Override
  public Enumeration<String> getAliases() throws AXSecurityException {
    if(keyStore2==null)throw new AXSecurityException("Null Key Store found!");
    try {
      return keyStore2.aliases();
    } catch (KeyStoreException e) {
      throw new AXSecurityException("Java Keystore Exception",e);
    }
  }

  @Override
  public Certificate[] getCertChain(String alias) throws AXSecurityException{
    if(keyStore2==null)throw new AXSecurityException("Null Key Store found!");
    try {
      return keyStore2.getCertificateChain(alias);
    } catch (KeyStoreException e) {
      throw new AXSecurityException("Java Keystore Exception",e);
    }
  }

  @Override
  public Certificate getCertificate(String alias) throws AXSecurityException{
    if(keyStore2==null)throw new AXSecurityException("Null Key Store found!");
    try {
      return keyStore2.getCertificate(alias);
    } catch (KeyStoreException e) {
      throw new AXSecurityException("Java Keystore Exception",e);
    }
  }

}
