/*
 * Loads a private-key identity from a JKS/JCEKS or PKCS12 stream, an Entrust profile stream, a
 * KeyStore, or a supplied key and chain, and splits it into a signing key with its chain and an
 * encryption key with its chain. Each init variant fills the four fields signingKey,
 * signingCertChain, encryptionKey and encryptionCertChain, and the getters hand them out or throw
 * when one is absent. An optional input chain, set by the four-argument stream init, is checked
 * against the leaf from the store and then replaces the stored chain. o00000(OutputStream, char[])
 * writes the identity back out as PKCS12. finalize logs out an Entrust user only once no other
 * instance shares its signing certificate, which is tracked in the static refCounts table.
 */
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
import com.tibco.security.impl.O0OO;
import com.tibco.security.impl.util.Debugger;
import com.tibco.security.util.TibcryptUtil;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class EntrustIdentity
    extends O0OO
    implements Identity
{
    /**
     * The array passed to init is kept as is. getPassword returns it, export compares it with the
     * new password, and finalize passes it to TibcryptUtil.wipe.
     */
    private char[] password;

    /**
     * Set only by the Entrust-profile branch of init; when non-null, export goes through the
     * user's credential writer and finalize may log the user out.
     */
    User user = null;

    /**
     * Sorted chain read through element 0 as the signing certificate; null when no certificate
     * qualified for signing.
     */
    Cert[] signingCertChain = null;

    Cert[] encryptionCertChain = null;

    PK signingKey = null;

    PK encryptionKey = null;
    
    /**
     * Holds the password for the Entrust login and password change; the PK-based init fills it as
     * well.
     */
    SecureStringBuffer passwordBuffer;

	// Input certificate chain that overrides the keystore cert chain
    private Cert[] inputCertChain = null;

    private String alias;

    private SecureStringBuffer secureBuffer;
    
    private final static boolean ENABLED = true;

    /**
     * Number of live instances logged in with the same signing certificate; a new entry starts at
     * 1 for the first such instance.
     */
    class RefCount
    {
        public RefCount()
        {
        }

        public int count = 1;
    }
    
  
    /**
     * Map key comparing certificates by their fingerprint bytes, so separate certificate objects
     * with equal fingerprints share one refCounts entry.
     */
    class CertKey 
    {
        final byte[] fingerprint;
        
        final int hash;
        
        public CertKey(final java.security.cert.X509Certificate cert)
        {
            // The cast requires the IAIK certificate class; any other
            // java.security.cert.X509Certificate throws ClassCastException here.
            fingerprint = ((X509Certificate)cert).getFingerprint();
            // The hash is computed once, the same way Arrays.hashCode does for bytes: for
            // fingerprint {1, 2}, res goes from 1 to 31*1+1=32, then to 31*32+2=994.
            int res = 1; 
            for (int i = 0; i < fingerprint.length; i++){
                res = 31 * res + fingerprint[i];
            }
            hash = res;            
        }
        
        /**
         * Equal only to another CertKey of the same length with the same byte at every position,
         * which keeps equals consistent with the hash above.
         */
        public boolean equals(final java.lang.Object o)
        {
            if (o instanceof CertKey) {
                CertKey that = (CertKey)o;
                if (that.fingerprint.length != fingerprint.length) {
                    return false;
                } 

                for(int i = 0; i < fingerprint.length; i++) {
                    if (fingerprint[i] != that.fingerprint[i]) {
                        return false;
                    }
                }
                
                return true;
            } 
            
            return false;
        }
        
        public int hashCode() 
        {
            return hash;
        }
    }
    
	/**
	 * Shared by every instance; entries are added in the Entrust branch of init and decremented or
	 * removed in finalize.
	 */
	static Hashtable<CertKey, RefCount> refCounts = new Hashtable<CertKey, RefCount>();

    /**
     * Puts a key and its chain into the signing slot, the encryption slot, both or neither,
     * depending on whether Ó00000 and o00000 accept the chain's first certificate. A later call
     * overwrites what an earlier call put in the same slot, so with several PKCS12 keys the last
     * match per slot stays.
     */
    void installChain(final Cert[] chain, final PK key)
        throws AXSecurityException
    {
        // With an input chain present, CertUtils.insertAndVerifyChain builds the result from
        // chain[0] and the input chain. Any exception it throws becomes an AXSecurityException
        // naming both subjects.
        if (inputCertChain != null) // verify the keystore chain against the input chain
        { 
            System.out.println("input cert chain");
            Debugger.printCertChain(inputCertChain); 
            System.out.println("cert chain from key store");
            Debugger.printCertChain(chain); 
            Cert[] newChain = null;
            try {
                newChain = CertUtils.insertAndVerifyChain(chain[0], inputCertChain);
            } catch (final Exception e) {
                // throw exception when cert chain verification fails
                throw new AXSecurityException("The certificate chain mismatch. The inputted chain for [" + 
                inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" +
                chain[0].getSubjectDN().toString() + "] or cert verification error", e);
            }
            
            // newChain is stored instead of chain, so the input chain replaces the keystore chain
            // in every slot that chain[0] qualifies for.
            if (Ó00000(chain[0])) {
                signingCertChain = newChain;
                signingKey = key;
            }
            
            if (o00000(chain[0])) {
                encryptionCertChain = newChain;
                encryptionKey = key;
            }
            
        } else {
        
            if (Ó00000(chain[0])) {
                signingKey = key;
                signingCertChain = chain;
            }

            if (o00000(chain[0])) {
                encryptionKey = key;
                encryptionCertChain = chain;
            } 
        }
    }

    // ---+ Public interfaces
    public void init(InputStream store, String format, final char[] password)
        throws AXSecurityException, IOException
    {
        // format and password are stored before parsing, so they stay set even when loading then
        // fails.
        this.format = format;
        this.password = password;
        KeyStore jstore;
        // The PKCS12 and profile branches read from this buffered stream, while the JKS/JCEKS
        // branch loads from store directly.
        final InputStream buffered = new BufferedInputStream(store);
        // JKS and JCEKS are matched case-sensitively, while PKCS12 and Entrust ignore case.
        if ("JKS".equals(format) || "JCEKS".equals(format)) {

            try {
                jstore = KeyStore.getInstance(format);
                jstore.load(store, password);
            } catch (final Exception e) {
                throw new AXSecurityException(e);
            }
            // The loaded KeyStore goes through the two-argument init, which passes a null alias
            // and applies any input chain.
            init(jstore, password);
        } else if (format.equalsIgnoreCase("PKCS12")) {

            try {
                // The whole PKCS12 structure is parsed and decrypted with the same password;
                // malformed data or a wrong password surfaces as a PKCS exception, which is
                // wrapped below.
                final PKCS12 pkcs12 = new PKCS12(buffered);

                pkcs12.decrypt(password);

                final AuthenticatedSafe[] safes = pkcs12.getAuthenticatedSafes();

                // keyMap and certMap pair keys with certificates through their local key ID bytes,
                // turned into Strings; authCert collects every certificate for chain building.
                final HashMap<String, PK> keyMap = new HashMap<String, PK>();
                final HashMap<String, Cert> certMap = new HashMap<String, Cert>();

                final TrustedCerts authCert = TrustedCertsFactory.createTrustedCerts(new Cert[0]);

                // Every shrouded key is added to this list, with or without an ID; its size
                // decides which pairing strategy runs below.
                final List<PK> lsit = new ArrayList<PK>();

                PrivateKey last = null;
                for (int i = 0; i < safes.length; i++) {
                    final SafeBag[] safeBags = safes[i].getSafeBags();

                    for (int j = 0; j < safeBags.length; j++) {
                        // Only PKCS8ShroudedKeyBag entries are read, cast to KeyBag to reach the
                        // local key ID and the private key.
                        if (safeBags[j] instanceof PKCS8ShroudedKeyBag) {

                            final KeyBag keyBag = (KeyBag) safeBags[j];
                            final byte[] id = keyBag.getLocalKeyID();
                            // A key without a local key ID is kept in last; when several keys have
                            // none, only the final one is remembered.
                            if (id != null) {
                                keyMap.put(new String(id), PKFactory.createPK(keyBag.getPrivateKey()));
                            } else
                                last = keyBag.getPrivateKey();
                            lsit.add(PKFactory.createPK(keyBag.getPrivateKey()));
                        }
                    }
                }

                final CertificateBag[] certificateBag = pkcs12.getCertificateBags();

                for (int i = 0; i < certificateBag.length; i++) {
                    final CertificateBag bag = certificateBag[i];
                    byte[] id = bag.getLocalKeyID();
                    Cert newcert = CertFactory.createCert(bag.getCertificate());

                    if (id != null) {
                        certMap.put(new String(id), newcert);
                    }
                    // Certificates without an ID still join authCert, so they can complete the
                    // chains of other certificates.
                    authCert.addCertificate(newcert);
                }

                // When there is no shrouded key, the plain key bag is tried as the only key.
                if (lsit.size() == 0) {
                    KeyBag bag = pkcs12.getKeyBag();
                    if (bag != null) {
                        lsit.add(PKFactory.createPK(bag.getPrivateKey()));
                    }
                }

                // With exactly one key, all certificates in the file are sorted into one chain and
                // installed with that key, and no ID matching happens. For example, a file holding
                // one key, its leaf and two CA certificates yields a sorted three-certificate
                // chain.
                if (lsit.size() == 1) {
                    installChain(CertUtils.sortCerts(authCert.getCertificateList()), lsit.get(0));
                    return;
                }

                {
                    // Otherwise each certificate that has a local key ID gets a chain completed
                    // from authCert and is installed with the keyMap entry that has the same ID.
                    for (final String id : certMap.keySet()) {
                        final Cert eCert = certMap.get(id);
                        Cert[] chain = CertUtils.completeChain(eCert, authCert, true);
                        installChain(chain, keyMap.get(id));
                    }
                }

                // A key without an ID is paired with the first certificate whose
                // getBasicConstraints() is 0 and which is not already the signing or encryption
                // leaf. The method returns after that first pairing.
                if (last != null) {
                    Iterator<Cert> certs = authCert.getCertificates(null);
                    while (certs.hasNext()) {
                        Cert tCert = certs.next();
                        if (((X509Certificate) tCert.getContents()).getBasicConstraints() == 0) {
                            if (encryptionCertChain != null) {
                                if (encryptionCertChain[0].equals(tCert)) {
                                    continue;
                                }
                            }
                            if (signingCertChain != null) {
                                if (signingCertChain[0].equals(tCert)) {
                                    continue;
                                }
                            }

                            Cert[] chain = CertUtils.completeChain(tCert, authCert, true);
                            installChain(chain, PKFactory.createPK(last));
                            return;
                        }
                    }
                }
            } catch (final PKCSParsingException e) {
                throw new AXSecurityException(e);
            } catch (final PKCSException e) {
                throw new AXSecurityException(e);
            }
        } else if (format.equalsIgnoreCase("Entrust")) {
            // In the profile branch the user logs in from the stream, and the certificates and
            // keys are then read from the logged-in User.
            final StreamProfileReader reader = new StreamProfileReader(buffered);

            StringBuffer pwd = new StringBuffer();
            pwd.append(password);
            this.passwordBuffer = new SecureStringBuffer(pwd);

            try {
                user = new User();
                user.login(reader, this.passwordBuffer);

                final X509Certificate[] chain = user.getCaCertificateChain();
                final X509Certificate signing = user.getVerificationCertificate();
                if (signing != null) {
                    // Holds the CA chain plus the verification certificate, so it is one slot
                    // longer than the CA chain; it is then passed through CertUtils.sortCerts, and
                    // the getters read element 0.
                    final Cert[] fullChain = new Cert[chain.length + 1];
                    for (int i = 0; i < chain.length; i++) {
                        fullChain[i] = new CertImpl(chain[i]);
                    }
                    fullChain[chain.length] = new CertImpl(signing);

                    signingCertChain = CertUtils.sortCerts(fullChain);

                    // Counts this instance against the signing certificate's fingerprint. A second
                    // instance with the same certificate raises the count to 2, so finalize on
                    // only one of them does not log out.
                    final RefCount count = refCounts.get(new CertKey(signing));
                    if (count != null) {
                        count.count++;
                    } else {
                        refCounts.put(new CertKey(signing), new RefCount());
                    }
                }

                final X509Certificate encryption = user.getEncryptionCertificate();
                if (encryption != null) {
                    // Built the same way for the encryption certificate, but this one is not
                    // counted in refCounts.
                    final Cert[] fullChain = new Cert[chain.length + 1];
                    for (int i = 0; i < chain.length; i++) {
                        fullChain[i] = new CertImpl(chain[i]);
                    }
                    fullChain[chain.length] = new CertImpl(encryption);

                    encryptionCertChain = CertUtils.sortCerts(fullChain);
                }

                // Both keys are taken from the user whether or not the matching certificates were
                // found.
                signingKey = PKFactory.createPK(user.getSigningKey());
                encryptionKey = PKFactory.createPK(user.getDecryptionKey());

            } catch (final UserException e) {
                throw new AXSecurityException(e);
            } catch (final GeneralSecurityException e) {
                throw new AXSecurityException(e);
            }

        } else
            throw new AXSecurityException("unsupported format: " + format);
    }

	/*
	 * Initialization with keystore and certificate chain.
	 */
    
    /*
     * The input certificate chain must verify the first certificate in
     * the keystore's primary certificate chain; it then replaces the
     * key store's primary certificate chain. A failed verification
     * raises an exception.
     */
	public void init(InputStream store, String format, final char[] password, Cert[] certChain)
	throws AXSecurityException, IOException
	{
	    if (certChain == null) {
	       throw new AXSecurityException("null cert chain array found.");
	    }
        // The input chain is sorted and stored before loading, so installChain and the KeyStore
        // init see it during the nested init call.
        this.inputCertChain = CertUtils.sortCerts(certChain);
        this.init(store, format, password);
    }

    public void init(final KeyStore jstore, final char[] password) 
        throws AXSecurityException
    {
    	this.init(jstore, password, null);
    }
    
    public void init(final KeyStore jstore, final char[] password, final String pAlias)
    throws AXSecurityException
    {
        // format is cleared because the identity now comes from a KeyStore rather than from a
        // stream.
        this.format = null;
        this.password = password;
        StringBuffer pwd = new StringBuffer();
        pwd.append(password);
        this.alias = pAlias;

        // o00000 reads jstore using the password and pAlias, and four fields of its result are
        // copied into the identity's chains and keys.
        final _o o = o00000(jstore, password, pAlias);

        this.signingCertChain = o.Ô00000;
        this.signingKey = o.Ò00000;
        this.encryptionCertChain = o.Ó00000;
        this.encryptionKey = o.class__2;

        // Each chain that is present is checked separately against the input chain; a failure on
        // the signing chain throws before the encryption chain is examined.
        if (inputCertChain != null) {
           Cert[] newChain = null;
           if (this.signingCertChain != null) {
               try {
                    newChain = CertUtils.insertAndVerifyChain(o.Ô00000[0], inputCertChain);
                    this.signingCertChain = newChain;
               } catch (final Exception e) {
                   // throw exception when cert chain verification fails
                   throw new AXSecurityException("The signing certificate chain mismatch. The inputted chain for [" + 
                   inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" +
                   o.Ô00000[0].getSubjectDN().toString() + "] or cert verification error", e);
               }
           }
           if (this.encryptionCertChain != null) {
               try {
                    newChain = CertUtils.insertAndVerifyChain(o.Ó00000[0], inputCertChain);
                    this.encryptionCertChain = newChain;
               } catch (final Exception e) {
                   // throw exception when cert chain verification fails
                   throw new AXSecurityException("The encryption certificate chain mismatch. The inputted chain for [" + 
                   inputCertChain[0].getSubjectDN().toString() + "] is not for the private key of [" +
                   o.Ó00000[0].getSubjectDN().toString() + "] or cert verification error", e);
               }
           }
        }
    }

    /**
     * Installs a ready key. With a null chain the key fills both slots and both chains stay null;
     * otherwise the first certificate of the sorted chain picks the slots through Ó00000 and
     * o00000, as in installChain.
     */
    public void init(final PK key, final char[] password, Cert[] chain, final String pFormat)
        throws AXSecurityException
    {
        // Both chains are cleared first, so a slot that the new chain does not qualify for ends up
        // with no chain.
        encryptionCertChain = null;
        signingCertChain = null;

        if(chain != null) {
           chain = CertUtils.sortCerts(chain);
        }

        if(chain == null || Ó00000(chain[0])) {
            signingCertChain = chain;
            signingKey = key;
        }
        if(chain == null || o00000(chain[0])) {
            encryptionCertChain = chain;
            encryptionKey = key;
        }

        this.password = password;

        StringBuffer pwd = new StringBuffer();
        pwd.append(password);
        passwordBuffer = new SecureStringBuffer(pwd);
    }

    /**
     * Writes the identity as PKCS12 to store, protected with newPwd. An Entrust user is written
     * through the toolkit's credential writer; otherwise the in-memory chains and keys are packed
     * into bags.
     */
    public void o00000(OutputStream store, char[] newPwd)
        throws IOException, AXSecurityException
    {
        try {
            if (this.user != null) {
                PKCS12Writer writer =
                    new PKCS12Writer(new BufferedOutputStream(store),
                                     2, 2000);
                StringBuffer pwd = new StringBuffer();
                pwd.append(newPwd);
                SecureStringBuffer newBuffer = new SecureStringBuffer(pwd);
                // Copies the current password text before any change, so passwordBuffer can be
                // reset to it at the end.
                StringBuffer oldPwd = new StringBuffer(this.passwordBuffer.getStringBuffer()); 

                // While the password changes, the user's writer points at an in-memory stream, so
                // the change itself is not written to store; only the later write() targets store.
                ByteArrayOutputStream pout = new ByteArrayOutputStream();
                PKCS12Writer pwriter =
                    new PKCS12Writer(pout, 2,
                                     2000);
                user.setCredentialWriter(pwriter);

                // The password change runs only when newPwd differs, element by element, from the
                // password given to init.
                if (!Arrays.equals(password, newPwd)) {
                    user.changePassword(this.passwordBuffer, newBuffer);
                }
                user.setCredentialWriter(writer);

                user.write();

                // passwordBuffer is reset to the text copied before the change.
                this.passwordBuffer = new SecureStringBuffer(oldPwd); 
            } else {
                final List<CertificateBag> certBags =
                    new ArrayList<CertificateBag>();
                final List<KeyBag> keyBags = new ArrayList<KeyBag>();
                // Local ID {0,0,0,1} ties the signing leaf to the signing key, and {0,0,0,2} later
                // does the same for encryption. The PKCS12 branch of init reads this pairing back
                // through keyMap and certMap.
                byte[] localID = new byte[]{ 0, 0, 0, 1 };
                if (signingCertChain != null) {
                    for (int i = 0; i < signingCertChain.length; i++) {
                        certBags.add(new CertificateBag(
                                         (X509Certificate) signingCertChain[i].
                                         getContents(), null,
                                         (i == 0 ? localID : null)));
                    }
                    keyBags.add(
                        new KeyBag(signingKey.getPrivateKey(), null, localID));
                }
                
                localID = new byte[]{ 0, 0, 0, 2 };
                // The encryption pair is skipped when it is the very same chain array as the
                // signing one, which installChain and the PK init produce when one key fills both
                // slots; the file then holds a single key.
                if (encryptionCertChain != null && encryptionCertChain != signingCertChain) {
                    for (int i = 0; i < encryptionCertChain.length; i++) {
                        certBags.add(new CertificateBag(
                                         (X509Certificate) encryptionCertChain[i].
                                         getContents(), null,
                                         (i == 0 ? localID : null)));
                    }
                    keyBags.add(
                        new KeyBag(encryptionKey.getPrivateKey(), null, localID));
                }

                try {
                    PKCS12 pfx =
                        new PKCS12(keyBags.toArray(new KeyBag[keyBags.size()]),
                                   certBags.toArray(new CertificateBag[
                                       certBags.size()]), 2000);

                    // The bags are encrypted with newPwd; the password given to init plays no part
                    // on this branch.
                    pfx.encrypt(newPwd);

                    pfx.writeTo(store);
                } catch (final PKCSException e) {
                    throw new AXSecurityException(e);
                }
            }

        } catch (UserFatalException e) {
            throw new AXSecurityException(e);
        } catch (UserNotLoggedInException e) {
            throw new AXSecurityException(e);
        } catch (UserBadPasswordException e) {
            throw new AXSecurityException(e);
        }
    }

    public char[] getPassword()
    {
        return this.password;
    }

    public void dispose()
    {
    }

    /**
     * Returns the encryption key's contents when that key is RSA, and the signing key's contents
     * otherwise. Any exception, including one from a null signingKey, yields null.
     */
    public java.lang.Object getSSLIdentity()
    {
        try {
            if (encryptionKey != null &&
                encryptionKey.getPrivateKey().getAlgorithm().toUpperCase().
                equals("RSA")) {
                return encryptionKey.getContents();
            }
            return signingKey.getContents();
        }
        catch (final Exception e) {
            return null;
        }
    }

    /**
     * Any exception, such as one from a null signingKey, yields null instead of propagating.
     */
    public java.lang.Object getSSLSigningIdentity()
    {
        try {
            return signingKey.getContents();
        }
        catch (final Exception e) {
            return null;
        }
    }

    /**
     * Each getter throws instead of returning null when its part is absent, for example the
     * signing getters after an init whose chain Ó00000 rejected.
     */
    public PK getSigningKey()
        throws AXSecurityException
    {
        if (signingKey == null) {
            throw new AXSecurityException(
                "no signing key is available");
        }
        return signingKey;
    }

    public PK getEncryptionKey()
        throws AXSecurityException
    {
        if (encryptionKey == null) {
            throw new AXSecurityException(
                "no encryption key is available");
        }
        return encryptionKey;
    }

    public Cert[] getSigningCertChain()
        throws AXSecurityException
    {
        if (signingCertChain == null) {
            throw new AXSecurityException(
                "no certificate suitable for signing is available");
        }
        return signingCertChain;
    }

    public Cert getSigningCertificate()
        throws AXSecurityException
    {
        if (signingCertChain == null) {
            throw new AXSecurityException(
                "no certificate suitable for signing is available");
        }
        // Element 0 of the sorted chain serves as the signing certificate.
        return signingCertChain[0];
    }

    public Cert getEncryptionCertificate()
        throws AXSecurityException
    {
        if (encryptionCertChain == null) {
            throw new AXSecurityException(
                "no certificate suitable for encryption is available");
        }
        return encryptionCertChain[0];
    }

    public Cert[] getEncryptionCertChain()
        throws AXSecurityException
    {
        if (encryptionCertChain == null) {
            throw new AXSecurityException(
                "no certificate suitable for encryption is available");
        }
        return encryptionCertChain;
    }

    public Enumeration<String> getAliases()
    throws AXSecurityException 
    {
        // jstore must be set; otherwise the call throws rather than returning an empty
        // enumeration.
        if (this.jstore == null) {
            throw new AXSecurityException("Null Key Store found!");
        }
            try {
                return jstore.aliases();
            } catch (KeyStoreException e) {
                throw new AXSecurityException("Java Keystore Exception",e);
            }
        
    }
    

    public Certificate[] getCertChain(final String alias) 
    throws AXSecurityException 
    {
        if (this.jstore == null) {
            throw new AXSecurityException("Null Key Store found!");
        }
        try {
            return jstore.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new AXSecurityException("Java Keystore Exception",e);
        }
    }
    
    public Certificate getCertificate(final String alias) 
    throws AXSecurityException
    {
       if(this.jstore == null)
       {
          try 
          {
             Cert cert = getEncryptionCertificate();
             Certificate leafcert = cert.getCertificate();
             
          }
          catch(AXSecurityException ae)
          {
          }
       }
       
       try
       {
          return jstore.getCertificate(alias);
       }
       catch (KeyStoreException e)
       {
          throw new AXSecurityException("Java Keystore Exception",e);
       }
    }
    
    /**
     * For an Entrust user, finalize decrements the refCounts entry for the signing certificate and
     * logs out when the count reaches 0 or when no entry exists; a not-logged-in error is ignored.
     * It then drops all keys and chains and passes the password array to TibcryptUtil.wipe.
     */
    public void finalize()
        throws Throwable
    {
        if (this.user != null) {
            try {
                Cert key = getSigningCertificate();
                if (key == null) {
                    this.user.logout();
                } else {
                    RefCount count = refCounts.get(new CertKey(key.getCertificate()));

                    if (count == null) {
                        this.user.logout();
                    } else {
                        // With two instances holding count 2, the first finalize leaves 1 and
                        // keeps the session; the second reaches 0, logs out and removes the entry.
                        if (--count.count == 0) {
                            this.user.logout();
                            refCounts.remove(new CertKey(key.getCertificate()));
                        }
                    }
                }
            } catch (UserNotLoggedInException e) {
                ;
            }
        }
        encryptionCertChain = null;
        signingCertChain = null;
        encryptionKey = null;
        signingKey = null;
		inputCertChain = null;
        // This is the same array init received and getPassword returned, since no copy is made.
        TibcryptUtil.wipe(password);
        super.finalize();
    }
}
