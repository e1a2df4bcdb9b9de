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

// This class implements the JMS interface javax.jms.TopicConnectionFactory

/**
   Interface javax.jms.TopicConnectionFactory implementation class
*/

public class TibjmsTopicConnectionFactory 
  extends TibjmsConnectionFactory
  implements TopicConnectionFactory, Externalizable, 
	     Referenceable, Cloneable
{
  /**
   * Fixed serial version so serialized factories stay readable while the Externalizable form,
   * written by the superclass, is unchanged.
   */
  static final long serialVersionUID = -5757922748209888507L;

  //---------------------------------------------------------------------
  // Constructors

  /**
   * Constructor.
   */
  public TibjmsTopicConnectionFactory() { super (); } 

  /**
   * Constructor with server URL. 
   *
   * @param          serverUrl Server URL.
   */
  public TibjmsTopicConnectionFactory(String serverUrl) { super(serverUrl, null, null); }

  /**
   * Constructor with server URL and client ID. 
   *
   * @param          serverUrl Server URL.
   * @param          clientID ID to be set for all connections created.
   */
  public TibjmsTopicConnectionFactory(String serverUrl, String clientID) { 
      super(serverUrl, clientID, null); 
  }

  /**
   * Constructor with server URL, client ID and connection properties.
   *
   * @param          serverUrl Server URL.
   * @param          clientID ID to be set for all connections created.
   * @param          props Connection properties.
   */
      public TibjmsTopicConnectionFactory(String serverUrl, 
					  String clientID,
					  Map props) { super(serverUrl, clientID, props); }

  //---------------------------------------------------------------------
  // javax.jms.TopicConnectionFactory methods

  /** 
   * Makes a copy of this object.
   *
   * @return   A TibjmsTopicConnectionFactory object.
   *
   * @exception CloneNotSupportedException cannot clone the object
   *
   */
  public Object clone() throws CloneNotSupportedException
  {
    // The cast only narrows the type; the copy itself is made by the superclass clone.
    return (TibjmsTopicConnectionFactory) super.clone();
  }

  /**
   * creates a topic connection. See  {@link javax.jms.Connection Connection}.
   *
   *<P>
   *
   *<P>
   * @return    A Connection object.
   *
   * @exception     JMSException
   *
   */

  public TopicConnection
    createTopicConnection() throws JMSException
  {
	// The last argument is false here; the XA factory passes true for XA connections, so this flag
	// selects the connection kind.
	TopicConnection conn = ( TopicConnection )_createConnection(null, null, false);

    // Check if trace is enabled
	if( ((TibjmsConnection)conn)._traceTarget != 0 )
	{
	  
	  // Trace connection id and UTC offset
	  TibjmsxTrace.write (((TibjmsConnection)conn)._traceTarget, "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
					new Object [] { this.toString(), "Topic", 
                                        new Long (((TibjmsConnection)conn)._connid),
                                        "",
                                        "",
                                        new Long( ((TibjmsConnection)conn)._getUTCoffset() ) 
                                      });
	}
	
	// Tracing happens only after the connection exists, because it reports the connection id and
	// UTC offset read from the new connection.
	return conn;
  }

  /**
   * creates a topic connection. See  {@link javax.jms.Connection Connection}.
   *
   *<P>
   *
   * @param		   username    User name.
   * @param		   password    Password.
   *
   *<P>
   * @return    A Connection object.
   *
   * @exception     JMSException
   *
   */

  public TopicConnection
    createTopicConnection(String username,
			  String password) throws JMSException
  {
	// Same as the no-argument variant, but the user name is forwarded and, when tracing, logged as
	// "{not set}" if null; the password is never traced.
	TopicConnection conn = ( TopicConnection )_createConnection(username, password, false);
	
	// Check if trace is enabled
	if( ((TibjmsConnection)conn)._traceTarget != 0 )
	{
	  // Trace connection id, user and UTC offset
	  TibjmsxTrace.write (((TibjmsConnection)conn)._traceTarget, "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
					new Object [] { this.toString(), "Topic",
                                        new Long (((TibjmsConnection)conn)._connid),
					"user=", 
					username != null ? username : "{not set}",
					new Long( ((TibjmsConnection)conn)._getUTCoffset() )
                                      });

	}
    
	// The returned object is the concrete connection created by the base factory, cast to the
	// topic interface.
	return conn;
  }

  //---------------------------------------------------------------------
  // Serializable methods

  /**
   * Saves the state of the object to a stream (serialization).
   *
   * @param         out  object output stream (<CODE>ObjectOutput</CODE>).
   *
   * @exception     IOException is thrown.
   *
   *<P>
   *
   * @see java.io.ObjectOutput
   *
   */

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // No extra state is kept in this subclass, so serialization is delegated entirely; any field
    // added here must also be written and read in matching order.
    super.writeExternal(out);
  }

  /**
   * Restores the state of the object from a stream (deserialization).
   *
   * @param         in   object input stream (<CODE>ObjectInput</CODE>).
   *
   * @exception     IOException is thrown.
   * @exception     ClassNotFoundException is thrown.
   *
   */

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Must read exactly what writeExternal wrote, in the same order.
    super.readExternal(in);
  }
}
