/*
 * Hands out EncryptedByteArray objects: each public method gets a new instance from a lazily
 * fetched SecurityContext, initialises it from a byte array or an input stream, and returns it.
 * Overloads without a format pass format 1.
 */
package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.InputStream;

public class EncryptedByteArrayFactory {

	/**
	 * Null until the first allocation; ensureAllocator then sets it once from
	 * SecurityContext.getInstance(), and later calls reuse it.
	 */
	private static SecurityContext allocator = null;

	public static EncryptedByteArray getInstace(final byte[] data)
			throws AXSecurityException {
		return getInstace(data, 1);
	}

	public static EncryptedByteArray getInstace(final byte[] data,
			final int format) throws AXSecurityException {
		EncryptedByteArray ret = allocate();
		// If init throws, the exception propagates and the allocated object is never returned.
		ret.init(data, format);
		return ret;
	}

	public static EncryptedByteArray getInstance(final InputStream bais)
			throws IOException, AXSecurityException {
		return getInstance(bais, 1);
	}

	public static EncryptedByteArray getInstance(final InputStream bais,
			final int format) throws IOException, AXSecurityException {
		EncryptedByteArray ret = allocate();
		// Reading the stream may throw IOException; in that case no object is returned.
		ret.init(bais, format);
		return ret;
	}

	/**
	 * Allocate an EncryptedByteArray object
	 * 
	 * @return EncryptedByteArray object
	 * @exception AXSecurityException if the allocation fails
	 */
	private static EncryptedByteArray allocate() throws AXSecurityException {
		ensureAllocator();
		return allocator.allocateEncryptedByteArray();
	}

	private static void ensureAllocator() {
		if (allocator == null) {
			allocator = SecurityContext.getInstance();
		}
	}

}
