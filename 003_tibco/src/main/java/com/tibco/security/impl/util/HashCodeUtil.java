package com.tibco.security.impl.util;

import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.util.TibcryptUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Byte array, hex and Base64 helpers for hash and key strings.
 */
public class HashCodeUtil
{
    private HashCodeUtil()
    {
    }

    /**
     * Returns a new array holding the first array followed by the second.
     */
    public static byte[] append(byte[] first, byte[] second)
    {
        // The result is a new array and neither input changes; lengths 3 and 5 give 8 bytes, with
        // the second array starting at index 3.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Same as {@link #append(byte[], byte[])}.
     */
    public static byte[] concatenateBlock(byte[] first, byte[] second)
    {
        return append(first, second);
    }

    /**
     * Base64 encoding of the first array followed by the second.
     */
    public static String concatenate64(byte[] first, byte[] second)
    {
        return Base64.encode(append(first, second));
    }

    /**
     * Decodes a Base64 string and splits it after the given number of bytes.
     * 
     * @return the leading bytes at index 0 and the rest at index 1
     */
    public static byte[][] splitBase64String(String base64, int length)
    {
        byte[] all = Base64.decode(base64);
        // A length greater than the decoded size throws NegativeArraySizeException; an equal
        // length leaves index 1 empty.
        byte[][] parts = new byte[][] {new byte[length], new byte[all.length - length]};
        System.arraycopy(all, 0, parts[0], 0, length);
        System.arraycopy(all, length, parts[1], 0, parts[1].length);
        return parts;
    }

    /**
     * Hex string of the salt and the hash, separated by a colon.
     */
    public static String buildMD5String(byte[] salt, byte[] hash)
    {
        return toHex(salt) + ":" + toHex(hash);
    }

    /**
     * Two upper case hex digits per byte.
     */
    public static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            // The shift keeps the sign, hence the mask: 0xA5 is -91, -91 >> 4 is -6, and -6 & 0x0f
            // is 10, which is written as A.
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0x0f, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0x0f, 16)));
        }
        return sb.toString();
    }

    /**
     * Inverse of {@link #toHex(byte[])}; either case is read.
     * 
     * @throws NumberFormatException if the string is not hex
     */
    public static byte[] fromHex(String hex)
    {
        // An odd digit at the end is dropped: "ABC" gives the single byte 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The cast keeps the low 8 bits, so "FF" parses as 255 and is stored as -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * True for a non-empty string of hex digits.
     */
    public static boolean isHex(String s)
    {
        // Null and the empty string are not hex, although fromHex("") would return an empty array.
        if (s == null || s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++)
        {
            if (Character.digit(s.charAt(i), 16) == -1)
                return false;
        }
        return true;
    }

    /**
     * Encodes the characters with the platform's default charset.
     */
    public static byte[] charToByte(char[] chars)
    {
        // The result depends on the JVM's default charset, so the same chars can give other bytes
        // on another machine.
        return encode(chars, Charset.defaultCharset());
    }

    /**
     * Encodes the characters with the named charset.
     */
    public static byte[] charToByte(char[] chars, String encoding)
        throws UnsupportedEncodingException
    {
        // A legal but unsupported name gives the checked UnsupportedEncodingException instead of
        // an exception from Charset.forName.
        if (!Charset.isSupported(encoding))
            throw new UnsupportedEncodingException(encoding);
        return encode(chars, Charset.forName(encoding));
    }

    private static byte[] encode(char[] chars, Charset charset)
    {
        ByteBuffer buffer = charset.encode(CharBuffer.wrap(chars));
        // remaining() is the encoded length; the backing array may be longer than that.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // the encoder's buffer holds the clear bytes too
        if (buffer.hasArray())
            TibcryptUtil.wipe(buffer.array());
        return bytes;
    }
}
