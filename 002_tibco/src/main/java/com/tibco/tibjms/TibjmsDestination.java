/*
 * Represents a destination by an address string, plus an optional JNDI name that is not
 * serialized. The address is write-once: it can come from a constructor or from setAddress, and
 * toString returns it. buildXML renders the address as an administered-object XML document with a
 * DOCTYPE.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.io.StringWriter;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Admin directory entry for JMS destinations.
 *
 * @see TibjmsQueue
 * @see TibjmsTopic
 *
 */
public class TibjmsDestination
    implements TibjmsXMLConst, Destination, Serializable, Cloneable {

    /**
     * Null until set; after that setAddress refuses any change.
     */
    protected String _address = null;
    /**
     * Transient, so it is null after deserialization.
     */
    private transient String _jndiName = null;

    public TibjmsDestination() {
		super();
    }

    public TibjmsDestination(String address) {
		_address = address;
    }

    public TibjmsDestination(String address, String jndiName) {
        _address = address;
        _jndiName = jndiName;
    }

    public Object clone()
        throws CloneNotSupportedException {
		return (TibjmsDestination) super.clone();
    }

    public void setAddress(String address)
	throws JMSException {

	if (_address != null)
	    throw new JMSException("Address already set");

	_address = address;
    }

    public String getAddress() {
        return _address;
    }

    public String getJndiName() {
        return _jndiName;
    }

    /**
     * Returns null while no address has been set.
     */
    public String toString() {
		return _address;
    }

    /**
     * Returns a document whose root is administered-object with one child element named destType
     * that carries a name attribute. For example, "queue" and address "orders" give
     * <administered-object><queue name="orders"/></administered-object>. A null or empty address
     * throws, while XML setup or transform errors are printed and yield null.
     */
    public String buildXML(String destType)
        throws JMSException {

        if (_address == null ||
            "".equals(_address)) {
            throw new JMSException("Empty destination.");
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element e1 = doc.createElement("administered-object");
            doc.appendChild(e1);
            Element e2 = doc.createElement(destType);
            e2.setAttribute("name", _address);
            e1.appendChild(e2);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            // The output declares a DOCTYPE system identifier, so the text carries its DTD
            // reference.
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                "http://www.vendor.example/dtd/ems/administered-object.dtd");

            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            t.transform(source, result);
            return sw.toString();

        } catch (ParserConfigurationException e) {
            System.err.println(e);
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            System.err.println(e);
            e.printStackTrace();
        } catch (TransformerException e) {
            System.err.println(e);
            e.printStackTrace();
        }
        // Reached only after one of the caught XML exceptions.
        return null;
    }

}
