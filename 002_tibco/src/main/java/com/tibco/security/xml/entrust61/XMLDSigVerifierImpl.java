package com.tibco.security.xml.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;

import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.PrintStream;
import java.security.Key;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verifier for an XML Document signature using Entrust 6.1.
 * 
 * @see com.tibco.security.xml.XMLDSigVerifier
 */
public class XMLDSigVerifierImpl implements XMLDSigVerifier {

	Verifier verifier;
	
	VerifierSignature verifierSignature;
	
	PrintStream out;
	
    Cert cert;
	
    TrustedCerts trustedCerts;
	
    XMLTrustManager trustManager;
	
	/**
	 * Constructs the verifier.
	 * 
	 * @param document is the document to be verified.
	 * @param location is an XPath statement that locates the signature element inside the document.
	 * @param cert is a certificate that should be used for verification.
	 * @param trustedCerts checks the signer's certificates when no certificate is supplied.
	 * 
	 * @throws AXSecurityException if an underlying error occurs.
	 */
	public XMLDSigVerifierImpl(Document document, String location, Cert cert,
		XMLTrustManager trustedCerts, PrintStream ps) throws AXSecurityException {
		this.cert = cert;
		trustManager = trustedCerts;
		out = ps;
		try {
			URI baseUri = new URI("null://null");
			verifier = new Verifier(document, baseUri, location, null);
			verifierSignature = verifier.getSignature();
			if (cert != null) {
				CertKeyManager mgr = new CertKeyManager((X509Certificate)cert.getContents());
				verifierSignature.setKeyManager(mgr);
				if (ps != null) {
					ps.println("verifying, using supplied external certificate "
						+ CertUtils.getCertificateDescription(cert.getCertificate()));
				}
			}
		} catch (Exception e) {
			if (ps != null) {
				ps.println("error constructing verifier " + e.getMessage());
			}
			throw new AXSecurityException(e);
		}
	}
	
	/**
	 * Constructs the verifier for a detached signature.
	 * 
	 * @param document is the document to be verified.
	 * @param data is the data reference within the signature.
	 * @param cert is the certificate that should be used for verification.
	 * @param trustedCerts checks the signer's certificates when no certificate is supplied.
	 * 
	 * @throws AXSecurityException if an underlying error occurs.
	 */
	public XMLDSigVerifierImpl(Document document, InputStream data,
		Cert cert, XMLTrustManager trustedCerts, PrintStream ps) throws AXSecurityException {
		this(document, "/*", cert, trustedCerts, ps);
		VerifierReference[] refs = verifierSignature.getVerifierSignedInfo().getVerifierReferences();
		boolean has_empty = false;
		for (int i=0; i<refs.length; i++) {
			VerifierReference ref = refs[i];
			try {
				if (ref.getURI() == null
					|| ref.getURI().equals(new URI("null://null"))) {
					if (has_empty) {
						throw new AXSecurityException("error: no more than one reference may be missing URI information");
					}
					if (data == null) {
						throw new AXSecurityException("error: null or missing reference in signature and no document supplied");
					}
					refs[i].setExplicitData(data, false);
					has_empty = true;
				}
			} catch (URIException e) {
				throw new AXSecurityException("error creating verifier: " + e.getMessage());
			}
		}
	}

	/**
	 * Verifies the signature.
	 * 
	 * @throws AXSecurityException if an underlying exception occurs.
	 */
	public void verify() throws AXSecurityException {
		try {
			verifierSignature.verify();
			VerifierKeyManager keyManager = verifierSignature.getKeyManager();
			if (keyManager != null && keyManager.getKeyProvider() instanceof KeyProviderImplX509Data)
				keyProvider = (KeyProviderImplX509Data)keyManager.getKeyProvider();
			// Without a supplied certificate the key came from the document, so its certificates must be trusted.
			if (cert == null)
				trustManager.checkCertChain(getSigningCertificates());
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
	
	/**
	 * Returns the signing certificate.
	 */
	public Cert[] getSigningCertificates() throws AXSecurityException {
		if (keyProvider != null) {
			int num = keyProvider.getX509DataNumber();
			ArrayList covered = new ArrayList();
			for (int j=0; j<num; j++) {
				X509Data data = keyProvider.getX509DataAt(j);
				int hinth = data.getHintNumber();
				for (int i=0; i<hinth; i++) {
					Object hint = data.getHintAt(i);
					if (hint instanceof java.security.cert.X509Certificate) {
						covered.add(CertFactory.createCert((java.security.cert.X509Certificate)hint));
					}
				}
			}
			return (Cert[])covered.toArray(new Cert[covered.size()]);
		}
		return null;
	}

	// key manager providing the public key of an externally supplied certificate
	class CertKeyManager implements VerifierKeyManager {

		X509Certificate certificate;
		
		public CertKeyManager(X509Certificate cert) {
			certificate = cert;
		}
		
		public String getId() {
			return null;
		}

		public Key getVerifierKey() {
			return certificate.getPublicKey();
		}

		public void setKeyInfo(Element element) {
		}

		public KeyProviderInterface[] getKeyProviders() {
			return new KeyProviderInterface[] {};
		}

		public KeyProviderInterface getKeyProvider() {
			return null;
		}
	}
	
	private KeyProviderImplX509Data keyProvider = null;

}
