package com.tibco.tibems.ufo;

/**
 * Constants shared by the Unified Failover classes.
 */
interface TibjmsUFOxConst {

    /**
     * Pause in milliseconds before a call that failed while the connection recovers is retried.
     */
    long _SLEEP_ON_RECOVERY_ = 100;
}
