/*
 * Wraps a JMS Session so that its operations survive a failover. Most operations follow the same
 * retry loop: get the current connection and inner session, wait until the connection is valid,
 * make the JMS call, and on a JMSException pass it to the connection's onJMSException, sleep and
 * try again. Each producer, consumer, browser and temporary destination made here is wrapped and
 * recorded in a list. resetSession then rebuilds them on a replacement inner session, in the order
 * temporary destinations, producers, consumers, browsers, before it swaps the handle. A small
 * transaction state machine marks a transaction that was active across such a swap as
 * rollback-only, and the next commit rolls it back and reports it. close nulls the connection and
 * session under _lock, which makes later calls fail with IllegalStateException.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTopic;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionRolledBackException;

/**
 * Holds one inner JMS session at a time. resetSession replaces _session and close nulls it, while
 * the wrapper objects given to the application stay the same objects throughout.
 */
class TibjmsUFOSession implements Session, TibjmsUFOxConst {
    /**
     * _connection and _session are read under _lock through _getConnection and _getSession. A null
     * in either field means close has run.
     */
    protected TibjmsUFOConnection       _connection	= null;
    protected Session                   _session	    = null;
    /**
     * _lock guards _connection, _session, _closed and the two listener fields. Each of the four
     * lists below is guarded by its own monitor, and close takes those monitors nested inside
     * _lock.
     */
    protected transient Object			_lock            = new Object();;
    protected boolean                   _closed          = false;
    /**
     * Every wrapper created through this session is added to one of these lists so that
     * resetSession can give it a new inner object after a failover. close clears the producer,
     * consumer and browser lists.
     */
    protected LinkedList<TibjmsUFOMessageProducer>  _producers       = new LinkedList<TibjmsUFOMessageProducer>();
    protected LinkedList<TibjmsUFOMessageConsumer>  _consumers       = new LinkedList<TibjmsUFOMessageConsumer>();
    protected LinkedList<TibjmsUFOQueueBrowser>     _browsers        = new LinkedList<TibjmsUFOQueueBrowser>();
    /**
     * resetSession rebuilds temporary destinations first, before the producers and consumers that
     * may point at them.
     */
    protected LinkedList<TibjmsUFODestination>      _tempDests		= new LinkedList<TibjmsUFODestination>();
    /**
     * _transacted and _ackMode hold the constructor values, which getUFOTransacted and
     * getUFOAckMode return without a call to the inner session. getTransacted and
     * getAcknowledgeMode instead ask the current inner session.
     */
    protected boolean   _transacted              = false;
    protected int       _ackMode                 = Session.AUTO_ACKNOWLEDGE;
    /**
     * _listener is the InternalMessageListener installed on the inner session, and resetSession
     * installs it again on each new one. _msgListener is the application listener that it forwards
     * to. setMessageListener sets both together under _lock.
     */
    protected MessageListener   _listener    = null;
    protected MessageListener   _msgListener      = null;
    /**
     * Moves from EMPTY to ACTIVE through setTransactionActive, for example when the internal
     * listener receives a message on a transacted session. resetSession moves it from ACTIVE to
     * ROLLBACKONLY, and a successful commit or rollback sets it back to EMPTY.
     */
    protected int       _transState              = _TRANSACTION_EMPTY;
    
    /**
     * Of the three states, only resetSession can produce ROLLBACKONLY, and only commit acts on it.
     */
    private static final int	_TRANSACTION_EMPTY		= 0;
    private static final int	_TRANSACTION_ACTIVE		= 1;
    private static final int	_TRANSACTION_ROLLBACKONLY	= 2;
    
    /**
     * These tags pick the branch: tags 0 to 7 in _createMessage and tags 8 to 13 in _invoke. A tag
     * sent to the wrong method reaches the default branch, which throws RuntimeException.
     */
    private static final int	_CREATEBYTESMSG_		= 0;
    private static final int	_CREATEMAPMSG_			= 1;
    private static final int	_CREATEMSG_				= 2;
    private static final int	_CREATEOBJECTMSG_		= 3;
    private static final int	_CREATEOBJECTMSGWITHOBJECT_	= 4;
    private static final int	_CREATESTREAMMSG_		= 5;
    private static final int	_CREATETEXTMSG_			= 6;
    private static final int	_CREATETEXTMSGWITHTEXT_	= 7;
    private static final int	_CREATEQUEUE_			= 8;
    private static final int	_CREATETOPIC_			= 9;
    private static final int	_GETACKNOWLEDGEMODE_	= 10;
    private static final int	_GETTRANSACTED_			= 11;
    private static final int	_GETMESSAGELISTENER_	= 12;
    private static final int	_SETMESSAGELISTENER_	= 13;
    
