/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * the transport implementation interface that TibrvImplTPortJMS implements. Nothing calls
 * through it, so it declares no members.
 */
package com.tibco.tibrv;

interface TibrvImplTPort {
}
