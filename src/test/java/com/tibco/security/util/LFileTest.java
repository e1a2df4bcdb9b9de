/*
 * Checks LFile.ensureLicenseFile against a home folder: a .seed.bin file holding a version line
 * gives Updated, while a .seed.bin that is a directory makes it throw IOException.
 */
package com.tibco.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void seedFileIsNotAcceptedWithoutSeed() throws Exception {
        File home = tmp.newFolder();
        Files.write(new File(home, ".seed.bin").toPath(), "version: 1.0\r\n".getBytes("US-ASCII"));
        assertEquals(LFile.ReturnCode.Updated, LFile.ensureLicenseFile(home.getPath()));

        File blocked = tmp.newFolder();
        // A directory with that name sits where the file is expected, so it cannot be read as a
        // file.
        new File(blocked, ".seed.bin").mkdir();
        assertThrows(IOException.class, () -> LFile.ensureLicenseFile(blocked.getPath()));
    }
}
