package com.tibco.security.xml.apache;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Category;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Handle abstract URIs specially - model memory buffers as these.
 * 
 */
public class XMLDSigReferenceResolver extends ResourceResolverSpi {
	/**
	 * Set per instance. addReferences creates a new resolver for each reference.
	 */
	InputStream rawData = null; // temporary holder - jam in - work around
	Category logger = org.apache.log4j.Category.getInstance(XMLDSigReferenceResolver.class.getName());

	/**
	 * engineResolve return input stream for uri
	 * 
	 * @param uri
	 * @return
	 * @throws ResourceResolverException
	 */
	public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {
		logger.debug("In XMLDSigReferenceResolver::engineResolve with uri = " + uri);
		try {
			// bugbug - this is a hack. a null URI with base URI "memory://" is a
			// call
			// to specify that we just return the raw data - this means that any
			// outstanding data request must be a null URI
			// with base URI "memory://".

			if ((uri == null) && (BaseURI.equals("memory://")) && rawData != null) {
				logger.debug("In XMLDSigReferenceResolver::engineResolve::Found raw data ");
				return (new XMLSignatureInput(rawData));
			}

			// if we are here, we have to make sure we do not have uri = "" or
			// start with #
			// which is local ref and so we do return NULL. We are handling URL
			// only

			String uriString = uri.getNodeValue();
			// An empty or "#" URI is a same-document reference, and this resolver does not supply
			// it.
			if (uriString.equals("") || uriString.startsWith("#")) {
				logger.debug("In XMLDSigReferenceResolver::engineResolve::Returning null ");
				return null;
			}

			URL url;
			// Any string java.net.URL accepts is fetched. A malformed URL or an I/O failure is
			// wrapped below.
			url = new URL(uriString);
			URLConnection urlConnection = url.openConnection();
			InputStream inputStream = urlConnection.getInputStream();
			XMLSignatureInput result = new XMLSignatureInput(inputStream);
			result.setSourceURI(uriString);
			result.setMIMEType(urlConnection.getContentType());
			logger.debug("In XMLDSigReferenceResolver::engineResolve::Returning URL Connection ");
			return result;
		} catch (Exception e) {
			// Every failure becomes ResourceResolverException carrying uri and BaseURI. This
			// includes a null uri without raw data, which fails at getNodeValue.
			throw new ResourceResolverException("empty", e, uri, BaseURI);
		}

	}

	/**
	 * Indicates whether this resolver can resolve the given uri: raw data for a
	 * null uri with base URI "memory://", or any value that forms a URL.
	 * 
	 * @param uri
	 * @return
	 */
	public boolean engineCanResolve(Attr uri, String BaseURI) {
		try {

			// bugbug - see notes in resolve

			// we only do URL or uri == ""
			// ok to make this not as restrictive as resolve
			if ((uri == null) && (BaseURI.equals("memory://")) && rawData != null) {
				logger.debug("In XMLDSigReferenceResolver::engineCanResolve::Found raw data ");
				return true;
			}

			String uriString = uri.getNodeValue();
			if (uriString.equals("") || uriString.startsWith("#")) {
				logger.debug("In XMLDSigReferenceResolver::engineCanResolve::Cannot resolve " + uriString);
				return false;
			}
			// The URL is built only to test the syntax; no connection is opened here.
			URL url = new URL(uriString);
			logger.debug("In XMLDSigReferenceResolver::engineCanResolve::can resolve " + uriString);
			return true;
		} catch (Exception e) {
			// uri may be null here, so it is checked before getNodeValue.
			logger.debug("In XMLDSigReferenceResolver::engineCanResolve::Fail for " + (uri == null ? null : uri.getNodeValue()) + " due to exception " + e.getMessage());
			return false;
		}
	}

	public XMLDSigReferenceResolver() {
		rawData = null;

	}

	/**
	 * Must be set before the signature resolves its references. A null stream turns the raw-data
	 * path off.
	 */
	public void setRawDataForReference(InputStream is) {
		rawData = is;
	}

}
