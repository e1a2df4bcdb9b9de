/*
 * Stand-in for the message server: checks the login password. The client sends
 * Tibjmsx.manglePassword(password): two seed bytes, the length (+7777) xored with the seeds, then
 * the UTF-8 password (padded with random bytes to a multiple of 16) xored with the seeds, rotated
 * after each byte. The seeds travel in the first two bytes, so the server applies the same function,
 * with those seeds, to the configured password and compares the bytes it yields (padding aside).
 */
package stubserver;

import java.nio.charset.StandardCharsets;

final class PasswordCheck
{
    private PasswordCheck() {}

    static boolean matches(byte[] enc, String configured, boolean keepTheSignBit)
    {
        byte[] orig = configured.getBytes(StandardCharsets.UTF_8);
        int padded = orig.length;
        if ((padded % 16) != 0)
            padded = ((padded / 16) + 1) * 16;
        if (enc == null || enc.length != padded + 4)
            return false;

        byte seed1 = enc[0];
        byte seed2 = enc[1];
        int v = orig.length + 7777;
        if (enc[2] != (byte) (enc[1] ^ (v & 0xFF)) || enc[3] != (byte) (enc[0] ^ ((v >> 8) & 0xFF)))
            return false;

        for (int i = 4; i < orig.length + 4; i++) {
            byte masterSeed = ((i % 2) != 0) ? seed2 : seed1;
            if (enc[i] != (byte) (orig[i - 4] ^ masterSeed))
                return false;
            boolean isNegativeBit = (masterSeed & 0x01) != 0;
            masterSeed = (byte) (masterSeed >> 1);
            if (isNegativeBit)
                masterSeed |= 0x80;
            else if (!keepTheSignBit)
                masterSeed &= 0x7F;
            if ((i % 2) != 0)
                seed2 = masterSeed;
            else
                seed1 = masterSeed;
        }
        return true;
    }
}
