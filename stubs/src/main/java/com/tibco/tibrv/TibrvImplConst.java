/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * the implementation constants interface that TibrvImplTPortJMS implements. It reads none of
 * its constants by name, so it declares no members.
 */
package com.tibco.tibrv;

interface TibrvImplConst {
}
