/*
 * Signs DOM documents with XML digital signatures using the IXSIL toolkit, and creates verifiers
 * for the signatures it makes. A signature is either enveloped, placed inside the given document,
 * or detached, held in a new signature document. The constructor must run first, since it
 * initialises the toolkit from a properties file. Both signing methods follow one path: create a
 * Signer, copy the caller's SignedInfo into the toolkit's form in buildSignedInfo, add key
 * information in configureKeyManager according to the flag bits, then sign and return the signer's
 * document. Each failure on this path is rethrown as AXSecurityException.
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
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.DOMUtilsImpl;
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
 * XML Digital signature support based on the IXSIL toolkit
 */
public class XMLDSigSupportImpl implements XMLDSigSupport {

	/**
	 * Logs under the interface's name, not this class's, so log settings for this class must
	 * target XMLDSigSupport.
	 */
	static final Logger logger = LoggerFactory.getLogger(XMLDSigSupport.class);


    public XMLDSigSupportImpl() throws AXSecurityException {
		String propertiesFileName = null;
		try {
			// When the system property is unset, init.properties is used; File.toURI resolves a
			// relative name against the JVM's working directory.
			propertiesFileName = System.getProperty("entrust.init.properties", "init.properties");
			String uriString = new File(propertiesFileName).toURI().toURL().toString();
			System.out.println("initializing with URI " + uriString);
			IXSILInit.init(new iaik.ixsil.util.URI(uriString));
		} catch (Exception e) {
			logger.error(e.toString(), e);
			logger.error("Failed to initialize Entrust XML D-SIG support: " + e.getMessage());
			logger.error("Check location & contents of " + propertiesFileName + ".");
			// Only the message goes into the thrown exception; the cause and stack trace appear
			// only in the log lines above.
			throw new AXSecurityException(e.getMessage());
		}
    }

