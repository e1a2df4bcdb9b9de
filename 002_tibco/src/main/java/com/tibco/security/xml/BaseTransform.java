/*
 * Holds an algorithm identifier, its optional parameter element and an ordered list of namespace
 * declarations for Transform implementations; subclasses pass the first two to the constructor,
 * and declarations are added through either addNSDeclaration overload.
 */
package com.tibco.security.xml;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
* support class for common implementations
*/
public abstract class BaseTransform
	implements Transform
{
	String algorithm;

	Element algorithmParameters;

	ArrayList nsDeclarations;

	protected BaseTransform(String algorithm,Element algorithmParameters)
	{
		this.algorithm = algorithm;
		this.algorithmParameters = algorithmParameters;
		nsDeclarations = new ArrayList();
	}
	public String getAlgorithm()
	{
		return algorithm;
	}
	public Element getAlgorithmParameters()
	{
		return algorithmParameters;
	}

	public void addNSDeclaration(String prefix,String uri)
	{
		// Duplicate prefixes are kept; nothing checks for an existing entry.
		nsDeclarations.add(new NSDeclaration(prefix,uri));
	}
	public void addNSDeclaration(NSDeclaration decl)
	{
		nsDeclarations.add(decl);
	}
	public Iterator getNSDeclarations()
	{
		return nsDeclarations.iterator();
	}


}
