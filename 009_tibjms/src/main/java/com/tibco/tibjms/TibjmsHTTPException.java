package com.tibco.tibjms;

import javax.jms.JMSException;

/**
 * HTTP Connection Exception
 * 
 */
public class TibjmsHTTPException extends JMSException
{
    private static final long serialVersionUID = 1L;
    
    private int _statusCode = 0;
    private String _statusString = null;

    /**
     * Package-private: only code in this package creates these, passing the HTTP status code and
     * text with the reason.
     */
    TibjmsHTTPException(String reason, int statusCode, String statusString)
    {
        super(reason);
        _statusCode = statusCode;
        _statusString = statusString;
    }

    /**
     * Returns the HTTP status code
     * 
     * @return the HTTP status code
     */
    public int getHTTPStatusCode()
    {
        return _statusCode;
    }

    /**
     * Returns the HTTP status string
     * 
     * @return the HTTP status string
     */
    public String getHTTPStatusString()
    {
        return _statusString;
    }

    public String toString()
    {
        String retval = super.toString();

        // A status code of 0 is treated as unset and left out of the text.
        if (_statusCode != 0) {
            retval += " (statusCode=" + _statusCode + ")";
        }

        // A null status string is left out, so the result may hold the code, the string, both or
        // neither.
        if (_statusString != null) {
            retval += " Status string: " + _statusString;
        }

        return retval;
    }
}
