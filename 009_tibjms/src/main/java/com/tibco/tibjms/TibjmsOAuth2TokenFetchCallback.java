package com.tibco.tibjms;

import javax.jms.Connection;

/**
 * Implementations of the <code>TibjmsOAuth2TokenFetchCallback</code> interface return an OAuth 2.0 access token
 *     for use with token-based authentication.
 */
public interface TibjmsOAuth2TokenFetchCallback
{
    /**
     * Called to fetch a new OAuth 2.0 access token.
     *
     * @param connection the connection that initiated the callback.
     * @return the OAuth 2.0 access token.
     */
    public String onOAuth2TokenFetchRequest(Connection connection);
}
