package com.tibco.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A distinguished name suitable for use in certificates.
 */

public class DN implements Serializable {

	/**
	 * Field indicating the Java Serialisation format.
	 */
	private static final long serialVersionUID = 8949730129575659144L;
	/**
	 * The map given to the Map constructor is kept as is, not copied, so later changes through
	 * either reference affect the other.
	 */
	final Map<String, String> data;
	/**
	 * Use with {@link #getAttributeValue(String)} to get the common name
	 */
	public static final String CN = "CN";
	/**
	 * Use with {@link #getAttributeValue(String)} to get the country code
	 */
	public static final String C = "C";
	/**
	 * Use with {@link #getAttributeValue(String)} to get the state or province
	 */
	public static final String ST = "ST";
	/**
	 * Use with {@link #getAttributeValue(String)} to get the locality
	 */
	public static final String L = "L";
	/**
	 * Use with {@link #getAttributeValue(String)} to get the organisation
	 */
	public static final String O = "O";
	/**
	 * Use with {@link #getAttributeValue(String)} to get the organisational unit
	 */
	public static final String OU = "OU";
	/**
	 * Use with {@link #getAttributeValue(String)} to get the email address
	 */
	public static final String EMAIL = "EMAILADDRESS";

	static final String EMAIL_OLD = "EMAIL";

	public DN(final Map<String, String> parts) {
		this.data = parts;
		// The old EMAIL key is stored under EMAILADDRESS
		if (parts.containsKey(EMAIL_OLD)) {
			// Moves the value to EMAILADDRESS, replacing any EMAILADDRESS entry already there;
			// this also changes the caller's map.
			parts.put(EMAIL, parts.remove(EMAIL_OLD));
		}
	}

	/**
	 * This is intended as a copy constructor. It may be useful if you want to
	 * construct a similar DN where you would call the
	 * {@link #setAttributeValue(String, String)} on every attribute as required.
	 * 
	 * @param dn
	 *            a source DN
	 */
	public DN(final DN dn) {
		// Copies the map so that setAttributeValue on the new DN leaves the source DN unchanged.
		this.data = new HashMap<String, String>(dn.data);
	}

	/**
	 * Gets the value for a given attribute of the DN.
	 * 
	 * @param attr
	 *            the attribute name, e.g. CN or EMAILADDRESS
	 * @return the value, or null if the attribute is not present
	 */
	public String getAttributeValue(final String attr) {
		// "EMAIL" is looked up as EMAILADDRESS because the constructor and the setter store it
		// under that key.
		return this.data.get(EMAIL_OLD.equals(attr) ? EMAIL : attr);
	}

	/**
	 * Sets a value for an attribute, replacing an existing one if present.
	 * 
	 * @param attr
	 *            the attribute which should be one of the constants defined on
	 *            this class
	 * @param attrValue
	 *            the attribute value
	 */
	public void setAttributeValue(final String attr, final String attrValue) {
		this.data.put(EMAIL_OLD.equals(attr) ? EMAIL : attr, attrValue);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof DN) {
			// Compares map contents, so attribute order does not matter; hashCode uses the same
			// map, keeping the two consistent.
			return ((DN) obj).data.equals(this.data);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.data.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		boolean comma = true;
		// Attributes appear in the map's iteration order, which this method does not fix.
		for (Map.Entry<String, String> e : this.data.entrySet()) {
			if (comma) {
				comma = false;
			} else {
				builder.append(',');
			}
			builder.append(e.getKey());
			builder.append('=').append('"');
			// Values must be non-null because escapeCommas calls indexOf on them.
			builder.append(escapeCommas(e.getValue()));
			builder.append('"');
		}
		return builder.toString();
	}

	/**
	 * Puts a backslash before every comma, e.g. a,b,c becomes a\,b\,c; hw marks the start of the
	 * tail not yet copied. A string with no comma is returned as is.
	 */
	private static CharSequence escapeCommas(final String src) {
		int i = src.indexOf(',');
		if (i < 0) {
			return src;
		}
		int hw = 0;
		final StringBuilder buf = new StringBuilder();
		do {
			buf.append(src, hw, i).append("\\,");
			hw = i + 1;
		} while ((i = src.indexOf(',', hw)) > -1);
		buf.append(src, hw, src.length());
		return buf.toString();
	}
}
