package com.tibco.security.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
* Representation of a Signature Reference
*/
public class Reference
{
	String uri;
	ArrayList transforms;
	/**
	 * Set only by the two-argument constructor. Signing passes it to the reference resolver for a
	 * null or non-empty URI; with an empty URI it is ignored.
	 */
	InputStream data;
	
	/**
	* Retrieves an URI for the content, from which content can be resolved. 
	* When the resolver is created, the content should be available for resolving.
	* @param contentURI URI from which to resolve the content
	*/
	public Reference(String contentURI)
	{
		this.uri = contentURI;
		transforms = new ArrayList();
		data = null;
	}
	
	/**
	* Retrieves an URI and raw data from which the content can be resolved. This method 
	* is for cases where content is not present in the signature, in which case it should
	* be resolved programatically.
	* @param contentURI URI which can be resolved to content
	* @param rawData content to sign
	*/
	public Reference(String contentURI, InputStream rawData)
	{
		this.uri = contentURI;
		transforms = new ArrayList();
		data = rawData;
	}

	/**
	* adds a transform to the Reference.
	*/
	public void addTransform(Transform transform)
	{
		// Transforms are kept in the order added, and signing emits them in that order; types
		// signing cannot map make it fail.
		transforms.add(transform);
	}
	public String getURI()
	{
		return uri;
	}
	public Iterator getTransforms()
	{
		return transforms.iterator();
	}
	public InputStream getData()
	{
		return data;
	}
}
