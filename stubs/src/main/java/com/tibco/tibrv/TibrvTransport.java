/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * the transport object that TibrvImplTPortJMS is given at create() and hands to the error
 * callback. No member of it is called.
 */
package com.tibco.tibrv;

public class TibrvTransport {
}
