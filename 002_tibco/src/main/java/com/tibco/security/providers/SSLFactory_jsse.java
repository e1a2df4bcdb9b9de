package com.tibco.security.providers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.ssl.diag.ProtocolHandlers;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.jsse.SSLEngineFactory;
import com.tibco.security.ssl.jsse.SSLServerSocketFactoryImpl;
import com.tibco.security.ssl.jsse.SSLClientSocketFactory;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.PrintStream;
import java.net.Socket;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactory_jsse extends SSLFactory {

	/**
	 * registerProtocolHandlers only reads this flag and never sets it, so the check there skips
	 * registration only if other code sets it to true first.
	 */
	static boolean bootstrapped = false;
	public static final int[] supportedCipherSuites;
	public static final int[] cipherSuitesWithoutExportAndWeaker;
	public static final int[] cipherSuitesWithoutBelow128Bit;
	public static final int[] cipherSuitesWithout128BitAndBelow;
	public static final int[] cipherSuitesWithoutBelow256Bit;

	/**
	 * Registers the protocol handlers for use with URLs unless the system property "com.tibco.tibcrypt.httpshandler" is
	 * "false".
	 */
	static {
		// This is set before the handlers are registered and the lists are built, so it is in
		// place as soon as the class is loaded.
		System.setProperty("com.sun.net.ssl.dhKeyExchangeFix", "true");

		String reghandlers = System.getProperty("com.tibco.tibcrypt.httpshandler");
		boolean register = true;

		// Only a case-insensitive "false" turns registration off; a missing value, an empty string
		// or any other text leaves it on.
		if (reghandlers != null && reghandlers.equalsIgnoreCase("false")) {
			register = false;
		}

		if (register) {
			registerProtocolHandlers();
		}

		// Each list has two forms chosen by the inherited unlmtd flag; the unlmtd form only ever
		// appends codes (21, 221, 121) to the other one, so the restricted form is always a subset
		// of it.
		supportedCipherSuites = unlmtd ? new int[]{5, 4, 20, 9, 102, 8, 101, 3, 100, 220, 120, 21, 221, 121, 1, 2}
				: new int[]{5, 4, 20, 9, 102, 8, 101, 3, 100, 220, 120, 1, 2};

		// These four lists narrow step by step: each later list keeps only codes already in the
		// one before, and every list holds only codes found in supportedCipherSuites.
		cipherSuitesWithoutExportAndWeaker = unlmtd ? new int[]{8, 101, 5, 4, 20, 220, 120, 9, 102, 21, 221, 121}
				: new int[]{8, 101, 5, 4, 20, 220, 120, 9, 102};

		cipherSuitesWithoutBelow128Bit = unlmtd ? new int[]{5, 4, 20, 220, 120, 9, 102, 21, 221, 121}
				: new int[]{5, 4, 20, 220, 120, 9, 102};

		cipherSuitesWithout128BitAndBelow = unlmtd ? new int[]{9, 102, 21, 221, 121} : new int[]{9, 102};

		// Without unlmtd this list is empty rather than null, so callers iterating it get no
		// suites instead of an exception.
		cipherSuitesWithoutBelow256Bit = unlmtd ? new int[]{21, 221, 121} : new int[]{};
	}

	/**
	 * <p>
	 * Registers the protocol handler package "com.sun.net.ssl.internal.www.protocol" unless already bootstrapped.
	 * </p>
	 */
	private static void registerProtocolHandlers() {
		// When bootstrapped is true nothing is registered.
		if (!bootstrapped) {
			ProtocolHandlers.registerPackage("com.sun.net.ssl.internal.www.protocol");
		}
	}

	/**
	 * Creates an server which behaves similar to the SSL classes.
	 * 
	 * @param id
	 *            the identity of the key to use for server authentication
	 * @param certverify
	 *            the verifier to verify the certificates provided by the client
	 * @param needClientAuth
	 *            if set to true, all clients must supply an authentication certificate
	 * @param ciphersuites
	 *            the ciphersuites supported
	 * @param traceOutputStream
	 *            If non-null, a stream for output of communication tracing information.
	 * @return an implementation of the SSLServerSocket
	 * @throws AXSecurityException
	 *             if a problem is encoutered
	 */
	@Override
	public SSLServer createSSLServer(Identity id, CertificateVerifier certverify, boolean needClientAuth, int[] ciphersuites,
			PrintStream traceOutputStream) throws AXSecurityException {
		SSLServerSocketFactoryImpl server;

		server = new SSLServerSocketFactoryImpl();
		// Each call builds a new server with its own settings; nothing is shared between calls.
		server.init(id, certverify, needClientAuth, ciphersuites, traceOutputStream);

		return server;
	}

	/**
	 * Creates a SSL server socket factory.
	 * 
	 * @param id
	 *            the identity of the key to use for server authentication
	 * @param certverify
	 *            the verifier to verify the certificates provided by the client
	 * @param needClientAuth
	 *            if set to true, all clients must supply an authentication certificate
	 * @param ciphersuites
	 *            the ciphersuites supported
	 * @param traceOutputStream
	 *            If non-null, a stream for output of communication tracing information.
	 * @return a SSL server socket factory
	 * @throws AXSecurityException
	 *             if a problem is encoutered
	 */
	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(Identity id, CertificateVerifier certverify, boolean needClientAuth, int[] ciphersuites,
			PrintStream traceOutputStream) throws AXSecurityException {
		SSLServerSocketFactoryImpl server;

		server = new SSLServerSocketFactoryImpl();
		// The same SSLServerSocketFactoryImpl serves as the SSLServer and as the server socket factory, so this
		// overload is configured the same way as createSSLServer.
		server.init(id, certverify, needClientAuth, ciphersuites, traceOutputStream);

		return server;
	}

	/**
	 * Creates a factory for a vendor specific server socket factory.
	 * 
	 * @param id
	 *            The identity of the key to use for server authentication.
	 * @param certverify
	 *            The verifier to verify the client certificates; client authentication is required when non-null.
	 * @param neededStrength
	 *            The minimum cipher strength.
	 * @return a SSL server socket factory
	 *
	 */
	@Override
	public SSLServerSocketFactory createSSLServerSocketFactory(Identity id, CertificateVerifier certverify,
			RestrictedCiphers.CipherStrength neededStrength) throws AXSecurityException {
		SSLServerSocketFactoryImpl server;

		server = new SSLServerSocketFactoryImpl();
		// Client authentication is required exactly when a verifier is given. Null suites and a
		// null trace stream are passed, and the strength limit is applied afterwards.
		server.init(id, certverify, certverify != null, null, null);
		// The enum's ordinal is passed, so reordering the CipherStrength constants changes which
		// ciphers are disabled.
		server.setDisabledCiphers(neededStrength.ordinal());

		return server;
	}

	/**
	 * Creates a SSL client which behaves similar to the SSL classes.
	 * 
	 * @param id
	 *            the identity of the key to use for client authentication
	 * @param certverify
	 *            the verifier to verify the certificates provided by the server
	 * @param ciphersuites
	 *            the ciphersuites supported
	 * @param traceOutputStream
	 *            If non-null, a stream for output of communication tracing information.
	 * @return an implementation of the SSLSocket
	 * @throws AXSecurityException
	 *             if a problem is encoutered
	 */
	@Override
	public SSLClient createSSLClient(Identity id, CertificateVerifier certverify, int[] ciphersuites, PrintStream traceOutputStream)
			throws AXSecurityException {
		SSLClientSocketFactory client;

		client = new SSLClientSocketFactory();
		client.init(id, certverify, ciphersuites, traceOutputStream);

		return client;
	}

	/**
	 * Returns the cipher suites that this client is supporting
	 * 
	 * @return supported cipher suites
	 */
	@Override
	public int[] getSupportedCipherSuites() {
		// Returns the shared static array itself, so a caller that writes to it changes the list
		// for every user of this class.
		return supportedCipherSuites;
	}

	/**
	 * Checks whether the cipher suite is in the supported list
	 * 
	 * @return true if supported cipher suite
	 */
	@Override
	public boolean isCipherSuiteSupported(int cs) {
		// This is a linear scan, so a code listed twice changes nothing. Any code not in the list,
		// including negative values, gives false.
		for (int i = 0; i < supportedCipherSuites.length; ++i) {
			if (cs == supportedCipherSuites[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a factory to create a vendor specific client socket.
	 * 
	 * @param id
	 *            The identity of the key to use for client authentication.
	 * @param certverify
	 *            The verifier to verify the server certificates.
	 * @param ciphersuites
	 *            The ciphersuites supported.
	 * @return a SSL socket factory
	 */
	@Override
	public SSLSocketFactory createSSLClientFactory(Identity id, CertificateVerifier certverify, int[] ciphersuites, PrintStream traceOutputStream)
			throws AXSecurityException {
		SSLClientSocketFactory client;

		client = new SSLClientSocketFactory();
		client.init(id, certverify, ciphersuites, traceOutputStream);

		return client;
	}

	/**
	 * Creates a factory for a vendor specific client socket factory.
	 * 
	 * @param id
	 *            The identity of the key to use for client authentication.
	 * @param certverify
	 *            The verifier to verify the server certificates.
	 * @return a SSL socket factory
	 */
	@Override
	public SSLSocketFactory createSSLClientFactory(Identity id, CertificateVerifier certverify,
			RestrictedCiphers.CipherStrength neededStrength) throws AXSecurityException {
		SSLClientSocketFactory client;

		client = new SSLClientSocketFactory();
		// As with the server factory, null suites and a null trace stream are passed, and the
		// strength limit is applied through the enum ordinal.
		client.init(id, certverify, null, null);
		// Depends on the order of the CipherStrength constants, because the ordinal is passed.
		client.setDisabledCiphers(neededStrength.ordinal());

		return client;
	}

	@Override
	public SSLEngine createSSLEngine(Identity id, CertificateVerifier cv, RestrictedCiphers.CipherStrength minStrength,
			PrintStream traceOutputStream) throws AXSecurityException {
		// All engine setup, including the minimum strength, is handled by SSLEngineFactory.
		return SSLEngineFactory.createEngine(id, cv, minStrength, traceOutputStream);
	}

	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
		return JSSEUtil.getSSLInfo(socket);
	}
}
