package com.tibco.security.util;

import java.util.Arrays;

/**
 * Helpers that clear sensitive data from memory. Each wipe method accepts null.
 */
public class TibcryptUtil
{
    private TibcryptUtil()
    {
    }

    public static void wipe(byte[] data)
    {
        if (data != null)
            Arrays.fill(data, (byte) 0);
    }

    public static void wipe(char[] data)
    {
        if (data != null)
            Arrays.fill(data, '\0');
    }

    public static void wipe(StringBuffer data)
    {
        if (data != null)
        {
            // The characters are overwritten before the length is cut, because setLength(0) alone
            // leaves them in the backing array.
            for (int i = 0; i < data.length(); i++)
                data.setCharAt(i, '\0');
            data.setLength(0);
        }
    }

    public static void wipe(StringBuilder data)
    {
        if (data != null)
        {
            for (int i = 0; i < data.length(); i++)
                data.setCharAt(i, '\0');
            data.setLength(0);
        }
    }

    /**
     * Writes data XOR mask into out, for the length of data.
     */
    public static void xorBlock(byte[] data, byte[] mask, byte[] out)
    {
        // Only data.length bytes are processed, so mask and out must be at least that long. out
        // may be data itself, since each byte is read before it is written.
        for (int i = 0; i < data.length; i++)
            out[i] = (byte) (data[i] ^ mask[i]);
    }
}
