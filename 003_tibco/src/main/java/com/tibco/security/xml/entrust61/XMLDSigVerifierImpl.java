package com.tibco.security.xml.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.PrintStream;
import java.security.Key;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDSigVerifierImpl implements XMLDSigVerifier {

	Verifier verifier;
	VerifierSignature signature;
	Cert cert;
    TrustedCerts trustedCerts;
    XMLTrustManager trustManager;
    PrintStream printStream;
	KeyProviderImplX509Data x509KeyProvider = null;

	class CertKeyManager implements VerifierKeyManager {
		X509Certificate certificate;

		public CertKeyManager(X509Certificate certificate) {
			this.certificate = certificate;
		}

			// implementation of VerifierKeyManager

		public String getId() {
			return null;
		}

		public Key getVerifierKey() {
			return certificate.getPublicKey();
		}

		public void setKeyInfo(Element element) {
		}

		public KeyProviderInterface[] getKeyProviders() {
			return new KeyProviderInterface[0];
		}

		public KeyProviderInterface getKeyProvider() {
			return null;
		}

		public void setURIResolverParameters(URIResolverParameters parameters) {
		}
	}

	/**
	 * Base constructor for a verifier.
	 * The detached-signature constructor builds on this one.
	 * @param doc Document containing signature
	 * @param explicitReference explicit signatory reference URI, or null
	 * @param imcert certificate provided if no KeyInfo present (or KeyInfo non-standard)
	 * @param trustManager used for certificate verification
	 * @param vp PrintStream for progress messages
	 * @throws AXSecurityException
	 */
	public XMLDSigVerifierImpl(Document doc, String explicitReference, Cert imcert,
			XMLTrustManager trustManager, PrintStream vp)
		throws AXSecurityException
    {
		cert = imcert;
		this.trustManager = trustManager;
		printStream = vp;
		try {
			iaik.ixsil.util.URI baseURI = new iaik.ixsil.util.URI("null://null");
			verifier = new Verifier(doc, baseURI, explicitReference, null);
				// provide certificate if supplied, otherwise take from KeyInfos in verifier.verify()
			signature = verifier.getSignature();
			if (imcert != null) {
				CertKeyManager certKeyManager = new CertKeyManager((X509Certificate)imcert.getContents());
				signature.setKeyManager(certKeyManager);
				if (vp != null)
					vp.println("verifying, using supplied external certificate " + CertUtils.getCertificateDescription(imcert.getCertificate()));
			}
		} catch (Exception e) {
			if (vp != null)
				vp.println("error constructing verifier " + e.getMessage());
			throw new AXSecurityException(e);
		}
    }

	/**
	 * Special-case constructor to handle detached signature
	 * @param doc document containing Signature block (if any)
	 * @param imagedSignedData InputStream for signed data (if present)
	 * @param imcert certificate provided if no KeyInfo present (or KeyInfo non-standard)
	 * @param trustManager used for certificate verification
	 * @param vp PrintStream for progress messages
	 * @throws AXSecurityException
	 */
	public XMLDSigVerifierImpl(Document doc, InputStream imagedSignedData, Cert imcert,
			XMLTrustManager trustManager, PrintStream vp)
		throws AXSecurityException
	{
		this(doc, "/*", imcert, trustManager, vp);
			// if we were given an InputStream, then use it in place of the default 
			// dereference (which we have set to resolve to null://null)
		VerifierReference[] refs = signature.getVerifierSignedInfo().getVerifierReferences();
		boolean explSeen = false;
		for (int i = 0; i < refs.length; i++) {
			VerifierReference ref = refs[i];
			iaik.ixsil.util.URI u = null;
			iaik.ixsil.util.URI nulluri = null;
			try {
				if (ref.getURI() != null)
					u = ref.getURI();
				nulluri = new iaik.ixsil.util.URI("null://null");
				if (u == null || u.equals(nulluri)) {
					if (explSeen) {
						throw new AXSecurityException("error: no more than one reference may be missing URI information");
					}
					explSeen = true;
					if (imagedSignedData == null)
						throw new AXSecurityException("error: null or missing reference in signature and no document supplied");
					refs[i].setExplicitData(imagedSignedData, false);
				}
			} catch (URIException e) {
				throw new AXSecurityException("error creating verifier: " + e.getMessage());
			}
		}
	}

	public void verify()
		throws AXSecurityException
    {
		try {
			signature.verify();
			VerifierKeyManager keyManager = signature.getKeyManager();
			if (keyManager != null && keyManager.getKeyProvider() instanceof KeyProviderImplX509Data)
				x509KeyProvider = (KeyProviderImplX509Data)keyManager.getKeyProvider();
			// Without a supplied certificate the key came from the document, so its certificates must be trusted.
			if (cert == null)
				trustManager.checkCertChain(getSigningCertificates());
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}

    }

    public Cert[] getSigningCertificates()
		throws AXSecurityException
    {
		if (x509KeyProvider != null) {
			int nX509Data = x509KeyProvider.getX509DataNumber();
			ArrayList<Cert> accumulator = new ArrayList<Cert>();
			
			for (int i = 0; i < nX509Data; i++) {
				X509Data x509Data = x509KeyProvider.getX509DataAt(i);
				int nX509Hints = x509Data.getHintNumber();
				for (int k = 0; k < nX509Hints; k++) {
					Object hint = x509Data.getHintAt(k);
					if (hint instanceof java.security.cert.X509Certificate) {
						accumulator.add(CertFactory.createCert((java.security.cert.X509Certificate)hint));
					}
				}
			}
			return accumulator.toArray(new Cert[accumulator.size()]);
		} else {
			return null;
		}
    }


}
