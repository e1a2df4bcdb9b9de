/*
 * Holds process-wide client settings and helpers. A static initializer reads tibco.tibjms.* system
 * properties into package-level fields when the class initializes; a name is also tried with a
 * "com." prefix when it is unset. Synchronized counters hand out response, client-id and
 * temporary-id sequence numbers. The class also provides base64 encoding and decoding over one
 * shared alphabet, a password-masking routine that XORs with a random rotating key, and a
 * translator from server error responses to specific JMS exception types, plus checks for delivery
 * and acknowledge modes.
 */
package com.tibco.tibjms;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.ResourceAllocationException;
import javax.jms.TransactionRolledBackException;

public class Tibjmsx implements TibjmsxConst
{
  /**
   * A single message built once with type 10 and shared through this static field.
   */
  static TibjmsMessage response_ok = new TibjmsMessage(10);

  static int intVersion = 3;
  /**
   * Last id handed out by getResponseID and guarded by responseLock; it starts at 0, so the first
   * id returned is 1.
   */
  static int responseID = 0;
  static Object responseLock = new Object();

  /**
   * Guarded by clientIDSeqLock; the first value getClientIDSeq returns is 1.
   */
  static long clientIDSeq = 0;
  static Object clientIDSeqLock = new Object();

  /**
   * Guarded by tempIDSeqLock; the first value getTempIDSeq returns is 1.
   */
  static long tempIDSeq = 0;
  static Object tempIDSeqLock = new Object();

  static boolean allowCallbackClose = false;
  static boolean sslTrace = false;
  static boolean sslDebugTrace = false;
  static boolean ftSwitchException = false;
  static boolean daemonDispatcher = false;

  static String connectAttempts = null;
  static String reconnectAttempts = null;

  static int socketReceiveSize = 0;
  static int socketSendSize = 0;

  /**
   * Set to true by the static initializer whenever tibco.tibjms.debug exists, whatever its value.
   */
  static public boolean _debug = false;
  static int pingInterval = 60;
  static boolean tcp2 = false;
  static String encoding = null;
  static boolean _debugMagic = false;

  /**
   * The 3000 default stays unless the property parses as an int.
   */
  static int socketConnectTimeout = 3000;

  /**
   * The ssl_* strings keep raw property text and are null when unset; nothing in this class parses
   * them.
   */
  static String ssl_vendor = null;
  static String ssl_trace = null;
  static String ssl_debug_trace = null;
  static String ssl_trusted = null;
  static String ssl_trusted1 = null;
  static String ssl_trusted2 = null;
  static String ssl_trusted3 = null;
  static String ssl_expected_hostname = null;
  static String ssl_verify_host = null;
  static String ssl_verify_hostname = null;
  static String ssl_identity = null;
  static String ssl_private_key = null;
  static String ssl_password = null;
  static String ssl_issuer = null;
  static String ssl_issuer1 = null;
  static String ssl_issuer2 = null;
  static String ssl_issuer3 = null;
  static String ssl_ciphers = null;
  static String ssl_renegotiate_size = null;
  static String ssl_renegotiate_interval = null;

  // Looks up a system property, falling back to the "com."-prefixed name.
  static String _getSysProp(String s)
  {
    // The fallback applies only to names not already starting with "com.", so "tibco.tibjms.debug"
    // also tries "com.tibco.tibjms.debug". A SecurityException from getProperty is not caught here
    // and reaches the caller.
    String v = System.getProperty(s);
    if ((v == null) && (!(s.startsWith("com."))))
      v = System.getProperty("com." + s);
    return v;
  }

  /**
   * Uses the same lookup as _getSysProp, then parses decimal text. An unset or empty property
   * returns rv unchanged, and text that Integer.parseInt rejects (e.g. "64k") is swallowed so that
   * rv comes back too. A SecurityException is not caught.
   */
  static int _getIntSysProp(String s, int rv)
  {
    String v = null;
    try
    {
      v = System.getProperty(s);
      if ((v == null) && (!(s.startsWith("com."))))
        v = System.getProperty("com." + s);

      if ((v != null) && (v.length() != 0))
        rv = Integer.parseInt(v);
    }
    catch (NumberFormatException e)
    {  }

    return rv;
  }

