/*
 * Stand-in for the message server: the one piece of the stand-in server (package stubserver) that
 * sits in com.tibco.tibjms, so that it can read and build frames with the library's own message
 * classes, whose type, response id and byte-array properties are package-private.
 */
package com.tibco.tibjms;

import java.util.Arrays;

import javax.jms.JMSException;

public final class StubServerBridge
{
    private StubServerBridge() {}

    /** The frame's message type (1-6 data messages, else a request code of TibjmsxConst). */
    public static int type(TibjmsMessage m) { return m._type; }

    public static int responseID(TibjmsMessage m) { return m._responseID; }

    /** The producer session id a data message carries in its header. */
    public static long headerSessionID(TibjmsMessage m) { return m._sessid; }

    public static byte[] bytesProperty(TibjmsMessage m, String name) throws JMSException
    {
        return m._getBytesProperty(name);
    }

    public static void setBytesProperty(TibjmsMessage m, String name, byte[] value) throws JMSException
    {
        m._setBytesProperty(name, value, 0, value.length);
    }

    /** A reply or request frame of the given type, answering responseID. */
    public static TibjmsMessage control(int type, int responseID)
    {
        return new TibjmsMessage(type, responseID, 9);
    }

    public static TibjmsMapMessage mapMessage() { return new TibjmsMapMessage(); }

    /** The whole wire frame (8-byte header included) of a message, as TibjmsMessage.write lays it. */
    public static byte[] frame(TibjmsMessage m) throws JMSException
    {
        TibjmsxStream s = new TibjmsxStream();
        m.write(s, false);
        return Arrays.copyOf(s.buffer, s.curpos);
    }
}
