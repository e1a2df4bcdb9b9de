/*
 * Hands out EncryptedStringBuffer objects: each public method gets a new instance from a lazily
 * fetched SecurityContext, initialises it from a StringBuffer or a char array, and returns it.
 * Overloads without a format delegate with format 1.
 */
package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

public class EncryptedStringBufferFactory {
/**
 * Null until the first allocation; ensureAllocator sets it once, and every later factory call
 * reuses it.
 */
private static SecurityContext allocator = null;

public static EncryptedStringBuffer getInstance(final StringBuffer data, final int format)
		throws IllegalArgumentException, AXSecurityException {
	EncryptedStringBuffer ret = allocate();
	// An init failure propagates, so the caller never receives a half-initialised buffer.
	ret.init(data, format);
	return ret;
}

public static EncryptedStringBuffer getInstance(final StringBuffer data)
		throws IllegalArgumentException, AXSecurityException {
	return EncryptedStringBufferFactory.getInstance(data, 1);
}

public static EncryptedStringBuffer getInstance(final char[] data, final int format)
		throws IllegalArgumentException, AXSecurityException {
	EncryptedStringBuffer ret = allocate();
	ret.init(data, format);
	return ret;
}

public static EncryptedStringBuffer getInstance(final char[] data)
		throws IllegalArgumentException, AXSecurityException {
	return EncryptedStringBufferFactory.getInstance(data, 1);
}

/**
 * Allocate a EncryptedStringBuffer object
 * 
 * @return EncryptedStringBuffer object
 * @exception AXSecurityException if the allocation fails
 */
private static EncryptedStringBuffer allocate() throws AXSecurityException {
	ensureAllocator();
	return allocator.allocateEncryptedStringBuffer();
}

/**
 * Called before each allocation so the context is fetched only on first use.
 */
private static void ensureAllocator() {
	if (allocator == null) {
		allocator = SecurityContext.getInstance();
	}
}
}
