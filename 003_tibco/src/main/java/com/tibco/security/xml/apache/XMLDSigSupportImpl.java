package com.tibco.security.xml.apache;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.xml.Base64DecodeTransform;
import com.tibco.security.xml.CanonicalXMLTransform;
import com.tibco.security.xml.CanonicalXMLWithCommentsTransform;
import com.tibco.security.xml.EnvelopedSignatureTransform;
import com.tibco.security.xml.Reference;
import com.tibco.security.xml.SignedInfo;
import com.tibco.security.xml.Transform;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;
import com.tibco.security.xml.XPathTransform;
import com.tibco.security.xml.XSLTTransform;
import com.tibco.security.xml.impl.XMLDSigSupport;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * high level API for dealing with XML signatures
 * 
 */
@SuppressWarnings({ "unchecked", "deprecation" })
public class XMLDSigSupportImpl implements XMLDSigSupport {

	// One appender is shared by all calls on this instance. It is bound to the printStream of the
	// first traced call, and later streams do not replace it.
	protected XMLDSigAppender theAppender = null;

	public XMLDSigSupportImpl() {
		// Init.init must run before any XMLSignature, Transforms or Canonicalizer is used.
		Init.init();
	}

	/**
	 * Sign a document producing a detached signature.
	 * 
	 * <p>
	 * The SignedInfo object defines the list of references with their digest
	 * transform sequences. The digest sequences are applied and signed on a per
	 * reference basis returning the full signature document.
	 * </p>
	 * 
	 * <p>
	 * The algorithm to use for digest and signature is determined by the
	 * identity object.
	 * </p>
	 * 
	 * @param signingIdentity
	 *            identity to be used for signature
	 * @param document
	 *            document to be signed.
	 * @param signedInfo
	 *            SignedInfo structure describing reference list.
	 * @param id
	 *            optional signature id (used for enveloped signatures).
	 * @param keyInfoFlags
	 *            controls whether the certificate, whole certchain and/or
	 *            public key should be included in KeyInfo.
	 * @param printStream
	 *            - if non null is used to display debugging output.
	 * 
	 * @returns Document signature document with detached signature.
	 * 
	 * @throws AXSecurityException
	 *             signature generation error detected.
	 */
	@Override
	public Document signDetached(Identity signingIdentity, Document document, SignedInfo signedInfo, String id,
			int keyInfoFlags, PrintStream printStream) throws AXSecurityException {
		try {
			// set up appender if a trace stream is available.
			if (printStream != null) {
				if (theAppender == null) {
					theAppender = new XMLDSigAppender(printStream);
				}
				// The finally block deactivates the appender under the same printStream test, so
				// each activation is paired with a deactivation.
				theAppender.activate();
			}
			// Start with new empty document, Verify process will use raw data
			// through replacement resource resolver.

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// The detached signature is built in a fresh namespace-aware document. References
			// reach their data through resolvers, not through this tree.
			Document sigDocument = dbf.newDocumentBuilder().newDocument();
			String baseURI = "memory://";

			// This is a static setting, so it applies to every later signature in the JVM, not
			// only this one.
			Constants.setSignatureSpecNSprefix("dsig");
			// API to create xml signature from Identity.
			XMLSignature sig = new XMLSignature(sigDocument, baseURI, signatureAlgorithm(signingIdentity));
			// The Signature element becomes the root of the new document.
			sigDocument.appendChild(sig.getElement());

			// Add an Id to Signature for use when verifying detached signature.
			if (id != null) {
				sig.setId(id);
			}
			// add references to list of signed info.
			addReferences(sigDocument, sig, signedInfo);

			// See addKeyInfo for the meaning of the flag bits.
			addKeyInfo(sig, signingIdentity.getSigningCertChain(), keyInfoFlags);

			if (printStream != null) {
				printStream.println("signing, using certificate "
						+ CertUtils.getCertificateDescription(signingIdentity.getSigningCertificate().getCertificate()));
			}
			// Signing comes last, so the digests and SignedInfo cover the references and KeyInfo
			// added above.
			sig.sign(signingIdentity.getSigningKey().getPrivateKey());

			return sigDocument;

		} catch (Exception e) {
			// Any failure, including resolver and transform errors, is wrapped in
			// AXSecurityException.
			throw new AXSecurityException(e);
		} finally {
			if (printStream != null) {
				theAppender.deActivate();
			}
		}
	}

