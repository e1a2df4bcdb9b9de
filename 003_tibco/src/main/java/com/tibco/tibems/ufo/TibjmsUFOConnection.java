package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnection;

import java.util.LinkedList;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * This class is the wrapper for all the Connection instance that UFO factory
 * creates.
 * <p>
 * Basically: <br>
 * Implements javax.jms.Connection on top of an underlying connection that is
 * replaced on recovery.
 * 
 */
public class  TibjmsUFOConnection implements Connection, TibjmsUFOxConst {

    // ====================================================================
    // Internal properties
    // ====================================================================
    protected Connection         _connection             = null;
    protected String             _userName               = null;
    protected String             _password               = null;
    protected TibjmsUFOxCF         _factory                = null;
    protected transient Object   _lock                   = new Object();
    protected ExceptionListener  _exceptionListener      = new InternalExceptionListener();
    protected ExceptionListener  _connectionListener     = null;

    protected String             _clientID               = null;
    protected boolean            _started                = false;
    protected LinkedList<TibjmsUFOSession> _sessions       = new LinkedList<TibjmsUFOSession>();
    private int                          _state                  = _CONNECTED_;
    private long                        _busyCount              = 0;


    private final static int _CONNECTED_ = 0;
    private final static int _RECOVERY_ = 1;
    private final static int _DISCONNECTED_ = 2;
    private final static int _CLOSED_ = 3;


    private final static int _GETCLIENTID_ = 0;
    private final static int _GETMETADATA_ = 1;
    private final static int _SETCLIENTID_ = 2;
    private final static int _START_ = 3;
    private final static int _STOP_ = 4;

    // ====================================================================
    // Internal methods
    // ====================================================================


    private class InternalExceptionListener implements ExceptionListener {
        public void onException(JMSException je) {
            ExceptionListener       _stub = null;

            // With exception-on-FT-switch enabled, the user listener is dropped for good and this
            // event is not delivered.
            if(Tibjms.getExceptionOnFTSwitch()) {                
                TibjmsUFOxUtil.print("Warning: setExceptionOnFTSwitch is not supported " +
                    "\nWarning: The ExceptionListener is disabled");
                
                synchronized(_lock) {
                    _connectionListener = null;
                }
                return;
            }

            synchronized(_lock) {
                if((_state != _CLOSED_) && (_connectionListener != null)
                                       && (_state == _CONNECTED_)) {
                    _state = _DISCONNECTED_;
                }
                _stub   = _connectionListener;
            }
            if(_stub != null) {
                _stub.onException(je);
            }
        }
    }



    /**
     * Method _setConnectionActive()
     * <p>
     * This method is called to define a new connection state: CONNECTED
     *
     */
    private void _setConnectionActive() {
       synchronized(_lock) {
            if(_state != _CLOSED_) {
                _state = _CONNECTED_;
                _lock.notifyAll();
            }
       }
    }


    /**
     * Method _setConnectionClosed()
     * <p>
     * This method is called to define a new connection state: CLOSED
     *
     */
    private void _setConnectionClosed() {
       // Both closing the state and nulling _connection happen under _lock, so any later call that
       // checks _connection sees null and throws "Connection closed" instead of using a dead
       // connection.
       synchronized(_lock) {
           _state      = _CLOSED_;
           _connection = null;
           _lock.notifyAll();
       }
    }


    /**
     * Method _setRecovery()
     * <p>
     * This method is called to define a new connection state: RECOVERY
     * 
     */
    private void _setRecovery() throws JMSException {
        InterruptedException ie = null;
        JMSException         ex = null;

        synchronized(_lock) {
            if(_state == _CLOSED_) {
                return;
            }

            // Only one recovery runs at a time: a second caller waits here until the first leaves
            // RECOVERY. An interrupt is remembered and the loop keeps waiting, so the exception is
            // thrown only after the state has changed.
            while(_state == _RECOVERY_) {
                try {
                    _lock.wait();
                } catch(InterruptedException _ie) {
                    ie = _ie;
                    ex = new JMSException("InterruptedException has occurred ", null);
                    ex.setLinkedException(ie);
                }
            }

            if(ex != null) {
                throw ex;
            }

            // A recovery that ended in close leaves nothing to recover, so the waiting caller
            // returns without entering RECOVERY.
            if(_state == _CLOSED_) {
                return;
            }

            _state = _RECOVERY_;
        }
    }



