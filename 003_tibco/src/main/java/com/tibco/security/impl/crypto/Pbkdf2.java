package com.tibco.security.impl.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 key derivation based on an HMAC.
 */
public class Pbkdf2 {

    /**
     * Not instantiable
     */
    private Pbkdf2() {

    }

    /*
     * Exposed methods
     */
    public static byte[] pbkdf2(final char[] password, final byte[] salt,
            final int iterations, final int dklen, final String hmac)
            throws IllegalArgumentException {
        // convert the password from a character array into UTF-8 bytes
        final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // Starts at one byte per char; any non-ASCII char causes an overflow and the buffer
        // doubles.
        ByteBuffer bb = ByteBuffer.allocate(password.length);
        CharBuffer cb = CharBuffer.wrap(password);
        CoderResult cr;

        // mark the position of the buffer, so that if the coder result is
        // 'OVERFLOW' we can
        // call this method again with a bigger buffer
        cb.mark();

        // On overflow, all chars are re-encoded from the mark into the larger buffer, so no
        // partial output carries over.
        do {
            cr = encoder.encode(cb, bb, true);
            checkEncodingResult(cr, cb);

            // resize the output buffer
            if (cr.isOverflow()) {
                final ByteBuffer newBuffer = ByteBuffer
                        .allocate(2 * bb.capacity());
                cb.reset();
                bb = newBuffer;
            }
        } while (cr.isOverflow());
        bb.flip();
        // the password bytes
        final byte[] passwordBytes;
        // get the underlying byte array directly if one exists with the exact
        // same length
        // otherwise do a 'manual' copy of the contents
        if (bb.hasArray()) {
            // The backing array is used directly only when it is exactly full. Otherwise the
            // unused trailing zero bytes would become part of the HMAC key.
            final byte[] ba = bb.array();
            if (ba.length == bb.limit()) {
                passwordBytes = ba;
            } else {
                passwordBytes = toByteArray(bb);
            }
        }
        // there is no byte array in the buffer
        else {
            passwordBytes = toByteArray(bb);
        }

        final Mac mac;
        // create the HMAC according to the parameter
        try {
            mac = Mac.getInstance(hmac);
            // create a key spec from the password bytes
            mac.init(new SecretKeySpec(passwordBytes, hmac));
        } catch (final InvalidKeyException e) {
            throw new IllegalArgumentException(hmac, e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(hmac, e);
        }

        // the length of the HMAC output
        final int hlen = mac.getMacLength();

        // number of blocks computed: the larger of the desired length and
        // the HMAC length
        final int l = Math.max(dklen, hlen);
        // the last block length needs special treatment
        final int r = dklen - (l - 1) * hlen;

        // allocate array to hold result
        final byte dk[] = new byte[l * hlen];
        int off = 0;

        // iterate over all result blocks
        for (int i = 1; i <= l; i++) {
            // compute the current block
            computeBlock(dk, off, mac, salt, iterations, i);
            // go to next block
            off += hlen;
        }

        // truncate the result to the desired length
        if (r < hlen) {
            final byte destkey[] = new byte[dklen];
            System.arraycopy(dk, 0, destkey, 0, dklen);
            return destkey;
        }

        return dk;
    }

    /*
     * Private methods
     */
    /**
     * Copies the contents of a flipped byte buffer up to its limit into a
     * new byte[]
     *
     * @param bb
     *            Bytebuffer
     * @return byte[] with contents of the byte buffer specified
     */
    private static byte[] toByteArray(final ByteBuffer bb) {
        // Reads from the current position and leaves the buffer position at its limit.
        final byte[] out = new byte[bb.limit()];
        bb.get(out);
        return out;
    }

    /**
     * Checks the {@link CoderResult} and throws an appropriate exception
     * 
     * @param cr
     *            CoderResult
     * @param cb
     *            CharBuffer
     */
    private static void checkEncodingResult(final CoderResult cr,
            final CharBuffer cb) {
        // to check if we had encoding errors, specifically malformed input or
        // unmappable characters
        if (cr.isMalformed()) {
            final String message = "Malformed char '"
                    + cb.get(cr.length()) + "'";
            throw new RuntimeException(message);
        } else if (cr.isUnmappable()) {
            final String message = "Unmappable char '"
                    + cb.get(cr.length()) + "'";
            throw new RuntimeException(message);
        }
    }

    /**
     * Writes U1 ^ U2 ^ ... ^ Uc into dest[destPos, destPos + hlen). U1 is the HMAC of salt plus
     * the 4-byte block index, and each later U is the HMAC of the previous one. With zero
     * iterations the block stays all zeros.
     */
    private static void computeBlock(final byte[] dest, final int destPos,
            final Mac mac, final byte[] salt, final int iterations,
            final int blockIndex) {
        final int hlen = mac.getMacLength();
        final byte intBlock[] = new byte[hlen];
        // allocate memory for the salt plus the integer block count
        byte macInput[] = new byte[salt.length + 4];

        // place the salt in the mac input
        System.arraycopy(salt, 0, macInput, 0, salt.length);
        // Block index in 4-byte big-endian after the salt. Example: block 1 gives 00 00 00 01.
        writeBigEndianInt(macInput, salt.length, blockIndex);

        // the H(i) block in the HMAC implementation
        byte macOutput[];
        for (int i = 0; i < iterations; i++) {
            // first iteration uses the salt and the integer block count
            // subsequent iterations use the previous round H(i) output
            macOutput = mac.doFinal(macInput);
            xorInto(intBlock, macOutput);
            // Later rounds hash only the previous output; the salt is not repeated.
            macInput = macOutput;
        }

        // copy into the destination
        System.arraycopy(intBlock, 0, dest, destPos, hlen);
    }

    /**
     * xorInto a = a ^ b
     */
    private static void xorInto(final byte[] a, final byte[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] ^= b[i];
        }
    }

    /**
     * The block index is always at least 1 here, so division matches a right shift and each cast
     * keeps the low 8 bits. Example: 258 gives 00 00 01 02.
     */
    private static void writeBigEndianInt(final byte[] bytes, final int offset,
            final int value) {
        bytes[offset + 0] = (byte) (value / (256 * 256 * 256));
        bytes[offset + 1] = (byte) (value / (256 * 256));
        bytes[offset + 2] = (byte) (value / (256));
        bytes[offset + 3] = (byte) value;
    }
}
