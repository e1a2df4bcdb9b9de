package com.tibco.tibjms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * Class implementing ConnectionMetaData interface.
 */
class TibjmsConnectionMetaData extends Object implements ConnectionMetaData {

        private TibjmsConnection _conn = null;
        /**
         * One static list shared by every instance; only these two names are reported by
         * getJMSXPropertyNames.
         */
        private static Vector _tibjmsProps = null;
        
        static {
                _tibjmsProps = new Vector();
                _tibjmsProps.addElement("JMSXGroupID");
                _tibjmsProps.addElement("JMSXGroupSeq");
        }

    TibjmsConnectionMetaData(TibjmsConnection conn) {
        _conn = conn;
    }

    /**
     * Get the JMS API version.
     *
     * @return The JMS API version.
     *
     */
    public String getJMSVersion() throws JMSException {
        return "1.1";
    }

    /**
     * Get the JMS major version number.
     *
     * @return The JMS API major version number.
     *
     */
    public int getJMSMajorVersion() throws JMSException {
        return 1;
    }

    /**
     * Get the JMS minor version number.
     *
     * @return The JMS API minor version number.
     *
     */
    public int getJMSMinorVersion() throws JMSException {
        return 1;
    }

    /**
     * Get the JMS provider name.
     *
     * @return JMS provider name.
     *
     */
    public String getJMSProviderName() throws JMSException {
        return "Example Vendor Inc.";
    }

    /**
     * Get the provider version.
     *
     * @return Provider version.
     *
     */
    public String getProviderVersion() throws JMSException {
        String tcpCore = "";
        // The "eta" test on the literal is false, so this yields e.g. "Server=[<server version>]
        // Client=[4.1.0 V3]".
        tcpCore += "Server=[" + _conn._server_version + "]" +
            " Client=[";
        if ("4.1.0".indexOf("eta") >= 0)
            tcpCore += "4.1.0";
        else
            tcpCore += "4.1.0 V3";
        tcpCore += "]";
        return tcpCore;
    }

    /**
     * Get the provider major version number.
     *
     * @return Provider major version number.
     *
     */
    public int getProviderMajorVersion() throws JMSException {
        // Uses the server-reported version once the connection has a positive major; otherwise the
        // client's built-in 4.1.
        if (_conn._server_version_major > 0)
            return _conn._server_version_major;

        return 4;
    }

    /**
     * Get the provider minor version number.
     *
     * @return Provider minor version number.
     *
     */
    public int getProviderMinorVersion() throws JMSException {
        // Tests the major, not the minor, so a server minor of 0 is returned as 0.
        if (_conn._server_version_major > 0)
            return _conn._server_version_minor;

        return 1;
    }

    /**
     * Get the provider-specific JMS message property names.
     */
    public Enumeration getJMSXPropertyNames() throws JMSException {
                return _tibjmsProps.elements();
    }

}
