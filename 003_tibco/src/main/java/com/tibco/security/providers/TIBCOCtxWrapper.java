/*
 * Provides a TLS context that forwards to an IAIK_JSSE SSLContext and sets itself up from the
 * standard javax.net.ssl system properties as soon as it is constructed. When engineInit gets
 * neither key nor trust managers, it builds PKIX trust managers from loadTrustStore and key
 * managers from loadKeyManagers. If the UseIdentity boolean property is set and a keystore is
 * found, it instead builds an Identity and a certificate verifier from the trust store. The
 * identity and certificateVerifier fields choose the socket factory path: with both null the
 * getters wrap the delegate's factories, otherwise SSLFactory builds identity-based ones.
 */
package com.tibco.security.providers;

import com.entrust.toolkit.util.SecureStringBuffer;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.ExtendedCertificateVerifier;
import com.tibco.security.ssl.SSLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSLContextSpi wrapper around the IAIK_JSSE TLS context.
 */
public class TIBCOCtxWrapper extends SSLContextSpi {

  private static final Logger logger = LoggerFactory.getLogger(TIBCOCtxWrapper.class);

  /**
   * Used only to assemble the jssecacerts and cacerts paths under java.home in loadTrustStore.
   */
  private static final String fileSeparator = File.separator;

  /**
   * Delegate context from the IAIK_JSSE provider; every engine and session-context call, and the
   * default socket factories, come from it. Being final, a repeated engineInit reinitializes this
   * same instance.
   */
  private final SSLContext sslContext;

  /**
   * Set only on the UseIdentity path of engineInit; a non-null value switches both socket factory
   * getters to SSLFactory.
   */
  private Identity identity;

  /**
   * Built from the trusted certificates alongside identity; like identity, it is reset to null at
   * the start of every engineInit.
   */
  private CertificateVerifier certificateVerifier;

