package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Crypto;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Shrouded private key, kept as a password protected JCEKS key store.
 */
public class ShroudedPKImpl implements ShroudedPK {
	private static final long serialVersionUID = 1L;

	private byte[] bytes;
	/**
	 * Placeholder chain for keys stored through init(PK, char[], int). KeyStore.setKeyEntry needs
	 * a non-empty certificate chain for a private key, so the entry cannot be written without one.
	 */
	private static transient Certificate dummy;
	
	
	static {
		// create a dummy certificate, needed to store the key in the keystore
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			byte[] DUMMYbytes =	Crypto
						.base64decode(
								"MIICPDCCAaUCEHC65B0Q2Sk0tjjKewPMur8wDQYJKoZIhvcN"+ 
								"AQECBQAwXzELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlT"+ 
								"aWduLCBJbmMuMTcwNQYDVQQLEy5DbGFzcyAzIFB1YmxpYyBQ"+ 
								"cmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTk2"+ 
								"MDEyOTAwMDAwMFoXDTI4MDgwMTIzNTk1OVowXzELMAkGA1UE"+ 
								"BhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTcwNQYD"+ 
								"VQQLEy5DbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmlj"+ 
								"YXRpb24gQXV0aG9yaXR5MIGfMA0GCSqGSIb3DQEBAQUAA4GN"+ 
								"ADCBiQKBgQDJXFme8huKARS0EN8EQNvjV69qRUCPhAwL0TPZ"+ 
								"2RHP7gJYHyX3KqhEBarsAx94f56TuZoAqiN91qyFomNFx3In"+ 
								"zPRMxnVx0jnvT0Lwdd8KkMaOIG+YD/isI19wKTakyYbnsZog"+ 
								"y1Olhec9vn2a/iRFM9x2Fe0PonFkTGUugWhFpwIDAQABMA0G"+ 
								"CSqGSIb3DQEBAgUAA4GBALtMEivPLCYATxQT3ab7/AoRhIzz"+ 
								"KBxnki98tsX63/Dolbwdj2wsqFHMc9ikwFPwTtYmwHYBV4GS"+ 
								"XiHx0bH/59AhWM1pF+NEHJwZRDmJXNycAA9WjQKZ7aKQRUzk"+ 
								"uxCkPfAyAw7xzvjoyVGM5mKf5p/AfbdynMk2OmufTqj/ZA1k"
						);
				
			dummy = cf
				.generateCertificate(new ByteArrayInputStream(DUMMYbytes));
		} catch (Exception e) {
			// If the certificate cannot be parsed, the class fails to initialise and no instance
			// can be created.
			throw new RuntimeException(e);
		}
	}
	
	

    /**
	 * Creating shrouded private key object.
	 * @param key Private key
	 * @param password Password to be protected by
	 * @param chain Certificate stored with the key
	 * @throws AXSecurityException if the key cannot be stored
	 */
	public ShroudedPKImpl(PrivateKeyImpl key, char[] password, Certificate chain )
			throws AXSecurityException {
	    this.storePrivateKey(key, password,chain);
	}

	/**
	 * Creates an uninitialized object; one of the init methods has to be
	 * called before use.
	 */
	public ShroudedPKImpl() {
	}

	/**
	 * Get stream representation of the key, e.g., convert to byte array.
	 * 
	 * @return key stream representation.
	 * @throws AXSecurityException
	 */
	public byte[] getBytes() throws AXSecurityException {
		// Before any init, bytes is null and this throws NullPointerException. The clone keeps
		// callers from changing the stored key store.
		return (byte[]) bytes.clone();
	}

	/**
	 * Load the private key from the stored key store, using the given password.
	 */
	public PK getPrivateKey(char[] password) throws AXSecurityException {
		if (bytes != null) {
			try {
				KeyStore ks = KeyStore.getInstance("JCEKS");
				// The same password guards both the store and the key entry, matching
				// storePrivateKey. A wrong password surfaces as AXSecurityException.
				ks.load(new ByteArrayInputStream(bytes), password);
				// The alias "key" must match the one written in storePrivateKey.
				return new PrivateKeyImpl((PrivateKey) ks.getKey("key", password));
			} catch (Exception e) {
				throw new AXSecurityException(e);
			}
		}else{
			throw new IllegalStateException("not initialized");
		}
	}

	
	/**
	 * Read the stream representation of the shrouded key.
	 */
	public void init(InputStream in) throws IOException, AXSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(in);

		int n;
		// Reads to end of stream without closing it. An empty stream leaves an empty array, which
		// then fails in getPrivateKey. Unlike storePrivateKey, this replaces any existing bytes.
		while ((n = bis.read()) != -1) {
			out.write(n);
		}
		this.bytes = out.toByteArray();
	}

	/**
	 * Store the private key from the parameter and password protects it.
	 */
	public void init(PK key, char[] password, int keySize) throws AXSecurityException {
		// keySize is not used, and the placeholder certificate is stored as the chain.
		storePrivateKey(key,password,dummy);
	}
	
	private void storePrivateKey(PK key, char[] password, Certificate chain) throws AXSecurityException{
		// A key can be stored only once; a second store throws IllegalStateException.
		if (bytes == null) {
			try {
				KeyStore ks= KeyStore.getInstance("JCEKS");
				// Loading with null creates an empty store; setKeyEntry fails on a store that was
				// never loaded.
				ks.load(null,null);
				ks.setKeyEntry("key", key.getPrivateKey(), password, new Certificate[]{chain});
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ks.store(out, password);
				bytes = out.toByteArray();
			} catch (Exception e) {
				throw new AXSecurityException(e);
			}
		} else {
			throw new IllegalStateException("already initialized?");
		}
	}


	/**
	 * Not supported.
	 */
	public void init(Object obj) throws AXSecurityException {
		// Always throws, including for null.
		throw new AXSecurityException("Unsupported object type: "
				+ (obj == null ? "null" : obj.getClass().getName()));
	}

}
