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
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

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
* provides a set of XMLDSig implomentation specific methods, using the apache xmldsig library
*/
public class XMLDSigSupportImpl
	implements XMLDSigSupport
{
	/**
	 * Created from the first non-null log and then kept, so a later call with a different log
	 * reuses the appender built for the first.
	 */
	protected XMLDSigAppender theAppender = null;
	
	public XMLDSigSupportImpl()
	{
		// Apache XML Security must be initialised before any XMLSignature or Canonicalizer is
		// built.
		org.apache.xml.security.Init.init();
        
	}
	
	/**
	* sign and return an XML document containing an xmlsig signature. The signature is detached 
	* from the data signed, so the returned document contains only the signature.
	* @param identity The principal who is to sign the data
	* @param data XML dom document to be signed
	* @param signedInfo Object containing details of references the the signature will contain
	* @param keyInfoFlags set to 0x01 to include the signing cert only in the keyinfo element of the signature
	* set to 0x02 to include the signing cert chain in the keyinfo element of the signature
	* set to 0x04 to include the signing public key in the keyinfo element of the signature
	*/
	public Document signDetached(
		Identity identity,
		Document data,
		SignedInfo signedInfo,
		String sigId,
		int keyInfoFlags,
		java.io.PrintStream log)
			throws AXSecurityException
	{
		try
		{
			// The appender is activated only when a log is given, and the finally block
			// deactivates it under the same condition.
			if (log != null)
			{
				if (theAppender == null)
				{
					theAppender = new XMLDSigAppender(log);
				}
				theAppender.activate();
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			
			// This prefix is a static library setting, so it also applies to every signature built
			// afterwards in this JVM.
			Constants.setSignatureSpecNSprefix("dsig");
			XMLSignature sig = new XMLSignature(doc,"memory://" ,signatureMethodFor(identity));
			// The Signature element becomes the root of a new document, so the result holds only
			// the signature and not the data.
			doc.appendChild(sig.getElement());
			// A null sigId leaves the Id attribute off.
			if (sigId != null)
			{
				sig.setId(sigId);
			}
			// References and key info must be added before sign(), which computes the digests and
			// the signature value over them.
			addReferences(doc,sig,signedInfo);	
			addKeyInfo(sig,identity.getSigningCertChain(),keyInfoFlags);
			if (log != null) log.println("signing, using certificate " + CertUtils.getCertificateDescription(identity.getSigningCertificate().getCertificate()));
			sig.sign(identity.getSigningKey().getPrivateKey());
			return doc;
		}	
		catch (Exception e)
		{
			throw new AXSecurityException(e);
		}
		finally
		{
			if (log != null)
			{
				theAppender.deActivate();
			}
		}
	}
	
	/**
	* sign and return an XML document with an enveloped xmlsig signature.
	* @param identity The principal who is to sign the data
	* @param data XML dom document to be signed
	* @param signedInfo Object containing details of references the the signature will contain
	* @param signatureLocationXPATH XPath expression to select the Element which will contain the signature
	* @param signatureLocationIndex index of the signature node within its parent
	* @param keyInfoFlags set to 0x01 to include the signing cert only in the keyinfo element of the signature
	* set to 0x02 to include the signing cert chain in the keyinfo element of the signature
	* set to 0x04 to include the signing public key in the keyinfo element of the signature
	*/
	public Document signEnveloped(
		Identity identity,
		Document data,
		SignedInfo signedInfo,
		String sigId,
		String signatureLocationXPATH, 
		int signatureLocationIndex,
		int keyInfoFlags,
		java.io.PrintStream log)
			throws AXSecurityException
	{
		try
		{
			if (log != null)
			{
				if (theAppender == null)
				{
					theAppender = new XMLDSigAppender(log);
				}
				theAppender.activate();
			}
			String baseURI = "memory://";
			org.apache.xml.security.utils.Constants.setSignatureSpecNSprefix("dsig");
			Node signatureLocationNode = null;
			Node afterChild = null;
	
			// The signature is created inside the data document so it can be inserted there, and
			// the same document is returned modified.
			XMLSignature sig = new XMLSignature(data,baseURI,signatureMethodFor(identity));
			
			signatureLocationNode = selectNode(data,signatureLocationXPATH,true);	
			if (signatureLocationNode == null)
			{
				throw new AXSecurityException("Could not find node for XPATH expression");
			}
			
			if (log != null) log.println("transformsElement = " + signatureLocationNode.getNodeName());
			
			// An index of 0 or less appends the signature as the last child. An index below the
			// child count inserts it before that child, and anything larger appends it. Text nodes
			// count as children: with 3 children, index 1 puts it second and index 5 puts it last.
			if (signatureLocationIndex <= 0)
			{
				
				signatureLocationNode.appendChild(sig.getElement());
			}
			else
			{
				
				NodeList nodeList = signatureLocationNode.getChildNodes();
				if (signatureLocationIndex < nodeList.getLength())
				{
					signatureLocationNode.insertBefore(sig.getElement(),nodeList.item(signatureLocationIndex));
				}
				else
				{
					signatureLocationNode.appendChild(sig.getElement());
				}
			}
		
			if (sigId != null)
			{
				sig.setId(sigId);
			}
			
			// The signature element is already in the tree here, which an enveloped-signature
			// transform relies on when sign() runs.
			addReferences(data,sig,signedInfo);	
			addKeyInfo(sig,identity.getSigningCertChain(),keyInfoFlags);
			if (log != null) log.println("signing, using certificate " + CertUtils.getCertificateDescription(identity.getSigningCertificate().getCertificate()));	
			sig.sign(identity.getSigningKey().getPrivateKey());

			return data;

		}
		catch (Exception ex)
		{
			throw new AXSecurityException(ex);
		}
		
		finally
		{
			if (log != null)
			{
				theAppender.deActivate();
			}
		}
	}
	
	/**
	* sign the data and return a byte array containing the result of calling 
	* serialize on the signed component and signature. The signature is detached 
	* from the data signed, so the returned data contains only the signature.
	* @param identity The principal who is to sign the data
	* @param data XML dom document to be signed
	* @param signedInfo Object containing details of references the the signature will contain
	* @param keyInfoFlags set to 0x01 to include the signing cert only in the keyinfo element of the signature
	* set to 0x02 to include the signing cert chain in the keyinfo element of the signature
	* set to 0x04 to include the signing public key in the keyinfo element of the signature
	*/
	public byte[] signAndSerializeDetached(
		Identity identity,
		Document data,
		SignedInfo signedInfo,
		String sigId,
		int keyInfoFlags,
		java.io.PrintStream log)
			throws AXSecurityException
	{
		try
		{
		
			Document sigDoc = signDetached(
				identity,
				data,
				signedInfo,
				sigId,
				keyInfoFlags,
				log);		
			// The whole signature document is output as inclusive canonical XML with comments.
			Canonicalizer c14n = 
				Canonicalizer.getInstance(
				Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
			return c14n.canonicalizeSubtree(sigDoc);
		}	
		catch (Exception e)
		{
			throw new AXSecurityException(e);
		}
	}

	/**
	* return a byte array containing the result of calling canonicalize on 
	* doc
	*/
	public byte[] serializeSignature(Document doc)
			throws AXSecurityException
	{
		try
		{
	
			Canonicalizer c14n = 
				Canonicalizer.getInstance(
				Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
			// Works on any document, not only a signature.
			return c14n.canonicalizeSubtree(doc);
		}	
		catch (Exception e)
		{
			throw new AXSecurityException(e);
		}
	}

	/**
	* creates an object which can be used to verify signatures recorded as xml documents
	* containing just an xmlsig:Signature Element. This can 
	* be used to verify detached signatures. If the key which signed the document is not 
	* included in the signature key information element, it can be passed in as an argument.
	*
	* @param data Document containing signature to be verified
	* @param rawData object encapsulating data to be verified against signature(s)
	* @param signingCert cert which private half should have created the signature. 
	* Can be null.	
	*/
	public XMLDSigVerifier createVerifierDetached(
		Document data,
		InputStream rawData,
		Cert signingCert,
		XMLTrustManager trustManager,
		java.io.PrintStream log)
			throws AXSecurityException
	{
		return new XMLDSigVerifierImpl(data,rawData,signingCert,trustManager,log);
	}
	
	/**
	* creates an object which can be used to verify signatures recorded as xml documents 
	* containing an enveloped xmlsig:Signature Element. This can 
	* be used to verify signatures enveloped in the data signed
	* If the key which signed the document is not 
	* included in the signature key information element, it can be passed in as an argument.
	*/
	public XMLDSigVerifier createVerifierEnveloped(
		Document data,
		String signatureSelectXPATH, 
		Cert signingCert,
		XMLTrustManager trustManager,
		java.io.PrintStream log)
			throws AXSecurityException
	{
		return new XMLDSigVerifierImpl(data,signatureSelectXPATH,signingCert,trustManager,log);
	}
	
	
	/**
	 * Only a key algorithm of exactly "DSA" gives dsa-sha1; every other algorithm gives rsa-sha1.
	 */
	String signatureMethodFor(Identity identity)
		throws Exception
	{
		if (identity.getSigningKey().getPrivateKey().getAlgorithm().equals("DSA"))
		{
			return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
		}
		else
		{
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
	}
	

	void addReferences(
		Document doc,	
		XMLSignature sigEngine,
		SignedInfo signedInfo)
			throws Exception
	{
		try
		{
			Iterator i = signedInfo.getReferences();
			Reference nextRef = null;
			// process each of the references
			while (i != null && i.hasNext())
			{
				XMLDSigReferenceResolver res = null;
				Transforms transforms = null;
				nextRef = (Reference)i.next();
				// A resolver is built for every reference; for an empty URI it is not registered.
				res = new XMLDSigReferenceResolver();
			// a null or non-empty uri is resolved through the custom resolver,
			// which is given the raw data when the reference supplies it
				if (nextRef.getURI() == null || (nextRef.getURI() != null && nextRef.getURI().length() != 0))
				{
					sigEngine.addResourceResolver(res);
					if(nextRef.getData() != null)
					{
						res.setRawDataForReference(nextRef.getData());
					}
				}

				Iterator transformsIterator = nextRef.getTransforms();
				// With no transforms, null is passed to addDocument.
				if (transformsIterator != null && transformsIterator.hasNext())
				{
					transforms = new Transforms(doc);
					while(transformsIterator.hasNext())
					{
						Transform nextTransform = (Transform)transformsIterator.next();
						// Maps each transform class to its library URI in order. XSLT or any other
						// class aborts the whole signing.
						if (nextTransform instanceof XPathTransform)
						{
							// The XPath parameter element is created in doc, the same document the
							// Transforms belong to.
							XPathContainer xpath = new XPathContainer(doc);
							xpath.setXPath(((XPathTransform)nextTransform).getXPath());
							transforms.addTransform(Transforms.TRANSFORM_XPATH,xpath.getElement());
						}
						else if (nextTransform instanceof EnvelopedSignatureTransform)
						{
							transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
						}
						else if (nextTransform instanceof XSLTTransform)
						{
							throw new AXSecurityException("XSLT transform type not supported");
						}
						else if (nextTransform instanceof CanonicalXMLTransform)
						{
							transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
						}
						else if (nextTransform instanceof CanonicalXMLWithCommentsTransform)
						{
							transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
						}
						else if (nextTransform instanceof Base64DecodeTransform)
						{
							transforms.addTransform(Transforms.TRANSFORM_BASE64_DECODE);
						}
						else
						{
							throw new AXSecurityException("unsupported transform type");
						}
					}
				}
				sigEngine.addDocument(nextRef.getURI(),transforms);
			}
		}
		catch (Exception ex)
		{
			throw new AXSecurityException(ex);
		}
	}
	
	void addKeyInfo(XMLSignature sigEngine,Cert[] cert,int keyInfoFlags)
		throws AXSecurityException
	{
		try
		{
		
			// 0x02 takes precedence over 0x01, and 0x04 combines with either. For example, 0x05
			// adds the signing cert and its public key, 0x03 adds the chain only, and 0 adds no
			// key info. cert[0] is taken as the signing cert, so an empty chain fails under 0x01
			// or 0x04.
			if ((keyInfoFlags & 0x02) != 0)
			{
				for (int i = 0; i < cert.length; i++)
				{
					sigEngine.addKeyInfo(cert[i].getCertificate());
				}
			}
			else if ((keyInfoFlags & 0x01) != 0)
			{
				sigEngine.addKeyInfo(cert[0].getCertificate());
			}
			if ((keyInfoFlags & 0x04) != 0)
			{
				sigEngine.addKeyInfo(cert[0].getCertificate().getPublicKey());
			}
		}
		catch (Exception e)
		{
			throw new AXSecurityException(e);
		}
	}

	/**
	 * Returns the first node the XPath matches under the document element, or null if nothing
	 * matches. A match that is not an Element fails the cast and is wrapped in
	 * AXSecurityException. When expectExactlyOne is set, the XPath context is reset afterwards;
	 * the number of matches is not checked.
	 */
	static org.w3c.dom.Element selectNode(
		org.w3c.dom.Document doc,
		String selectXPATH, 
		boolean expectExactlyOne) 
			throws AXSecurityException
	{
		Element foundElement = null;
		CachedXPathAPI xpathAPI = null;
		XMLSignatureInput sigInput = null;

		try
		{
			sigInput = new XMLSignatureInput(doc);
			// The node set is built only to reject a document with no nodes.
			int count = sigInput.getNodeSet().size();
			if (count == 0)
			{
				throw new AXSecurityException("No input nodes for xpath expression " + selectXPATH);
			}
			
			if (xpathAPI == null)
			{
				xpathAPI = new CachedXPathAPI();
			}
			foundElement = (Element)xpathAPI.selectSingleNode(doc.getDocumentElement(),selectXPATH);
		}
		catch (Exception e)
		{
			throw new AXSecurityException(e);
		}	
		if (expectExactlyOne)
		{
			xpathAPI.getXPathContext().reset();
		}
		return foundElement;
	}
}
