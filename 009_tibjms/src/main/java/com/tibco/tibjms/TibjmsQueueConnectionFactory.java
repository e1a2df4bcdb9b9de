/*
 * Connection factory for the queue-only JMS interface. The constructors store the server URL,
 * client ID and optional parameter map through the superclass. The two createQueueConnection
 * methods build a connection through the shared _createConnection and write a trace line when the
 * connection has a trace target. Cloning and externalization are delegated unchanged, so this
 * class adds no state of its own.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.naming.Referenceable;

/**
 * TIB/Jms queue connection factory implementation
 *
 *
 */
public class TibjmsQueueConnectionFactory
    extends TibjmsConnectionFactory
    implements QueueConnectionFactory, Externalizable, Referenceable, Cloneable 
{
    static final long serialVersionUID = 7564720648769698761L;

    /**
     * Externalizable requires a public no-argument constructor, which deserialization calls before
     * readExternal.
     */
    public TibjmsQueueConnectionFactory()
    {
    }
    public TibjmsQueueConnectionFactory(String serverURL)
    {
        super(serverURL, null, null);
    }
    public TibjmsQueueConnectionFactory(String serverURL,
                                        String clientID)
    {
        super(serverURL, clientID, null);
    }
    public TibjmsQueueConnectionFactory(String serverURL,
                                        String clientID,
                                        Map    params)
    {
        super(serverURL, clientID, params);
    }
    public Object clone() throws CloneNotSupportedException 
    {
        return (TibjmsQueueConnectionFactory) super.clone();
    }

    //------------------------------------------------------------
    // methods defined by QueueConnectionFactory
    //------------------------------------------------------------

    public QueueConnection
        createQueueConnection()
        throws JMSException
        {
            // The result is cast to QueueConnection, and then to TibjmsConnection to read its
            // trace target, id and UTC offset.
            QueueConnection conn = (QueueConnection)_createConnection(null,
                                                                      null,
                                                                      false);
            // The empty fourth and fifth format arguments leave the user part of the trace line
            // blank for this credential-less form.
            if (((TibjmsConnection)conn)._traceTarget != 0)
                TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
                                   "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",         
                                   new Object[] {
                                    toString(),
                                        "Queue",
                                        new Long(((TibjmsConnection)conn)._connid),
                                        "",
                                        "",
                                        new Long(((TibjmsConnection)conn)._getUTCoffset()),
                                        Tibjms.getConnectionActiveURL(conn)
                                        });
            return conn;
        }
    public QueueConnection
        createQueueConnection(String user,
                              String pass)
        throws JMSException
        {
            QueueConnection conn = (QueueConnection)_createConnection(user,pass,false);
            // Same trace line, but the user part reads user= followed by the name, or {not set}
            // when user is null; the password is never written.
            if (((TibjmsConnection)conn)._traceTarget != 0)
                TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
                                   "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",         
                                   new Object[] {
                                    toString(),
                                        "Queue",
                                        new Long(((TibjmsConnection)conn)._connid),
                                        "user=",
                                        (user!= null) ? user:"{not set}",
                                        new Long(((TibjmsConnection)conn)._getUTCoffset()),
                                        Tibjms.getConnectionActiveURL(conn)
                                   });
            return conn;
        }
    /**
     * Both externalization methods delegate fully, since this class adds no serialized fields.
     */
    public void writeExternal(ObjectOutput out) 
        throws IOException
    {
        super.writeExternal(out);
    }
    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException 
    {
        super.readExternal(in);
    }

}
