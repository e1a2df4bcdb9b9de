package com.tibco.security.util;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.E;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>The seed is sensitive information; Never reveal this to a third party.</b>
 *
 * Checks and creates the .seed.bin file in a given folder.
 */
public class LFile {
    private static Logger LOG = LoggerFactory.getLogger(LFile.class);

    /**
     * Without arguments prints the crypto version. Otherwise the first
     * argument is the folder holding the seed file, which is checked and
     * created or rebuilt if needed; the result is printed.
     */
    public static void main(String[] args) throws IOException
    {
        if (args == null || args.length == 0) {
            System.out.println( cryptoVersion.getVersion() );
        } else {
            // The arguments after the folder are forwarded, but checkLicense does not read them.
            final Object[] objs = new Object[ args.length-1 ];
            System.arraycopy(args, 1, objs, 0, args.length-1);

            // Check or create the seed file in the given folder
            String p = args[0];
            ReturnCode rc = checkLicense(p, objs);

            System.out.println( rc );
        }
    }

    /**
     * Instructs if seed.bin was modified by creating it
     */
    public static enum ReturnCode {
        /** The seed.bin was missing or unreadable & was created */
        Created,
        /** The seed.bin had an invalid seed & was rebuilt */
        Updated,
        /** They were not changed */
        Unchanged
    }

    /**
     * Checks the seed file in the given folder.
     * If the file doesn't exist or has no valid version, it is created.
     * If the file has version 1.0 but no valid seed, it is rebuilt.
     *
     * @param folder folder holding the seed file
     * @param oa not used
     */
    static ReturnCode checkLicense(String folder, Object...oa) throws IOException {
        if ( folder == null ) {
            LOG.error("Null home folder");
            // Null is reported as IllegalArgumentException, not as a bare NullPointerException.
            throw new IllegalArgumentException(new NullPointerException());
        }

        LOG.debug("Folder: {}", folder);
        File f = new File(folder, ".seed.bin");

        if ( ! f.exists() ) {
            createLicenseFile( f );

            return ReturnCode.Created;
        }

        // FileWriter cannot write over a directory, so this stops with a message asking for the
        // folder to be removed.
        if ( f.isDirectory() ) {
            LOG.error("'"+f.getAbsolutePath()+"' is a folder!?");
            throw new IOException("Remove folder called '"+f.getAbsolutePath()+"'");
        }

        Properties props = new Properties();
        props.load( new FileInputStream(f) );
        String versionText = props.getProperty("version");
        if ( versionText != null ) {
            try {
                // Parsing as a double means "1", "1.0" and "1.00" all count as version 1.0. Any
                // other number leaves the file untouched, whatever its seed holds.
                double version = Double.parseDouble(versionText);

                if ( version != 1.0 ) {
                    LOG.debug("Ignore file versioned {}", version);
                    return ReturnCode.Unchanged;
                } else {
                   byte[] seed = null;

                   String seedText = props.getProperty("seed");
                   if ( seedText != null )
                   try {
                       seed = E.Ò00000(seedText);
                   } catch ( IllegalArgumentException iae ) {
                       // ignore
                       LOG.debug("Corrupted data {}; {}", iae, seedText);
                   }

                   // The seed must decode to exactly 16 bytes, the length createLicenseFile
                   // writes. Anything else, including a missing or undecodable seed, rewrites the
                   // file and reports Updated.
                   if ( seed == null || seed.length != 16 ) {
                       createLicenseFile( f );
                       return ReturnCode.Updated;
                   } else {
                       LOG.debug("unchanged");
                       return ReturnCode.Unchanged;
                   }
                }
            } catch ( NumberFormatException nfe ) {
                // An unparseable version is treated like a missing file: the file is rewritten and
                // Created is returned.
                LOG.debug("malformed " + versionText + ": " + nfe);
                createLicenseFile( f );
                return ReturnCode.Created;
            }
        } else {
            LOG.debug("no version");
            createLicenseFile( f );

            return ReturnCode.Created;
        }
    }

    /**
     * Create the seed.bin file using a random seed.
     *
     * @param f File to write it to
     * @throws IOException Was unable to write the file
     */
    private static void createLicenseFile(File f) throws IOException {
        LOG.debug("Creating license file {}", f.getAbsolutePath());

        // FileWriter truncates an existing file, so a rebuild replaces all of its old content.
        FileWriter fw = new FileWriter(f);
        // SecureRandom to create seed
        final SecureRandom sr = TIBCOSecurity.getSecureRandom();

        byte[] seed = new byte[16];
        sr.nextBytes(seed);

        Calendar cal = Calendar.getInstance();
        fw.write("#TIBCO SOFTWARE INC.\r\n");
        fw.write("#AUTOMATICALLY CREATED FILE.  DO NOT DELETE OR MODIFY\r\n");
        // Properties accepts ':' as a separator, so checkLicense reads this back as version "1.0".
        fw.write("version: 1.0\r\n");
        // Encode the seed
        fw.write("seed: ");
        fw.write( E.o00000(seed) );
        fw.write("\r\n");
        SimpleDateFormat sdf0 = new SimpleDateFormat("yyMMddHHmmssZ");
        fw.write("date: " + sdf0.format(cal.getTime()));

        fw.close();
        LOG.debug("Successfully created file {}", f.getName());
    } // createLicenseFile
} // LFile
