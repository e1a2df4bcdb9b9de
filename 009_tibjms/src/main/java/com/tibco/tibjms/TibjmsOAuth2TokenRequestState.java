/*
 * Holds the access and refresh tokens carried between token requests.
 */
package com.tibco.tibjms;

class TibjmsOAuth2TokenRequestState
{
    String accessToken = null;
    String refreshToken = null;

    TibjmsOAuth2TokenRequestState()
    {
    }
}