  /**
   * Runs once at class initialization. Boolean flags become true when the property merely exists,
   * even if its value is "false". If a lookup throws partway through, later fields keep their
   * defaults.
   */
  static
  {
    try {
      socketReceiveSize = _getIntSysProp("tibco.tibjms.socket.receive", socketReceiveSize);
      socketSendSize = _getIntSysProp("tibco.tibjms.socket.send", socketSendSize);
      connectAttempts = _getSysProp("tibco.tibjms.connect.attempts");
      reconnectAttempts = _getSysProp("tibco.tibjms.reconnect.attempts");
      allowCallbackClose = _getSysProp("tibco.tibjms.close.in.callback") != null;
      ftSwitchException = _getSysProp("tibco.tibjms.ft.switch.exception") != null;
      daemonDispatcher = _getSysProp("tibco.tibjms.daemon.dispatcher") != null;
      sslTrace = _getSysProp("tibco.tibjms.ssl.trace") != null;
      sslDebugTrace = _getSysProp("tibco.tibjms.ssl.debug.trace") != null;
      pingInterval = _getIntSysProp("tibco.tibjms.ping.interval", pingInterval);
      encoding = _getSysProp("tibco.tibjms.message.encoding");
      _debug = _getSysProp("tibco.tibjms.debug") != null;
      _debugMagic = _getSysProp("tibco.tibjms.debug.magic") != null;
      tcp2 = _getSysProp("tibco.tibjms.tcp2") != null;
      socketConnectTimeout = _getIntSysProp("tibco.tibjms.socket.connect.timeout", socketConnectTimeout);

        ssl_vendor = _getSysProp("tibco.tibjms.ssl.vendor");
        ssl_trace = _getSysProp("tibco.tibjms.ssl.trace");
        ssl_debug_trace = _getSysProp("tibco.tibjms.ssl.debug_trace");
        ssl_verify_host = _getSysProp("tibco.tibjms.ssl.verify_host");
        // The alternate name is consulted only when the primary name is unset, so the primary wins
        // when both are given.
        if (ssl_verify_host == null) ssl_verify_host = _getSysProp("tibco.tibjms.ssl.enable_verify_host");
        ssl_verify_hostname = _getSysProp("tibco.tibjms.ssl.verify_hostname");
        if (ssl_verify_hostname == null) ssl_verify_hostname = _getSysProp("tibco.tibjms.ssl.enable_verify_hostname");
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
        if (ssl_ciphers == null) ssl_ciphers = _getSysProp("tibco.tibjms.ssl.cipher_suites");
        ssl_renegotiate_size = _getSysProp("tibco.tibjms.ssl.renegotiate_size");
        ssl_renegotiate_interval = _getSysProp("tibco.tibjms.ssl.renegotiate_interval");

       	} catch (SecurityException se) {
		// A SecurityException prints this notice to stderr, while any other Throwable is ignored
		// silently; fields assigned before the failure keep their new values.
		print("\nTIBCO Enterprise Message Service: unable to access system properties due to security settings. Using default values." );
	} catch (Throwable t) {
    }
  }

  static int getIntVersion()
  {
    return intVersion;
  }

  // Returns the next response id, wrapping back to 1 before overflow.
  static int getResponseID()
  {
    // Wraps at Integer.MAX_VALUE - 1: once that value has been returned, the next call yields 1.
    // Ids therefore run from 1 to MAX_VALUE-1, 0 never reappears, and the int never overflows.
    synchronized (responseLock)
    {
      if (responseID >= (Integer.MAX_VALUE - 1))
        responseID = 1;
      else
        ++responseID;
      return responseID;
    }
  }

  static long getClientIDSeq()
  {
    // Each counter has its own lock, so the three sequences never block one another; these long
    // counters are not wrapped.
    synchronized (clientIDSeqLock)
    {
      clientIDSeq++;
      return clientIDSeq;
    }
  }

  static long getTempIDSeq()
  {
    synchronized (tempIDSeqLock)
    {
      tempIDSeq++;
      return tempIDSeq;
    }
  }

// Base64 encoding
  private static String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
  /**
   * Index 64 is the '=' pad that base64Encode(byte[]) picks for missing input bytes.
   */
  private static char[] alphabet = base64.toCharArray();
  private static byte[] codes = new byte[256];


