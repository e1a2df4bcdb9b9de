package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.User;
import com.entrust.toolkit.credentials.PKCS12Writer;
import com.entrust.toolkit.credentials.StreamProfileReader;
import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.impl.crypto.BaseIdentity;
import com.tibco.security.impl.util.Debugger;
import com.tibco.security.util.TibcryptUtil;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A wrapper for a private key and its related certificate. An identity stores its
 * own private key. It gets its certificates from the incoming certificate chains
 * or certificate stores.
 */
public class EntrustIdentity extends BaseIdentity implements Identity {

	private char[] password;
	/**
	 * Set only by the Entrust profile path, and exportKeyMaterial goes down the profile-writer
	 * branch only when this is non-null.
	 */
	User user = null;
	Cert[] signingCertChain = null;
	Cert[] encryptionCertChain = null;
	PK signingKey = null, encryptionKey = null;
	SecureStringBuffer passwordBuffer;

	private Cert[] inputCertChain = null;
	private String providerName;
	private SecureStringBuffer secondaryPassword;

	private static final boolean VERBOSE = true;

	/**
	 * Counts identities logged in under the same verification certificate, so finalize logs the
	 * user out only when the last of them goes away.
	 */
	class LoginRecord {
		public int refCount = 1; 
	}

	/**
	 * A map key for a certificate that compares by fingerprint bytes, so two separate certificate
	 * objects for the same certificate find the same LoginRecord.
	 */
	class CertKey {
		final byte[] fingerprint;
		final int hash;

		public CertKey(java.security.cert.X509Certificate cert) {
			// The cast throws ClassCastException unless the certificate is an iaik
			// X509Certificate.
			X509Certificate c = (X509Certificate)cert;
			this.fingerprint = c.getFingerprint();
			int h = 1;
			for (int i = 0; i < fingerprint.length; i++) {
				// The usual 31-multiplier byte hash, so it agrees with equals: equal fingerprints
				// always give equal hashes.
				h = h * 31 + fingerprint[i];
			}
			hash = h;
		}

		public boolean equals(Object obj) {
			if (obj instanceof CertKey) {
				CertKey key2 = (CertKey)obj;
				if (key2.fingerprint.length != fingerprint.length) return false;
				for (int i = 0; i < fingerprint.length; i++) {
					if (fingerprint[i] != key2.fingerprint[i]) return false;
				}
				return true;
			}
			return false;
		}

		public int hashCode() {
			return this.hash;
		}
	}

	/**
	 * Static and shared by every instance; Hashtable methods are synchronized on their own, but a
	 * get followed by a separate put or decrement is not atomic.
	 */
	static Hashtable<CertKey, LoginRecord> loginRecords = new Hashtable<CertKey, LoginRecord>();


	/**
	 * Sorts a key and its chain into the signing and encryption slots by the usage of the leaf
	 * chain[0]. A key that fits both roles fills both slots, and one that fits neither is dropped.
	 * When the caller supplied a chain, the verified merged chain is used in place of the keystore
	 * chain.
	 */
	void assignKeys(Cert[] chain, PK privateKey)
	throws AXSecurityException {

		if (this.inputCertChain != null) {
			if (VERBOSE) {
				System.out.println("input cert chain");
				Debugger.printCertChain(this.inputCertChain);
				System.out.println("cert chain from key store");
				Debugger.printCertChain(chain);
			}
			Cert[] newChain = null;
			try {
				// Fails if the supplied chain does not belong to this key's leaf or does not
				// verify, and that failure is reported as a mismatch.
				newChain = com.tibco.security.CertUtils.insertAndVerifyChain(chain[0], this.inputCertChain);
			} catch (Exception e) {
				throw new AXSecurityException("The certificate chain mismatch. The inputted chain for [" + this.inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" +
						chain[0].getSubjectDN().toString() + "] or cert verification error", e);
			}
			if (isSigningCert(chain[0])) {
				this.signingCertChain = newChain;
				this.signingKey = privateKey;
			}
			if (isEncryptionCert(chain[0])) {
				this.encryptionCertChain =  newChain;
				this.encryptionKey =  privateKey;
			}
		} else {
			if (isSigningCert(chain[0])) {
				signingKey = privateKey;
				signingCertChain = chain;
			}
			if (isEncryptionCert(chain[0])) {
				encryptionKey = privateKey;
				encryptionCertChain = chain;
			}
		}
	}



