/*
 * Wraps a mutable int as a hash key: its hash code is the int, and equality compares only the int.
 */
package com.tibco.tibjms;

public final
class TibjmsxIntKey
{

int key = 0;
    
public
TibjmsxIntKey()
{
}

public
TibjmsxIntKey(TibjmsxIntKey ik)
{
    key = ik.key;
}

public
TibjmsxIntKey(int akey)
{
    key = akey;
}

public void
set(int akey)
{
    key = akey;
}

public final int
hashCode()
{
    return key;
}

public final boolean
equals(Object obj)
{
    try {
            if (obj == null)
                    return false;
            // A non-key object fails the cast, and the catch turns that into false.
            return (key == ((TibjmsxIntKey)obj).key);
        } catch (Exception e)
        {
            return false;
        }
}

}