    /**
     * Method _waitForFinished()
     * <p>
     * Wait for TibjmsUFO current block to finish
     */
    private void _waitForFinished() throws JMSException {
        InterruptedException ie = null;
        JMSException         ex = null;

        synchronized(_lock) {
            // _busyCount counts callers between waitForValidConnection and finishUsingConnection.
            // Recovery must not swap the connection while one of them is still using the old one.
            // As in _setRecovery, an interrupt is thrown only after the count has drained.
            while(_busyCount > 0) {
                try {
                    _lock.wait();
                } catch(InterruptedException _ie) {
                    ie = _ie;
                    ex = new JMSException("InterruptedException has occurred ", null);
                    ex.setLinkedException(ie);
                }
            }
            if(ex != null) {
                throw ex;
            }
        }
        return;
    }


    /**
     * Method _createTibjmsSession()
     * <p>
     * sessionType: 2 creates a topic session, 1 a queue session,
     * anything else a generic session.
     */
    private Session _createTibjmsSession(Connection connection, 
				         boolean transacted,
				         int ackMode,
				         int sessionType) throws JMSException {
        Session ss = null;


        // The numbers match _createSession: 2 casts to TopicConnection and 1 to QueueConnection,
        // so the underlying connection must implement that interface or a ClassCastException
        // follows.
        if(sessionType ==  2) {
            ss        = ((TopicConnection) connection).createTopicSession(transacted, ackMode);
        } else if(sessionType ==  1) {
            ss        = ((QueueConnection) connection).createQueueSession(transacted, ackMode);
        } else {
            ss        = connection.createSession(transacted, ackMode);
        }
        return ss;
    }




    /**
     * Method _invoke()
     * <p>
     * Invoke a Connection's method
     */
    private Object _invoke(int methodID, Object ... arguments) 
        throws JMSException {

       Connection  con  = null;
       Object      obj  = null;

      // Each pass takes a busy slot, runs the call on a snapshot of _connection and releases the
      // slot in finally. A connection failure that onJMSException swallows leads to a pause and a
      // retry on whatever connection recovery has installed. Any other exception leaves the loop.
      while(true) {
        waitForValidConnection(true);
        try {
            synchronized(_lock) {
                // start and stop are idempotent here, so the underlying connection is never
                // started or stopped twice. The early return still passes through finally, so the
                // busy slot is released.
                if(((methodID == _START_) && _started) ||
                   ((methodID == _STOP_) && !_started))
                    return null; 

                if(_connection == null) {
                   throw new javax.jms.IllegalStateException("Connection closed");
                }
                con    = _connection;
            }


            switch(methodID) {
                case _GETCLIENTID_:
                    obj = con.getClientID();
                    break;
                case _GETMETADATA_:
                    obj = con.getMetaData();
                    break;
                case _SETCLIENTID_:
                    con.setClientID((String)arguments[0]);
                    break;
                case _START_:
                    con.start();
                    break;
                case _STOP_:
                    con.stop();
                    break;
                default:
                    throw new RuntimeException("Invalid Connection's method: "+ methodID);
            }

            // start, stop and the client ID are cached only after the underlying call succeeds.
            // _resetConnection replays these cached values on a replacement connection.
            if((methodID == _START_) || (methodID == _STOP_) || (methodID == _SETCLIENTID_)) {
                synchronized(_lock) {
                    if(_connection == null) {
                        throw new javax.jms.IllegalStateException("Connection closed");
                    }
                
                    if(methodID == _START_) {
                        _started = true;
                    } else if(methodID == _STOP_) {
                        _started = false;
                    } else {
                        _clientID = (String)arguments[0];
                    }
                }
            }
            break;
        } catch (JMSException ex) {
            onJMSException(ex);
        } finally {
            finishUsingConnection();
        }
        TibjmsUFOxUtil.sleepOnRecovery();
       }
     return obj;
    }





