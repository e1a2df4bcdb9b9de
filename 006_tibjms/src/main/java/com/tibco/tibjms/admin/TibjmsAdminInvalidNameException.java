package com.tibco.tibjms.admin;

/** Indicates invalid name specified */
public class TibjmsAdminInvalidNameException extends TibjmsAdminException {
    /**
     * Constructs a TibjmsAdminInvalidNameException with the specified detail message.
     * @param s the detail message.
     */
    protected TibjmsAdminInvalidNameException(String s) {
        // Construction is limited to subclasses and this package, so callers only receive this
        // exception and never create it.
        super(s);
    }
}
