package com.tibco.tibjms.admin;

/**
 * Indicates naming collision.
 * Thrown when an entity with the given name already exist.
 *
 */
public class TibjmsAdminNameExistsException extends TibjmsAdminException {
    /**
     * Constructs a TibjmsAdminNameExistsException with the specified detail message.
     * @param s the detail message.
     */
    protected TibjmsAdminNameExistsException(String s) {
        // Construction is limited to subclasses and this package; the message is passed unchanged
        // to TibjmsAdminException.
        super(s);
    }
}
