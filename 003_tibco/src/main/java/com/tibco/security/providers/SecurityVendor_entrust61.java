/*
 * Installs or reuses the Entrust crypto provider and serves it as this security context's JCE
 * provider, along with Entrust-backed identities, certificates, keys, CSRs, verifiers and
 * encrypted buffers. The constructor does all provider setup. If a provider named Entrust is
 * already registered, it reuses it; otherwise it initializes the Entrust engine and registers its
 * providers. In either case it looks the provider up by name and takes a secure random generator
 * from it. Each factory method returns a new object per call, and derToPem turns DER bytes into
 * Base64 text between optional header and footer lines.
 */
package com.tibco.security.providers;

import com.entrust.toolkit.security.fips.SecurityEngine;
import com.entrust.toolkit.security.provider.Initializer;
import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TrustedCerts;
import com.tibco.security.X509Verifier;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.impl.entrust61.CSRImpl;
import com.tibco.security.impl.entrust61.CertImpl;
import com.tibco.security.impl.entrust61.EncryptedByteArrayImpl;
import com.tibco.security.impl.entrust61.EncryptedStringBufferImpl;
import com.tibco.security.impl.entrust61.EntrustCertVerifier;
import com.tibco.security.impl.entrust61.EntrustIdentity;
import com.tibco.security.impl.entrust61.PKImpl;
import com.tibco.security.impl.entrust61.ShroudedPKImpl;
import com.tibco.security.impl.entrust61.TrustedCertsImpl;
import com.tibco.security.smime.cms.JCESecurityProvider;

import iaik.cms.SecurityProvider;
import iaik.security.jsse.provider.IAIKJSSEProvider;
import iaik.utils.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;

/**
 * A security vendor using Entrust JSSE Toolkit.
 */

public class SecurityVendor_entrust61 extends SecurityContext {
    /**
     * Looked up by name after setup, so it is the registered instance whether this constructor
     * installed it or found it; construction fails rather than leave it null.
     */
    private final Provider entrustProvider;
    private final SecureRandom secureRandom;
    /**
     * Assigned only after every setup step has succeeded, and reported by isFIPSMode.
     */
    private final boolean fipsMode;

    /**
     * Non-FIPS mode, with the generator chosen from the Entrust provider.
     */
    public SecurityVendor_entrust61() {
        this(null, false);
    }

