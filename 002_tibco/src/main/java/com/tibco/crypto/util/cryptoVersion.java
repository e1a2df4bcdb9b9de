/*
 * Reports the version of this library from the Bundle-Version attribute in its jar's manifest,
 * either printed by main or returned by getVersion. If the manifest or the attribute is missing,
 * or reading fails, the string "3.0.0" is used instead.
 */
package com.tibco.crypto.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.jar.Manifest;

import org.slf4j.LoggerFactory;

public class cryptoVersion
{
    public static void main(String[] args)
        throws IOException
    {
        System.out.println("TIBCrypt "+getVersion());
    }

    @SuppressWarnings("unchecked")
    public static String getVersion()
    {
        try {
            Manifest m = ManifestReader.getManifest(cryptoVersion.class);
            // A null manifest and a missing attribute both lead to the fallback value.
            String version = m == null ? null : m.getMainAttributes().getValue(ManifestReader.BUNDLE_VERSION);
            return version == null ? "3.0.0" : version;
        } catch (Exception ex) {
            // Logs the failure at debug level through an SLF4J logger obtained by reflection. If
            // any reflective step fails, both exceptions are printed to standard error instead.
            try {
                Class<?> c = Class.forName("org.slf4j.LoggerFactory");
                Class<? extends LoggerFactory> logClazz = c.asSubclass(LoggerFactory.class);
                Method method = logClazz.getMethod("getLogger",
                        new Class[] { String.class });
                Object result = method.invoke(null, new Object[]
                    { cryptoVersion.class.getName() });

                Class<?> resClass = result.getClass();

                method = resClass.getMethod("debug",
                        new Class[] { String.class, Throwable.class });

                method.invoke(result, new Object[] { "Can't load manifest", ex });
            } catch (Exception exn) {
                ex.printStackTrace();
                exn.printStackTrace();
            }
        }
        // Reached only after an exception, because the try block always returns.
        return "3.0.0";
    }
}
