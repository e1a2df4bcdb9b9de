package com.tibco.tibjms;

/**
 * HTTP proxy authentication exception: the proxy asked for Basic authentication. It carries the
 * realm of the challenge so that the caller can supply credentials and retry.
 */
public class TibjmsHTTPAuthenticationException extends TibjmsHTTPException
{
    /**
     * A fixed version keeps serialized forms compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private String _realm = null;

    /**
     * Package-private, so only the library creates this exception and callers only read it.
     */
    TibjmsHTTPAuthenticationException(String reason, int statusCode, String statusString,
                                      String realm)
    {
        super(reason, statusCode, statusString);
        _realm = realm;
    }

    /**
     * Returns the realm of the proxy's Basic challenge
     * 
     * @return the realm
     */
    public String getRealm()
    {
        return _realm;
    }
}
