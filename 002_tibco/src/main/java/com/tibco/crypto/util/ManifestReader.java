/*
 * Reads the manifest of the jar that a class was loaded from. The class's code-source location is
 * looked up, rewritten into a jar: URL if needed, and opened through a JarURLConnection. Both
 * lookups run inside AccessController.doPrivileged.
 */
package com.tibco.crypto.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class ManifestReader
{
    private static class LocationAction implements PrivilegedExceptionAction<URL>
    {
        private final Class<?> clazz;

        LocationAction(Class<?> clazz) {
            this.clazz = clazz;
        }

        @Override
        public URL run() throws ClassNotFoundException {
            return clazz.getProtectionDomain().getCodeSource().getLocation();
        }
    }

    private static class JarFileAction implements PrivilegedExceptionAction<JarFile>
    {
        private final URL url;

        JarFileAction(URL url) throws IOException {
            this.url = url;
        }

        @Override
        public JarFile run() throws Exception {
            try {
                JarURLConnection jurl = (JarURLConnection)url.openConnection();
                // Caching is turned off so each call opens a separate JarFile rather than one
                // shared through the URL cache.
                jurl.setUseCaches(false);
                return jurl.getJarFile();
            } catch (IOException ioe) {
                // Wraps the I/O error and adds the URL to its message, so the failing jar can be
                // identified.
                throw new Exception(ioe.toString() + " for " + url, ioe);
            }
        }
    }

    final static Attributes.Name BUNDLE_VERSION = new Attributes.Name("Bundle-Version");

    static Manifest getManifest(Class<?> c) throws Exception {
        URL url = AccessController.doPrivileged(new LocationAction(c));
        // A plain location such as file:/lib/a.jar becomes jar:file:/lib/a.jar!/, which points at
        // the jar's root.
        if (!url.getProtocol().equalsIgnoreCase("jar")) {
            url = new URL("jar:"+url.toString()+"!/");
        }
        JarFile jf = AccessController.doPrivileged(new JarFileAction(url));
        // JarFile.getManifest returns null when the jar has no manifest, and callers must handle
        // that.
        return jf.getManifest();
    }
}
