package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Static helpers of the client library that the factories and sessions call.
 */
public final class Tibjms
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Tibjms() {}

    /**
     * Returns the URL of the server the connection is connected to now,
     * or null when it is not a connection of this library or is closed.
     */
    public static String getConnectionActiveURL(Connection connection)
    {
        // Any other Connection implementation gives null instead of a ClassCastException.
        if (!(connection instanceof TibjmsConnection))
            return null;
        return ((TibjmsConnection)connection).getActiveURL();
    }

    /**
     * Returns whether connections report a fault-tolerant switch to their
     * exception listener (property tibco.tibjms.ft.switch.exception).
     */
    public static boolean getExceptionOnFTSwitch()
    {
        return Tibjmsx.ftSwitchException;
    }

    /**
     * Builds a message from the bytes of its wire form.
     */
    public static Message createFromBytes(byte[] bytes) throws JMSException
    {
        return TibjmsMessage.createFromBytes(bytes);
    }
}
