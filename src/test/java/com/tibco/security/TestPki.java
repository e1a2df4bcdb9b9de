/*
 * Builds a throwaway PKI once per class load by running keytool in a fresh temporary directory,
 * then hands the files out through open. The calls depend on order: each CSR needs its key store,
 * each gencert needs the signer's store, and the server reply is imported only after the CA. Any
 * failure aborts class initialization, so every test using TestPki fails.
 */
package com.tibco.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Key stores and certificates for the tests, made once per run with the JDK's keytool:
 * a CA, a server key for CN=localhost signed by it (chain server, CA), and a self-signed
 * key for CN=localhost that nothing trusts; a sub CA signed by the CA, and a client key whose
 * certificate the sub CA signed, its chain in client.p12 without the sub CA.
 */
public final class TestPki {
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static final File DIR;

    static {
        try {
            DIR = Files.createTempDirectory("sec-pki").toFile();
            // Deletion on exit runs in reverse registration order, so this directory, registered
            // first, is removed after the files registered later.
            DIR.deleteOnExit();
            // The escaped comma gives the organization value Test, Inc, and bc:c marks the
            // certificate as a CA so it can sign.
            keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA,O=Test\\, Inc", "-ext", "bc:c", "-keystore", "ca.p12");
            keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
            keytool("-genkeypair", "-alias", "server", "-dname", "CN=localhost,O=Test", "-keystore", "server.p12");
            keytool("-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr");
            keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", "server.csr", "-outfile", "server.pem",
                    "-ext", "ku:c=digitalSignature,keyEncipherment", "-ext", "eku=serverAuth,clientAuth", "-ext", "san=dns:localhost");
            // With the CA already present, keytool can build a chain from the signed reply below,
            // replacing the self-signed server entry with server then CA.
            keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "server.p12");
            keytool("-importcert", "-alias", "server", "-file", "server.pem", "-keystore", "server.p12");
            keytool("-genkeypair", "-alias", "rogue", "-dname", "CN=localhost,O=Rogue", "-keystore", "rogue.p12");
            keytool("-exportcert", "-rfc", "-alias", "rogue", "-keystore", "rogue.p12", "-file", "rogue.pem");
            keytool("-genkeypair", "-alias", "sub", "-dname", "CN=Test Sub CA,O=Test", "-keystore", "sub.p12");
            keytool("-certreq", "-alias", "sub", "-keystore", "sub.p12", "-file", "sub.csr");
            keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", "sub.csr", "-outfile", "sub.pem", "-ext", "bc:c");
            keytool("-genkeypair", "-alias", "client", "-dname", "CN=client,O=Test", "-keystore", "client.p12");
            keytool("-certreq", "-alias", "client", "-keystore", "client.p12", "-file", "client.csr");
            // The sub CA can sign here because its own certificate was given bc:c above.
            keytool("-gencert", "-rfc", "-alias", "sub", "-keystore", "sub.p12", "-infile", "client.csr", "-outfile", "client.pem");
            KeyStore client = KeyStore.getInstance(new File(DIR, "client.p12"), PASSWORD);
            // Opening this stream truncates client.p12, which is why the store was loaded into
            // memory on the line before.
            try (InputStream in = open("client.pem"); OutputStream out = new FileOutputStream(new File(DIR, "client.p12"))) {
                Certificate leaf = CertificateFactory.getInstance("X.509").generateCertificate(in);
                // Replaces keytool's chain with the leaf alone, keeping the same private key, so
                // the sub CA is left out of client.p12.
                client.setKeyEntry("client", client.getKey("client", PASSWORD), PASSWORD, new Certificate[] { leaf });
                client.store(out, PASSWORD);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestPki() {
    }

    /** Opens one of ca.p12, ca.pem, server.p12, server.pem, rogue.p12, rogue.pem, sub.pem, client.p12. */
    public static InputStream open(String name) throws IOException {
        return new FileInputStream(new File(DIR, name));
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        // Every call uses PKCS12 and the shared password for store and keys; only key generation
        // adds RSA 2048 and a two-day validity.
        cmd.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", new String(PASSWORD)));
        if (args[0].equals("-genkeypair")) {
            cmd.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-validity", "2"));
        }
        Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
        // Output is drained before waiting so a full pipe cannot stall keytool; with stderr merged
        // in, it becomes the message on a nonzero exit.
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException(cmd + ": " + new String(out));
        }
        // Registers every file present after each run, so the outputs just created are also
        // removed at exit.
        for (File f : DIR.listFiles()) {
            f.deleteOnExit();
        }
    }
}
