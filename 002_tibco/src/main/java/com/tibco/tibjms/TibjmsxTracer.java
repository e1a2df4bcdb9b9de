/*
 * Declares the tracing hooks for message acknowledge and recover events.
 */
package com.tibco.tibjms;

interface TibjmsxTracer {

/*
 * TRACEPOINT Headers
 */
    void trace_CLI_TRC_MESSAGE_ACKNOWLEDGE(TibjmsMessage message);
    void trace_CLI_TRC_MESSAGE_RECOVER(TibjmsMessage message);
}
