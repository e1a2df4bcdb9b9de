/*
 * Opens a JMS client link over TLS by layering an SSL socket on the plain TCP socket that the
 * parent link class creates. connect first runs _initSSL, which does its work once per connection
 * because disconnect clears _sslInitDone. _initSSL resolves parameters from the link properties or
 * the global defaults, builds trust material, the client identity and a TrustManagerFactory, then
 * calls _getSSLContext to take a protocol from the try list and build the context and socket
 * factory. connect then retries with the next protocol whenever filtering leaves no cipher suite
 * or the handshake fails. After a successful handshake it checks the host name, swaps the link's
 * socket and streams to the TLS ones, and runs the link handshake; cancelSSL can later swap the
 * plain socket back in.
 */
package com.tibco.tibjms;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TibjmsxLinkSSL extends TibjmsxLinkTcp {
	/**
	 * Host name verifier returned by TibjmsSSL.getHostNameVerifier(); when it is non-null,
	 * HV.verify hands the whole decision to it and skips the CN/SAN comparison.
	 */
	TibjmsSSLHostNameVerifier	_verifier;
	boolean						_verifyHostName;

	/**
	 * Plain TCP socket and streams saved by connect just before switching to TLS, so that
	 * cancelSSL can restore them.
	 */
	Socket						_originalSocket;
	DataInputStream				_originalInput;
	DataOutputStream			_originalOutput;

	/**
	 * TLS socket and streams kept by cancelSSL after the link drops back to TCP; closeSocket uses
	 * _sslSocket so the TLS layer is still closed.
	 */
	Socket						_sslSocket;
	DataInputStream				_sslInput;
	DataOutputStream			_sslOutput;

	boolean						_auth_only;
	/**
	 * When true, traceAfterSent calls cancelSSL; connect and cancelSSL reset it to false.
	 */
	boolean						_request_cancel_ssl;
	boolean						_cancelled;
	boolean						_sslInitDone;

	String						_expected_hostname;
	/**
	 * Candidate protocols, used from the end of the list by _getSSLContext; _sslProtocol holds the
	 * one in use and is null once the list is used up.
	 */
	List<String>				_tryProtocols;
	String						_sslProtocol;
	KeyStore					_trustedCerts;
	TibjmsSSLClientIdentity		_clientIdentity;
	TrustManagerFactory			_tmf;
	/**
	 * Trust managers passed to SSLContext.init: either the accept-all manager or the managers from
	 * _tmf. It survives disconnect, so it is built once per link object.
	 */
	TrustManager[]				_serverVerifier;
	SSLContext					_sslContext;
	SSLSocketFactory			_sslSocketFactory;
	String[]					_cipherSuites;
	PrintStream					_ssl_tracer;
	PrintStream					_ssl_debug_tracer;

	/**
	 * All fields start null or false except _verifyHostName, which starts true so host checks stay
	 * on unless _initSSL turns them off.
	 */
	TibjmsxLinkSSL(LinkEventHandler handler) throws JMSException {
		super(handler);

		_verifier			= null;
		_verifyHostName		= true;

		_originalSocket		= null;
		_originalInput		= null;
		_originalOutput		= null;

		_sslSocket			= null;
		_sslInput			= null;
		_sslOutput			= null;

		_auth_only			= false;
		_request_cancel_ssl	= false;
		_cancelled			= false;
		_sslInitDone		= false;

		_expected_hostname	= null;
		_tryProtocols		= null;
		_sslProtocol		= null;
		_trustedCerts		= null;
		_clientIdentity		= null;
		_tmf				= null;
		_serverVerifier		= null;
		_sslContext			= null;
		_sslSocketFactory	= null;
		_cipherSuites		= null;
		_ssl_tracer			= null;
		_ssl_debug_tracer	= null;
	}

	/**
	 * Uses the link's own tracer and falls back to the global default parameters; may still return
	 * null, and callers then skip tracing.
	 */
	PrintStream _getTracer() {
		PrintStream tracer = _ssl_tracer;

		if (tracer == null) {
			TibjmsSSLParams default_params = TibjmsSSL.getDefaultParameters();
			tracer = default_params.tracer;
		}
		return tracer;
	}

	PrintStream _getDebugTracer() {
		PrintStream tracer = _ssl_debug_tracer;

		if (tracer == null) {
			TibjmsSSLParams default_params = TibjmsSSL.getDefaultParameters();
			tracer = default_params.debug_tracer;
		}
		return tracer;
	}

	/**
	 * Fills only the tracers that are still null, so a tracer already taken from link-specific
	 * parameters in _initSSL is not replaced by the default.
	 */
	void _setTracers() {
		if (_ssl_tracer == null) {
			_ssl_tracer = _getTracer();
		}
		if (_ssl_debug_tracer == null) {
			_ssl_debug_tracer = _getDebugTracer();
		}
	}

	/**
	 * Checks the peer certificate against the expected name, in this order: verification disabled
	 * means accept; no session or no peer certificate means reject; a custom verifier decides if
	 * set; otherwise the CN or any SAN entry must match.
	 */
	class HV implements HostnameVerifier {
		HV() {}

		public boolean verify(String hostname, SSLSession session) {
			Certificate[] certs = null;
			Certificate cert = null;
			String CN = null;
			List<String> altnames = null;
			PrintStream tracer = _getTracer();

			if (!_verifyHostName) {
				if (tracer != null) {
					TibjmsSSL._sslTrace(tracer, "Host Name Verification is disabled, accepting without verification", null);
				}
				return true;
			}

			if (session == null) {
				if (tracer != null) {
					TibjmsSSL._sslTrace(tracer, "Host Name Verification cannot be performed without a valid session", null);
				}
				return false;
			}

			try {
				certs = session.getPeerCertificates();
			} catch (SSLPeerUnverifiedException peve) {
				if (tracer != null) {
					TibjmsSSL._sslTrace(tracer, "Unable to get server certificates, reason: " + peve.getMessage(), null);
				}
				return false;
			}
			// Only the first entry, the peer's own certificate in the chain order JSSE returns, is
			// checked.
			if (certs != null && certs.length != 0) {
				cert = certs[0];
			}

			if (cert == null) {
				if (tracer != null) {
					TibjmsSSL._sslTrace(tracer, "Unable to get server certificates, reason: No server side certificate.", null);
				}
				return false;
			}

			CN = TibjmsSSL.getCertCN((X509Certificate)cert);
			altnames = TibjmsSSL.getCertSAN((X509Certificate)cert);

			if (tracer != null) {
				TibjmsSSL._sslTrace(tracer, "VerifyHostName: expected name: [" + hostname + "], certificate CN: [" + CN +
						"], certificate SAN: [" + String.join(", ", altnames) + "]", null);
			}

			// if customer-specific hostname verifier is set, use it
			if (_verifier != null) {
				try {
					// The custom verifier receives both the URL host and the expected name. A
					// JMSSecurityException rejects the peer; any normal return accepts it without
					// the built-in CN/SAN check.
					_verifier.verifyHostName(_linkURL.host, hostname, CN, (X509Certificate)cert);
				} catch (JMSSecurityException jmse1) {
					if (tracer != null) {
						TibjmsSSL._sslTrace(tracer, "host name verification by custom verifier has failed"
								+ "  with exception message: " + jmse1.getMessage(), null);
					}
					return false;
				}
				return true;
			}

			// A null expected name falls back to the host from the link URL.
			if (hostname == null) {
				hostname = _linkURL.host;
			}

			// do CN/SAN verification
			if (!hostMatches(hostname, CN) && !SANIncludes(hostname, altnames)) {
				if (tracer != null) {
					String names = CN;
					if (altnames.size() > 0) {
						names = names + ", " + String.join(", ", altnames);
					}
					TibjmsSSL._sslTrace(tracer, "Names in the certificate [" + names +
							"] do not match expected host name [" + hostname + "]", null);
				}
				return false;
			}

			return true;
		}

		/**
		 * Returns false for a null list and otherwise applies hostMatches to each entry until one
		 * matches.
		 */
		private boolean SANIncludes(String hostname, List<String> SAN) {
			if (SAN == null) {
				return false;
			}
			for(String san: SAN){
			    if(hostMatches(hostname, san)){
			        return true;
			    }
			}
			return false;
		}

		/**
		 * Case-insensitive match with one leading wildcard label. For example, with
		 * "*.example.com", "broker.example.com" gives ".example.com" from its first dot and
		 * matches. "a.b.example.com" gives ".b.example.com" and fails, so the wildcard covers only
		 * one label. "example.com" gives ".com" and fails. A bare "*" matches any name, and a
		 * pattern such as "*x" is rejected.
		 */
		private boolean hostMatches(String hostname, String san) {
			int dot_pos = 0;
			String match_suffix = null;

			if (san == null || san.length() == 0) {
				return false;
			}
			if (san.charAt(0) != '*') {
				return hostname.equalsIgnoreCase(san);
			}
			if (san.equals("*")) {
				return true;
			}
			if (!san.startsWith("*.")) {
				return false;
			}
			dot_pos = hostname.indexOf('.');
			if (dot_pos < 0) {
				// 'hostname' doesn't have a FQDN, so can't match
				return false;
			}
			match_suffix = san.substring(1);
			return hostname.substring(dot_pos).equalsIgnoreCase(match_suffix);
		}
	}

	/**
	 * Builds the per-connection TLS state; it returns at once if already done, and on success sets
	 * _sslInitDone so reconnects after disconnect run it again.
	 */
	void _initSSL() throws JMSException, JMSSecurityException {
		TibjmsSSLParams params = null;
		boolean debug_trace = false;
		Map env_props = _properties;

		if (_sslInitDone) {
			// already done, nothing to do
			return;
		}

		// Link properties are used only if they carry SSL parameters; otherwise the global default
		// parameter object is used as is.
		if (env_props != null) {
			if (!TibjmsSSL._hasSSLParams(env_props)) {
				env_props = null;
			}
		}

		if (env_props != null) {
			// have SSL params in environment
			params = new TibjmsSSLParams();
			TibjmsSSL.initFromEnvironment(env_props, params);

			// A null password, an empty one or one starting with a NUL char counts as unset. The
			// default password is copied into a new array, so erasing params.password at the end
			// leaves the defaults intact; otherwise the link's login password is used.
			if (params.password == null || params.password.length == 0 || params.password[0] == 0) {
				TibjmsSSLParams default_params = TibjmsSSL.getDefaultParameters();

				if (default_params.password != null && default_params.password.length > 0 && default_params.password[0] != 0) {
					params.password = new char[default_params.password.length];
					System.arraycopy(default_params.password, 0, params.password, 0, default_params.password.length);
				} else if (_password != null) {
					params.password = _password.toCharArray();
				}
			}
		} else {
			params = TibjmsSSL.getDefaultParameters();
		}

		_ssl_tracer = params.tracer;
		_auth_only = params.auth_only;
		debug_trace = params.debug_trace;
		// Debug tracing is on if either the link parameters or the global defaults ask for it.
		if (!debug_trace) {
			TibjmsSSLParams default_params = TibjmsSSL.getDefaultParameters();
			debug_trace = default_params.debug_trace;
		}
		// disable vendor debug tracing unless it was explicitly properly initialized
		TibjmsSSL._enableVendorTrace(debug_trace);

		TibjmsSSL.initialize(params, params.vendor);
		_setTracers();

		// disable_verify_host turns off both the certificate trust check and the host name check;
		// disable_verify_hostname turns off only the name check.
		if (params.disable_verify_host) {
			_verifyHostName = false;
		} else {
			_verifyHostName = !params.disable_verify_hostname;
		}
		_expected_hostname = params.expected_hostname;
		// Without an explicit expected name, the URL host is the name checked after the handshake.
		if (_expected_hostname == null) {
			_expected_hostname = _linkURL.host;
		}

		if (_serverVerifier == null) {
			if (params.disable_verify_host) {
				// The anonymous manager's check methods are empty, so any certificate chain is
				// accepted; no custom host name verifier is fetched in this branch.
				if (_ssl_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_tracer, "WARNING: server verification is disabled, will trust any server.", null);
				}
				// Trust all certs.
		        _serverVerifier = new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
			            return null;
			        }
			        public void checkClientTrusted(X509Certificate[] certs, String authType) {
			        }
			        public void checkServerTrusted(X509Certificate[] certs, String authType) {
			        }
			    } };
			} else {
				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Get our trusted certs for server verification", null);
				}
				// May return null, in which case _tmf.init below falls back to the JVM's default
				// trust store.
				_trustedCerts = TibjmsSSL._createTrustedCerts(params);
				if (_ssl_debug_tracer != null) {
					try {
						if (_trustedCerts != null) {
							TibjmsSSL._sslTrace(_ssl_debug_tracer, "Have '" + _trustedCerts.size() + "' trusted certs", null);
						} else {
							TibjmsSSL._sslTrace(_ssl_debug_tracer, "Have '0' trusted certs", null);
						}
					} catch (KeyStoreException kse) {
						// ignore this
					}
				}

				// The custom verifier is fetched only when server verification is enabled.
				_verifier = TibjmsSSL.getHostNameVerifier();
			}
		}

		if (_clientIdentity == null) {
			if (_ssl_debug_tracer != null) {
				TibjmsSSL._sslTrace(_ssl_debug_tracer, "Create client identity from parameters", null);
			}
			_clientIdentity = TibjmsSSL.createIdentity(params);
		}

		// Built once per link object, because disconnect keeps _tmf and this null check skips
		// rebuilding.
		if (_tmf == null) {
			try {
				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Get a default TrustManagerFactory instance", null);
				}
				_tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				if (_tmf != null) {
					try {
						if (_ssl_debug_tracer != null) {
							if (_trustedCerts == null) {
								TibjmsSSL._sslTrace(_ssl_debug_tracer, "Initialize the default TrustManagerFactory with default system trusted certs", null);
							} else {
								TibjmsSSL._sslTrace(_ssl_debug_tracer, "Initialize the default TrustManagerFactory with our trusted certs", null);
							}
						}
						// A null KeyStore makes TrustManagerFactory use the JVM's default trusted
						// certificates instead of our own.
						_tmf.init(_trustedCerts);
						if (_ssl_debug_tracer != null) {
							Provider tmf_provider = _tmf.getProvider();
							TibjmsSSL._sslTrace(_ssl_debug_tracer, "TLS provider is: " + tmf_provider.toString(), null);
						}

					} catch (KeyStoreException nsae) {
						JMSSecurityException jmse = new JMSSecurityException("Unable to create TrustManagerFactory: " + nsae.getMessage());

						jmse.setLinkedException(nsae);
						throw jmse;
					}
				}
			} catch (NoSuchAlgorithmException nsae) {
				JMSSecurityException jmse = new JMSSecurityException("Unable to create TrustManagerFactory: " + nsae.getMessage());

				jmse.setLinkedException(nsae);
				throw jmse;
			}
		}

		// Rebuilt on every init; since _getSSLContext takes from the end, the last protocol in
		// TibjmsSSL._protocols is tried first.
		_tryProtocols = new ArrayList<String>();
		Collections.addAll(_tryProtocols, TibjmsSSL._protocols);

		// get the SSL socket factory
		_getSSLContext();

		// Null here means the protocol list was empty, because _getSSLContext only clears
		// _sslProtocol when nothing is left to try.
		if (_sslProtocol == null) {
			throw new JMSSecurityException("Can not initialize TLS client: no TLS protocol to use.");
		}

		// create and fill in the cipher suites
		if (_cipherSuites == null) {
			// Computed once from the parameters and the first socket factory, then reused by later
			// connects.
			_cipherSuites = TibjmsSSL._getCipherSuites(params, _sslSocketFactory);
		}

		if (_ssl_debug_tracer != null && _cipherSuites != null && _cipherSuites.length > 0) {
			TibjmsSSL._sslTrace(_ssl_debug_tracer, "User specified cipher(s):", null);
			for (int i = 0; i < _cipherSuites.length; i++) {
				TibjmsSSL._sslTrace(_ssl_debug_tracer, "        " + _cipherSuites[i], null);
			}
		}

		// Only a parameter object built for this link is erased; the shared default parameters
		// keep their password.
		if (env_props != null) {
			TibjmsSSL._erasePass(params.password);
		}
		_sslInitDone = true;
	}

	/**
	 * Takes the last remaining protocol, removes it, and builds a new SSLContext and socket
	 * factory for it. For example, with [A, B, C] the first call uses C and leaves [A, B], a
	 * failure moves to B, then A, then sets _sslProtocol to null. Key managers come from the
	 * identity's cached factory, from a factory built from the identity, or from an empty factory.
	 */
	void _getSSLContext() throws JMSException {
		Integer size = _tryProtocols.size();
		KeyManager[] keys = null;

		if (size > 0) {
			_sslProtocol = _tryProtocols.get(size - 1);
			_tryProtocols.remove(_sslProtocol);

			try {
				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Get SSLContext for protocol: " + _sslProtocol, null);
				}
				_sslContext = SSLContext.getInstance(_sslProtocol);

			} catch (NoSuchAlgorithmException nsae) {
				JMSException jmse = new JMSException("Failed to create SSLContext: " + nsae.getMessage());

				jmse.setLinkedException(nsae);
				throw jmse;
			}

			try {
				KeyManagerFactory kmf = null;
				if (_clientIdentity != null && _clientIdentity.kmf != null) {
					kmf = _clientIdentity.kmf;
					keys = kmf.getKeyManagers();
					if (_ssl_debug_tracer != null) {
						TibjmsSSL._sslTrace(_ssl_debug_tracer, "Have " + keys.length + " key managers from client's KeyManagerFactory", null);
					}
				} else {
					try {
						if (_clientIdentity != null) {
							// create a KeyManagerFactory from the client identity
							if (_ssl_debug_tracer != null) {
								TibjmsSSL._sslTrace(_ssl_debug_tracer, "Create a default KeyManagerFactory using the client identity", null);
							}
							// The new factory is stored on the identity, so contexts for fallback
							// protocols reuse it through the first branch.
							kmf = TibjmsSSL.createKMF(null, _clientIdentity.identity);
							_clientIdentity.kmf = kmf;
						} else {
							if (_ssl_debug_tracer != null) {
								TibjmsSSL._sslTrace(_ssl_debug_tracer, "Create a default KeyManagerFactory using no client identity", null);
							}
							// Without a client identity, an empty factory yields key managers with
							// no keys, so the client presents no certificate.
							kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
							kmf.init(null, null);
						}
						keys = kmf.getKeyManagers();
						if (_ssl_debug_tracer != null) {
							TibjmsSSL._sslTrace(_ssl_debug_tracer, "Default KeyManagerFactory has " + keys.length + " KeyManagers", null);
						}
					} catch (NullPointerException npe1) {
						JMSException jmse2 = new JMSException("Failed to initialize empty KeyManagerFactory: " + npe1.getMessage());

						jmse2.setLinkedException(npe1);
						throw jmse2;
					} catch (KeyStoreException kse1) {
						JMSException jmse2 = new JMSException("Failed to initialize empty KeyManagerFactory: " + kse1.getMessage());

						jmse2.setLinkedException(kse1);
						throw jmse2;
					} catch (NoSuchAlgorithmException nsae1) {
						JMSException jmse2 = new JMSException("Failed to initialize empty KeyManagerFactory: " + nsae1.getMessage());

						jmse2.setLinkedException(nsae1);
						throw jmse2;
					} catch (UnrecoverableKeyException uke1) {
						JMSException jmse2 = new JMSException("Failed to initialize empty KeyManagerFactory: " + uke1.getMessage());

						jmse2.setLinkedException(uke1);
						throw jmse2;
					} catch (IllegalStateException ise1) {
						JMSException jmse2 = new JMSException("Failed to initialize empty KeyManagerFactory: " + ise1.getMessage());

						jmse2.setLinkedException(ise1);
						throw jmse2;
					}
				}

				// See if we have server verifier, in case we want to skip server verification
				if (_serverVerifier == null && _tmf != null) {
					_serverVerifier = _tmf.getTrustManagers();
				}

				if (keys == null && _serverVerifier == null) {
					throw new JMSException("Failed to initialize SSLContext, missing key manager or server verifier");
				}

				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Initialize the SSLcontext", null);
				}
				// When a PKCS#11 provider is loaded, the context draws its randomness from that
				// provider; otherwise it uses a default SecureRandom.
				if (TibjmsSSL._pkcs11Provider != null) {
					try {
						_sslContext.init(keys, _serverVerifier, SecureRandom.getInstance("PKCS11", TibjmsSSL._pkcs11Provider));
					} catch (NoSuchAlgorithmException nsae) {
						JMSException jmse2 = new JMSException("Failed to initialize SSLContext: " + nsae.getMessage());

						jmse2.setLinkedException(nsae);
						throw jmse2;
					} catch (IllegalArgumentException iae1) {
						JMSException jmse2 = new JMSException("Failed to initialize SSLContext: " + iae1.getMessage());

						jmse2.setLinkedException(iae1);
						throw jmse2;
					}
				} else {
					_sslContext.init(keys, _serverVerifier, new SecureRandom());
				}
				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "SSLcontext initialized", null);
				}
			} catch (KeyManagementException kme1) {
				JMSException jmse = new JMSException("Failed to initialize SSLContext: " + kme1.getMessage());

				jmse.setLinkedException(kme1);
				throw jmse;
			}

			if (_sslContext != null) {
				// Replaces the factory used by connect, so after a fallback the next loop pass
				// creates sockets for the new protocol.
				_sslSocketFactory = _sslContext.getSocketFactory();

				if (_sslSocketFactory == null) {
					throw new JMSException("Failed to get SSL SocketFactory");
				}
				if (_ssl_debug_tracer != null) {
					String[] supported = _sslSocketFactory.getSupportedCipherSuites();
					String[] defaults = _sslSocketFactory.getDefaultCipherSuites();

					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Socket supported ciphers:", null);
					for (int i = 0; i < supported.length; i++) {
						TibjmsSSL._sslTrace(_ssl_debug_tracer, "        " + supported[i], null);
					}
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Socket default ciphers:", null);
					for (int i = 0; i < defaults.length; i++) {
						TibjmsSSL._sslTrace(_ssl_debug_tracer, "        " + defaults[i], null);
					}
				}
			} else {
				throw new JMSException("Failed to create SSLContext");
			}
		} else {
			if (_ssl_debug_tracer != null) {
				TibjmsSSL._sslTrace(_ssl_debug_tracer, "No TLS protocols left to try", null);
			}
			// Null tells _initSSL and connect that no protocol is left, which ends their retry
			// logic.
			_sslProtocol = null;
		}
	}

	/**
	 * Sets only the expected name; _initSSL overwrites it from the parameters whenever its full
	 * body runs.
	 */
	public void setHostNameVerifier(String expected_hostname) {
		_expected_hostname = expected_hostname;
	}

	@Override
	void connect(TibjmsxURL url) throws JMSException, JMSSecurityException {
		SSLSocket sslSocket = null;
		String[] trimmed_cipher_suites = null;

		_linkURL = url;
		_ssl_failed = false;
		_request_cancel_ssl = false;

		_initSSL();

		if (_sslSocketFactory == null) {
			throw new JMSException("Failed to create SSL SocketFactory");
		}

		try {
			// loop to give us a chance to try next protocol on failure...
			while (_sslProtocol != null) {
				// Each pass opens a fresh TCP socket, because a failed TLS attempt cannot be
				// reused.
				_createSocket();

				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "initial normal socket: " + _socket.toString(), null);
				}

				// create an SSL socket on top of normal TCP
				sslSocket = (SSLSocket)_sslSocketFactory.createSocket(_socket, _socket.getInetAddress().getHostName(), _socket.getPort(), true);
				if (sslSocket == null) {
					throw new JMSException("Failed to create SSL socket");
				}

				// get user-specified cipher suites, or if not specified default ones
				String cipher_suites[] = null;

				if (_cipherSuites != null) {
					cipher_suites = _cipherSuites;
				} else {
					// use default cipher(s)
					cipher_suites = sslSocket.getEnabledCipherSuites();
				}

				// get only those that are actually supported
				trimmed_cipher_suites = TibjmsSSL._filterCipherSuites(cipher_suites, _sslSocketFactory, _ssl_debug_tracer);

				// If filtering leaves no cipher suite for this factory, the next protocol is
				// tried; the error is thrown only when none remain.
				if (trimmed_cipher_suites == null || trimmed_cipher_suites.length == 0) {
					_getSSLContext();
					if (_sslProtocol == null) {
						throw new JMSException("No cipher suites available");
					}
					// got new protocol - loop again...
					continue;
				}

				// set the ciphers and protocols we want to use
				sslSocket.setEnabledCipherSuites(trimmed_cipher_suites);
				// Enabling exactly the current protocol makes each pass test one protocol, so a
				// fallback really uses the next one.
				String enable_protocols[] = new String[1];
				enable_protocols[0] = _sslProtocol;
				sslSocket.setEnabledProtocols(enable_protocols);
				sslSocket.setUseClientMode(true);

				if (_ssl_debug_tracer != null) {
					TibjmsSSL._sslTrace(_ssl_debug_tracer, "Start SSL socket handshake", null);
				}
				// and start the handshake to see if we can connect...
				try {
					sslSocket.startHandshake();
				} catch (Exception e) {
					if (_ssl_debug_tracer != null) {
						TibjmsSSL._sslTrace(_ssl_debug_tracer, "Failed to connect with protocol: " + _sslProtocol, null);
					}
					// On handshake failure the next protocol is prepared; when none is left, the
					// original exception goes to the outer catch.
					_getSSLContext();
					if (_sslProtocol == null) {
						throw e;
					}
					if (_ssl_debug_tracer != null) {
						TibjmsSSL._sslTrace(_ssl_debug_tracer, "Try next protocol", null);
					}
					// try other protocol
					continue;
				}
				break;
			}
			if (_ssl_debug_tracer != null) {
				TibjmsSSL._sslTrace(_ssl_debug_tracer, "SSL socket handshake completed", null);
			}

			// The host check runs after the handshake on the established session; a failure thrown
			// here is also caught below and wrapped again with the URL.
			if (_expected_hostname != null && _verifyHostName) {
				HostnameVerifier hostVerifier = new HV();
				boolean ok = hostVerifier.verify(_expected_hostname, sslSocket.getSession());

				if (!ok) {
					disconnect();
					_ssl_failed = true;
					throw new JMSException("Failed to connect via TLS to [" + _linkURL.url + "]");
				}
			}

			// keep original socket and streams for cancelSSL()
			_originalSocket = _socket;
			_originalInput = _input;
			_originalOutput = _output;
			// now we can switch to SSL socket
			_socket = sslSocket;
			_socket.setTcpNoDelay(true);
			_socket.setSoLinger(false, 0);

			// open our buffered data io streams on top of TLS
			_input = new DataInputStream(new BufferedInputStream(_socket.getInputStream(), 32768));
			_output = new DataOutputStream(_socket.getOutputStream());

			_state = 1;

			_doHandshake(true);
		} catch (Exception e) {
			// A JMSSecurityException (matched by class name) stays a security exception;
			// everything else becomes a plain JMSException, both linking the cause.
			disconnect();
			_ssl_failed = true;
			if (e.getClass().getName().contains("JMSSecurityException")) {
				JMSSecurityException jmse = new JMSSecurityException("Failed to connect via TLS to [" + _linkURL.url + "]" +
						(e.getMessage() != null ? ": " + e.getMessage() : ""));
				jmse.setLinkedException(e);
				throw jmse;
			} else {
				JMSException jmse = new JMSException("Failed to connect via TLS to [" + _linkURL.url + "]" +
						(e.getMessage() != null ? ": " + e.getMessage() : ""));
				jmse.setLinkedException(e);
				throw jmse;
			}
		}
	}

	@Override
	void closeSocket() {
		// after cancelSSL(), close the kept TLS socket
		if (_sslSocket != null) {
			_socket = _sslSocket;
		}
		super.closeSocket();
	}

	/**
	 * Swaps the link back to the plain TCP socket and streams saved by connect, so it only makes
	 * sense after a successful connect.
	 */
	void cancelSSL() {
		// keep the current TLS socket and streams
		_sslSocket = _socket;
		_sslInput = _input;
		_sslOutput = _output;

		// restore original socket and streams
		_socket = _originalSocket;
		_input = _originalInput;
		_output = _originalOutput;

		_cancelled = true;
		_request_cancel_ssl = false;
	}

	@Override
	void traceAfterSent() {
		String cipher_suite = null;
		PrintStream tracer = _getTracer();

		if (tracer != null && _socket != null) {
			// get some TLS-specific trace data
			try {
				SSLSession session = ((SSLSocket)_socket).getSession();
				cipher_suite = session.getCipherSuite();
				TibjmsSSL._sslTrace(tracer, "selected cipher: " + cipher_suite, null);
			} catch (Exception any_exception) {
				// ignore this error, can't get cipher
			}
		}

		if (_request_cancel_ssl == true) {
			// reset ssl and complete back to normal TCP...
			cancelSSL();   // does the SSL-specific work

			if (tracer != null) {
				String user = (_userName != null) ? _userName : "???";
				TibjmsSSL._sslTrace(tracer, "TLS reset to TCP for connID=" + _linkId + ", user='" + user + "'", null);
			}
		}
	}

	@Override
	void disconnect() {
		super.disconnect();
		_sslInitDone = false;
	}

	// the server asked for a new handshake on this link
	void _renegotiate() {
		// Only an SSLSocket is asked to handshake, so a link switched back to TCP ignores the
		// request; an IOException is traced, not thrown.
		try {
			if (_socket instanceof SSLSocket)
				((SSLSocket)_socket).startHandshake();
		} catch (java.io.IOException e) {
			TibjmsSSL._sslTrace(_ssl_debug_tracer, "renegotiation failed: " + e.getMessage(), null);
		}
	}
}
