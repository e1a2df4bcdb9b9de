/*
 * Mutable long used as a hash key; equals compares only the value and returns false for null or
 * any other class, through the caught ClassCastException.
 */
package com.tibco.tibjms;

public final class TibjmsxLongKey
{
    long key = 0;
    public TibjmsxLongKey() {}
    public TibjmsxLongKey(TibjmsxLongKey key)
    {
	this.key = key.key;
    }
    public TibjmsxLongKey(long key)
    {
	this.key = key;
    }
    public void set(long key) { this.key = key;}
    /**
     * Mixes both halves: for key 0x100000002, the low half 2 times 39 plus the high half 1 gives
     * 79.
     */
    public final int hashCode()
    {
	return (int)key*0x27 + (int)(key>>32);
    }
    public final boolean equals(Object obj)
    {
	try {
	    if (obj == null)
		return false;
	    else
		return (key == (((TibjmsxLongKey)obj).key));
	}catch (Exception e) {return false;}
    }
}
