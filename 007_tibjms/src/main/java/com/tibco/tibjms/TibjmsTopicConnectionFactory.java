/*
 * Builds topic connections by calling the inherited _createConnection with the given credentials
 * and false as its third argument. It then casts the result to TopicConnection and, when the new
 * connection's _traceTarget is nonzero, writes one trace line describing it. Constructors, clone
 * and the Externalizable methods only pass through to TibjmsConnectionFactory, so the URL, client
 * ID, property map and serialized form are whatever that base class keeps.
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
                           implements TopicConnectionFactory, Externalizable, Referenceable, Cloneable {

    /**
     * Fixed serialization id: changing it makes factories written by this class unreadable when
     * read back.
     */
    static final long serialVersionUID = -5757922748209888507L;
    
    public TibjmsTopicConnectionFactory() {
    }

    public TibjmsTopicConnectionFactory(String url) {
        super(url, null, null);
    }

    public TibjmsTopicConnectionFactory(String url, String clientId) {
        super(url, clientId, null);
    }

    /**
     * The shorter constructors differ only in passing null for the client ID and the property map.
     */
    public TibjmsTopicConnectionFactory(String url, String clientId, Map p) {
        super(url, clientId, p);
    }
    
    public Object clone() throws CloneNotSupportedException {
        return (TibjmsTopicConnectionFactory)super.clone();
    }

    public TopicConnection  createTopicConnection() throws JMSException {
        // Passes null for both user name and password. The result is cast to TopicConnection here
        // and to TibjmsConnection below, so a connection of any other type fails with
        // ClassCastException before tracing.
        TopicConnection  conn = (TopicConnection ) _createConnection(null, null, false);
    
        // Tracing is skipped when _traceTarget is 0. The pattern ###0.## prints the Long id
        // without grouping, so id 12345 appears as conn=12345. Slots {3} and {4} are empty here,
        // so no user text appears.
        if (((TibjmsConnection) conn)._traceTarget != 0)
        {
            TibjmsxTrace.write(
        			((TibjmsConnection) conn)._traceTarget, 
        			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}", 
        			new Object[] { this.toString(),
        	          			"Topic", 
        	          			new Long(((TibjmsConnection) conn)._connid),
        	          			"",
        	          			"",
        	          			new Long(((TibjmsConnection) conn)._UTCoffset)});
        }

        return conn;
    }

    public TopicConnection  createTopicConnection(String userName, String password) throws JMSException {
        TopicConnection  conn = (TopicConnection ) _createConnection(userName, password, false);
            
        // Same trace as above, but slots {3} and {4} become "user=" and the name, so user u1 with
        // id 7 gives "... CreateTopicConnection conn=7 user=u1 UTC offset=...". A null name prints
        // the literal {not set}; because it is an argument value, MessageFormat does not parse its
        // braces.
        if (((TibjmsConnection) conn)._traceTarget != 0)
        {
            TibjmsxTrace.write(
        			((TibjmsConnection) conn)._traceTarget, 
        			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}", 
        			new Object[] { this.toString(),
        	          			"Topic", 
        	          			new Long(((TibjmsConnection) conn)._connid),
        	          			"user=",
        	          			userName != null ? userName : "{not set}",
                                new Long(((TibjmsConnection) conn)._UTCoffset)});
        }

        return conn;
    }
    
    /**
     * Adds no fields of its own: the base class writes and reads the whole state, so these two
     * methods stay symmetric only as long as the superclass pair is.
     */
    public void writeExternal(ObjectOutput out)  throws IOException  {
        super.writeExternal(out);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

}
