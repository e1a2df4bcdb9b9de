/*
 * Translates between numeric cipher codes and JSSE cipher suite names, and applies those suites to
 * sockets. convertCiphers turns codes into names through a switch, while convertCipher turns a
 * name back into a code through the CIPHER_CODES map, which is built once at class load. The two
 * setEnabledCipherSuites overloads first try to enable the requested suites. If the socket rejects
 * one, they enable only the requested suites that the socket reports as supported, using
 * filterSupportedCiphers and containsIgnoreCase. getSSLInfo reads a connected socket's session and
 * packages its cipher code with the peer's certificate chain.
 */
package com.tibco.security.ssl.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.ssl.diag.D;
import com.tibco.security.ssl.SSLInfo;

import java.net.Socket;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class JSSEUtil
{
	/**
	 * Name-to-code table read by convertCipher. The static block below fills it, and nothing in
	 * this class changes it afterwards. Lookups are exact and case-sensitive.
	 */
	static final HashMap<String,Integer> CIPHER_CODES = new HashMap<String,Integer>(19);
	static {
		CIPHER_CODES.put("SSL_NULL_WITH_NULL_NULL",              Integer.valueOf(0x0 ));
		CIPHER_CODES.put("SSL_RSA_WITH_RC4_128_SHA",             Integer.valueOf(0x5 ));
		CIPHER_CODES.put("SSL_RSA_WITH_RC4_128_MD5",             Integer.valueOf(0x4 ));
		CIPHER_CODES.put("TLS_RSA_WITH_AES_128_CBC_SHA",         Integer.valueOf(0x14));
		CIPHER_CODES.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA",        Integer.valueOf(0x9 ));
		CIPHER_CODES.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",    Integer.valueOf(0x66));
		CIPHER_CODES.put("SSL_RSA_WITH_DES_CBC_SHA",             Integer.valueOf(0x8 ));
		CIPHER_CODES.put("SSL_DHE_DSS_WITH_DES_CBC_SHA",         Integer.valueOf(0x65));
		CIPHER_CODES.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5",       Integer.valueOf(0x3 ));
		CIPHER_CODES.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",Integer.valueOf(0x64));
		CIPHER_CODES.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA",     Integer.valueOf(0xDC));
		CIPHER_CODES.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA",     Integer.valueOf(0x78));
		CIPHER_CODES.put("TLS_RSA_WITH_AES_256_CBC_SHA",         Integer.valueOf(0x15));
		CIPHER_CODES.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA",     Integer.valueOf(0xDD));
		CIPHER_CODES.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA",     Integer.valueOf(0x79));
		CIPHER_CODES.put("SSL_RSA_WITH_NULL_MD5",                Integer.valueOf(0x1));
		CIPHER_CODES.put("SSL_RSA_WITH_NULL_SHA",                Integer.valueOf(0x2));
		CIPHER_CODES.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",    Integer.valueOf(0x7 ));
		CIPHER_CODES.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",Integer.valueOf(0xD2));
		CIPHER_CODES.put("SSL_DHE_RSA_WITH_DES_CBC_SHA",         Integer.valueOf(0xD3));
		CIPHER_CODES.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",    Integer.valueOf(0xD4));
	}
	public static String[] convertCiphers(int[] original)
			throws AXSecurityException
	{
		String[] serverCipherSuites = new String[original.length];
		for (int i=0; i<original.length; i++) {
			// Each code maps to one suite name, and the output keeps the input's order and length.
			// For example, {0x14, 0x5} becomes {TLS_RSA_WITH_AES_128_CBC_SHA,
			// SSL_RSA_WITH_RC4_128_SHA}, and an empty input gives an empty array.
			switch (original[i]) {
	                case 0x0001: serverCipherSuites[i] = "SSL_RSA_WITH_NULL_MD5"; break;
	                case 0x0002: serverCipherSuites[i] = "SSL_RSA_WITH_NULL_SHA"; break;
				case 0x0003: serverCipherSuites[i] = "SSL_RSA_EXPORT_WITH_RC4_40_MD5"; break;
				case 0x0004: serverCipherSuites[i] = "SSL_RSA_WITH_RC4_128_MD5"; break;
				case 0x0005: serverCipherSuites[i] = "SSL_RSA_WITH_RC4_128_SHA"; break;
				case 0x0007: serverCipherSuites[i] = "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"; break;
				case 0x0008: serverCipherSuites[i] = "SSL_RSA_WITH_DES_CBC_SHA"; break;
				case 0x0009: serverCipherSuites[i] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA"; break;
				case 0x0014: serverCipherSuites[i] = "TLS_RSA_WITH_AES_128_CBC_SHA"; break;
				case 0x0015: serverCipherSuites[i] = "TLS_RSA_WITH_AES_256_CBC_SHA"; break;
				
				case 0x0064: serverCipherSuites[i] = "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"; break;
				case 0x0065: serverCipherSuites[i] = "SSL_DHE_DSS_WITH_DES_CBC_SHA"; break;
				case 0x0066: serverCipherSuites[i] = "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"; break;
				case 0x0078: serverCipherSuites[i] = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA"; break;
				case 0x0079: serverCipherSuites[i] = "TLS_DHE_DSS_WITH_AES_256_CBC_SHA"; break;
				case 0x00D2: serverCipherSuites[i] = "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA"; break;
				case 0x00D3: serverCipherSuites[i] = "SSL_DHE_RSA_WITH_DES_CBC_SHA"; break;
				case 0x00D4: serverCipherSuites[i] = "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA"; break;		
				case 0x00DC: serverCipherSuites[i] = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"; break;
				case 0x00DD: serverCipherSuites[i] = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"; break;
				
				// Any code without a case, such as 0x0 or 0x6, aborts the whole conversion, so no
				// partial array is returned.
				default: throw new AXSecurityException("unsupported cipher type: " + (original[i]));
			}
		}
		return serverCipherSuites;
	}

	/**
	 * Converts a JSSE cipher suite name to its numeric cipher code
	 * @param cipherName Cipher suite name
	 * @return Cipher code, or 0 if the name is unknown
	 */
	public static int convertCipher(String cipherName) {
		Integer c = CIPHER_CODES.get(cipherName);
		// A name missing from the map yields 0, which is also the code stored for
		// SSL_NULL_WITH_NULL_NULL, so callers cannot tell the two apart from the result.
		return c != null ? c.intValue() : 0;
	}

	/**
	 * Gets the SSLInfo structure from the ssl socket.
	 * Returns null if the socket is not an ssl socket.
	 * @param socket ssl socket
	 * @return SSLInfo info structure or null
	 */
    public static SSLInfo getSSLInfo(final Socket socket) throws AXSecurityException
    {
        // Plain sockets carry no session, so callers get null rather than an exception.
        if (!(socket instanceof SSLSocket)) {
            // not an ssl socket
            return null;
        }

        // getSession starts the handshake if it has not run yet. If the handshake fails, JSSE
        // returns a session whose suite is SSL_NULL_WITH_NULL_NULL, which maps to code 0 below.
        final SSLSession ss = ((SSLSocket)socket).getSession();

        Certificate[] peerChain;
        try {
            // When the peer did not authenticate, the chain is left null rather than empty, and
            // that null is passed on in the result.
            peerChain = ss.getPeerCertificates();
        } catch (SSLPeerUnverifiedException pue) {
            // peer not authenticated
            peerChain = null;
        }

        /*
         * Convert the javax certificate array to our own
         * cert class.
         */
        Cert[] peerCertChain = null;
        if (peerChain != null) {
            peerCertChain = new Cert[peerChain.length];

            // Each certificate is converted in turn, keeping the chain's order from the session.
            for (int i = 0; i < peerChain.length; i++)
                peerCertChain[i] = CertFactory.createCert(peerChain[i]);
        }

        // The session's suite name is mapped through convertCipher, so an unlisted suite is
        // reported as 0.
        return new D(convertCipher(ss.getCipherSuite()), peerCertChain);
    }


	/**
	 * Enables suites given as numeric codes on a server socket. A null array leaves the socket's
	 * current suites as they are.
	 */
	public static void setEnabledCipherSuites(final SSLServerSocket serverSocket, int[] cipherSuites)
	        throws AXSecurityException
    {
		try {
			if (cipherSuites != null) {
			    try {
        			// JSSE rejects the whole array with IllegalArgumentException if any name is
        			// unsupported, which triggers the filtered retry below. If none of the
        			// requested suites are supported, nothing is changed.
        			serverSocket.setEnabledCipherSuites (convertCiphers(cipherSuites));
        		} catch (IllegalArgumentException iae) {
        			/* There is an issue with the cipher suite.
        			 * filter the suite again the client so we
        			 * just have supported ciphers after filtering.
        			 */
                    String[] supportedCiphers = filterSupportedCiphers(serverSocket.getSupportedCipherSuites(),
                                                                       convertCiphers(cipherSuites));
        			/* find the intersection of suites */
                    if (supportedCiphers != null)
                        serverSocket.setEnabledCipherSuites (supportedCiphers);
        		} // catch
			} // if (cipherSuites != null)
		} catch (Exception e) {
			// Any Exception raised in the try block is wrapped here, keeping the original as the
			// cause.
			throw new AXSecurityException("setEnabledCipherSuites error", e);
		} // catch
	}

    /**
     * Follows the same enable-then-filter steps as the overload above, but for an SSLSocket, with
     * suite names passed straight through and no code conversion.
     */
    public static void setEnabledCipherSuites(final SSLSocket serverSocket, String[] suites)
            throws AXSecurityException
    {
        try {
            if (suites != null) {
                try {
                    serverSocket.setEnabledCipherSuites (suites);
                } catch (IllegalArgumentException iae) {
                    /* There is an issue with the cipher suite.
                     * filter the suite again the client so we
                     * just have supported ciphers after filtering.
                     */
                    String[] supportedCiphers = filterSupportedCiphers(serverSocket.getSupportedCipherSuites(),
                                                                       suites);
                    /* find the intersection of suites */
                    if (supportedCiphers != null)
                        serverSocket.setEnabledCipherSuites (supportedCiphers);
                } // catch
            } // if (suites != null)
        } catch (Exception e) {
            throw new AXSecurityException("setEnabledCipherSuites error", e);
        } // catch
    } // setEnabledCipherSuites


	/**
	 * Returns the entries of toTest that appear in supported, ignoring case, in toTest's order and
	 * spelling. For supported {A, B} and toTest {b, C}, the result is {b}. Duplicates in toTest
	 * are kept.
	 */
	private static String[] filterSupportedCiphers(String[] supported,
	        String[] toTest)
	{
	    ArrayList<String> list = new ArrayList<String>();

	    for (int i=0; i < toTest.length; ++i) {
	        if (containsIgnoreCase(supported, toTest[i]))
	            list.add(toTest[i]);
	    }

	    if (list.size() > 0) {
	        return list.toArray(new String[list.size()]);
	    }

	    // Null, not an empty array, signals that nothing matched, and both callers then skip
	    // enabling suites.
	    return null;
	}

    private static boolean containsIgnoreCase(String[] array, String value)
    {
        // A null value never matches. Null entries in the array also never match, since
        // equalsIgnoreCase returns false for null.
        if (value == null)
            return false;

        for (int i = 0; i < array.length; i++) {
            if (value.equalsIgnoreCase(array[i]))
                return true;
        }
        return false;

    }
}