    /**
     * Sits between the inner session and the application listener. Each delivered message is
     * wrapped as a TibjmsUFOMessage, and a transacted session is marked active before the
     * application sees the message.
     */
    private class InternalMessageListener implements MessageListener {
        public void onMessage(javax.jms.Message message)
        {
            TibjmsUFOConnection connection = null;
            
            // A closed session makes _getConnection throw. The exception is dropped and connection
            // stays null, so the message is not passed to the application.
            try {
                connection = _getConnection();
                if (getUFOTransacted()) {
                    setTransactionActive();
                }
            } catch (JMSException ex) {
                ;
            }
            
            // Copied under _lock because setMessageListener may replace the listener from another
            // thread. The copy is then called outside the lock, so the application callback does
            // not hold _lock.
            MessageListener msgListener = null;
            synchronized (_lock) {
                msgListener = _msgListener;
            }
            
            if (connection != null && msgListener != null) {
                // TibjmsUFOInCallback is set to true just before the application listener is
                // called and to false just after it.
                TibjmsUFOInCallback.set(true);

                TibjmsUFOMessage ufoMsg = TibjmsUFOMessage.convertJMSMessage(connection, message);
                msgListener.onMessage(ufoMsg);
                
                TibjmsUFOInCallback.set(false);
            }
        }
    };
    
    //
    // _invoke is used by some of the Session methods to acquire the methods from an JMS
    // Session, then implement the necessary failover logic.
    //
    // Implement the necessary JMS exception handling on failover
    //
    protected Object _invoke(int methodTag, Object... paras) throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;

