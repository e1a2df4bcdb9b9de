/*
 * Checks the four version entry points by reflection alone. Each main must print exactly its id
 * class's banner field plus one line separator. Each banner's text from its last "Version " onward
 * must be rebuilt from that class's version, build and build_date fields. field reads static
 * fields, and stdout captures the output of one main call.
 */
package com.tibco.tibjms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The version mains of the client, admin, app-server and rv-over-JMS parts, each with the class
 * that holds its banner and version fields (by name: the parts are built by different jobs).
 */
public class VersionBannersTest {

    /**
     * Each row pairs the class whose main prints the banner with the class holding the banner and
     * version fields.
     */
    private static final String[][] MAINS = {
        { "com.tibco.tibjms.version", "com.tibco.tibjms.tibjms_id" },
        { "com.tibco.tibjms.admin.Version", "com.tibco.tibjms.admin.tibjms_admin_id" },
        { "com.tibco.tibjms.appserver.version", "com.tibco.tibjms.appserver.tibjmsapps_id" },
        { "com.tibco.tibrv.tibrvjms_version", "com.tibco.tibrv.tibrvjms_id" },
    };

    @Test
    public void eachVersionMainPrintsItsBanner() throws Exception {
        for (String[] m : MAINS)
            assertEquals(m[0], field(m[1], "banner") + System.lineSeparator(), stdout(m[0]));
    }

    @Test
    public void bannersAgreeWithTheirVersionFields() throws Exception {
        for (String[] m : MAINS) {
            String id = m[1];
            Object version = field(id, "version");
            // version must be the three numbers joined by dots, so major 8, minor 4 and update 1
            // must give "8.4.1".
            assertEquals(id, field(id, "version_major") + "." + field(id, "version_minor") + "."
                    + field(id, "version_update"), version);
            String line = "Version " + version + " V" + field(id, "build") + " " + field(id, "build_date");
            String banner = (String) field(id, "banner");
            // Only the text from the last "Version " onward is compared, after trimming, so any
            // lines before it and any trailing line break are ignored.
            assertEquals(id, line, banner.substring(banner.lastIndexOf("Version ")).trim());
        }
    }

    private static Object field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        // setAccessible lets non-public fields be read. get(null) works only for static fields; an
        // instance field would throw NullPointerException.
        f.setAccessible(true);
        return f.get(null);
    }

    private static String stdout(String mainClass) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The cast to Object passes the empty array as main's single String[] argument instead
            // of spreading it as the varargs list of invoke.
            Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }
}
