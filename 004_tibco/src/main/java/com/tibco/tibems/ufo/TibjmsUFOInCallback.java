package com.tibco.tibems.ufo;

//=========================================================================
//
//  The <code>TibjmsUFOInCallback</code> class
//
//=========================================================================

/**
 *  Per-thread flag telling whether the current thread is inside a callback.
 */
class TibjmsUFOInCallback {
    /**
     * Each thread starts at false, and a value set on one thread is never seen by another.
     */
    private static ThreadLocal<Boolean> local = new ThreadLocal<Boolean>() {
	protected synchronized Boolean initialValue() {
	    return new Boolean(false);
	}
    };

    /**
     * Gets the TibjmsUFOInCallback's current value.
     * @return the current value
     */
    static public boolean get() {
	return local.get().booleanValue();
    }

    /**
     * Sets the TibjmsUFOInCallback's current value
     */
    static public void set(boolean value) {
	if (value) {
	    local.set(new Boolean(true));
	}
	else {
	    local.set(new Boolean(false));
	}
    }
}
