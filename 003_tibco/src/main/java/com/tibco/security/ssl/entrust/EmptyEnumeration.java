package com.tibco.security.ssl.entrust;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A singleton implementation of a Java <code>Enumeration</code> that does not
 * contain any elements. This class also provides a static method for obtaining
 * references to the singleton instance.
 * 
 * @param <T> The type of items returned by the Enumeration.
 *
 */
final class EmptyEnumeration<T> implements Enumeration<T>
{

    private EmptyEnumeration() {}

    /**
     * One shared instance serves every element type. This works because it holds no state and
     * never yields an element.
     */
    private final static Enumeration<Object> empty = new EmptyEnumeration<Object>();

    /**
     * Obtains a reference to the singleton instance.
     * @return The singleton instance.
     */
    @SuppressWarnings("unchecked")
    public final static <T> Enumeration<T> getEmpty()
    {
        // The unchecked cast cannot fail at run time, since no T is ever produced.
        return (Enumeration<T>) empty;
    }

    @Override
    public boolean hasMoreElements()
    {
        return false;
    }

    @Override
    public T nextElement()
    {
        throw new NoSuchElementException();
    }

}
