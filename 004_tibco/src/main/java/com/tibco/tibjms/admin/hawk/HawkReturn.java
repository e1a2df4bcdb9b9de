/*
 * Builds the CompositeData result of one non-tabular microagent method. The constructor takes the
 * field list from the method's return descriptor. addValue type-checks a value and stores it in
 * the slot for the matching field name. returnValue insists every field is filled, builds the
 * result, and then nulls all state, so each builder is single-use.
 */
package com.tibco.tibjms.admin.hawk;

import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.TabularDataDescriptor;

/** @invisible
 */
public class HawkReturn {

	private HawkParser parser = null;
	private MethodDescriptor desc = null;
	private DataDescriptor[] data_desc = null;
	/**
	 * Parallel to data_desc: slot i holds the checked element for field i, or null until it is
	 * supplied.
	 */
	private DataElement[] values = null;

	public HawkReturn(HawkParser p, MethodDescriptor d) throws MicroAgentException {
		parser = p;
		desc = d;
		CompositeDataDescriptor ret_desc = (CompositeDataDescriptor)desc.getReturnDescriptor();
		// Tabular results must go through HawkTabReturn, so a tabular return descriptor is
		// rejected here.
		if ((Object)ret_desc instanceof TabularDataDescriptor) {
			throw new MicroAgentException("MicroAgent asked for non-tabular return in method " + desc.getName());
		}
		data_desc = ret_desc.getElementDescriptors();
		values = new DataElement[data_desc.length];
	}

	public HawkReturn addValue(String fieldname, Object val) throws MicroAgentException {
		for (int i = 0; i < data_desc.length; i++) {
			if (fieldname.equals(data_desc[i].getName())) {
				// Supplying the same field again overwrites the earlier value. Only the first
				// descriptor with a matching name is used.
				values[i] = safeValue(data_desc[i], val);
				return this;
			}
		}
		throw new MicroAgentException("Invalid field name " + fieldname + " added to return value in method " + desc.getName());
	}

	public HawkReturn addOneValue(Object val) throws MicroAgentException {
		// The shortcut applies only when the return has exactly one field, like compact's single
		// "completed" flag.
		if (data_desc.length != 1)
			throw new MicroAgentException("One value shortcut called for multivalue return in method " + desc.getName());
		return addValue(data_desc[0].getName(), val);
	}

	private DataElement safeValue(DataDescriptor c, Object val) throws MicroAgentException {
		try {
			if (val == null) {
				// Null is accepted only when the declared type can hold a String, such as
				// java.lang.String or java.lang.Object. In that case it is stored as "". For a
				// Boolean field, null is an error.
				if (parser.lookupClass(c.getType()).isAssignableFrom(String.class)) {
					val = "";
				}
				else {
					throw new MicroAgentException("Null value for field " + c.getName() + " of type " + c.getType() + " in method " + desc.getName());
				}
			}
			// The type name is resolved with Class.forName, so primitive names such as "boolean"
			// end in the bad-class error. A Boolean field accepts Boolean.TRUE but rejects an
			// Integer.
			if (!parser.lookupClass(c.getType()).isAssignableFrom(val.getClass()))
				throw new MicroAgentException("Cannot assign value of type " + val.getClass().toString() + " to field " + c.getName() + " of type " + c.getType() + " in method " + desc.getName());
		}
		catch (ClassNotFoundException e) {
			throw new MicroAgentException("Bad class " + c.getType() + " in description of field " + c.getName() + " in method " + desc.getName());
		}
		return new DataElement(c.getName(), val);
	}

	public CompositeData returnValue() throws MicroAgentException {
		for (int i = 0; i < data_desc.length; i++) {
			// Every field must have been supplied. The first empty slot in descriptor order is the
			// one named in the error.
			if (values[i] == null)
				throw new MicroAgentException("No value supplied for " + data_desc[i].getName() + " in method " + desc.getName());
		}

		CompositeData target = new CompositeData(values);

		parser = null;
		desc = null;
		data_desc = null;
		values = null;

		return target;

	}

	public HawkReturn addValue(String fieldname, int val) throws MicroAgentException
	{
		return addValue(fieldname, new Integer(val));
	}

	public HawkReturn addValue(String fieldname, long val) throws MicroAgentException
	{
		return addValue(fieldname, new Long(val));
	}

	public HawkReturn addValue(String fieldname, boolean val) throws MicroAgentException
	{
		return addValue(fieldname, new Boolean(val));
	}

	public HawkReturn addValue(String fieldname, double val) throws MicroAgentException
	{
		return addValue(fieldname, new Double(val));
	}

}
