package com.tibco.security.impl.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug output of the security library, written to the debug level of its logger.
 */
public class Debugger
{
    private static final Logger LOG = LoggerFactory.getLogger(Debugger.class);

    private Debugger()
    {
    }

    /**
     * Dropped unless the debug level of this class's logger is enabled.
     */
    public static void debugPrint(String message)
    {
        LOG.debug(message);
    }
}
