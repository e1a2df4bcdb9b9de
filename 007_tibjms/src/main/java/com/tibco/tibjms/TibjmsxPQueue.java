/*
 * Priority queue made of one FIFO LinkedList per level, with mcount holding the total and
 * max_priority the highest non-empty level, or -1 when empty. add appends and push prepends within
 * a level. get and peek serve the highest level first, and moveTo drains everything into a list in
 * that order.
 */
package com.tibco.tibjms;

import java.util.LinkedList;

class TibjmsxPQueue implements TibjmsxConst
{
    LinkedList[]    pqueue = null;
    int             mcount = 0;
    int		    max_priority = -1;

    public TibjmsxPQueue()
    {
	// default of 10 priorities
	_create(10);
    }

    public TibjmsxPQueue(int priorities)
    {
	_create(priorities);
    }

    private void _create(int priorities)
    {
	int i;
	pqueue = new LinkedList[priorities];
	for(i=0; i<pqueue.length; i++)
	    pqueue[i] = new LinkedList();
	mcount = 0;
	max_priority = -1;
    }

    public void clear()
    {
	for(int i=0; i<pqueue.length; i++)
	    pqueue[i].clear();
	mcount = 0;
	max_priority = -1;
    }
    
    public void add(Object obj, int priority)
    {
	// Out-of-range priorities are clamped: with 10 levels, -3 goes to level 0 and 12 to level 9.
	if (priority < 0)
	    priority = 0;
	if (priority >= pqueue.length)
	    priority = pqueue.length-1;

	pqueue[priority].add(obj);
	mcount++;
	if (priority > max_priority)
	    max_priority = priority;
    }

    public void addMessage(TibjmsMessage msg)
    {
	add(msg, msg._JMSPriority);
    }

    public void push(Object obj, int priority)
    {
	if (priority < 0)
	    priority = 0;
	if (priority >= pqueue.length)
	    priority = pqueue.length-1;

	pqueue[priority].addFirst(obj);
	mcount++;
	if (priority > max_priority)
	    max_priority = priority;
    }

    public Object get()
    {
	if (mcount == 0 || max_priority == -1)
	    return null;

	Object     ret = pqueue[max_priority].removeFirst();
	if (--mcount == 0)
	    max_priority = -1;
	else
	{
	    // mcount is still positive, so scanning down always reaches a non-empty level before going
	    // below 0.
	    while(pqueue[max_priority].isEmpty())
		max_priority--;
	}
	return ret;
    }
    
    public Object peek()
    {
	if (mcount == 0 || max_priority == -1)
	    return null;
	return pqueue[max_priority].getFirst();
    }

    public int getPriority()
    {
	return max_priority;
    }

    public int size()
    {
	return mcount;
    }
    
    public void moveTo(LinkedList list)
    {
	if (mcount == 0)
	    return;
	
	// Levels above max_priority are empty, so the drain starts there and leaves the queue empty.
	int priority = max_priority;
	while (priority >= 0)
	{
	    while (pqueue[priority].isEmpty() == false)
		list.add(pqueue[priority].removeFirst());
	    priority--;
	}
	mcount = 0;
	max_priority = -1;
    }
}
