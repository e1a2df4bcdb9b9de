/*
 * Extends the JMS Session interface with the session id, UTC offset, compression deflater and
 * whether compression is allowed, two ways to confirm a message, and tracing.
 */
package com.tibco.tibjms;

import java.util.zip.Deflater;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Extension to the JMS Session interface to support TIBCO specific
 * functionalities.
 */

public interface TibjmsSession extends Session 
{
    public long    	_getSessid();
    public long	 	_getUTCoffset();
    public Deflater 	_getDeflater();

    public void 	_confirmNonAuto(TibjmsMessage msg) throws JMSException;
    public void 	_confirm(TibjmsMessage msg) throws JMSException;
    public boolean 	_allowsCompression();
    public boolean	shouldTrace();
    public TibjmsxTracer getTracer();
}
