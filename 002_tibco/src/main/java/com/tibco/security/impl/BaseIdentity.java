/*
 * Builds the shared behaviour of an identity backed by a java.security.KeyStore. loadKeyMaterial
 * walks the key entries and places each entry's chain into a signing slot, an encryption slot or
 * both, judged by the key usage of its end certificate, then returns the result as KeyMaterial.
 * hasUsage is the one test behind both slots: it reads the key usage bits and falls back to
 * extended key usage. export writes the identity's certificates in one of several numbered
 * formats, fetching chains through the Identity getters that subclasses supply and handing the key
 * store format to the abstract writeKeyStore.
 */
package com.tibco.security.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIdentity implements Identity
{
    protected static final Logger       LOG                   = LoggerFactory
                                                                      .getLogger(BaseIdentity.class
                                                                              .getName());

    /**
     * Indices into the boolean array from X509Certificate.getKeyUsage, which follows the X.509
     * KeyUsage bit order; only DIGITAL_SIGNATURE, KEY_ENCIPHERMENT and DATA_ENCIPHERMENT are read
     * in this class.
     */
    protected static final int          DIGITAL_SIGNATURE     = 0;

    protected static final int          NON_REPUDIATION       = 1;

    protected static final int          KEY_ENCIPHERMENT      = 2;

    protected static final int          DATA_ENCIPHERMENT     = 3;

    protected static final int          KEY_AGREEMENT         = 4;

    protected static final int          KEY_CERT_SIGN         = 5;

    protected static final int          CRL_SIGN              = 6;

    protected static final int          ENCIPHER_ONLY         = 7;

    protected static final int          DECIPHER_ONLY         = 8;

    /**
     * Value returned by getType; the key store subclass resets it to null at the start of each
     * init.
     */
    protected String                    type                  = null;

    /**
     * Holds the result of loadKeyMaterial; either key or chain may be null when no entry matched
     * that usage. The class is an inner class, so it can only be created through an enclosing
     * identity instance.
     */
    public class KeyMaterial
    {
        public Cert[] signingCerts;

        public Cert[] encryptionCerts;

        public PK     signingKey;

        public PK     encryptionKey;

        protected KeyMaterial()
        {
            // Not allowed instantiation
        }
    }

    protected KeyStore    loadedStore       = null;

    /**
     * Returns null for a null store and throws when no entry yields either key. A null alias scans
     * every alias in the store's order; otherwise only the given alias is read. A later matching
     * entry replaces an earlier one in the same slot, so the last match wins. One entry fills both
     * slots when its end certificate passes both usage tests.
     */
    protected KeyMaterial loadKeyMaterial(final KeyStore jkeyStore,
            final char[] passphrase, final String alias)
                    throws AXSecurityException
    {
        if (jkeyStore == null)
        {
            return null;
        }
        // Assigned before any key is found, so the store stays recorded even when this method
        // later throws.
        loadedStore = jkeyStore;
        KeyMaterial result = new KeyMaterial();

        PrivateKey enc_key = null;
        PrivateKey sig_key = null;
        X509Certificate[] sig_certs = null;
        X509Certificate[] enc_certs = null;
        try
        {
            ArrayList enc_cert_list = new ArrayList();
            ArrayList sig_cert_list = new ArrayList();

            // enumerationOf lets a single requested alias run through the same loop as the full
            // alias list.
            for (Enumeration enum_alias = alias == null? jkeyStore
                    .aliases() : enumerationOf(alias); enum_alias
                            .hasMoreElements();)
            {
                String keyAlias = (String) enum_alias.nextElement();
                // Entries that only hold a certificate, with no key, can't supply a private key
                // and are skipped.
                if (!jkeyStore.isKeyEntry(keyAlias))
                {
                    continue;
                }
                // A wrong passphrase or a key that isn't a PrivateKey fails here, and the catch
                // below rethrows the failure as AXSecurityException.
                PrivateKey key =  (PrivateKey)jkeyStore.getKey(keyAlias, passphrase);
                Certificate[] chain = jkeyStore.getCertificateChain(keyAlias);
                if (chain == null)
                {
                    continue;
                }
                else
                {/* By the spec of keystore API, in the chain, index 0 is the certificate of the entity 
                    represented by the private key, and the next ones are in the issuing chain; 
                    we dont make any assumption about the order of the chain though, the 
                    chain is taken in the order the keystore returns it.
                     */
                    if (isSigningCert(CertFactory.createCert((X509Certificate) chain[0])))
                    {
                        sig_key = key;
                        // The list is cleared before copying, so the slot holds exactly one chain,
                        // the latest match, never a mix of chains.
                        sig_cert_list.clear();
                        for (int i = 0; i < chain.length; i++)
                            sig_cert_list.add(chain[i]);
                    }
                    if (isEncryptionCert(CertFactory.createCert((X509Certificate) chain[0])))
                    {
                        enc_key = key;
                        enc_cert_list.clear();
                        for (int i = 0; i < chain.length; i++)
                            enc_cert_list.add(chain[i]);
                    }
                }
            }// end for alias enum
            // So we have two list now, encryption and signing,
            // first check if we have chains for signing and encryption
            // (they may be same)
            sig_certs = sig_cert_list.isEmpty()? null
                    : (X509Certificate[]) sig_cert_list
                            .toArray(new X509Certificate[sig_cert_list
                                    .size()]);
            // The two chains share one array only when both lists exist and start with an equal
            // certificate. Example: one entry whose usage has digitalSignature and keyEncipherment
            // fills both lists with [S, CA]; S equals S, so enc_certs is sig_certs. Entries [S,
            // CA] and [E, CA] give two separate arrays.
            if (enc_cert_list.isEmpty()
                    || sig_certs == null
                    || !((Certificate) enc_cert_list.get(0))
                            .equals(sig_cert_list.get(0)))
            {
                enc_certs = enc_cert_list.isEmpty()? null
                        : (X509Certificate[]) enc_cert_list
                                .toArray(new X509Certificate[enc_cert_list
                                        .size()]);
                // encryption chain empty or differs from signing chain
            }
            else
            {
                enc_certs = sig_certs;
                // encryption chain is same as signing chain, so use the sig chain
            }
        }
        catch (Exception e)
        {
            // Covers keystore, key recovery, cast and usage-check failures from anywhere in the
            // scan.
            throw new AXSecurityException(e);
        }
        result.signingCerts = sig_certs == null? null
                : CertUtils.convertCertificateList(sig_certs);
        result.encryptionCerts = enc_certs == null? null
                : CertUtils.convertCertificateList(enc_certs);
        result.signingKey = sig_key == null? null
                : PKFactory.createPK(sig_key);
        result.encryptionKey = enc_key == null? null
                : PKFactory.createPK(enc_key);
        // hasUsage accepts a certificate with no key usage extension, so this is reached only when
        // no key entry had a chain, or every chain found forbids both usages.
        if (enc_key == null && sig_key == null)
        {
            LOG.info("No keys found in keystore"
                    + (alias == null? "" : " for '" + alias + "'"));
            throw new AXSecurityException("No keys found in keystore"
                    + (alias == null? "" : " for '" + alias + "'"));
        }
        return result;
    }

    /**
     * Same test as isSigningCertificate: only the digital signature bit, via hasUsage.
     */
    protected boolean isSigningCert(final Cert cert)
            throws AXSecurityException
    {
        return hasUsage(cert, DIGITAL_SIGNATURE);
    }

    /**
     * Wraps one value as an Enumeration that yields it exactly once; a second nextElement throws
     * NoSuchElementException, as the Enumeration contract requires.
     */
    private static <T> Enumeration<T> enumerationOf(final T value)
    {
        return new Enumeration<T>()
        {
            boolean returned = false;

            @Override
            public boolean hasMoreElements()
            {
                return !returned;
            }

            @Override
            public T nextElement()
            {
                if (returned)
                {
                    throw new NoSuchElementException();
                }
                returned = true;
                return value;
            }
        };
    }

    /**
     * Either encipherment bit is enough. Example: a certificate with only keyEncipherment set
     * passes here but fails the signing test unless its extended key usage rescues it.
     */
    protected boolean isEncryptionCert(final Cert cert)
            throws AXSecurityException
    {
        return (hasUsage(cert, DATA_ENCIPHERMENT) ||

        hasUsage(cert, KEY_ENCIPHERMENT));
    }

    protected boolean isSigningCertificate(final Cert cert)
            throws AXSecurityException
    {
        return hasUsage(cert, DIGITAL_SIGNATURE);
    }

    /**
     * Decides in three steps. A missing key usage extension allows every usage. A set bit allows
     * that usage. Otherwise the certificate still passes if its extended key usage lists TLS
     * server or client authentication. Example: a certificate whose key usage holds only
     * nonRepudiation but whose extended key usage lists client authentication passes the
     * DIGITAL_SIGNATURE test.
     */
    protected boolean hasUsage(final Cert cert, final int usageBit)
            throws AXSecurityException
    {
        final boolean[] keyUse = cert.getCertificate().getKeyUsage();
        // If key usage extension not present, return true
        if (keyUse == null)
            return true;

        if (keyUse[usageBit] == false)
        {
            // If key uage not set, check for extended key usage
            // In some cases, we have cert with only extended key usage,
            // but key usage ids non-repudiation
            try
            {
                // getExtendedKeyUsage returns null when the extension is absent, and then the
                // unset bit decides the result.
                final Collection extendedCP = cert.getCertificate().getExtendedKeyUsage();
                if (extendedCP == null)
                    return false;

                if (extendedCP.contains("1.3.6.1.5.5.7.3.1") ||// Server authentication
                        extendedCP.contains("1.3.6.1.5.5.7.3.2"))// Client auhentication
                    return true;
                else
                    return false;
            }
            catch (CertificateParsingException e)
            {
                // An extended key usage extension that can't be parsed is treated as allowing the
                // usage.
                return true;
            }
        }
        else
            return true;
    }

    /**
     * Collects the stream form of export in memory and returns its bytes.
     */
    @Override
    public byte[] export(final int format, final char[] passphrase)
            throws AXSecurityException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        export(baos, format, passphrase);
        return baos.toByteArray();
    }

    /**
     * Builds the single list for the merged PKCS7 export. The encryption chain goes in first in
     * its own order, then the signing end certificate is inserted at index 0, then the remaining
     * signing certificates are appended unless equal to one already listed. Example: enc [E, CA]
     * and sig [S, CA] give [S, E, CA].
     */
    X509Certificate[] mergeChains(final Cert[] sigChain,
            final Cert[] encChain) throws Exception
    {
        ArrayList certList = new ArrayList();
        if (encChain != null)
        {
            for (int i = 0; i < encChain.length; i++)
            {
                certList.add(encChain[i].getCertificate());
            }
        }
        // Reference comparison: when both getters return the same array, only the encryption pass
        // runs, so no certificate appears twice.
        if (sigChain != null && sigChain != encChain)
        {
            certList.add(0, sigChain[0].getCertificate());
            for (int i = 1; i < sigChain.length; i++)
            {
                X509Certificate sc = sigChain[i].getCertificate();
                boolean add = true;
                for (Iterator it = certList.iterator(); it.hasNext();)
                {
                    X509Certificate ec = (X509Certificate) it.next();
                    if (ec.equals(sc))
                    {
                        add = false;
                        break;
                    }
                }
                if (add)
                {
                    certList.add(sigChain[i].getCertificate());
                }
            }
        }
        return (X509Certificate[]) certList
                .toArray(new X509Certificate[certList.size()]);
    }

    /**
     * A chain getter that throws is ignored, so an identity holding only one usage still exports.
     * Format 1 writes the DER of one end certificate. Format 2 writes PEM of each distinct end
     * certificate. Format 3 writes PKCS7 of the end certificates, format 4 PKCS7 of the merged
     * chains, and formats 5 and 6 the whole store. Any failure, including an unknown format, is
     * rethrown wrapped in a new AXSecurityException.
     */
    @Override
    public void export(final OutputStream out, final int format,
            final char[] passphrase) throws AXSecurityException
    {
        Cert sigChain[] = null;
        Cert encChain[] = null;
        X509Certificate cert = null;
        try
        {
            encChain = getEncryptionCertChain();
        }
        catch (AXSecurityException e)
        { // tolerable;
        }
        try
        {
            sigChain = getSigningCertChain();
        }
        catch (AXSecurityException e)
        { // tolerable
        }
        // For the single DER output the signing end certificate is preferred over the encryption
        // one.
        if (sigChain != null)// can't be both null, at least one should give
                                // exception
            cert = sigChain[0].getCertificate();
        else
            cert = encChain[0].getCertificate();

        byte[] buffer = null;
        try
        {
            switch (format)
            {
                case 1: // DER
                    buffer = cert.getEncoded();
                    out.write(buffer, 0, buffer.length);
                    break;
                case 2: // PEM
                    if (sigChain != null)
                    {
                        buffer = ooOO.getInstance().derToPem(
                                sigChain[0].getEncoded(),
                                "-----BEGIN CERTIFICATE-----",
                                "-----END CERTIFICATE-----");
                        out.write(buffer, 0, buffer.length);
                    }
                    // Skips the encryption end certificate when it is the same array as the
                    // signing chain, so a shared chain is written once.
                    if (encChain != null && sigChain != encChain)
                    {
                        buffer = ooOO.getInstance().derToPem(
                                encChain[0].getEncoded(),
                                "-----BEGIN CERTIFICATE-----",
                                "-----END CERTIFICATE-----");
                        out.write(buffer, 0, buffer.length);
                    }
                    break;
                case 3: // PKCS7 of the end certificates
                    ArrayList certList = new ArrayList();
                    if (sigChain != null)
                        certList.add(sigChain[0].getCertificate());
                    // Same reference check as the PEM case, keeping a shared end certificate out
                    // of the list twice.
                    if (encChain != null && encChain != sigChain)
                        certList.add(encChain[0].getCertificate());
                    TrustedCertsFactory
                            .createTrustedCerts(
                                    (X509Certificate[]) certList
                                            .toArray(new X509Certificate[certList
                                                    .size()]))
                            .write(out, "PKCS7");
                    break;
                case 4: // PKCS7 of the merged chains
                    TrustedCertsFactory.createTrustedCerts(
                            mergeChains(sigChain, encChain)).write(out,
                                    "PKCS7");
                    break;
                case 5: // key store
                case 6:
                    writeKeyStore(out, passphrase);
                    break;
                default:
                    throw new AXSecurityException(
                            "invalid export format: " + format);
            }
        }
        catch (Exception e)
        {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Implemented by subclasses to write the whole store for export formats 5 and 6.
     */
    abstract protected void writeKeyStore(OutputStream out,
            char[] passphrase) throws IOException, AXSecurityException;

    @Override
    public  String getType()
    {
        return type;
    }

}// BaseIdentity
