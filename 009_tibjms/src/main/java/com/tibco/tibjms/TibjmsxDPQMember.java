package com.tibco.tibjms;

import java.util.LinkedList;

/**
 * A member of a TibjmsxDPQueue, queued by a priority it computes itself.
 */
abstract class TibjmsxDPQMember
{
    /**
     * The queue list the member sits in, set and cleared by TibjmsxDPQueue; null while the member
     * is in no queue.
     */
    LinkedList list = null;

    /**
     * Returns the priority to queue the member at, or -1 when it has nothing to deliver.
     */
    abstract int getDPQPriority();
}