    /**
     * Initialize the identity component with keying material
     * @param inStream A stream from which an identity can be loaded
     * @param fmt  one of [PKCS12] [JKS] [JCEKS] [Entrust]
     * @param password password for the key store
     * @throws AXSecurityException
     * @throws IOException
     */

	public void init(java.io.InputStream inStream, String fmt, char[] password)
	throws AXSecurityException, IOException {
		type = fmt;
		this.password = password;
		BufferedInputStream in = new BufferedInputStream(inStream);

		// JKS and JCEKS go to KeyStore, which reads the raw stream and not the buffered wrapper.
		// The other formats compare without case, but these two must match exactly.
		if (fmt.equals("JKS") || fmt.equals("JCEKS")) { 
			KeyStore keyStore = null;
			try {
				keyStore = KeyStore.getInstance(fmt);
				keyStore.load(inStream, password);
			} catch (Exception e) {
				throw new AXSecurityException(e);
			}
			init(keyStore, password);
		} else
			if (fmt.equalsIgnoreCase("PKCS12")) {
				try {

					PKCS12 pkcsObj = new PKCS12(in);
					pkcsObj.decrypt(password);
					AuthenticatedSafe[] as = pkcsObj.getAuthenticatedSafes();
					HashMap<String, PK> pkMap = new HashMap<String, PK>();
					HashMap<String, Cert> certMap = new HashMap<String, Cert>();
					// An empty store that collects every certificate in the file so chains can be
					// built from it below.
					TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(new Cert[0]);
					List<PK> pkList = new ArrayList<PK>();

					PrivateKey aPrivateKey = null;
					for (int i = 0; i < as.length; i ++) {
						SafeBag[] sb = as[i].getSafeBags();
						for (int j = 0; j < sb.length; j++) {
							// Only shrouded key bags are gathered here. A plain key bag is used
							// only as a fallback when none are found.
							if (sb[j] instanceof iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag) {
								KeyBag kb = (KeyBag) sb[j];
								byte[] keyid = kb.getLocalKeyID();
								if (keyid != null) {
									// Keys are matched to certificates by their local key id,
									// turned into a String with the default charset. The same id
									// appearing twice keeps the later key.
									pkMap.put(new String(keyid), PKFactory.createPK(kb.getPrivateKey()));
								} else {
									// Only one key without an id is kept; a later one replaces an
									// earlier one.
									aPrivateKey = kb.getPrivateKey();
								}
								pkList.add(PKFactory.createPK(kb.getPrivateKey()));
							}
						}
					}
					CertificateBag[] cb = pkcsObj.getCertificateBags();
					for (int i = 0; i < cb.length; i++) {
						CertificateBag certBag = (CertificateBag) cb[i];
						byte[] keyid = certBag.getLocalKeyID();
						Cert cert = CertFactory.createCert(certBag.getCertificate());
						if (keyid != null) {
							certMap.put(new String(keyid), cert);
						}
						tc.addCertificate(cert);
					}

					if(pkList.size() == 0){
						KeyBag kb = pkcsObj.getKeyBag();
						if(kb != null){
							pkList.add(PKFactory.createPK(kb.getPrivateKey()));
						}                 
					}


					// With just one key, the pairing by id is skipped, and all the certificates,
					// sorted, become its chain.
					if (pkList.size() == 1) {
						assignKeys(CertUtils.sortCerts(tc.getCertificateList()), pkList.get(0));
						return;
					}

					Iterator certs;
					Set<String> hs = certMap.keySet();
					for (Iterator iter = hs.iterator(); iter.hasNext();) {
						String id = (String) iter.next();
						Cert cert = certMap.get(id);
						// A certificate whose id has no matching key passes a null key to
						// assignKeys.
						assignKeys(CertUtils.completeChain(cert, tc, true), pkMap.get(id));
					}
					if (aPrivateKey != null) {
						// a private key without a local key id is paired with the first suitable certificate not yet assigned
						for (certs = tc.getCertificates(null); certs.hasNext(); ) {
							Cert aCert = (Cert) certs.next();
							// getBasicConstraints() returns -1 for end-entity certificates, so
							// this skips CA certificates and anything that is not an end-entity
							// certificate.
							if (((X509Certificate)aCert.getContents()).getBasicConstraints() != -1) continue;
							if (encryptionCertChain != null && encryptionCertChain[0].equals(aCert)) continue;
							if (signingCertChain != null && signingCertChain[0].equals(aCert)) continue;

							assignKeys(CertUtils.completeChain(aCert, tc, true), PKFactory.createPK(aPrivateKey));
							break;
						}
					}
				} // end of try for loading
				catch (PKCSParsingException e) {
					throw new AXSecurityException(e);
				} catch (PKCSException e) {
					throw new AXSecurityException(e);
				}

			} else if (fmt.equalsIgnoreCase("Entrust")) {
				// Logs in to an Entrust profile. The full chain is the profile's CA chain plus the
				// user certificate, sorted.
				StreamProfileReader reader = new StreamProfileReader(in);
				StringBuffer sb = new StringBuffer();
				sb.append(password);
				passwordBuffer = new SecureStringBuffer(sb);
				try {
					user = new com.entrust.toolkit.User();
					user.login(reader, passwordBuffer);
					X509Certificate[] caCertChain = user.getCaCertificateChain();

					X509Certificate signingCert = user.getVerificationCertificate();
					if (signingCert != null) {
						Cert[] signingCertChainTemp = new Cert[caCertChain.length + 1];
						for (int i = 0; i < caCertChain.length; i++) {
							signingCertChainTemp[i] = new CertImpl(caCertChain[i]);
						}
						signingCertChainTemp[caCertChain.length] = new CertImpl(signingCert);
						this.signingCertChain = CertUtils.sortCerts(signingCertChainTemp);
						// First login under this certificate creates a record with count 1, and
						// later logins raise the count. The encryption certificate is not counted.
						LoginRecord rec = loginRecords.get(new CertKey(signingCert));
						if (rec != null) {
							rec.refCount++;
						} else {
							loginRecords.put(new CertKey(signingCert), new LoginRecord());
						}
					}

					X509Certificate encryptionCert = user.getEncryptionCertificate();
					if (encryptionCert != null) {
						Cert[] encryptionCertChainTemp = new Cert[caCertChain.length + 1];
						for (int i = 0; i < caCertChain.length; i++) {
							encryptionCertChainTemp[i] = new CertImpl(caCertChain[i]);
						}
						encryptionCertChainTemp[caCertChain.length] = new CertImpl(encryptionCert);
						encryptionCertChain = CertUtils.sortCerts(encryptionCertChainTemp);
					}

					// Both keys are set even when a certificate is missing, so a key can be
					// present without its chain.
					signingKey = PKFactory.createPK(user.getSigningKey());
					encryptionKey = PKFactory.createPK(user.getDecryptionKey());
				} catch (UserException e) {
					throw new AXSecurityException(e);
				} catch (GeneralSecurityException e) {
					throw new AXSecurityException(e);
				}
			} else {
				throw new AXSecurityException("unsupported format: " + fmt);
			}
	}

