/*
 * Reads typed values from map-message entries and message properties, and converts passwords to
 * and from a masked byte form. Each two-argument reader calls its three-argument form with 0,
 * false or null as the default. The numeric readers accept any Number and narrow it with the
 * matching xxxValue call, so out-of-range values are truncated rather than rejected.
 * manglePassword and unmanglePassword work as a pair: the second reads the header written by the
 * first and replays the same rolling XOR keys.
 */
package com.tibco.tibjms.admin;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * AdminUtils is a utility class.
 * This class is used internally by TIBCO EMS client APIs.
 */
class AdminUtils
{
    /**
     * Returns null for an absent or non-map entry; BridgeInfo relies on this null to end its loop
     * over numbered "bridge" entries.
     */
    public static MapMessage getMapMsg( MapMessage msg, String property )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof MapMessage) )
            return null;

        MapMessage 	inner = (MapMessage)obj;
        return inner;
    }

    public static boolean getBoolean( MapMessage msg, String property )
        throws JMSException
    {
        return getBoolean( msg, property, false );
    }

    /**
     * Any non-Boolean entry, such as the string "true", falls back to defaultValue.
     */
    public static boolean getBoolean( MapMessage msg, String property, boolean defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof Boolean) )
            return defaultValue;

        return ((Boolean)obj).booleanValue();
    }

    public static long getLong( MapMessage msg, String property )
        throws JMSException
    {
        return getLong( msg, property, 0 );
    }

    /**
     * A Double 2.9 yields 2, because longValue truncates.
     */
    public static long getLong( MapMessage msg, String property, long defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return ((Number)obj).longValue();
    }

    public static int getInt( MapMessage msg, String property )
        throws JMSException
    {
        return getInt( msg, property, 0 );
    }

    /**
     * A Long 4294967297 yields 1, because intValue keeps only the low 32 bits.
     */
    public static int getInt( MapMessage msg, String property, int defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).intValue();
    }

    public static short getShort( MapMessage msg, String property )
        throws JMSException
    {
        return getShort( msg, property, (short) 0 );
    }

    /**
     * 70000 yields 4464, because shortValue keeps only the low 16 bits.
     */
    public static short getShort( MapMessage msg, String property, short defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).shortValue();
    }

    public static double getDouble( MapMessage msg, String property )
        throws JMSException
    {
        return getDouble( msg, property, 0 );
    }

    public static double getDouble( MapMessage msg, String property, double defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).doubleValue();
    }

    public static String getString( MapMessage msg, String property )
        throws JMSException
    {
        return getString( msg, property, null );
    }

    /**
     * Unlike the numeric readers, an absent entry returns null rather than defaultValue. The
     * default is used only when the entry holds something other than a String.
     */
    public static String getString( MapMessage msg, String property, String defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj != null && !(obj instanceof String) )
            return defaultValue;

        return (String)obj;
    }

    public static byte getByte( MapMessage msg, String property )
        throws JMSException
    {
        return getByte( msg, property, (byte) 0 );
    }

    public static byte getByte( MapMessage msg, String property, byte defaultValue )
        throws JMSException
    {
        Object obj = msg.getObject( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).byteValue();
    }

    /**
     * No type check and no default: the MapMessage's own getBytes rules decide the result.
     */
    public static byte[] getBytes( MapMessage msg, String property )
        throws JMSException
    {
        return msg.getBytes( property );
    }

    public static boolean getBooleanProp( Message msg, String property )
        throws JMSException
    {
        return getBooleanProp( msg, property, false );
    }

    /**
     * The Prop readers apply the same rules to message properties, read through getObjectProperty
     * instead of map entries.
     */
    public static boolean getBooleanProp( Message msg, String property, boolean defaultValue )
        throws JMSException
    {
        Object obj = msg.getObjectProperty( property );
        if (obj == null || !(obj instanceof Boolean) )
            return defaultValue;

        return ((Boolean)obj).booleanValue();
    }

    public static long getLongProp( Message msg, String property )
        throws JMSException
    {
        return getLongProp( msg, property, 0 );
    }

    public static long getLongProp( Message msg, String property, long defaultValue )
        throws JMSException
    {
        Object obj = msg.getObjectProperty( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return ((Number)obj).longValue();
    }

    public static int getIntProp( Message msg, String property )
        throws JMSException
    {
        return getIntProp( msg, property, 0 );
    }

    public static int getIntProp( Message msg, String property, int defaultValue )
        throws JMSException
    {
        Object obj = msg.getObjectProperty( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).intValue();
    }

    public static short getShortProp( Message msg, String property )
        throws JMSException
    {
        return getShortProp( msg, property, (short) 0 );
    }

    public static short getShortProp( Message msg, String property, short defaultValue )
        throws JMSException
    {
        Object obj = msg.getObjectProperty( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).shortValue();
    }

    public static double getDoubleProp( Message msg, String property )
        throws JMSException
    {
        return getDoubleProp( msg, property, 0 );
    }

    public static double getDoubleProp( Message msg, String property, double defaultValue )
        throws JMSException
    {
        Object obj = msg.getObjectProperty( property );
        if (obj == null || !(obj instanceof Number) )
            return defaultValue;

        return  ((Number)obj).doubleValue();
    }

    public static String getStringProp( Message msg, String property )
        throws JMSException
    {
        return getStringProp( msg, property, null );
    }

    /**
     * As with getString, an absent property returns null and not defaultValue.
     */
    public static String getStringProp( Message msg, String property, String defaultValue )
        throws JMSException
    {
        Object obj = msg.getObjectProperty( property );
        if (obj != null && !(obj instanceof String) )
            return defaultValue;

        return (String)obj;
    }

    /**
     * Rotates the byte right by one bit, moving the low bit to the top: 0x03 becomes 0x81 and 0x80
     * becomes 0x40. Masking with 0x7F clears the sign bits that >> copies in for negative bytes.
     */
    private static byte _obfuscateGetInc( byte b1 ) {
        return (byte)( ((b1 & 0x1) != 0) ? ((b1>>1) | 0x80) : (b1>>1) & (byte)0x7F );
    }

    /**
     * Output is 4 header bytes (key1, key2, then the masked length) followed by the masked
     * password and random padding. A null password is treated as empty.
     */
    public static byte[] manglePassword( String password ) {
        if ( password == null )
            password = "";

        byte[] buf;
        try {
            buf = password.getBytes( "UTF8" );
        } catch( UnsupportedEncodingException e ) {
            // If the encoding lookup fails, the payload becomes a single zero byte, so len is 1.
            buf = new byte[1];
            buf[0] = 0;
        }

        int len;
        len = buf.length;
        int len2;
        // Rounds the payload up to a multiple of 16 and adds 4 header bytes: len 5 gives 20, len
        // 16 gives 20, and len 0 gives 4.
        if( (len%16) != 0 ) {
            len2 = (len/16+1) * 16 + 4;
        } else {
            len2 = len + 4;
        }

        byte[] obfuscated = new byte[len2];
        // Seeded from the current time, so keys and padding differ between calls.
        Random r = new Random( System.currentTimeMillis() );

        // The header occupies bytes 0 to 3, so the password starts at offset 4.
        System.arraycopy( buf, 0, obfuscated, 4, buf.length );

        // fill the remaining of the buf with random data
        for( int i = len+4; i < len2; i++ ) {
            // Padding bytes are masked in the loop below like the payload.
            obfuscated[i] = (byte)r.nextInt();
        }

        int xkey;
        byte key1,key2,k1,k2;
        do {
            xkey = r.nextInt();
        } while ( (xkey == 0) || (xkey == -1) );
        key1 = (byte)xkey;
        key2 = (byte)(xkey>>8);

        obfuscated[0] = key1;
        obfuscated[1] = key2;

        // Stores len+7777 as a low and a high byte, each XORed with a key byte. For len 5 the
        // value is 7782 = 0x1E66, so byte 2 is 0x66^key2 and byte 3 is 0x1E^key1.
        obfuscated[2] = (byte) ( (len+7777) ^ obfuscated[1] );
        obfuscated[3] = (byte) ( ( (len+7777) >> 8) ^ obfuscated[0] );

        k1 = key1; k2 = key2;
        for( int i = 4; i < len2; i++ ) {
            byte k;
            k = ( (i%2) != 0 ) ? k2 : k1;
            obfuscated[i] ^= k;
            byte k_next = _obfuscateGetInc( k );
            if ( (i%2) != 0 ) {
                k2 = k_next;
            } else {
                k1 = k_next;
            }
        }
        return obfuscated;
    }

    public static String unmanglePassword( byte[] obfuscated )
        throws TibjmsAdminException {
        // Null or zero-length input is rejected before any header byte is read.
        if ( (obfuscated == null) || (obfuscated.length == 0) ) 
            throw new TibjmsAdminException("Empty buffer");

        byte key1,key2,k1,k2;
                            
        key1 = obfuscated[0];
        key2 = obfuscated[1];

        int len;
        // Undoes the key XORs on bytes 2 and 3 to rebuild the 16-bit stored value, then subtracts
        // 7777 to get the payload length.
        len = ( obfuscated[2] ^ obfuscated[1] ) & 0xFF;
        len |= ( ( obfuscated[3] ^ obfuscated[0] ) << 8 ) & 0xFF00;
        len -= 7777;

        // check the length makes sense
        if ( ( len < 0 ) ||  ( obfuscated.length  < (len + 4) ) ) {
            // Thrown when the decoded length is negative or larger than the bytes after the
            // header; extra trailing bytes are allowed.
            throw new TibjmsAdminException("Corrupt buffer");
        }

        byte[] buf = new byte[len];

        // Only len bytes are copied, so the padding after the payload is dropped.
        System.arraycopy( obfuscated, 4, buf, 0, len );

        k1 = key1; k2 = key2;
        // Index i here is source offset i+4, which has the same parity, so each byte is XORed with
        // the same key sequence manglePassword applied.
        for( int i = 0; i < len; i++ ) {
            byte k;
            k = ( (i%2) != 0 ) ? k2 : k1;
            buf[i] ^= k;
            byte k_next = _obfuscateGetInc( k );
            if ((i%2) != 0) {
                k2 = k_next;
            } else {
                k1 = k_next;
            }
        }
        try {
            return ( new String( buf, "UTF8" ) );
        } catch ( UnsupportedEncodingException e ) {
            throw new TibjmsAdminException("Could not convert password to UTF8", e);
        }
        
    }

}