	/**
	 * Sign a document producing enveloped signatute.
	 * 
	 * <p>
	 * The SignedInfo object defines the list of references with their digest
	 * transform sequences. The digest sequences are applied and signed on a per
	 * reference basis.
	 * </p>
	 * <p>
	 * The target and position for the signaure documment are specified via an
	 * xpath expression, and position. The position is interpretted as the
	 * index'th child node - if there are not enough children, the signature
	 * element is appended to the end of the children (if an less than zero
	 * index, is specified it is always appended to children).
	 * </p>
	 * 
	 * <p>
	 * The algorithm to use for digest and signature is determined by the
	 * identity object.
	 * </p>
	 * 
	 * @param signingIdentity
	 *            identity to be used for signature
	 * @param document
	 *            document to be signed.
	 * @param signedInfo
	 *            SignedInfo structure describing reference list.
	 * @param id
	 *            optional signature id (used for enveloped signatures).
	 * @param xPathEx
	 *            XPath expression used to locate target node in document.
	 * @param position
	 *            position in targets child nodes to appending signature
	 *            document.
	 * @param keyInfoFlags
	 *            additional KeyInfo flags
	 * @param printStream
	 *            - if non null is used to display debugging output.
	 * 
	 * @returns Document the signed document with the enveloped signature.
	 * 
	 * @throws AXSecurityException
	 *             signature generation error detected.
	 */

	@Override
	public Document signEnveloped(Identity signingIdentity, Document document, SignedInfo signedInfo, String id, String xPathEx, int position, int keyInfoFlags,
			PrintStream printStream) throws AXSecurityException {
		try {

			// set up appender if a trace stream is available.
			if (printStream != null) {
				if (theAppender == null) {
					theAppender = new XMLDSigAppender(printStream);
				}
				theAppender.activate();
			}
			String baseURI = "memory://";
			Constants.setSignatureSpecNSprefix("dsig");
			Element signatureElement = null;
			Element transformsElement = null;

			// API to create xml signature from Identity.
			XMLSignature sig = new XMLSignature(document, baseURI, signatureAlgorithm(signingIdentity));
			// locate signature location

			Node targetNode = selectNode(document, xPathEx, true);
			// selectNode returns null when the expression matches nothing.
			if (targetNode == null) {
				throw new AXSecurityException("Could not find node for XPATH expression");
			}
			if (printStream != null) {
				printStream.println("transformsElement = " + targetNode.getNodeName());
			}
			// insert signature at position - by definition is n'th child.
			if (position <= 0) {
				// A position of 0 or less appends the signature, so 0 does not mean "first child".
				targetNode.appendChild(sig.getElement());
			} else {
				NodeList children = targetNode.getChildNodes();
				// For example, with 3 children, position 1 inserts before the second child, and
				// position 3 or more appends.
				if ((position < children.getLength())) {
					targetNode.insertBefore(sig.getElement(), children.item(position));
				} else {
					targetNode.appendChild(sig.getElement());
				}
			}

			// Add an Id to Signature for use when verifying detached signature.
			if (id != null) {
				sig.setId(id);
			}
			// add references to list of signed info.
			addReferences(document, sig, signedInfo);

			addKeyInfo(sig, signingIdentity.getSigningCertChain(), keyInfoFlags);

			if (printStream != null) {
				printStream.println("signing, using certificate "
						+ CertUtils.getCertificateDescription(signingIdentity.getSigningCertificate().getCertificate()));
			}

			sig.sign(signingIdentity.getSigningKey().getPrivateKey());

			// The caller's document is modified in place and returned with the signature inserted.
			return document;

		} catch (Exception e) {
			throw new AXSecurityException(e);
		} finally {
			if (printStream != null) {
				theAppender.deActivate();
			}
		}

	}

