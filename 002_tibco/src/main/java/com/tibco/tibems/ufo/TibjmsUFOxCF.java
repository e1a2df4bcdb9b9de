/*
 * Creates JMS connections that can fail over across a '+'-separated list of server URLs. Each
 * broker connection is wrapped in a topic, queue or generic fault-tolerant connection, chosen by
 * which factory interface the concrete subclass implements. _initializeConnectionFactory must run
 * first: it parses the URLs, loads retry settings from the property map and builds _currentFactory
 * for one URL. _createConnection retries createTibjmsConnection, which lets one thread at a time
 * create through _state and _lock and, on failure, walks _currentFactory through the other URLs
 * with _getNextFactory. Created connections are tracked in _ufoConns, and the URLs, client ID and
 * properties survive externalization.
 */
package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * This class implements the javax.jms.ConnectionFactory, 
 * javax.jms.TopicConnectionFactory and javax.jms.QueueConnectionFactory.
 */
class TibjmsUFOxCF 
    implements Cloneable, 
               Externalizable,
	       TibjmsUFOxConst
{

    private static final long serialVersionUID = -6809051395550195015L;
    /**
     * Version written by writeExternal; readExternal accepts 1 or 2, and only version 2 carries
     * the properties flag and map.
     */
    private static final int externalUID = 2;

    protected String     _serverUrls = null;
    protected String     _clientID = null;
    /**
     * Properties as the caller supplied them; the copy given to the broker factory has its retry
     * keys overwritten by _loadProperties.
     */
    protected HashMap    _properties = new HashMap();
    /**
     * Output of _parseUrls; positions in this array identify the current server for
     * _getNextFactory.
     */
    protected String[]   _failoverUrlStrings = null;
    /**
     * Broker factory for the URL in use; createTibjmsConnection replaces it during failover, and
     * getCurrentUrl reports its URL.
     */
    protected Object     _currentFactory = null;

    /**
     * Monitor for the _state wait and notify handshake; register and unregister synchronize on the
     * factory object itself instead.
     */
    protected Object     _lock = new Object();

    // outstanding connections created by this connection factory
    protected LinkedList <TibjmsUFOConnection> _ufoConns = new LinkedList <TibjmsUFOConnection>();
   
    /* 0 (original), 1 (random) */
    private int        _selectMode = _ORDERED_;
        
    /**
     * Ordered selection moves to the next URL with wraparound; random selection adds a random
     * offset.
     */
    private static final int _ORDERED_    = 0x0;
    private static final int _RANDOM_    = 0x1;

    /* state */
    private int 	_state = _NORMAL_;
    /**
     * _CREATING_ while a thread is inside createTibjmsConnection; other callers wait in
     * _setConnectionCreating until _setNormal.
     */
    private static final int _CREATING_  = 0x0;
    private static final int _NORMAL_    = 0x1;

    /* user defined connection parameters */
    int _connectAttemptCount = 2;
    /**
     * Count and delay drive the retry loop in _createConnection; a delay read from properties is
     * raised to at least 250 ms.
     */
    int _connectAttemptDelay = 500;
    int _connectAttemptTimeout = 0; /* 0 is to use default timeout in tibjmsUFO */

    int _recoveryAttemptCount = 4;
    int _recoveryAttemptDelay = 500;
    /**
     * _recoveryAttemptTimeout is set on the current broker factory while a recovered connection
     * fails over.
     */
    int _recoveryAttemptTimeout = 0;

    // connection parameters passed to the underlying TibjmsxxxConnectionFactory
    int _tibConnectAttemptCount = 1;
    /**
     * _loadProperties writes these into the broker factory's properties, so that factory gets an
     * attempt count of 1 while this class does its own retrying.
     */
    int _tibConnectAttemptDelay = 500;
    int _tibConnectAttemptTimeout = 0; /* 0 is to use default timeout in tibjmsUFO */

    int _tibReconnectAttemptCount = 1;
    int _tibReconnectAttemptDelay = 500;
    int _tibReconnectAttemptTimeout = 0;

    boolean _blockingOnRecovery = true;


    /*---------------------------------------------------------------------
    |
    | Private methods
    |
    |--------------------------------------------------------------------*/
    private boolean _canFailover() {
	// Failover needs a '+' in the URL string, the separator that _parseUrls splits on.
	return ((_serverUrls != null) 
            && (_serverUrls.indexOf('+') != -1));
    }

    /**
     * Uses exact string equality; -1 means not found, and ordered selection then moves to index 0.
     */
    private int _findUrlIndex(String url) {
        int urlIndex = -1;

        if (_failoverUrlStrings != null) {
            for (int i = 0; i < _failoverUrlStrings.length; i++) {
                if (_failoverUrlStrings[i].equals(url)) {
                    urlIndex = i;
                    break;
                }
            }
        }

        return urlIndex;
    }

    private void _setConnectionCreating() throws JMSException {
	JMSException exception = null;
	synchronized (_lock) {
	    // A loop, because notifyAll wakes every waiter and only one may take the creating state;
	    // an interrupt becomes a JMSException with the InterruptedException linked.
	    while (_state == _CREATING_) {
		try {
		    _lock.wait();
                }
                catch (InterruptedException e) {
		    exception = new JMSException("InterruptedException has occurred ",null);
		    exception.setLinkedException(e);
		    throw exception;
		}
	    }
	    _state = _CREATING_;
	}
    }

    private void _setNormal() {
	synchronized (_lock) {
	    _state = _NORMAL_;
	    // Wakes all threads blocked in _setConnectionCreating; each rechecks _state before
	    // claiming it.
	    _lock.notifyAll();
	}
    }

    /*---------------------------------------------------------------------
    |
    | Protected methods
    |
    |--------------------------------------------------------------------*/
    protected void _initializeConnectionFactory(String serverUrls,
                                                String clientId,
                                                Map properties) {
        HashMap tibProperties = new HashMap();
        Random generator = new Random(System.currentTimeMillis());
	
	if (serverUrls != null) {
            _serverUrls = serverUrls;
        }
        else {
            // With no URLs given, the factory targets a local server on port 7222.
            _serverUrls = "tcp://localhost:7222";
        }

        _clientID = clientId;

        if (properties != null) {
           _properties.putAll(properties);
           // A separate copy, so that _loadProperties can overwrite retry keys for the broker
           // factory without changing _properties.
           tibProperties.putAll(properties);
        }

        // load properties
        _loadProperties(_properties, tibProperties);

        _failoverUrlStrings = _parseUrls(_serverUrls);

        // select server
        int currServerIndex = 0;
        if (_selectMode == _RANDOM_) {
	    // Random mode starts at nextInt modulo the URL count; for example, 3 URLs and a draw of 7
	    // give index 1.
	    currServerIndex = generator.nextInt(Integer.MAX_VALUE) % _failoverUrlStrings.length;
        }
        else if (_selectMode == _ORDERED_) {
            currServerIndex = 0;    // first one
        }
        else {
            throw (new RuntimeException("Unspecified server selection mode"));
        }

        // The subclass's interface picks the broker factory type; Topic is checked first, so a
        // class implementing both gets a topic factory.
        if (this instanceof TopicConnectionFactory) {
            _currentFactory = new TibjmsTopicConnectionFactory(_failoverUrlStrings[currServerIndex], clientId, tibProperties);
        }
        else if (this instanceof QueueConnectionFactory) {
            _currentFactory = new TibjmsQueueConnectionFactory(_failoverUrlStrings[currServerIndex], clientId, tibProperties);
        }
        else {
            _currentFactory = new TibjmsConnectionFactory(_failoverUrlStrings[currServerIndex], clientId, tibProperties);
        }

    }

    /*
     * Load IFX properties from properties into tibProperties
     */
    private void _loadProperties(HashMap props, HashMap tibprops) {
        int num = 0;
		int delay = 0;
		Object obj = null;
		boolean connAttemptTimeoutSet = false;

		if (props == null || tibprops == null) 
			return;

        // Each setting is taken only if its value is an Integer above zero; other types and
        // non-positive values keep the defaults.
        obj = props.get("com.tibco.tibjms.connect.attemptcount");
	    if (obj != null && obj instanceof Integer) {
	        num = ((Integer)obj).intValue();
			if (num > 0) {    
				_connectAttemptCount = num;
			}
	    }	
	
	    obj = props.get("com.tibco.tibjms.connect.attemptdelay");
	    if (obj != null && obj instanceof Integer) {	
	        delay = ((Integer)obj).intValue();
	 	// Clamped from below, for example 100 becomes 250 while 800 is kept.
	 	if (delay > 0)
			_connectAttemptDelay = (delay > 250) ? delay : 250;//minimum is 250ms
	    }

		num = 0;
		obj = props.get("com.tibco.tibjms.connect.attempttimeout");
	    if (obj != null && obj instanceof Integer) {
	        num = ((Integer)obj).intValue();
			if (num > 0) {
				_connectAttemptTimeout = num;
                _tibConnectAttemptTimeout = num;
                connAttemptTimeoutSet = true; // mark it
            }
	    }	
		
		// we need to support legacy interface too
		// and will adjust for legacy connect timeout only if  
		// new interface does not set non-zero value
		num = 0;
		// The older key is read only when the newer timeout key gave no positive value, so the
		// newer key wins when both are present.
		if (false == connAttemptTimeoutSet) {
            obj = props.get("com.tibco.tibjms.connect.attempt.timeout");
	        if (obj != null && obj instanceof Integer) {
	            num = ((Integer)obj).intValue();
			    if (num > 0) {    
				    _connectAttemptTimeout = num;
					_tibConnectAttemptTimeout = num;
			    }
	        }
        }

		delay = 0;

		num = 0;
		obj = props.get("com.tibco.tibjms.reconnect.attemptcount");
	    if (obj != null && obj instanceof Integer) {
	        num = ((Integer)obj).intValue();
			if (num > 0) {
				_recoveryAttemptCount = num;
		    }
	    }

	    obj = props.get("com.tibco.tibjms.reconnect.attemptdelay");
	    if (obj != null && obj instanceof Integer) {
	        delay = ((Integer)obj).intValue();
	 	if (delay > 0)
		    _recoveryAttemptDelay = (delay > 250 ? delay : 250); // set 250ms for minimum value
	    }
	    

		num = 0;
	    obj = props.get("com.tibco.tibjms.reconnect.attempttimeout");
	    if (obj != null && obj instanceof Integer) {
	        num = ((Integer)obj).intValue();
			if (num > 0) {    
				_recoveryAttemptTimeout = num;
				_tibReconnectAttemptTimeout = num;
			}
	    }

		// These puts replace any caller values for the same six keys, so the broker factory always
		// gets count 1 and delay 500, with only the timeouts taken from properties.
		tibprops.put("com.tibco.tibjms.connect.attemptcount", new Integer(_tibConnectAttemptCount));
		tibprops.put("com.tibco.tibjms.connect.attemptdelay", new Integer(_tibConnectAttemptDelay));
		tibprops.put("com.tibco.tibjms.connect.attempttimeout", new Integer(_tibConnectAttemptTimeout)); 
		tibprops.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(_tibReconnectAttemptCount));
		tibprops.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(_tibReconnectAttemptDelay));
		tibprops.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(_tibReconnectAttemptTimeout));
    }

    protected static String[] _parseUrls(String urlString) {
        Vector urlVector = new Vector();
        int i = 0;

        if (urlString == null) {
            return null;
        }
        if (urlString.indexOf('+') != -1) {
            int j;
            while (i < urlString.length()) {
                j = urlString.indexOf('+', i);
                String server = null;
                if (j == -1) {
                    server = urlString.substring(i);
                }
                else {
                    server = urlString.substring(i, j);
                }
                urlVector.add(server);

                if (j == -1) {
                    break;
                }
                else {
                    i = j + 1;
                }
            }
        }
        else {
          urlVector.add(urlString);
        }

        String[] array = new String[urlVector.size()];
        for (int k = 0; k < urlVector.size(); k++) {
            array[k] = (String)urlVector.elementAt(k);
        }

        return array;
    }

    /**
     * The branch follows this factory's interface, not the argument's type; if this implements
     * none of them, null is returned.
     */
    protected Connection _createConnectionByFactoryType(Object factory, String userName, String password) throws JMSException {
        Connection conn = null;

        if (this instanceof TopicConnectionFactory) {
            TopicConnectionFactory fact = (TopicConnectionFactory)factory;
            conn = fact.createTopicConnection(userName, password);
        }
        else if (this instanceof QueueConnectionFactory) {
            QueueConnectionFactory fact = (QueueConnectionFactory)factory;
            conn = fact.createQueueConnection(userName, password);
        }
        else if (this instanceof ConnectionFactory) {
            ConnectionFactory fact = (ConnectionFactory)factory;
            conn = fact.createConnection(userName, password);
        }

        return conn;
    }

    // select next server
    protected Object _getNextFactory(Object factory, int selectMode) {
        Random generator = new Random();
        int currUrlIndex = 0;
        int newUrlIndex = 0;
        Object currfact = factory;
        String clientId = null;
        Map properties = null;

        // Locates the current server by matching the broker factory's URL against the parsed list.
        currUrlIndex = _findUrlIndex(((TibjmsConnectionFactory)factory).getUrl());

        if (selectMode == _RANDOM_) {
            // The random offset can land on the current index again, which keeps the same factory.
            newUrlIndex = (currUrlIndex + generator.nextInt(Integer.MAX_VALUE)) 
                           % _failoverUrlStrings.length;
        }
        else {
            // Wraps around, for example with 3 URLs index 2 becomes 0.
            newUrlIndex = (currUrlIndex + 1) % _failoverUrlStrings.length;
        }

        // An unchanged index returns the same factory object; otherwise a new factory for the new
        // URL reuses the old one's client ID and properties.
        if (newUrlIndex != currUrlIndex) {
            // create for different server Url
            clientId = ((TibjmsConnectionFactory)currfact).getClientID(); 
            properties = ((TibjmsConnectionFactory)currfact).getProperties();
            if (this instanceof QueueConnectionFactory) {
                currfact = new TibjmsQueueConnectionFactory(_failoverUrlStrings[newUrlIndex], clientId, properties);            
            }
            else if (this instanceof TopicConnectionFactory) {
                currfact = new TibjmsTopicConnectionFactory(_failoverUrlStrings[newUrlIndex], clientId, properties);
            }
            else {
                currfact = new TibjmsConnectionFactory(_failoverUrlStrings[newUrlIndex], clientId, properties);
            }
        }

        return (currfact);
    }

    /*
     * Create a connection
     */
    protected TibjmsUFOConnection _createConnection(String userName, String password) throws JMSException {
        TibjmsUFOConnection ufoConn = null;
	    TibjmsConnection candidate = null;
        int attempt = 0;

        // Up to _connectAttemptCount tries. The first does not sleep, and later ones sleep the
        // delay plus up to 100 ms, 500 to 600 ms by default. Success breaks out, and failure on
        // the last try rethrows that exception.
        while (attempt < _connectAttemptCount) {
            if (attempt > 0) {
                try {
                Random random = new Random();
                // An interrupt during the sleep is ignored and the next attempt proceeds.
                Thread.sleep((long) _connectAttemptDelay + (long) (random.nextDouble() * 100.0));
                }catch (InterruptedException e) { }
            }
            try {
             	candidate = (TibjmsConnection)createTibjmsConnection(userName, password, false);
		    }catch (JMSException ex) {
		        if (attempt == (_connectAttemptCount -1)) {
                    throw ex;
                }
				attempt++;
				continue;
		    }
			break;
        }

        // Wraps the broker connection in the connection class that matches this factory's
        // interface, passing the credentials along.
        if (this instanceof TopicConnectionFactory) {
            ufoConn = new TibjmsUFOTopicConnection(this, candidate, userName, password);
        }
        else if (this instanceof QueueConnectionFactory) {
            ufoConn = new TibjmsUFOQueueConnection(this, candidate, userName, password);
        }
        else if (this instanceof ConnectionFactory) {
            ufoConn = new TibjmsUFOConnection(this, candidate, userName, password);
        }
       
       
        // register ufoConn
        register(ufoConn);

        // Returned only after it is recorded in _ufoConns; unregister removes it.
        return ufoConn;
    }

    /* 
     * actually create a tibjms connection
     */
    TibjmsConnection createTibjmsConnection(String userName, String password, boolean recovered)
	    throws JMSException
    {
	    // Used for first connections (recovered false) and recovery (recovered true);
	    // _setConnectionCreating must succeed before the try so that the finally block's
	    // _setNormal always pairs with it.
	    TibjmsConnection candidate = null;

	    // set connection creating
	    _setConnectionCreating();

        try {
            // A recovery in random mode may switch to another URL before the first try.
            if (recovered && (_selectMode == _RANDOM_)) {
                _currentFactory = _getNextFactory(_currentFactory, _RANDOM_);
            }

            candidate = (TibjmsConnection)_createConnectionByFactoryType(_currentFactory, userName, password);       
        }
		catch(JMSException e) {
            // at least we know this url has failed, so
            // try the other urls in order
			if (_canFailover()) {
				// reset the timeout on connection being used
			    if (recovered) {
					((TibjmsConnectionFactory)_currentFactory).setConnAttemptTimeout(_recoveryAttemptTimeout);
			    }

				// Tries the other URLs in order. With 3 URLs where URL 0 failed: i=0 tries URL 1,
				// and i=1 tries URL 2. If URL 2 also fails, the factory is moved on to URL 0 and
				// that exception is thrown.
				int i = 0;
				while (i < _failoverUrlStrings.length) {
				    _currentFactory = _getNextFactory(_currentFactory, _ORDERED_);

		            try {
                        candidate = (TibjmsConnection)_createConnectionByFactoryType(_currentFactory, userName, password);
				        // restore the timeout on connection being used based on the context (connection or recovery)
				        if (recovered) {
					        ((TibjmsConnectionFactory)_currentFactory).setConnAttemptTimeout(_connectAttemptTimeout);
				        }

			            // The return still passes through finally, so _setNormal releases waiting
			            // creators.
			            return candidate;
			        }
				    catch (JMSException ex) {
		                // With 2 URLs this triggers at i=0, after the single alternative has
		                // failed.
		                if (i >= (_failoverUrlStrings.length - 2)) {
                            // reset the current factory
                            _currentFactory = _getNextFactory(_currentFactory, _ORDERED_);

				            throw ex;    
                        }
				        else {
				 	        i++;
                        }
			        }
				}
            }
			else {
		        // With a single URL the original failure propagates unchanged.
		        throw e;
            }
		}
		finally {
		    // set the connection normal
		    _setNormal();
		}

	    // Reached only when the first try succeeded.
	    return candidate;    
    }

    /**
     * Synchronized on the factory object, so list changes do not contend with the _lock creation
     * handshake.
     */
    synchronized void unregister(TibjmsUFOConnection ufoConn) {
	    if (ufoConn != null) {
	        // remove ufoConn away from the list
	        _ufoConns.remove(ufoConn);
        }
    }

    synchronized void register(TibjmsUFOConnection ufoConn) {
    	if (ufoConn != null) {
    		_ufoConns.add(ufoConn);
    	}
    }

    /* 
     * get serverUrls of this CF instance
     */
    String getServerUrls() {
	return _serverUrls;
    }
	
    /*---------------------------------------------------------------------
    |
    | Public methods
    |
    |--------------------------------------------------------------------*/
    /*
     * override super's clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares _properties, _ufoConns, _lock and
        // _currentFactory with the original.
        TibjmsUFOxCF obj = (TibjmsUFOxCF)super.clone();
        return obj;
    }

    /*
     * Recovers the given connection, which must be a TibjmsUFOConnection.
     */
    public void recoverConnection(Connection connection) throws JMSException {
        // Throws ClassCastException for a connection not created as a TibjmsUFOConnection.
        TibjmsUFOConnection conn = (TibjmsUFOConnection)connection;
        conn.recoverConnection();
	    return;
    }

    /*
     * describes the factory type, urls, client id and properties
     */
    public String toString() {
	String s = "";
	try {
	    if (this instanceof TopicConnectionFactory) {
		s += "TopicConnectionFactory";
	    }
	    else if (this instanceof QueueConnectionFactory) {
		s += "QueueConnectionFactory";
	    }
	    else {
		s += "ConnectionFactory";
	    }

	    String clientID = null;
	    Map prop = null;
	    // If _currentFactory is not set, this throws and the catch below yields an empty string.
	    clientID = ((TibjmsConnectionFactory)_currentFactory).getClientID();
	    prop = ((TibjmsConnectionFactory)_currentFactory).getProperties();
	
	    s += "[URL=" + _serverUrls + ";clientID=" + clientID;
	    if (prop != null) {
	    	s += ";Properties=" + prop;
	    }
	    s += "]";
	    return s;
        }
	catch (Exception e) {
	}
	return "";
    }

    /*---------------------------------------------------------------------
    |
    | Externalizable - implements Externalizable interface
    |
    |--------------------------------------------------------------------*/

    /**
     * Reads externalizable fields from the input stream.
     *
     * @param in the stream to read from
     */
    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException
    {
        // Reads fields in the order writeExternal wrote them; any version other than 1 or 2 is
        // rejected.
        Integer ver = (Integer)in.readObject();
	int i = ver.intValue();
        if (i != 1 && i != 2)
            throw new IOException("Corrupted input buffer");
        _serverUrls = (String)in.readObject();
        _clientID = (String)in.readObject();

	// Version 1 streams stop after the client ID, so _properties keeps its current value.
	if (i > 1) {
	    Byte b = (Byte) in.readObject();

	    if (b.byteValue() != 0) {
		_properties = (HashMap)in.readObject();
	    }
	    
	}

        return;
    }

    /**
     * Writes externalizable fields to the output stream.
     *
     * @param out the stream to write to
     */
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Always writes version 2, followed by a byte flag that says whether a properties map
        // comes next.
        out.writeObject(new Integer(externalUID));
        out.writeObject(_serverUrls);
        out.writeObject(_clientID);

        if (_properties != null) {
	    out.writeObject(new Byte((byte) 1));
	    out.writeObject(_properties);
        } else {
	    out.writeObject(new Byte((byte) 0));
        }
    }

    /*
     * url of the factory currently in use
     */
    public String getCurrentUrl() {
	    // Changes as createTibjmsConnection fails over, so it can differ from the first URL in
	    // _serverUrls.
	    return ((TibjmsConnectionFactory)_currentFactory).getUrl();
    }
}
