package com.tibco.security.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A reference is associated with a uri, typically a reference to a local
 * element in some other document which indicates the type of item being
 * digested and signed. This is done with the <code>SignedInfo</code>
 * object.
 * 
 * A reference may also carry the raw data itself instead of a URI, in
 * which case the raw data will be added to the signatue.
 * 
 */
public class Reference {
	String uri;
	/**
	 * Transforms are kept in the order added, and addReferences hands them to the signature in
	 * that order.
	 */
	ArrayList transforms;
	/**
	 * This is null unless the raw-data constructor was used. When it is set, the signer feeds it
	 * through a resolver.
	 */
	InputStream data;

	/**
	 * Primary constructor for Reference
	 * 
	 * @param uri
	 *            local id
	 */
	public Reference(String uri) {
		this.uri = uri;
		transforms = new ArrayList();
		data = null;
	}

	/**
	 * Primary constructor for Reference with raw data instead of URI
	 * 
	 * @param noUri
	 *            local id
	 */
	public Reference(String noUri, InputStream data) {
		// noUri is stored as given and may be null. A null URI is the case in which the resolver
		// serves this data.
		this.uri = noUri;
		transforms = new ArrayList();
		this.data = data;
	}

	/**
	 * Specifies a particular "stage" in the digest calculation.
	 * 
	 * @param transform
	 *            the next transform that needs to be applied.
	 */
	public void addTransform(Transform transform) {
		transforms.add(transform);
	}

	/**
	 * Get the URI associated with this reference. The uri will take a
	 * context-specific form, e.g. may specify. or a local id. The various codecs
	 * will handle details.
	 * 
	 * @return reference uri string.
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Get an iterator over {@link Transform}objects that comprise the set of
	 * transforms that are to be applied to the digest input.
	 * 
	 * @return an iterator over <code>Transform</code> entries.
	 */
	public Iterator getTransforms() {
		return transforms.iterator();
	}

	/**
	 * get the raw data for the signature if it is present in the reference.
	 * 
	 * @return if it is set, the raw data, otherwise null.
	 */
	public InputStream getData() {
		return data;
	}

}
