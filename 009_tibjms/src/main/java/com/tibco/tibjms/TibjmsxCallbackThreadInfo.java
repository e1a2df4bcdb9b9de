/*
 * Holds the producer, session, connection and an int callback type for one callback, set once in
 * the constructor and exposed through package-private getters with no setters. The static codes
 * come in two groups: ON_COMPLETION and ON_MESSAGE for the kind of callback, and the triggering
 * contexts, whose values index the actions array of phrases. These two groups reuse the values 1
 * and 2, so a code can only be read against its own group.
 */
package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

class TibjmsxCallbackThreadInfo {

    protected static final int ON_COMPLETION = 1;
    protected static final int ON_MESSAGE = 2;

    //Callback triggering context
    protected static final int CONNECTION_CLOSE = 0;
    /**
     * Context codes run from 0 to 7 with no gaps and in the same order as the phrases in actions,
     * so each code is its phrase's index; for example SESSION_COMMIT (3) selects "call commit".
     */
    protected static final int CONNECTION_STOP = 1; 
    protected static final int SESSION_CLOSE = 2; 
    protected static final int SESSION_COMMIT = 3; 
    protected static final int SESSION_ROLLBACK = 4;
    protected static final int PRODUCER_CLOSE = 5;
    protected static final int CONTEXT_CLOSE = 6; 
    protected static final int CONTEXT_STOP = 7;

    //Define Thrown Exception based on current thread callback type.
    protected static final String[] actions = {"close a connection",
                                                 "stop a connection", "close a session",
                                                 "call commit", "call rollback", "close a producer",
					         "close a context", "stop a context"};

    private Session _session = null;
    private MessageProducer _producer = null;
    private Connection _connection = null;
    /**
     * The 0 here is only a starting value; the constructor always overwrites it with its
     * callbackType argument.
     */
    private int _callbackType=0;

    TibjmsxCallbackThreadInfo(MessageProducer producer, Session session,
                              Connection connection, int callbackType ){
        _session = session;
        _producer = producer;
        _connection = connection;
        _callbackType = callbackType;
    }

    Session getSession(){
        return _session;
    }

    MessageProducer getProducer(){
        return _producer;
    }

    Connection getConnection(){
        return _connection;
    }

    int getCallbackType(){
        return _callbackType;
    }
}
