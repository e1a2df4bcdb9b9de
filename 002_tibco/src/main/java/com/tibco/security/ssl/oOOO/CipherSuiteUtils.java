/*
 * Maps between the SSL library's CipherSuite constants and this package's small integer suite ids,
 * in both directions, and builds connection info from an SSL socket. toCipherSuites turns ids into
 * suites and, in FIPS mode, keeps only those in FIPS_CIPHER_SUITES. toSuiteId does the reverse
 * lookup through suiteIds, and getSSLInfo uses it on the socket's active suite.
 * getSupportedCipherAlgorithms runs the id array from SSLFactory_entrust6 through toCipherSuites,
 * sorts the suites and caches their cipher algorithm names in cachedAlgorithms.
 */
package com.tibco.security.ssl.oOOO;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.impl.ooOO;
import com.tibco.security.providers.SSLFactory_entrust6;
import com.tibco.security.ssl.diag.D;
import com.tibco.security.ssl.SSLInfo;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLSocket;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.slf4j.LoggerFactory;

public
class CipherSuiteUtils {
    /**
     * Reverse of the switch in toCipherSuites: it holds the same 21 suite/id pairs, so a suite
     * added to one must be added to the other, or toSuiteId will return 0 for it.
     */
    static HashMap<CipherSuite, Integer> suiteIds = new HashMap<CipherSuite, Integer>(22);

