package com.tibco.security;

import com.tibco.security.impl.ooOO;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * IdentityFactory creates Identity objects.
 */

public final class IdentityFactory {

  /**
   * The PKCS8 value is compared case-insensitively when choosing how a key stream is read.
   */
  public static final String PKCS8 = "PKCS8";
  public static final String PKCS12 = "PKCS12";
  public static final String ENTRUST = "Entrust";
  public static final String JKS = "JKS";
  public static final String JCEKS = "JCEKS";

  /**
   * Obtained once at class initialization, unlike the lazy fields in the Encrypted factories, so a
   * runtime failure in getInstance surfaces as an ExceptionInInitializerError.
   */
  private static final ooOO factory = ooOO.getInstance();

  /** Creates an Identity from a PEM-encoded byte stream
   *
   * @param is PEM-encoded byte stream
   * @param type the identity type
   * @param protectionString
   * @throws IOException if the given stream can not be read successfully
   */
  public static Identity createIdentity(InputStream is, String type, char[] protectionString)
    throws IOException, AXSecurityException {
    Identity identity = factory.allocateIdentity();
    identity.init(is,type,protectionString);
    return identity;
  }

  /** Creates an Identity from a non-PEM encoded byte stream
   *
   * @param is non-PEM encoded byte stream
   * @param type the identity type
   * @param passPhrase the pass phrase
   * @param certIs stream holding the certificate chain
   * @throws IOException if the given stream can not be read successfully
   */
  public static Identity createIdentity(InputStream is, String type, char[] passPhrase, InputStream certIs)
    throws IOException, AXSecurityException {
    // The certificate stream is read before the type is checked, so both branches get the same
    // chain, and a failure here happens before the key stream is touched.
    Cert[] cc = CertUtils.streamToCerts(certIs);
    // A null type or "pkcs8" in any case reads the key as a shrouded PK. The pass phrase both
    // unlocks that key and is passed on as the protection string.
    if (type != null && !PKCS8.equalsIgnoreCase(type))
      return createIdentity(is, type, passPhrase, cc);
    else {
      // The type is passed through unchanged, including null.
      return createIdentity(PKFactory.createShroudedPK(is).getPrivateKey(passPhrase), passPhrase, cc, type);
    }
  }

  /** Creates an Identity from a non-PEM encoded byte stream
   *
   * @param is non-PEM encoded byte stream
   * @param type the identity type
   * @param passPhrase the pass phrase
   * @param certChain the certificate chain
   * @throws IOException if the given stream can not be read successfully
   */
  public static Identity createIdentity(InputStream is, String type, char[] passPhrase, Cert[] certChain)
    throws IOException, AXSecurityException {
    if (type != null && !PKCS8.equalsIgnoreCase(type)) {
      // A null chain is rejected only on this branch; the PKCS8 branch passes it on as given.
      if (certChain == null)
         throw new AXSecurityException(new IllegalArgumentException("certChain is null"));

      Identity identity = factory.allocateIdentity();
      identity.init(is,type,passPhrase, certChain);
      return identity;
    }
    else {
      return createIdentity(PKFactory.createShroudedPK(is).getPrivateKey(passPhrase), passPhrase, certChain, type);
    }
  }

  /** Creates an Identity from a java.security.KeyStore
   *
   *
   * @param keyStore
   * @param protectionString
   * @throws AXSecurityException if the identity can not be created
   */
  public static Identity createIdentity(KeyStore keyStore, char[] protectionString)
    throws AXSecurityException {
    // A null alias is passed through, and init decides which entry to use.
    return createIdentity(keyStore, protectionString,null);
  }

  /** Creates an Identity from a java.security.KeyStore
  *
  *
  * @param keyStore
  * @param protectionString
  * @param keystoreAlias the alias of the target entry
  * @throws AXSecurityException if the identity can not be created
  */
  public static Identity createIdentity(KeyStore keyStore, char[] protectionString, String keystoreAlias)
    throws AXSecurityException {
    Identity identity = factory.allocateIdentity();
    identity.init( keyStore, protectionString, keystoreAlias);
    return identity;
  }

  /** Creates an Identity from a PK
   *
   *
   * @param key the key
   * @param protectionString
   * @param chain the certchain
   * @param type the type of the identity
   * @throws AXSecurityException if the identity can not be created
   */
  public static Identity createIdentity(PK key, char[] protectionString,
      Cert[] chain, String type) throws AXSecurityException {
    Identity identity = factory.allocateIdentity();
    identity.init( key, protectionString, chain, type);
    return identity;
  }

  /** Creates an empty Identity
   *
   *
   * @throws AXSecurityException if the identity can not be allocated
   */
  public static Identity createIdentity()
    throws AXSecurityException {
    // No init is called, so the returned Identity holds no key or chain until one of its init
    // methods is used.
    return factory.allocateIdentity();
  }
}
