/*
 * Prints one trace line, made of a local timestamp, the current thread's hash code and name, a
 * fixed tag and the text, to standard output or standard error.
 */
package com.tibco.tibjms;

import java.text.SimpleDateFormat;
import java.util.Date;

// ======================================================================
public class TibjmsxTrace
{
    final static short _TRACE_TARGET_NONE   = 0;
    final static short _TRACE_TARGET_STDOUT = 1;
    final static short _TRACE_TARGET_STDERR = 2;
    
    /**
     * SimpleDateFormat instances are not thread-safe, so each thread gets its own.
     */
    private static ThreadLocal dtformat = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    
    public static void write(short target_, String text_)
    {
        SimpleDateFormat fmt = (SimpleDateFormat)dtformat.get();
        // A null thread name is printed as an empty string.
        String threadName = Thread.currentThread().getName();
        if (target_ == _TRACE_TARGET_STDOUT)
        {
            System.out.println(fmt.format(new Date())+" ["+Thread.currentThread().hashCode()+" "+(threadName==null?"":threadName)+"] [TIBCO EMS]: "+text_);
        }
        else
        {
            // Any target other than STDOUT, including NONE, goes to standard error.
            System.err.println(fmt.format(new Date())+" ["+Thread.currentThread().hashCode()+" "+(threadName==null?"":threadName)+"] [TIBCO EMS]: "+text_);
        }
    }
}