  /**
   * Looks up the provider's TLS context and runs engineInit with all nulls, so a new instance is
   * already configured from system properties. A missing provider or a failing init is logged and
   * rethrown unchecked.
   */
  public TIBCOCtxWrapper() {
    try {
      sslContext = SSLContext.getInstance("TLS", "IAIK_JSSE");
      engineInit(null, null, null);
    } catch (Exception e) {
      logger.error(e.toString(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens the file in a privileged block, so the read is checked against this class's permissions
   * rather than its callers'. Returns null instead of throwing when the file is absent or cannot
   * be opened, and each loader treats null as "no store found".
   */
  private static FileInputStream openFileStream(final File file) throws Exception {
    return AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {

      @Override
      public FileInputStream run() throws Exception {
        try {
          if (!file.exists()) {
            return null;
          }

          return new FileInputStream(file);
        } catch (FileNotFoundException e) {
          return null;
        }
      }

    });
  }

  /**
   * Reads keystore location, type, provider and password from javax.net.ssl properties and turns
   * the keystore into an Identity via IdentityFactory. Returns null when a keystore file is
   * expected but cannot be opened, which sends engineInit on to the delegate init.
   */
  static Identity loadIdentity() throws Exception {

    FileInputStream keyStoisStream = null;
    final Map<String, String> settings = new HashMap<String, String>();

    // Properties are copied into the map inside a privileged block so the rest runs unprivileged.
    // The type defaults to KeyStore.getDefaultType(), while the provider and the password default
    // to the empty string.
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        settings.put("keyStore", System.getProperty("javax.net.ssl.keyStore"));
        settings.put("keyStoreType",
            System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        settings.put("keyStoreProvider", System.getProperty("javax.net.ssl.keyStoreProvider", ""));
        settings.put("keyStorePasswd", System.getProperty("javax.net.ssl.keyStorePassword", ""));
        settings.put("userHome", System.getProperty("user.home"));

        return null;
      }
    });

    String keyStore = settings.get("keyStore");
    // The value NONE means no file: the stream stays null, and KeyStore.load is later called with
    // a null stream.
    if (!"NONE".equals(keyStore)) {
      File file;
      if (keyStore != null) {
        file = new File(keyStore);
        keyStoisStream = openFileStream(file);
      } else {
        String userHome = settings.get("userHome");
        // With no keyStore property, the file defaults to .keystore in the user's home directory.
        file = new File(userHome, ".keystore");
        keyStoisStream = openFileStream(file);
      }

      if (keyStoisStream == null) {
        return null;
      }

      // Replaces the property value with the resolved path, which is only used in the debug log
      // below.
      keyStore = file.getPath();
    }

    String keyStoreType = settings.get("keyStoreType");
    String keyStoreProvider = settings.get("keyStoreProvider");

    if (logger.isDebugEnabled()) {
      logger.debug("keyStore is: " + keyStore);
      logger.debug("keyStore type is : " + keyStoreType);
      logger.debug("keyStore provider is : " + keyStoreProvider);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("init keystore");
    }

    KeyStore ks;
    // An empty provider lets KeyStore.getInstance pick the first installed provider that supports
    // the type.
    if (keyStoreProvider.length() == 0) {
      ks = KeyStore.getInstance(keyStoreType);
    } else {
      ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
    }

    String keyStorePasswd = settings.get("keyStorePasswd");

    // The password is wrapped in a SecureStringBuffer, and separate char arrays from it go to the
    // keystore load and to IdentityFactory.
    SecureStringBuffer secStr = new SecureStringBuffer(keyStorePasswd);
    ks.load(keyStoisStream, secStr.toCharArray());

    Identity cidentity = IdentityFactory.createIdentity(ks, secStr.toCharArray());

    if (keyStoisStream != null) {
      keyStoisStream.close();
    }

    return cidentity;
  }

  /**
   * Uses the same property lookup and file resolution as loadIdentity, but produces KeyManagers
   * from the platform's default KeyManagerFactory algorithm. Returns null when the keystore file
   * cannot be opened, which leaves engineInit passing null key managers to the delegate.
   */
  static KeyManager[] loadKeyManagers() throws Exception {

    FileInputStream keyStoisStream = null;
    final Map<String, String> settings = new HashMap<String, String>();

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        settings.put("keyStore", System.getProperty("javax.net.ssl.keyStore"));
        settings.put("keyStoreType",
            System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        settings.put("keyStoreProvider", System.getProperty("javax.net.ssl.keyStoreProvider", ""));
        settings.put("keyStorePasswd", System.getProperty("javax.net.ssl.keyStorePassword", ""));
        settings.put("userHome", System.getProperty("user.home"));

        return null;
      }
    });

    String keyStore = settings.get("keyStore");
    if (!"NONE".equals(keyStore)) {
      File file;
      if (keyStore != null) {
        file = new File(keyStore);
        keyStoisStream = openFileStream(file);
      } else {
        String userHome = settings.get("userHome");
        file = new File(userHome, ".keystore");
        keyStoisStream = openFileStream(file);
      }

      if (keyStoisStream == null) {
        return null;
      }

      keyStore = file.getPath();
    }

    String keyStoreType = settings.get("keyStoreType");
    String keyStoreProvider = settings.get("keyStoreProvider");

    if (logger.isDebugEnabled()) {
      logger.debug("keyStore is: " + keyStore);
      logger.debug("keyStore type is : " + keyStoreType);
      logger.debug("keyStore provider is : " + keyStoreProvider);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("init keystore");
    }

    KeyStore ks;
    if (keyStoreProvider.length() == 0) {
      ks = KeyStore.getInstance(keyStoreType);

    } else {
      ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
    }

    // The raw property string is used here, so an unset password becomes an empty char array, not
    // null.
    ks.load(keyStoisStream, settings.get("keyStorePasswd").toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

    // PKCS11 keystores are initialized without a password.
    if("PKCS11".equals(keyStoreType)) {
      kmf.init(ks, null);
    } else {
      kmf.init(ks, settings.get("keyStorePasswd").toCharArray());
    }

    if (keyStoisStream != null) {
      keyStoisStream.close();
    }

    return kmf.getKeyManagers();
  }

