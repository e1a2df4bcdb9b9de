/*
 * Answers metadata queries for a connection: fixed JMS API version and provider name, plus a
 * provider version. When the server version is known, the version comes from the connection's
 * server fields; otherwise built-in client numbers are used. The JMSX property list is one static
 * Vector built at class load.
 */
package com.tibco.tibjms;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

import java.util.Enumeration;
import java.util.Vector;

class TibjmsConnectionMetaData implements ConnectionMetaData {
  private TibjmsConnection _conn = null;
  private static Vector _tibjmsProps = null;

  static {
    _tibjmsProps = new Vector();
    _tibjmsProps.addElement("JMSXGroupID");
    _tibjmsProps.addElement("JMSXGroupSeq");
    _tibjmsProps.addElement("JMSXDeliveryCount");
  }

  TibjmsConnectionMetaData(TibjmsConnection conn) {
    _conn = conn;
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

  public String getProviderVersion() throws JMSException {
    // Produces text of the form "Server=[<server version>] Client=[<client version>...]".
    String version = "Server=[" + _conn._server_version;
    version += "]";
    version += " Client=[";
    if ("10.3.0".indexOf("eta") >= 0) {
      version += "10.3.0";
    }
    else {
      version += "10.3.0";
      version += " V7";
    }
    version += "]";
    return version;
  }

  public int getProviderMajorVersion() throws JMSException {
    // Falls back when the major field is zero or less. The minor getter tests the major field too,
    // so both fall back together.
    if (_conn._server_version_major > 0)
      return _conn._server_version_major;
    else
      return 10;
  }

  public int getProviderMinorVersion() throws JMSException {
    if (_conn._server_version_major > 0)
      return _conn._server_version_minor;
    else
      return 3;
  }

  public Enumeration getJMSXPropertyNames() throws JMSException {
    // Returns a fresh Enumeration over the shared vector on each call.
    return _tibjmsProps.elements();
  }
}
