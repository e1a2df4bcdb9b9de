/*
 * Translates between the numeric cipher-suite codes used in this package and JSSE suite names, and
 * applies suites to sockets. convertCiphers turns codes into names for enabling on a socket, while
 * convertCipher and the cipherCodes table turn a negotiated name back into a code. getSSLInfo
 * reads a connected SSLSocket's session into an SSLInfo. The two setEnabledCipherSuites methods
 * first try the full list and fall back to the socket's supported subset when JSSE rejects it.
 */
package com.tibco.security.ssl.util;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.ssl.SSLInfo;

import java.net.Socket;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class JSSEUtil {

	/**
	 * Reverse lookup of the codes in convertCiphers, plus SSL_NULL_WITH_NULL_NULL as 0. It is
	 * filled once in the static block, and the code here only reads it afterwards, through
	 * convertCipher.
	 */
	static final HashMap<String,Integer> cipherCodes = new HashMap<String,Integer>(19);
	static {
		cipherCodes.put("SSL_NULL_WITH_NULL_NULL", 0);
		cipherCodes.put("SSL_RSA_WITH_RC4_128_SHA", 5);
		cipherCodes.put("SSL_RSA_WITH_RC4_128_MD5", 4);
		cipherCodes.put("TLS_RSA_WITH_AES_128_CBC_SHA", 20);
		cipherCodes.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 9);
		cipherCodes.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 102);
		cipherCodes.put("SSL_RSA_WITH_DES_CBC_SHA", 8);
		cipherCodes.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", 101);
		cipherCodes.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 3);
		cipherCodes.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 100);
		cipherCodes.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 220);
		cipherCodes.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 120);
		cipherCodes.put("TLS_RSA_WITH_AES_256_CBC_SHA", 21);
		cipherCodes.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 221);
		cipherCodes.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 121);
		cipherCodes.put("SSL_RSA_WITH_NULL_MD5", 1);
		cipherCodes.put("SSL_RSA_WITH_NULL_SHA", 2);
		cipherCodes.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 7);
		cipherCodes.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 210);
		cipherCodes.put("SSL_DHE_RSA_WITH_DES_CBC_SHA", 211);
		cipherCodes.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 212);
	}


	/**
	 * The output keeps the input's length and order; for example, {20, 21} gives
	 * TLS_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_AES_256_CBC_SHA. Code 0 is rejected here even
	 * though cipherCodes lists it, and one unknown code aborts the whole conversion.
	 */
	public static String[] convertCiphers(int[] codes)
	throws AXSecurityException {
		String[] names = new String[codes.length];

		for (int i = 0; i < codes.length; i++) {
			switch (codes[i]) {
				case 1 :          names[i] = "SSL_RSA_WITH_NULL_MD5";
					break;
				case 2 :          names[i] = "SSL_RSA_WITH_NULL_SHA";
					break;
				case 3 : names[i] = "SSL_RSA_EXPORT_WITH_RC4_40_MD5";
					break;
				case 4 :       names[i] = "SSL_RSA_WITH_RC4_128_MD5";
					break;
				case 5 :       names[i] = "SSL_RSA_WITH_RC4_128_SHA";
					break;
				case 7:	names[i] = "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA";
					break;
				case 8 :       names[i] = "SSL_RSA_WITH_DES_CBC_SHA";
					break;
				case 9 :  names[i] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
					break;
				case 100 :  names[i] = "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA";
					break;
				case 101 :  names[i] = "SSL_DHE_DSS_WITH_DES_CBC_SHA";
					break;
				case 102:     names[i] = "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA";
					break;
				case 20:		names[i] = "TLS_RSA_WITH_AES_128_CBC_SHA";
					break;
				case 210:	names[i] = "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA";
					break;
				case 211:			names[i] = "SSL_DHE_RSA_WITH_DES_CBC_SHA";
					break;
				case 212:		names[i] = "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA";
					break;
				case 220:	names[i] = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA";
					break;
				case 120:	names[i] = "TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
					break;
				case 21:		names[i] = "TLS_RSA_WITH_AES_256_CBC_SHA";
					break;
				case 221:	names[i] = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA";
					break;
				case 121:	names[i] = "TLS_DHE_DSS_WITH_AES_256_CBC_SHA";
					break;
				default :
					throw new AXSecurityException("unsupported cipher type: " + codes[i]);
			}
		}

		return names;
	}

	/**
	 * A name missing from cipherCodes yields 0, the same code as the null suite; for example,
	 * SSL_RSA_WITH_RC4_128_SHA gives 5.
	 */
	public static int convertCipher(String s) {
		Integer i = cipherCodes.get(s);
		return (i != null) ? (i).intValue() : 0;
	}


	public static SSLInfo getSSLInfo(Socket socket)
	throws AXSecurityException {
		// A socket that is not an SSLSocket has no session, so the caller gets null instead of an
		// exception.
		if (!(socket instanceof SSLSocket))
			return null;

		// getSession starts the handshake if it has not already taken place.
		SSLSession session = ((SSLSocket)socket).getSession();

      // get peer certificate chain, if the peer was verified
		Certificate[] chain = null;
		// An unauthenticated peer, such as a client when client authentication is not required,
		// makes this throw; that case is reported as a null chain, not as an error.
		try {
			chain = session.getPeerCertificates();
		}
		catch (SSLPeerUnverifiedException e) {
			chain = null;
		}

		Cert[] certChain = null;
		if (chain != null) {
			certChain = new Cert[chain.length];
			for (int i = 0; i < chain.length; i++)
				certChain[i] = CertFactory.createCert(chain[i]);
		}

		// Cipher strength is passed as 0. The name is the JSSE suite name, and the code is that
		// name looked up in cipherCodes.
		return new com.tibco.security.ssl.diag.SSLInfoImpl(	convertCipher(session.getCipherSuite()),
												certChain,
												HashCodeUtil.toHex(session.getId()),
												0, session.getCipherSuite());
	}
	
	public static void setEnabledCipherSuites(SSLServerSocket socket, int[] cipherSuites)
	throws AXSecurityException {
		// A null array leaves the socket's suites unchanged. If JSSE rejects the list with
		// IllegalArgumentException, the list is retried with only the supported names; if none
		// remain, the socket keeps its current suites. Other failures, including an unknown code,
		// surface as AXSecurityException.
		try {
			try {
				if(cipherSuites != null ) {
					String[] enabledCipherSuites = JSSEUtil.convertCiphers(cipherSuites);
					socket.setEnabledCipherSuites (enabledCipherSuites);
				}
			} catch (IllegalArgumentException e) {
				String[] enabledCipherSuites = filterSupportedCiphers(socket.getSupportedCipherSuites(), 
						JSSEUtil.convertCiphers(cipherSuites));
				if(enabledCipherSuites != null) {
					socket.setEnabledCipherSuites (enabledCipherSuites);
				}
			}
		} catch (Exception e) {
			 throw new AXSecurityException("setEnabledCipherSuites error", e);
		}
	}
	
	public static void setEnabledCipherSuites(SSLSocket socket, String[] cipherSuites)
	throws AXSecurityException {
		// Same fallback as the server-socket version, but the names are used as given, with no
		// code conversion.
		try {
			try {
				if(cipherSuites != null ) {
					socket.setEnabledCipherSuites (cipherSuites);
				}
			} catch (IllegalArgumentException e) {
				String[] enabledCipherSuites = filterSupportedCiphers(socket.getSupportedCipherSuites(), 
						cipherSuites);
				if(enabledCipherSuites != null) {
					socket.setEnabledCipherSuites (enabledCipherSuites);
				}
			}
		} catch (Exception e) {
			 throw new AXSecurityException("setEnabledCipherSuites error", e);
		}
	}
	
	
	// given a list of ciphers to select, filter out unsupported ones
	private static String[] filterSupportedCiphers (String[] supportedCiphers, String[] selectedCipherSuites) {
		List<String> enabledCipherSuites = new ArrayList<String>();
		// Keeps the requested order and drops names the socket does not list, comparing without
		// regard to case. It returns null instead of an empty array, so callers skip
		// setEnabledCipherSuites.
		for (int i = 0; i < selectedCipherSuites.length; i++) {
			if (isSupportedCipher(supportedCiphers, selectedCipherSuites[i])) {
				enabledCipherSuites.add(selectedCipherSuites[i]);
			}
		}
		return enabledCipherSuites.size() > 0 ? enabledCipherSuites.toArray(new String[enabledCipherSuites.size()]) : null;
	}
	
	private static boolean isSupportedCipher (String[] supportedCiphers, String cipher) {
		// A null element in the requested list never matches.
		if (cipher == null) {
			return false;
		}
		for (int i = 0; i < supportedCiphers.length; i++) {
			if (cipher.equalsIgnoreCase(supportedCiphers[i])) {
				return true;
			}
		}
		return false;
	}

}