	/**
	 * Sign a detached signature and return signature document as serialized byte
	 * array.
	 * 
	 * <p>
	 * The SignedInfo object defines the list of references with their digest
	 * transform sequences. The digest sequences are applied and signed on a per
	 * reference basis returning the full signature document.
	 * </p>
	 * <p>
	 * The generated signature document is serialized using the
	 * CanonicalXMLWithCommentsTransform algorithm into a byte array and
	 * returned to the caller. The original document data is not affected.
	 * </p>
	 * 
	 * <p>
	 * The algorithm to use for digest and signature is determined by the
	 * identity object.
	 * </p>
	 * 
	 * @param signingIdentity
	 *            identity to be used for signature
	 * @param document
	 *            document to be signed.
	 * @param signedInfo
	 *            SignedInfo structure describing reference list.
	 * @param id
	 *            optional signature id (used for enveloped signatures).
	 * @param keyInfoFlags
	 *            controls whether the certificate, whole certchain and/or
	 *            public key should be included in KeyInfo.
	 * @param printStream
	 *            - if non null is used to display debugging output.
	 * 
	 * @returns byte[] signature document with detached signature.
	 * 
	 * @throws AXSecurityException
	 *             signature generation error detected.
	 */
	public byte[] signAndSerializeDetached(Identity signingIdentity, Document document, SignedInfo signedInfo, String id, int keyInfoFlags, PrintStream printStream)
			throws AXSecurityException {
		try {

			// Tracing through printStream happens inside signDetached. The canonicalization below
			// is not traced.
			Document sigDocument = signDetached(signingIdentity, document, signedInfo, id, keyInfoFlags, printStream);
			Canonicalizer c14nizer = Canonicalizer
					.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			// Canonicalizes the whole signature document with comments kept.
			byte[] canonicalBytes = c14nizer.canonicalizeSubtree(sigDocument);
			return canonicalBytes;

		} catch (Exception e) {
			throw new AXSecurityException(e);
		}

	}

	/**
	 * Serialize a signature document in canonical form.
	 * 
	 * <p>
	 * The signature document for an XMLDsig signture is serialized using the
	 * Canonical with Comments algorithm.
	 * </p>
	 * 
	 * @param document
	 *            document to be serialized.
	 * 
	 * @returns byte[] serialized signature bytes.
	 * 
	 * @throws AXSecurityException
	 *             signature generation error detected.
	 */

