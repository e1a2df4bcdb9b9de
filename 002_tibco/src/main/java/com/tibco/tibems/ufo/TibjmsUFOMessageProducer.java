/*
 * Wraps a JMS MessageProducer so that sends, getters and setters survive connection recovery. Each
 * operation waits for the owning TibjmsUFOConnection and runs on the current underlying producer.
 * On a JMSException it reports the error to the connection, pauses through
 * TibjmsUFOxUtil.sleepOnRecovery and retries. Setters mirror each accepted value into fields such
 * as _priority, and resetProducer replays those values onto a replacement producer before swapping
 * it in. Sends unwrap UFO destinations and messages to their JMS counterparts and mark a
 * transacted session active after success. close unregisters from the session and clears the
 * references under _lock, after which the _get* accessors throw IllegalStateException.
 */
package com.tibco.tibems.ufo;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public class TibjmsUFOMessageProducer implements MessageProducer
{
    /**
     * The current underlying producer; resetProducer replaces it and close nulls it.
     */
    protected MessageProducer _producer         = null;
    protected TibjmsUFOConnection _connection   = null;
    protected TibjmsUFOSession _session         = null;
    /**
     * The last values accepted by the underlying producer through the setters, starting at the JMS
     * defaults; resetProducer copies them onto a replacement producer.
     */
    protected boolean _disableMessageID         = false;
    protected boolean _disableMessageTimeStamp  = false;
    protected int _deliveryMode                 = Message.DEFAULT_DELIVERY_MODE;
    protected int _priority                     = Message.DEFAULT_PRIORITY;
    protected long _timeToLive                  = Message.DEFAULT_TIME_TO_LIVE;
    /**
     * Guards the reference fields and the cached settings.
     */
    protected Object _lock                      = new Object();
    /**
     * The UFO destination the producer was created for; getDestination, getQueue and getTopic
     * return it instead of asking the underlying producer.
     */
    protected TibjmsUFODestination _destination = null;

    /**
     * Tags 0 to 5 and 15 to 16 are getters for _invoke, 6 to 9 select the send overload in _send,
     * and 10 to 14 the setter in _setProducerParameter.
     */
    private static final int _GETDELIVERYMODE_              = 0;
    private static final int _GETDESTINATION_               = 1;
    private static final int _GETDISABLEMESSAGEID_          = 2;
    private static final int _GETDISABLEMESSAGETIMESTAMP_   = 3;
    private static final int _GETPRIORITY_                  = 4;
    private static final int _GETTIMETOLIVE_                = 5;

    private static final int _SENDMSGWITHDEST_              = 6;
    private static final int _SENDMSGWITHDESTPROP_          = 7;
    private static final int _SENDMSG_                      = 8;
    private static final int _SENDMSGWITHPROP_              = 9;

    private static final int _SETDELIVERYMODE_              = 10;
    private static final int _SETDISABLEMESSAGEID_          = 11;
    private static final int _SETDISABLEMESSAGETIMESTAMP_   = 12;
    private static final int _SETPRIORITY_                  = 13;
    private static final int _SETTIMETOLIVE_                = 14;

    protected static final int _GETQUEUE_                   = 15;
    protected static final int _GETTOPIC_                   = 16;

    /**
     * paras is laid out as destination, message, delivery mode, priority and time to live; the
     * public send methods pass null for unused slots. The destination check runs once before the
     * retry loop, so a destination that is not a TibjmsUFODestination fails at once with
     * InvalidDestinationException and is never retried. The JMS destination is also unwrapped only
     * once and reused on every attempt.
     */
    private void _send(int sendMethod, Object ... paras)
        throws JMSException
    {
        MessageProducer producer            = null;
        TibjmsUFOConnection ufoConnection   = null;
        TibjmsUFOSession session            = null;

        if ((paras[0] != null) && !(paras[0] instanceof TibjmsUFODestination))
        {
            throw new javax.jms.InvalidDestinationException(
                "Invalid or foreign destination");
        }

        TibjmsUFODestination dest   = (TibjmsUFODestination) paras[0];
        javax.jms.Destination jmsDest = (dest == null) ? null :
            dest.getJMSDestination();

        while (true)
        {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);

            try
            {
                // A TibjmsUFOMessage is unwrapped to its JMS message on each attempt; any other
                // Message is handed to the producer as it is.
                javax.jms.Message sendMsg = (javax.jms.Message) paras[1];

                if (paras[1] instanceof TibjmsUFOMessage)
                {
                    sendMsg = ((TibjmsUFOMessage) paras[1]).getJMSMessage();
                }

                producer = _getProducer();

                switch (sendMethod)
                {
                case _SENDMSGWITHDEST_:
                    producer.send(jmsDest, sendMsg);
                    break;
                case _SENDMSGWITHDESTPROP_:
                    // Slots 2 to 4 are non-null here only because the matching public overloads
                    // always box them.
                    producer.send(jmsDest, sendMsg, ((Integer) paras[2]).intValue(),
                        ((Integer) paras[3]).intValue(), ((Long) paras[4]).longValue());
                    break;
                case _SENDMSG_:
                    producer.send(sendMsg);
                    break;
                case _SENDMSGWITHPROP_:
                    producer.send(sendMsg, ((Integer) paras[2]).intValue(),
                        ((Integer) paras[3]).intValue(), ((Long) paras[4]).longValue());
                    break;
                default:
                    throw new RuntimeException(
                        "Invalid MessageProducer's method: " + sendMethod);
                }

                // send succeeded
                session = _getSession();
                if (session.getUFOTransacted() == true)
                {
                    session.setTransactionActive();
                }

                return;
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                 ufoConnection.finishUsingConnection();
            }
            // sleep and retry
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    /**
     * Delivery mode, the message ID and timestamp flags, priority and time to live are read from
     * the live producer, not from the cached fields; destination, queue and topic return
     * _destination, cast for the last two. Every tag still needs an open producer, so after close
     * the call ends in IllegalStateException.
     */
    protected Object _invoke(int methodTag, Object ... paras)
        throws JMSException
    {
        MessageProducer producer            = null;
        TibjmsUFOConnection ufoConnection   = null;

        while (true)
        {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);

            try
            {
                producer = _getProducer();
                switch (methodTag)
                {
                case _GETDELIVERYMODE_:
                    return new Integer(producer.getDeliveryMode());
                case _GETDESTINATION_:
                    return _destination;
                case _GETDISABLEMESSAGEID_:
                    return new Boolean(producer.getDisableMessageID());
                case _GETDISABLEMESSAGETIMESTAMP_:
                    return new Boolean(producer.getDisableMessageTimestamp());
                case _GETPRIORITY_:
                    return new Integer(producer.getPriority());
                case _GETTIMETOLIVE_:
                    return new Long(producer.getTimeToLive());
                case _GETQUEUE_:
                    return (javax.jms.Queue) _destination;
                case _GETTOPIC_:
                    return (javax.jms.Topic) _destination;
                default:
                    throw new RuntimeException(
                        "Invalid MessageProducer's method: " + methodTag);
                }
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                 ufoConnection.finishUsingConnection();
            }
            // sleep and retry
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    /**
     * The value is applied to the live producer first and cached only once that call succeeds and
     * the producer is still open, so a rejected value never reaches the fields resetProducer
     * replays. Example: setPriority(7) calls producer.setPriority(7) and then sets _priority to 7,
     * so a later resetProducer gives the replacement priority 7.
     */
    private void _setProducerParameter(int setMethod, Object ... paras)
        throws JMSException
    {
        MessageProducer producer           = null;
        TibjmsUFOConnection ufoConnection   = null;

        while (true)
        {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);

            try
            {
                producer = _getProducer();

                switch (setMethod)
                {
                case _SETDELIVERYMODE_:
                    producer.setDeliveryMode(((Integer) paras[0]).intValue());
                    break;
                case _SETDISABLEMESSAGEID_:
                    producer.setDisableMessageID(
                        ((Boolean) paras[0]).booleanValue());
                    break;
                case _SETDISABLEMESSAGETIMESTAMP_:
                    producer.setDisableMessageTimestamp(
                        ((Boolean) paras[0]).booleanValue());
                    break;
                case _SETPRIORITY_:
                    producer.setPriority(((Integer) paras[0]).intValue());
                    break;
                case _SETTIMETOLIVE_:
                    producer.setTimeToLive(((Long) paras[0]).longValue());
                    break;
                default:
                    throw new RuntimeException(
                        "Invalid MessageProducer's method: " + setMethod);
                }

                // set operation succeeded, reset the parameter
                synchronized(_lock)
                {
                    // Catches a close that ran while the producer call was in progress; the
                    // exception goes through the recovery path in the catch below.
                    if (_producer == null)
                    {
                        throw new javax.jms.IllegalStateException("Producer closed");
                    }

                    switch (setMethod)
                    {
                    case _SETDELIVERYMODE_:
                        _deliveryMode = ((Integer) paras[0]).intValue();
                        break;
                    case _SETDISABLEMESSAGEID_:
                        _disableMessageID = ((Boolean) paras[0]).booleanValue();
                        break;
                    case _SETDISABLEMESSAGETIMESTAMP_:
                        _disableMessageTimeStamp = ((Boolean) paras[0]).booleanValue();
                        break;
                    case _SETPRIORITY_:
                        _priority = ((Integer) paras[0]).intValue();
                        break;
                    case _SETTIMETOLIVE_:
                        _timeToLive = ((Long) paras[0]).longValue();
                        break;
                    default:
                        throw new RuntimeException(
                            "Invalid MessageProducer's method: " + setMethod);
                    }
                }

                return;
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                ufoConnection.finishUsingConnection();
            }
            // sleep and retry
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    // no block routine under _lock, those routine should only be called
    // within the UFO library - user should never get here with a closed
    // producer without exception
    protected TibjmsUFOConnection _getConnection() throws JMSException
    {
        synchronized (_lock)
        {
            // A null field means close has run. IllegalStateException is a JMSException, so inside
            // a retry loop's try block it goes to onJMSException rather than straight to the
            // caller.
            if (_connection == null)
            {
                throw new javax.jms.IllegalStateException("Producer closed");
            }
            return _connection;
        }
    }

    protected TibjmsUFOSession _getSession() throws JMSException
    {
        synchronized (_lock)
        {
            if (_session == null)
            {
                throw new javax.jms.IllegalStateException("Producer closed");
            }
            return _session;
        }
    }

    protected MessageProducer _getProducer() throws JMSException
    {
        synchronized (_lock)
        {
            if (_producer == null)
            {
                throw new javax.jms.IllegalStateException("Producer closed");
            }
            return _producer;
        }
    }

    /**
     * The setting fields keep their JMS defaults and are not read from the given producer.
     */
    TibjmsUFOMessageProducer(
        TibjmsUFOConnection connection, TibjmsUFOSession session,
        MessageProducer producer, TibjmsUFODestination destination)
    {

        _connection = connection;
        _session    = session;
        _producer   = producer;
        _destination = destination;
    }

    TibjmsUFODestination getUFODestination()
    {
        return _destination;
    }

    /**
     * Settings are copied under _lock and applied to the new producer outside it. _producer is
     * swapped only afterwards, so other threads never obtain the replacement before it carries the
     * cached settings. If a setter throws, the old producer stays in place, and a null replacement
     * is rejected with JMSException.
     */
    void resetProducer(MessageProducer newProducer)
        throws JMSException
    {
        if (newProducer == null)
        {
            throw new JMSException ("null parameter");
        }

        boolean disableMessageID;
        boolean disableMessageTimeStamp;
        int deliveryMode;
        int priority;
        long timeToLive;

        synchronized (_lock)
        {
            disableMessageID        = _disableMessageID;
            disableMessageTimeStamp = _disableMessageTimeStamp;
            deliveryMode            = _deliveryMode;
            priority                = _priority;
            timeToLive              = _timeToLive;
        }

        newProducer.setDisableMessageID(disableMessageID);
        newProducer.setDisableMessageTimestamp(disableMessageTimeStamp);
        newProducer.setDeliveryMode(deliveryMode);
        newProducer.setPriority(priority);
        newProducer.setTimeToLive(timeToLive);

        synchronized (_lock)
        {
            _producer = newProducer;
        }
    }

    public Destination getDestination()
        throws JMSException
    {
        return (javax.jms.Destination) _invoke(_GETDESTINATION_);
    }

    /**
     * Each public setter boxes its argument for _setProducerParameter, which unboxes it with the
     * matching cast, and each getter unboxes the result of _invoke.
     */
    public void setDisableMessageID(boolean value)
        throws JMSException
    {
        _setProducerParameter(_SETDISABLEMESSAGEID_, new Boolean(value));
    }

    public boolean getDisableMessageID()
        throws JMSException
    {
        return ((Boolean) _invoke(_GETDISABLEMESSAGEID_)).booleanValue();
    }

    public void setDisableMessageTimestamp(boolean value)
        throws JMSException
    {
        _setProducerParameter(_SETDISABLEMESSAGETIMESTAMP_, new Boolean(value));
    }

    public boolean getDisableMessageTimestamp()
        throws JMSException
    {
        return ((Boolean) _invoke (_GETDISABLEMESSAGETIMESTAMP_)).booleanValue();
    }

    public void setDeliveryMode(int deliveryMode)
        throws JMSException
    {
        _setProducerParameter(_SETDELIVERYMODE_, new Integer(deliveryMode));
    }

    public int getDeliveryMode()
        throws JMSException
    {
        return ((Integer) _invoke(_GETDELIVERYMODE_)).intValue();
    }

    public void setPriority(int defaultPriority)
        throws JMSException
    {
        _setProducerParameter(_SETPRIORITY_, new Integer(defaultPriority));
    }

    public int getPriority()
        throws JMSException
    {
        return ((Integer) _invoke(_GETPRIORITY_)).intValue();
    }

    public void setTimeToLive(long timeToLive)
        throws JMSException
    {
        _setProducerParameter(_SETTIMETOLIVE_, new Long(timeToLive));
    }

    public long getTimeToLive()
        throws JMSException
    {
        return ((Long) _invoke(_GETTIMETOLIVE_)).longValue();
    }

    /**
     * The overloads with a destination pass it through to _send for validation. The others pass
     * null, and the underlying producer then sends to its own destination.
     */
    public void send(Destination destination, Message message)
        throws JMSException
    {
        _send(_SENDMSGWITHDEST_, destination, message, null, null, null);
    }

    public void send(Destination destination, Message message, int deliveryMode,
        int priority, long timeToLive)
        throws JMSException
    {
        _send(_SENDMSGWITHDESTPROP_, destination, message,
            new Integer(deliveryMode), new Integer(priority),
            new Long(timeToLive));
    }

    public void send(Message message)
        throws JMSException
    {
        _send(_SENDMSG_, null, message, null, null, null);
    }

    public void send(Message message, int deliveryMode,
        int priority, long timeToLive)
        throws JMSException
    {
        _send(_SENDMSGWITHPROP_, null, message,
            new Integer(deliveryMode), new Integer(priority),
            new Long(timeToLive));
    }

    /**
     * Unlike the consumer there is no closed flag; a null connection means close already finished.
     * A null producer after the wait means a concurrent close won. A failure closing the
     * underlying producer goes to onJMSException, but the unregistering and clearing in finally
     * still run.
     */
    public void close() throws JMSException
    {
        TibjmsUFOSession session           = null;
        MessageProducer producer           = null;
        TibjmsUFOConnection ufoConnection   = null;

        synchronized (_lock)
        {
            ufoConnection = _connection;
        }

        if (ufoConnection != null)
        {
            ufoConnection.waitForValidConnection(true);

            synchronized (_lock)
            {
                producer    = _producer;
                session     = _session;
            }

            if (producer == null)
            {
                // it has already been closed
                ufoConnection.finishUsingConnection();
                return;
            }

            try
            {
                producer.close();
            }
            catch (javax.jms.JMSException e) {
                ufoConnection.onJMSException(e);
            }
            finally {
                // close from UFOSession's view
                session.unregisterProducer(this);
                // clean up this closed producer
                synchronized (_lock)
                {
                    _session    = null;
                    _producer   = null;
                    _connection = null;
                }
                ufoConnection.finishUsingConnection();
            }
        }
    }

    /**
     * Returns the underlying producer's string, or null instead of throwing once the producer is
     * closed.
     */
    public String toString()
    {
        MessageProducer producer           = null;
        TibjmsUFOConnection ufoConnection   = null;

        try
        {
            ufoConnection = _getConnection();
            ufoConnection.waitForValidConnection(true);
        }
        catch (JMSException ee)
        {
            return null;
        }

        try
        {
            producer = _getProducer();
            return producer.toString();
        }
        catch(JMSException ee)
        {
            return null;
        }
        finally
        {
            ufoConnection.finishUsingConnection();
        }
    }
}
