package com.tibco.tibrv;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

class TibrvImplTPortJMS
	implements TibrvImplTPort, TibrvImplConst, ExceptionListener
{
	boolean					_valid				= false;
	boolean     emulateReconnect		= false;
	String                  currentServer  			= null;
	Connection				_connection			= null;
	Session					_send_session		= null;
	Session					_recv_session		= null;
	Session                 _durable_session    = null;
	MessageProducer			_producer			= null;
	HashMap					_map				= new HashMap();
	TibrvTransport			_parent				= null;
	Object					_lock				= new Object();
	String					_durablePrefix		= null;
	
	// The inbox temporary topics are reference-counted: any listener created
	// with a subject that matches a known inbox retains it, and destroying such
	// a listener releases it. When the reference count drops to zero, the
	// temporary topic is deleted. See setInboxGarbageCollection().
	Map<String, TempTopicRef> _tempTopics		= new java.util.HashMap<String,TempTopicRef>();
	boolean					_garbageCollectInboxes = true;
	
	
	// Options are cached for recovery
	String		serverUrl		= null;
	String		clientId		= null;
	String		userName		= null;
	String		password		= null;
	Map			sslParams		= new HashMap();

	
	static Object getIdObject(Long id)
	{
		// Ids below Integer.MAX_VALUE are returned as Integer, larger ones stay Long, so callers
		// must not assume a single boxed type.
		if (id < Integer.MAX_VALUE)
			return new Integer((int)id.longValue());
		else
			return id;
	}
	
	
	static Long getIdField(TibrvMsg msg, String field)
	{
		try
		{
			Number n = (Number)msg.get(field);
			if (n == null)
				return null;
			if (n instanceof Long)
				return (Long)n;
			// Non-Long numbers are narrowed through intValue(), so a Double 3.7 becomes 3.
			return new Long(n.intValue());
		}
		catch (TibrvException e)
		{
			return null;	// field not found
		}
	}
	
    /*
     ** Notifies the client when the JMS connection fails: currentServer
     ** is set to null and the registered error callback, if any, is called.
     */
     public void onException(JMSException e) {
       // Cleared first so getCurrentConnectedServer() reports no server even when no callback is
       // set.
       currentServer = null;
       TibrvErrorCallback errorCallback = Tibrv.getErrorCallback();
       if (errorCallback != null) {
         errorCallback.onError(
           _parent, 
           907, 
           e.getMessage(), 
           e.getLinkedException());
       }
     }

	public void create()
		throws TibrvException
	{
		create(null, null);
	}
	
	public synchronized void create(TibrvTransport transport, Object[] options)
		throws TibrvException
	{
		Vector servers=null;
	    String tmps=null;
        int firstCommaIdx=-1, commaIdx;

		
		if (transport != null)
			_parent = transport;
		
		if (options != null)
		{
			this.serverUrl	= (options[0] == null) ? null : new String((String)options[0]);
			this.clientId	= (options[1] == null) ? null : new String((String)options[1]);
			this.userName	= (options[2] == null) ? null : new String((String)options[2]);
			this.password	= (options[3] == null) ? null : new String((String)options[3]);
			if (options[4] != null)
				this.sslParams.putAll((Map)options[4]);
		}
		
		if (serverUrl != null) {
          // Kept as a separate copy because the parsing below shortens tmps while serverUrl still
          // holds the full list for the error text.
          tmps = new String(serverUrl);	// save the original
          firstCommaIdx = serverUrl.indexOf(',');
        }
		
		/* 
       ** if server reconnect is emulated and a list of servers is given,
       ** try each server in turn until a connection succeeds.
       */
       if((emulateReconnect == true) && (firstCommaIdx >= 0)) {
         // convert the list of JMS servers to a vector as this structure will 
         // be useful in the case we need to failover and try again
         servers = new java.util.Vector();
         commaIdx = firstCommaIdx;
         // Splits on every comma, so "a,b,c" yields "a" and "b" here and "c" after the loop; an
         // empty entry between two commas is kept as an empty string.
         while(commaIdx>=0) {
           servers.addElement(tmps.substring(0,commaIdx));
           tmps=tmps.substring(commaIdx+1);
           commaIdx=tmps.indexOf(',');
         }
         // add in the last server name to the list
         servers.addElement(tmps);
         // now attempt to connect to the servers
         int index = 0;
         for(index=0;index<servers.size();index++) {
           ConnectionFactory myFactory =
           new TibjmsConnectionFactory(
             (String)servers.elementAt(index),
             this.clientId,
             this.sslParams
           );
           // okay so now try to connect to the server
           try {
             _connection = myFactory.createConnection(this.userName,
               this.password
             );
             // here we note which server we are actually talking to
             currentServer = new String((String)servers.elementAt(index));
		   }
           // if we are unable to bind to the server then we indicate that
           // we are no longer connected to the server
           catch (JMSException e) {
             currentServer = null;
             // if the last server in the list failed as well then
             // we need to inform the caller that no servers will connect.
             if(index == (servers.size()-1)) {
		       throw _toRvException(
		         "Failed to connect to any of the available servers: "+
			      this.serverUrl,
			      e);
		     }
		     // continue to try to connect to the next server in the list
		     continue;
		   }
		   // successful
		   break;
		 }
		 // the connected server becomes the first server in the server list so
		 // that the server names rotate each time we reconnect.
		 index = index%servers.size();
		 // create a new server list 
		 serverUrl = (String)servers.elementAt(index);
		 int serverListSize = servers.size();
		 
		 // create a new server list with the next server as the first in the list
		 for(int i=index+1;i<=serverListSize+index-1;i++) {
		   serverUrl = serverUrl.concat(",");
		   serverUrl += (String)servers.elementAt(i%servers.size());
		 }
		}
	    // if a single server is in use then do the normal Tibjms connect
	    else {
		  ConnectionFactory myFactory =
		    new TibjmsConnectionFactory(this.serverUrl, this.clientId, this.sslParams);
	             
		  try {
		    _connection = myFactory.createConnection(this.userName, this.password);
		    // here we note which server we are actually talking to
		    if(serverUrl!=null)
		      currentServer = new String(serverUrl);
		    else
		      currentServer = "tcp://localhost:7222";
		  }
		  catch (JMSException e) {
	        currentServer = null;
			throw _toRvException("Exception creating JMS connection", e);
		  }
		} // end of ELSE for single server connect only
		
		try
		{
			// Registers this object so connection failures reach onException() and the error
			// callback.
			_connection.setExceptionListener(this);
			_send_session = _connection.createSession(false, 22);
			_recv_session = _connection.createSession(false, 22);
			_producer = _send_session.createProducer(null);
			// Sends are non-persistent and carry no message ID or timestamp until
			// setPersistentDelivery(true) changes the mode.
			_producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			_producer.setDisableMessageID(true);
			_producer.setDisableMessageTimestamp(true);
			// Delivery to consumers only starts after start(), so listeners made before this point
			// would receive nothing.
			_connection.start();
		}
		catch (JMSException e)
		{
			// Closing the connection releases any sessions and producer already made, so a
			// half-built transport is not left open; all fields are then reset so checkValid()
			// keeps failing.
			if (_connection != null) {
				try {
					_connection.close();
				} catch (Exception ignoreEx) {}
		    }
			_connection = null;
			_send_session = null;
			_recv_session = null;
			_producer = null;
			throw _toRvException("Exception initializing JMS environment", e);
		}

		// mark the transport as valid
		_valid = true;
	}
	
	/* 
    ** turns on reconnect emulation by the Tib/RV interface to the
    ** JMS environment.  When this option is set to true then the
    ** create method checks for comma separated server lists and tries
    ** each server in turn.
    */
    public void setEmulateReconnect(boolean theVal) {
      emulateReconnect = theVal;
      return;
    }

	public void recoverConnection() throws TibrvException
	{
		// reset all JMS state, then re-create all listeners
		create();
		// Cleared so createListener() builds a new durable session on the new connection instead
		// of reusing the dead one.
		_durable_session = null;
		Object[] ka = _map.keySet().toArray();
		for (int i = 0; i < ka.length; i++)
		{
			TibrvListener listener = (TibrvListener)ka[i];
			MessageConsumer consumer = (MessageConsumer)_map.get(listener);
			try
			{
				consumer.close();
			}
			catch (JMSException e)
			{
				// ignore
			}
			// createListener() puts the new consumer into _map under the same key, replacing the
			// old one; the key array was copied first so the map can change while looping.
			createListener(listener);
		}

		// reset inboxes - the application is responsible for recreation
		// but they can be listeners with subjects that are inboxes
		synchronized (_tempTopics)
		{
			// Temporary topics die with the old connection, so their reference counts no longer
			// mean anything.
			_tempTopics.clear();
		}
	}
    
    public String getCurrentConnectedServer()
    {
        return currentServer;
    }  
							  
	public void setPersistentDelivery(boolean deliveryPersistent)
	{
		try
		{
			if (_producer != null)
				_producer.setDeliveryMode(deliveryPersistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
		}
		catch (JMSException e)
		{
			// ignore
		}
	}
	
	public boolean isPersistentDelivery()
	{
		try
		{
			return (_producer == null) ? false : (_producer.getDeliveryMode() == DeliveryMode.PERSISTENT);
		}
		catch (JMSException e)
		{
			return false;
		}
	}
    public String getServerUrls() {
    	return ((TibjmsConnection)_connection).getUrls();
    }
	
	public boolean isValid()
	{
		return _valid;
	}
	
	public boolean isRva()
	{
		return false;
	}
	
	public void setDescription(String description)
		throws TibrvException
	{
	}
	
	public void requestReliability(double requestWaitTime)
		throws TibrvException
	{
	}

	public void destroy()
	{
		// The _valid check under the lock makes a second destroy() do nothing, so the connection
		// is closed once.
		synchronized (this)
		{
			if (_valid)
			{
				_valid = false;
				_cleanup(false);
			}
		}
	}
	
	private void _cleanup(boolean checkAuto)
	{
		try
		{
			// _connection must be non-null here; destroy() only calls this while _valid, which
			// create() sets only after a connection exists.
			_connection.close();
		}
		catch (JMSException e)
		{
			// ignore
		}
		_connection = null;
		_send_session = null;
		_recv_session = null;
		_durable_session = null;
		_producer = null;
	}
	
	private class JmsToRvMessageListener
		implements MessageListener
	{
		TibrvListener	listener		= null;
		String			durable_name	= null;
		
		JmsToRvMessageListener(TibrvListener listener, String durable_name)
		{
			this.listener = listener;
			this.durable_name = durable_name;
		}
		
		public void onMessage(Message m)
		{
			try
			{
				TibrvMsg msg = _convertJMSToRv(m);
				Destination sendDestination = m.getJMSDestination();
				Destination replyDestination = m.getJMSReplyTo();
				// Assumes every destination is a Topic; a queue destination would cause a
				// ClassCastException in the callback.
				String sendSubjectName = ((Topic)sendDestination).getTopicName();
				String replySubjectName = null;
				if (replyDestination != null)
					replySubjectName = ((Topic)replyDestination).getTopicName();
				try
				{
					msg.setSendSubject(sendSubjectName);
					msg.setReplySubject(replySubjectName);
				}
				catch (TibrvException e)
				{
					// this should never happen
					System.err.println("Unexpected exception in the message callback setting rv subjects:");
					e.printStackTrace();
					// The message is dropped rather than delivered without subjects.
					return;
				}
				listener.fire(msg, false);
			}
			catch (JMSException e)
			{
				// this should never happen
				System.err.println("Unexpected exception in the message callback!");
				e.printStackTrace();
			}
		}
	}
	
	private TibrvMsg _convertJMSToRv(Message m)
		throws JMSException
	{
		TibrvMsg msg = new TibrvMsg();
		try
		{
			// Only text and map messages produce fields; the other kinds yield an empty TibrvMsg
			// that is still delivered.
			if (m instanceof TextMessage)
			{
				msg.add("JMSText", ((TextMessage)m).getText());
			}
			else if (m instanceof StreamMessage)
			{
				System.err.println("Not supported: ignoring inbound JMS StreamMessage");
			}
			else if (m instanceof BytesMessage)
			{
				System.err.println("Not supported: ignoring inbound JMS BytesMessage");
			}
			else if (m instanceof ObjectMessage)
			{
				System.err.println("Not supported: ignoring inbound JMS ObjectMessage");
			}
			else if (m instanceof MapMessage)
			{
				Enumeration e = ((MapMessage)m).getMapNames();
				while (e.hasMoreElements())
				{
					String name = (String)e.nextElement();
					Object value = ((MapMessage)m).getObject(name);
					// Nested map messages become nested TibrvMsg fields, the reverse of the type 1
					// case in _convertRvToJMS().
					if (value instanceof MapMessage)
						msg.add(name, _convertJMSToRv((MapMessage)value));
					else
						msg.add(name, value);
				}
			}
		}
		catch (TibrvException e)
		{
			System.err.println("Unexpected exception in the message callback!");
			e.printStackTrace();
			JMSException je = new JMSException("Exception building RV message from JMS message");
			je.setLinkedException(e);
			throw je;
		}
		
		return msg;
	}

	private void _convertRvToJMS(TibrvMsg msg, MapMessage m)
		throws TibrvException
	{
		int num_fields = msg.getNumFields();
		for (int i = 0; i < num_fields; i++)
		{
			TibrvMsgField field = msg.getFieldByIndex(i);
			MapMessage mm = null;
			try
			{
				switch (field.type)
				{
					case 1:
						mm = _send_session.createMapMessage();
						// Nested maps get the same property as the top-level message in send().
						mm.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);
						_convertRvToJMS((TibrvMsg)field.data, mm);
						m.setObject(field.name, mm);
						break;
					case 9:
						boolean _tibrv_boolean = ((Boolean)field.data).booleanValue();
						m.setBoolean(field.name, _tibrv_boolean);
						break;
					case 14:
						byte _tibrv_i8 = ((Number)field.data).byteValue();
						m.setByte(field.name, _tibrv_i8);
						break;
					case 15:
						short _tibrv_u8 = ((Number)field.data).shortValue();
						// Unsigned 8-bit values are widened to short and masked, so a stored byte
						// of -1 arrives as 255.
						m.setShort(field.name, (short)(_tibrv_u8 & 0xff));
						break;
					case 17:
						int _tibrv_u16 = ((Number)field.data).intValue();
						// Unsigned 16-bit values go out as int so 65535 does not turn into -1.
						m.setInt(field.name, _tibrv_u16 & 0x000000000000ffff);
						break;
					case 16:
						short _tibrv_i16 = ((Number)field.data).shortValue();
						m.setShort(field.name, _tibrv_i16);
						break;
					case 19:
						long _tibrv_u32 = ((Number)field.data).longValue();
						// Unsigned 32-bit values go out as long; a value read as -1 becomes
						// 4294967295.
						m.setLong(field.name, (_tibrv_u32 & 0x00000000ffffffffL));
						break;
					case 18:
						int _tibrv_i32 = ((Number)field.data).intValue();
						m.setInt(field.name, _tibrv_i32);
						break;
					case 20:
					case 21:
						long _tibrv_i64 = ((Number)field.data).longValue();
						m.setLong(field.name, _tibrv_i64);
						break;
					case 24:
						float _tibrv_f32 = ((Number)field.data).floatValue();
						m.setFloat(field.name, _tibrv_f32);
						break;
					case 25:
						double _tibrv_f64 = ((Number)field.data).doubleValue();
						m.setDouble(field.name, _tibrv_f64);
						break;
					case 8:
						String _tibrv_str = (String)field.data;
						m.setString(field.name, _tibrv_str);
						break;
					case 7:
						byte _tibrv_a[] = (byte[])field.data;
						m.setBytes(field.name, _tibrv_a);
						break;
					case 47:
						byte _tibrv_xml_a[] = ((TibrvXml)field.data).getBytes();
						m.setBytes(field.name, _tibrv_xml_a);
						break;
					case 36:
					case 38:
					case 40:
					case 44:
					case 45:
						String _tibrv_object_name = field.name;
						m.setObject(_tibrv_object_name, field.data);
						break;
					default:
						// Any other field type stops the whole conversion, so send() sends nothing
						// for that message.
						throw new TibrvException("Exception building JMS message from RV, unhandled type "+field.type);
				}
			}
			catch (JMSException e)
			{
				throw new TibrvException("Exception building JMS message from RV message", 42, e);
			}
			// mm only lives for one field, so the nested map is never reused by the next one.
			mm = null;
		}
	}

	public void send(TibrvMsg msg)
		throws TibrvException
	{
		String sendSubjectName = msg.getSendSubject();
		String replySubjectName = msg.getReplySubject();
		if (sendSubjectName == null)
			throw new TibrvException("Send subject not set in message", 20);
		try
		{
			MapMessage m = _send_session.createMapMessage();
			Topic sendSubject = _send_session.createTopic(sendSubjectName);
			m.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);
			if (replySubjectName != null)
				m.setJMSReplyTo(_send_session.createTopic(replySubjectName));
			_convertRvToJMS(msg, m);
			// The single producer is shared by all callers, so sends are serialized on this
			// object.
			synchronized (this)
			{
				_producer.send(sendSubject, m);
			}
		}
		catch (JMSException e)
		{
			throw _toRvException("Exception sending message", e);
		}
	}
	
	public TibrvMsg sendRequest(TibrvMsg msg, double timeoutSeconds)
		throws TibrvException
	{
		TemporaryTopic reply_subject = null;
		MessageConsumer consumer = null;
		Message response = null;
		TibrvMsg retval = null;
		String tempTopicName = null;

		// create a dedicated session and a reply handler, open a consumer
		Session session = null;
		try
		{
			// A private session keeps the blocking receive apart from the shared receive session
			// used by listeners.
			session = _connection.createSession(false, 22);
			reply_subject = session.createTemporaryTopic();
			tempTopicName = reply_subject.getTopicName();
			consumer = session.createConsumer(reply_subject);
		}
		catch (JMSException e)
		{
			if (session != null) {
				try {
					session.close();
				} catch (JMSException ignoreEx) {}
			}
			if (reply_subject != null) {
				try {
					reply_subject.delete();
				} catch (JMSException ignoreEx) {}
			}
			throw _toRvException("Exception creating JMS request objects", e);
		}

		// finally send the message with the reply subject, consume the answer
		msg.setReplySubject(tempTopicName);
		// If send() throws here, the session and temporary topic made above are not released.
		send(msg);
		try
		{
			// A timeout of 2.5 seconds waits 2500 ms; if it expires, response is null and null is
			// returned. A timeout of 0 waits with no limit under JMS receive rules.
			response = consumer.receive((long)(timeoutSeconds * 1000.0));
		}
		catch (JMSException e)
		{
			if (session != null) {
				try {
					session.close();
				} catch (JMSException ignoreEx) {}
			}
			if (reply_subject != null) {
				try {
					reply_subject.delete();
				} catch (JMSException ignoreEx) {}
			}
			throw _toRvException("Exception while waiting for response", e);
		}

		// cleanup
		try
		{
			session.close();
		}
		catch (JMSException e)
		{
			// ignore
		}
		try
		{
			consumer.close();
		}
		catch (JMSException e)
		{
			// ignore
		}
		try
		{
			reply_subject.delete();
		}
		catch (JMSException e)
		{
			// ignore
		}
		
		// return the result back to the caller
		try
		{
			if (response != null)
			{
				retval = _convertJMSToRv(response);
			}
			return retval;
		}
		catch (JMSException e)
		{
			throw _toRvException("Exception converting response message", e);
		}
	}

	public void sendReply(TibrvMsg msg, TibrvMsg request_msg)
		throws TibrvException
	{
		String replySubjectName = request_msg.getReplySubject();
		if (replySubjectName == null)
			throw new TibrvException("Reply subject not set", 20);
		msg.setSendSubject(replySubjectName);
		send(msg);
	}
	
	/* Wrapper for the reference count of a temporary topic */
	private class TempTopicRef
	{
		private TemporaryTopic	_tmp		= null;
		private int				_refs		= 0;
		
		TempTopicRef(TemporaryTopic topic)
		{
			_tmp = topic;
			// With collection off, the inbox holds one reference of its own, so listeners coming
			// and going cannot delete it before destroyInbox().
			if (!_garbageCollectInboxes)
				_refs = 1; // do not delete the inbox until destroyed explicitly
		}
		
		void retain()
		{
			_refs++;
		}
		
		boolean release()
		{
			// Deletes at zero or below, so a surplus release also deletes the topic; callers
			// remove the entry when true is returned.
			if (--_refs <= 0)
			{
				try
				{
					_tmp.delete();
				}
				catch (JMSException e)
				{
					// ignore
				}
				return true;
			}
			else
				return false;
		}
	}
	
	public String createInbox()
		throws TibrvException
	{
		String inbox = null;
		TemporaryTopic reply_subject = null;
		try
		{
			reply_subject = _recv_session.createTemporaryTopic();
			
			// record the temporary topic so listeners on it can be reference-counted
			synchronized (_tempTopics)
			{
				TempTopicRef tempRef = new TempTopicRef(reply_subject);
				// Registered before the name is handed out so a listener on the inbox always finds
				// a count to retain.
				_tempTopics.put(reply_subject.getTopicName(), tempRef);
			}
			inbox = reply_subject.getTopicName();
		}
		catch (JMSException e)
		{
			throw _toRvException("Exception creating temporary JMS topic", e);
		}
		return inbox;
	}
	
	public void destroyInbox(String inbox)
		throws TibrvException
	{
		// Only names with the temporary topic prefix are accepted as inboxes.
		if (!inbox.startsWith("$TMP$")) {
			throw new TibrvException("Cannot destroy non-inbox subject", 27);
		}
		synchronized (_tempTopics)
		{
			// In collection mode an inbox has no reference of its own to drop, so explicit
			// destruction is refused.
			if (_garbageCollectInboxes)
				throw new TibrvException("Cannot destroy inbox without setInboxGarbageCollection(false)", 27);
			TempTopicRef tempTopic = _tempTopics.get(inbox);
			if (tempTopic != null)
				if (tempTopic.release()) /* delete if refcount is zero */
					_tempTopics.remove(inbox);
		}
	}
	
	/**
	 * Sets whether inbox temporary topics are deleted automatically once the
	 * last listener on them is destroyed. When set to false an inbox starts
	 * with one reference of its own and is only deleted after destroyInbox()
	 * has been called and its listeners are gone.
	 * 
	 * The mode cannot be changed while inboxes exist. By default the garbage
	 * collection is turned ON.
	 */
	public void setInboxGarbageCollection(boolean enable)
		throws TibrvException
	{
		synchronized (_tempTopics)
		{
			// Existing entries were counted under the old mode, so switching now would unbalance
			// their counts.
			if (_tempTopics.size() > 0)
				throw new TibrvException("Cannot change inbox garbage collection mode while inboxes exist", 27);
			_garbageCollectInboxes = enable;
		}
	}


	
	public void createListener(com.tibco.tibrv.TibrvListener listener)
		throws TibrvException
	{
		synchronized (this)
		{
			checkValid();
		}
		
		String subject = listener.getSubject();
		
		// this is a temporary topic: refcounted inbox
		if (subject.startsWith("$TMP$")) {
			synchronized (_tempTopics) {
				TempTopicRef tempRef = _tempTopics.get(subject);
				if (tempRef != null) {
					tempRef.retain();
				}
			}
		}

		try
		{
			MessageConsumer consumer = null;
			Topic send_subject = null;
			String durable_name = null;
			synchronized (_lock)
			{
				// The prefix is read under _lock together with the lazy session creation so only
				// one durable session is made.
				if (_durablePrefix != null)
				{
					if (_durable_session == null) {
						_durable_session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					}
					// The durable name is "prefix:subject", the same form unsubscribe() rebuilds
					// from its two arguments.
					durable_name = _durablePrefix + ":" + subject;
				}
			}

			if (durable_name != null)
			{
				send_subject = _durable_session.createTopic(subject);
				consumer = _durable_session.createDurableSubscriber(send_subject, durable_name);
			}
			else
			{
				send_subject = _recv_session.createTopic(subject);
				consumer = _recv_session.createConsumer(send_subject);
			}
			consumer.setMessageListener(new JmsToRvMessageListener(listener, durable_name));
			// The listener object is the key, so creating it twice replaces and loses the earlier
			// consumer.
			_map.put(listener, consumer);
		}
		catch (JMSException e)
		{
			throw _toRvException("Exception creating listener", e);
		}
	}
	
	public void destroyListener(com.tibco.tibrv.TibrvListener listener, int flag)
	{
		String subject = listener.getSubject();
		
		try
		{
			synchronized (this)
			{
				checkValid();

				// close the consumer registered for this listener
				MessageConsumer consumer = (MessageConsumer)_map.get(listener);
				_map.remove(listener);
				try
				{
					consumer.close();
				}
				catch (JMSException e)
				{
					// ignore
				}
			}
		}
		catch (TibrvException e)
		{
			// ignore
		}
		
		// this is a temporary topic: refcounted inbox
		if (subject.startsWith("$TMP$")) {
			synchronized (_tempTopics) {
				TempTopicRef tempRef = _tempTopics.get(subject);
				if (tempRef != null) {
					if (tempRef.release()) {		 // delete if refcount is zero
						_tempTopics.remove(subject); // remove from map
					}
				}
			}
		}
	}
	
	/**
	 * Changes the behavior of createListener() to create a durable subscriber
	 * named after the prefix and the listener subject ("prefix:subject").
	 * A null prefix turns the durable mode off again.
	 * @param durablePrefix null or a non-empty prefix for durable names
	 * @throws TibrvException if the transport is not valid
	 */
	public void setDurableListenerMode(String durablePrefix)
		throws TibrvException
	{
		if ((durablePrefix != null) && (durablePrefix.length() == 0))
			throw new IllegalArgumentException("must be null or non-empty string");
			
		synchronized (this)
		{
			checkValid();
		}
		
		// The prefix only affects listeners created later; existing subscriptions keep their kind.
		_durablePrefix = durablePrefix;
	}
	
	public String getDurableListenerMode()
	{
		return _durablePrefix;
	}

	
	public void unsubscribe(String prefix, String name)
		throws TibrvException
	{
		if ((prefix == null) || (prefix.length() == 0) ||
			(name == null) || (name.length() == 0))
			throw new IllegalArgumentException("null or empty name");
		
		synchronized (this)
		{
			checkValid();
		}
		
		Session session = _durable_session;
		// Durable names can only be removed through the durable session, which exists only after a
		// durable listener was created on this connection.
		if (session == null)
			throw new TibrvException("durable subscriber not found");
		try
		{
			session.unsubscribe(prefix + ":" + name);
		}
		catch (JMSException e)
		{
			throw _toRvException("Exception unsubscribing listener", e);
		}
	}
	
	
	void onDisconnected(Exception e)
	{
	}

	private void checkValid()
		throws TibrvException
	{
		if ((!_valid) || (_connection == null))
			throw new TibrvException(907);
	}
	
	// maps a JMS exception into an Rv exception; security failures get their
	// own error code, everything else is reported as a transport error
	private TibrvException _toRvException(String msg, JMSException e)
	{
		int code = 900;
		// Security failures map to code 27; all others, invalid client id included, use 900.
		if (e instanceof JMSSecurityException)
			code = 27;
		else if (e instanceof InvalidClientIDException)
		{
			// keeps the transport error code
		}
		return new TibrvException(msg+": "+e.getMessage(), code, e);
	}
}
