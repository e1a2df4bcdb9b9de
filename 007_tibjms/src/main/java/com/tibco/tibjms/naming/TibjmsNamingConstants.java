package com.tibco.tibjms.naming;

/**
 * Common type of the naming classes (and the application server adapters built on them). None
 * of them reads a constant through it, so it declares none.
 */
public interface TibjmsNamingConstants
{
}
