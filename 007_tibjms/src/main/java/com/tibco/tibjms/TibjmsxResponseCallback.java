/*
 * Single-method callback that receives the response message for a request.
 */
package com.tibco.tibjms;

interface TibjmsxResponseCallback
{
    public void onResponse(TibjmsMessage response);
}
