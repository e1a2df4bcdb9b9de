/*
 * Registers a JSSE provider when the class loads and then acts as the j2se security vendor. The
 * static block loads the provider class named by a system property, or the built-in default, and
 * inserts it at position 1 of the JCA provider list. Each constructor call that does not throw
 * replaces the class-wide SecureRandom. The allocate methods hand out new implementation objects,
 * and only the encrypted byte array receives that shared random source. derToPem writes an
 * optional header, the encoded DER body and an optional footer into one byte array.
 */
package com.tibco.security.providers;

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
import com.tibco.security.impl.E;
import com.tibco.security.impl.j2se.A;
import com.tibco.security.impl.j2se.B;
import com.tibco.security.impl.j2se.C;
import com.tibco.security.impl.j2se.CSRImpl;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.impl.j2se.EncryptedByteArrayImpl;
import com.tibco.security.impl.j2se.O0OO;
import com.tibco.security.impl.j2se.ShroudedPKImpl;
import com.tibco.security.impl.j2se.TrustedCertsImpl;
import com.tibco.security.impl.ooOO;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

@SuppressWarnings("serial")
public class SecurityVendor_j2se extends ooOO {

    /**
     * Set once by the static initializer and read by getJCEProvider and getProvider, so both
     * report the instance that was inserted into the Security list.
     */
    static Provider jsseProvider;
    
    /**
     * Static, so all instances share one value and each successful constructor call overwrites it;
     * it stays null until a constructor runs.
     */
    static SecureRandom secureRandom = null;

    // System property naming the JSSE crypto provider class.
    public static final String JSSE_PROPERTY_STRING = "jsse.providerClass";

    static {
        // initialize JSSE crypto provider's implementation
        Class<?> providerClass;
        try {
            // When the property is unset the named default class is used. A missing class throws
            // from the static block, so the first use of this class fails with
            // ExceptionInInitializerError.
            providerClass = Class.forName(System.getProperty(JSSE_PROPERTY_STRING, "com.sun.net.ssl.internal.ssl.Provider"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("cannot find JSSE security provider: check CLASSPATH");
        }

        try {
            logger.info("Initializing JSSE's crypto provider {} in default mode", providerClass);
            // Needs an accessible no-arg constructor and a Provider subclass. Any failure here,
            // including a bad cast, ends up in the RuntimeException below.
            jsseProvider = (Provider) providerClass.newInstance();
            // Position 1 puts this provider ahead of the others for lookups that name no provider.
            Security.insertProviderAt(jsseProvider, 1);
        } catch (Exception e) {
            throw new RuntimeException("cannot initialize JSSE security provider: " + e.getMessage());
        }

    }

    public SecurityVendor_j2se() {
        this(null, false);
    }

    /**
     * 
     * @param secureRandom random source to use, or null to create a seeded SHA1PRNG
     * @param isFIPSMode must be false; FIPS mode is not supported
     */
    public SecurityVendor_j2se(SecureRandom secureRandom, boolean isFIPSMode) {
        // This check runs before any assignment, so a refused FIPS request leaves the shared
        // random source as it was.
        if (isFIPSMode) {
            throw new UnsupportedOperationException("FIPS mode");
        }
        if (secureRandom != null) {
            SecurityVendor_j2se.secureRandom = secureRandom;
        } else {
            try {
                SecurityVendor_j2se.secureRandom = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Missing SHA1PRNG Secure Random: " + e.getMessage());
            } catch (Exception e) {
                throw new RuntimeException("cannot initialize RNG: " + e.getMessage());
            }
            // Draws 16 seed bytes and feeds them back through setSeed before any output is taken
            // from the new generator.
            byte[] seed = SecurityVendor_j2se.secureRandom.generateSeed(16);
            SecurityVendor_j2se.secureRandom.setSeed(seed);
        }
    }

    @Override
    public String getJCEProvider(int jceCipher) {
        // Code 1 maps to the fixed name SunJCE, and every other value, including 0 and negatives,
        // maps to the inserted JSSE provider's name.
        if (jceCipher == 1)
            return "SunJCE";
        return jsseProvider.getName();
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public Identity allocateIdentity() throws AXSecurityException {
        return new O0OO();
    }

    @Override
    public Cert allocateCert() throws AXSecurityException {
        return new CertImpl();
    }

    @Override
    public PK allocatePK() throws AXSecurityException {
        return new A();
    }

    @Override
    public TrustedCerts allocateTrustedCerts() throws AXSecurityException {
        return new TrustedCertsImpl();
    }

    @Override
    public ShroudedPK allocateShroudedPK() throws AXSecurityException {
        return new ShroudedPKImpl();
    }

    @Override
    public CSR allocateCSR() throws AXSecurityException {
        return new CSRImpl();
    }

    @Override
    public X509Verifier getX509Verifier() throws AXSecurityException {
        return new C();
    }

    @Override
    public EncryptedByteArray allocateEncryptedByteArray() throws AXSecurityException {
        // Passes the shared generator as it is at call time; a later constructor call does not
        // change the reference already handed over.
        return new EncryptedByteArrayImpl(secureRandom);
    }

    @Override
    public EncryptedStringBuffer allocateEncryptedStringBuffer() throws AXSecurityException {
        return new B();
    }

    @Override
    public byte[] derToPem(byte[] der, String header, String footer) throws AXSecurityException {

        // Output order is header, L, body, L, footer, L. A null header or footer drops its L too,
        // so with both null only the body and one L are written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (header != null) {
                // getBytes with no argument uses the platform default charset.
                baos.write(header.getBytes());
                baos.write(L);
            }

            baos.write(E.o00000(der).getBytes());
            baos.write(L);

            if (footer != null) {
                baos.write(footer.getBytes());
                baos.write(L);
            }

        } catch (Exception ex) {
            // Any write or encoding failure is wrapped, so callers see only AXSecurityException.
            throw new AXSecurityException(ex);
        }

        return baos.toByteArray();
    }

    
    @Override
    public Provider getProvider() {
        return jsseProvider;
    }

    @Override
    public boolean isFIPSMode() {
        // Fixed at false, in line with the constructor, which throws on a FIPS request.
        return false;
    }

}