    /**
     * Method _resetConnection()
     * <p>
     * Replace the attached Connection and recreate all registered
     * sessions on the new one.
     */
    private void _resetConnection(Connection connection) throws JMSException {
       Connection           con    = null;
       boolean              started = false;
       String               clientID = null;
       TibjmsUFOSession       session = null;
       int		         type    = 0;


        if(connection == null) {
            throw new JMSException("null parameter");
        }

        synchronized(_lock) {
            con          = _connection;
            started      = _started;
            clientID     = _clientID;
        }

        // The old connection is closed before anything is rebuilt. The client ID is set on the new
        // connection before any session or start, because JMS only accepts setClientID before the
        // connection is used.
        con.close();



        if(clientID != null) {
            connection.setClientID(clientID);
        }

        // Each session keeps its wrapper and its transacted and ack settings and only gets a new
        // underlying session of the same kind. The instanceof order matches the type codes of
        // _createTibjmsSession.
        for(int i = 0; i < _sessions.size(); i++) {
            session = (TibjmsUFOSession) _sessions.get(i);
            if(session instanceof TopicSession) {
                type = 2;
            } else if(session instanceof QueueSession) {
                type = 1;
            } else {
               type    = 0;
            }
            session.resetSession(_createTibjmsSession(connection,
						      session.getUFOTransacted(),
						      session.getUFOAckMode(),
						      type));
        }

        // The new connection is started only after all sessions are recreated, and only if the
        // user had started the old one.
        if(started) {
            connection.start();
        }


        //
        // Reatach exception listener
        //
        connection.setExceptionListener(_exceptionListener);


        // Save objects
        synchronized(_lock) {
            // _connection is published last, so other threads never see a half-built replacement.
            _connection   = connection;
        }
    }