  /**
   * Builds the reverse table. Every byte outside A-Z, a-z, 0-9, '+' and '/' maps to -1, including
   * '=', so base64Decode skips padding.
   */
  static
  {
    int i;

    for (i = 0; i < 256; i++) codes[i] = -1;
    for (i = 'A'; i <= 'Z'; i++) codes[i] = (byte)(i - 'A');
    for (i = 'a'; i <= 'z'; i++) codes[i] = (byte)(26 + i - 'a');
    for (i = '0'; i <= '9'; i++) codes[i] = (byte)(52 + i - '0');
    codes['+'] = 62;
    codes['/'] = 63;
  }

  public static String base64Encode(byte[] b)
  {
    // Four output chars for each started group of three bytes; e.g. 4 bytes give ((4+2)/3)*4 = 8
    // chars, and an empty array gives an empty string.
    char[] out = new char[((b.length + 2) / 3) * 4];
    int i = 0;
    int index = 0;

    while (i < b.length)
    {
      boolean quad = false;
      boolean trip = false;

      // Packs up to three bytes into 24 bits of val; the 0xff masks stop negative bytes from
      // sign-extending.
      int val = (0xff & b[i]) << 8;
      if ((i + 1) < b.length)
      {
        val |= (0xff & b[i + 1]);
        trip = true;
      }
      val <<= 8;
      if ((i + 2) < b.length)
      {
        val |= (0xff & b[i + 2]);
        quad = true;
      }
      // Fills the quad from its last char backwards and uses '=' where the second or third byte is
      // missing. For the single byte 0x4D: val=0x4D0000, positions 3 and 2 get '=',
      // (val>>12)&0x3f=16 gives 'Q', and >>6 gives 19, 'T', so the result is "TQ==".
      out[index + 3] = alphabet[(quad ? (val & 0x3f) : 64)];
      val >>= 6;
      out[index + 2] = alphabet[(trip ? (val & 0x3f) : 64)];
      val >>= 6;
      out[index + 1] = alphabet[val & 0x3f];
      val >>= 6;
      out[index + 0] = alphabet[val & 0x3f];
      i += 3;
      index += 4;
    }
    return new String(out);
  }

  // Characters outside the base64 alphabet are skipped.
  public static byte[] base64Decode(String s)
  {
    char[] in = s.toCharArray();
    int count = in.length;

    // Counts the valid chars first so the output array can be sized exactly.
    for (int i = 0; i < in.length; ++i)
    {
      if (in[i] > 255 || codes[in[i]] < 0)
        --count;
    }

    // Every 4 valid chars give 3 bytes, a remainder of 3 gives 2 bytes and a remainder of 2 gives
    // 1; a remainder of 1 adds nothing, since 6 bits cannot make a byte. For "TQ==" the count is
    // 2, so len is 1.
    int len = (count / 4) * 3;
    if (count % 4 == 3) len += 2;
    if (count % 4 == 2) len++;

    int shifts = 0;
    int accum = 0;
    int index = 0;
    byte[] out = new byte[len];

    for (int i = 0; i < in.length; ++i)
    {
      int value = (in[i] > 255) ? -1 : codes[in[i]];

      if (value >= 0)
      {
        // Each char adds 6 bits; when 8 or more are pending, the oldest 8 become a byte and the &
        // 0xff drops bits already emitted. For 'T','Q': accum=19, then (19<<6)|16=1232 with shifts
        // 12, which drops to 4, and (1232>>4)&0xff=77=0x4D.
        accum <<= 6;
        shifts += 6;
        accum |= value;
        if (shifts >= 8)
        {
          shifts -= 8;
          out[index++] = (byte) ((accum >> shifts) & 0xff);
        }
      }
    }
    // Throws if the bytes written differ from the precomputed length.
    if (index != out.length) throw new Error("Miscalculated data length (wrote " + index + " instead of " + out.length + ")");
    return out;
  }

