package com.tibco.security.dyn;

import com.tibco.security.DN;
import com.tibco.security.dyn.crypto.ooOO;

import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;

/**
 * Factory for {@link Decryptor} instances.
 */
public class DecryptorFactory {
    
    /**
     * Creates a factory without callback handler or arguments.
     * @return never null.
     */
    public static DecryptorFactory newRandomInstance() {
        // Passing null for both handler and arguments is what separates this from newInstance.
        return new ooOO(null,null);
    }

    /**
     * Creates a factory whose keys are obtained through the given handler and arguments.
     * 
     * @param handler callback handler used to obtain the keys
     * @param callbackId values passed on to the handler
     * @return never null
     */
    public static DecryptorFactory newInstance(CallbackHandler handler, Object ...callbackId) {
        // The varargs array is handed over as given and is not checked here, so it may be null or
        // empty.
        return new ooOO(handler,callbackId);
    }

    /**
     * Locally derived factories are not supported here.
     * 
     * @return always null.
     */
    public static DecryptorFactory newLocallyDerived() {
        // Callers must test for null; EncryptorFactory.newLocallyDerived returns an object
        // instead.
        return null;
    }
    
    
    /**
     * Returns the built-in certificate; the given DN is not used.
     */
    public X509Certificate getPublicKey(DN issuerDN) {
    	// The parse runs on every call, so each caller gets its own certificate object; a
    	// CertificateException is rethrown unchecked, so callers need no throws clause.
    	try {
	    	// The X.509 factory comes from the JCA providers installed in the running JVM.
	    	final CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        return (X509Certificate) cf.generateCertificate( new ByteArrayInputStream(Util.toByteArray(
	        		"308203b13082036fa003020102020201f3300b06072a8648ce3804030500308190310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e67311c301a060355040313134a434520436f6465205369676e696e67204341301e170d3035303330383233323030305a170d3130303331323233323030305a3056311d301b060355040a131453756e204d6963726f73797374656d7320496e6331233021060355040b131a4a61766120536f66747761726520436f6465205369676e696e673110300e06035504031307456e7472757374308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a0381850002818100975a94a3ce6fd0a28cc9538b922c7bc739b34c7f5a00cdebbc08d25866604a8d9dc5e594c2d61edc614c3dc9496474567242af495cfc540b81f3dc1cd0be4cf8f37f5369ebe2f6290fca5e5153e326726c0469adf9abf89ce58b3f4fd29d73fdfb28b15b2c5533805318b99053c5cfab7deafc5f22b130dd2c89ca966bd2a13aa3818f30818c301106096086480186f8420101040403020410300e0603551d0f0101ff0404030205e0301d0603551d0e04160414e3b74e46fd0a6f7b90d0e2e0b3642ea74f689309301f0603551d2304183016801465e2f486c9d34ef0914e58a26af5d8785a9ac1a630270603551d110420301e811c426c616b652e5375746865726c616e6440656e74727573742e636f6d300b06072a8648ce3804030500032f00302c021441f02faf6e2611e75e1670539e43fa8d65c58da802144827b5b7f574f7f883f0654767f89246cdbcfff0")));
    	} catch (java.security.cert.CertificateException ce) {
			throw new RuntimeException (ce);
    	}
    }

	/**
	 * This base class returns no decryptor for either input form; instances from newInstance or
	 * newRandomInstance are of type ooOO.
	 */
	public Decryptor newDecryptor(final byte [] result) {
		return null;
	}

	public Decryptor newDecryptor(final String result) {
		return null;
	}
}
