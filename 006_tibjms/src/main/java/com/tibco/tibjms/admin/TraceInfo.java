package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Properties for server connections tracing.
 * In vast majority of cases there is no need to set the tracing options via API.
 *
 * <P> Note: {@link #toString} method text is subject to change
 * without notice, and should not be parsed.
 */
public class TraceInfo 
{
    /**
     * Each item is one bit in a 64-bit mask, so items combine with bitwise OR.
     */
    private static final long TRACE_FATAL               = 0x01L;
    private static final long TRACE_SEVERE              = 0x02L;
    private static final long TRACE_ERROR               = 0x04L;
    private static final long TRACE_BANNER              = 0x08L;
    private static final long _TRACE_NO_MASK            = 0x0FL;
    public static final long TRACE_INFO                 = 0x10L;
    public static final long TRACE_WARN                 = 0x20L;
    public static final long TRACE_ACL                  = 0x40L;
    public static final long TRACE_LIMITS               = 0x80L;
    public static final long TRACE_SSL                  = 0x100L;
    public static final long TRACE_SSL_DEBUG            = 0x200L;
    public static final long TRACE_ROUTE                = 0x400L;
    public static final long TRACE_ROUTE_DEBUG          = 0x800L;
    public static final long TRACE_ADMIN                = 0x1000L;
    public static final long TRACE_CONFIG               = 0x2000L;
    public static final long TRACE_RV_ADV               = 0x4000L;
    public static final long TRACE_CONNECT              = 0x8000L;
    public static final long TRACE_CONNECT_ERROR        = 0x10000L;
    public static final long TRACE_PRODCONS             = 0x20000L;
    public static final long TRACE_DEST                 = 0x40000L;
    public static final long TRACE_TX                   = 0x80000L;
    public static final long TRACE_SS                   = 0x100000L;
    public static final long TRACE_MEMORY               = 0x200000L;
    public static final long TRACE_MEMORY_DEBUG         = 0x400000L;
    public static final long TRACE_LDAP_DEBUG           = 0x1000000L;
    public static final long TRACE_AUTH                 = 0x2000000L;
    public static final long TRACE_MSG                  = 0x4000000L;
    public static final long TRACE_FLOW                 = 0x8000000L;
    public static final long TRACE_JVM                  = 0x10000000L;
    public static final long TRACE_JAAS                 = 0x20000000L;
    /** @deprecated Obsolete.
     */
    @Deprecated
    public static final long TRACE_MULTICAST            = 0x40000000L;
    public static final long TRACE_DBSTORE              = 0x80000000L;
    public static final long TRACE_JVMERR               = 0x100000000L;
    public static final long TRACE_MSTORE               = 0x200000000L;
    public static final long TRACE_LOADER               = 0x400000000L;
    public static final long TRACE_CONFIG_DETAIL        = 0x800000000L;
    public static final long TRACE_DEBUG                = 0x8000000000000000L;
    private static final long _TRACE_ALL                = 0xFFFFFFFFFFFFFFFFL;
    // all items except the fixed ones, the debug items and TRACE_DEBUG
    public static final long TRACE_ALL                  = 0x7FFFFFFFFFBFF5F0L;
    public static final long TRACE_DEFAULT              = 0x40174F0L;
    /**
     * The set mask replaces the items outright, while the add and remove masks adjust it;
     * getAllTraceItems combines all three.
     */
    long set;
    long add;
    long remove;

    /**
     * Two instances are equal only when all three masks match, so the same effective items built a
     * different way compare unequal.
     */
    public boolean equals(Object aThat) {
        if ( aThat != null && (aThat instanceof TraceInfo)) {
            TraceInfo t = (TraceInfo) aThat;
            if ((t.set  == this.set) && (t.add == this.add) && (t.remove == this.remove)) {
                return true;
            } else{
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Constructs instance with default properties.
     */
    public TraceInfo()
    {
        this(TRACE_DEFAULT, 0, 0);
    }

    /**
     * Constructs instance with specified set, add and remove properties.
     * @param set set the properties.
     * @param add  add the properties.
     * @param remove  remove the properties.
     *
     */
    public TraceInfo(long set, long add, long remove)
    {
        this.set = set;
        this.add = add;
        this.remove = remove;
    }


    /**
     * Gets the properties from specified message.
     *
     *@param msg  message to get the properties from.
     *@throws JMSException if error getting properties
     */
    protected TraceInfo(MapMessage msg) throws JMSException {
        // A null message leaves all three masks at zero rather than throwing.
        if (msg == null) {
            return;
        }
        set = AdminUtils.getLong(msg, "s");
        add = AdminUtils.getLong(msg, "a");
        remove = AdminUtils.getLong(msg, "r");
    }

  /**
   * Sets the tracing properties to specify items.
   *
   * @param set the value to set tracing to.
   */
    public void setTraceItems(long set) {
        this.set = set;
    }

    /**
     * Adds the specified tracing value to this trace object.
     *
     * @param add the value to add to the trace object.
     */
    public void addTraceItems(long add) {
        // Adds accumulate with OR, so repeated calls keep earlier bits.
        this.add |= add;
    }

    /**
     * Removes the specified value from the set of trace value.
     *
     * @param remove the value to be removed
     */

    public void removeTraceItems(long remove) {
        // Removes also accumulate; a bit in both add and remove ends up excluded from the added
        // items.
        this.remove |= remove;
    }

    /**
     * Returns the current TraceSet value.
     *
     * @return the set value.
     */
    public long getTraceSetItems() {
        return set;
    }

    /**
     * Returns the current trace add value.
     *
     * @return the add value.
     */
    public long getTraceAddItems() {
        return add;
    }

    /**
     * Returns the current trace remove value.
     *
     * @return the remove value.
     */
    public long getTraceRemoveItems() {
        return remove;
    }

    /**
     * Clears the trace set.
     *
     */
    public void clearSetTraceItems() {
        set = 0;
    }

    /**
     * Clears the add trace.
     *
     */
    public void clearAddTraceItems() {
        add = 0;

    }

    /**
     * Clears the remove trace.
     *
     */
    public void clearRemoveTraceItems() {
        remove = 0;
    }

    /**
     * Clears all the trace items.
     *
     */
    public void clearAllTraceItems() {
        clearSetTraceItems();
        clearAddTraceItems();
        clearRemoveTraceItems();
    }

    /**
     * Returns all the trace items applied so far.
     *
     * @return the all trace items.
     */
    public long getAllTraceItems() {
        // Remove only cancels bits from add, never from set. For example, set=0x10, add=0x30,
        // remove=0x30 gives 0x10.
        return set | (add & (~remove));
    }

    /**
     * Returns true if items specified in trace have been applied.
     *
     * @param trace the trace value to check for.
     *
     * @return true if items were applied, false otherwise.
     */
    public boolean hasItems(long trace) {
        // Every bit of trace must be present, so a mask holding several items needs all of them; a
        // zero mask always returns true.
        return (getAllTraceItems() & trace) == trace;
    }

    /**
     * Package the contents of the object into a JMS message.
     * @param msg  the Map message to be created.
     *@throws  JMSException if message cannot be created.
     */
    protected void pack(MapMessage msg) throws JMSException {
        msg.setLong("s", set);
        msg.setLong("a", add);
        msg.setLong("r", remove);
    }

    /**
     * Returns the detailed information about connection.
     *
     * @return detailed description of the class and its properties.
     */
    public String toString() {
        String ret = "TraceInfo["+
            "set=" + getTraceSetItems() +"; "+
            "add=" + getTraceAddItems() +"; "+
            "remove=" + getTraceRemoveItems() +"; ";

        ret += "]";
        return ret;
    }

    /**
     * Converts composite data to TraceInfo.
     * Used in client API for both the platform and open MBeans
     *
     *
     * @param data composite data
     * @return  TraceInfo
     */

    public static TraceInfo from(CompositeData data) {
        if (data == null) {
            throw new IllegalArgumentException("composite data cannot be null");
        }
        if (!data.getCompositeType().getTypeName().
            equals("com.tibco.tibjms.admin.TraceInfo")) {
            throw new IllegalArgumentException("composite data not of the right type");
        }

        // The add mask is read under the key "taceAddItems", so the composite type has to use that
        // exact item name. Unboxing throws if any of the three items is null.
        TraceInfo ti = new TraceInfo(
            (Long)data.get("traceSetItems"),
            (Long)data.get("taceAddItems"),
            (Long)data.get("traceRemoveItems"));
        return ti;
    }
}