  public static String base64Encode(String s1)
  {
    // A null argument returns null. Only the low 8 bits of each char feed the output, so the input
    // is treated as one byte per char.
    if (s1 == null)
      return null;

    int i = 0;
    int slen = s1.length();
    StringBuffer s2 = new StringBuffer();

    // Handles full triples; the bound slen-2 leaves a tail of 0, 1 or 2 chars.
    for (i = 0; i < slen - 2; i += 3)
    {
      s2.append(base64.charAt((s1.charAt(i) >> 2) & 0x3F));
      s2.append(base64.charAt(((s1.charAt(i) & 0x3) << 4) | ((s1.charAt(i + 1) & 0xF0) >> 4)));
      s2.append(base64.charAt(((s1.charAt(i + 1) & 0xF) << 2) | ((s1.charAt(i + 2) & 0xC0) >> 6)));
      s2.append(base64.charAt(s1.charAt(i + 2) & 0x3F));
    }
    if (i < slen)
    {
      s2.append(base64.charAt((s1.charAt(i) >> 2) & 0x3F));
      // With one leftover char, '=' is appended here and again below, giving two pads. With two
      // leftover chars only the trailing '=' is added. For example "M" becomes "TQ==".
      if (i == slen - 1)
      {
        s2.append(base64.charAt((s1.charAt(i) & 0x3) << 4));
        s2.append('=');
      }
      else
      {
        s2.append(base64.charAt(((s1.charAt(i) & 0x3) << 4) | ((s1.charAt(i + 1) & 0xF0) >> 4)));
        s2.append(base64.charAt((s1.charAt(i + 1) & 0xF) << 2));
      }
      s2.append('=');
    }
    return new String(s2);
  }

// some simple utility functions

  public static byte [] manglePassword(String password)
  {
    // Passes signed=false, which makes each key step below a plain one-bit right rotation.
    return manglePassword(password, false);
  }

