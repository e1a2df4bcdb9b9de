/*
 * Builds the TabularData result of a microagent method one row at a time. addValue type-checks a
 * value and places it in the current row by column name. addRow requires every cell of that row,
 * stores it and starts a fresh row. returnValue gathers the stored rows in insertion order with
 * the descriptor's index names and then clears all state. A row still being filled when
 * returnValue is called is not included.
 */
package com.tibco.tibjms.admin.hawk;

import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.TabularData;
import COM.TIBCO.hawk.talon.TabularDataDescriptor;

import com.tibco.tibjms.admin.StatData;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/** @invisible
 */
public class HawkTabReturn {

	private HawkParser parser = null;
	private MethodDescriptor desc = null;

	private TabularDataDescriptor tab_desc = null;
	private String[] column_names = null;
	private String[] column_types = null;

	/**
	 * The row currently being filled, indexed like column_names.
	 */
	private Object[] values = null;
	/**
	 * Completed rows in the order addRow stored them.
	 */
	private List rows = new LinkedList();

	public HawkTabReturn(HawkParser p, MethodDescriptor d) throws MicroAgentException {
		parser = p;
		desc = d;

		CompositeDataDescriptor ret_desc = (CompositeDataDescriptor)desc.getReturnDescriptor();

		// Non-tabular results must go through HawkReturn, so a non-tabular return descriptor is
		// rejected here.
		if (!((Object)ret_desc instanceof TabularDataDescriptor)) {
			throw new MicroAgentException("MicroAgent asked for tabular return in method " + desc.getName());
		}
		tab_desc = (TabularDataDescriptor)(Object)ret_desc;
		column_names = tab_desc.getColumnNames();
		column_types = tab_desc.getColumnTypes();
		values = new Object[column_names.length];
	}

	public HawkTabReturn addValue(String fieldname, Object val) throws MicroAgentException {
		for (int i = 0; i < column_names.length; i++) {
			if (fieldname.equals(column_names[i])) {
				values[i] = safeValue(i, val);
				return this;
			}
		}
		throw new MicroAgentException("Invalid field name " + fieldname + " added to return value in method " + desc.getName());
	}

	public HawkTabReturn addOneValue(Object val) throws MicroAgentException {
		if (column_names.length != 1)
			throw new MicroAgentException("One value shortcut called for multivalue return in method " + desc.getName());
		return addValue(column_names[0], val);
	}

	public HawkTabReturn addRow() throws MicroAgentException {
		for (int i = 0; i < column_names.length; i++) {
			if (values[i] == null)
				throw new MicroAgentException("No value supplied for " + column_names[i] + " in method " + desc.getName());
		}
		// The filled array itself is stored and a new one is allocated, so values set afterwards
		// cannot alter rows already added.
		rows.add(values);
		values = new Object[column_names.length];
		return this;
	}

	private Object safeValue(int column_number, Object val) throws MicroAgentException {
		try {
			if (val == null) {
				// As in the single-record builder, null becomes "" only for columns whose type can
				// hold a String; any other column type raises an error.
				if (parser.lookupClass(column_types[column_number]).isAssignableFrom(String.class)) {
					val = "";
				}
				else {
					throw new MicroAgentException("Null value for field " + column_names[column_number] + " of type " + column_types[column_number] + " in method " + desc.getName());
				}
			}
			if (!parser.lookupClass(column_types[column_number]).isAssignableFrom(val.getClass())) {
				throw new MicroAgentException("Cannot assign value of type " + val.getClass().toString() + " to field " + column_names[column_number] + " of type " + column_types[column_number] + " in method " + desc.getName());
			}
		}
		catch (ClassNotFoundException e) {
			throw new MicroAgentException("Bad class " + column_types[column_number] + " in description of field " + column_names[column_number] + " in method " + desc.getName());
		}
		return val;
	}

	public TabularData returnValue() throws MicroAgentException {

		TabularData target;

		// With no rows added, the result is a table with zero rows.
		Object[][] serial_rows = new Object[rows.size()][];
		ListIterator iter = rows.listIterator();
		while (iter.hasNext()) {
			// nextIndex is read before next advances, so it gives the position of the row being
			// returned, and serial_rows[k] gets the k-th added row.
			serial_rows[iter.nextIndex()] = (Object[])iter.next();
		}

		target = new TabularData(column_names, tab_desc.getIndexNames(), serial_rows);

		parser = null;
		desc = null;
		tab_desc = null;
		column_names = null;
		column_types = null;
		values = null;
		rows = null;

		return target;
	}

	public HawkTabReturn addValue(String fieldname, int val) throws MicroAgentException
	{
		return addValue(fieldname, new Integer(val));
	}

	public HawkTabReturn addValue(String fieldname, long val) throws MicroAgentException
	{
		return addValue(fieldname, new Long(val));
	}

	public HawkTabReturn addValue(String fieldname, boolean val) throws MicroAgentException
	{
		return addValue(fieldname, new Boolean(val));
	}

	public HawkTabReturn addValue(String fieldname, double val) throws MicroAgentException
	{
		return addValue(fieldname, new Double(val));
	}

	/**
	 * Fills four columns of the current row, named by suffixing the prefix with ByteRate,
	 * MessageRate, TotalBytes and TotalMessages. Those columns must exist in the descriptor or
	 * addValue fails.
	 */
	public HawkTabReturn addStats(String prefix, StatData val) throws MicroAgentException {

		if (val != null) {
			addValue(prefix + "ByteRate", val.getByteRate());
			addValue(prefix + "MessageRate", val.getMessageRate());
			addValue(prefix + "TotalBytes", val.getTotalBytes());
			addValue(prefix + "TotalMessages", val.getTotalMessages());
		} else {
			// With no statistics, each column gets Long -1, so these columns must accept Long
			// values.
			addValue(prefix + "ByteRate", new Long(-1));
			addValue(prefix + "MessageRate", new Long(-1));
			addValue(prefix + "TotalBytes", new Long(-1));
			addValue(prefix + "TotalMessages", new Long(-1));
		}

		return this;
	}
}
