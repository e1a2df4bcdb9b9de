/*
 * Yields both XA and plain queue connections. Each create method calls the inherited
 * _createConnection with true as the third argument for the XAQueue variants and false for the
 * Queue variants. It then casts the result and, when the connection's _traceTarget is nonzero,
 * writes the same one-line creation trace. Constructors pass their arguments to
 * TibjmsXAConnectionFactory, so the setters and proxy checks defined there apply here as well.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.naming.Referenceable;

public class TibjmsXAQueueConnectionFactory extends TibjmsXAConnectionFactory 
                                  implements XAQueueConnectionFactory, QueueConnectionFactory, Serializable, Referenceable {

    private static final long serialVersionUID = 1L;
    
    public TibjmsXAQueueConnectionFactory() {
    }

    public TibjmsXAQueueConnectionFactory(String url) {
        super(url, null, null);
    }

    public TibjmsXAQueueConnectionFactory(String url, String clientId) {
        super(url, clientId, null);
    }

    public TibjmsXAQueueConnectionFactory(String url, String clientId, Map p) {
        super(url, clientId, p);
    }
    
    public Object clone() throws CloneNotSupportedException {
        return (TibjmsXAQueueConnectionFactory)super.clone();
    }

    public XAQueueConnection createXAQueueConnection() throws JMSException
    {
        // Both casts assume the returned object is a TibjmsConnection and an XAQueueConnection;
        // otherwise ClassCastException is thrown before any trace is written.
        XAQueueConnection conn = (XAQueueConnection)_createConnection(null, null, true);
    
        // The label "XAQueue" makes the line read "... CreateXAQueueConnection conn=..."; slots
        // {3} and {4} stay empty because no user was given.
        if (((TibjmsConnection) conn)._traceTarget != 0)
        {
            TibjmsxTrace.write(
        			((TibjmsConnection) conn)._traceTarget, 
        			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}", 
        			new Object[] { this.toString(),
        	          			"XAQueue",
        	          			new Long(((TibjmsConnection) conn)._connid),
        	          			"",
        	          			"",
        	          			new Long(((TibjmsConnection) conn)._UTCoffset)});
        }

        return conn;
    }

    public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
        XAQueueConnection conn = (XAQueueConnection)_createConnection(userName, password, true);
        // With credentials, slots {3} and {4} become "user=" and the name, or the literal {not
        // set} when the name is null. An id of 42 prints as conn=42, because ###0.## adds no
        // grouping or fraction to whole numbers.
        if (((TibjmsConnection) conn)._traceTarget != 0)
        {
            TibjmsxTrace.write(
        			((TibjmsConnection) conn)._traceTarget, 
        			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}", 
        			new Object[] { this.toString(),
        	          			"XAQueue",
        	          			new Long(((TibjmsConnection) conn)._connid),
        	          			"user=",
        	          			userName != null ? userName : "{not set}",
                                new Long(((TibjmsConnection) conn)._UTCoffset)});
        }

        return conn;
        }

    public QueueConnection createQueueConnection() throws JMSException
    {
        // The plain QueueConnectionFactory methods pass false as the third argument, unlike the
        // XAQueue ones, and trace with the label "Queue".
        QueueConnection conn = (QueueConnection)_createConnection(null, null, false);
    
        if (((TibjmsConnection) conn)._traceTarget != 0)
        {
            TibjmsxTrace.write(
        			((TibjmsConnection) conn)._traceTarget, 
        			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}", 
        			new Object[] { this.toString(),
        	          			"Queue", 
        	          			new Long(((TibjmsConnection) conn)._connid),
        	          			"",
        	          			"",
        	          			new Long(((TibjmsConnection) conn)._UTCoffset)});
        }

        return conn;
        }

        public QueueConnection createQueueConnection(String userName, String password) throws JMSException
        {
            // Same as the no-argument Queue variant, except the user name is traced the same way
            // as in createXAQueueConnection(String, String).
            QueueConnection conn = (QueueConnection)_createConnection(userName, password, false);
        
            if (((TibjmsConnection) conn)._traceTarget != 0)
            {
                TibjmsxTrace.write(
            			((TibjmsConnection) conn)._traceTarget, 
            			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}", 
            			new Object[] { this.toString(),
            	          			"Queue", 
            	          			new Long(((TibjmsConnection) conn)._connid),
            	          			"user=",
            	          			userName != null ? userName : "{not set}",
                                    new Long(((TibjmsConnection) conn)._UTCoffset)});
            }

            return conn;
    }
}
