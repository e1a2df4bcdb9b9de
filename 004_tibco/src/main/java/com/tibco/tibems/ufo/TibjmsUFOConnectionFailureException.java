package com.tibco.tibems.ufo;

import javax.jms.JMSException;

/**
 *  Exception signalling a failure of a Unified Failover connection.
 */
public class TibjmsUFOConnectionFailureException extends JMSException {
    private static final long serialVersionUID = -4661688544277537722L;

    /**
     * These constructors are package-private, so only classes in this package can raise this
     * exception.
     */
    TibjmsUFOConnectionFailureException(String reason) {
	super(reason);
    }

    TibjmsUFOConnectionFailureException(String reason, String errorCode) {
	super(reason, errorCode);
    }
}
