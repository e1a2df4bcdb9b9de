/*
 * Mutable record for one pending request: status byte, reply, optional callback, id, block flag
 * and completion event.
 */
package com.tibco.tibjms;

class TibjmsxResponse
{
    byte			status = 0;
    TibjmsMessage		reply = null;

    TibjmsxResponseCallback	callback = null;
    int				id = 0;
    boolean			block = false;
    TibjmsSendWithResponseCompletionEvent completionEvent = null;
}