	public Document signEnveloped(Identity signerIdentity, Document doc, SignedInfo signedInfo,
			String sigid, String xpathString, int xpathModeSpecifier, int kiflag, PrintStream vp)
		throws AXSecurityException
    {
		try {
			// The XPath string and mode specifier tell the Signer where in doc to insert the
			// Signature element.
			Position pos = new Position(xpathString, "", xpathModeSpecifier);
			iaik.ixsil.util.URI baseURI = new iaik.ixsil.util.URI("null://null/null");
			Signer signer = new Signer(doc, baseURI, pos);
			SignerSignature sig = signer.getSignature();
			// The id is optional here: a null sigid leaves the signature's id unset.
			if (sigid != null)
				sig.setId(sigid);
            // References, transforms, digests and the signature algorithm must all be in place
            // before the key manager is attached and sign() runs.
            buildSignedInfo(sig, signerIdentity, signedInfo, false);
            int flag = kiflag;
			// kiflag picks which key information goes into KeyInfo; configureKeyManager shows how
			// each bit is read.
			configureKeyManager(signer, signerIdentity.getSigningCertChain(), flag);
			if (vp != null) {
				vp.println("signing, using certificate " + CertUtils.getCertificateDescription(
						signerIdentity.getSigningCertificate().getCertificate()));
			}
			signer.getSignature().sign();
			return signer.toDocument();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
    }


    public byte[] serializeSignature(Document signedDoc)
		throws AXSecurityException
    {
		try {
			DOMUtilsImpl util = new DOMUtilsImpl();
			ByteArrayOutputStream baso = new ByteArrayOutputStream();
			util.serializeDocument(signedDoc, baso);
			return baso.toByteArray();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
    }

	public Document signDetached(Identity signerIdentity, Document sigDoc, SignedInfo signedInfo,
			String sigid, int kiflag, PrintStream vp)
		throws AXSecurityException
    {
		try {
			iaik.ixsil.util.URI baseURI = new iaik.ixsil.util.URI("null://null");
			Signer signer = new Signer(baseURI);
			SignerSignature sig = signer.getSignature();
			// Unlike the enveloped path, sigid is passed on without a null check.
			sig.setId(sigid);
            buildSignedInfo(sig, signerIdentity, signedInfo, true);
			int flag = kiflag;
			configureKeyManager(signer, signerIdentity.getSigningCertChain(), flag);
			if (vp != null) {
				vp.println("signing, using certificate " + CertUtils.getCertificateDescription(
						signerIdentity.getSigningCertificate().getCertificate()));
			}
			signer.getSignature().sign();
			return signer.toDocument();
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
    }

    /**
     * Fills the SignerSignedInfo of sig from the caller's SignedInfo and returns it. The
     * canonicalization URI is copied as given and the signature algorithm comes from the signer's
     * key. Each reference keeps its URI, explicit data and transform order, and always gets a
     * SHA-1 digest. An XSLT or unknown transform throws AXSecurityException and leaves sig partly
     * filled.
     */
    SignerSignedInfo buildSignedInfo(SignerSignature sig, Identity signerIdentity, 
					SignedInfo inputSignedInfo, boolean hasExplicitReference)
		throws Exception
    {
        SignerSignedInfo ssi = sig.getSignerSignedInfo();
        CanonicalizationAlgorithmImplCanonicalXML calg = new CanonicalizationAlgorithmImplCanonicalXML();
        // Only the URI comes from the input; the implementation class is always the plain
        // canonical XML one.
        calg.setURI(new iaik.ixsil.util.URI(inputSignedInfo.getCanonicalizationMethod()));
        ssi.setCanonicalizationAlgorithm(calg);
        SignatureAlgorithm signatureAlgorithm = createSignatureAlgorithm(signerIdentity);
        ssi.setSignatureAlgorithm(signatureAlgorithm);
            // now build up the references we will sign
        Iterator<Reference> refs = inputSignedInfo.getReferences();
        while (refs.hasNext()) {
            Reference currentRef = (Reference)refs.next();
			SignerReference sref = ssi.createReference();
			// A reference with no URI gets none; its content then comes from explicit data, or, at
			// verification, from the supplied stream.
			if (currentRef.getURI() != null)
				sref.setURI(new iaik.ixsil.util.URI(currentRef.getURI()));
			if (currentRef.getData() != null)
				sref.setExplicitData(currentRef.getData(), false);
			Iterator<Transform> utrans = currentRef.getTransforms();
			while (utrans.hasNext()) {
				Transform utran = (Transform)utrans.next();
				iaik.ixsil.algorithms.Transform customtran = null;
                // Each caller transform is mapped to the toolkit class of the same kind, and its
                // algorithm URI is copied so the same URI appears in the signature.
                if (utran instanceof XPathTransform) {
                    customtran = new TransformImplXPath();
                    customtran.setURI(new iaik.ixsil.util.URI(utran.getAlgorithm()));
                    ((TransformImplXPath)customtran).setXPath(((XPathTransform)utran).getXPath());
                    Iterator<NSDeclaration> nsdecls = ((XPathTransform)utran).getNSDeclarations();
                    while (nsdecls.hasNext()) {
                        NSDeclaration nsd = (NSDeclaration)(nsdecls.next());
                        ((TransformImplXPath)customtran).addNSDeclaration(nsd.getPrefix(), new iaik.ixsil.util.URI(nsd.getURI()));
                    }
                } else if (utran instanceof EnvelopedSignatureTransform) {
                    customtran = new TransformImplEnvelopedSignature();
                    customtran.setURI(new iaik.ixsil.util.URI(utran.getAlgorithm()));
                } else if (utran instanceof XSLTTransform) {
                    throw new AXSecurityException("XSLT transform not supported by Entrust");
                } else if (utran instanceof CanonicalXMLTransform) {
                    customtran = new TransformImplCanonicalXML();
                    customtran.setURI(new iaik.ixsil.util.URI(utran.getAlgorithm()));
                } else if (utran instanceof CanonicalXMLWithCommentsTransform) {
                    customtran = new TransformImplCanonicalXMLWithComments();
                    customtran.setURI(new iaik.ixsil.util.URI(utran.getAlgorithm()));
                } else if (utran instanceof Base64DecodeTransform) {
                    // No algorithm URI is copied for base64 decoding, unlike the other mapped
                    // transforms.
                    customtran = new TransformImplBase64Decode();
                } else {
                    throw new AXSecurityException("unsupported transform type");
                }
				if (customtran != null) {
					// Appending at the current count keeps the caller's order; for example, XPath
					// followed by canonical XML stays in that order.
					sref.insertTransformAt(customtran, sref.getTransformsNumber());
				}
            }
                // only currently supported digest algorithm is SHA1
            DigestAlgorithmImplSHA1 dalg = new DigestAlgorithmImplSHA1();
            dalg.setURI(new iaik.ixsil.util.URI("http://www.w3.org/2000/09/xmldsig#sha1"));
            sref.setDigestAlgorithm(dalg);
            // The reference is added only after its transforms and digest algorithm are set.
            ssi.addReference(sref);
        }
        return ssi;
    }

	/**
	 * Picks DSA-SHA1 when the private key's algorithm name is exactly DSA and RSA-SHA1 for any
	 * other name, then binds the key for signing.
	 */
	SignatureAlgorithm createSignatureAlgorithm(Identity signerIdentity)
		throws Exception
	{
		SignatureAlgorithm signatureAlgorithm = null;
        PrivateKey key = signerIdentity.getSigningKey().getPrivateKey();
        if (((PrivateKey)key).getAlgorithm().equals("DSA")) {
            signatureAlgorithm = new SignatureAlgorithmImplDSA();
            signatureAlgorithm.setURI(new iaik.ixsil.util.URI("http://www.w3.org/2000/09/xmldsig#dsa-sha1"));
        } else {
            signatureAlgorithm = new SignatureAlgorithmImplRSA();
            signatureAlgorithm.setURI(new iaik.ixsil.util.URI("http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
        }
        signatureAlgorithm.setSignerKey((PrivateKey)key);
		return signatureAlgorithm;
	}
	
	/**
	 * Builds a key manager for the signature document from the flag bits and attaches it, so it
	 * must run before sign(). Bits 2 and 1 have the same effect and bit 2 is tested first, so flag
	 * 3 adds one X509Data, not two. Flag 6 adds X509Data and KeyValue, and flag 0 attaches a
	 * manager with no providers.
	 */
	void configureKeyManager(Signer signer, Cert[] cchain, int flag)
		throws KeyProviderException, RFC2253NameParserException, iaik.ixsil.exceptions.SignatureException, AXSecurityException
	{
			// flag bits 2 and 1 embed the certificate chain as X509Data,
			// bit 4 adds the signer's public key as KeyValue
		Document sigdoc = signer.toDocument();
		KeyManagerImpl km = new KeyManagerImpl(sigdoc);
		if ((flag & 2) != 0) {
			KeyProviderImplX509Data kp = new KeyProviderImplX509Data(sigdoc);
			X509Data x509data = new X509Data();
			for (int i = 0; i < cchain.length; i++) {
				// Each certificate is inserted at index 0, so the hints come out in reverse chain
				// order: [A, B, C] becomes [C, B, A]. getContents must return a toolkit
				// X509Certificate or the cast throws ClassCastException.
				x509data.insertHintAt((X509Certificate)cchain[i].getContents(), 0);
			}
			kp.insertX509DataAt(x509data, 0);
			km.addKeyProvider(kp);
		} else if ((flag & 1) != 0) {
			KeyProviderImplX509Data kp = new KeyProviderImplX509Data(sigdoc);
			X509Data x509data = new X509Data();
			for (int i = 0; i < cchain.length; i++) {
				x509data.insertHintAt((X509Certificate)cchain[i].getContents(), 0);
			}
			kp.insertX509DataAt(x509data, 0);
			km.addKeyProvider(kp);
		}
		if ((flag & 4) != 0) {
			KeyProviderImplKeyValue kp = new KeyProviderImplKeyValue(sigdoc);
			// Uses the first chain element's public key, so an empty chain with bit 4 set throws
			// ArrayIndexOutOfBoundsException.
			kp.setVerifierKey(cchain[0].getCertificate().getPublicKey());
			km.addKeyProvider(kp);
		}
		// Replaces any key manager the signature held before.
		signer.getSignature().setKeyManager(km);
	}


	/**
	 * Create verifier class for signed message which has current document as signature point
	 * 
	 * @param doc The document which holds the XMLSignature
	 * @param explicitReference null, or explicit reference
	 * @param imcert certificate provided if no KeyInfo present (or KeyInfo non-standard)
	 * @param trustManager used to verify certificates
	 * @param vp PrintStream for progress message output
	 * @return XMLDSigVerifier object for signature verification
	 * @throws AXSecurityException if corresponding signature can't be found
	 */
    public XMLDSigVerifier createVerifierEnveloped(Document doc, String explicitReference, Cert imcert,
			XMLTrustManager trustManager, PrintStream vp)
		throws AXSecurityException
	{
		// explicitReference goes to the toolkit Verifier unchanged. If imcert is non-null, its key
		// is used directly, and verify() then skips the trust manager's chain check.
		return new XMLDSigVerifierImpl(doc, explicitReference, imcert, trustManager, vp);
	}

	/**
	 * Create verifier for detached signature
	 * @param doc document which holds XMLSignature
	 * @param inputData InputStream for signed data (if any)
	 * @param imcert certificate provided if no KeyInfo present (or KeyInfo non-standard)
	 * @param trustManager used to verify certificates
	 * @param vp PrintStream for progress message output
	 * @return XMLDSigVerifier object for signature verification
	 * @throws AXSecurityException if corresponding signature can't be found
	 */
    public XMLDSigVerifier createVerifierDetached(Document doc, InputStream inputData,
			Cert imcert, XMLTrustManager trustManager, PrintStream vp)
		throws AXSecurityException
	{
		return new XMLDSigVerifierImpl(doc, inputData, imcert, trustManager, vp);
	}

} // XMLDSigSupportImpl
