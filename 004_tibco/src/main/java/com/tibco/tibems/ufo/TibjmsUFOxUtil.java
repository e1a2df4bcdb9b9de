package com.tibco.tibems.ufo;

import com.tibco.tibjms.Tibjmsx;

/**
 * Helpers of the Unified Failover classes: the pause between retries of a call while the
 * connection recovers, and warnings.
 */
class TibjmsUFOxUtil implements TibjmsUFOxConst {

    /**
     * Pauses before a failed call is retried, so the retry loops do not spin while the
     * connection recovers.
     */
    static void sleepOnRecovery() {
	sleepOnRecovery(_SLEEP_ON_RECOVERY_);
    }

    /**
     * Pauses as sleepOnRecovery() does, but no longer than maxWait milliseconds (the time left
     * to a receive's deadline). An interrupt only cuts the pause short.
     */
    static void sleepOnRecovery(long maxWait) {
	try {
	    // The shorter pause wins: a maxWait of 30 gives 30 ms and a maxWait of 500 gives 100 ms.
	    // maxWait must not be negative, because Thread.sleep rejects that.
	    Thread.sleep(Math.min(maxWait, _SLEEP_ON_RECOVERY_));
	}
	catch (InterruptedException e) { }
    }

    /**
     * Prints a warning.
     */
    static void print(String s) {
	Tibjmsx.print(s);
    }
}
