/*
 * Creates queue connections for the wrapper layer. Every constructor feeds a URL, client ID and
 * property map (null where not given) to _initializeConnectionFactory. One constructor instead
 * copies those three values from an existing queue connection factory. createQueueConnection
 * delegates to _createConnection and casts the result to QueueConnection. Serialization is left
 * entirely to the superclass.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Queue connection factory is used by JMS clients to create 
 * connections to EMS server.
 *
 */
public class TibjmsUFOQueueConnectionFactory extends TibjmsUFOConnectionFactory 
											   implements QueueConnectionFactory, Externalizable
{
	private static final long serialVersionUID = 1L;

    public  TibjmsUFOQueueConnectionFactory() 
	{
		super();
        _initializeConnectionFactory (null, null, null);
	}
	
	 public  TibjmsUFOQueueConnectionFactory(String url) 
	{
		super();
        _initializeConnectionFactory (url, null, null);
	}
	
	 public  TibjmsUFOQueueConnectionFactory(String url, String clientID) 
	{
		super();
        _initializeConnectionFactory (url, clientID, null);
	}
	
	 public  TibjmsUFOQueueConnectionFactory(String url, String clientID, Map props) 
	{
		super();
        _initializeConnectionFactory (url, clientID, props);
	}

	 public  TibjmsUFOQueueConnectionFactory(TibjmsQueueConnectionFactory emsCF) 
		 throws JMSException  
	{
		super ();
        // Checked before any getter runs, so a null factory fails with JMSException rather than a
        // NullPointerException.
        if (emsCF == null) throw new JMSException ("null parameter");
        
        _initializeConnectionFactory (emsCF.getUrl(), 
                                      emsCF.getClientID(), 
                                      emsCF.getProperties());
	}

    @Override
	 public Object clone() throws CloneNotSupportedException  
    {
        TibjmsUFOQueueConnectionFactory obj = 
           (TibjmsUFOQueueConnectionFactory)super.clone();
        return obj;
    }

	
	 public QueueConnection createQueueConnection() 
		 throws JMSException
	{
		 // Null user name and password are passed through to _createConnection.
		 return (QueueConnection)_createConnection(null, null);
	}

	
	 public QueueConnection createQueueConnection(String userName, String password) 
		 throws JMSException
	{
		 return (QueueConnection)_createConnection(userName, password);
	}

    /**
     * Adds no fields of its own, so the superclass's external form is the whole serialized state;
     * readExternal mirrors it.
     */
    @Override
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException 
	{	
		super.readExternal(in);
	}
}
