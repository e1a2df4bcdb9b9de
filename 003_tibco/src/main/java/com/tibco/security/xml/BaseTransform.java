/*
 * Holds the state shared by transform implementations: the algorithm URI and optional parameter
 * element fixed at construction, plus a growing list of namespace declarations. Subclasses pass
 * both values to the constructor, the getters return them as stored, and getNSDeclarations
 * iterates the declarations in the order they were added.
 */
package com.tibco.security.xml;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Methods for handling common transform requirements.
 * 
 */
public abstract class BaseTransform implements Transform {
	String algorithm;
	Element algorithmParameters;
	ArrayList nsDeclarations;

	protected BaseTransform(String algorithmURI, Element parameters) {
		algorithm = algorithmURI;
		algorithmParameters = parameters;
		nsDeclarations = new ArrayList();
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public Element getAlgorithmParameters() {
		return algorithmParameters;
	}

	@Override
	public void addNSDeclaration(String prefix, String uri) {
		nsDeclarations.add(new NSDeclaration(prefix, uri));
	}

	@Override
	public void addNSDeclaration(NSDeclaration n) {
		nsDeclarations.add(n);
	}

	@Override
	public Iterator getNSDeclarations() {
		return nsDeclarations.iterator();
	}

}
