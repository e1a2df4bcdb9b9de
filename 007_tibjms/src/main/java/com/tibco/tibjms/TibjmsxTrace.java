/*
 * Prints client trace lines to standard output or standard error. write builds a prefix from a
 * per-thread date formatter, the current thread's hash code and name, and fixed tags, then fills a
 * pattern from TibjmsxTrcStrings with MessageFormat. The acknowledge hook reads the connection and
 * session ids through the message's session and hands them to write with the matching pattern. If
 * formatting throws, the raw pattern and each argument are printed to standard error instead.
 */
package com.tibco.tibjms;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * <b>TibjmsxTrace</b> is responsible for printing trace output to the configured
 *                  stream.
 * </p>
 */
public class TibjmsxTrace implements TibjmsxTracer
{

    /**
     * Trace output is disabled
     */
    static final short _TRACE_TARGET_NONE       = 0x00;
    
    /**
     * Trace output is sent to System.out.
     */
    static final short _TRACE_TARGET_STDOUT     = 0x01;
    
    /**
     * Trace output is sent to System.err.
     */
    static final short _TRACE_TARGET_STDERR     = 0x02;
    
    /*---------------------------------------------------------------------
     * static
     *--------------------------------------------------------------------*/
    
    private static ThreadLocal dtformat =
        new ThreadLocal()
        {
            // SimpleDateFormat is not thread-safe, so each thread gets its own instance, created
            // on that thread's first get.
            synchronized protected Object initialValue()
            {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        };
    
    /**
     * Only _TRACE_TARGET_STDOUT selects System.out; every other value, including
     * _TRACE_TARGET_NONE, prints to System.err, so write itself never suppresses output.
     */
    static public void write(short targTraceTarget, String pattern, Object[] args)
    {
        SimpleDateFormat df = (SimpleDateFormat)dtformat.get();
        
        String normalizedName = Thread.currentThread().getName();
        
        // Prefix layout is "timestamp [threadHash threadName] [tag]: [J] ", and a null thread name
        // is left blank.
        String traceMsgPrefix = df.format(new Date())+
            " ["+Thread.currentThread().hashCode()+
            " "+(normalizedName!=null ? normalizedName : "")+
            "] "+"["+ "TIBCO EMS" +"]: ["+"J"+"] ";
            
        try
        {
            if (targTraceTarget == _TRACE_TARGET_STDOUT)
                System.out.println(traceMsgPrefix+ MessageFormat.format(pattern,args));
            else
                System.err.println(traceMsgPrefix+ MessageFormat.format(pattern,args));
        }
        catch(Exception e)
        {
            // A numeric slot fed a non-number, or a bad pattern, lands here; the pattern is
            // printed unformatted, followed by one line per argument.
            System.err.println(traceMsgPrefix+"ERROR, unable to trace:"+pattern);

            for(int xi=0;xi<args.length;xi++)
                System.err.println(args[xi]);
        }
    }

    /*---------------------------------------------------------------------
     * TibjmsxTracer interface methods
     *--------------------------------------------------------------------*/

    public void trace_CLI_TRC_MESSAGE_ACKNOWLEDGE(TibjmsMessage msg)
    {
        TibjmsxSessionImp sessProxy = (TibjmsxSessionImp)msg._session;
        
        // Argument order must match the pattern's indexes: conn, sess, seqid, msgid, with a null
        // message id shown as "{not set}".
        TibjmsxTrace.write(sessProxy._connection._traceTarget,
                TibjmsxTrcStrings.CLI_TRC_MESSAGE_ACKNOWLEDGE, new Object[] {
                    new Long(sessProxy._connection._connid),
                    new Long(sessProxy._getSessid()),
                    new Long(msg._sequenceID),
                    (msg._JMSMessageID!=null? msg._JMSMessageID : TibjmsxTrcStrings.CLI_TRC_NOT_SET)
                });
    }
}
