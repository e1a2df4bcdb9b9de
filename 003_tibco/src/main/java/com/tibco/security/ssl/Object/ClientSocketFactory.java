/*
 * Builds TLS client sockets that all get one shared cipher list and only the TLSv1.2 protocol, and
 * opens HTTPS connections that use those sockets. initialize must run first: it wraps the
 * certificate verifier in a trust manager and the identity, if any, in a key manager, builds the
 * SSLContext and its underlying factory, and turns the allowed cipher codes into suite names.
 * Every createSocket overload delegates to that underlying factory, then passes the socket through
 * configureSocket so the shared settings apply. setDisabledCiphers later replaces the cipher list,
 * which affects only sockets created after the call.
 */
package com.tibco.security.ssl.Object;

import com.ibm.net.ssl.www2.protocol.https.Handler;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_ibm;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.diag.LogStreams;
import com.tibco.security.ssl.jsse.CertChainTrustManager;
import com.tibco.security.ssl.jsse.CertHostnameVerifier;
import com.tibco.security.ssl.jsse.IdentityKeyManager;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSocketFactory extends SSLSocketFactory
		implements SSLClient {
	private final Logger logger = LoggerFactory
			.getLogger("com.tibco.security.ssl");

	/**
	 * configureSocket enables only the entries here that the socket supports, so a socket without
	 * TLSv1.2 ends up with an empty protocol list.
	 */
	static final String[] PROTOCOLS = { "TLSv1.2" };
	TrustManager[] trustManagers;
	SSLContext sslContext;
	Identity identity;
	/**
	 * Stays null until initialize or setDisabledCiphers fills it; while it is null,
	 * configureSocket leaves the provider's default suites on the socket.
	 */
	String[] enabledCiphers = null;
	/**
	 * Set only when initialize succeeds; every createSocket overload and both cipher suite getters
	 * dereference it, so calling them earlier throws NullPointerException.
	 */
	SSLSocketFactory socketFactory;
	/**
	 * Holds the value last passed to setDisabledCiphers, 0 until then; initialize neither reads
	 * nor sets it.
	 */
	int cipherStrength; // ordinal of RestrictedCiphers.CipherStrength
	/**
	 * -1 means setMaxSessionCachedLife has never been called.
	 */
	private int maxSessionCachedLife = -1;

	/**
	 * Installing this factory makes the connection's sockets get the cipher and protocol settings;
	 * hnv is wrapped together with the connection so it can be checked against the connection. The
	 * cast relies on url opening an HTTPS connection, which createURLConnection ensures by passing
	 * an https handler.
	 */
	protected HttpURLConnection openConnection(URL url, HostNameVerifier hnv)
			throws IOException {

		HttpsURLConnection result = (HttpsURLConnection) url.openConnection();
		result.setSSLSocketFactory(this);
		result.setHostnameVerifier(new CertHostnameVerifier(hnv, result));
		return (HttpURLConnection) result;
	}

	public void initialize(Identity id, CertificateVerifier trustMgr,
			int[] allowed, PrintStream loggingStream) throws AXSecurityException {

		// A null stream is replaced by one that LogStreams creates for SSLClient.
		if (loggingStream == null)
			loggingStream = LogStreams.createLoggingStream(SSLClient.class);

		this.identity = id;
		trustManagers = new TrustManager[] { new CertChainTrustManager(trustMgr,
				loggingStream) };
		try {
			// With no identity the context gets no key managers, so the client presents no
			// certificate when the server asks for one.
			KeyManager[] keyManagers = (id == null) ? null : new KeyManager[] { new IdentityKeyManager(
					id) };

			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers,
					SecurityContext.getInstance().getSecureRandom());

			// A null array means every suite in SSLFactory_ibm.supportedCipherSuites.
			if (allowed == null)
				allowed = SSLFactory_ibm.supportedCipherSuites;

			enabledCiphers = JSSEUtil.convertCiphers(allowed);
			socketFactory = sslContext.getSocketFactory();
		} catch (Exception ex) {
			// Any failure, such as no TLS context or an unconvertible cipher code, becomes
			// AXSecurityException; identity and trustManagers keep the values already assigned
			// above.
			throw new AXSecurityException(ex);
		}
	}

	public Socket createSocket(String arg0, int arg1) throws IOException,
			UnknownHostException {
		SSLSocket sock = (SSLSocket) socketFactory.createSocket(arg0, arg1);
		configureSocket(sock);
		return sock;
	}

	private void configureSocket(SSLSocket sock) {
		if (enabledCiphers != null)
			sock.setEnabledCipherSuites(enabledCiphers);
		sock.setEnabledProtocols(protocolsFor(sock));
	}

	/**
	 * Example: with PROTOCOLS {"TLSv1.2"} and a socket supporting {"TLSv1", "TLSv1.2"}, the result
	 * is {"TLSv1.2"}; the order follows PROTOCOLS, not the socket.
	 */
	private static String[] protocolsFor(SSLSocket sock) {
		List<String> supported = Arrays.asList(sock.getSupportedProtocols());
		List<String> result = new ArrayList<String>();
		for (String p : PROTOCOLS) {
			if (supported.contains(p))
				result.add(p);
		}
		return result.toArray(new String[result.size()]);
	}

	public Socket createSocket() throws IOException {
		SSLSocket sock = (SSLSocket) socketFactory.createSocket();
		configureSocket(sock);
		return sock;
	}

	public Socket createSocket(InetAddress arg0, int arg1) throws IOException {
		SSLSocket sock;
		sock = (SSLSocket) socketFactory.createSocket(arg0, arg1);
		configureSocket(sock);
		return sock;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort) throws IOException, UnknownHostException {
		SSLSocket sock;
		sock = (SSLSocket) socketFactory.createSocket(host, port, localAddress,
				localPort);
		configureSocket(sock);
		return sock;
	}

	public Socket createSocket(InetAddress host, int port,
			InetAddress localAddress, int localPort) throws IOException {
		SSLSocket sock;
		sock = (SSLSocket) socketFactory.createSocket(host, port, localAddress,
				localPort);
		configureSocket(sock);
		return sock;
	}

	public Socket createSocket(Socket arg0) throws AXSecurityException,
			IOException {
		// Layers TLS over an already connected socket, taking the peer's host name
		// (InetAddress.getHostName may do a reverse lookup) and port; true makes closing the TLS
		// socket also close arg0.
		SSLSocket sock = (SSLSocket) socketFactory.createSocket(arg0, arg0
				.getInetAddress().getHostName(), arg0.getPort(), true);
		configureSocket(sock);
		return sock;
	}

	public Socket createSocket(Socket sock, String host, int port)
			throws AXSecurityException, IOException {
		SSLSocket result = (SSLSocket) socketFactory
				.createSocket(sock, host, port, true);
		configureSocket(result);
		return result;
	}

	public Socket createSocket(Socket arg0, String arg1, int arg2, boolean arg3)
			throws IOException {
		SSLSocket sock = (SSLSocket) socketFactory.createSocket(arg0, arg1,
				arg2, arg3);
		configureSocket(sock);
		return sock;
	}

	/**
	 * Reports the underlying factory's defaults, not the enabledCiphers list that sockets actually
	 * receive.
	 */
	public String[] getDefaultCipherSuites() {
		return socketFactory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return socketFactory.getSupportedCipherSuites();
	}

	public HttpURLConnection createURLConnection(String hostaddress,
			HostNameVerifier hnv) throws AXSecurityException, IOException {

		// Port -1 leaves the port unset in the URL, so the handler's default port applies.
		return createURLConnection(hostaddress, -1, "/", hnv);
	}

	public HttpURLConnection createURLConnection(InetAddress address,
			HostNameVerifier hnv) throws AXSecurityException, IOException {
		return createURLConnection(address.getHostAddress(), -1, "/", hnv);
	}

	public HttpURLConnection createURLConnection(String hostaddress, int port,
			HostNameVerifier hnv) throws AXSecurityException, IOException {
		return createURLConnection(hostaddress, port, "/", hnv);
	}

	public HttpURLConnection createURLConnection(InetAddress address, int port,
			HostNameVerifier hnv) throws AXSecurityException, IOException {
		return createURLConnection(address.getHostAddress(), port, "/", hnv);
	}

	public HttpURLConnection createURLConnection(String hostaddress, int port,
			String file, HostNameVerifier hnv) throws AXSecurityException,
			IOException {
		// Path normalization: null or "" gives "/", "index.html" gives "/index.html", and "/a" is
		// kept as it is.
		if (file == null) {
			file = "/";
		} else if (file.isEmpty() || file.charAt(0) != '/') {
			file = new StringBuilder().append('/').append(file).toString();
		}
		// Passing the handler explicitly bypasses the JVM's registered https handler lookup for
		// this URL.
		URL url = new URL("https", hostaddress, port, file,
				new com.ibm.net.ssl.www2.protocol.https.Handler());
		return openConnection(url, hnv);
	}

	public void doHandshake(Socket s, boolean invalidate)
			throws AXSecurityException, IOException {
		if (!(s instanceof SSLSocket))
			throw new AXSecurityException("socket must be a JSSE SSL socket!");

		SSLSocket sock = (SSLSocket) s;
		// Invalidating first keeps the current session from being resumed, so startHandshake must
		// negotiate a new one.
		if (invalidate)
			sock.getSession().invalidate();
		sock.startHandshake();
	}

	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {
		return JSSEUtil.getSSLInfo(socket);
	}

	public void setAllowedProtocolVersions(int majorVersion, int minorVersion)
			throws AXSecurityException {
		// Protocol versions are fixed by PROTOCOLS, so both version accessors always throw.
		throw new AXSecurityException("not supported.");
	}

	public int[] getAllowedProtocolVersions() throws AXSecurityException {
		throw new AXSecurityException("not supported.");
	}

	public void setMaxSessionCachedLife(int seconds) {
		// This changes the client session cache of the whole context, so it affects sessions of
		// every socket from this factory; it needs initialize first. The stored value is read back
		// from the context, so the getter reports what the cache actually holds.
		SSLSessionContext sc = this.sslContext.getClientSessionContext();
		sc.setSessionTimeout(seconds);

		// Question inline:  What if the sessionTimeout is smaller than 1.
		this.maxSessionCachedLife = sc.getSessionTimeout();
	}

	public int getMaxSessionCachedLife() {
		return this.maxSessionCachedLife;
	}

	/**
	 * strength is an ordinal from 0 to 4 (see applyCipherRestriction); it is stored before
	 * validation, so an unknown value stays recorded even though the call throws.
	 */
	public void setDisabledCiphers(int strength) {
		this.cipherStrength = strength;
		applyCipherRestriction();
	}

	public int getDisabledCiphers() {
		return this.cipherStrength;
	}

	/**
	 * Maps the ordinal to an SSLFactory_ibm suite set, for example 2 to
	 * cipherSuitesWithoutBelow128Bit. Any other value throws IllegalArgumentException and leaves
	 * enabledCiphers unchanged. Conversion errors also come out as IllegalArgumentException
	 * because the setter declares no checked exception.
	 */
	private void applyCipherRestriction() {
		// The guard avoids building the message and resolving the enum name when debug logging is
		// off.
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder().append("Restricting ciphers to ")
					.append(this.cipherStrength).append(", i.e. ").append(
							RestrictedCiphers.CipherStrength
									.fromOrdinal(cipherStrength)).toString());

		try {
			switch (this.cipherStrength) {
			case 0:
				this.enabledCiphers = JSSEUtil
						.convertCiphers(SSLFactory_ibm.supportedCipherSuites);
				break;
			case 1:
				this.enabledCiphers = JSSEUtil
						.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutExportAndWeaker);
				break;
			case 2:
				this.enabledCiphers = JSSEUtil
						.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow128Bit);
				break;
			case 3:
				this.enabledCiphers = JSSEUtil
						.convertCiphers(SSLFactory_ibm.cipherSuitesWithout128BitAndBelow);
				break;
			case 4:
				this.enabledCiphers = JSSEUtil
						.convertCiphers(SSLFactory_ibm.cipherSuitesWithoutBelow256Bit);
				break;
			default:
				throw new IllegalArgumentException(new StringBuilder().append(
						"Unknown option ").append(this.cipherStrength).toString());
			}

		} catch (AXSecurityException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

}
