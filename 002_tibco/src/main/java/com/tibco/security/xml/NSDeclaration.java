/*
 * Pairs a namespace prefix with its URI, both set by the constructor; neither is checked for null.
 */
package com.tibco.security.xml;

public class NSDeclaration
{
	String prefix;
	String uri;
	public NSDeclaration(String prefix,String uri)
	{
		this.prefix = prefix;
		this.uri = uri;
	}
	public String getPrefix()
	{
		return prefix;
	}
	public String getURI()
	{
		return uri;
	}
}
