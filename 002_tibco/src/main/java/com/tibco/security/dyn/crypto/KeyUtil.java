/*
 * Holds symmetric keys at process and thread scope, hides raw key bytes with a seed tied to the
 * local host name, and derives keys from a callback password plus arbitrary arguments. encodeKey
 * and decodeKey work as a pair. encodeKey puts a flag byte first that records where its seed came
 * from. decodeKey reads that byte back through seedFromFlag to rebuild the same 16-byte seed,
 * provided the host name and the seed file are unchanged. When the class loads, the static
 * initializer uses decodeKey to install a process key from a system property. buildKey hashes a
 * constant, the password and the flattened arguments, so the same input always gives the same key.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.Hasher;
import com.tibco.security.impl.E;
import com.tibco.security.impl.F;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Utilities for using keys.
 * 
 */
public class KeyUtil {
    /**
     * Per-thread key slot: each thread sees only what it set itself, and null until then.
     */
    private static ThreadLocal<SecretKey> threadKey = new ThreadLocal<SecretKey>();
    /**
     * Process-wide key shared by all threads; it is null unless setKey or the static initializer
     * assigns it.
     */
    private static SecretKey processKey = null;

    static {
        // Runs once at class load; if the property is absent, processKey stays null.
        final String sk = System.getProperty("com.tibco.security.dyn.sk");
        if (sk != null) {
            try {
                int offset = 0;
                // An optional "#!#" prefix is skipped, so "#!#abc" and "abc" give the same input.
                if (sk.startsWith("#!#")) {
                    offset = 3;
                }
                final String encoded = sk.substring(offset);
                // The text is converted by E and then passed to decodeKey, which expects a leading
                // flag byte; the result becomes an AES key spec.
                final byte[] encodedKey = E.Ò00000(encoded);
                final byte[] raw = KeyUtil.decodeKey(encodedKey);
                setKey(new SecretKeySpec(raw, "AES"));
            } catch (final Exception ex) {
                // A failure here aborts class initialization, so the JVM raises
                // ExceptionInInitializerError and KeyUtil is unusable in that class loader.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Set an active symmetric key for the current thread.
     * 
     * @param secretKey may be null
     */
    public static void setThreadKey(final SecretKey secretKey) {
        // Null clears the slot for this thread only; pooled threads keep their value until it is
        // reset.
        threadKey.set(secretKey);
    }

    /**
     * Get the active key, see {@link #setThreadKey(SecretKey)}.
     * 
     * @return the key, or null if none has been set on this thread
     */
    public static SecretKey getThreadKey() {
        return threadKey.get();
    }

    /**
     * Set the process-wide key.
     * 
     * @param key may be null
     */
    public static void setKey(final SecretKey key) {
        // Replaces any key the static initializer installed; null removes it.
        KeyUtil.processKey = key;
    }

    /**
     * 
     * @return the key, or null if not set
     */
    public static SecretKey getKey() {
        return processKey;
    }

    /**
     * Encode, obfuscate, a key.
     * 
     * @param key the key to secure
     * @return an encoded key
     */
    public static byte[] encodeKey(final byte[] key) {
        // The seed is zeroed in finally even if encoding throws.
        byte[] seed = new byte[16];
        try {
            final byte sflag = deriveSeed(seed);
            final char[] encKey = F.b2c(key);
            final byte[] encoded = F.getInstance().rename(encKey, 0, seed);
            // The output is one flag byte followed by F's bytes. For example, 5 bytes from F
            // become 6 bytes, starting with -64 (0xC0) when the seed file was read.
            return HashCodeUtil.concatenateBlock(new byte[]{sflag}, encoded);
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            TibcryptUtil.wipe(seed);
        }
    }

    /**
     * Fills the array with the first 16 bytes of a hash over the seed source and the local host
     * name. It returns -128 (0x80) for a two-byte source, as the fallback is, and -64 (0xC0)
     * otherwise. Only 0xC0 has bit 0x40, which is the bit seedFromFlag tests.
     */
    static byte deriveSeed(final byte[] seed) {
        byte sflag;
        // readSeed(false) substitutes the fallback for a missing TIBCO_HOME, a missing file or a
        // missing seed entry instead of throwing.
        final byte[] seedSource = readSeed(false);
        final byte[] sb;
        try {
            // A failed host-name lookup or hash error is rethrown unchecked.
            sb = Hasher.generateHash(31, seedSource, "SHA", InetAddress.getLocalHost().getHostName().toCharArray());
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
        // This is checked only with assertions enabled; the copy reads seed.length bytes of the
        // hash.
        assert seed.length == 16;
        System.arraycopy(sb, 0, seed, 0, seed.length);
        if (seedSource.length == 2) {
            sflag = (byte) -128;
        } else {
            sflag = (byte) -64;
        }
        return sflag;
    }

    /**
     * TIBCO_HOME is taken from the system property first and then from the environment;
     * <home>/.seed.bin is loaded as properties and its seed entry is converted by E. With throwEx
     * true, each caught failure throws; with false, they all fall through to the two-byte
     * fallback.
     */
    private static byte[] readSeed(final boolean throwEx) {
        String home = System.getProperty("TIBCO_HOME");
        if (home == null) {
            home = System.getenv("TIBCO_HOME");
        }
        if (home != null) {
            final File seedFile = new File(home, ".seed.bin");
            final Properties seedProps = new Properties();
            try {
                seedProps.load(new FileInputStream(seedFile));
                final String seedString = seedProps.getProperty("seed");
                if (seedString == null) {
                    if (throwEx) {
                        throw new RuntimeException("Corrupted seed.bin");
                    }
                } else {
                    try {
                        return E.Ò00000(seedString);
                    } catch (RuntimeException ex) {
                        if (throwEx) {
                            throw new RuntimeException("Corrupted seed.bin",ex);
                        }
                    }
                }
            } catch (final FileNotFoundException ex) {
                if (throwEx) {
                    throw new RuntimeException("Expected " + seedFile.getAbsolutePath() + " not found");
                }
            } catch (final IOException ex) {
                if (throwEx) {
                    throw new RuntimeException(ex);
                }
            }
        } else {
            if (throwEx) {
                throw new RuntimeException("TIBCO_HOME not found");
            }
        }
        // This is reached only when throwEx is false and no seed was returned.
        return new byte[]{20, 8};
    }

    /*
     * given a control byte, figure out the seed, and reconstitute the seed
     */
    private static byte[] seedFromFlag(final byte sflag) {
        final byte[] seedSource;
        // The strict read means a key encoded with the seed file fails loudly if the file has
        // since gone missing, instead of being decoded with the fallback seed.
        if ((sflag & (byte) 0x40) != 0) {
            seedSource = readSeed(true);
        } else {
            seedSource = new byte[]{20, 8};
        }
        final byte[] sb;
        try {
            // The arguments must match deriveSeed's hash exactly, or the rebuilt seed differs.
            sb = Hasher.generateHash(31, seedSource, "SHA", InetAddress.getLocalHost().getHostName().toCharArray());
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
        final byte[] result = new byte[16];
        System.arraycopy(sb, 0, result, 0, result.length);
        return result;
    }

    /**
     * Decode, de-obfuscate, a key.
     * 
     * @param key the obfuscated key
     * @return the original key
     */
    public static byte[] decodeKey(final byte[] key) {
        byte[] seed = null;
        char[] characters = null;
        try {
            final byte[] encoded;
            // A first byte with either top bit set, which encodeKey always writes, is a flag that
            // selects the seed and is then stripped. Otherwise the whole array goes to F with a
            // null seed. An empty array throws an unwrapped ArrayIndexOutOfBoundsException here.
            if ((key[0] & ((byte) 0xc0)) != 0) {
                seed = seedFromFlag(key[0]);
                encoded = new byte[key.length - 1];
                System.arraycopy(key, 1, encoded, 0, encoded.length);
            } else {
                encoded = key;
            }
            final F undoer = F.getInstance();
            characters = undoer.undo(encoded, 0, seed);
            return charsToBytes(characters);
        } catch (final AXSecurityException ex) {
            throw new RuntimeException(ex);
        } finally {
            TibcryptUtil.wipe(seed);
            // Both are wiped on success and failure alike; either may still be null here.
            TibcryptUtil.wipe(characters);
        }
    }

    /* splits each char into its high and low byte */
    private static byte[] charsToBytes(final char[] characters) {
        // This is a big-endian split: char 0x1234 gives bytes 0x12, 0x34, so the result has twice
        // as many bytes as there are chars.
        final byte[] b = new byte[characters.length * 2];
        int i = 0;
        for (final char c : characters) {
            b[i++] = (byte) (c >> 8 & 0xff);
            b[i++] = (byte) (c & 0xff);
        }
        return b;
    }

    /**
     * 
     * @param handler may be null
     * @param arguments may be null
     * @param full
     *            true for a key from the encoded hash, false for the
     *            first 16 bytes of the hash.
     * @return a characteristic key
     */
    public static EncryptedByteArray buildKey(
            final CallbackHandler handler,
            final Object[] arguments,
            final boolean full) {

        // cand and ingress hold the password in clear, so finally wipes both whether or not
        // hashing succeeds.
        char[] cand = null;
        final StringBuilder ingress = new StringBuilder();
        try {
            // The constant's decimal text always comes first, so equal passwords and arguments
            // give equal keys across runs.
            final long seed = -3874183417021312190L;
            ingress.append(seed);
            final Callback[] fromTheUser = new Callback[1];
            if (handler != null) {
                // The handler must fill this callback; IOException or UnsupportedCallbackException
                // from handle is wrapped below.
                final PasswordCallback passCB = new PasswordCallback("prompt", false);
                fromTheUser[0] = passCB;
                handler.handle(fromTheUser);
                ingress.append(passCB.getPassword());
                // The callback's own copy is cleared once it has been appended.
                passCB.clearPassword();
            }
            // Arguments are appended in order after the password, so reordering them changes the
            // key.
            if (arguments != null) {
                for (final Object candidate : arguments) {
                    appendValue(ingress, candidate);
                }
            }
            cand = new char[ingress.length()];
            ingress.getChars(0, cand.length, cand, 0);
            if (full) {
                // Java's UTF-16 encoder writes a two-byte byte-order mark first, so a string of n
                // chars yields 2n + 2 bytes.
                final byte[] encodedKey = Hasher.generateHash(33, new byte[]{20, 1}, "SHA", cand);
                final String str = E.o00000(encodedKey);
                return EncryptedByteArrayFactory.getInstace(str.getBytes("UTF16"));
            } else {
                final byte[] wk = new byte[16];
                // The short form keeps only the first 16 bytes of the same hash.
                final byte[] hash = Hasher.generateHash(33, new byte[]{20, 1}, "SHA", cand);
                System.arraycopy(hash, 0, wk, 0, wk.length);
                final EncryptedByteArray result = EncryptedByteArrayFactory.getInstace(wk);
                // The local copy is wiped after the factory call.
                TibcryptUtil.wipe(wk);
                return result;
            }

        } catch (final Exception ex) {
            // A NullPointerException from a null argument element also surfaces here as
            // RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            TibcryptUtil.wipe(cand);
            TibcryptUtil.wipe(ingress);
        }
    }

    /*
     * arrays are appended element by element, object arrays recursively; other values as they are
     */
    private static void appendValue(final StringBuilder ingress, final Object candidate) {
        // A null candidate throws NullPointerException here. For example, {"id", new int[]{7, 42},
        // new byte[]{-1}} appends "id742-1"; char arrays go in as characters.
        if (candidate.getClass().isArray()) {
            final Class<?> componentType = candidate.getClass().getComponentType();
            if (componentType == char.class) {
                ingress.append((char[]) candidate);
            } else if (componentType == byte.class) {
                byte[] v = (byte[]) candidate;
                for (byte o : v) {
                    ingress.append(o);
                }
            } else if (componentType == int.class) {
                int[] v = (int[]) candidate;
                for (int o : v) {
                    ingress.append(o);
                }
            } else if (componentType == long.class) {
                long[] v = (long[]) candidate;
                for (long o : v) {
                    ingress.append(o);
                }
            } else if (componentType == short.class) {
                short[] v = (short[]) candidate;
                for (short o : v) {
                    ingress.append(o);
                }
            } else if (componentType == double.class) {
                double[] v = (double[]) candidate;
                for (double o : v) {
                    ingress.append(o);
                }
            } else if (componentType == float.class) {
                float[] v = (float[]) candidate;
                for (float o : v) {
                    ingress.append(o);
                }
            } else if (componentType == boolean.class) {
                boolean[] v = (boolean[]) candidate;
                for (boolean o : v) {
                    ingress.append(o);
                }
            } else {
                // Any non-primitive array, such as String[] or int[][], is an Object[] and is
                // flattened recursively, so {"a", {"b"}} appends "ab".
                for (final Object other : (Object[]) candidate) {
                    appendValue(ingress, other);
                }
            }
        } else {
            // Uses String.valueOf, so the key depends on each object's toString.
            ingress.append(candidate);
        }
    }

}
