/*
 * Signs XML documents with the IAIK IXSIL library and hands verification off to
 * XMLDSigVerifierImpl. The constructor must succeed first, because it initialises IXSIL from a
 * properties file. Both signing methods take the same path: build a Signer, copy the caller's
 * SignedInfo into it with setupSignedInfo, attach a key manager built from the identity's
 * certificate chain with setupKeyManager, sign, and return the signer's document. setupSignedInfo
 * chooses the signature algorithm from the private key and maps each generic transform onto its
 * IXSIL counterpart.
 */
package com.tibco.security.xml.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.xml.Base64DecodeTransform;
import com.tibco.security.xml.CanonicalXMLTransform;
import com.tibco.security.xml.CanonicalXMLWithCommentsTransform;
import com.tibco.security.xml.EnvelopedSignatureTransform;
import com.tibco.security.xml.NSDeclaration;
import com.tibco.security.xml.Reference;
import com.tibco.security.xml.SignedInfo;
import com.tibco.security.xml.Transform;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;
import com.tibco.security.xml.XPathTransform;
import com.tibco.security.xml.XSLTTransform;
import com.tibco.security.xml.impl.XMLDSigSupport;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplBase64Decode;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.DOMUtilsImpl;
import iaik.ixsil.util.URI;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Local implementation of the XMLDSigSupport interface using Entrust 6.1.
 */
public class XMLDSigSupportImpl implements XMLDSigSupport {

	/**
	 * The logger is keyed on the interface class, not this implementation, so its output appears
	 * under the interface's name.
	 */
	static final Logger logger = LoggerFactory.getLogger(XMLDSigSupport.class);

    /**
     * Constructs the signing & verifying helper, using Entrust.
     * 
     * @throws AXSecurityException if an underlying exception occurs.
     */
    public XMLDSigSupportImpl() throws AXSecurityException {
		// IXSIL is initialised from the properties file named by "entrust.init.properties".
    	String propsFile = null;
		try {
			// The system property wins; without it the relative name "init.properties" is resolved
			// against the JVM's working directory.
			propsFile = System.getProperty("entrust.init.properties", "init.properties");
			// Converting through File gives an absolute file: URL, which is then wrapped in
			// IXSIL's own URI type.
			String url = new File(propsFile).toURI().toURL().toString();
			System.out.println("initializing with URI " + url);
			IXSILInit.init(new URI(url));
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			logger.error("Failed to initialize Entrust XML D-SIG support: " + ex.getMessage());
			logger.error("Check location & contents of " + propsFile + ".");
			// Only the message is carried into the thrown exception; the full stack trace is kept
			// in the log above.
			throw new AXSecurityException(ex.getMessage());
		}
	}

