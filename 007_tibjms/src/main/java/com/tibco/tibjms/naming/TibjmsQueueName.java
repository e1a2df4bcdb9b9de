package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsQueue;

/**
 * Queue found by a lookup: the server's name for the queue, with the name it was looked up under
 * as its JNDI name. TibjmsObjectFactory turns it into a TibjmsFederatedQueue; when no factory
 * does, the lookup returns it as it is and it is used as the queue.
 */
public class TibjmsQueueName extends TibjmsQueue
{
    private static final long serialVersionUID = 1L;

    public TibjmsQueueName(String queueName, String jndiName)
    {
        super(queueName, jndiName);
    }

    /**
     * Returns the server's queue name, which the TibjmsQueue constructor took as the address. It
     * is package private for the naming classes.
     */
    String getName() { return getAddress(); }

    /**
     * None: a reference would send the lookup to the factory that TibjmsQueue names, which knows only
     * that class; without one the lookup's object factories get this object itself.
     */
    public javax.naming.Reference getReference() { return null; }
}
