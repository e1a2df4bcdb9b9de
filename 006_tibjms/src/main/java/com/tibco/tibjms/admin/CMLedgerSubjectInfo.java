package com.tibco.tibjms.admin;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Objects of this type contain information about a ledger subject
 *
 */
public class CMLedgerSubjectInfo
{
    String      subject     = null;
    long        last_sent   = 0;
    int         total_msgs  = 0;
    int         total_size  = 0;
    CMLedgerListenerInfo[] listeners = null;
    
    /**
     * Returns the subject of this ledger entry
     * @return the subject name
     */
    public String getSubject()
    { return subject; }

    /**
     * Returns the ledger last_sent value.
     * @return a long value.
     */
    public long getLastSent()
    { return last_sent; }
    
    /**
     * Returns the number of messages on this subject.
     * @return an int value
     */
    public int getTotalMsgs()
    { return total_msgs;}

    /**
     * Returns the total size of the messages on this subject.
     * @return an int value
     */
    public int getTotalSize()
    { return total_size;}

    /**
     * Returns the list of listeners interested in this subject.
     * @return an array of {@link CMLedgerListenerInfo} objects
     */
    public CMLedgerListenerInfo[] getListeners()
    { return listeners;}
    
    /**
     * Listener indices must run 0, 1, 2 and so on with no gaps. Reading stops at the first index
     * that has no listener, so entries after a gap are never seen.
     */
    protected CMLedgerSubjectInfo(MapMessage mmsg)
    throws JMSException {
        subject = AdminUtils.getString(mmsg,"s");
        last_sent = AdminUtils.getLong(mmsg,"ls");
        total_msgs= AdminUtils.getInt(mmsg,"tm");
        total_size= AdminUtils.getInt(mmsg,"ts");

        int n = 0;
        Vector v = new Vector();
        // For example, if names exist for 0 and 1 but not 2, fromMsg returns null at n=2 and two
        // listeners are collected.
        while(true)
        {
            CMLedgerListenerInfo li = CMLedgerListenerInfo.fromMsg(mmsg,n);
            if (li == null)
                break;
            v.addElement(li);
            n++;
        }
        // Copies the results into a typed array. When no listener is present the array is empty,
        // not null.
        listeners = new CMLedgerListenerInfo[v.size()];
        for(int i=0; i < v.size(); i++)
        {
            listeners[i] = (CMLedgerListenerInfo) v.elementAt(i);
        }
    }
    
    /**
     * Returns a string version of this object.
     */
    @Override
    public String toString()
    {
        // sl stays null when there are no listeners, so the output reads "listeners[null]".
        String sl = null;
        for (int i=0; i < listeners.length; i++)
        {
            if (i == 0)
            {
                sl = listeners[i].toString(); 
            }
            else
            {
                sl = sl + ", " + listeners[i].toString();
            }
        }
        
        return "CMLedgerSubjectInfo[" + 
        "subject=" + subject + 
        ", last_sent=" + last_sent + 
        ", total_msgs=" + total_msgs + 
        ", total_size=" + total_size + 
        ", listeners["+sl+"]" +
        "]";
        
    }


}
