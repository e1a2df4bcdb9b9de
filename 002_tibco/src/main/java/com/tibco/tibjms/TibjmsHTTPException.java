package com.tibco.tibjms;

import javax.jms.JMSException;

/**
 * A JMSException that carries an HTTP status code and status string.
 */
public class TibjmsHTTPException extends JMSException
{     
	private static final long serialVersionUID = 1L;

	/**
     * Underlying HTTP response code
     */
    private int _statusCode = 0;
    
    private String _statusString = null;

    TibjmsHTTPException( String theMessage, int statusCode, String statusString ) {
        super( theMessage );
        _statusCode = statusCode;
        _statusString = statusString;
    }

    /**
     * Get the HTTP response code (if applicable) associated with this exception.
     *
     * @return the HTTP response code.
     */
    public int getHTTPStatusCode() {
        return _statusCode;
    }
    
    /**
     * Get the HTTP response string (if applicable) associated with this exception.
     *
     * @return the HTTP response string.
     */
    public String getHTTPStatusString() {
    	return _statusString;
    }

    /**
     * Returns a detailed message for this exception
     *
     * @return a detailed this message
     */
    public String toString()
    {
        String rv = super.toString();        
        // A status code of 0 means none was supplied, so it is left out of the text.
        if ( _statusCode != 0)
            rv += " (statusCode=" + _statusCode + ")";
        if ( _statusString != null )
            rv += " Status string: " + _statusString;
        return rv;
    }
}
