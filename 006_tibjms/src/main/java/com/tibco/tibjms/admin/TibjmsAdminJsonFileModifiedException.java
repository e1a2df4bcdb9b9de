package com.tibco.tibjms.admin;

/**
 * Indicates modification error.
 * Thrown when trying to modify a resource though JSON config file modification is not permitted.
 *
 */
public class TibjmsAdminJsonFileModifiedException extends TibjmsAdminException {
    /**
     * Constructs a TibjmsAdminJsonFileModifiedException with the specified detail message.
     * @param s the detail message.
     */
    protected TibjmsAdminJsonFileModifiedException(String s)
    {
        // Construction is limited to subclasses and this package; the message is passed unchanged
        // to TibjmsAdminException.
        super(s);
    }
}