    public SecurityVendor_entrust61(SecureRandom sr, boolean fipsMode) {
        try {
            // Checked before any initialization so that a later context in the same JVM reuses the
            // registered provider instead of initializing the engine again.
            boolean alreadyInstalled = Security.getProvider("Entrust") != null;

            if (fipsMode) {
                // In FIPS mode, the already registered providers named Entrust are logged for
                // diagnosis.
                logger.debug("System already has these crypto providers:");
                for (Provider provider : Security.getProviders()) {
                    if (provider.getName().equals("Entrust")) {
                        logger.debug(provider.toString());
                    }
                }
                logger.debug("End of crypto providers");
            }

            if (alreadyInstalled) {
                if (fipsMode) {
                    // An already running engine is not switched here, so FIPS mode is refused when
                    // the existing engine reports it is not in FIPS mode.
                    if (!SecurityEngine.isInFIPSMode()) {
                        throw new IllegalStateException("Entrust is already installed and apparently not in FIPS mode");
                    }
                }

                logger.info("Entrust provider is already installed; won't insert anything.");
            } else {
                // When this system property is true, the Entrust providers are registered at the
                // end of the list and the JSSE providers below are not added.
                boolean insertLast = Boolean.getBoolean("com.tibco.security.EntrustLast");

                try {
                    logger.info("Initializing Entrust crypto provider in " + (fipsMode ? "" : "NON ") + "FIPS 140-2 mode; insert provider as " + (insertLast? "last" : "normal"));
                    SecurityEngine.initialize(fipsMode);
                } catch (SecurityException se) {
                    logger.error("Error while initializing: ", se);
                    // A failed FIPS initialization is reported as a policy problem when the JCE
                    // limits key lengths. getMaxAllowedKeyLength returns Integer.MAX_VALUE only
                    // when lengths are unlimited; in every other case the original exception is
                    // rethrown.
                    if (fipsMode) {
                        int maxKeySize = Cipher.getMaxAllowedKeyLength("*");

                        if (maxKeySize != Integer.MAX_VALUE) {
                            throw new SecurityException("Unlimited jurisdiction policy needed for FIPS mode.");
                        }
                    }
                    throw se;
                }
                Initializer.getInstance().setProviders(insertLast ? 4 : 1);
                // In normal order, the IAIK JSSE provider is added and the wrapper provider goes
                // to position 1, ahead of every other registered provider.
                if (!insertLast) {
                    IAIKJSSEProvider.addAsProvider();
                    Security.insertProviderAt(new TIBCOJSSEWrapperProvider(), 1);
                }

                // Sets the provider the IAIK CMS classes use; this runs only on first installation
                // and is not repeated when the provider was already present.
                SecurityProvider.setSecurityProvider(new JCESecurityProvider());
            }

            entrustProvider = Security.getProvider("Entrust");

            if (entrustProvider == null) {
                throw new SecurityException("Can't locate the Provider");
            }

            // A caller-supplied generator is used as given; the assert states that one is expected
            // only outside FIPS mode.
            if (sr != null) {
                secureRandom = sr;
                assert !fipsMode;
            } else {
                String rngAlgorithm;

                // FIPS mode, or a policy allowing 256-bit AES keys, selects the AES-256 X9.31
                // generator. For example, outside FIPS with a 128-bit AES limit, the DESede
                // variant is used instead.
                if ((fipsMode || Cipher.getMaxAllowedKeyLength("AES") >= 256)) {
                    rngAlgorithm = "X9_31usingAES256";
                } else {
                    rngAlgorithm = "X9_31usingDESede";
                }
                logger.debug("using " + rngAlgorithm);
                secureRandom = SecureRandom.getInstance(rngAlgorithm, entrustProvider);
            }
        } catch (NoSuchAlgorithmException e) {
            // Raised when the Entrust provider lacks the chosen generator algorithm; it is
            // rethrown unchecked.
            throw new SecurityException(e);
        }
        this.fipsMode = fipsMode;
    }

    @Override
    public String getJCEProvider(int kind) {
        // Kind 2 is routed to the IAIK provider by name; every other value gets the Entrust
        // provider's name.
        if (kind == 2)
            return "IAIK";
        else
            return entrustProvider.getName();
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public Identity allocateIdentity() throws AXSecurityException {
        return new EntrustIdentity();
    }

    @Override
    public Cert allocateCert() throws AXSecurityException {
        return new CertImpl();
    }

    @Override
    public PK allocatePK() throws AXSecurityException {
        return new PKImpl();
    }

    @Override
    public ShroudedPK allocateShroudedPK()
            throws AXSecurityException {
        return new ShroudedPKImpl();
    }

    @Override
    public TrustedCerts allocateTrustedCerts()
            throws AXSecurityException {
        return new TrustedCertsImpl();
    }

    @Override
    public X509Verifier getX509Verifier() throws AXSecurityException {
        return new EntrustCertVerifier();
    }

    @Override
    public CSR allocateCSR() throws AXSecurityException {
            return new CSRImpl();
    }

    @Override
    public EncryptedByteArray allocateEncryptedByteArray()
            throws AXSecurityException {
        return new EncryptedByteArrayImpl();
    }

    @Override
    public EncryptedStringBuffer allocateEncryptedStringBuffer()
            throws AXSecurityException {
        return new EncryptedStringBufferImpl();
    }


    @Override
    public byte[] derToPem(byte[] der, String header, String footer) throws AXSecurityException {
		// The header, the Base64 body and the footer are written in that order into one buffer,
		// each followed by L; a null header or footer is left out.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream(buf);
		try {
            if (header != null) {
                // getBytes uses the platform default charset.
                buf.write(header.getBytes());
                buf.write(L);
            }
            b64.write(der);
            // Closing b64 ends the encoded body before the separator that follows it is written to
            // buf.
            b64.close();
            buf.write(L);
            if (footer != null) {
                buf.write(footer.getBytes());
                buf.write(L);
            }
		} catch (IOException e) {
			throw new AXSecurityException(e);
		}
		return buf.toByteArray();
    }

    @Override
    public Provider getProvider() {
        return entrustProvider;
    }

    @Override
    public boolean isFIPSMode() {
        return fipsMode;
    }
}
