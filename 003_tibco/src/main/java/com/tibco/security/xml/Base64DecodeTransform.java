package com.tibco.security.xml;

/**
 * Data returned after applying the Base64 algorithm is unlikely to be an XML
 * document - and hence unlikely to be valid to further transforms.
 * 
 */
public class Base64DecodeTransform extends BaseTransform {
	static final String base64Algorithm = "http://www.w3.org/2000/09/xmldsig#base64";

	/**
	 * No algorithm parameters
	 */
	public Base64DecodeTransform(String algURI) {
		// Base64 decoding takes no parameter element, so null is passed.
		super(algURI, null);
	}

	/**
	 * default algorithm is "http://www.w3.org/2000/09/xmldsig#base64"
	 */
	public Base64DecodeTransform() {
		this(base64Algorithm);
	}

}
