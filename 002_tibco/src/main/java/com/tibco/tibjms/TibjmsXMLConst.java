/*
 * Holds the string names used when administered objects such as queues, topics and connection
 * factories are stored as LDAP entries or written as XML. The fields cover LDAP attribute and
 * class names, XML element names for general, security and SSL parameters, and a DTD location.
 */
package com.tibco.tibjms;

/**
 * Fields of an interface are implicitly public, static and final, so any implementing class can
 * use these names without qualification.
 */
public interface TibjmsXMLConst
  {
  /**
   * LDAP names for the object class attribute, its values, the common-name attribute and the
   * attribute that holds an entry's XML data.
   */
  static final String TIBJMS_LDAP_OBJCLASS = "objectclass";
  static final String TIBJMS_LDAP_TOP = "top";
  static final String TIBJMS_LDAP_CN = "cn";
  static final String TIBJMS_LDAP_ADMINOBJ = "tibemsAdministeredObject";
  static final String TIBJMS_LDAP_XMLDATA = "tibemsXMLData";

  /**
   * XML names for the administered-object root and the kinds of object it can describe.
   */
  static final String TIBJMS_XML_ADMINOBJ = "administered-object";
  static final String TIBJMS_XML_QUEUE = "queue";
  static final String TIBJMS_XML_TOPIC = "topic";
  static final String TIBJMS_XML_CONFACT = "connection-factory";
  static final String TIBJMS_XML_NAME = "name";
  static final String TIBJMS_XML_GENPARAMS = "general-parameters";
  static final String TIBJMS_XML_SECPARAMS = "security-parameters";
  /**
   * Names for the general-parameters section: server URL, client ID, destination type, XA and
   * connection retry settings.
   */
  static final String TIBJMS_XML_URL = "URL";
  static final String TIBJMS_XML_CLIENTID = "client-ID";
  static final String TIBJMS_XML_DESTTYPE = "destination-type";
  static final String TIBJMS_XML_XA = "XA";
  static final String TIBJMS_XML_GENERIC = "generic";
  static final String TIBJMS_XML_ENABLED = "enabled";
  static final String TIBJMS_XML_DISABLED = "disabled";
  static final String TIBJMS_XML_PARAMETER = "parameter";
  static final String TIBJMS_XML_USERNAME = "username";
  static final String TIBJMS_XML_VALUE = "value";
  static final String TIBJMS_XML_METRIC = "load-balance-metric";
  static final String TIBJMS_XML_CONNATTEMPTS = "connect-attempt-count";
  static final String TIBJMS_XML_CONNDELAY = "connect-attempt-delay";
  static final String TIBJMS_XML_RECONNATTEMPTS = "reconnect-attempt-count";
  static final String TIBJMS_XML_RECONNDELAY = "reconnect-attempt-delay";
  /**
   * Names for the SSL-parameters section: certificates, hostname checks, ciphers, renegotiation
   * limits and client identity.
   */
  static final String TIBJMS_XML_SSLPARAMS = "SSL-parameters";
  static final String TIBJMS_XML_VENDOR = "vendor";
  static final String TIBJMS_XML_CERTS = "certificates";
  static final String TIBJMS_XML_CERT = "certificate";
  /**
   * Holds a URL scheme prefix rather than an element name, unlike its neighbours.
   */
  static final String TIBJMS_XML_FILE = "file://";
  static final String TIBJMS_XML_B64DATA = "base64-data";
  static final String TIBJMS_XML_VERIFYHOST = "verify-host";
  static final String TIBJMS_XML_VERIFYHNAME = "verify-hostname";
  static final String TIBJMS_XML_EXPECTHNAME = "expected-hostname";
  static final String TIBJMS_XML_CIPHERS = "ciphers";
  static final String TIBJMS_XML_RENEGSIZE = "renegotiate-size";
  static final String TIBJMS_XML_RENEGIVL = "renegotiate-interval";
  static final String TIBJMS_XML_CIDENTITY = "client-identity";
  static final String TIBJMS_XML_AUTHORITIES = "authorities";
  static final String TIBJMS_XML_PKEY = "private-key";
  static final String TIBJMS_XML_ENCODING = "encoding";
  static final String TIBJMS_XML_PASSWORD = "password";
  static final String TIBJMS_XML_ISSUER = "issuer";
  static final String TIBJMS_XML_TRUSTED = "trusted";
  /**
   * Gives the location string of the DTD for administered-object XML documents.
   */
  static final String TIBJMS_XML_DTDURL = "http://www.tibco.com/dtd/ems/administered-object.dtd";
  }
