/*
 * Represents a destination identified by one address string, plus an optional JNDI name kept only
 * in memory. Equality and hashing depend only on the address, so a destination with a null address
 * hashes to 0 and equals any other destination whose address is null. The address can be set once
 * after construction. buildXML turns it into a small administered-object XML document that names
 * the address under an element chosen by the caller.
 */
package com.tibco.tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.XMLConstants;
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

public class TibjmsDestination implements TibjmsXMLConst, Destination, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Null means unset: setAddress treats null as not yet set, and buildXML rejects both null and
     * the empty string.
     */
    protected String _address = null;
    /**
     * Transient, so a deserialized copy keeps the address but comes back with a null JNDI name.
     */
    private transient String _jndiName = null;

    public TibjmsDestination()
    {
    }

    public TibjmsDestination(String address)
    {
        _address = address;
    }

    public TibjmsDestination(String address, String jndiName)
    {
        _address = address;
        _jndiName = jndiName;
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the fields, so the clone shares the same address and JNDI name
        // strings; the cast cannot fail because the clone has this object's class.
        return (TibjmsDestination)super.clone();
    }

    public int hashCode()
    {
        // Consistent with equals, which also compares only the address, so equal destinations
        // always hash alike.
        return _address != null ? _address.hashCode() : 0;
    }

    public boolean equals(Object o)
    {
        if (o == null)
            return false;
	    // instanceof accepts any subclass, so destinations of two different subclasses that have
	    // the same address are equal.
	    if (!(o instanceof TibjmsDestination))
	        return false;
        TibjmsDestination dest = (TibjmsDestination) o;

        String address = getAddress();
        String destAddress = dest.getAddress();

        if (address == null && destAddress == null) {
            return true;
        }

        if (address == null || destAddress == null) {
            return false;
        }

        return (address.equals(destAddress));
    }

    public void setAddress(String address) throws JMSException
    {
        // Write-once, for example: after new TibjmsDestination(), setAddress("a") succeeds, but a
        // second setAddress("b") throws; setting null leaves the address settable later.
        if (_address != null) {
            throw new JMSException("Address already set");
        }

        _address = address;
    }

    public String getAddress()
    {
        return _address;
    }

    public String getJndiName()
    {
        return _jndiName;
    }

    public String toString()
    {
        return _address;
    }

    public String buildXML(final String destType) throws JMSException
    {

        if (_address == null || "".equals(_address)) {
            throw new JMSException("Empty destination.");
        }
        
        // Build the XML to return
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            // For destType "queue" and address "orders", the tree is an administered-object
            // element holding a queue element with name="orders"; a destType that is not a valid
            // XML name makes createElement throw an unchecked DOMException, which the catches
            // below do not handle.
            Element aoElem = document.createElement("administered-object");
            document.appendChild(aoElem);
            Element queueElem = document.createElement(destType);
            queueElem.setAttribute("name", _address);
            aoElem.appendChild(queueElem);
            
            TransformerFactory tf = TransformerFactory.newInstance();
            // Block any external DTDs or stylesheets 
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.tibco.com/dtd/administered-object.dtd");
            DOMSource domSource = new DOMSource(document);
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);
            return sw.toString();
        } catch (ParserConfigurationException pce) {
            // Configuration and transform failures are printed and fall through to return null
            // instead of throwing, so callers must check for null as well as catch JMSException.
            System.err.println(pce);
            pce.printStackTrace();
        } catch (TransformerConfigurationException tce) {
            System.err.println(tce);
            tce.printStackTrace();
        } catch (TransformerException te) {
            System.err.println(te);
            te.printStackTrace();
        }
        return null;      
    }
}
