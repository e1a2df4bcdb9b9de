package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * It describes a ledger listener.
*/

public class CMLedgerListenerInfo
{
    String      name        = null;
    long        last_conf   = 0;
    boolean     dynamic = false;

    private CMLedgerListenerInfo(String name, long last_conf, boolean dynamic)
    {
        this.name = name;
        this.last_conf = last_conf;
        this.dynamic = dynamic;
    }


    /**
     * Returns the ledger last_conf value.
     * @return a long value.
     */
   public long getLastConf()
    {
        return last_conf;
    }

    /**
     * Returns the ledger entry name.
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Is this listener dynamic.
     * @return a true or false value
     */
    public boolean isDynamic()
    {
        return dynamic;
    }

    /**
     * Builds the listener stored under index n, reading the keys "n_"+n, "lc_"+n and "d_"+n. It
     * returns null when the name key is missing or when reading fails, and a caller can use that
     * to end a scan.
     */
    static CMLedgerListenerInfo fromMsg(MapMessage msg, int n)
    {
        String      name        = null;
        long        last_conf   = 0;
        boolean     dynamic     = false;

        try
        {
            //get the listener name
            name = AdminUtils.getString(msg,"n_" +n);
            // A missing name marks the end of the listener list, so the other keys for this index
            // are not read.
            if (name == null)
                return null;

            last_conf = AdminUtils.getLong(msg, "lc_"+n);
            dynamic = AdminUtils.getBoolean(msg, "d_"+n);
            return new CMLedgerListenerInfo(name, last_conf, dynamic );
        }
        catch(JMSException e)
        {
            // A read error is treated the same as the end of the list. The listeners already read
            // are kept.
            return null;
        }
    }
    
    /**
     * Returns a string version of this object.
     */
    @Override
    public String toString()
    {
        return "CMLedgerListenerInfo[" + 
        "name=" + name + 
        ", last_conf=" + last_conf + 
        (dynamic ? ", dynamic" : "") +
        "]";
        
    }

}