  /**
   * Resolves the trust store: the trustStore property if set, otherwise jssecacerts and then
   * cacerts under java.home/lib/security. When no file opens, the store is still loaded, from a
   * null stream, so the result is a KeyStore rather than null. Null comes back only when the
   * trustStoreType property is the empty string.
   */
  static KeyStore loadTrustStore() throws Exception {

    FileInputStream trustStoisStream = null;
    final Map<String, String> settings = new HashMap<String, String>();

    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

      @Override
      public Void run() throws Exception {
        settings.put("trustStore", System.getProperty("javax.net.ssl.trustStore"));
        settings.put("javaHome", System.getProperty("java.home"));
        settings.put("trustStoreType",
            System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        settings.put("trustStoreProvider", System.getProperty("javax.net.ssl.trustStoreProvider", ""));
        settings
            .put("trustStorePasswd", System.getProperty("javax.net.ssl.trustStorePassword", ""));

        return null;
      }
    });

    String trustStore = settings.get("trustStore");
    if (!"NONE".equals(trustStore)) {
      File file;
      if (trustStore != null) {
        file = new File(trustStore);
        trustStoisStream = openFileStream(file);
      } else {
        String javaHome = settings.get("javaHome");
        file = new File(javaHome + fileSeparator + "lib" + fileSeparator + "security"
            + fileSeparator + "jssecacerts");
        trustStoisStream = openFileStream(file);
        // Falls back to cacerts only when jssecacerts cannot be opened.
        if (trustStoisStream == null) {
          file = new File(javaHome + fileSeparator + "lib" + fileSeparator + "security"
              + fileSeparator + "cacerts");
          trustStoisStream = openFileStream(file);
        }
      }

      if (trustStoisStream != null) {
        trustStore = file.getPath();
      } else {
        // Only changes the debug output; loading goes on with a null stream.
        trustStore = "No File Available, using empty keystore.";
      }
    }

    String trustStoreType = settings.get("trustStoreType");
    String trustStoreProvider = settings.get("trustStoreProvider");

    if (logger.isDebugEnabled()) {
      logger.debug("trustStore is: " + trustStore);
      logger.debug("trustStore type is : " + trustStoreType);
      logger.debug("trustStore provider is : " + trustStoreProvider);
    }

    KeyStore ts = null;
    // An explicitly empty trustStoreType skips creating and loading a store, and the method
    // returns null.
    if (trustStoreType.length() != 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("init truststore");
      }

      if (trustStoreProvider.length() == 0) {
        ts = KeyStore.getInstance(trustStoreType);
      } else {
        ts = KeyStore.getInstance(trustStoreType, trustStoreProvider);
      }

      char[] passphrase = null;

