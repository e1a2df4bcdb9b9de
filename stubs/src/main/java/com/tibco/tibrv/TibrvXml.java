/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * an XML field value; TibrvImplTPortJMS sends its bytes.
 */
package com.tibco.tibrv;

public class TibrvXml {

    private final byte[] bytes;

    public TibrvXml(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
