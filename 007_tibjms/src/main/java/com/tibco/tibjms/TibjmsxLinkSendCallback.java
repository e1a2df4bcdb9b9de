package com.tibco.tibjms;

/**
 * TibjmsxLinkSendCallback is notified before a request is sent on a link
 * and when sending it fails.
 */
interface TibjmsxLinkSendCallback {

    public void linkPreSend(TibjmsxResponse r);

    /**
     * Returns true if the send error should be rethrown to the caller.
     */
    public boolean linkSendError(TibjmsxResponse r);
}
