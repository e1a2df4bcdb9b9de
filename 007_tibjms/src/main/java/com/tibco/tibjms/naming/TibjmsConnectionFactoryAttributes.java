/*
 * Holds one connection factory's class, JNDI name, server URL, client ID and properties map, set
 * only in the constructor and read back through getters.
 */
package com.tibco.tibjms.naming;

import java.util.Map;

/**
 * TibjmsConnectionFactoryAttributes - connection factory attributes.
 */

public class TibjmsConnectionFactoryAttributes
{
   private Class factoryClass = null;
   private String jndiName    = null;
   private String serverUrl   = null;
   private String clientID    = null;
   private Map properties     = null;

   public TibjmsConnectionFactoryAttributes(Class factoryClass,String jndiName,
           String serverUrl,String clientID, Map properties)
   {
      this.factoryClass = factoryClass;
      this.jndiName     = jndiName;
      this.serverUrl    = serverUrl;
      this.clientID     = clientID;
      this.properties   = properties;
   }

   /**
    * The getters are package-private, so only code in com.tibco.tibjms.naming can read these
    * values, and the map comes back as stored.
    */
   Class getFactoryClass() { return this.factoryClass; }
   String getJndiName()    { return this.jndiName;     }
   String getServerUrl()   { return this.serverUrl;    }
   String getClientID()    { return this.clientID;     }
   Map getProperties()     { return this.properties;   }
}