      String trustStorePasswd = settings.get("trustStorePasswd");
      // An empty password loads the store with a null passphrase rather than an empty array.
      if (trustStorePasswd.length() != 0) {
        passphrase = trustStorePasswd.toCharArray();
      }
      ts.load(trustStoisStream, passphrase);
      // Zeroes the passphrase array after loading; the String kept in the map is unaffected.
      if (passphrase != null) {
        for (int i = 0; i < passphrase.length; i++) {
          passphrase[i] = 0;
        }
      }
    }

    if (trustStoisStream != null) {
      trustStoisStream.close();
    }

    return ts;
  }

  @Override
  protected SSLEngine engineCreateSSLEngine() {
    return sslContext.createSSLEngine();
  }

  @Override
  protected SSLEngine engineCreateSSLEngine(String pHostname, final int pPort) {
    return sslContext.createSSLEngine(pHostname, pPort);
  }

  @Override
  protected SSLSessionContext engineGetClientSessionContext() {
    return sslContext.getClientSessionContext();
  }

  @Override
  protected SSLSessionContext engineGetServerSessionContext() {
    return sslContext.getServerSessionContext();
  }

  /**
   * With neither identity nor verifier set, wraps the delegate's factory so that its server
   * sockets go through FilteringSSLServerSocket. Otherwise SSLFactory builds a factory from the
   * identity and verifier with exportable ciphers excluded, and its checked exception is rethrown
   * unchecked.
   */
  @Override
  protected SSLServerSocketFactory engineGetServerSocketFactory() {
    if (identity == null && certificateVerifier == null) {
      SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
      return new TIBCOSSLServerSocketFactory(sslServerSocketFactory);
    }

    try {
      return SSLFactory.getInstance().createSSLServerSocketFactory(identity, certificateVerifier,
          RestrictedCiphers.CipherStrength.NoExportableCiphers);
    } catch (AXSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Client counterpart of engineGetServerSocketFactory: it either wraps the delegate's factory in
   * TIBCOSSLSocketFactory or asks SSLFactory for an identity-based client factory.
   */
  @Override
  protected SSLSocketFactory engineGetSocketFactory() {
    if (identity == null && certificateVerifier == null) {
      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      return new TIBCOSSLSocketFactory(sslSocketFactory);
    }

    try {
      return SSLFactory.getInstance().createSSLClientFactory(identity, certificateVerifier,
          RestrictedCiphers.CipherStrength.NoExportableCiphers);
    } catch (AXSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs from the constructor and again each time SSLContext.init is called on a context backed by
   * this SPI. Clearing both fields first means a later init with explicit managers drops an
   * identity loaded earlier.
   */
  @Override
  protected void engineInit(KeyManager[] pKeyManagers,
                            TrustManager[] pTustManagers,
                            SecureRandom pSecureRandom) throws KeyManagementException {

    identity = null;
    certificateVerifier = null;

    // Without explicit key & trust managers, load the defaults from the system properties
    if (pKeyManagers == null && pTustManagers == null) {
      try {
        // A failure here is logged and leaves pTustManagers null, and initialization still
        // continues.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
        trustManagerFactory.init(loadTrustStore());
        pTustManagers = trustManagerFactory.getTrustManagers();
      } catch (Exception e) {
        logger.info("Error trying to set default trust managers: " + e, e);
      }

      // check if we want to use the identity instead
      try {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // property takes the KeyManager path.
        if (!Boolean.getBoolean("com.tibco.security.providers.TIBCOCtxWrapper.UseIdentity")) {
          KeyManager[] km = loadKeyManagers();
          pKeyManagers = km;
        } else {
          identity = loadIdentity();
          // A null identity (no keystore file) falls through to the delegate init below, with the
          // trust managers from above and null key managers.
          if (identity != null) {
            TrustedCerts trustedCerts =
                TrustedCertsFactory.createTrustedCerts(loadTrustedCertificates());
            certificateVerifier = new ExtendedCertificateVerifier(trustedCerts, null);

            // The identity-based factories are used instead of the wrapped context.
            return;
          }
        }
      } catch (Exception e2) {
        // Failures in either branch are only logged; init continues with whatever was already set,
        // for example trust managers alone.
        logger.info("Error trying to set default key managers: " + e2, e2);
      }
    }

    try {
      if (pKeyManagers != null && logger.isTraceEnabled()) {
        logger.trace("Initialized with a KeyManager: " + Arrays.toString(pKeyManagers));
      }
    } catch(Throwable e) {
      // A failure while logging must not abort initialization.
      if (logger.isDebugEnabled()) {
        logger.debug("Initialized with a KeyManager: " + Arrays.toString(pKeyManagers));
      }
    }

    // Reached on the KeyManager path, with explicit managers, and when the identity path finds no
    // keystore, but not after the early return above.
    sslContext.init(pKeyManagers, pTustManagers, pSecureRandom);
  }

  /**
   * Collects only trusted-certificate entries from the trust store, skipping key entries, and
   * casts each one to X509Certificate to build the TrustedCerts for the identity path.
   */
  private X509Certificate[] loadTrustedCertificates() throws Exception, KeyStoreException {
    KeyStore keyStore = loadTrustStore();
    ArrayList<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();

    Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      if (keyStore.isCertificateEntry(alias)) {
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        trustedCertificates.add(cert);
      }
    }

    return trustedCertificates.toArray(new X509Certificate[trustedCertificates.size()]);
  }

}