  // Pads the UTF-8 password with random bytes and XORs it with a rotating
  // two-byte key stored in the first two bytes of the result.
  public static byte [] manglePassword(String password, boolean signed)
  {
    // A null password is treated as empty: 0 data bytes give a 4-byte result that is header only.
    if (password == null)
      password = "";

    byte [] buffer = null;
    try
    {
      buffer = password.getBytes("UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      // If UTF8 is unavailable, a single zero byte is masked instead, so datalen is 1.
      buffer = new byte[1];
      buffer[0] = 0;
    }

    int datalen = buffer.length;

    int rndlen = 0;
    // Rounds the data up to a multiple of 16 and adds the 4 header bytes: 6 bytes give 20, 16 give
    // 20 and 17 give 36.
    if ((datalen % 16) != 0)
      rndlen = ((datalen / 16) + 1) * 16 + 4;
    else
      rndlen = datalen + 4;

    byte [] outbuffer = new byte[rndlen];

    Random rand = new SecureRandom();
    
    System.arraycopy(buffer, 0, outbuffer, 4, buffer.length);
    buffer = null;

    // Fills the bytes after the password with random values; the true length is recoverable only
    // from header bytes 2 and 3.
    for (int i = datalen + 4; i < outbuffer.length; i++)
      outbuffer[i] = (byte)rand.nextInt();

    int randross = 0;
    // Draws the whole int again while it is 0 or -1; only its low two bytes become the key.
    do {randross = rand.nextInt();} while ((randross == 0) || (randross == -1));
    byte [] rndrossov = new byte[2];
    rndrossov[0] = (byte)randross;
    rndrossov[1] = (byte)(randross >> 8);

    outbuffer[0] = rndrossov[0];
    outbuffer[1] = rndrossov[1];

    // Header bytes 2 and 3 hold the low and high bytes of datalen + 0x1e61, crossed with the key:
    // byte 2 is XORed with key byte 1 and byte 3 with key byte 0.
    outbuffer[2] = (byte)((datalen + 0x1e61) ^ outbuffer[1]);
    outbuffer[3] = (byte)(((datalen + 0x1e61) >> 8) ^ outbuffer[0]);

    for (int edi = 4; edi < outbuffer.length; edi++)
    {
      // Odd positions use key byte 1 and even positions key byte 0; each byte is XORed, then that
      // key byte is shifted for its next use.
      byte bh = rndrossov[(edi % 2 != 0) ? 1 : 0];

      outbuffer[edi] = (byte)(outbuffer[edi] ^ bh);

      int t2 = (bh & 0x1);
      // The byte shift sign-extends. With 0x82 the low bit is 0 and >>1 gives 0xC1: unsigned mode
      // clears bit 7 to 0x41, a true rotate, while signed mode keeps 0xC1. With 0x81 both modes
      // give 0xC0.
      bh = (byte)(bh >> 1);
      if (t2 != 0)
        bh = (byte)(bh | 0x80);
      else
      {
        if (!signed)
          bh = (byte)(bh & 0x7f);
      }

      // Writes the shifted key byte back so the next position of the same parity uses it.
      if ((edi % 2) != 0)
        rndrossov[1] = bh;
      else
        rndrossov[0] = bh;
    }
    return outbuffer;
  }

  static JMSException buildException(String detail, String code, Exception e)
  {
    JMSException ex = new JMSException(detail, code);
    // A non-null cause is attached with setLinkedException.
    if (e != null)
      ex.setLinkedException(e);
    return ex;
  }

  // Maps the error code of a server error response to a JMS exception.
  static JMSException buildException(TibjmsMessage response) throws JMSException
  {
    // A null response is reported as the server having dropped the connection.
    if (response == null)
      return new JMSException("Connection has been terminated by the server");

    // Only type 11 responses are read for err and desc; any other type becomes a generic error.
    if (response._type != 11)
      return new JMSException("Invalid server response");

    // An absent or unreadable err becomes -1, which matches no specific case and ends in a generic
    // JMSException with code "-1".
    int error = -1;
    try {
      error = response.getIntProperty("err");
    } catch (JMSException ex) {
      error = -1;
    }
    String desc = null;
    String detail;
    try {
      desc = response.getStringProperty("desc");
    } catch (JMSException ex) {
      desc = null;
    }

    // Each recognized code selects a JMS subtype. The server's desc replaces the fixed text
    // whenever it is non-null, even when empty, unlike the generic branch below.
    if (error == 3)
    {
      detail = (desc != null) ? desc : "Invalid destination.";
      return new InvalidDestinationException(detail, null);
    }
    if (error == 21)
    {
      detail = (desc != null) ? desc : "Server connection/hosts limit exceeded";
      return new ResourceAllocationException(detail, null);
    }
    if (error == 19)
    {
      detail = (desc != null) ? desc : "Server is out of memory";
      return new ResourceAllocationException(detail, null);
    }
    if (error == 52)
    {
      detail = (desc != null) ? desc : "Destination memory limit exceeded";
      return new ResourceAllocationException(detail, null);
    }
    if (error == 53)
    {
      detail = (desc != null) ? desc : "Server memory limit exceeded";
      return new ResourceAllocationException(detail, null);
    }
    if (error == 1)
    {
      detail = (desc != null) ? desc : "Illegal state.";
      return new javax.jms.IllegalStateException(detail, null);
    }
    if (error == 2)
    {
      detail = (desc != null) ? desc : "Invalid or duplicate client id.";
      return new InvalidClientIDException(detail, null);
    }
    if (error == 27)
    {
      detail = (desc != null) ? desc : "Not permitted.";
      return new JMSSecurityException(detail, null);
    }
    if (error == 107)
    {
      detail = (desc != null) ? desc : "Transaction rolled back due to commit failure or after the fault-tolerant switch";
      return new TransactionRolledBackException(detail, null);
    }

    // In the generic case an empty or absent desc becomes "Operation failed", and the numeric code
    // is passed as the error code string.
    if (desc != null && desc.length() != 0)
      detail = desc;
    else
      detail = "Operation failed";
    return new JMSException(detail, String.valueOf(error));
  }

  static boolean checkDeliveryMode(int mode, Object conn)
  {
    // persistent, non-persistent or reliable
    if (((mode == javax.jms.DeliveryMode.PERSISTENT) ||
         (mode == javax.jms.DeliveryMode.NON_PERSISTENT) ||
         (mode == 22)))
      return true;
    return false;
  }

  static boolean checkAcknowledgeMode(int mode, Object conn)
  {
    // the standard JMS modes plus the TIBCO-specific modes 22, 23 and 24
    if ((mode == javax.jms.Session.AUTO_ACKNOWLEDGE) ||
        (mode == javax.jms.Session.CLIENT_ACKNOWLEDGE) ||
        (mode == javax.jms.Session.DUPS_OK_ACKNOWLEDGE) ||
        (mode == 22) ||
        (mode == 23) ||
        (mode == 24))
          return true;
    else
      return false;
  }

  public static int versionAsNumber(int major, int minor, int patch)
  {
    // For (4, 2, 1) this gives 40201; minor and patch each get two decimal digits, so values of
    // 100 or more spill into the next field.
    return major * 10000 + minor * 100 + patch;
  }

  public static void print(String s)
  {
    // Null is ignored; everything else goes to stderr.
    if (s != null)
      System.err.println(s);
  }

  public static String checkExpire()
  {
    // Returns null on every call.
    return null;
  }
}