    /**
     * @see com.tibco.security.Identity#init(java.io.InputStream, java.lang.String, char[], com.tibco.security.Cert[])
     */
    public void init(java.io.InputStream inStream, String fmt, char[] password, Cert[] certChain)
    throws AXSecurityException, IOException {
        // A null chain is rejected here, but an empty array reaches sortCerts.
        if (certChain == null) {
            throw new AXSecurityException("null cert chain array found."); //$NON-NLS-1$
        }
        // Must be set before the delegated init, because assignKeys and the keystore path read it.
        this.inputCertChain = CertUtils.sortCerts(certChain);
        init(inStream, fmt, password);
    }

	public void init(KeyStore keyStore, char[] password)
			throws AXSecurityException {
	     init(keyStore, password, null);
	}


   /**
     * Initialize the identity component with keying material
     * @param keyStore A keystore instance which contains the keying material
     * @param password The password for the key store
     * @param providerName The name of the provider
     * @throws AXSecurityException
     */
	public void init(KeyStore keyStore, char[] password, String providerName) throws AXSecurityException {
		// Clearing the type marks this identity as built from a keystore and not from a stream
		// format.
		type = null;
		this.password = password;


		StringBuffer sb = new StringBuffer();
		sb.append(password);
		this.providerName = providerName;

		CredentialBundle bundle = extractCredentials(keyStore, password, providerName);
		// The fields are filled crosswise from the bundle's names: the bundle's encryption chain
		// and key become the signing slot, and its certChain and signingKey become the encryption
		// slot. Each pair read here must stay matched with the chain used in the verification
		// below.
		signingCertChain = bundle.encryptionChain;
		signingKey = bundle.encryptionKey;
		encryptionCertChain = bundle.certChain;
		encryptionKey = bundle.signingKey;
		if (this.inputCertChain != null) {
			if (this.signingCertChain != null) {
				try {
					this.signingCertChain = com.tibco.security.CertUtils.insertAndVerifyChain(bundle.encryptionChain[0], this.inputCertChain);
				} catch (Exception e) {
					throw new AXSecurityException("The signing certificate chain mismatch. The inputted chain for [" + this.inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" +
							bundle.encryptionChain[0].getSubjectDN().toString() + "] or cert verification error", e);
				}
			}
			if (this.encryptionCertChain != null) {
				try {
					this.encryptionCertChain = com.tibco.security.CertUtils.insertAndVerifyChain(bundle.certChain[0], this.inputCertChain);
				} catch (Exception e) {
					throw new AXSecurityException("The encryption certificate chain mismatch. The inputted chain for [" + this.inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" +
							bundle.certChain[0].getSubjectDN().toString() + "] or cert verification error", e);
				}
			}
		}
	}

