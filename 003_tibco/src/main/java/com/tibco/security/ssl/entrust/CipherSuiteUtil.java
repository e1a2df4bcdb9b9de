/*
 * Translates in both directions between the program's integer cipher codes and iaik CipherSuite
 * objects, and builds connection diagnostics from an open iaik SSLSocket. toCipherSuites maps
 * codes through a switch and, in FIPS mode, keeps only suites in fipsCipherSuites. toCode maps
 * back through the static suiteCodes table, which holds the same 21 pairs as that switch.
 * getSupportedNames converts SSLFactory_entrust6.supportedCipherSuites once, caches the sorted
 * algorithm names, and returns copies.
 */
package com.tibco.security.ssl.entrust;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.SSLInfo;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Session;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.slf4j.LoggerFactory;

public class CipherSuiteUtil {

    /**
     * The reverse of the switch in toCipherSuites: each suite maps to the code that the switch
     * turns back into it, for example TLS_RSA_WITH_AES_128_CBC_SHA and 20. Adding a suite means
     * updating both places.
     */
    static HashMap<CipherSuite,Integer> suiteCodes = new HashMap<CipherSuite,Integer>(22);

    static {
        suiteCodes.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5, 3);
        suiteCodes.put(CipherSuite.SSL_RSA_WITH_RC4_128_MD5, 4);
        suiteCodes.put(CipherSuite.SSL_RSA_WITH_RC4_128_SHA, 5);
        suiteCodes.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5, 6);
        suiteCodes.put(CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA, 7);
        suiteCodes.put(CipherSuite.SSL_RSA_WITH_DES_CBC_SHA, 8);
        suiteCodes.put(CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA, 9);
        suiteCodes.put(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, 20);
        suiteCodes.put(CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, 21);

        suiteCodes.put(CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, 102);
        suiteCodes.put(CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA, 212);
        suiteCodes.put(CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA, 101);
        suiteCodes.put(CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA, 211);
        suiteCodes.put(CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, 210);
        suiteCodes.put(CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, 100);
        suiteCodes.put(CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, 120);
        suiteCodes.put(CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA, 121);
        suiteCodes.put(CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, 220);
        suiteCodes.put(CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA, 221);

        suiteCodes.put(CipherSuite.SSL_RSA_WITH_NULL_MD5, 1);
        suiteCodes.put(CipherSuite.SSL_RSA_WITH_NULL_SHA, 2);
    }

    /**
     * Maps each code to its suite in input order and throws AXSecurityException at the first
     * unknown code. An empty array yields an empty array. Example: {20, 9} gives
     * [TLS_RSA_WITH_AES_128_CBC_SHA, SSL_RSA_WITH_3DES_EDE_CBC_SHA].
     */
    protected static CipherSuite[] toCipherSuites(int codes[]) throws AXSecurityException {
        CipherSuite suites[] = new CipherSuite[codes.length];

        for (int i = 0; i < codes.length; i++) {
            switch(codes[i]) {
                case 1:
                    suites[i] = CipherSuite.SSL_RSA_WITH_NULL_MD5;
                    break;

                case 2:
                    suites[i] = CipherSuite.SSL_RSA_WITH_NULL_SHA;
                    break;

                case 3:
                    suites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5;
                    break;

                case 4:
                    suites[i] = CipherSuite.SSL_RSA_WITH_RC4_128_MD5;
                    break;


                case 5:
                    suites[i] = CipherSuite.SSL_RSA_WITH_RC4_128_SHA;
                    break;


                case 6:
                    suites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5;
                    break;


                case 7:
                    suites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA;
                    break;


                case 8:
                    suites[i] = CipherSuite.SSL_RSA_WITH_DES_CBC_SHA;
                    break;


                case 9:
                    suites[i] = CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA;
                    break;


                case 102:
                    suites[i] = CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA;
                    break;

                case 212:
                    suites[i] = CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA;
                    break;

                case 101:
                    suites[i] = CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA;
                    break;

                case 211:
                    suites[i] = CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA;
                    break;

                case 210:
                    suites[i] = CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA;
                    break;

                case 100:
                    suites[i] = CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA;
                    break;

                case 20:
                    suites[i] = CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA;
                    break;

                case 21:
                    suites[i] = CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA;
                    break;


                case 120:
                    suites[i] = CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA;
                    break;


                case 121:
                    suites[i] = CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA;
                    break;


                case 220:
                    suites[i] = CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA;
                    break;


                case 221:
                    suites[i] = CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA;
                    break;

                // Any code the switch does not list ends here. That includes 0, the value toCode
                // returns for an unmapped suite.
                default:
                    // shouldn't happen
                    throw new AXSecurityException("unsupported cipher type: " + codes[i]);
            }
        }

        // Just intersect in FIPS mode.
        if (SecurityContext.getInstance().isFIPSMode()) {
            // Order is kept but the result can shrink or even be empty. For example, {4, 20} in
            // FIPS mode returns only TLS_RSA_WITH_AES_128_CBC_SHA, because the RC4 suite is not in
            // fipsCipherSuites.
            ArrayList lst = new ArrayList(suites.length);
            for (CipherSuite suite : suites)
                if (fipsCipherSuites.contains(suite))
                    lst.add(suite);

            return (CipherSuite[]) lst.toArray(new CipherSuite[lst.size()]);
        }

        return suites;
    }

    /**
     * Convert a CipherSuite object to the matching Entrust6 cipher code.
     */
    protected static int toCode(CipherSuite suite) {
        // Returns 0 both for null and for a suite with no entry in suiteCodes. Only the unmapped
        // case is logged, with the suite's ID and availability.
        if (suite != null) {
            Integer integer = suiteCodes.get(suite);
            if (integer != null)
                return integer.intValue();

            LoggerFactory
                    .getLogger("com.tibco.security.ssl")
                    .error("Can't convert " + suite + " " + suite.getID() + "; available=" + suite.isAvailable());
        }

        return 0;
    }

    public static SSLInfo getConnectionInfo(Socket psock) throws AXSecurityException {
        // A socket that is not an iaik SSLSocket yields null rather than an error, so callers must
        // handle a null SSLInfo.
        if (!(psock instanceof SSLSocket))
            return null;

        SSLSocket sock = (SSLSocket) psock;

        // Get the certificate chain used in the SSL handshake, if available.

        X509Certificate[] chain = sock.getPeerCertificateChain();
        // ourcerts stays null when the socket reports no peer chain. Otherwise it holds one Cert
        // per peer certificate, in the same order.
        Cert ourcerts[] = (chain == null) ? null : new Cert[chain.length];
        if (ourcerts != null) {
            for (int i = 0; i < chain.length; i++) {
                ourcerts[i] = CertFactory.createCert(chain[i]);
            }
        }

        // Package everything into the connection info object.

        Session session = sock.getSession();
        // Key length and algorithm come from the active suite. The code comes from toCode, which
        // gives 0 if the suite has no entry in suiteCodes.
        CipherSuite active = sock.getActiveCipherSuite();
        return new com.tibco.security.ssl.diag.ConnectionInfo(
                toCode(active),
                ourcerts,
                (session == null) ? null : session.getID().toString(),
                active.getKeyLength(),
                active.getCipherAlgorithm());
    }

    /**
     * Convert a list of CipherSuites to an array of their cipher algorithm names.
     */
    static String[] toNames(CipherSuiteList csl) {
        // Fills the array in the list's enumeration order. These are cipher algorithm names rather
        // than suite names, so suites that share an algorithm produce repeated entries.
        String names[] = new String[csl.size()];
        int index = 0;

        for (Enumeration it = csl.elements(); it.hasMoreElements(); ) {
            CipherSuite suite = (CipherSuite) it.nextElement();
            names[index++] = suite.getCipherAlgorithm();
        }

        return names;
    }

    /**
     * Filled by getSupportedNames and null until its first call.
     */
    static String[] cachedSupportedNames;

    public static String[] getSupportedNames() {
        // The cache is filled without locking, so concurrent first calls may each compute it.
        // Because toCipherSuites filters by FIPS mode, the cached names reflect the FIPS setting
        // at the first call, and later mode changes are not seen.
        if (cachedSupportedNames == null) {
            try {
                CipherSuite[] cs = toCipherSuites(SSLFactory_entrust6.supportedCipherSuites);
                CipherSuiteList csl = new CipherSuiteList(cs);
                csl.sort();
                cachedSupportedNames = toNames(csl);
            } catch (AXSecurityException ae) {
                // The method declares no checked exceptions, so an unknown code in the supported
                // list surfaces as a RuntimeException.
                throw new RuntimeException(ae);
            }
        }
        // A clone is returned so that callers cannot alter the cached array.
        return (String[]) cachedSupportedNames.clone();
    }

    /**
     * The cipher suites allowed in FIPS mode.
     */
    static final CipherSuiteList fipsCipherSuites = new CipherSuiteList(
                                                new CipherSuite[] { CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
                                                                    CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                                                                    CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
                                                                    CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
                                                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                                                                    CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
                                                                    CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
                                                                    CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                                                                    CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA });
}
