package com.tibco.security.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * <p>
 * Transform based on the XPath recommendation, used as an XMLDsig transform.
 * </p>
 * 
 */
public class XPathTransform extends BaseTransform {
	String xPath;

	public static final String DEFAULT_ALGORITHM = "http://www.w3.org/TR/1999/REC-xpath-19991116";

	/**
	 * Construct a transform given a specific algorithm parameter.
	 * 
	 * @param document
	 *            the document which will be used as an xml factory when
	 *            creating xml nodes for the algorithm parameters
	 * @param algorithm
	 *            XPath algorithm value
	 * @param xPathEx
	 *            XPath expression string.
	 * @throws DOMException
	 *             if the algorithm parameter value is violated when created.
	 */
	public XPathTransform(Document document, String algorithm, String xPathEx) throws DOMException {
		super(algorithm, document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "XPath")); // as
																		// per
																		// DSIG
		xPath = xPathEx;
		algorithmParameters.appendChild(document.createTextNode(xPathEx));
	}

	/**
	 * Construct transform with default algorithm parameter - DEFAULT_ALGORITHM.
	 * 
	 * @param document
	 *            the document which will be used as an xml factory when
	 *            creating xml nodes for the algorithm parameters
	 * @param xPathEx
	 *            XPath expression string.
	 *
	 */
	public XPathTransform(Document document, String xPathEx) {
		this(document, DEFAULT_ALGORITHM, xPathEx);
	}

	/**
	 * get XPath expression associated with the transform.
	 * 
	 * @return XPath expression
	 */
	public String getXPath() {
		return xPath;
	}
}
