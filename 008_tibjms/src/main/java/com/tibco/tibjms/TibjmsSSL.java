package com.tibco.tibjms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

/**
 * Static TLS settings and helpers of the client, on JSSE: the default parameters, reading the
 * com.tibco.tibjms.ssl.* properties, trusted certificates, the client identity, cipher suites and
 * certificate names.
 */
public class TibjmsSSL {
	/**
	 * Every SSL property key starts with this prefix, and _hasSSLParams relies on it to tell
	 * whether a property map holds any SSL settings.
	 */
	static final String _PREFIX = "com.tibco.tibjms.ssl.";

	/**
	 * Protocols to try, least preferred first: the link takes them from the end.
	 */
	static final String[] _protocols = { "TLSv1.2", "TLSv1.3" };

	/**
	 * A PKCS#11 provider for the link's SecureRandom. No parameter names a PKCS#11 token, so it
	 * stays null and the link uses the default SecureRandom.
	 */
	static Provider _pkcs11Provider = null;

	/**
	 * Encodings of certificate and key data; the value is the index of the name. 0 means the
	 * encoding is derived from the file name or, failing that, from the data.
	 */
	private static final int _AUTO = 0, _PEM = 1, _DER = 2, _PKCS8 = 3, _PKCS12 = 4, _JKS = 5;
	/**
	 * Indexed by the encoding constants. Index 0 is null, so lookups by name start at 1.
	 */
	private static final String[] _encodingNames = { null, "PEM", "DER", "PKCS8", "PKCS12", "JKS" };

