/*
 * Reports JMS and provider metadata for one connection. The JMS version is fixed at 2.0, and the
 * JMSX property list is fixed. The provider version is built from the server version stored on the
 * connection, with fixed client values used when no server major version is known.
 */
package com.tibco.tibjms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

class TibjmsConnectionMetaData implements ConnectionMetaData  {

    private TibjmsConnection _conn = null;
    /**
     * This list is filled once in the static block and shared by every instance; each call returns
     * a new enumeration over it.
     */
    private static Vector _tibjmsProps = null;

    static {
	_tibjmsProps = new Vector();
        _tibjmsProps.addElement("JMSXGroupID");
        _tibjmsProps.addElement("JMSXGroupSeq");
        _tibjmsProps.addElement("JMSXDeliveryCount");
    }

    TibjmsConnectionMetaData(TibjmsConnection conn) {
	_conn = conn;
	return;
    }

    public String getJMSVersion() throws JMSException {
	return "2.0";
    }

    public int getJMSMajorVersion() throws JMSException {
	return 2;
    }

    public int getJMSMinorVersion() throws JMSException {
	return 0;
    }

    public String getJMSProviderName() throws JMSException {
	return "TIBCO Software Inc.";
    }

    public String getProviderVersion() throws JMSException{
    	String result = "Server=[" + _conn._server_version;
    	result += "] Client=[";
    	if ("8.1.0".indexOf("eta") >= 0){
    		result += "8.1.0";
    	} else {
    		result += "8.1.0" + " V10";
    	}
    	result += "]";
    	return result;
    }

    public int getProviderMajorVersion() throws JMSException{
    	// A server major version of zero or below counts as unknown, so the fixed 8.1 pair is
    	// returned; the minor version is keyed on the major so both values come from the same
    	// source.
    	return _conn._server_version_major > 0 ? _conn._server_version_major : 8;
    }

    public int getProviderMinorVersion() throws JMSException{
    	return _conn._server_version_major > 0 ? _conn._server_version_minor : 1;
    }

    public Enumeration getJMSXPropertyNames() throws JMSException {
	return _tibjmsProps.elements();
    }

}
