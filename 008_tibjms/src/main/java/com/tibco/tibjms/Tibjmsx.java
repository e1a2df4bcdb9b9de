/*
 * Holds process-wide client settings that are read once from system properties when the class
 * loads. It also provides helpers shared across the client: synchronized counters for response and
 * ID numbers, mapping of server error replies to JMS exception types, delivery and acknowledge
 * mode checks, base64 encoding and decoding in two alphabets, and a password-mangling routine. The
 * first static block fills the settings fields through _getSysProp, _getIntSysProp and
 * _getBooleanSysProp, and each of these also tries the same name with a "com." prefix. The second
 * static block builds the reverse lookup tables that the decoders index by character. Each encoder
 * is meant to be read back by the decoder with the same alphabet flag and the same padded or
 * unpadded form.
 */
package com.tibco.tibjms;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageProducer;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

public
class	Tibjmsx implements TibjmsxConst
{
    static TibjmsMessage	response_ok	= new TibjmsMessage(10);
    static int	intVersion = 3;

    /**
     * Last response number handed out; getResponseID advances it under responseLock, so the first
     * call returns 1.
     */
    static int	responseID = 0;

    static Object responseLock = new Object();

    // used as part of unique client ID or temp ID
    static long clientIDSeq = 0;
    /**
     * Each counter has its own lock, so client ID and temp ID requests never wait on each other.
     */
    static Object clientIDSeqLock = new Object();
    static long tempIDSeq = 0;
    static Object tempIDSeqLock = new Object();

    /**
     * These flags are set at class load. Most are true when the matching property is present at
     * all, whatever its value. ftEventsException is the exception: it is parsed as a boolean.
     */
    static boolean allowCallbackClose = false; 
    static boolean sslTrace = false;
    static boolean sslDebugTrace = false;
    static boolean ftSwitchException = false;
    static boolean ftEventsException = false;
    static boolean daemonDispatcher = false;

    /**
     * Kept as raw strings: the static block stores any text in these properties as given, with no
     * parsing or range check.
     */
    static String	connectAttempts = null;
    static String	reconnectAttempts = null;

    /**
     * Public and non-final, so these two can also be changed after class load. At load they come
     * from boolean properties, where only a case-insensitive "true" yields true.
     */
    public static  boolean restore830ConnectBehavior = false;
    public static  boolean TXSendDestCheck = false;

    /**
     * Zero means either that no size was configured or that the configured value failed to parse.
     */
    static int	socketReceiveSize = 0;
    static int	socketSendSize = 0;

    public static boolean _debug = false;

    /**
     * Replaced from tibco.tibjms.ping.interval only when that property parses as an integer;
     * otherwise -2 stays.
     */
    static int pingInterval = -2;
    static boolean tcp2 = false;
    static String encoding = null;
    static boolean _debugMagic = false;
    static int socketConnectTimeout = 3000;

    /**
     * The static block falls back to these values when the configured ones are out of range. The
     * interval must be 1 to 1000 and the limit 0 to 100000.
     */
    static int dupsInterval = 250;
    static int dupsLimit = 0;

    /**
     * Stays true unless the property holds a non-empty value other than "true" in any letter case;
     * for example, "yes" turns it off.
     */
    static boolean multicastEnabled = true;
    static String multicastDaemon = null;
    static TibjmsMulticastExceptionListener mcExListener = null;
    static int ftDelay = 0;

    static int connectAttemptTimeout = 0;
    static int reconnectAttemptTimeout = 0;

    // OAuth 2.0 token fetch: connect, read and whole-response limit in milliseconds; by default
    // the client's request timeout
    static int oauth2_fetch_timeout = 60000;

    // SSL properties

    static String	ssl_vendor = null;
    /**
     * ssl_trace reads the same property as sslTrace but keeps its text, while sslTrace records
     * only whether it is present. Every field in this group is null when its property is unset.
     */
    static String	ssl_trace = null;
    static String	ssl_debug_trace = null;
    static String	ssl_auth_only = null;
    static String	ssl_trusted = null;
    static String	ssl_trusted1 = null;
    static String	ssl_trusted2 = null;
    static String	ssl_trusted3 = null;
    static String	ssl_expected_hostname = null;
    static String	ssl_verify_host = null;
    static String	ssl_verify_hostname = null;
    static String       ssl_identity = null;
    static String	ssl_private_key = null;
    static String	ssl_password = null;
    static String	ssl_issuer = null;
    static String	ssl_issuer1 = null;
    static String	ssl_issuer2 = null;
    static String	ssl_issuer3 = null;
    static String	ssl_ciphers = null;
    

