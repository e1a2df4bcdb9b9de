/*
 * Trace hook called when a message is acknowledged.
 */
package com.tibco.tibjms;

interface TibjmsxTracer
{
    public void trace_CLI_TRC_MESSAGE_ACKNOWLEDGE(TibjmsMessage msg);
}
