/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * one field of a TibrvMsg; TibrvImplTPortJMS reads name, type and data.
 */
package com.tibco.tibrv;

public class TibrvMsgField {

    public String name;
    public short type;
    public Object data;

    TibrvMsgField(String name, Object data, short type) {
        this.name = name;
        this.data = data;
        this.type = type;
    }
}
