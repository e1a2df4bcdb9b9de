/*
 * Rebuilds an administered object from a directory entry by reading its cn and tibemsXMLData
 * attributes and passing the XML text to TibjmsSAXHandler.xmlToObject along with a shared handler.
 * Only the overload that receives Attributes can produce an object, and any exception thrown while
 * rebuilding is printed and turned into a null result.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsSAXHandler;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.ObjectFactory;

import org.xml.sax.helpers.DefaultHandler;

/*
 * Factory for creating Tibjms administered objects (factories, destinations)
 * from the stored directory attributes.
 */
public class TibjmsAdministeredDirObjectFactory implements ObjectFactory, DirObjectFactory {

	/**
	 * Static, so all instances share one handler, and each constructor call replaces it with a new
	 * TibjmsSAXHandler.
	 */
	private static DefaultHandler handler;

	public TibjmsAdministeredDirObjectFactory() {
		handler = new TibjmsSAXHandler();
	}

	// required by the ObjectFactory interface:
	public Object getObjectInstance(Object refObj, Name name, Context nameContext, Hashtable env)
			throws Exception {
		// Without attributes there is nothing to rebuild from, so this overload always yields
		// null.
		return null;
	}

	// required by the DirObjectFactory interface:
	public Object getObjectInstance(Object refObj, Name name, Context nameContext, Hashtable env, Attributes attrs)
			throws Exception {

		if (attrs == null)
			return null;

		try {

			Object objectToReturn = null;

			String cnAttrValue = null;

			Attribute cnAttr;
			// An entry with no cn attribute is not treated as an administered object, so null
			// comes back rather than an exception.
			if ((attrs == null) || ((cnAttr = attrs.get("cn")) == null))
				return null;

			Object o = cnAttr.get();
			cnAttrValue = (String) o;

			// reconstruct the object from XML-persisted data:

			Attribute xmlDataAttr;
			String xmlDataAttrValue = null;

			if ((xmlDataAttr = attrs.get("tibemsXMLData")) != null) {
				o = xmlDataAttr.get();
				xmlDataAttrValue = (String) o;
			}

			// This exception is caught by the outer catch below, so a missing XML attribute still
			// ends in a null result.
			if (xmlDataAttrValue == null)
				throw new Exception("No tibemsXMLData attribute found");

			// getBytes() encodes the XML text with the platform default charset.
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlDataAttrValue.getBytes());

			try {
				// The inner catch prints the error and rethrows it, so the outer catch prints it a
				// second time before null is returned.
				objectToReturn = TibjmsSAXHandler.xmlToObject(bais, handler);
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
				throw e;
			}

			return objectToReturn;

		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}

		// Reached only after an exception was caught above.
		return null;

	}

}
