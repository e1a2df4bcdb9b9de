package com.tibco.tibjms;

/**
 * Implemented by TibjmsTemporaryQueue and TibjmsTemporaryTopic. Sessions count the consumers and
 * browsers using a temporary destination, refuse it once deleted, and the connection refuses to
 * delete it while the count is not zero.
 */
interface TibjmsTemporaryDestination
{
    public boolean _isClosed();

    public void _addRefCount();

    /**
     * Each call must balance an _addRefCount, or the connection can never delete the destination.
     */
    public void _subtractRefCount();

    public int _getRefCount();
}
