/*
 * Provides the topic flavour of an XA connection on top of TibjmsXAConnection, with each session
 * and consumer built by the inherited creation methods. createXATopicSession and
 * createTopicSession both go through the shared _createSession with the same first argument, 2.
 * The XA path fixes transacted to true and ackmode to 0, while the plain path forwards the
 * caller's values. Each method writes a trace line only when _traceTarget is nonzero, and only
 * after the object exists, so tracing never changes what is created.
 */
package com.tibco.tibjms;

import java.util.Map;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * XA compliant Tibjms TopicConnection.
 * It creates XA TopicSessions
 */
public class TibjmsXATopicConnection extends TibjmsXAConnection implements XATopicConnection
    {
    /**
     * Package-private, so only code in this package can build one; the argument checks and the
     * link setup belong to the superclass.
     */
    TibjmsXATopicConnection(TibjmsxCFImpl factory,
                      String userName,
                      String passWord,
                      String clientID,
                      String url,
                      Map faultTolerantProps)
    throws JMSException
      {
      // Every argument is passed through unchanged, including the raw faultTolerantProps map,
      // which may therefore be null exactly when the superclass allows it.
      super(factory,userName,passWord,clientID,url,faultTolerantProps);
      }

    /**
     * Get an XATopicSession.
     */
    public XATopicSession createXATopicSession() throws JMSException
      {
      // Uses the four-argument overload with transacted true and ackmode 0, so callers cannot
      // choose either setting for an XA session.
      TibjmsXATopicSession sess = (TibjmsXATopicSession) _createSession(2,
                                                                   true,
                                                                   0,
                                                                   true);

      // Casting null succeeds in Java, so a null result from _createSession reaches this check and
      // becomes a JMSException rather than being returned.
      if (sess == null)
        throw new JMSException("Failed to create XA Topic session");

      if(_traceTarget != 0)
        TibjmsxTrace.write(_traceTarget, "createXATopicSession xatsess=" + Long.toString(sess._sessid) + "xatconn=" + Long.toString(_connid));

      return (XATopicSession) sess;
      }

    /**
     * Get a non-transacted TopicSession or local transacted 
     * TopicSession for an XATopicConnection
     */
    public TopicSession createTopicSession(boolean transacted, int ackmode) throws JMSException
      {
      // The three-argument overload receives the caller's transacted flag and ackmode as given,
      // and the result is returned without the null check used for XA sessions.
      TopicSession s =  (TopicSession) super._createSession(2,
                                                            transacted,
                                                            ackmode);

      // The trace text is assembled only inside this test, so the StringBuffer work costs nothing
      // when tracing is off.
      if(_traceTarget != 0)
        {
        TibjmsxTrace.write(_traceTarget, new StringBuffer("createTopicSession ")
                                      .append("xatconn=")
                                      .append(Long.toString(_connid))
                                      .append(" tran=")
                                      .append(new Boolean(transacted).toString())
                                      .append(" ackmode=")
                                      .append(Integer.toString(ackmode))
                                      .toString());
        }

      return s;
      }

    /**
     * Create a ConnectionConsumer for a topic.
     */
    public ConnectionConsumer createConnectionConsumer(
                                     Topic topic,
                                     String msgSelector,
                                     ServerSessionPool sessionPool,
                                     int maxMsgCount) throws JMSException
      {
      // The superclass does all of the work, and this override only adds the trace line
      // afterwards.
      ConnectionConsumer cc = super.createConnectionConsumer(topic, msgSelector,
                                                             sessionPool,maxMsgCount);

      if(_traceTarget != 0)
        {
        TibjmsxTrace.write(_traceTarget, new StringBuffer("createConnectionConsumer ")
                                      .append("xatconn=")
                                      .append(Long.toString(_connid))
                                      .append(" topic=")
                                      .append(topic.toString())
                                      .append(" msgsel=")
                                      .append(((msgSelector!=null)?msgSelector:"null"))
                                      .append(" maxmsg=")
                                      .append(Integer.toString(maxMsgCount))
                                      .toString());
        }

      return cc;
      }
    }
