/*
 * Holds objects in one first-in-first-out list per priority level and hands them out highest
 * priority first. add appends to the tail of a level and push puts an object at its head, so it
 * comes out next within that level. Both clamp an out-of-range priority to the nearest valid
 * level. mcount and max_priority track the total count and the highest non-empty level, so get can
 * go straight to a list; -1 marks an empty queue.
 */
package com.tibco.tibjms;

import java.util.LinkedList;

//***********************************************************************

class TibjmsxPQueue
    implements TibjmsxConst
{
    /**
     * One list per level, indexed by priority; the length is fixed at creation.
     */
    LinkedList[]  pqueue = null;
    int             mcount = 0;
    int             max_priority = -1;
    
    public TibjmsxPQueue()
    {
        _create(10);
    }

    public TibjmsxPQueue(int priorities_)
    {
        _create(priorities_);
    }
    
    private void _create(int priorities_)
    {
        pqueue = new LinkedList[priorities_];
        for (int i = 0; i < pqueue.length; i++)
        {
            pqueue[i] = new LinkedList();
        }
        mcount = 0;
        max_priority = -1;
    }

    public void clear()
    {
        for (int i = 0; i < pqueue.length; i++)
        {
            pqueue[i].clear();
        }
        mcount = 0;
        max_priority = -1;
    }
    

    public void add(Object obj_, int priority_)
    {
        if (priority_ < 0)
        {
            priority_ = 0;
        }
        if (priority_ >= pqueue.length)
        {
            // Clamps high priorities, e.g. with 10 levels a priority of 15 lands in level 9.
            priority_ = pqueue.length-1;
        }
        pqueue[priority_].add(obj_);
        mcount++;
        if (priority_ > max_priority)
        {
            max_priority = priority_;
        }
        return;
    }

    public void push(Object obj_, int priority_)
    {
        if (priority_ < 0)
        {
            priority_ = 0;
        }
        if (priority_ >= pqueue.length)
        {
            priority_ = pqueue.length-1;
        }
        pqueue[priority_].addFirst(obj_);
        mcount++;
        if (priority_ > max_priority)
        {
            max_priority = priority_;
        }
        return;
    }

    public Object get()
    {
        if (mcount == 0 || max_priority == -1)
        {
            return null;
        }

        Object obj = pqueue[max_priority].removeFirst();
        if (--mcount == 0)
        {
            max_priority = -1;
        }
        else
        {
            // Walks down to the next non-empty level; this ends because mcount is above zero and
            // no object sits above the old max_priority.
            while (pqueue[max_priority].isEmpty())
            {
                max_priority--;
            }
        }
        return obj;
    }

    public int getPriority()
    {
        return max_priority;
    }

    public int size()
    {
        return mcount;
    }

    public void moveTo(LinkedList list_)
    {
        if (mcount == 0)
        {
            return;
        }
        Object obj = null;

        // move from highest priority queue to lowest

        for (int i = max_priority; i >= 0; i--)
        {
            // Drains into list_ highest level first, keeping the order within each level; the
            // inner lists stay allocated for reuse.
            while (!pqueue[i].isEmpty())
            {
                list_.add(pqueue[i].removeFirst());
            }
        }

        mcount = 0;
        max_priority = -1;
    }
}
