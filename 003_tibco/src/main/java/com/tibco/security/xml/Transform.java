package com.tibco.security.xml;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * One transform of a signature {@link Reference}, named by its algorithm URI.
 */
public interface Transform
{
    public String getAlgorithm();

    /**
     * Returns the element holding the algorithm parameters, or null when there are none.
     */
    public Element getAlgorithmParameters();

    /**
     * Declares a namespace by prefix and URI; the other overload takes a ready NSDeclaration.
     */
    public void addNSDeclaration(String prefix, String uri);

    public void addNSDeclaration(NSDeclaration declaration);

    /**
     * Returns the {@link NSDeclaration} entries in the order added.
     */
    public Iterator getNSDeclarations();
}
