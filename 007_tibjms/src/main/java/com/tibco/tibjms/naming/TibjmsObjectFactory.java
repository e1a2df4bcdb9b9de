package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;
import com.tibco.tibjms.TibjmsXAConnectionFactory;
import com.tibco.tibjms.TibjmsXAQueueConnectionFactory;
import com.tibco.tibjms.TibjmsXATopicConnectionFactory;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class TibjmsObjectFactory implements ObjectFactory,
    TibjmsNamingConstants
{

  /** Create a generic object based on the ObjectFactory spec.
   *
   *		This object is passed as the obj parameter.
   *		The name parameter of the object is from the view
   *		of the nameCtx. The environment parameter includes
   *		additional environment setting for computing the
   *		name context.
   */
  public Object getObjectInstance(Object obj,
      Name name,
      Context nameCtx,
      Hashtable environment)
        throws Exception
  {
    // A copy keeps the caller's environment unchanged when it is given to a new context.
    Hashtable env = new Hashtable();
    if (environment != null)
      env.putAll(environment);

    // A null object with a name means a lookup; lookup failures give null rather than an
    // exception.
    if (obj == null)
    {
      // we're being called to try to do a name resolution
      if (name != null)
      {
        // Try to do a name lookup.
        if (nameCtx == null)
          nameCtx = new TibjmsContext("", env);
        try
        {
          return nameCtx.lookup(name);
        }
        catch (NamingException n)
        {
          return null;
        }
      }
      else
        return null;
    }

    if (obj instanceof TibjmsTopicName)
    {
      return new TibjmsFederatedTopic(((TibjmsTopicName)obj).getName(),
          ((TibjmsTopicName)obj).getJndiName(),
          env);
    }
    else if (obj instanceof TibjmsQueueName)
    {
      return new TibjmsFederatedQueue(((TibjmsQueueName)obj).getName(),
          ((TibjmsQueueName)obj).getJndiName(),
          env);
    }
    else if (obj instanceof TibjmsConnectionFactoryAttributes)
    {
      TibjmsConnectionFactoryAttributes a =
          (TibjmsConnectionFactoryAttributes) obj;
      Class factoryClass = a.getFactoryClass();
      String jndiName = a.getJndiName();
      String serverUrl = a.getServerUrl();
      String clientID = a.getClientID();
      Map properties = a.getProperties();
      if (factoryClass == TibjmsXATopicConnectionFactory.class)
      {
        /* create an XATopicConnectionFactory */
        return new TibjmsFederatedXATopicConnectionFactory(jndiName,
            serverUrl,
            clientID,
            properties,
            env);
      }
      if (factoryClass == TibjmsXAQueueConnectionFactory.class)
      {
        /* create an XAQueueConnectionFactory */
        return new TibjmsFederatedXAQueueConnectionFactory(jndiName,
            serverUrl,
            clientID,
            properties,
            env);
      }
      if (factoryClass == TibjmsXAConnectionFactory.class)
      {
        /* create an XAConnectionFactory */
        return new TibjmsFederatedXAConnectionFactory(jndiName,
            serverUrl,
            clientID,
            properties,
            env);
      }

      if (factoryClass == TibjmsTopicConnectionFactory.class)
      {
        /* create an TopicConnectionFactory */
        return new TibjmsFederatedTopicConnectionFactory(jndiName,
            serverUrl,
            clientID,
            properties,
            env);
      }
      if (factoryClass == TibjmsQueueConnectionFactory.class)
      {
        /* create an QueueConnectionFactory */
        return new TibjmsFederatedQueueConnectionFactory(jndiName,
            serverUrl,
            clientID,
            properties,
            env);
      }
      else if (factoryClass == TibjmsConnectionFactory.class)
      {
        /* create a generic ConnectionFactory */
        return new TibjmsFederatedConnectionFactory(jndiName,
            serverUrl,
            clientID,
            properties,
            env);
      }
    }
    else if (obj instanceof TibjmsContext)
    {
      // Contexts are returned as they are.
      return obj;
    }

    return null;        // Not a type we understand
                // or could bind.
  }
}
