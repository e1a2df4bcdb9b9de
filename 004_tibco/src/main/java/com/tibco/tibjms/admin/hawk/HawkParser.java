/*
 * Indexes a microagent descriptor's methods by name and hands out result builders for them:
 * getReturn for single-record CompositeData results and getTabularReturn for tables. The
 * returnOneValue overloads box a primitive and build a one-field result in one call. lookupClass
 * resolves and caches the classes named by field types, and the builders use those classes to
 * check values.
 */
package com.tibco.tibjms.admin.hawk;

import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;

import java.util.Hashtable;

/** @invisible
 */
public class HawkParser {

	/**
	 * Maps method name to MethodDescriptor. It is filled once in the constructor and only read
	 * afterwards.
	 */
	private Hashtable method_lookup = null;
	/**
	 * Cache from type name to Class. It grows as lookupClass resolves new names.
	 */
	private Hashtable class_lookup = null;

	public HawkParser(MicroAgentDescriptor desc) {
		method_lookup = new Hashtable();
		MethodDescriptor[] mdesc = desc.getMethodDescriptors();

		for (int i = 0; i < mdesc.length; i++) {
			// Hashtable.put replaces earlier entries, so when two descriptors share a name, the
			// later one in the array wins.
			method_lookup.put(mdesc[i].getName(), mdesc[i]);
		}

		class_lookup = new Hashtable();
	}

	public HawkReturn getReturn(String mname) throws MicroAgentException {
		MethodDescriptor desc = (MethodDescriptor)method_lookup.get(mname);
		// A name missing from the descriptor is reported as an error rather than yielding a
		// builder with no descriptor.
		if (desc == null) {
			throw new MicroAgentException(
										  "Invalid method name " +
										  mname +
										  " used by Micro Agent code");
		}
		return new HawkReturn(this, desc);
	}

	public HawkTabReturn getTabularReturn(String mname) throws MicroAgentException {
		MethodDescriptor desc = (MethodDescriptor)method_lookup.get(mname);
		if (desc == null) {
			throw new MicroAgentException(
										  "Invalid method name " +
										  mname +
										  " used by Micro Agent code");
		}
		return new HawkTabReturn(this, desc);
	}

	public CompositeData returnOneValue(String mname, Object val) throws MicroAgentException {
		return (getReturn(mname)).addOneValue(val).returnValue();
	}

	public CompositeData returnOneValue(String mname, int val) throws MicroAgentException {
		return (getReturn(mname)).addOneValue(new Integer(val)).returnValue();
	}

	public CompositeData returnOneValue(String mname, long val) throws MicroAgentException {
		return (getReturn(mname)).addOneValue(new Long(val)).returnValue();
	}

	public CompositeData returnOneValue(String mname, boolean val) throws MicroAgentException {
		return (getReturn(mname)).addOneValue(new Boolean(val)).returnValue();
	}

	Class lookupClass(String cname) throws ClassNotFoundException {
		Class cls = (Class)class_lookup.get(cname);
		if (cls == null) {
			// If the name cannot be resolved, the ClassNotFoundException propagates and nothing is
			// cached, so a later call tries again.
			cls = Class.forName(cname);
			class_lookup.put(cname, cls);
		}
		return cls;
	}
}
