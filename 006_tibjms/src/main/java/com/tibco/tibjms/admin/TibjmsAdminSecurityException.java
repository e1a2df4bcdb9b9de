package com.tibco.tibjms.admin;

/**
 * Indicates permissions  error.
 * This exception is thrown when the caller does not have the necessary
 * permissions for the operation
 *
 */
public class TibjmsAdminSecurityException extends TibjmsAdminException {
    /**
     * Constructs a TibjmsAdminSecurityException with the specified detail message.
     * @param s the detail message.
     */
    protected TibjmsAdminSecurityException(String s) {
        // Construction is limited to subclasses and this package, so only API code raises this
        // permission error.
        super(s);
    }
}
