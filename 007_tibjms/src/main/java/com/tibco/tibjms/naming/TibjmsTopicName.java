package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsTopic;

/**
 * Topic found by a lookup: the server's name for the topic, with the name it was looked up under
 * as its JNDI name. TibjmsObjectFactory turns it into a TibjmsFederatedTopic; when no factory
 * does, the lookup returns it as it is and it is used as the topic.
 */
public class TibjmsTopicName extends TibjmsTopic
{
    private static final long serialVersionUID = 1L;

    public TibjmsTopicName(String topicName, String jndiName)
    {
        super(topicName, jndiName);
    }

    /**
     * Returns the server's topic name, which the TibjmsTopic constructor took as the address. It
     * is package private for the naming classes.
     */
    String getName() { return getAddress(); }

    /**
     * None: a reference would send the lookup to the factory that TibjmsTopic names, which knows only
     * that class; without one the lookup's object factories get this object itself.
     */
    public javax.naming.Reference getReference() { return null; }
}