    static {
        suiteIds.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5, 3);
        suiteIds.put(CipherSuite.SSL_RSA_WITH_RC4_128_MD5, 4);
        suiteIds.put(CipherSuite.SSL_RSA_WITH_RC4_128_SHA, 5);
        suiteIds.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5, 6);
        suiteIds.put(CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA, 7);
        suiteIds.put(CipherSuite.SSL_RSA_WITH_DES_CBC_SHA, 8);
        suiteIds.put(CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA, 9);

        suiteIds.put(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, 20);
        suiteIds.put(CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, 21);

        suiteIds.put(CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, 102);
        suiteIds.put(CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA, 212);

        suiteIds.put(CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA, 101);
        suiteIds.put(CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA, 211);

        suiteIds.put(CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, 210);
        suiteIds.put(CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, 100);

        suiteIds.put(CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, 120);
        suiteIds.put(CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA, 121);

        suiteIds.put(CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, 220);
        suiteIds.put(CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA, 221);

        suiteIds.put(CipherSuite.SSL_RSA_WITH_NULL_MD5, 1);
        suiteIds.put(CipherSuite.SSL_RSA_WITH_NULL_SHA, 2);

    }

    // 0     = Initial value
    // 1    SSL-NULL-MD5
    // 2    SSL-NULL-SHA
    // 3    SSL-EXP-RC4-MD5
    // 4    SSL-RC4-MD5
    // 5    SSL-RC4-SHA
    // 6    EXP-RC2-40-MD5
    // 7    SSL-EXP-DES-SHA
    // 8    SSL-DES-SHA
    // 9    SSL-DES-EDE3-SHA
    // 10-19 RESERVED
    // 20    TLS_RSA_WITH_AES_128_CBC_SHA
    // 21    TLS_RSA_WITH_AES_256_CBC_SHA
    // 22-99 RESERVED
    // 100 DHE_DSS_SSL_EXP-DES-SHA
    // 101 DHE_DSS_SSL-DES-SHA
    // 102 DHE_DSS_SSL-DES-EDE3-SHA
    // 103-119 RESERVED
    // 120      DHE_DSS-AES-128-CBC-SHA
    // 121      DHE_DSS-AES-256-CBC-SHA
    // 122-209 RESERVED
    // 210  DHE_RSA_SSL_EXP-DES-SHA
    // 211  DHE_RSA_SSL-DES-SHA
    // 212 DHE_RSA_SSL-DES-EDE3-SHA
    // 213-219 RESERVED
    // 220  DHE_RSA-AES-128-CBC-SHA
    // 221  DHE_RSA-AES-256-CBC-SHA


    protected static CipherSuite[] toCipherSuites(int[] ids) throws AXSecurityException {
        // The result is positional: suites[i] comes from ids[i], so duplicate ids give duplicate
        // suites.
        CipherSuite[] suites = new CipherSuite[ids.length];
        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case 1 : suites[i] = CipherSuite.SSL_RSA_WITH_NULL_MD5; break;
                case 2 : suites[i] = CipherSuite.SSL_RSA_WITH_NULL_SHA; break;
                case 3 : suites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5; break;
                case 4 : suites[i] = CipherSuite.SSL_RSA_WITH_RC4_128_MD5; break;
                case 5 : suites[i] = CipherSuite.SSL_RSA_WITH_RC4_128_SHA; break;
                case 6 : suites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5; break;
                case 7 : suites[i] = CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA; break;
                case 8 : suites[i] = CipherSuite.SSL_RSA_WITH_DES_CBC_SHA; break;
                case 9 : suites[i] = CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA; break;
                case 20 : suites[i] = CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA; break;
                case 21 : suites[i] = CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA; break;

                case 100 : suites[i] = CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA; break;
                case 101 : suites[i] = CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA; break;
                case 102 : suites[i] = CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA; break;
                case 120 : suites[i] = CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA; break;
                case 121 : suites[i] = CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA; break;

                case 210 : suites[i] = CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA; break;
                case 211 : suites[i] = CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA; break;
                case 212 : suites[i] = CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA; break;
                case 220 : suites[i] = CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA; break;
                case 221 : suites[i] = CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA; break;

                // Any id not listed, including 0 and the reserved ranges, aborts the whole
                // conversion; no partial array is returned.
                default : throw new AXSecurityException("unsupported cipher type: " + ids[i]);
            }
        }
        // in FIPS mode only the FIPS-approved suites are kept
        if (ooOO.getInstance().isFIPSMode()) {
            // Filtering keeps input order and may shrink the result, even to empty; for example
            // ids {4, 20} give only TLS_RSA_WITH_AES_128_CBC_SHA, because the RC4 suite is not in
            // the FIPS list.
            ArrayList list = new ArrayList(suites.length);
            for (CipherSuite suite : suites) {
                if (FIPS_CIPHER_SUITES.contains(suite)) {
                    list.add(suite);
                }
            }
            return (CipherSuite[]) list.toArray(new CipherSuite[list.size()]);
        }
        return suites;
    }

    /**
     * A null suite returns 0 with no log entry, and a suite missing from suiteIds returns 0 after
     * logging an error with its library id and availability; for example
     * TLS_DHE_RSA_WITH_AES_256_CBC_SHA returns 221.
     */
    protected static int toSuiteId(CipherSuite suite) {
        if (suite != null) {
            Integer integer = (Integer) suiteIds.get(suite);
            if (integer != null) {
                return integer;
            } else {
                LoggerFactory.getLogger("com.tibco.security.ssl").error("Can't convert " + suite + " " + suite.getID() + "; available=" + suite.isAvailable());
            }
        }
        return 0;
    }

    /**
     * Returns null for any socket that is not the library's SSLSocket. A missing peer chain stays
     * null rather than becoming an empty array, and each certificate is converted in chain order.
     */
    protected static SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
        if (!(socket instanceof SSLSocket)) {
            return null;
        }
        SSLSocket ssl_socket = (SSLSocket) socket;
        X509Certificate[] chain = ssl_socket.getPeerCertificateChain();

        Cert[] cert_chain = (chain == null) ? null : new Cert[chain.length];
        if (cert_chain != null) {

            for (int i = 0; i < chain.length; i++) {
                cert_chain[i] = CertFactory.createCert(chain[i]);
            }
        }
        return new D(toSuiteId(ssl_socket.getActiveCipherSuite()), cert_chain);
    }


    /**
     * Filled on the first call to getSupportedCipherAlgorithms and never cleared, so the FIPS mode
     * in effect at that call fixes the result for all later calls.
     */
    static String[] cachedAlgorithms;

    /**
     * Yields one name per suite, in the list's enumeration order; duplicate names are not removed.
     */
    static String[] toAlgorithmNames(CipherSuiteList list) {
        String[] list1 = new String[list.size()];
        int i = 0;
        for (Enumeration e = list.elements(); e.hasMoreElements(); i++) {
            CipherSuite suite = (CipherSuite) e.nextElement();
            list1[i] = suite.getCipherAlgorithm();
        }

        return list1;
    }


    /**
     * Callers get a clone, so changes they make cannot alter the cached array. If the factory's id
     * array holds an id that toCipherSuites rejects, the checked exception is rethrown as a
     * RuntimeException.
     */
    public static String[] getSupportedCipherAlgorithms() {
        if (cachedAlgorithms == null) {
            try {
                CipherSuite[] suites = toCipherSuites(SSLFactory_entrust6.supportedCipherSuites);
                CipherSuiteList list = new CipherSuiteList(suites);
                list.sort();
                cachedAlgorithms = toAlgorithmNames(list);
            } catch (AXSecurityException ex) {
                throw new RuntimeException(ex);
            }
        }
        return (String[]) cachedAlgorithms.clone();
    }


    /**
     * The only suites kept in FIPS mode: the 3DES and AES CBC suites with RSA, DHE_DSS or DHE_RSA
     * key exchange. No NULL, RC4, RC2, single-DES or export suite is in it.
     */
    static final CipherSuiteList FIPS_CIPHER_SUITES = new CipherSuiteList(new CipherSuite[]{
        CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
			CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
			CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
			CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
			CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
			CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA
	  });


}
