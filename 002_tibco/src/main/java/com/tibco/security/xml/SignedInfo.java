package com.tibco.security.xml;

import java.util.ArrayList;
import java.util.Iterator;

public class SignedInfo
{
	String canonicalizationMethod;
	String signatureMethod;
	/**
	 * References are emitted into the signature in the order added.
	 */
	ArrayList references;

	/**
	* creates a SignedInfo structure, with default algorithms.
	*/
	public SignedInfo()
	{
		// Defaults are inclusive C14N without comments and DSA with SHA-1. XMLDSigSupportImpl
		// picks the signature method from the signing key algorithm, not from this field.
		this("http://www.w3.org/TR/2001/REC-xml-c14n-20010315","http://www.w3.org/2000/09/xmldsig#dsa-sha1");
	}

	/**
	* creates a SignedInfo structure, with specified algorithms.
	* @param canonicalizationMethod URI of the canonicalization method to use
	* @param signatureMethod URI of the signature method to use
	*/
	public SignedInfo(String canonicalizationMethod, String signatureMethod)
	{
		this.canonicalizationMethod = canonicalizationMethod;
		this.signatureMethod = signatureMethod;
		references = new ArrayList();
	}
	public void addReference(Reference reference)
	{
		references.add(reference);
	}

	/**
	* @return String URI of the canonicalization method used 
	*/
	 
	public String getCanonicalizationMethod()
	{
		return canonicalizationMethod;
	}

	/**
	* Sets the URI of the canonicalization method to use
	*/
	public void setCanonicalizationMethod(String method)
	{
		canonicalizationMethod = method;
	}

	/**
	* @return String URI of the signature method used 
	*/
	public String getSignatureMethod()
	{
		return signatureMethod;
	}

	/**
	* Sets the URI of the signing method to use
	*/
	public void setSignatureMethod(String method)
	{
		signatureMethod = method;
	}
	public Iterator getReferences()
	{
		return references.iterator();
	}
}
