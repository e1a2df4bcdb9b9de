/*
 * A topic connection that hands session and connection-consumer creation to the base connection
 * and adds a trace line for each successful creation when _traceTarget is non-zero. Durable and
 * non-durable connection consumers share one creation method and differ only in whether a
 * subscription name is passed.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * <code>TibjmsTopicConnection</code> implements <code>javax.jms.TopicConnection</code> JMS interface.
 */
public class TibjmsTopicConnection extends TibjmsConnection implements TopicConnection, TibjmsxConst
{
    TibjmsTopicConnection(TibjmsxCFImpl cf, String url, String username, String password, String clientId, Map props) throws JMSException
    {
        // All arguments, including the connection property map, go unchanged to the base
        // connection.
        super(cf, url, username, password, clientId, props);
    }
    
    public TopicSession createTopicSession(boolean transacted, int ackMode) throws JMSException
    {
        // The base method's result is cast to a topic session; a null result becomes a
        // JMSException.
        TibjmsTopicSession session = (TibjmsTopicSession)_createSession(2, transacted, ackMode);

        if (session == null)
            throw new JMSException("Failed to create topic session");
        
        // Tracing happens only after creation succeeds, so failed creations leave no trace line.
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, "createTopicSession tsess=" + Long.toString(session._sessid) + 
                " tconn=" + Long.toString(_connid) +
                " tran=" + Boolean.toString(transacted) +
                " ackmode=" + Integer.toString(ackMode));
        }

        return session;
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String msgselect, ServerSessionPool pool, int max) throws JMSException
    {
        // A null subscription name marks this consumer as non-durable; the durable variant passes
        // subname in the same position.
        ConnectionConsumer consumer = _createConnectionConsumer(topic, null, msgselect, pool, max);
        
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, "createConnectionConsumer tconn=" + Long.toString(_connid) + 
                 " topic=" + topic.toString() +
                 " msgsel=" + (msgselect != null ? msgselect : "null") +
                 " maxmsg=" + Integer.toString(max));
        }
        return consumer;

    }
    
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subname, String msgselect, ServerSessionPool pool, int max) throws JMSException 
    {
        // Same creation path as the non-durable consumer, with the subscription name supplied.
        ConnectionConsumer consumer = _createConnectionConsumer(topic, subname, msgselect, pool, max);
        
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, "createDurableConnectionConsumer tconn=" + Long.toString(_connid) + 
                 " topic=" + topic.toString() +
                 " subname=" + subname + 
                 " msgsel=" + (msgselect != null ? msgselect : "null") +
                 " maxmsg=" + Integer.toString(max));
        }
        return consumer;
    }
       
}
