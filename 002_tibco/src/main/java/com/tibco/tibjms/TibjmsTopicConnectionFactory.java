/*
 * Serves as a JMS factory for topic connections on top of TibjmsConnectionFactory. The
 * constructors pass the URL, client ID and property map to the base factory, with null for any
 * value not given. Both createTopicConnection methods call the shared _createConnection with false
 * as its last argument and cast the result to TopicConnection. When the new connection's trace
 * target is nonzero, they write a line with the connection id and this factory's string form.
 * Cloning and externalization are left to the superclass.
 */
package com.tibco.tibjms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Referenceable;

public class TibjmsTopicConnectionFactory extends TibjmsConnectionFactory
    implements TopicConnectionFactory, Externalizable, Referenceable, Cloneable
{
    static final long serialVersionUID = -5757922748209888507L;

    public TibjmsTopicConnectionFactory()
    {
        super();
    }

    public TibjmsTopicConnectionFactory(String url)
    {
        super(url, null, null);
    }

    public TibjmsTopicConnectionFactory(String url, String clientID)
    {
        super(url, clientID, null);
    }

    public TibjmsTopicConnectionFactory(
        String url, String clientID, Map properties)
    {
        super(url, clientID, properties);
    }

    /**
     * Returns the superclass copy, cast to this type, so a copy of another runtime type fails with
     * ClassCastException here.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        return (TibjmsTopicConnectionFactory)super.clone();
    }

    public TopicConnection createTopicConnection()
        throws JMSException
    {
        TopicConnection tconn=
            null;

        // create a connection and return it

        tconn=(TopicConnection)_createConnection(null, null, false);

        // The connection is read through TibjmsConnection fields, so _createConnection must return
        // that type; tracing happens only for a nonzero target, e.g. "createTopicConnection
        // tconn=12 tconfac=" followed by toString().
        if (((TibjmsConnection)tconn)._traceTarget != 0)
            {
            String logmsg, dummy;
            logmsg="createTopicConnection";
                                logmsg += " tconn=";
            dummy = Long.toString(((TibjmsConnection)tconn)._connid);
                                logmsg += dummy;
            logmsg += " tconfac=" + toString();
            TibjmsxTrace.write(((TibjmsConnection)tconn)._traceTarget, logmsg);
            }

        return tconn;
    }

    public TopicConnection createTopicConnection(
        String userName, String password)
        throws JMSException
    {
        TopicConnection tconn       = null;

        // create a connection and return it

        tconn=(TopicConnection)_createConnection(userName, password, false);

        if (((TibjmsConnection)tconn)._traceTarget != 0)
            {
            String logmsg, dummy;
            logmsg="createTopicConnection";
                                logmsg += " tconn=";
            dummy = Long.toString(((TibjmsConnection)tconn)._connid);
                                logmsg += dummy;
            logmsg += " tconfac=" + toString();
                                logmsg += " user=";
            // A null user name is traced as the text "null"; the password is never added to the
            // trace line.
            if (userName != null)
                dummy = userName;
            else
                dummy = "null";
                                logmsg += dummy;
            TibjmsxTrace.write(((TibjmsConnection)tconn)._traceTarget, logmsg);
            }

        return tconn;
    }

    /**
     * Writes only the superclass state; this class adds no instance fields of its own.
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
