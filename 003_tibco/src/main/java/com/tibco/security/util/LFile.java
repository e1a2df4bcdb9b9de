/*
 * Keeps a ".seed.bin" properties file in a given folder that holds version 1.0 and a Base64 seed
 * of 16 random bytes. ensureLicenseFile inspects the file and, when it is absent or unusable,
 * calls createLicenseFile to write or overwrite it, returning which of three outcomes occurred.
 * main runs the check from the command line.
 */
package com.tibco.security.util;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.crypto.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// if seed value is incorrect, correct it.

public class LFile {

	/**
	 * Outcome of ensureLicenseFile: Created for a missing file or one with no or unparsable
	 * version, Updated when a version 1.0 file had a bad seed, and Unchanged otherwise.
	 */
	public enum ReturnCode {
		Created, Updated, Unchanged
	}

	@SuppressWarnings("unused")
	private static Logger logger = LoggerFactory.getLogger(LFile.class);

	/**
	 * Command-line test program
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String args[]) throws IOException {
		if (args == null || args.length == 0) {
			System.out.println(cryptoVersion.getVersion());
		} else {
			// The first argument is the folder and the rest are passed on as varargs; for example
			// "dir a b" gives folder "dir" and rest {"a", "b"}.
			Object[] rest = new Object[args.length - 1];
			System.arraycopy(args, 1, rest, 0, args.length - 1);
			System.out.println(ensureLicenseFile(args[0], rest));
		}
	}

	/**
	 * Interpret folder as a top-level folder holding the seed file. <br>
	 * 
	 * <ol>
	 * <li>If a file preceded by a "." is brand new just create it</li>
	 * <li>If the file has no readable version or a corrupted seed - just
	 * recreate that one and leave all other alone</li>
	 * <li>A file with another version is left unchanged</li>
	 * </ol>
	 */
	@SuppressWarnings("unused")
	static ReturnCode ensureLicenseFile(String folder, Object... args) throws IOException {

		if (folder == null) {
			logger.error("Null home folder");
			throw new IllegalArgumentException(new NullPointerException());
		}
		logger.debug("Folder: " + folder);
		File f = new File(folder, ".seed.bin");
		ReturnCode result = null;
		// An existing directory named .seed.bin is fatal, since it can neither be read nor
		// overwritten as a file.
		if (f.exists()) {
			if (f.isDirectory()) {
				logger.error('\'' + f.getAbsolutePath() + "' is a folder!?");
				throw new IOException("Remove folder called '" + f.getAbsolutePath() + "'");
			}
		} else {
			createLicenseFile(f);
			result = ReturnCode.Created;
		}
		// Null here means the file already existed and must be validated; a freshly created file
		// is not read back.
		if (result == null) {
			Properties lic = new Properties();
			lic.load(new FileInputStream(f));
			String versionData = lic.getProperty("version");
			if (versionData != null) {
				try {
					double version = Double.parseDouble(versionData);
					// This is an exact comparison: "1", "1.0" and "1.00" all parse to 1.0 and are
					// checked, while a file with "1.1" is left alone as Unchanged.
					if (version == 1.0) {
						byte[] seed = (byte[]) null;
						String encodedSeed = lic.getProperty("seed");
						if (encodedSeed != null) {
							try {
								seed = Base64.decode(encodedSeed);
							} catch (IllegalArgumentException e) {
								logger.debug("Corrupted data " + e + "; " + encodedSeed);
							}
						}
						// Assume a 16-byte (128bit) seed.
						if (seed == null || seed.length != 16) {
							createLicenseFile(f);
							result = ReturnCode.Updated;
						} else {
							logger.debug("unchanged");
							result = ReturnCode.Unchanged;
						}
					} else {
						logger.debug("Ignore file versioned " + version);
						result = ReturnCode.Unchanged;
					}
				} catch (NumberFormatException e) {
					logger.debug("malformed " + versionData + ": " + e);
					createLicenseFile(f);
					result = ReturnCode.Created;
				}
			} else {
				logger.debug("no version");
				createLicenseFile(f);
				result = ReturnCode.Created;
			}
		}
		return result;
	}

	/**
	 * Overwrites f with a fresh 16-byte seed from the shared SecureRandom, written as "key: value"
	 * lines, a form that Properties.load accepts.
	 */
	private static void createLicenseFile(File f) throws IOException {
		logger.debug("Creating license file " + f.getAbsolutePath());
		FileWriter fw = new FileWriter(f);
		SecureRandom rnd = TIBCOSecurity.getSecureRandom();
		byte[] seed = new byte[16];
		rnd.nextBytes(seed);
		Calendar now = Calendar.getInstance();
		fw.write("#TIBCO SOFTWARE INC.\r\n");
		fw.write("#AUTOMATICALLY CREATED FILE.  DO NOT DELETE OR MODIFY\r\n");
		fw.write("version: 1.0\r\n");
		fw.write("seed: ");
		fw.write(Base64.encode(seed));
		fw.write("\r\n");
		// The pattern gives 12 digits of local two-digit year through seconds, followed by the
		// zone offset such as +0100; the date line is written without a trailing line break.
		DateFormat fmt = new SimpleDateFormat("yyMMddHHmmssZ");
		fw.write("date: " + fmt.format(now.getTime()));
		fw.close();
		logger.debug("Successfully created file " + f.getName());
	}
}