    /**
     * Initialize the identity component with keying material Such an identity component must be able to handle
     * cases for which signing and encryption key reside in separate keys.
     * @param privateKey the private key
     * @param password the keystore password
     * @param certChain certChain associated with the private key
     * @param providerName The name of the provider
     * @throws AXSecurityException
     */
	public void init(PK privateKey, char[] password, Cert[] certChain, String providerName)
	throws AXSecurityException {
		// Both chains are reset first so that a slot the new certificate does not fit cannot keep
		// an old value. A null chain puts the key in both slots.
		encryptionCertChain = signingCertChain = null;
		if (certChain != null)
			certChain = CertUtils.sortCerts(certChain);
		if (certChain == null || isSigningCert(certChain[0])) {
			signingKey = privateKey;
			signingCertChain = certChain;
		}
		if (certChain == null || isEncryptionCert(certChain[0])) {
			encryptionKey = privateKey;
			encryptionCertChain = certChain;
		}
		this.password = password; 
		StringBuffer sb = new StringBuffer();
		sb.append(password);
		passwordBuffer = new SecureStringBuffer(sb);
	}


	/**
	 * Export key pair and certificate chains to an output stream in PKCS12 format.
	 * @param os stream receiving the exported key material
	 * @param exportPwd password for exporting key pair and certificate
	 * @throws AXSecurityException
	 * @throws IOException
	 */
	public void exportKeyMaterial(OutputStream os, char[] exportPwd)
	throws IOException, AXSecurityException {

		// Export EID implementation
		try{
			if (user != null) {

				// The writer's numeric arguments are passed through as given; 2000 matches the
				// iteration count used for the PKCS12 export below.
				PKCS12Writer pWriter = new PKCS12Writer (new BufferedOutputStream(os),
						2,
						2000);
				StringBuffer sb = new StringBuffer();
				sb.append(exportPwd);
				SecureStringBuffer exportPasswordBuffer = new SecureStringBuffer(sb);

				SecureStringBuffer ssb = new SecureStringBuffer(new StringBuffer(
						passwordBuffer.getStringBuffer()));

				OutputStream exportOutputStream = new ByteArrayOutputStream();
				PKCS12Writer credentialWriter1 = new PKCS12Writer(
						exportOutputStream,
						2,
						2000);
				// changePassword writes the credentials again. Pointing it at this throwaway
				// in-memory writer keeps it from touching the real stream, and the real writer is
				// set only afterwards.
				user.setCredentialWriter(credentialWriter1);

				if(!Arrays.equals(this.password, exportPwd))
					user.changePassword(passwordBuffer, exportPasswordBuffer);
				user.setCredentialWriter(pWriter);
				user.write();
				passwordBuffer = new SecureStringBuffer(ssb);
			} else {

				ArrayList<CertificateBag> certBagList = new ArrayList<CertificateBag>();
				ArrayList<KeyBag> keyBagList = new ArrayList<KeyBag>();

				// Local key ids 1 and 2 link each leaf certificate to its key bag. Only the leaf
				// (i == 0) carries the id; the CA certificates carry none.
				byte[] signingKeyID = new byte [4];
				signingKeyID[3] = 1;

				if (signingCertChain != null) {
					for (int i = 0; i < signingCertChain.length; i++) {
						CertificateBag certBag = new CertificateBag((X509Certificate) signingCertChain[i].getContents(), null, (i == 0) ? (signingKeyID) : null);
						certBagList.add(certBag);
					}

					KeyBag keyBag = new KeyBag(signingKey.getPrivateKey(), null, signingKeyID);
					keyBagList.add(keyBag);
				}

				byte[] encKeyID = new byte [4];
				encKeyID[3] = 2;

				if ((encryptionCertChain != null) &&
						(encryptionCertChain != signingCertChain)) {
					for (int i = 0; i < encryptionCertChain.length; i++) {
						CertificateBag certBag = new CertificateBag((X509Certificate) encryptionCertChain[i].getContents(), null, (i == 0) ? (encKeyID) : null);
						certBagList.add(certBag);

					}

					KeyBag keyBag = new KeyBag(encryptionKey.getPrivateKey(), null, encKeyID);
					keyBagList.add(keyBag);

				}

				try {
					PKCS12 pkcs = new PKCS12(keyBagList.toArray(new KeyBag[keyBagList.size()]),
							certBagList.toArray(new CertificateBag[certBagList.size()]),
							2000);
					pkcs.encrypt(exportPwd);
					pkcs.writeTo(os);
				} catch (PKCSException e) {
					throw new AXSecurityException(e);
				}
			}
		}catch (UserFatalException e){
			throw new AXSecurityException(e);
		}catch (UserNotLoggedInException e){
			throw new AXSecurityException(e);
		}catch (UserBadPasswordException e){
			throw new AXSecurityException(e);
		}
	}






