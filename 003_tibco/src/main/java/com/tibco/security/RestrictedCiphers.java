package com.tibco.security;

/**
 * Restriction of the cipher suites an SSL client or server enables.
 */
public interface RestrictedCiphers
{
    /**
     * Cipher strengths, weakest restriction first; the ordinal is the code passed to
     * {@link #setDisabledCiphers(int)}.
     */
    public enum CipherStrength
    {
        AllCiphers,
        NoExportableCiphers,
        AtLeast128Bit,
        MoreThan128Bit,
        AtLeast256Bit;

        public static CipherStrength fromOrdinal(int ordinal)
        {
            // Codes follow declaration order, so reordering the constants changes their meaning; a
            // code below 0 or above 4 throws ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }
    }

    /**
     * Enables only the cipher suites of the strength with the given code.
     */
    public void setDisabledCiphers(int cipherStrengthCode);

    public int getDisabledCiphers();
}
