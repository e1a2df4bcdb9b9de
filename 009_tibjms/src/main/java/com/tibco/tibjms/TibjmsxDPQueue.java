package com.tibco.tibjms;

import java.util.LinkedList;

/**
 * Priority queue of members whose priority changes while they are queued, such as the session's
 * consumers with listeners, each at the priority of its best pending message. A member stays in
 * the queue from add to remove or clear; a member with priority -1 is held apart and never
 * returned by get. The owner repositions a member after its priority may have changed.
 */
class TibjmsxDPQueue
{
    LinkedList[]    pqueue = null;
    LinkedList      idle = null;
    int             mcount = 0;

    public TibjmsxDPQueue(int priorities)
    {
	int i;
	pqueue = new LinkedList[priorities];
	for(i=0; i<pqueue.length; i++)
	    pqueue[i] = new LinkedList();
	idle = new LinkedList();
	mcount = 0;
    }

    /**
     * Any negative priority goes to the idle list; priorities above the top are clamped, e.g. 12
     * with 10 lists lands in list 9.
     */
    private LinkedList _listFor(int priority)
    {
	if (priority < 0)
	    return idle;
	if (priority >= pqueue.length)
	    priority = pqueue.length-1;
	return pqueue[priority];
    }

    /**
     * Queues the member at the end of the list for its current priority.
     */
    public void add(TibjmsxDPQMember member)
    {
	// The member keeps a reference to its list so remove and positionMember find it without
	// searching every list.
	member.list = _listFor(member.getDPQPriority());
	member.list.add(member);
	mcount++;
    }

    /**
     * Takes the member out of the queue; a member that is in no queue is left as it is.
     */
    public void remove(TibjmsxDPQMember member)
    {
	if (member.list == null)
	    return;
	member.list.remove(member);
	member.list = null;
	mcount--;
    }

    public void clear()
    {
	for(int i=0; i<pqueue.length; i++)
	    _clearList(pqueue[i]);
	_clearList(idle);
	mcount = 0;
    }

    private void _clearList(LinkedList l)
    {
	// Clearing each reference makes later remove or positionMember calls treat the member as out
	// of the queue.
	while (l.isEmpty() == false)
	    ((TibjmsxDPQMember)l.removeFirst()).list = null;
    }

    /**
     * Moves the member to the list for its current priority. After a message was added
     * (added true) a member whose priority did not change keeps its place; otherwise it goes to
     * the end of its list, so members of equal priority take turns. A member that is in no queue
     * is left as it is.
     */
    public void positionMember(TibjmsxDPQMember member, boolean added)
    {
	if (member.list == null)
	    return;

	LinkedList target = _listFor(member.getDPQPriority());
	if (added && target == member.list)
	    return;

	// mcount is unchanged because the member only moves between lists. Removing and re-adding to
	// the same list moves it to the end.
	member.list.remove(member);
	member.list = target;
	target.add(member);
    }

    /**
     * Returns the first member of the highest priority, or null when no member has anything to
     * deliver. The member stays queued; the caller repositions it.
     */
    public Object get()
    {
	// The search runs from the highest list down, and the idle list is never searched.
	for(int priority = pqueue.length-1; priority >= 0; priority--)
	{
	    if (pqueue[priority].isEmpty() == false)
		return pqueue[priority].getFirst();
	}
	return null;
    }

    /**
     * Returns the number of members, including those with nothing to deliver.
     */
    public int size()
    {
	return mcount;
    }
}
