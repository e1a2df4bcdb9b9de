package com.tibco.tibjms.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class TibjmsInitialContextFactory implements InitialContextFactory
{
  public TibjmsInitialContextFactory()
  {
  }

  /** Create a JNDI Initial Context with the passed environent information.
   *
   *	@param environment A Hashtable containing name/value pairs of
   *		environment settings.
   */
  public Context getInitialContext(Hashtable environment)
        throws NamingException
  {
    // The environment is cloned so that parsing it leaves the caller's table untouched.
    Hashtable localEnv = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
    String prefix = TibjmsNamingEnvUtil.parseInitialEnvironment(localEnv);

    // A non-empty prefix means a subcontext was named, which this provider rejects rather than
    // ignoring.
    if (prefix != null && prefix.length() > 0) {
      // Not implemented subcontexts
      throw new OperationNotSupportedException("Subcontexts not supported");
    }

    return new TibjmsContext("", localEnv);
  }
}