    /**
     * Method _getConnection()
     * <p>
     * get a reference Connection
     *
     */
    protected Connection _getConnection() throws JMSException {
        Connection con = null;
        synchronized(_lock) {
            if(_connection == null) {
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            con = _connection;
        }
        return con;
    }


    /**
     * Method _getFactory()
     * <p>
     * get the creating factory
     *
     */
    protected TibjmsUFOxCF _getFactory() throws JMSException {
        TibjmsUFOxCF factory = null;
        synchronized(_lock) {
            if(_factory == null) {
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            factory = _factory;
        }
        return factory;
    }




    /**
     * Method _createSession()
     * <p>
     * Create a TibjmsUFOSession on Domain or NonDomain (domainType) 
     *
     *
     * @param domainType
     *          0 for a generic session, 2 for a topic session, otherwise a queue session
     * @param transacted
     *          Boolean variable related with a transactional behavior.
     * @param acknowledgeMode
     *          Flag to the type of the acknowledgeMode
     */ 
    protected TibjmsUFOSession _createSession(int domainType,
                                            boolean transacted,
                                            int acknowledgeMode)
        throws JMSException {

        Connection con = null;
        TibjmsUFOSession session = null;
        Session         ss   = null;

        // Same retry pattern as _invoke. The session is registered under _lock only if the
        // connection is still open, so close() cannot clear _sessions and then be followed by a
        // late registration.
        ufo_loop:
        while(true) {
            waitForValidConnection(true);

            try {
                con    = _getConnection();
                ss = _createTibjmsSession(con, transacted, acknowledgeMode, domainType);

                // domainType 0 gives a plain session and 2 a topic session. Any other value gives
                // a queue session here, and _createTibjmsSession treats 1 as queue.
                if(domainType == 0) {
                    session = new TibjmsUFOSession(this,ss,transacted,acknowledgeMode);
                
                } else {
                    if(domainType == 2) {
                        session = new TibjmsUFOTopicSession(this,
							  ss,
							  transacted,
							  acknowledgeMode);
                    } else {
                        session = new TibjmsUFOQueueSession(this,
							  ss,
							  transacted,
							  acknowledgeMode);
                    }
                }

                synchronized(_lock) {
                    if(_connection == null) {
                        throw new javax.jms.IllegalStateException("Connection closed");
                    }
                    register(session);
                }
                break ufo_loop;
            } catch(JMSException jme) {
                onJMSException(jme);
            } finally {
                finishUsingConnection();
            }
            TibjmsUFOxUtil.sleepOnRecovery();
        }
    return session;
    }




    // ====================================================================
    // Constructors
    // ====================================================================


    /**
     * Constructor
     * <p>
     * Responsible to create this class. Basically you can pass a
     * Connection object and a ConnectionFactory that will be used to
     * create a new Connection.
     *
     * @param factory
     *              A com.tibco.tibems.ufo.TibjmsUFOxCF instance.
     * @param connection
     *              The underlying Connection instance.
     */
    TibjmsUFOConnection(TibjmsUFOxCF factory, Connection connection,
                      String userName, String password) {
        this._factory            = factory;
        this._connection         = connection;
        this._userName           = userName;
        this._password           = password;
    }










    // ====================================================================
    // Other methods for operating over this UFO
    // ====================================================================



    /**
     * Method waitForValidConnection()
     * <p>
     * Wait for connection is in a valid state
     *
     */
     void waitForValidConnection(boolean skipOnClosed) throws JMSException {
        synchronized(_lock) {
          // Callers block while the connection is DISCONNECTED or in RECOVERY. They fail fast
          // instead when called from inside a callback, where waiting could block the recovery
          // itself, or when the factory does not block on recovery.
          while((_state == _DISCONNECTED_) || (_state == _RECOVERY_)) {
             if (TibjmsUFOInCallback.get() || ((_factory != null) && !_factory._blockingOnRecovery)) {
                throw new TibjmsUFOConnectionFailureException("Connection Failed");
             }
             try { 
               _lock.wait(); 
             } catch(InterruptedException eie) {
                JMSException ex = new JMSException("InterruptedException has occurred ",null);
                ex.setLinkedException(eie);
                throw ex;
             }
          }

          // A busy slot is taken only when a connection exists. With skipOnClosed false (close())
          // nothing is taken, yet close() still calls finishUsingConnection, so the count can drop
          // below zero; the <= 0 test in finishUsingConnection still wakes waiters.
          if(_connection != null) {
              _busyCount++;
              return;
          }
          if(skipOnClosed) {
              throw new javax.jms.IllegalStateException("Connection closed");
          }
       }
    }





    /**
     * Method finishUsingConnection()
     * <p>
     * Finish use of the current producer
     */
     void finishUsingConnection() {
        synchronized(_lock) {
            _busyCount--;
            if(_busyCount <= 0) {
               _lock.notifyAll();
            }
        }
       return;
     }




    /**
     * Method refineException()
     * <p>
     * Refine a generial JMSException according the
     * the metaData.
     *
     * @param jme
     *          An exception to be refined.
     */
    JMSException refineException(JMSException jme) {
        JMSException ex = null;
        boolean conError = false;
        TibjmsConnection  con  = null;

        // Detect connect error
        synchronized(_lock) {
            // The cast assumes the underlying connection is a TibjmsConnection.
            con =(TibjmsConnection) _connection;
        }

        if(con == null) {
            return new javax.jms.IllegalStateException("Connection closed");
        }

        if(con.isDisconnected()) {
            conError = true;
        }

        synchronized(_lock) {
            // A disconnect reported by the provider always becomes a connection failure exception
            // while not closed. The state moves to DISCONNECTED only when a user listener exists,
            // which is what makes callers block until recovery.
            if((_state != _CLOSED_)  && conError) {
                if(_connectionListener != null) {
                    if(_state == _CONNECTED_) {
                        _state        = _DISCONNECTED_;
                    }
                }
                ex = new TibjmsUFOConnectionFailureException("Connection Failed");
                ex.setLinkedException(jme);
            }

        }
   
        if(ex != null) {
            return ex;
        }
        return jme;
    }



    /**
     * Method onJMSException()
     * <p>
     * When a JMSException occurs, refine it and rethrow it, unless the
     * connection failed and the factory blocks on recovery.
     *
     * @param jme
     *          An exception to be refined.
     */
    void onJMSException(JMSException jme) throws JMSException {
        JMSException ex = refineException(jme);

        // Connection failures are swallowed, so the caller retries, only outside callbacks and
        // only when the factory blocks on recovery. Every other exception is rethrown refined.
        if((ex instanceof TibjmsUFOConnectionFailureException) &&
            !TibjmsUFOInCallback.get()) {

            boolean doRecovery = true;

            synchronized(_lock) {
                if((_factory != null) && !_factory._blockingOnRecovery) {
                    doRecovery = false;
                }
            }

            if (doRecovery == false) {
                throw ex;
            }
        } else {
            throw ex;
        }
        return;
    }


   /**
    * Method unregister()
    * <p>
    * This method is called to unregister the specific TibjmsUFOSession that is
    * related with the TibjmsUFOConnection.
    *
    * @param session
    *         The session to remove.
    */
    void unregister(TibjmsUFOSession session) {
        if(session == null) {
            return;
        }
        // _sessions is guarded by its own monitor. _createSession calls register while holding
        // _lock, so the lock order is always _lock then _sessions.
        synchronized(_sessions) {
            if(!_sessions.isEmpty()) {
                 _sessions.remove(session);
            }
        }
    }

   /**
    * Method register()
    * <p>
    * This method is called to register the specific TibjmsUFOSession that is
    * related with the TibjmsUFOConnection.
    *
    * @param session
    *         The session to add.
    */
    void register(TibjmsUFOSession session) {
        if(session == null) {
            return;
        }
        synchronized(_sessions) {
             _sessions.add(session);
        }
    }

    /**
     * Method isClosed()
     * <p>
     * Check if connection is closed
     */
    boolean isClosed() {
       synchronized(_lock) {
           if(_state == _CLOSED_) {
             return true;
           }
         return false;
       }
    }


    // ====================================================================
    // Methods of javax.jms.Connection   
    // ====================================================================


    
    /**
     * Method createConnectionConsumer()
     * <p>
     * Not Implemented
     */
    public  ConnectionConsumer 	createConnectionConsumer(Destination destination,
                String messageSelector, ServerSessionPool sessionPool,
                int maxMessages) throws JMSException {
        throw new JMSException("createConnectionConsumer is not supported");
    }



    /**
     * Method createDurableConnectionConsumer()
     * <p>
     * Not Implemented
     */
    public  ConnectionConsumer 	createDurableConnectionConsumer(Topic topic, String subscriptionName,
                String messageSelector, ServerSessionPool sessionPool, int maxMessages)
                throws JMSException {
        throw new JMSException("createDurableConnectionConsumer is not supported");
    }


    /**
     * Method createSharedConnectionConsumer()
     * <p>
     * Not Implemented
     */
    public  ConnectionConsumer  createSharedConnectionConsumer(Topic topic,
                String subscriptionName,
                String messageSelector,
                ServerSessionPool sessionPool,
                int maxMessages) throws JMSException {
        throw new JMSException("createSharedConnectionConsumer is not supported");
    }


    /**
     * Method createSharedDurableConnectionConsumer()
     * <p>
     * Not Implemented
     */
    public  ConnectionConsumer  createSharedDurableConnectionConsumer(Topic topic,
                String subscriptionName,
                String messageSelector,
                ServerSessionPool sessionPool,
                int maxMessages) throws JMSException {
        throw new JMSException("createSharedDurableConnectionConsumer is not supported");
    }



    /**
     * Method getClientID()
     * <p>
     * ClientID is an Stateful property. 
     */
    public String 	getClientID() throws JMSException {
        return (String)_invoke(_GETCLIENTID_);
    }


    /**
     * Method setClientID()
     * <p>
     * ClientID is an Stateful property.
     */
    public void 	setClientID(String clientID) throws JMSException {
        _invoke(_SETCLIENTID_, clientID);
    }


    /**
     * Method getMetaData()
     * <p>
     * MetaData is called on the attached Connection
     */
    public ConnectionMetaData 	getMetaData() throws JMSException 
    {
        return (ConnectionMetaData)_invoke(_GETMETADATA_);
    }

    /**
     * Method getExceptionListener()
     *
     */
    public ExceptionListener 	getExceptionListener() throws JMSException { 

        ExceptionListener _stub = null;
        waitForValidConnection(true);
        try {
            synchronized(_lock) {
                if(_connection == null) {
                    throw new javax.jms.IllegalStateException("Connection closed");
                }
                _stub = _connectionListener;
            }
        } finally {
            finishUsingConnection();
        }
        return _stub;
    }


    /**
     * Method createSession() [1]
     * <p>
     */
    public Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException {

        return (Session)_createSession(0, transacted, acknowledgeMode);
    }

    /**
     * Method createSession() [0]
     * <p>
     */
    public Session createSession() throws JMSException {
        return (Session)_createSession(0, false, Session.AUTO_ACKNOWLEDGE);
    }


    /**
     * Method createSession() [2]
     * <p>
     */
    public Session createSession(int acknowledgeMode) throws JMSException {
        return (Session)_createSession(0,
                                     (acknowledgeMode == Session.SESSION_TRANSACTED) ? true:false,
                                      acknowledgeMode);
    }



    /**
     * Method setExceptionListener()
     * <p>
     * Try to register the exception listener passed in and if success store it 
     * in UFO to execute it when needed.
     * @param connectionListener 
     *         Associated with the Connection.
     */
    public void setExceptionListener(ExceptionListener connectionListener)
        throws JMSException {


        Connection  con = null;

        waitForValidConnection(true);
        try {

            synchronized(_lock) {
                if(_connection == null) {
                    throw new javax.jms.IllegalStateException("Connection closed");
                }
                _connectionListener    = connectionListener;
                con                    = _connection;
            }
            if(con != null) {
               con.setExceptionListener(_exceptionListener);
            }
        } finally {
            finishUsingConnection();
        }
    }



    /**
     * Method start()
     * <p>
     * Start is an Stateful property. 
     */
    public void start() throws JMSException {
        _invoke(_START_);
    }



    /**
     * Method stop()
     * <p>
     * Stop is an Stateful property.
     */
    public void stop() throws JMSException { 
        _invoke(_STOP_);
    }



    /**
     * Method close()
     * <p>
     * Close connection unregister and clears all local variables
     * and states.
     */
    public void close() throws JMSException {

        TibjmsUFOxCF FactoryObj = null;
	Connection Conn = null;

	/* Waiting for other threads cross this point */
	waitForValidConnection(false);

	try {
	    synchronized(_lock) {
		Conn      = this._connection;
		FactoryObj = this._factory;

		if(_state == _CLOSED_) {
		    return;
		}     
		_state = _CLOSED_;
	    }
	    if(Conn != null) {
		Conn.close();
	    }
	} finally {
            // The cleanup in finally runs even if closing the underlying connection throws, so the
            // wrapper always ends with no factory, connection, sessions or listeners.
            if(FactoryObj != null) {
                FactoryObj.unregister(this);
            }
            synchronized(_lock) {
                _factory               = null;
                _connection            = null;
                synchronized(_sessions) {
                    _sessions.clear();
                }
                _connectionListener    = null;
                _exceptionListener     = null;
            }
            finishUsingConnection();
	}
    }


    /**
     * Method toString() 
     * <p>
     * Get UFOConnection information
     */
    public String toString() {
       Connection con = null;
       boolean taken = false;

       try {
           // Any failure, including a closed connection, just prints null. finishUsingConnection
           // runs only when a slot was taken.
           waitForValidConnection(true);
           taken = true;
           con = _getConnection();
       } catch(JMSException jme) {
          // This is ok:
          con = null;
       } finally {
           if(taken) {
               finishUsingConnection();
           }
       }
       return 	 "UFOConnection[connection=" + 
                 con + "]";
    }



    /**
     * Method recoverConnection()
     * <p>
     * Recover the attached Connection
     */
    public void recoverConnection() throws JMSException {
        TibjmsConnection newCon = null;
        TibjmsConnection conStub = null;
        int i = 0;
        JMSException      ex = null;
        int max  = 0;
        int ms = 0;
           
        
        // Check for recovery state
        _setRecovery();

        // Wait current block
        try {
            _waitForFinished();
        } catch(JMSException _wex) {
            _setConnectionActive();
            throw _wex;
        }


        
        synchronized(_lock) {
            if(_state == _CLOSED_) {
                return;
            }
            // Reading these fields assumes _factory is set; close() nulls it, and the CLOSED check
            // above covers that.
            max = _factory._recoveryAttemptCount;
            ms = _factory._recoveryAttemptDelay;
        }
 

        try {

          ufo_loop:
            for(i = 0; i < max; i++) {

                try {
                    // Adds up to 100 ms of random jitter to the configured delay, so many
                    // connections do not reconnect in lockstep. For example, a delay of 500 gives
                    // a wait of 500 to 599 ms.
                    Thread.sleep((long)ms + (long)(new Random().nextDouble() * 100));
                } catch (InterruptedException _ie) {
                    // An interrupted delay only shortens the wait
                }

                newCon = null;

                try {
                    synchronized(_lock) {
                        if(_connection != null) {
                            conStub = (TibjmsConnection)_connection;
                        }
                    }
                    // A null _connection means close() ran during recovery; that ends the loop and
                    // marks the connection closed.
                    if(conStub != null) {
                        newCon = (TibjmsConnection)_factory.createTibjmsConnection(_userName, _password, true);
                        _resetConnection((Connection)newCon);
                    } else {
                        ex = new javax.jms.IllegalStateException("Connection closed");
                    }
                    break ufo_loop;
                } catch (JMSException _ex) {
                    if(newCon != null) {
                        newCon.close();
                    }
                    // Failed attempts are retried until the last one, whose exception is rethrown.
                    // finally marks the connection closed if any exception was recorded and active
                    // otherwise. With max 0 no attempt runs, and the connection is marked active
                    // again.
                    if(i == (max - 1)) {
                        ex = _ex;
                        throw _ex;
                    }
                }
            }
        } finally {
           if(ex == null) {
                _setConnectionActive();
           } else {
                _setConnectionClosed();
           }
        }
        return;
    }
}