        // Each pass reads the connection and session again, because a failover may have replaced
        // _session while the last pass slept. The loop ends only by a return, or by an exception
        // thrown from _getConnection, waitForValidConnection, _getSession outside the catch, or
        // onJMSException.
        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            // Blocks until the connection is usable. finishUsingConnection in the finally block
            // runs on every pass, whether that pass returns, throws or retries.
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                switch (methodTag) {
                case _CREATEQUEUE_:
                    // The casts to TibjmsQueue and TibjmsTopic need the inner session to return
                    // those classes. Any other class ends in a ClassCastException, which is not a
                    // JMSException and so is not retried.
                    return new TibjmsUFOQueue((TibjmsQueue) session
                                .createQueue((String) paras[0]));
                case _CREATETOPIC_:
                    return new TibjmsUFOTopic((TibjmsTopic) session
                                .createTopic((String) paras[0]));
                case _GETACKNOWLEDGEMODE_:
                    // Read from the current inner session each time, so after a failover the
                    // result comes from the new session.
                    return new Integer(session.getAcknowledgeMode());
                case _GETMESSAGELISTENER_:
                    // The listener comes from the field. The inner session is fetched only so that
                    // a closed session throws first.
                    return _msgListener;
                case _GETTRANSACTED_:
                    return new Boolean(session.getTransacted());
                case _SETMESSAGELISTENER_:
                    // A null application listener installs null on the inner session as well.
                    // Otherwise a fresh InternalMessageListener is made and installed before the
                    // fields change, so a failed install leaves the old pair in place and the loop
                    // retries.
                    InternalMessageListener internalListener =
                        (paras[0] == null) ? null : new InternalMessageListener();
                    session.setMessageListener(internalListener);
                    synchronized (_lock) {
                        // Checked again under _lock because close may have run during the inner
                        // call. This IllegalStateException is itself a JMSException and goes to
                        // onJMSException. If that returns, the next pass fails in _getConnection,
                        // outside the try, because close also cleared _connection.
                        if (_session == null) {
                            throw new javax.jms.IllegalStateException("Session closed");
                        }

                        _listener = internalListener;
                        _msgListener = (MessageListener) paras[0];
                        return null;
                    }

                default:
                    throw new RuntimeException("Invalid Session's method: "
                                               + methodTag);
                }
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    //
    // _createMessage is used by some of the Session's create{msgtype} methods to acquire
    // a new message from an JMS Session, then implement the necessary failover logic.
    //
    // Implement the necessary JMS exception handling on failover
    //
    protected Object _createMessage(int methodTag, Object ... paras) throws JMSException {
        // Every successful branch wraps the provider message with convertJMSMessage together with
        // the current connection. The public create methods then cast that wrapper to the JMS
        // message type they were asked for.
        Session session = null;
        TibjmsUFOConnection connection = null;

        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                Message message = null;
                switch (methodTag) {
                case _CREATEBYTESMSG_:
                    message = session.createBytesMessage();
                    break;
                case _CREATEMAPMSG_:
                    message = session.createMapMessage();
                    break;
                case _CREATEMSG_:
                    message = session.createMessage();
                    break;
                case _CREATEOBJECTMSG_:
                    message = session.createObjectMessage();
                    break;
                case _CREATEOBJECTMSGWITHOBJECT_:
                    // paras[0] is cast to Serializable. Among the methods shown, only
                    // createObjectMessage(Serializable) passes this tag.
                    message = session
                              .createObjectMessage((Serializable)paras[0]);
                    break;
                case _CREATESTREAMMSG_:
                    message = session.createStreamMessage();
                    break;
                case _CREATETEXTMSG_:
                    message = session.createTextMessage();
                    break;
                case _CREATETEXTMSGWITHTEXT_:
                    message = session.createTextMessage((String)paras[0]);
                    break;

                default:
                    throw new RuntimeException("Invalid Session's method: "
                                               + methodTag);
                }

                TibjmsUFOMessage ufoMessage = TibjmsUFOMessage.convertJMSMessage(connection, message);
                return ufoMessage;
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    // Set transaction state, called by session consumer listener
    void setTransactionActive() {
        // Only EMPTY becomes ACTIVE. ACTIVE and ROLLBACKONLY are left as they are, so a message
        // that arrives after a failover cannot clear ROLLBACKONLY.
        if (_transState == _TRANSACTION_EMPTY) {
            _transState = _TRANSACTION_ACTIVE;
        }
    }
    
    private MessageConsumer _createTibjmsConsumer(Session session,
                                                  Destination destination,
                                                  String messageSelector,
                                                  boolean noLocal,
                                                  int consumerType,
                                                  String sharedName)
    throws JMSException {
        MessageConsumer consumer = null;
        // consumerType follows the codes used throughout this class: 2 creates a topic subscriber
        // (needs a TopicSession), 1 a queue receiver (needs a QueueSession), 3 a shared consumer
        // of the subscription sharedName, and any other value a plain consumer.
        if (consumerType == 3) { // is shared
            // Called both for new consumers and from resetSession, so a rebuilt consumer is made
            // by the same call as the first one. None of the public methods in this class passes
            // type 1 or 2. Those types need the inner session to be a QueueSession or
            // TopicSession, otherwise the cast fails.
            consumer = session.createSharedConsumer((Topic)destination,
                                 sharedName,
                                 messageSelector);
        } else if (consumerType == 2) { // is Topic
            TopicSession sess = (TopicSession)session;
        	consumer = sess.createSubscriber((Topic)destination,
                                 messageSelector,
                                 noLocal);
        } else if (consumerType == 1) { // is Queue
            QueueSession sess = (QueueSession)session;
            consumer = sess.createReceiver((Queue)destination,
                                  messageSelector);
        }
        else {
            Session sess = session;
            consumer = sess.createConsumer(destination,
                                  messageSelector,
                                  noLocal);
        }
        
        return consumer;
    }
    
    /**
     * Both accessors throw IllegalStateException once close has nulled the field. Every retry loop
     * calls _getConnection at the top of each pass, outside its try, so the loop ends on its next
     * pass after close.
     */
    protected TibjmsUFOConnection _getConnection() throws JMSException {
        synchronized (_lock) {
            if (_connection == null) {
                throw new javax.jms.IllegalStateException("Session closed");
            }
            return _connection;
        }
    }
    
    protected Session _getSession() throws JMSException {
        synchronized (_lock) {
            if (_session == null) {
                throw new javax.jms.IllegalStateException("Session closed");
            }
            return _session;
        }
    }
    
    //
    // _createProducer is used by the Session's createProducer method to acquire
    // a new producer from an JMS Session, then implement the necessary failover logic.
    //
    // Implement the necessary JMS exception handling on failover
    //
    protected TibjmsUFOMessageProducer _createProducer(Destination destination) throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        TibjmsUFOMessageProducer ufoProducer = null;
        MessageProducer producer = null;
        int producer_type = 0;  // default for normal message producer
        
        // A null destination is allowed and gives a producer with no destination. A destination
        // that is not a TibjmsUFODestination is rejected before the loop, so it fails at once
        // instead of being retried.
        if (destination != null && !(destination instanceof TibjmsUFODestination)){
            throw new InvalidDestinationException("Invalid or foreign destination");
        }
        
        TibjmsUFODestination dest = (TibjmsUFODestination)destination;
        // && binds tighter than ||, so each test reads as (destination is a Topic) or (this
        // session is a TopicSession). The Topic test runs first, so type 2 wins whenever either
        // part holds. A null destination in a session of neither kind keeps type 0.
        if (dest != null && dest instanceof Topic
            || this instanceof TopicSession) {
            producer_type = 2;  // Topic producer
        } else if (dest != null && dest instanceof Queue
                   || this instanceof QueueSession) {
            producer_type = 1;  // Queue producer
        }
        
        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                // The inner session gets the provider destination held inside the wrapper, never
                // the wrapper itself.
                if (dest != null)
                    producer = session.createProducer(dest.getJMSDestination());
                else
                    producer = session.createProducer(null);
                
                // Type 0 gives a plain TibjmsUFOMessageProducer, type 2 a TibjmsUFOTopicPublisher,
                // and type 1 a TibjmsUFOQueueSender.
                if (producer_type == 0){
                    ufoProducer = new TibjmsUFOMessageProducer(connection, this, producer, dest);
                }
                else if (producer_type == 2){
                    ufoProducer = new TibjmsUFOTopicPublisher(connection, this, producer, dest);
                }
                else {
                    ufoProducer = new TibjmsUFOQueueSender(connection, this, producer, dest);
                }
                
                // Registration happens under _lock after the session check. close clears the lists
                // while it holds _lock, so close cannot run between the check and the add.
                synchronized (_lock) {
                    if (_session == null) {
                        throw new javax.jms.IllegalStateException("Session closed");
                    }
                    registerProducer(ufoProducer);
                    return ufoProducer;
                }

            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();  
        }
    }
    
    //
    // _createConsumer is used by the Session's create{msgtype}consumer methods to acquire
    // a new consumer from an JMS Session, then implement the necessary failover logic.
    //
    // Implement the necessary JMS exception handling on failover
    //
    protected TibjmsUFOMessageConsumer _createConsumer(int consumer_type, Destination destination,
                                         String messageSelector, boolean noLocal)
    throws JMSException {
        // Passes a null shared name. The shared name only matters for consumer type 3.
        return _createConsumer(consumer_type, destination, messageSelector, noLocal, null);
    }

    protected TibjmsUFOMessageConsumer _createConsumer(int consumer_type, Destination destination,
                                         String messageSelector, boolean noLocal,
                                         String sharedName)
    throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        TibjmsUFOMessageConsumer ufoConsumer = null;
        MessageConsumer consumer = null;
        
        // Null and non-wrapped destinations fail here, before the retry loop, so they are never
        // retried.
        if (destination == null){
            throw new InvalidDestinationException("Destination is null");
        }
        if(!(destination instanceof TibjmsUFODestination)){
            throw new InvalidDestinationException("Invalid or foreign destination");
        }
        TibjmsUFODestination dest = (TibjmsUFODestination) destination;
        
        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                
                consumer = _createTibjmsConsumer(session,
                                                 dest.getJMSDestination(),
                                                 messageSelector,
                                                 noLocal,
                                                 consumer_type,
                                                 sharedName);
                
                // Types 0 and 3 share the plain wrapper class, and the shared name is set on it
                // right after construction (null for type 0). resetSession picks type 3 for any
                // wrapper whose getUFOSharedName is not null.
                if (consumer_type == 0 || consumer_type == 3){
                    ufoConsumer = new TibjmsUFOMessageConsumer(connection, this, consumer, dest, messageSelector, noLocal);
                    ufoConsumer._sharedName = sharedName;
                }
                else if (consumer_type == 2){
                    ufoConsumer = new TibjmsUFOTopicSubscriber(connection, this, consumer, dest, messageSelector, noLocal);
                }
                else {
                    ufoConsumer = new TibjmsUFOQueueReceiver(connection, this, consumer, dest, messageSelector, noLocal);
                }
                
                // Same re-check as for producers. A consumer made while close was running is not
                // registered, and the IllegalStateException goes through onJMSException.
                synchronized (_lock) {
                    if (_session == null) {
                        throw new javax.jms.IllegalStateException("Session closed");
                    }
                    registerConsumer(ufoConsumer);
                    return ufoConsumer;
                }
                
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    //
    // _createBrowser is used by the Session's createBrowser methods to acquire
    // a new queue browser from an JMS Session, then implement the necessary failover logic.
    //
    // Implement the necessary JMS exception handling on failover
    //
    protected TibjmsUFOQueueBrowser _createBrowser(Queue destination, String messageSelector)
    throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        TibjmsUFOQueueBrowser ufoBrowser = null;
        QueueBrowser browser = null;
        
        // Browsers accept only TibjmsUFOQueue wrappers. A null or any other queue is rejected
        // before any retry.
        if (destination == null){
            throw new InvalidDestinationException("Queue is null");
        }
        if(!(destination instanceof TibjmsUFOQueue)){
            throw new InvalidDestinationException("Invalid or foreign queue");
        }
        
        TibjmsUFOQueue dest = (TibjmsUFOQueue) destination;
        
        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                
                // The provider destination is cast back to Queue because createBrowser takes a
                // Queue, and the wrapper keeps the selector so that resetSession can pass it
                // again.
                browser = session.createBrowser((Queue)dest.getJMSDestination(), messageSelector);
                
                ufoBrowser = new TibjmsUFOQueueBrowser(connection, this, browser, dest, messageSelector);
                
                synchronized (_lock) {
                    if (_session == null) {
                        throw new javax.jms.IllegalStateException("Session closed");
                    }
                    registerBrowser(ufoBrowser);
                    return ufoBrowser;
                }
                
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    /**********************************************************************
     *                     UFO Methods                                    *
     **********************************************************************/
    TibjmsUFOSession(TibjmsUFOConnection connection, Session session, boolean transacted, int acknowledgeMode) {
        // Makes no call to the inner session. The caller supplies a session that already exists,
        // and the transacted flag and ack mode are stored exactly as given.
        _connection = connection;
        _session = session;
        _transacted = transacted;
        _ackMode = acknowledgeMode;
    }
    
    boolean getUFOTransacted() {
        return _transacted;
    }
    
    int getUFOAckMode() {
        return _ackMode;
    }
    
    // Returns the application listener, bypassing the retry logic of getMessageListener()
    MessageListener getUFOMessageListener() {
        // Unlike getMessageListener, this neither checks that the session is open nor retries, and
        // it reads the field without _lock.
        return _msgListener;
    }
    
    /**
     * Every register and unregister method ignores null and locks only the list it changes. The
     * create methods here call the register methods while they also hold _lock.
     */
    void registerConsumer(TibjmsUFOMessageConsumer ufoCons) {
        if (ufoCons == null) return;
        synchronized (_consumers) {
            _consumers.add(ufoCons);
        }
    }
    
    /**
     * LinkedList.remove uses equals and removes only the first match. Removing an object that was
     * never registered changes nothing.
     */
    void unregisterConsumer(TibjmsUFOMessageConsumer ufoCons) {
        if (ufoCons == null) return;
        synchronized (_consumers) {
            if(!_consumers.isEmpty()){
                _consumers.remove(ufoCons);
            }
        }
    }
    
    void registerProducer(TibjmsUFOMessageProducer ufoProd) {
        if (ufoProd == null) return;
        synchronized (_producers) {
            _producers.add(ufoProd);
        }
    }
    
    void unregisterProducer(TibjmsUFOMessageProducer ufoProd) {
        if (ufoProd == null) return;
        synchronized (_producers) {
            if(!_producers.isEmpty()){
                _producers.remove(ufoProd);
            }
        }
    }
    
    void registerBrowser(TibjmsUFOQueueBrowser ufoBrow) {
        if (ufoBrow == null) return;
        synchronized (_browsers) {
            _browsers.add(ufoBrow);
        }
    }
    
    void unregisterBrowser(TibjmsUFOQueueBrowser ufoBrowser) {
        if (ufoBrowser == null) return;
        synchronized (_browsers) {
            if(!_browsers.isEmpty()){
                _browsers.remove(ufoBrowser);
            }
        }
    }

    void registerTempDestination(TibjmsUFODestination tempDest)
    {
        if (tempDest == null) return;
        synchronized (_tempDests) {
            _tempDests.add(tempDest);
        }
    }
    
    void unregisterTempDestination(TibjmsUFODestination tempDest)
    {
        if (tempDest == null) return;
        synchronized (_tempDests) {
            if (!_tempDests.isEmpty()) {
                _tempDests.remove(tempDest);
            }
        }
    }

    /**
     * If any create call on the new session throws, this method stops early. _session still points
     * at the old session, and the wrappers already handled keep their new inner objects.
     */
    void resetSession(Session newSession) throws JMSException {
        if (newSession == null) {
            throw new JMSException("null parameter");
        }

        // The internal listener is installed again, not the application one, so messages on the
        // new session are still wrapped and still mark the transaction.
        if (_listener != null) {
            newSession.setMessageListener(_listener);
        }

        //
        // recreate temporary destinations
        //
        Destination destination = null;
        // Each recorded temporary destination gets a fresh one from the new session. A
        // TibjmsUFOTemporaryQueue gets a temporary queue, and any other kind gets a temporary
        // topic.
        for (int i = 0; i < _tempDests.size(); i++) {
            TibjmsUFODestination tempDest = (TibjmsUFODestination)_tempDests.get(i);
            if (tempDest instanceof TibjmsUFOTemporaryQueue) {
                destination = newSession.createTemporaryQueue();
            } else {
                destination = newSession.createTemporaryTopic();
            }
            // update temp destination
            tempDest.resetDestination(destination);
        }

        //
        // recreate producers
        //
        MessageProducer prod = null;
        ListIterator<TibjmsUFOMessageProducer> prodIter = _producers.listIterator();
        while (prodIter.hasNext()) {
            TibjmsUFOMessageProducer ufoProducer = (TibjmsUFOMessageProducer) prodIter.next();
            TibjmsUFODestination dest = (TibjmsUFODestination)ufoProducer.getUFODestination();

            // temporary address that is not one of the UFO temporary destinations
            if (dest != null 
                && dest.getAddress().startsWith("$TMP$.")
                && !(dest instanceof TibjmsUFOTemporaryQueue)
                && !(dest instanceof TibjmsUFOTemporaryTopic)) {
                prodIter.remove();
                continue;   // process next producer
            }
            
            // A null destination makes the new producer without a destination again, as
            // _createProducer did.
            Destination jmsDest = (dest == null) ? null : dest.getJMSDestination();
            prod = newSession.createProducer(jmsDest);
            ufoProducer.resetProducer(prod);
        }

        //
        // recreate consumers
        //
        MessageConsumer cons = null;
        int consumer_type = 0;  // default for normal TibjmsUFOMessageConsumer
        for (int i = 0; i < _consumers.size(); i++) {
            TibjmsUFOMessageConsumer ufoConsumer = _consumers.get(i);
            // The consumer type is worked out from the wrapper class so the new consumer uses the
            // same creation call as before: 3 for a shared consumer, 2 for a topic subscriber, 1 for
            // a queue receiver, 0 for a plain consumer.
            if(ufoConsumer.getUFOSharedName() != null){
                consumer_type = 3; // is shared
            } else if(ufoConsumer instanceof TopicSubscriber){
                consumer_type = 2; // is TopicSubscriber
            } else if(ufoConsumer instanceof QueueReceiver){
                consumer_type = 1; // is QueueReceiver
            }
            else{
                consumer_type = 0; 
            }
            // Destination, selector, noLocal and shared name are the values recorded at creation,
            // so the new consumer subscribes exactly as the old one did.
            cons = _createTibjmsConsumer(newSession,
                                         ufoConsumer.getUFODestination().getJMSDestination(),
                                         ufoConsumer.getUFOMessageSelector(),
                                         ufoConsumer.getUFONoLocal(),
                                         consumer_type,
                                         ufoConsumer.getUFOSharedName());
            ufoConsumer.resetConsumer(cons);
        }

        //
        // recreate browsers
        //
        QueueBrowser browser = null;
        // Each browser is rebuilt on the same queue and selector it was created with.
        for (int i = 0; i < _browsers.size(); i++) {
            TibjmsUFOQueueBrowser ufoBrowser = (TibjmsUFOQueueBrowser) _browsers.get(i);
            browser = newSession.createBrowser(
                                               (Queue) ufoBrowser.getUFOQueue()
                                               .getJMSDestination(), ufoBrowser
                                               .getUFOMessageSelector());
            ufoBrowser.resetBrowser(browser);
        }

        // reset session handle
        _session = newSession;

        // Work done in the old session's transaction cannot be committed on the new one.
        // ROLLBACKONLY makes the next commit roll back and throw. A session in EMPTY state stays
        // EMPTY.
        if (_transState == _TRANSACTION_ACTIVE) {
            _transState = _TRANSACTION_ROLLBACKONLY;
        }
    }
    
    /**
     * _closed is set at the start of close, so this returns true while close is still running.
     * Nothing in this class sets it back to false.
     */
    boolean isClosed() {
        synchronized (_lock) {
            if (_closed) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**********************************************************************
     *          JMS Session Interface                                     *
     **********************************************************************/
    
    public QueueBrowser createBrowser(Queue queue)
    throws JMSException {
        // A null selector browses all messages on the queue.
        return _createBrowser(queue, null);
    }
    
    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException {
        return _createBrowser(queue, messageSelector);
    }
    
    public MessageConsumer createConsumer(Destination destination)
    throws JMSException {
        // The three createConsumer overloads all use type 0. The shorter ones default the selector
        // to null and noLocal to false.
        return _createConsumer(0, destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector)
    throws JMSException {
        return _createConsumer(0, destination, messageSelector, false);
    }
    
    public MessageConsumer createConsumer(Destination destination,
                                          String messageSelector, boolean noLocal)
    throws JMSException {
        return _createConsumer(0, destination, messageSelector, noLocal);
    }
    
    /**
     * Uses the same retry loop as the other create methods. The wrapper is registered in
     * _tempDests, so resetSession swaps in a fresh temporary topic after a failover.
     */
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        TibjmsUFOTemporaryTopic ufoTempTopic = null;

        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();               
                
                TemporaryTopic tmpTopic = session.createTemporaryTopic();
                // The provider's temporary topic is cast to TibjmsTopic for the wrapper. A
                // different class ends in a ClassCastException, which is not retried.
                ufoTempTopic = new TibjmsUFOTemporaryTopic(connection, this, (TibjmsTopic)tmpTopic);

                synchronized (_lock) {
                    if (_session == null) {
                        throw new javax.jms.IllegalStateException("Session closed");
                    }
                    registerTempDestination(ufoTempTopic);
                    return ufoTempTopic;
                }
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    /**
     * Mirrors createTemporaryTopic, but registers a TibjmsUFOTemporaryQueue, which resetSession
     * rebuilds as a temporary queue.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        TibjmsUFOTemporaryQueue ufoTempQueue = null;

        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();                
                
                TemporaryQueue tmpQueue = session.createTemporaryQueue();
                ufoTempQueue = new TibjmsUFOTemporaryQueue(connection, this, (TibjmsQueue)tmpQueue);
                
                synchronized (_lock) {
                    if (_session == null) {
                        throw new javax.jms.IllegalStateException("Session closed");
                    }
                    registerTempDestination(ufoTempQueue);
                    return ufoTempQueue;
                }
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }

    // NOT IMPLEMENTED
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException {
        // Durable subscribers are refused at once with a JMSException, and no retry happens. The
        // durable consumer methods and unsubscribe below behave the same way.
        throw new JMSException("createDurableSubscriber is not supported");
    }

    // NOT IMPLEMENTED
    public TopicSubscriber createDurableSubscriber(Topic topic, String name,
                                                   String messageSelector, boolean noLocal)
    throws JMSException {
        throw new JMSException("createDurableSubscriber is not supported");
    }
    
    // consumer type 3 creates a shared consumer; recovery re-creates it under the same name
    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName)
    throws JMSException {
        return _createConsumer(3, topic, null, false, sharedSubscriptionName);
    }

    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName,
                                                String messageSelector)
    throws JMSException {
        // noLocal is fixed at false for both shared consumer overloads.
        return _createConsumer(3, topic, messageSelector, false, sharedSubscriptionName);
    }

    // NOT IMPLEMENTED
    public MessageConsumer createDurableConsumer(Topic topic, String name)
    throws JMSException {
        throw new JMSException("createDurableConsumer is not supported");
    }

    // NOT IMPLEMENTED
    public MessageConsumer createDurableConsumer(Topic topic, String name,
                                                 String messageSelector, boolean noLocal)
    throws JMSException {
        throw new JMSException("createDurableConsumer is not supported");
    }

    // NOT IMPLEMENTED
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
    throws JMSException {
        throw new JMSException("createSharedDurableConsumer is not supported");
    }

    // NOT IMPLEMENTED
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name,
                                                       String messageSelector)
    throws JMSException {
        throw new JMSException("createSharedDurableConsumer is not supported");
    }

    public Topic createTopic(String topicName) throws JMSException {
        // createTopic and createQueue go through _invoke, which wraps the provider destination as
        // TibjmsUFOTopic or TibjmsUFOQueue. These wrappers are not added to any list here.
        return (Topic) _invoke(_CREATETOPIC_, topicName);
    }
    
    public Queue createQueue(String queueName) throws JMSException {
        return (Queue) _invoke(_CREATEQUEUE_, queueName);
    }
    
    public MessageProducer createProducer(Destination destination)
    throws JMSException {
        // Type selection and registration happen in _createProducer.
        return _createProducer(destination);
    }
     
    public int getAcknowledgeMode() throws JMSException {
        // Unboxes the Integer from _invoke. This value comes from the current inner session, while
        // getUFOAckMode returns the constructor value.
        return ((Integer) _invoke(_GETACKNOWLEDGEMODE_)).intValue();
    }
    
    // Not implemented
    public void unsubscribe(String name) throws JMSException {
        throw new JMSException("unsubscribe a durable subscriber is not supported");
    }

    public BytesMessage createBytesMessage() throws JMSException {
        // Each create message method passes its tag, and any argument, to _createMessage, then
        // casts the wrapped result to the type it was asked for.
        return (BytesMessage) _createMessage(_CREATEBYTESMSG_);
    }
    
    public MapMessage createMapMessage() throws JMSException {
        return (MapMessage) _createMessage(_CREATEMAPMSG_);
    }
    
    public Message createMessage() throws JMSException {
        return (Message) _createMessage(_CREATEMSG_);
    }
    
    public ObjectMessage createObjectMessage() throws JMSException {
        return (ObjectMessage) _createMessage(_CREATEOBJECTMSG_);
    }
    
    public ObjectMessage createObjectMessage(Serializable object)
    throws JMSException {
        return (ObjectMessage) _createMessage(_CREATEOBJECTMSGWITHOBJECT_, object);
    }
    
    public StreamMessage createStreamMessage() throws JMSException {
        return (StreamMessage) _createMessage(_CREATESTREAMMSG_);
    }
    
    public TextMessage createTextMessage() throws JMSException {
        return (TextMessage) _createMessage(_CREATETEXTMSG_);
    }
    
    public TextMessage createTextMessage(String text) throws JMSException {
        return (TextMessage) _createMessage(_CREATETEXTMSGWITHTEXT_, text);
    }

    public boolean getTransacted() throws JMSException {
        // Unboxes the Boolean read from the current inner session by _invoke.
        return ((Boolean) _invoke(_GETTRANSACTED_)).booleanValue();
    }

    /**
     * Ends in one of two ways. Either the commit succeeds and the state becomes EMPTY, or, in
     * ROLLBACKONLY state, the inner session is rolled back and TransactionRolledBackException is
     * thrown.
     */
    public void commit() throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        boolean rollbacked = false;

        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();             
                
                // Example: a message arrives (EMPTY to ACTIVE), a failover runs resetSession
                // (ACTIVE to ROLLBACKONLY), then commit rolls back, sets EMPTY and throws. A
                // failure of that rollback is ignored.
                if (_transState == _TRANSACTION_ROLLBACKONLY) {
                    rollbacked = true;
                    try {
                        session.rollback();
                    } catch (JMSException e) {
                        ;
                    }
                    _transState = _TRANSACTION_EMPTY;
                    // This exception is a JMSException thrown inside the try, so the catch below
                    // hands it to onJMSException. The rollbacked flag then sets ROLLBACKONLY
                    // again, so if the loop retries, the next pass rolls back and throws again
                    // instead of committing.
                    throw new TransactionRolledBackException(
                                                             "Commit failed due to after failover swith",
                                                             null);
                }
                
                session.commit();

                // set transaction state
                _transState = _TRANSACTION_EMPTY;
                // successfully executed
                return;
            } catch (JMSException ex) {
                connection.onJMSException(ex);
                // set transaction state
                if (rollbacked) {
                    _transState = _TRANSACTION_ROLLBACKONLY;
                }
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    /**
     * A successful rollback sets EMPTY, which also clears ROLLBACKONLY, so a later commit is
     * allowed again.
     */
    public void rollback() throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;

        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                session.rollback();
                _transState = _TRANSACTION_EMPTY;
                // successfully executed
                return;
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    /**
     * Retries like the other operations but leaves _transState unchanged.
     */
    public void recover() throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;

        while (true) { // loop until the operation succeeds or
            // fails with a non-recoverable error
            connection = _getConnection();
            connection.waitForValidConnection(true);
            try {
                session = _getSession();
                session.recover();
                // successfully executed
                return;
            } catch (JMSException ex) {
                connection.onJMSException(ex);
            }finally{
            	connection.finishUsingConnection();
            }
            // wait for recovery
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    }
    
    public void close() throws JMSException {
        Session session = null;
        TibjmsUFOConnection connection = null;
        
        // The connection is taken and _closed is set under _lock before any waiting, so isClosed
        // reports true at once. A null connection means close already finished, and then nothing
        // else happens.
        synchronized (_lock) {
            connection = _connection;
            _closed = true;
        }
        
        if(connection != null){
            connection.waitForValidConnection(true);
            
            synchronized (_lock) {
                session = _session;
            }
            
            // A null inner session means another close cleared it first. finishUsingConnection
            // still follows the earlier waitForValidConnection, as it does in the retry loops.
            if(session == null){
                connection.finishUsingConnection();
                return;
            }
            
            try {
                session.close();
            } catch (JMSException ex) {
                // After a failed inner close, the error goes to onJMSException. The return still
                // runs the finally block, so the cleanup below happens either way.
                connection.onJMSException(ex);
                return;
            }finally{
                // Always make sure that internal structure is de-referenced and the connection is released
                connection.unregister(this);
                synchronized (_lock) {
                	// check if we already cleaned the session, to avoid
                	// finishUsingConnection being called more than once
                	if(_connection == null){
                		return;
                	}
                    // Nulling both fields under _lock is what makes _getConnection and _getSession
                    // throw for any later call on this session.
                    _connection = null;
                    _session = null;
                    // Clean up the producers, consumers and browsers
                    synchronized (_producers) {
                        _producers.clear();
                    }
                    synchronized (_consumers) {
                        _consumers.clear();
                    }
                    synchronized (_browsers) {
                        _browsers.clear();
                    }
                }
                // Runs only for the close call that cleared the fields. A second caller returns
                // inside the lock before reaching it.
                connection.finishUsingConnection();
            }
        }
        
        // If session is already closed, just return
    }
    
    public MessageListener getMessageListener() throws JMSException {
        // The result is the application listener, not the internal one installed on the inner
        // session.
        return (MessageListener) _invoke(_GETMESSAGELISTENER_);
    }
    
    public void setMessageListener(MessageListener listener) throws JMSException {
        // Listener changes go through _invoke so they are retried across failover. Passing null
        // removes both the internal and the application listener.
        _invoke(_SETMESSAGELISTENER_, listener);
    }

    public void run() {
        // Session extends Runnable, whose run declares no checked exceptions, so the refusal is an
        // unchecked RuntimeException on every call.
        throw new RuntimeException("run is not supported");
    }
}