	/**
	 * Sign an enveloped signature & serialize to a document.
	 */
	public Document signEnveloped(Identity identity, Document document,
			SignedInfo signedInfo, String keyId, String location, int type,
			int flags, PrintStream ps) throws AXSecurityException {
		try {
			// The caller's location becomes the position expression, with an empty second argument
			// and the caller's type passed through unchanged.
			Position position = new Position(location, "", type);
			URI signerUri = new URI("null://null/null");
			Signer signer = new Signer(document, signerUri, position);
			SignerSignature sig = signer.getSignature();
			// The id is optional here, while signDetached sets it even when it is null.
			if (keyId != null) {
				sig.setId(keyId);
			}
			// The SignedInfo (algorithms, references, transforms) is filled in before the key
			// manager is attached and before sign is called.
			setupSignedInfo(sig, identity, signedInfo, false);
			// The flags bits choose which key information goes into the signature; see
			// setupKeyManager.
			setupKeyManager(signer, identity.getSigningCertChain(), flags);
			// ps is an optional trace stream, and passing null turns the trace off.
			if (ps != null) {
				ps.println("signing, using certificate "
					+ CertUtils.getCertificateDescription(
						identity.getSigningCertificate().getCertificate()));
			}
			// sign runs only after SignedInfo and key manager are both in place, so both shape the
			// produced signature.
			signer.getSignature().sign();
			return signer.toDocument();
		} catch (Exception e) {
			// Any failure, including IXSIL exceptions and an unsupported transform, reaches the
			// caller wrapped in AXSecurityException.
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Serialize a document signature.
	 */
	public byte[] serializeSignature(Document document) throws AXSecurityException {
		try {
			DOMUtilsImpl domUtils = new DOMUtilsImpl();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole document is serialized, not just the Signature element.
			domUtils.serializeDocument(document, baos);
			return baos.toByteArray();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Sign a detached signature & serialize to a document.
	 */
	public Document signDetached(Identity identity, Document document,
			SignedInfo signedInfo, String keyId, int flags, PrintStream ps)
			throws AXSecurityException {
		try {
			URI uri = new URI("null://null");
			// Unlike signEnveloped, the Signer is built without a document, so the signature forms
			// a document of its own.
			Signer signer = new Signer(uri);
			SignerSignature sig = signer.getSignature();
			sig.setId(keyId);
			setupSignedInfo(sig, identity, signedInfo, true);
			setupKeyManager(signer, identity.getSigningCertChain(), flags);
			if (ps != null) {
				ps.println("signing, using certificate "
					+ CertUtils.getCertificateDescription(
						identity.getSigningCertificate().getCertificate()));
			}
			signer.getSignature().sign();
			return signer.toDocument();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Set up the Signed Info of the Signer.
	 */
	SignerSignedInfo setupSignedInfo(SignerSignature sig,
			Identity identity, SignedInfo signedInfo, boolean detached)
			throws Exception {
		SignerSignedInfo ssi = sig.getSignerSignedInfo();

		CanonicalizationAlgorithmImplCanonicalXML canonAlgorithm =
			new CanonicalizationAlgorithmImplCanonicalXML();
		// Only the URI comes from the caller; the implementation object is always the plain
		// canonical XML class.
		canonAlgorithm.setURI(new URI(signedInfo.getCanonicalizationMethod()));
		ssi.setCanonicalizationAlgorithm(canonAlgorithm);
		SignatureAlgorithm sigAlgorithm = createSignatureAlgorithm(identity);
		ssi.setSignatureAlgorithm(sigAlgorithm);

		// Each caller reference becomes one SignerReference, added in iteration order.
		Iterator refIter = signedInfo.getReferences();
		while (refIter.hasNext()) {
			Reference reference = (Reference) refIter.next();
			SignerReference sref = ssi.createReference();
			// URI and explicit data are set independently, so a reference may carry both, either
			// or neither.
			if (reference.getURI() != null) {
				sref.setURI(new URI(reference.getURI()));
			}
			if (reference.getData() != null) {
				sref.setExplicitData(reference.getData(), false);
			}

			Iterator transIter = reference.getTransforms();
			while (transIter.hasNext()) {
				Transform trans = (Transform) transIter.next();
				iaik.ixsil.algorithms.Transform theTransform = null;
				// Each branch either assigns a transform or throws, so the null check below always
				// finds a transform.
				if (trans instanceof XPathTransform) {
					theTransform = new TransformImplXPath();
					theTransform.setURI(new URI(trans.getAlgorithm()));
					((TransformImplXPath)theTransform).setXPath(((XPathTransform)trans).getXPath());
					Iterator nsIter = ((XPathTransform)trans).getNSDeclarations();
					while (nsIter.hasNext()) {
						NSDeclaration decl = (NSDeclaration)nsIter.next();
						((TransformImplXPath)theTransform).addNSDeclaration(
							decl.getPrefix(), new URI(decl.getURI()));
					}
				} else if (trans instanceof EnvelopedSignatureTransform) {
					theTransform = new TransformImplEnvelopedSignature();
					theTransform.setURI(new URI(trans.getAlgorithm()));
				} else if (trans instanceof XSLTTransform) {
					// Meeting an XSLT transform aborts the whole signing, not just this reference.
					throw new AXSecurityException(
						"XSLT transform not supported by Entrust");
				} else if (trans instanceof CanonicalXMLTransform) {
					theTransform = new TransformImplCanonicalXML();
					theTransform.setURI(new URI(trans.getAlgorithm()));
				} else if (trans instanceof CanonicalXMLWithCommentsTransform) {
					theTransform = new TransformImplCanonicalXMLWithComments();
					theTransform.setURI(new URI(trans.getAlgorithm()));
				} else if (trans instanceof Base64DecodeTransform) {
					// Unlike the other transforms, the Base64 decode transform is given no URI
					// here.
					theTransform = new TransformImplBase64Decode();
				} else {
					throw new AXSecurityException("unsupported transform type");
				}
				if (theTransform != null) {
					// Inserting at the current count appends, so transforms keep the caller's
					// order.
					sref.insertTransformAt(theTransform, sref.getTransformsNumber());
				}
			}

			// Every reference is digested with SHA-1, whatever the caller's Reference holds.
			DigestAlgorithmImplSHA1 digest = new DigestAlgorithmImplSHA1();
			digest.setURI(new URI("http://www.w3.org/2000/09/xmldsig#sha1"));
			sref.setDigestAlgorithm(digest);
			ssi.addReference(sref);
		}
		return ssi;
	}

	/**
	 * Create the signature algorithm attached to the private key within
	 * this Identity.
	 */
	SignatureAlgorithm createSignatureAlgorithm(Identity identity)
			throws Exception {
		SignatureAlgorithm alg = null;
		PrivateKey signingKey
			= identity.getSigningKey().getPrivateKey();
		// Only an exact "DSA" algorithm name selects DSA-SHA1; any other key name, such as "RSA"
		// or "EC", gets RSA-SHA1.
		if (signingKey.getAlgorithm().equals("DSA")) {
			alg = new SignatureAlgorithmImplDSA();
			alg.setURI(new URI("http://www.w3.org/2000/09/xmldsig#dsa-sha1"));
		} else {
			alg = new SignatureAlgorithmImplRSA();
			alg.setURI(new URI("http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
		}
		alg.setSignerKey(signingKey);
		return alg;
	}

	/**
	 * Sets up the signer keymanager according to the flags
	 * (2: certificate chain, 1: issuer/serial, 4: key value).
	 */
	void setupKeyManager(Signer signer, Cert[] certs, int flags)
			throws KeyProviderException, RFC2253NameParserException,
				SignatureException, AXSecurityException {
		// Bit 2 and bit 1 build the same X509Data here, and only one of them is acted on; flags 6
		// gives X509Data plus KeyValue, and flags 0 gives a key manager with no providers.
		Document document = signer.toDocument();
		KeyManagerImpl keyManager = new KeyManagerImpl(document);
		KeyProviderImplX509Data x509Provider;
		if ((flags & 2) != 0) {
			x509Provider = new KeyProviderImplX509Data(document);
			X509Data x509Data = new X509Data();
			for (int i=0; i<certs.length; i++) {
				// Inserting each certificate at index 0 reverses the chain, so a chain of [leaf,
				// CA] is stored as hints [CA, leaf].
				x509Data.insertHintAt((X509Certificate)certs[i].getContents(), 0);
			}
			x509Provider.insertX509DataAt(x509Data, 0);
			keyManager.addKeyProvider(x509Provider);
		} else if ((flags & 1) != 0) {
			x509Provider = new KeyProviderImplX509Data(document);
			X509Data x509Data = new X509Data();
			for (int i=0; i<certs.length; i++) {
				x509Data.insertHintAt((X509Certificate)certs[i].getContents(), 0);
			}
			x509Provider.insertX509DataAt(x509Data, 0);
			keyManager.addKeyProvider(x509Provider);
		}
		if ((flags & 4) != 0) {
			KeyProviderImplKeyValue kv = new KeyProviderImplKeyValue(document);
			// The key value is the public key of the first certificate in the chain, so this step
			// needs a non-empty array.
			kv.setVerifierKey(certs[0].getCertificate().getPublicKey());
			keyManager.addKeyProvider(kv);
		}
		// The key manager is set on the signature, which sign then uses to write the KeyInfo.
		signer.getSignature().setKeyManager(keyManager);
	}

	/**
	 * Create a verifier to verify an enveloped signature.
	 */
	public XMLDSigVerifier createVerifierEnveloped(Document document,
			String location, Cert cert, XMLTrustManager trustedCerts, PrintStream ps)
			throws AXSecurityException {
		// All work, including locating the signature by the location expression, happens in the
		// verifier's constructor.
		return new XMLDSigVerifierImpl(document, location, cert, trustedCerts, ps);
	}

	/**
	 * Create a verifier to verify a detached signature.
	 */
	public XMLDSigVerifier createVerifierDetached(Document document,
			InputStream data, Cert cert, XMLTrustManager trustedCerts, PrintStream ps)
			throws AXSecurityException {
		// The detached verifier binds the data stream to the signature's single reference without
		// a URI.
		return new XMLDSigVerifierImpl(document, data, cert, trustedCerts, ps);
	}

}