	/**
	 * Get the password under which the certification chain is protected.
	 * @return the password
	 */
	public char[] getPassword() {
		return password;     
	}

	public void dispose() {}

	/** 
	 * Get an SSL identity object. An identity object is returned in 
	 * a SSL compatible format (implementation specific). Returned object
	 * can be later passed into the SSL component of the crypto layer
	 * @return an SSL key material object 
	 */
	public Object getSSLIdentity() {
		try {
			// Prefers the encryption key when it is RSA, and otherwise returns the signing key.
			// Any failure, including a null signing key, returns null.
			if (encryptionKey != null && encryptionKey.getPrivateKey().getAlgorithm().toUpperCase().equals("RSA")) {
				return encryptionKey.getContents();
			} else {
				return signingKey.getContents();
			}
		} catch (Exception e) {
			return null;
		}
	}


	/** 
	 * Get an SSL identity object for signing only.
	 * An identity object is returned in 
	 * a SSL compatible format (implementation specific). Returned object
	 * can be later passed into the SSL component of the crypto layer
	 * @return an SSL key material object 
	 */
	public Object getSSLSigningIdentity() {
		try {
			return signingKey.getContents();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get the signing key
	 * @return the signing key
	 * @throws AXSecurityException
	 */
	public PK getSigningKey() throws AXSecurityException {
		if (signingKey == null){
			// With no keystore, a missing key is treated as legacy uninitialized use and returns
			// null. With a keystore present, it throws.
			if (keyStore == null) {
				LOG.debug("Deprecated API Usage: using unintialized Identity?!");
				return null;
			}else {
				throw new AXSecurityException("no signing key is available");
			}
		} else {
			return signingKey;
		}
	}

	/**
	 * Get the encryption key
	 * @return the encryption key
	 * @throws AXSecurityException
	 */
	public PK getEncryptionKey() throws AXSecurityException {
		if (encryptionKey == null) {
			if (keyStore == null) {
				LOG.debug("Deprecated API Usage: using unintialized Identity?!");
				return null;
			} else {
				throw new AXSecurityException("no encryption key is available");
			}
		} else {
			return encryptionKey;
		}
	}

	/**
	 * Get the certificate chain for signing
	 * @return the signing certificate chain
	 * @throws AXSecurityException
	 */
	public Cert[] getSigningCertChain() throws AXSecurityException {
		if (signingCertChain == null)  {
			if (keyStore == null) {
				LOG.debug("Deprecated API Usage: using unintialized Identity?!");
				return new Cert[0];
			}else {
				throw new AXSecurityException("no certificate suitable for signing is available");
			}
		} else {
			return signingCertChain;
		}
	}

	/**
	 * Get the verification certificate
	 * @return the signing certificate
	 * @throws AXSecurityException
	 */
	public Cert getSigningCertificate() throws AXSecurityException{
		if (signingCertChain == null){
			throw new AXSecurityException("no certificate suitable for signing is available");
		}
		return signingCertChain[0];
	}

	/**
	 * Get the encryption certificate.
	 * @return the encryption certificate
	 * @throws AXSecurityException
	 */
	public Cert getEncryptionCertificate() throws AXSecurityException {
		if (encryptionCertChain == null)
			throw new AXSecurityException("no certificate suitable for encryption is available");
		return encryptionCertChain[0];
	}

	/**
	 * Get the certificate chain for encryption.
	 * @return the certificate chain
	 * @throws AXSecurityException
	 */
	public Cert[] getEncryptionCertChain() throws AXSecurityException {
		if (encryptionCertChain == null) 
			throw new AXSecurityException("no certificate suitable for encryption is available");
		return encryptionCertChain;
	}


	/**
	 * If a key store is associated with this identity. The key
	 * store can be used to retrieve any of the identities available
	 * in the key store. This is here for backward compatibility.
	 * 
	 * @return the aliases of associated identity or encryption certificates
	 */

	public Enumeration<String> getAliases() throws AXSecurityException {
		if (keyStore == null) {
			throw new AXSecurityException("Null Key Store found!");
		}
		try {
			return keyStore.aliases();
		} catch (KeyStoreException e) {
			throw new AXSecurityException("Java Keystore Exception", e);
		}
	}

    /**
     *  If a key store is associated with this identity. Get the certificate chain associated with an alias
     *  This is here for backward compatibility.
     * @param alias alias to retrieve a certificate chain
     * @return the certificate chain associated with the given alias.
     * @throws AXSecurityException 
     */

    public Certificate[] getCertChain(String alias) throws AXSecurityException {
        if (keyStore == null) {
            // With no keystore, the alias is ignored and the signing chain is returned; that chain
            // is empty when the identity was never initialized.
            Cert[] certs = getSigningCertChain();
            Certificate[] chain = new Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                chain[i] = certs[i].getCertificate();
            }
            return chain;
        } else {
            try {
                return keyStore.getCertificateChain(alias);
            } catch (KeyStoreException e) {
                throw new AXSecurityException("Java Keystore Exception", e); //$NON-NLS-1$
            }
        }
    }

	/**
	 * If a key store is associated with this identity. Get the certificate and associated with an alias
	 * from the key store. This is here for backward compatibility.
	 * @param alias alias to retrieve a certificate
	 * @return the Java X509Certificate associated with the given label.
	 * @throws AXSecurityException 
	 */

	public java.security.cert.Certificate getCertificate(String alias) throws AXSecurityException {
		if (keyStore == null) {
			// With no keystore, the alias is ignored and the encryption leaf is returned.
			return getEncryptionCertificate().getCertificate();
		} else {
			try {
				return keyStore.getCertificate(alias);
			} catch (KeyStoreException e) {
				throw new AXSecurityException("Java Keystore Exception", e); //$NON-NLS-1$
			}
		}
	}


	public void finalize()
	throws Throwable {
		// Logs out of the Entrust session only when no other identity still holds a login record
		// for the same signing certificate. A missing record means this login was never counted,
		// so it logs out at once.
		if (user != null) {
			try {
				// Throws AXSecurityException when there is no signing chain; that exception is not
				// caught here, so it escapes finalize.
				Cert cert = getSigningCertificate();
				if (cert == null) {
					user.logout();
				} else {
					LoginRecord rec = loginRecords.get(new CertKey(cert.getCertificate()));
					if (rec == null) {
						user.logout();
					} else {
						rec.refCount--;
						if (rec.refCount == 0) {
							user.logout();
							loginRecords.remove(new CertKey(cert.getCertificate()));
						}
					}
				}
			} catch (UserNotLoggedInException e) {}
		}

		encryptionCertChain = null;
		signingCertChain = null;
		encryptionKey = null;
		signingKey = null;
		inputCertChain = null;

		// Clears the password array in place, and the caller passed that same array.
		TibcryptUtil.wipe(password);
		super.finalize();
	}
}