    /**
     * Runs once at class load, after the field initializers above, so each default passed to the
     * int and boolean readers is the declared value. A SecurityException stops the block midway:
     * fields assigned before it keep their new values, and the rest keep their defaults. Any other
     * Throwable is swallowed, so class loading does not fail here.
     */
    static 
    {
	String tmp;
        try
        {
	    // An unparsable value resets the size to 0; for example, "64k" gives 0.
	    if ((tmp = _getSysProp("tibco.tibjms.socket.receive")) != null)
	    {
		try
	        {
		    socketReceiveSize = Integer.parseInt(tmp);
		}
		catch (NumberFormatException e)
		{
		    socketReceiveSize = 0;
		}
		tmp = null;
	    }

	    if ((tmp = _getSysProp("tibco.tibjms.socket.send")) != null)
	    {
		try
	        {
		    socketSendSize = Integer.parseInt(tmp);
		}
		catch (NumberFormatException e)
		{
		    socketSendSize = 0;
		}
		tmp = null;
	    }

	    // support for specifying connect attempts
	    if ((tmp = _getSysProp("tibco.tibjms.connect.attempts")) != null)
	    {
	        connectAttempts = tmp;
		tmp = null;
            }

	    if ((tmp = _getSysProp("tibco.tibjms.reconnect.attempts")) != null)
	    {
	        reconnectAttempts = tmp;
		tmp = null;
            }
	    restore830ConnectBehavior = _getBooleanSysProp("tibco.tibems.ufo.restore.8.3.0.connect.behavior",
		restore830ConnectBehavior);
	    TXSendDestCheck = _getBooleanSysProp("tibco.tibjms.tx.send.dest.check", TXSendDestCheck);

	    dupsInterval = _getIntSysProp("tibco.tibjms.dups.interval", dupsInterval);
	    // Out-of-range values are reported and reset to 250, so 0 and 5000 both end up as 250. An
	    // in-range value such as 500 is kept and logged as accepted. The default 250 itself is
	    // logged silently.
	    if (dupsInterval < 1 || dupsInterval > 1000)
	    {
		System.err.println("TIBJMS Property Error: com.tibco.tibjms.dups.interval " +
			"must specify an integer between 1 and " + 1000 +
			". Reset to " + 250 + ".");
		dupsInterval = 250;
            }
	    else
	    {
		if (dupsInterval != 250)
		    System.err.println("TIBJMS Property: accepted DUPS_OK interval of "+ 
                                       dupsInterval + " milliseconds");
            }
	    
	    dupsLimit = _getIntSysProp("tibco.tibjms.dups.limit", dupsLimit);
	    // Same pattern as the interval: -1 resets to 0 with an error line, while 200 is kept and
	    // announced.
	    if (dupsLimit < 0 || dupsLimit > 100000)
	    {
		System.err.println("TIBJMS Property Error: com.tibco.tibjms.dups.limit " +
			"must specify an integer between 0 and " + 100000 +
			". Reset to " + 0 + ".");
		dupsLimit = 0;
            }
	    else
	    {
		if (dupsLimit != 0)
		    System.err.println("TIBJMS Property: accepted DUPS_OK limit of "+ 
                                       dupsLimit + " messages");
            }

	    ftDelay = _getIntSysProp("tibco.tibjms.ft.debug.delay", ftDelay);
	    // Only a nonzero delay is announced on stderr.
	    if (ftDelay != 0)
	    {
		System.err.println("TIBJMS Property: accepted FT DELAY of "+ 
                                   ftDelay + " milliseconds");
            }

            connectAttemptTimeout = _getIntSysProp("tibco.tibjms.connect.attempt.timeout",
		connectAttemptTimeout);

            reconnectAttemptTimeout = _getIntSysProp("tibco.tibjms.reconnect.attempt.timeout",
		reconnectAttemptTimeout);

	    // Presence test: setting the property to "false" still turns the flag on.
	    allowCallbackClose = _getSysProp("tibco.tibjms.close.in.callback") != null; 
	    ftSwitchException = _getSysProp("tibco.tibjms.ft.switch.exception") != null;
	    ftEventsException = _getBooleanSysProp("tibco.tibjms.ft.events.exception",
				                   ftEventsException); 
	    daemonDispatcher = _getSysProp("tibco.tibjms.daemon.dispatcher") != null;
	    sslTrace = _getSysProp("tibco.tibjms.ssl.trace") != null;
	    sslDebugTrace = _getSysProp("tibco.tibjms.ssl.debug.trace") != null;
	    pingInterval = _getIntSysProp("tibco.tibjms.ping.interval",
                                          pingInterval); 
	    // Null when unset; no default encoding is chosen here.
	    encoding = _getSysProp("tibco.tibjms.message.encoding");
	    _debug = _getSysProp("tibco.tibjms.debug") != null;
	    _debugMagic = _getSysProp("tibco.tibjms.debug.magic") != null;
	    tcp2 = _getSysProp("tibco.tibjms.tcp2") != null;
	    socketConnectTimeout = _getIntSysProp("tibco.tibjms.socket.connect.timeout",
                                                 socketConnectTimeout); 
	    oauth2_fetch_timeout = _getIntSysProp("tibco.tibjms.oauth2.fetch.timeout",
                                                 oauth2_fetch_timeout);

	    // SSL support
	    ssl_vendor = _getSysProp("tibco.tibjms.ssl.vendor");
	    ssl_trace = _getSysProp("tibco.tibjms.ssl.trace");
	    ssl_auth_only = _getSysProp("tibco.tibjms.ssl.auth_only");
	    ssl_debug_trace = _getSysProp("tibco.tibjms.ssl.debug_trace");
	    ssl_verify_host = _getSysProp("tibco.tibjms.ssl.verify_host");
	    // The enable_ name is read only when the primary name is absent, so the primary name wins
	    // when both are set.
	    if (ssl_verify_host == null)
	        ssl_verify_host = _getSysProp("tibco.tibjms.ssl.enable_verify_host");
	    ssl_verify_hostname = _getSysProp("tibco.tibjms.ssl.verify_hostname");
	    if (ssl_verify_hostname == null)
	        ssl_verify_hostname = _getSysProp("tibco.tibjms.ssl.enable_verify_hostname");
	    ssl_expected_hostname = _getSysProp("tibco.tibjms.ssl.expected_hostname");
	    ssl_trusted = _getSysProp("tibco.tibjms.ssl.trusted");
	    ssl_trusted1 = _getSysProp("tibco.tibjms.ssl.trusted1");
	    ssl_trusted2 = _getSysProp("tibco.tibjms.ssl.trusted2");
	    ssl_trusted3 = _getSysProp("tibco.tibjms.ssl.trusted3");
	    ssl_identity = _getSysProp("tibco.tibjms.ssl.identity");
	    ssl_issuer = _getSysProp("tibco.tibjms.ssl.issuer");
	    ssl_issuer1 = _getSysProp("tibco.tibjms.ssl.issuer1");
	    ssl_issuer2 = _getSysProp("tibco.tibjms.ssl.issuer2");
	    ssl_issuer3 = _getSysProp("tibco.tibjms.ssl.issuer3");
	    ssl_private_key = _getSysProp("tibco.tibjms.ssl.private_key");
	    ssl_password = _getSysProp("tibco.tibjms.ssl.password");
	    ssl_ciphers = _getSysProp("tibco.tibjms.ssl.ciphers");
	    // Same fallback as for verify_host: cipher_suites is consulted only when ciphers is unset.
	    if (ssl_ciphers == null)
	        ssl_ciphers = _getSysProp("tibco.tibjms.ssl.cipher_suites");

	    // Multicast support
	    multicastEnabled = _getBooleanSysProp("tibco.tibjms.multicast.enabled",
		multicastEnabled);

	    multicastDaemon = _getSysProp("tibco.tibjms.multicast.daemon");

            // tracing support
            String traceFile=_getSysProp("tibco.tibjms.trace.file");
            // A failure to set the trace file is reported with its stack trace, and loading
            // continues without tracing.
            if (traceFile != null){
                try {
                    TibjmsxTrace.setTraceFile(traceFile);
                } catch (Exception e) {
                    print("\nTIBCO Enterprise Message Service: unable to set the trace file '"+
                        traceFile + "'.\n" + "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
	catch (SecurityException e)
	{
	    // Only this message is printed; fields not yet read keep their declared defaults.
	    print("\nTIBCO Enterprise Message Service: unable to access system properties due to security settings. Using default values.");
	}
        catch (Throwable e)
        {}
    }

    /**
     * Both alphabets share their first 63 characters and have '=' at index 64. They differ only at
     * index 63, which is '/' in the old one and '-' in the new one.
     */
    private static String oldAlphabet;
    private static String newAlphabet;
    private static char[] charToByteWithOldAlphabet;
    private static char[] charToByteWithNewAlphabet;

    /**
     * Each table slot holds the index of that character in its alphabet, so '=' maps to 64 and
     * every character outside the alphabet stays 0.
     */
    static
    {
        oldAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
        newAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-=";
        charToByteWithOldAlphabet = new char[256];
        charToByteWithNewAlphabet = new char[256];

        buildCharToByteTable(oldAlphabet, charToByteWithOldAlphabet);
        buildCharToByteTable(newAlphabet, charToByteWithNewAlphabet);
    }

    /**
     * Per-thread record of the producer, session, connection and order number for the current
     * thread. get returns null on any thread that has not called set. set replaces the previous
     * record rather than stacking onto it.
     */
    static class ListenerCallbackArgs {
        private static ThreadLocal<TibjmsxCallbackThreadInfo> local = new ThreadLocal<TibjmsxCallbackThreadInfo>() {
            
            @Override
            protected synchronized TibjmsxCallbackThreadInfo initialValue() {
                return null;
            }
        };
        
        public static TibjmsxCallbackThreadInfo get() {
            return local.get();
        }
        public static void set(MessageProducer producer, Session session, Connection connection, int order) {
            local.set(new TibjmsxCallbackThreadInfo(producer, session, connection, order));
        }
    }
    
    /**
     * Looks up the exact name first. Only when that is missing and the name lacks a "com." prefix
     * does it retry with the prefix, so tibco.tibjms.debug falls back to com.tibco.tibjms.debug.
     * An empty value is returned as is.
     */
    static String _getSysProp(String name)
    {
	String	tmp = null;

	if (((tmp = System.getProperty(name)) == null) &&
            !name.startsWith("com."))
	    tmp = System.getProperty("com."+ name);

	return tmp;
    }

    /**
     * Uses the same two-name lookup. An empty or non-integer value yields defaultValue instead of
     * failing: "abc" returns the default, and so does " 5" with a leading space, because parseInt
     * rejects whitespace.
     */
    static int _getIntSysProp(String name, int defaultValue)
    {
	String	tmp = null;
	if (((tmp = System.getProperty(name)) == null) &&
            !name.startsWith("com."))
	    tmp = System.getProperty("com."+ name);

	if ((tmp == null) || (tmp.length() == 0))
	    return defaultValue;

	try
	{
	    return Integer.parseInt(tmp);
	}
	catch (NumberFormatException e)
	{}
	
	return defaultValue;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. Any other non-empty value, such
     * as "yes" or "1", therefore returns false rather than defaultValue.
     */
    static boolean _getBooleanSysProp(String name, boolean defaultValue)
    {
	String	tmp = null;
	if (((tmp = System.getProperty(name)) == null) &&
            !name.startsWith("com."))
	    tmp = System.getProperty("com."+ name);

	if ((tmp == null) || (tmp.length() == 0))
	    return defaultValue;

	return Boolean.valueOf(tmp).booleanValue();
    }

    static int
    getIntVersion()
    {
	return intVersion;
    }

    /**
     * Hands out numbers from 1 to 2147483646 in order. Once the counter reaches 2147483646 it
     * wraps back to 1, so the value never reaches Integer.MAX_VALUE or turns negative. The lock
     * gives each caller a distinct number until the wrap.
     */
    static int 
    getResponseID()
    {
	synchronized(responseLock)
		    {
			if (responseID >= 2147483646)
	                    responseID = 1;
	                else
	                    responseID++;

	                return responseID;
	            }
    }

    /**
     * Pre-increment under the lock, so values start at 1 and no two callers receive the same
     * number.
     */
    static long
    getClientIDSeq()
    {
        synchronized (clientIDSeqLock)
        {
            return ++clientIDSeq;
        }
    }

    static long
    getTempIDSeq()
    {
        synchronized(tempIDSeqLock)
        {
            return ++tempIDSeq;
        }
    }

    /**
     * Wraps the description and error code in a plain JMSException and attaches the linked
     * exception only when it is non-null.
     */
    static JMSException
    buildException(String description, String errorCode, Exception linkedException)
    {
	JMSException exception = new JMSException(description, errorCode);
	if (linkedException != null)
	{
	    exception.setLinkedException(linkedException);
	}

	return exception;
    }

    /**
     * Turns a server error reply into the most specific JMS exception its err code matches. A null
     * message means the server dropped the connection, and a message whose _type is not 11 counts
     * as an invalid response; neither case reads any property. An unreadable err becomes -1 and an
     * unreadable desc becomes null, so each branch below can fill in its own default text.
     */
    static JMSException 
    buildException(TibjmsMessage errorMessage)
    throws JMSException
    {
	int	err = -1;
	String	desc = "???";
	String	cause = null; // left null for most exceptions
	
	if(errorMessage == null) {
	    JMSException exception =
		new JMSException("Connection has been terminated by the server");
	    return exception;
	}

	if (errorMessage._type != 11)
	{
	    JMSException exception =
		new JMSException("Invalid server response");
	    return exception;
	}

	try  { err = errorMessage.getIntProperty("err"); } catch (JMSException e) { err = -1; }
	try  { desc = errorMessage.getStringProperty("desc"); } catch (JMSException e) { desc = null; }
	// cause is read only when present, and only the err 107 branch uses it.
	try  { 
            if (errorMessage.propertyExists("cause"))
                cause = errorMessage.getStringProperty("cause"); 
            } catch (JMSException e) { cause = null; }
	

	// Codes with a dedicated type return that type with no error code set. For example, err 21
	// without a desc gives ResourceAllocationException with "Server connection/hosts limit
	// exceeded".
	if      (err == 3)
	{
	    if (desc == null)
		desc = "Invalid destination.";
	    return new InvalidDestinationException(desc, null);
	}
	else if (err == 21)
	{
	    if (desc == null)
		desc = "Server connection/hosts limit exceeded";
	    return new ResourceAllocationException(desc, null);
	}
	else if (err == 19)
	{
	    if (desc == null)
		desc = "Server is out of memory";
	    return new ResourceAllocationException(desc, null);
	}
	else if (err == 52)
	{
	    if (desc == null)
		desc = "Destination memory limit exceeded";
	    return new ResourceAllocationException(desc, null);
	}
	else if (err == 53)
	{
	    if (desc == null)
		desc = "Server memory limit exceeded";
	    return new ResourceAllocationException(desc, null);
	}
	else if (err == 1)
	{
	    if (desc == null)
		desc = "Illegal state.";
	    return new javax.jms.IllegalStateException(desc, null);
	}
	else if (err == 2)
	{
	    if (desc == null)
		desc = "Invalid or duplicate client id.";
	    return new InvalidClientIDException(desc, null);
	}
	else if (err == 27)
	{
	    if (desc == null)
		desc = "Not permitted.";
	    return new JMSSecurityException(desc, null);
	}
	else if (err == 107)
	{
	    if (desc == null)
		desc = "Transaction rolled back due to commit failure " +
		    "or after the fault-tolerant switch";
	    // The server's cause text is attached as a linked JMSException, so callers can see why the
	    // transaction was rolled back.
	    TransactionRolledBackException e =
		new TransactionRolledBackException(desc, null);
	    if (cause != null)
                e.setLinkedException(new JMSException(cause));
	    return e;
	}

	// Any other code, including -1 when err could not be read, becomes a plain JMSException whose
	// error code is the number as text. For example, err 5 with an empty desc gives the message
	// "Operation failed" and the code "5".
	if (desc == null || desc.length() == 0)
	    desc = "Operation failed";
	return new JMSException(desc, String.valueOf(err));
    }

    /**
     * Accepts the two standard delivery modes plus 22; any other value returns false.
     */
    static boolean checkDeliveryMode(int deliveryMode,
                                     Object obj)
    {
	if (deliveryMode != DeliveryMode.PERSISTENT &&
		deliveryMode != DeliveryMode.NON_PERSISTENT &&
                deliveryMode != 22)
	    return false;

	return true;
    }

    /**
     * Accepts the three standard session acknowledge modes and the extra values 22, 23 and 24.
     * Session.SESSION_TRANSACTED, which is 0, is not in the list and returns false.
     */
    static boolean 
    checkAcknowledgeMode(int acknowledgeMode,
                         Object obj)
    {
	if (acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE &&
		acknowledgeMode != Session.AUTO_ACKNOWLEDGE &&
                acknowledgeMode != Session.CLIENT_ACKNOWLEDGE &&
                acknowledgeMode != 23 &&
                acknowledgeMode != 24 &&
                acknowledgeMode != 22)
	    return false;

	return true;
    }

    /**
     * Packs the three parts as decimal digit pairs, so 8, 3, 1 gives 80301. Results compare in
     * version order only while minor and patch stay below 100.
     */
    public static int versionAsNumber(int major, int minor, int patch)
    {
	return (major * 10000) + (minor * 100) + patch;
    }

/**
 * Null strings are dropped; everything else goes to stderr followed by a newline.
 */
public static void print(String s)
    {
        if (s != null)
            System.err.println(s);
    }

    /**
     * The table is indexed directly by character code, so every alphabet character must be below
     * 256.
     */
    private static void buildCharToByteTable(String alphabet,
                                             char[] charToByteTable)
    {
        for (int i = 0; i < alphabet.length(); i++)
            charToByteTable[alphabet.charAt(i)] = (char) i;
    }

    public static String base64Encode(byte[] in)
    {
        return base64Encode(in, false);
    }

    /**
     * Reads three bytes at a time into a 24-bit buffer. A final group of one or two bytes is
     * shifted left so its bits fill whole 6-bit characters, and '=' at index 64 fills the rest.
     * Example: the single byte 0x41 gives padSize 2, the shift makes 0x410, which yields indexes
     * 16 and 16 ("QQ"), then two '=' for "QQ==". Empty input gives an empty string.
     */
    public static String base64Encode(byte[] in, boolean oldAlphabet)
    {

        String alphabet = (oldAlphabet) ? Tibjmsx.oldAlphabet : Tibjmsx.newAlphabet;

        // about 4 output bytes per 3 input bytes, plus room for padding
        byte[] out = new byte[ (in.length * 4) / 3 + 4 + 1];
        long buf = 0;
        int cnt = 0;
        int i, outLen = 0;
        int bufPos = -1;
        byte b;
        // Indexed by where the input ran out: after the first byte of a group two pad characters
        // are needed, after the second one, and after the third none.
        int[] padSize =
            {
            2, 1, 0};

        int inCnt = in.length;
        int inPos = 0;

        while (inCnt > 0)
        { // loop over until input drained

            // read at most 24 bits into buffer
            cnt = 0; // number of bytes in the current buf
            buf = 0; // current buffer
            // -1 survives only for a full group with more input after it. Like 0, it adds no shift
            // and no padding.
            bufPos = -1; // -1 mean the padding is undetermined.
            for (i = 0; i < 3; i++)
            {
                buf <<= 8; // make room for the next byte
                b = in[inPos++];
                buf |= (b & 0xffL);
                --inCnt;
                cnt++;

                if (inCnt <= 0)
                { // when input array is drained.
                    bufPos = padSize[i];
                    break;
                }
            }

            // Here means either bufPos is determined by padding condition or now we have three bytes to deal with.
            switch (bufPos)
            {
                // Shifting by 4 or 2 bits pads the 8 or 16 data bits up to 12 or 18, a multiple of
                // 6.
                case 1:
                    buf <<= 2;
                    break;
                case 2:
                    buf <<= 4;
                    break;
            }

            // cnt bytes produce cnt + 1 characters
            for (i = cnt; i >= 0; i--)
            {
                // Takes 6-bit slices from the high end down, so the first character holds the top
                // bits of the group.
                out[outLen++] = (byte) alphabet.charAt((int) ((buf >> (i * 6)) & 0x3f));
            }

            // Add padding if necessary
            switch (bufPos)
            {
                case 1:
                    out[outLen++] = (byte) alphabet.charAt(0x40);
                    break;
                case 2:
                    out[outLen++] = (byte) alphabet.charAt(0x40);
                    out[outLen++] = (byte) alphabet.charAt(0x40);
                    break;
            }
        }
        return new String(out, 0, outLen);
    }

    /**
     * All the padding characters are discarded to get a more compact base64 string.
     */
    public static String base64EncodeWithoutPadding(byte[] in, boolean oldAlphabet)
    {
        // Unlike base64Encode, the trailing bits are not shifted left, so they sit right-aligned
        // in the last characters. For example, the byte 0x41 gives indexes 1 and 1, "BB", rather
        // than "QQ". base64DecodeWithoutPadding undoes this layout because it also right-aligns.
        String alphabet = (oldAlphabet) ? Tibjmsx.oldAlphabet : Tibjmsx.newAlphabet;

        // about 4 output bytes per 3 input bytes, plus some slack
        byte[] out = new byte[ (in.length * 4) / 3 + 4 + 1];
        long buf = 0;
        int cnt = 0;
        int i, outLen = 0;
        byte b;

        int inCnt = in.length;
        int inPos = 0;

        while (inCnt > 0)
        { // loop over until input drained

            // read at most 24 bits into buffer
            cnt = 0; // number of bytes in the current buf
            buf = 0; // current buffer

            for (i = 0; i < 3; i++)
            {
                buf <<= 8; // make room for the next byte
                b = in[inPos++];
                buf |= (b & 0xffL);
                --inCnt;
                cnt++;

                // Stopping here leaves cnt at 1 or 2 for a short final group, which then produces
                // 2 or 3 characters.
                if (inCnt <= 0)
                { // when input array is drained.
                    break;
                }
            }

            // cnt bytes produce cnt + 1 characters
            for (i = cnt; i >= 0; i--)
            {
                out[outLen++] = (byte) alphabet.charAt((int) ((buf >> (i * 6)) & 0x3f));
            }
        }
        return new String(out, 0, outLen);
    }

    public static byte[] base64Decode(String base64)
    {
        return base64Decode(base64, false);
    }

    /**
     * If the input is not base64 encoded or corrupted/truncated, it may generate unexpected result and the result
     * is not predictable.
     */
    public static byte[] base64Decode(String base64, boolean oldAlphabet)
    {
        // Collects up to four characters per group, 6 bits each, and emits one byte fewer than the
        // characters in the group. Characters outside the alphabet and '=' both read as 0, so
        // padding contributes only zero bits.
        char[] charToByteTable =
            (oldAlphabet) ? Tibjmsx.charToByteWithOldAlphabet : Tibjmsx.charToByteWithNewAlphabet;
        int inCnt = base64.length();

        int dpL = 0;
        if (base64.endsWith("=="))
        {
            dpL = 2;
        }
        else if (base64.endsWith("="))
        {
            dpL = 1;
        } // outLen is the actual output length

        // Expected length of the padded form; for example, "QQ==" gives 4*3/4-2 = 1 byte.
        int outLen = (inCnt * 3) / 4 - dpL;

        byte[] out = new byte[outLen];

        long buf = 0;
        int i, cnt = 0;
        int inPos = 0, outPos = 0;

        while (inCnt > 0)
        {

            buf = 0;
            cnt = 0;
            while (inCnt > 0)
            {
                buf <<= 6; // make room for the next character
                buf |= (charToByteTable[base64.charAt(inPos)] & 0x3fL);
                inPos++;
                --inCnt;

                if (++cnt >= 4)
                {
                    break;
                }
            }

            // In the last group, writing stops once outLen bytes exist, which drops the bytes that
            // carry only padding. For example, "QQ==" builds buf 0x410000, writes 0x41 at i=2 and
            // stops at i=1.
            for (i = cnt - 2; i >= 0; i--)
            {
                if (inCnt <= 0)
                { // tail of input
                    if (outPos >= outLen)
                    {
                        break; // process to the last byte
                    }
                    else
                    { // process all the bits remaining
                        out[outPos++] = (byte) ((buf >> (i * 8)) & 0xff);
                    }
                }
                else
                {
                    out[outPos++] = (byte) ((buf >> (i * 8)) & 0xff);
                }
            }
        } // remove possible redundant data in the output buffer

        byte[] realOut = new byte[outLen];
        System.arraycopy(out, 0, realOut, 0, outLen);
        return realOut;
    }
    /**
     * If the input is not base64 encoded or corrupted/truncated, it may generate unexpected result and the result
     * is not predictable.
     */
    public static byte[] base64DecodeWithoutPadding(String base64, boolean oldAlphabet)
    {
        // Uses the same grouping as base64Decode but no precomputed length. A final group of c
        // characters writes c-1 bytes taken from the right-aligned bits, so "BB" gives buf 0x41
        // and the single byte 0x41. A trailing lone character writes nothing.
        char[] charToByteTable =
            (oldAlphabet) ? Tibjmsx.charToByteWithOldAlphabet : Tibjmsx.charToByteWithNewAlphabet;
        int inCnt = base64.length();

        byte[] out = new byte[(inCnt * 3) / 4 + 3]; // +3 leaves room for the trailing partial group
        long buf = 0;
        int i, cnt = 0;
        int inPos = 0, outPos = 0;

        while (inCnt > 0)
        {

            buf = 0;
            cnt = 0;
            while (inCnt > 0)
            {
                buf <<= 6; // make room for the next character
                buf |= (charToByteTable[base64.charAt(inPos)] & 0x3fL);
                inPos++;
                --inCnt;

                if (++cnt >= 4)
                {
                    break;
                }
            }

            for (i = cnt - 2; i >= 0; i--)
            {
                out[outPos++] = (byte) ((buf >> (i * 8)) & 0xff);
            }
        } // remove possible redundant data in the output buffer

        // Trims the result to the bytes actually written, which is fewer than the buffer size.
        byte[] realOut = new byte[outPos];
        System.arraycopy(out, 0, realOut, 0, outPos);
        return realOut;
    }

    /**
     * Encodes the characters of the given string with the new alphabet, using '=' as padding.
     */
    public static String base64Encode(String s)
    {
        // Uses only the low 8 bits of each char rather than an encoded byte form, so characters
        // above 0xFF lose their high bits. Three characters become four output characters per loop
        // pass.
        if (s == null)
        {
            return null;
        }

        String alphabet = Tibjmsx.newAlphabet;

        // process input byte array
        int pos = 0, len = s.length();

        // do 3 input bytes at a time
        StringBuffer sof = new StringBuffer();

        for (; pos < len - 2; pos += 3)
        {

            // build 24 bit basis, assign 6 bits to each index
            sof.append(alphabet.charAt(((s.charAt(pos)) >> 2) & 0x3F));
            sof.append(alphabet.charAt(((s.charAt(pos) & 0x03) << 4) | ((s.charAt(pos + 1) & 0xF0) >> 4)));
            sof.append(alphabet.charAt(((s.charAt(pos + 1) & 0x0f) << 2) | ((s.charAt(pos + 2) & 0xC0) >> 6)));
            sof.append(alphabet.charAt((s.charAt(pos + 2)) & 0x3F));
        }

        // One leftover character gives two characters plus two '=', and two leftovers give three
        // characters plus one '='. For example, "AB" yields "QUI=" and "A" yields "QQ==".
        if (pos < len)
        {

            // last 1 or 2 characters (last is 2 bytes or 1 byte)
            sof.append(alphabet.charAt(((s.charAt(pos)) >> 2) & 0x3F)); // first byte

            if (pos == len - 1)
            { // if one byte left to feed
                sof.append(alphabet.charAt((s.charAt(pos) & 0x03) << 4)); // second byte
                sof.append('=');
            }
            else
            { // two byte left
                sof.append(alphabet.charAt(((s.charAt(pos) & 0x03) << 4) | ((s.charAt(pos + 1) & 0xF0) >> 4)));
                sof.append(alphabet.charAt((s.charAt(pos + 1) & 0x0f) << 2));
            }
            // Appended in both branches, so the one-character case ends with two '=' in total.
            sof.append('='); // third byte (spillover)
        }
        return new String(sof);
    }

    /**
     * Uses keepTheSignBit false, so the sign bit of a rotated seed is cleared whenever its low bit
     * was 0.
     */
    public static byte[] manglePassword(String password)
    {
        return manglePassword(password, false);
    }

    /**
     * Layout: two seed bytes, two bytes holding (length + 7777) xored with the seeds, then the
     * UTF-8 password padded to a multiple of 16 with random bytes, each byte xored with a seed
     * that is rotated right after use. When {@code keepTheSignBit} is false, a cleared low bit
     * also clears the sign bit of the rotated seed.
     */
    public static byte[] manglePassword(String password, boolean keepTheSignBit)
    {
        // A null password is treated as empty. An empty password yields just the 4-byte header,
        // because 0 is already a multiple of 16.
        if (password == null)
        {
            password = "";
        }
        byte[] orig;
        try
        {
            orig = password.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Fallback body of a single zero byte; UTF-8 is a charset every Java platform must
            // support.
            orig = new byte[1];
            orig[0] = 0;
        }

        int i, v;
        int strLenOrig = orig.length;
        int strLenPaddedTo16 = strLenOrig;

        // pad to a multiple of 16
        if ((strLenPaddedTo16 % 16) != 0)
            strLenPaddedTo16 = ((strLenPaddedTo16 / 16) + 1) * 16;
        strLenPaddedTo16 += 4; // account for the header
        byte[] enc = new byte[strLenPaddedTo16];

        SecureRandom ran = new SecureRandom();
        byte seed1, seed2;
        v = strLenOrig + 4;
        System.arraycopy(orig, 0, enc, 4, orig.length);

        // add random padding to the end
        for (i = v; i < enc.length; i++)
            enc[i] = (byte) ran.nextInt();

	    // the seed value must not be 0 or -1
        while ((v = ran.nextInt()) == 0 || v == -1);
        // seed1 is the low byte of v and seed2 the byte above it.
        seed1 = (byte) v;
        seed2 = (byte) (v >> 8);

        enc[0] = seed1;
        enc[1] = seed2;

        // The header stores strLenOrig + 7777 in two bytes: the low byte xored with seed2 and the
        // high byte with seed1. For example, a 5-byte password gives 7782 = 0x1E66, so enc[2] =
        // seed2 ^ 0x66 and enc[3] = seed1 ^ 0x1E.
        enc[2] = (byte) (enc[1] ^ ((v = strLenOrig + 7777) & 0xFF));
        enc[3] = (byte) (enc[0] ^ ((v >> 8) & 0xFF));

        boolean isNegativeBit = false;
        byte masterSeed = seed1;
        // Even positions use and advance seed1, and odd positions use and advance seed2, so each
        // seed rotates once per two bytes. The four header bytes are not touched by this loop.
        for (i = 4; i < enc.length; i++)
        {
            if ((i % 2) != 0)
                masterSeed = seed2;
            else
                masterSeed = seed1;
            v = enc[i];
            enc[i] = (byte) (v ^ masterSeed);

            // Byte >> 1 is an arithmetic shift that copies the sign bit, so the top bit must be
            // set or cleared explicitly. For example, seed 0x82 has low bit 0 and shifts to 0xC1,
            // which becomes 0x41 when keepTheSignBit is false and stays 0xC1 when it is true. Seed
            // 0x03 shifts to 0x01 and gains 0x80 to become 0x81.
            isNegativeBit = (masterSeed & 0x01) != 0;
            masterSeed = (byte) (masterSeed >> 1);
            if (isNegativeBit)
            {
                masterSeed |= 0x80;
            }
            else if(!keepTheSignBit)
            {
                masterSeed &= 0x7F;
            }

            // The rotated value is stored back, so the next byte of the same parity uses it.
            if ((i % 2) != 0)
                seed2 = masterSeed;
            else
                seed1 = masterSeed;
        }

        return enc;
    }

}
