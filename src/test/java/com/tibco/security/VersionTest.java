/*
 * Captures System.out while each main runs. It checks that cryptoVersion.main prints one line of
 * three dot-separated numbers and that TIBCOSecurity.main prints the same version its getters
 * report.
 */
package com.tibco.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.crypto.util.cryptoVersion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

    interface Main {
        void run() throws Exception;
    }

    @Test
    public void versionMainsPrintBanners() throws Exception {
        assertTrue(stdout(() -> cryptoVersion.main(new String[0])).matches("TIBCrypt \\d+\\.\\d+\\.\\d+\\R"));
        assertEquals(TIBCOSecurity.getMajorVersion() + "." + TIBCOSecurity.getMinorVersion() + "."
                + TIBCOSecurity.getPatchLevel(), stdout(() -> TIBCOSecurity.main(new String[0])).trim());
    }

    /**
     * System.out is swapped for a buffer and restored in finally, so a throwing main cannot leave
     * output captured for later tests.
     */
    private static String stdout(Main main) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }
}