	/**
	 * Cipher suites known by name: product name, Java name, Java alternative name, IANA id,
	 * OpenSSL name, description. The product names follow OpenSSL's. A specification may use any
	 * of these names, or any Java name the socket factory supports.
	 */
	private static final TibjmsSSLCipherInfo[] _ciphers = {
		_cipher("TLS_AES_256_GCM_SHA384", "TLS_AES_256_GCM_SHA384", null, 0x1302, "TLSv1.3 AES-256-GCM"),
		_cipher("TLS_AES_128_GCM_SHA256", "TLS_AES_128_GCM_SHA256", null, 0x1301, "TLSv1.3 AES-128-GCM"),
		_cipher("TLS_CHACHA20_POLY1305_SHA256", "TLS_CHACHA20_POLY1305_SHA256", null, 0x1303, "TLSv1.3 CHACHA20-POLY1305"),
		_cipher("ECDHE-ECDSA-AES256-GCM-SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", null, 0xC02C, "TLSv1.2 ECDHE ECDSA AES-256-GCM"),
		_cipher("ECDHE-ECDSA-AES128-GCM-SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", null, 0xC02B, "TLSv1.2 ECDHE ECDSA AES-128-GCM"),
		_cipher("ECDHE-RSA-AES256-GCM-SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", null, 0xC030, "TLSv1.2 ECDHE RSA AES-256-GCM"),
		_cipher("ECDHE-RSA-AES128-GCM-SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", null, 0xC02F, "TLSv1.2 ECDHE RSA AES-128-GCM"),
		_cipher("ECDHE-ECDSA-CHACHA20-POLY1305", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", null, 0xCCA9, "TLSv1.2 ECDHE ECDSA CHACHA20-POLY1305"),
		_cipher("ECDHE-RSA-CHACHA20-POLY1305", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", null, 0xCCA8, "TLSv1.2 ECDHE RSA CHACHA20-POLY1305"),
		_cipher("ECDHE-ECDSA-AES256-SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", null, 0xC024, "TLSv1.2 ECDHE ECDSA AES-256-CBC"),
		_cipher("ECDHE-ECDSA-AES128-SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", null, 0xC023, "TLSv1.2 ECDHE ECDSA AES-128-CBC"),
		_cipher("ECDHE-RSA-AES256-SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", null, 0xC028, "TLSv1.2 ECDHE RSA AES-256-CBC"),
		_cipher("ECDHE-RSA-AES128-SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", null, 0xC027, "TLSv1.2 ECDHE RSA AES-128-CBC"),
		_cipher("DHE-RSA-AES256-GCM-SHA384", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", null, 0x009F, "TLSv1.2 DHE RSA AES-256-GCM"),
		_cipher("DHE-RSA-AES128-GCM-SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", null, 0x009E, "TLSv1.2 DHE RSA AES-128-GCM"),
		_cipher("DHE-RSA-AES256-SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", null, 0x006B, "TLSv1.2 DHE RSA AES-256-CBC"),
		_cipher("DHE-RSA-AES128-SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", null, 0x0067, "TLSv1.2 DHE RSA AES-128-CBC"),
		_cipher("AES256-GCM-SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384", null, 0x009D, "TLSv1.2 RSA AES-256-GCM"),
		_cipher("AES128-GCM-SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256", null, 0x009C, "TLSv1.2 RSA AES-128-GCM"),
		_cipher("AES256-SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256", null, 0x003D, "TLSv1.2 RSA AES-256-CBC"),
		_cipher("AES128-SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256", null, 0x003C, "TLSv1.2 RSA AES-128-CBC"),
		_cipher("AES256-SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", null, 0x0035, "RSA AES-256-CBC SHA1"),
		_cipher("AES128-SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", null, 0x002F, "RSA AES-128-CBC SHA1"),
		_cipher("DES-CBC3-SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, "RSA 3DES-EDE-CBC SHA1"),
	};

	/**
	 * Built lazily by getDefaultParameters and shared: setHostNameVerifier changes it for everyone
	 * who uses the defaults.
	 */
	private static TibjmsSSLParams _defaultParams = null;

	private TibjmsSSL() {
	}

	/**
	 * The product name is passed as the OpenSSL name too, since the table's product names follow
	 * OpenSSL's.
	 */
	private static TibjmsSSLCipherInfo _cipher(String name, String javaName, String javaAltName, int id, String desc) {
		return new TibjmsSSLCipherInfo(name, javaName, javaAltName, id, name, desc);
	}

	static void _sslTrace(PrintStream tracer, String message, Object[] args) {
		TibjmsxTrace.write(tracer, "[TibjmsSSL]: " + message, args);
	}

	/**
	 * The parameters used when a connection's properties hold no SSL settings, read once from the
	 * tibco.tibjms.ssl.* system properties that Tibjmsx collects.
	 */
	static synchronized TibjmsSSLParams getDefaultParameters() {
		// Built once only, so later changes to the Tibjmsx values are not seen.
		if (_defaultParams == null) {
			Map env = new HashMap();
			Vector trusted = new Vector();

			_putProperty(env, "vendor", Tibjmsx.ssl_vendor);
			env.put(_PREFIX + "trace", Boolean.valueOf(Tibjmsx.sslTrace));
			// Debug trace is on if the flag is set or if debug_trace has any value at all.
			env.put(_PREFIX + "debug_trace", Boolean.valueOf(Tibjmsx.sslDebugTrace || Tibjmsx.ssl_debug_trace != null));
			_putFlag(env, "auth_only", Tibjmsx.ssl_auth_only);
			_putFlag(env, "enable_verify_host", Tibjmsx.ssl_verify_host);
			_putFlag(env, "enable_verify_hostname", Tibjmsx.ssl_verify_hostname);
			_putProperty(env, "expected_hostname", Tibjmsx.ssl_expected_hostname);
			_putProperty(env, "identity", Tibjmsx.ssl_identity);
			_putProperty(env, "private_key", Tibjmsx.ssl_private_key);
			_putProperty(env, "password", Tibjmsx.ssl_password);
			_putProperty(env, "cipher_suites", Tibjmsx.ssl_ciphers);
			// Up to four trusted-certificate settings. Each one becomes the pair (0, file name),
			// which is the Vector form _readCertList reads.
			for (String name : new String[] { Tibjmsx.ssl_trusted, Tibjmsx.ssl_trusted1, Tibjmsx.ssl_trusted2, Tibjmsx.ssl_trusted3 }) {
				if (name != null) {
					trusted.add(Integer.valueOf(_AUTO));
					trusted.add(name);
				}
			}
			if (!trusted.isEmpty()) {
				env.put(_PREFIX + "trusted_certs", trusted);
			}

			// Assigned before it is filled, so an exception leaves the partly filled parameters in
			// place, and later calls do not retry; the error is only printed.
			_defaultParams = new TibjmsSSLParams();
			try {
				initFromEnvironment(env, _defaultParams);
			} catch (JMSException e) {
				System.err.println("Invalid SSL system property: " + e.getMessage());
			}
		}
		return _defaultParams;
	}

	private static void _putProperty(Map env, String name, String value) {
		if (value != null) {
			env.put(_PREFIX + name, value);
		}
	}

	private static void _putFlag(Map env, String name, String value) {
		if (value != null) {
			// True for "true" or "enabled" in any case; any other value gives false, not an error.
			env.put(_PREFIX + name, Boolean.valueOf(Boolean.parseBoolean(value) || value.equalsIgnoreCase("enabled")));
		}
	}

	static TibjmsSSLHostNameVerifier getHostNameVerifier() {
		return getDefaultParameters().verifier;
	}

	/**
	 * Sets the verifier that ssl:// links use to check the server's host name instead of the
	 * certificate's common name and alternative names; null restores that check.
	 */
	public static void setHostNameVerifier(TibjmsSSLHostNameVerifier verifier) {
		// This changes the shared default parameters, so every later user of the defaults sees the
		// new verifier.
		getDefaultParameters().verifier = verifier;
	}

	static boolean _hasSSLParams(Map env) {
		for (Object key : env.keySet()) {
			// Non-String keys are skipped. Any key with the prefix counts, even when its value is
			// null or of the wrong type.
			if (key instanceof String && ((String)key).startsWith(_PREFIX)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills params from the com.tibco.tibjms.ssl.* properties. Values of an unexpected type are
	 * ignored. Trusted and issuer certificates are read by _readCertList.
	 */
	static void initFromEnvironment(Map env, TibjmsSSLParams params) throws JMSSecurityException {
		Object value;

		if ((value = env.get(_PREFIX + "vendor")) instanceof String) {
			params.vendor = (String)value;
		}
		if ((value = env.get(_PREFIX + "trace")) instanceof Boolean) {
			// true sends the trace to System.out and false turns it off; an absent key leaves the
			// field unchanged.
			params.tracer = ((Boolean)value).booleanValue() ? System.out : null;
		}
		if ((value = env.get(_PREFIX + "debug_trace")) instanceof Boolean) {
			params.debug_trace = ((Boolean)value).booleanValue();
			params.debug_tracer = params.debug_trace ? System.out : null;
		}
		if ((value = env.get(_PREFIX + "enable_verify_host")) instanceof Boolean) {
			// The properties say "enable" while the fields say "disable", hence the negation.
			params.disable_verify_host = !((Boolean)value).booleanValue();
		}
		if ((value = env.get(_PREFIX + "enable_verify_hostname")) instanceof Boolean) {
			params.disable_verify_hostname = !((Boolean)value).booleanValue();
		}
		if ((value = env.get(_PREFIX + "expected_hostname")) instanceof String) {
			params.expected_hostname = (String)value;
		}
		if ((value = env.get(_PREFIX + "auth_only")) instanceof Boolean) {
			params.auth_only = ((Boolean)value).booleanValue();
		}
		if ((value = env.get(_PREFIX + "cipher_suites")) instanceof String) {
			params.cipher_specs = (String)value;
		}
		if ((value = env.get(_PREFIX + "password")) instanceof String) {
			// Held as a char array so that it can be cleared with _erasePass.
			params.password = ((String)value).toCharArray();
		}

		value = env.get(_PREFIX + "identity");
		if (value instanceof String || value instanceof byte[]) {
			Integer encoding = _getEnvEncoding(env, _PREFIX + "identity_encoding");
			// Without an encoding key the encoding is 0, meaning it is derived from the file name
			// or the data.
			params.identity_data = new TibjmsSSLCI(value, encoding == null ? _AUTO : encoding.intValue());
		}
		value = env.get(_PREFIX + "private_key");
		if (value instanceof String || value instanceof byte[]) {
			Integer encoding = _getEnvEncoding(env, _PREFIX + "private_key_encoding");
			params.pk_key_data = new TibjmsSSLCI(value, encoding == null ? _AUTO : encoding.intValue());
		}

		value = env.get(_PREFIX + "trusted_certs");
		if (value instanceof String || value instanceof Vector) {
			params.trusted = _readCertList(value);
		}
		value = env.get(_PREFIX + "issuer_certs");
		if (value instanceof String || value instanceof Vector) {
			params.issuers = _readCertList(value);
		}
	}

	/**
	 * A list of certificates: a file name, or a Vector of pairs, an encoding (an Integer, or a
	 * String that may name one) followed by a file name or the data as byte[].
	 */
	private static Vector _readCertList(Object value) {
		Vector list = new Vector();

		if (value instanceof String) {
			list.add(new TibjmsSSLCI(value, _AUTO));
		} else {
			Vector pairs = (Vector)value;

			// The list is read in pairs. A trailing odd element is ignored, and so is a pair whose
			// data is neither a String nor a byte[]. For example, {"PEM", "ca.pem", 2, bytes}
			// gives a PEM entry and a DER entry.
			for (int i = 0; i + 1 < pairs.size(); i += 2) {
				Object marker = pairs.get(i);
				Object data = pairs.get(i + 1);
				int encoding = _AUTO;

				if (marker instanceof Number) {
					encoding = ((Number)marker).intValue();
				} else if (marker instanceof String) {
					// An unknown name gives 0, so the encoding is derived later instead of being
					// rejected.
					encoding = encodingNameToInt((String)marker);
				}
				if (data instanceof String || data instanceof byte[]) {
					list.add(new TibjmsSSLCI(data, encoding));
				}
			}
		}
		return list;
	}

	/**
	 * The encoding set under key, as an Integer, a number in a String or an encoding name; null
	 * when none is set. An unknown name gives 0.
	 */
	static Integer _getEnvEncoding(Map env, String key) throws JMSSecurityException {
		Object value = env.get(key);

		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return Integer.valueOf(((Number)value).intValue());
		}
		if (!(value instanceof String)) {
			throw new JMSSecurityException("Invalid value of '" + key + "'");
		}
		try {
			// "2" and "DER" both give 2, while an unknown name such as "xyz" gives 0.
			return Integer.valueOf(((String)value).trim());
		} catch (NumberFormatException nfe) {
			return Integer.valueOf(encodingNameToInt((String)value));
		}
	}

	/**
	 * Returns 0 for null or a name that is not an encoding.
	 */
	static int encodingNameToInt(String name) {
		// Starts at 1 to skip the null entry. equalsIgnoreCase(null) is false, so a null name
		// gives 0.
		for (int i = 1; i < _encodingNames.length; i++) {
			if (_encodingNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return _AUTO;
	}

	/**
	 * The encoding named by a "NAME:" prefix (for example "PKCS12:client.p12"), or else by the
	 * file's extension; 0 when neither tells.
	 */
	static int encodingFromFilename(String filename) {
		int colon = filename.indexOf(':');
		int dot = filename.lastIndexOf('.');
		// Without a dot the extension is empty, which falls through to 0.
		String extension = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();

		// A prefix counts only when it names an encoding, so "C:\certs\ca.pem" is read by its
		// extension as PEM. "PKCS12:client.p12" gives 4, and the prefix wins over the extension.
		if (colon > 0 && encodingNameToInt(filename.substring(0, colon)) != _AUTO) {
			return encodingNameToInt(filename.substring(0, colon));
		}
		switch (extension) {
		case "pem":
			return _PEM;
		case "der":
		case "cer":
		case "crt":
			return _DER;
		case "p8":
			return _PKCS8;
		case "p12":
		case "pfx":
			return _PKCS12;
		case "jks":
			return _JKS;
		default:
			return _AUTO;
		}
	}

	/**
	 * The file name without a "NAME:" encoding prefix.
	 */
	static String removeEncoding(String filename) {
		int colon = filename.indexOf(':');

		// This applies the same rule as encodingFromFilename, so both agree on what is a prefix;
		// "C:\ca.pem" is returned whole.
		if (colon > 0 && encodingNameToInt(filename.substring(0, colon)) != _AUTO) {
			return filename.substring(colon + 1);
		}
		return filename;
	}

	/**
	 * JSSE is the only implementation, so there is nothing to set up for a vendor; the vendor and
	 * the parameters are traced to the debug tracer.
	 */
	static void initialize(TibjmsSSLParams params, String vendor) {
		// The parameters' own debug tracer wins; otherwise the default parameters' tracer is used.
		PrintStream tracer = params.debug_tracer != null ? params.debug_tracer : getDefaultParameters().debug_tracer;

		if (tracer != null) {
			_sslTrace(tracer, "initialize JSSE, requested vendor: " + vendor + ", parameters: " + params, null);
		}
	}

	/**
	 * Turns on JSSE's own debug output (javax.net.debug) unless that is already set. JSSE reads
	 * the property once, so this only has an effect before JSSE's first use.
	 */
	static void _enableVendorTrace(boolean enable) {
		// A value that is already set is left alone, so the user's own javax.net.debug setting is
		// not overwritten.
		if (enable && System.getProperty("javax.net.debug") == null) {
			System.setProperty("javax.net.debug", "ssl");
		}
	}

	static void _erasePass(char[] password) {
		if (password != null) {
			Arrays.fill(password, '\0');
		}
	}

	/**
	 * A key store holding every trusted certificate of params, or null when there are none, so
	 * that the JVM's default trusted certificates are used. Certificates are read from PEM or DER
	 * data, or from the certificate entries of a PKCS12 or JKS key store read without a password
	 * (a PKCS12 store whose certificates are encrypted gives none).
	 */
	static KeyStore _createTrustedCerts(TibjmsSSLParams params) throws JMSSecurityException {
		// null stands for the JVM's default trusted certificates, not for an empty trust store.
		if (params.trusted == null || params.trusted.isEmpty()) {
			return null;
		}
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			int count = 0;

			// load(null, null) creates an empty store; a KeyStore must be loaded before entries
			// can be set.
			trusted.load(null, null);
			for (Certificate cert : _certificates(params.trusted)) {
				// The aliases trusted0, trusted1, and so on keep the entries apart, so the same
				// certificate read twice is stored twice.
				trusted.setCertificateEntry("trusted" + count++, cert);
			}
			return trusted;
		} catch (GeneralSecurityException | IOException e) {
			throw _securityException("Unable to create trusted certificates: ", e);
		}
	}

	/**
	 * The certificates of a list of TibjmsSSLCI: PEM or DER data, or the certificate entries of a
	 * PKCS12 or JKS key store read without a password.
	 */
	private static List<Certificate> _certificates(Vector list) throws GeneralSecurityException, IOException, JMSSecurityException {
		List<Certificate> certs = new ArrayList<Certificate>();

		for (Object item : list) {
			TibjmsSSLCI ci = (TibjmsSSLCI)item;
			byte[] data = _readData(ci);

			if (ci.encoding == _PKCS12 || ci.encoding == _JKS) {
				// The store is loaded without a password. getCertificate also returns the first
				// certificate of a key entry's chain, so key entries add their certificate too.
				KeyStore store = _loadKeyStore(data, ci.encoding, null);

				for (String alias : Collections.list(store.aliases())) {
					if (store.getCertificate(alias) != null) {
						certs.add(store.getCertificate(alias));
					}
				}
			} else {
				certs.addAll(_certificates(data));
			}
		}
		return certs;
	}

	/**
	 * The client identity of params, or null when it has none. A PKCS12 or JKS key store (also
	 * binary data of unknown encoding) is read with the password. Otherwise the data holds the
	 * certificate chain in PEM or DER, and the private key, PKCS#8 in PEM or DER and encrypted
	 * with the password or not, is the private key data or else a key in the identity's PEM data.
	 */
	static TibjmsSSLClientIdentity createIdentity(TibjmsSSLParams params) throws JMSSecurityException {
		TibjmsSSLCI ci = params.identity_data;
		// An unset password becomes a zero-length array. The same array reads the store, protects
		// the new key entry and initializes the key manager.
		char[] password = params.password != null ? params.password : new char[0];

		if (ci == null || ci.data == null) {
			return null;
		}
		try {
			TibjmsSSLClientIdentity identity = new TibjmsSSLClientIdentity();
			byte[] data = _readData(ci);

			// While the encoding is 0, any data that is not PEM is read as a PKCS12 store.
			if (ci.encoding == _PKCS12 || ci.encoding == _JKS || (ci.encoding == _AUTO && !_isPEM(data))) {
				identity.identity = _loadKeyStore(data, ci.encoding, password);
			} else {
				Certificate[] chain = _certificates(data).toArray(new Certificate[0]);
				byte[] key_data = data;
				PrivateKey key = null;

				// At least one certificate is required, because chain[0] supplies the key
				// algorithm.
				if (chain.length == 0) {
					throw new JMSSecurityException("No certificate in the client identity");
				}
				// A separate private key source wins. Otherwise the key is searched for in the
				// identity data, which must then hold a PEM key block.
				if (params.pk_key_data != null && params.pk_key_data.data != null) {
					key_data = _readData(params.pk_key_data);
				}
				// The algorithm is taken from the first certificate, so that certificate must be
				// the one matching the key, for example an RSA certificate for an RSA key.
				key = _privateKey(key_data, password, chain[0].getPublicKey().getAlgorithm());
				if (key == null) {
					throw new JMSSecurityException("No private key for the client identity");
				}
				// The key and the chain go into an in-memory PKCS12 store, so both branches end
				// with a KeyStore that createKMF can use.
				identity.identity = KeyStore.getInstance("PKCS12");
				identity.identity.load(null, null);
				// Protected with the same password that createKMF later uses to recover the key,
				// so the two must match.
				identity.identity.setKeyEntry("identity", key, password, chain);
			}
			// The issuers are added after the store is built, to the chain of every key entry in
			// it.
			if (params.issuers != null) {
				_addIssuers(identity.identity, password, _certificates(params.issuers));
			}
			identity.kmf = createKMF(password, identity.identity);
			return identity;
		} catch (GeneralSecurityException | IOException e) {
			throw _securityException("Unable to create the client identity: ", e);
		}
	}

	/**
	 * Appends the issuer certificates that a key's chain does not hold yet to the chain of each
	 * key in the identity key store.
	 */
	private static void _addIssuers(KeyStore identity, char[] password, List<Certificate> issuers) throws GeneralSecurityException {
		for (String alias : Collections.list(identity.aliases())) {
			if (identity.isKeyEntry(alias)) {
				List<Certificate> chain = new ArrayList<Certificate>(Arrays.asList(identity.getCertificateChain(alias)));

				for (Certificate issuer : issuers) {
					// Certificate.equals compares the encoded forms, so an issuer that is already
					// in the chain is not added twice.
					if (!chain.contains(issuer)) {
						chain.add(issuer);
					}
				}
				// Setting the entry again replaces its chain. The key is read and rewritten with
				// the same password, so a key protected by a different password throws here.
				identity.setKeyEntry(alias, identity.getKey(alias, password), password, chain.toArray(new Certificate[0]));
			}
		}
	}

	/**
	 * A KeyManagerFactory of the default algorithm over the identity key store, whose keys are
	 * recovered with password.
	 */
	static KeyManagerFactory createKMF(char[] password, KeyStore identity)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		// The password must be the one that protects the keys; otherwise init throws
		// UnrecoverableKeyException.
		kmf.init(identity, password);
		return kmf;
	}

	/**
	 * The Java names of the cipher suites in params.cipher_specs, in order, or null when none are
	 * specified. Names are separated by ':', ',' or spaces and may be any name of a known suite or
	 * a Java name the factory supports. "ALL" stands for the factory's default suites; a name
	 * prefixed with '-' or '!' is removed from those chosen so far, '+' is ignored.
	 */
	static String[] _getCipherSuites(TibjmsSSLParams params, SSLSocketFactory factory) throws JMSSecurityException {
		List<String> suites = new ArrayList<String>();
		List<String> supported = Arrays.asList(factory.getSupportedCipherSuites());

		// null tells the caller to keep the factory's defaults, and an empty or blank spec counts
		// as none.
		if (params.cipher_specs == null || params.cipher_specs.trim().length() == 0) {
			return null;
		}
		// Example: "ALL:-DES-CBC3-SHA" gives the factory's default suites without
		// TLS_RSA_WITH_3DES_EDE_CBC_SHA.
		for (String name : params.cipher_specs.trim().split("[:,\\s]+")) {
			boolean remove = name.startsWith("-") || name.startsWith("!");
			List<String> java_names = new ArrayList<String>();

			if (remove || name.startsWith("+")) {
				name = name.substring(1);
			}
			if (name.length() == 0) {
				continue;
			}
			if (name.equalsIgnoreCase("ALL")) {
				java_names.addAll(Arrays.asList(factory.getDefaultCipherSuites()));
			} else {
				java_names.add(_javaCipherName(name, supported));
			}
			// Removing before adding keeps each suite once, so a name given again moves to the
			// end: "AES128-SHA:AES256-SHA:AES128-SHA" puts AES256 first.
			suites.removeAll(java_names);
			if (!remove) {
				suites.addAll(java_names);
			}
		}
		// A spec made only of removals gives an empty array, not null.
		return suites.toArray(new String[0]);
	}

	private static String _javaCipherName(String name, List<String> supported) throws JMSSecurityException {
		for (TibjmsSSLCipherInfo info : _ciphers) {
			if (name.equalsIgnoreCase(info.tibjmsName) || name.equalsIgnoreCase(info.javaName)
					|| name.equalsIgnoreCase(info.javaAltName) || name.equalsIgnoreCase(info.opensslName)) {
				// The alternative name is chosen only when the factory supports it but not the
				// main name, for example SSL_RSA_WITH_3DES_EDE_CBC_SHA for DES-CBC3-SHA.
				if (info.javaAltName != null && !supported.contains(info.javaName) && supported.contains(info.javaAltName)) {
					return info.javaAltName;
				}
				return info.javaName;
			}
		}
		// A name that is not in the table may be any supported Java name, matched
		// case-insensitively and returned as the factory spells it.
		for (String java_name : supported) {
			if (java_name.equalsIgnoreCase(name)) {
				return java_name;
			}
		}
		// An unknown name fails the whole specification instead of being skipped.
		throw new JMSSecurityException("Unknown cipher suite '" + name + "'");
	}

	/**
	 * The suites, in order, that the factory supports; the others are traced and left out.
	 */
	static String[] _filterCipherSuites(String[] suites, SSLSocketFactory factory, PrintStream tracer) {
		List<String> supported = Arrays.asList(factory.getSupportedCipherSuites());
		List<String> result = new ArrayList<String>();

		// Order is kept, and unsupported suites are dropped without a trace when tracer is null.
		for (String suite : suites) {
			if (supported.contains(suite)) {
				result.add(suite);
			} else if (tracer != null) {
				_sslTrace(tracer, "Cipher suite " + suite + " is not supported, left out", null);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * The most specific common name of the certificate's subject, or null.
	 */
	static String getCertCN(X509Certificate cert) {
		String cn = null;

		try {
			// getRdns lists the RDNs from right to left, so the last CN found is the leftmost and
			// most specific one: "CN=host,OU=x,CN=org" gives "host".
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253)).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					cn = rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException ine) {
			// no usable name
		}
		return cn;
	}

	/**
	 * The DNS names and IP addresses among the certificate's subject alternative names; empty when
	 * it has none.
	 */
	static List<String> getCertSAN(X509Certificate cert) {
		List<String> names = new ArrayList<String>();

		try {
			Collection<List<?>> alt_names = cert.getSubjectAlternativeNames();

			if (alt_names != null) {
				for (List<?> alt_name : alt_names) {
					int type = ((Integer)alt_name.get(0)).intValue();

					// 2 is dNSName, 7 is iPAddress
					if (type == 2 || type == 7) {
						names.add((String)alt_name.get(1));
					}
				}
			}
		} catch (CertificateParsingException cpe) {
			// no usable names
		}
		return names;
	}

	private static JMSSecurityException _securityException(String message, Exception e) {
		// The cause's message is appended to the text, and the cause itself is linked to the new
		// exception.
		JMSSecurityException jmse = new JMSSecurityException(message + e.getMessage());

		jmse.setLinkedException(e);
		return jmse;
	}

	private static byte[] _readData(TibjmsSSLCI ci) throws JMSSecurityException {
		// byte[] data is used as given; any other value is taken as a file path through toString.
		if (ci.data instanceof byte[]) {
			return (byte[])ci.data;
		}
		try {
			return Files.readAllBytes(Paths.get(ci.data.toString()));
		} catch (IOException ioe) {
			throw _securityException("Unable to read '" + ci.data + "': ", ioe);
		}
	}

	private static KeyStore _loadKeyStore(byte[] data, int encoding, char[] password) throws GeneralSecurityException, IOException {
		// Any encoding other than JKS, including 0, is read as PKCS12.
		KeyStore store = KeyStore.getInstance(encoding == _JKS ? "JKS" : "PKCS12");

		// With a null password the store loads without an integrity check, and only entries
		// readable without a password are available.
		store.load(new ByteArrayInputStream(data), password);
		return store;
	}

	private static boolean _isPEM(byte[] data) {
		// ISO-8859-1 maps every byte to one char, so binary data converts without error and the
		// marker is found by a plain search.
		return new String(data, StandardCharsets.ISO_8859_1).contains("-----BEGIN ");
	}

	/**
	 * The decoded contents of the PEM blocks of the given type, in order.
	 */
	private static List<byte[]> _pemBlocks(byte[] data, String type) {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		String begin = "-----BEGIN " + type + "-----";
		String end = "-----END " + type + "-----";
		List<byte[]> blocks = new ArrayList<byte[]>();
		int start = text.indexOf(begin);

		// The loop stops at a BEGIN marker that has no matching END. Two CERTIFICATE blocks give
		// two arrays, in file order.
		while (start >= 0 && text.indexOf(end, start) > 0) {
			int stop = text.indexOf(end, start);

			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet.
			blocks.add(Base64.getMimeDecoder().decode(text.substring(start + begin.length(), stop)));
			start = text.indexOf(begin, stop);
		}
		return blocks;
	}

	private static List<Certificate> _certificates(byte[] data) throws GeneralSecurityException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<Certificate> certs = new ArrayList<Certificate>();

		if (!_isPEM(data)) {
			// generateCertificates reads one or more DER certificates placed one after another.
			certs.addAll(factory.generateCertificates(new ByteArrayInputStream(data)));
		} else {
			// Only CERTIFICATE blocks are read, so key blocks in the same PEM data are skipped.
			for (byte[] der : _pemBlocks(data, "CERTIFICATE")) {
				certs.add(factory.generateCertificate(new ByteArrayInputStream(der)));
			}
		}
		return certs;
	}

	/**
	 * The PKCS#8 private key in data (PEM or DER, encrypted or not), or null when PEM data holds
	 * none.
	 */
	private static PrivateKey _privateKey(byte[] data, char[] password, String algorithm) throws GeneralSecurityException, IOException {
		byte[] der = data;
		PKCS8EncodedKeySpec spec = null;
		EncryptedPrivateKeyInfo info = null;

		if (_isPEM(data)) {
			// An encrypted key block is preferred over an unencrypted one. Blocks such as RSA
			// PRIVATE KEY match neither type, so such data gives null.
			List<byte[]> blocks = _pemBlocks(data, "ENCRYPTED PRIVATE KEY");

			if (blocks.isEmpty()) {
				blocks = _pemBlocks(data, "PRIVATE KEY");
			}
			if (blocks.isEmpty()) {
				return null;
			}
			der = blocks.get(0);
		}
		try {
			// Unencrypted PKCS#8 data fails to parse as EncryptedPrivateKeyInfo with an
			// IOException, which is how the two forms are told apart.
			info = new EncryptedPrivateKeyInfo(der);
		} catch (IOException ioe) {
			// not encrypted
			spec = new PKCS8EncodedKeySpec(der);
		}
		if (info != null) {
			// PBES2 names its real algorithm in the parameters
			String pbe = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
			Cipher cipher = Cipher.getInstance(pbe);

			// The password is used only for encrypted keys.
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(pbe).generateSecret(new PBEKeySpec(password)),
					info.getAlgParameters());
			spec = info.getKeySpec(cipher);
		}
		return KeyFactory.getInstance(algorithm).generatePrivate(spec);
	}
}