	@Override
	public byte[] serializeSignature(Document signatureDocument) throws AXSecurityException {
		try {
			Canonicalizer c14nizer = Canonicalizer
					.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			// Uses the same algorithm as signAndSerializeDetached, so both give the same bytes for
			// the same signature document.
			byte[] canonicalBytes = c14nizer.canonicalizeSubtree(signatureDocument);
			return canonicalBytes;

		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Create a verifier for a detached signature document.
	 * 
	 * <p>
	 * The returned object is used to supply the source data from some other
	 * location outside the scope of the document.
	 * </p>
	 * <p>
	 * The verify may decide to check errors on a per reference basis in which
	 * case it may throw {@link XMLDSigValidationException} when
	 * validateSignature is called. The exception indices index which reference
	 * in error.
	 * </p>
	 * 
	 * The xmlTrustManager autheniticates the signature keyinfo certificate data
	 * to produce a usable public key.
	 * 
	 * @param signatureElement
	 *            the detached signature document.
	 * @param signedData
	 *            input stream that is used to access the data that the
	 *            signature applies.
	 * @param signatureCertificate
	 *            if non null: this certificate is used as the verifying
	 *            certificate - ignoring any certificate in teh keyInfo element.
	 *            if null the certificate in the signatures KeyInfo element is
	 *            used.
	 * @param xmlTrustManager
	 *            truster manager to authenticate signature cert.
	 * @param printStream
	 *            used to get debugging information if supplied.
	 * @returns XMLDSigVerifer constructed verifier.
	 * @throws AXSecurityException
	 *             signature inavlid or missing certificates.
	 */

	@Override
	public XMLDSigVerifier createVerifierDetached(Document signatureElement, InputStream signedData, Cert signatureCertificate,
			XMLTrustManager xmlTrustManager, PrintStream printStream) throws AXSecurityException {
		// All verification work is in XMLDSigVerifierImpl; this method only forwards its
		// arguments.
		return new XMLDSigVerifierImpl(signatureElement, signedData, signatureCertificate, xmlTrustManager, printStream);
	}

	/**
	 * Create a verifier for an enveloped signature document.
	 * 
	 * <p>
	 * The returned object is used to supply any references out side the
	 * signature xpath expression from some other location outside the document.
	 * </p>
	 * <p>
	 * The xpath expressiont is intended to locate the signature element within
	 * targetDocument. If any of the expressions resolve to nodes, during the
	 * verification, the result should indicate that the document has been
	 * successfully verified.
	 * </p>
	 * <p>
	 * The verifier may decide to check validity per reference, in which case any
	 * error will throw {@link XMLDSigValidationException} when validateSignature
	 * is called.
	 * </p>
	 * <p>
	 * The xmlTrustManager autheniticates the signature keyinfo certificate data
	 * to produce a usable public key.
	 * </p>
	 * 
	 * @param targetDocument
	 *            document that should contain exactly one signature element
	 *            anywhere in its tree that matches the supplied signature
	 *            xpath.
	 * @param signatureXPath
	 *            xpath used to locate signature document.
	 * @param signatureCertificate
	 *            if non null: this certificate is used as the verifying
	 *            certificate - ignoring any certificate in teh keyInfo element.
	 *            if null the certificate in the signatures KeyInfo element is
	 *            used.
	 * @param xmlTrustManager
	 *            truster manager to authenticate signature cert.
	 * @param printStream
	 *            used to get debugging information if supplied.
	 * @returns XMLDSigVerifer constructedverifier.
	 * @throws AXSecurityException
	 *             signature inavlid or missing certificates.
	 */

	@Override
	public XMLDSigVerifier createVerifierEnveloped(Document targetDocument, String signatureXPath, Cert signatureCertificate, XMLTrustManager xmlTrustManager,
			PrintStream printStream) throws AXSecurityException {

		return new XMLDSigVerifierImpl(targetDocument, signatureXPath, signatureCertificate, xmlTrustManager, printStream);

	}

	// Only DSA keys get dsa-sha1. Every other key algorithm gets rsa-sha1, and both use SHA-1.
	String signatureAlgorithm(Identity signingIdentity) throws Exception {
		if (signingIdentity.getSigningKey().getPrivateKey().getAlgorithm().equals("DSA")) {
			return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
		} else {
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
	}

	// helper routine to map reference into document
	void addReferences(Document sigDoc, XMLSignature sig, SignedInfo signedInfo) throws Exception {
		try {
			// loop over references - sig addDoucument with defunct
			// resolver to force resolve to find raw data.
			Iterator refs = signedInfo.getReferences();
			Element transformsElement = null;
			// A null iterator is treated as having no references.
			while (refs != null && refs.hasNext()) {
				Reference refDoc = (Reference) refs.next();
				// A new resolver per reference keeps one reference's raw data from being served
				// for another.
				XMLDSigReferenceResolver resolver = new XMLDSigReferenceResolver();
				Transforms transforms = null;

				// a null or non-empty URI gets this resolver, carrying the raw
				// data if present; an empty URI keeps the built in resolver.
				if ((refDoc.getURI() == null) || ((refDoc.getURI() != null) && (refDoc.getURI().length() != 0))) {
					sig.addResourceResolver(resolver);
					// set raw data
					if (refDoc.getData() != null) {
						resolver.setRawDataForReference(refDoc.getData());
					}
				}
				// add document with transforms in place.
				Iterator theTransforms = refDoc.getTransforms();

				if (theTransforms != null && theTransforms.hasNext()) {
					// Transforms is built only when at least one transform exists. Otherwise null
					// is passed to addDocument.
					transforms = new Transforms(sigDoc);

					while (theTransforms.hasNext()) {
						Transform t = (Transform) theTransforms.next();
						if (t instanceof XPathTransform) {
							// The container is created in sigDoc. The algorithm is always
							// DEFAULT_ALGORITHM, whatever the transform carries.
							XPathContainer xPathContainer = new XPathContainer(sigDoc);
							xPathContainer.setXPath(((XPathTransform) t).getXPath());
							transforms.addTransform(XPathTransform.DEFAULT_ALGORITHM, xPathContainer.getElement());
						} else if (t instanceof EnvelopedSignatureTransform) {
							transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
						} else if (t instanceof XSLTTransform) {
							// this will be an unrecognized algorithm
							throw new AXSecurityException("XSLT transform type not supported");
						} else if (t instanceof CanonicalXMLTransform) {
							transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
						} else if (t instanceof CanonicalXMLWithCommentsTransform) {
							transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
						} else if (t instanceof Base64DecodeTransform) {
							transforms.addTransform(Transforms.TRANSFORM_BASE64_DECODE);
						} else {
							// Any other Transform type aborts signing for all references.
							throw new AXSecurityException("unsupported transform type");
						}
					}

				}
				// References are added in SignedInfo order.
				sig.addDocument(refDoc.getURI(), transforms);
			}
		} catch (Exception e) {
			// An AXSecurityException thrown above ends up nested inside another one.
			throw new AXSecurityException(e);
		}
	}

	// The flags are bits. 2 adds every chain certificate and takes precedence over 1, which adds
	// only chain[0]. 4 also adds chain[0]'s public key. For example, 3 gives the whole chain, 5
	// gives the signing certificate plus its key, and 0 gives no KeyInfo. With bit 1 or 4 set,
	// chain needs at least one entry.
	void addKeyInfo(XMLSignature sig, Cert[] chain, int keyInfoFlags) throws AXSecurityException {
		// add keyIfo elements to Signature: 2 = whole chain, 1 = signing
		// certificate, 4 = public key
		try {
			if ((keyInfoFlags & 2) != 0) {
				for (int i = 0; i < chain.length; i++) {
					sig.addKeyInfo(chain[i].getCertificate());
				}
			} else if ((keyInfoFlags & 1) != 0) {
				sig.addKeyInfo(chain[0].getCertificate());
			}

			if ((keyInfoFlags & 4) != 0) {
				sig.addKeyInfo(chain[0].getCertificate().getPublicKey());
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	// When release is true, the XPath context is reset after selection. signEnveloped always
	// passes true.
	static Element selectNode(Document doc, String xPathEx, boolean release) throws AXSecurityException {
		Document contextDoc = null;
		CachedXPathAPI cachedXPathAPI = null;
		Element targetNode = null;

		try {
			XMLSignatureInput xmlInput = new XMLSignatureInput((Document) doc);

			Set inputNodes = xmlInput.getNodeSet();
			// An empty node set is rejected before the expression is evaluated.
			if (inputNodes.size() == 0) {
				throw new AXSecurityException("No input nodes for xpath expression " + xPathEx);
			}
			if (cachedXPathAPI == null) {
				cachedXPathAPI = new CachedXPathAPI();

			}

			// Evaluated relative to the document element, this returns the first match in document
			// order, or null. A match that is not an Element fails the cast and is wrapped in
			// AXSecurityException.
			targetNode = (Element) cachedXPathAPI.selectSingleNode(doc.getDocumentElement(), xPathEx);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		if (release) {
			cachedXPathAPI.getXPathContext().reset();
		}
		return targetNode;
	}
}
