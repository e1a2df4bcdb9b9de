package com.tibco.tibjms.appserver.jboss;

/**
 * This code provides a JBoss service mbean interface
 * example.
 */
public interface TibjmsServiceMBean 
{
    /**
     * Start the mbean.
     * @throws Exception if an error occurs.
     */
    void start() throws Exception;

    /**
     * Stop the mbean.
     * @throws Exception if an error occurs.
     */
    void stop() throws Exception;
}
