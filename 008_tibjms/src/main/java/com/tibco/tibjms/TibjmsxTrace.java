package com.tibco.tibjms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped trace lines to a trace file, a given stream, or the standard output or error
 * stream, in that order of preference.
 */
public class TibjmsxTrace implements TibjmsxTracer
{

    /* indicates there is no place to trace to */
    static public final short _TRACE_TARGET_NONE = 0;
    /**
     * Trace targets for the short-typed write overload; any value other than _TRACE_TARGET_STDOUT
     * goes to standard error.
     */
    static final short
    _TRACE_TARGET_STDOUT    = 1,
    _TRACE_TARGET_STDERR    = 2;

    /**
     * fileName and traceFileStream are set and cleared together under lock by setTraceFile.
     */
    private static String fileName = null;
    private static PrintStream traceFileStream = null;
    /**
     * Guards the trace file state and keeps lines from different threads from interleaving.
     */
    private static Object lock = new Object();
    /**
     * Read only when a thread first builds its date format, so later changes reach only threads
     * that have not traced yet.
     */
    private static boolean doMill = true;

    //dtformat is a threadlocal SimpleDateFormat, with or without
    //milliseconds depending on doMill.
    private static ThreadLocal dtformat = new ThreadLocal()
    {
      @Override
      protected synchronized Object initialValue()
      {
        // Each thread keeps its own instance because SimpleDateFormat is not thread-safe.
        if (doMill) {
          return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        } else {
          return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
      }
    };

    private static void write(
      PrintStream traceStream,
      short traceTarget,
      String format,
      Object[] list)
    {
        // The whole line is built and printed under the lock, so setTraceFile cannot close the
        // file stream while it is in use.
        synchronized(lock) {
          SimpleDateFormat df = (SimpleDateFormat)dtformat.get();
          String threadName = Thread.currentThread().getName();

          // The hash code of the thread object serves as the thread id in the prefix.
          long tid = Thread.currentThread().hashCode();
          // Example prefix: "2020-01-02 03:04:05.678 [12345 main] [TIBCO EMS]: [J] ".
          String prepend =
            df.format(new Date()) + " [" +
              tid + " " +
              ((threadName != null) ? threadName : "") +
              "] " + "[TIBCO EMS]: [J] ";
              try {
                PrintStream myStream;

                // An open trace file takes precedence over both the caller's stream and the trace
                // target.
                if (traceFileStream != null) {
                  myStream = traceFileStream;
                } else if (traceStream != null) {
                  myStream = traceStream;
                } else {
                    myStream = (traceTarget == _TRACE_TARGET_STDOUT) ?
                               System.out : System.err;
                }

                // With arguments, format is a MessageFormat pattern; without them it is printed as
                // is, so braces and quotes stay literal.
                if (null != list) {
                    myStream.println(prepend + MessageFormat.format(format, list));
                } else {
                    myStream.println(prepend + format);
                }

            } catch (Exception ex) {
                // should not get here
                System.err.println(prepend + "ERROR, unable to trace:" + format);
                for (int i=0; i<list.length; i++) {
                    System.err.println(list[i]);
                }
            }
          }
        }

        /**
         * Only turning milliseconds off has any effect; passing true changes nothing. The new
         * format is installed only for the calling thread.
         */
        public static void setDoMills(boolean newDoMill) {
          if (newDoMill == false) {
            if (doMill != newDoMill) {
              doMill = newDoMill;
              dtformat.set(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
            }
          }
        }

        /**
         * Chooses standard output or standard error by traceTarget unless a trace file is open.
         */
        public static void write(
          short traceTarget,
          String format,
          Object[] list)
        {
          write(null, traceTarget, format, list);
        }

        /**
         * Falls back to standard error if traceStream is null and no trace file is open.
         */
        public static void write(
          PrintStream traceStream,
          String format,
          Object[] list)
        {
          write(traceStream, _TRACE_TARGET_STDERR, format, list);
        }


        // tracing methods for public tracer interface

        @Override
        public void trace_CLI_TRC_MESSAGE_ACKNOWLEDGE(TibjmsMessage msg)
        {
            // Requires msg._session to be a TibjmsxSessionImp with a connection; the cast and
            // field reads fail otherwise.
            TibjmsxSessionImp session = (TibjmsxSessionImp) msg._session;

           // Argument order must match CLI_TRC_MESSAGE_ACKNOWLEDGE: conn, sess, seqid, msgid.
           write(session._connection._traceTarget,
               TibjmsxTrcStrings.CLI_TRC_MESSAGE_ACKNOWLEDGE,
               new Object[]{
                   new Long(session._connection._connid),
                   new Long(session._getSessid()),
                   new Long(msg._sequenceID),
                   (msg._JMSMessageID != null ? msg._JMSMessageID : TibjmsxTrcStrings.CLI_TRC_NOT_SET)});
        }

        /**
         * Same arguments as the acknowledge trace, written with the recover pattern.
         */
        @Override
        public void trace_CLI_TRC_MESSAGE_RECOVER(TibjmsMessage msg)
        {
            TibjmsxSessionImp session = (TibjmsxSessionImp)msg._session;

            write(session._connection._traceTarget,
                TibjmsxTrcStrings.CLI_TRC_MESSAGE_RECOVER,
                new Object[]{
                    new Long(session._connection._connid),
                    new Long(session._getSessid()),
                    new Long(msg._sequenceID),
                    (msg._JMSMessageID != null ?
                     msg._JMSMessageID :
                     TibjmsxTrcStrings.CLI_TRC_NOT_SET)});
        }

        /** Specifies a file for tracing
            <p>
            A call with fileName=null file would stop using the file for tracing
            </p>

            <p>
            The tracing will continue through the file until a call with
            fileName=null is made or the class is unloaded.
            </p>

            <p>
            To switch between different files with stop tracing to the
            previously set file, followed by a second call with setTraceFile with
            a second file name. In the example below records t3-t4 will be
            logged into the second file:
            <pre>
            TibjmsxTrace.setTraceFile("trace.log");
            SomeClass.doSomething(); // t1
            TibjmsxTrace.setTraceFile(null); // t2
            TibjmsxTrace.setTraceFile("some.other.log"); // t3 t4
            ...
            TibjmsxTrace.setTraceFile(null);
            </pre>
            </p>

            @param fileName name of the file to trace to
        */
        public static void setTraceFile(String fileName)
            throws IOException
        {
            // Holding lock here blocks concurrent writes while the stream is replaced or closed;
            // write takes the same lock again, which Java allows for the same thread.
            synchronized(lock) {
                // The closing line is written before close so it lands in the file being ended.
                if ((traceFileStream != null) && (fileName == null)) {
                    //record the end of log file usage
                    write(traceFileStream, "setTraceFile invoked with fileName=null", null);
                    traceFileStream.close();
                    traceFileStream = null;
                    TibjmsxTrace.fileName = null;
                } else if ((traceFileStream != null) && (fileName != null)) {
                    // A second file cannot be opened while one is active; pass null first to
                    // switch.
                    throw new IllegalStateException(
                        "The trace file has already been set to: " +
                        TibjmsxTrace.fileName);
                } else if (fileName != null) {
                    // Opens in append mode with autoflush, so existing content is kept and each
                    // println reaches the file at once.
                    traceFileStream = new PrintStream(
                        new FileOutputStream(fileName, true), true);
                    TibjmsxTrace.fileName = fileName;
                    //record start of file usage
                    write(traceFileStream, "setTraceFile invoked with fileName=" +
                        fileName, null);
                }
            }
        }
    }
