package com.tibco.tibjms.appserver.jboss;

/**
 * This code provides a JBoss service implementation class
 * example.
 */
public class TibjmsService implements TibjmsServiceMBean
{
    /**
     * Start and stop do nothing; this class only meets the MBean contract.
     */
    public TibjmsService() {
    }

    public void start() {
    }

    public void stop() {
    }
}
