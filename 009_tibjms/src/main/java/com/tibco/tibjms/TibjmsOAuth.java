/*
 * Obtains an OAuth 2.0 access token by posting a form-encoded request to a configured
 * authorization server and storing the returned tokens in a TibjmsOAuth2TokenRequestState.
 * checkAndGetAccessToken is the entry point: it calls requestAccessToken, which reads its settings
 * through _getOAuth2PropertyValue and opens an HTTP or HTTPS connection. For HTTPS it uses a trust
 * store from getOAuth2ServerTrustStore and an OAuth2HostnameVerifier. The grant type follows from
 * the state and credentials passed in, and the JSON response is read under size and time limits.
 * Tracing goes to one static stream shared by the whole JVM, with extra detail only when debug
 * tracing is on.
 */
package com.tibco.tibjms;

import javax.jms.JMSException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TibjmsOAuth
{
    /**
     * Upper bound in characters, checked against the advertised Content-Length and against the
     * running total of response lines; going over either aborts the request with a JMSException.
     */
    static final long OAUTH2_TOKEN_RESPONSE_BODY_MAX_SIZE = 0x08000000;
    /**
     * Read once when the class initializes; it serves as the connect timeout, the read timeout and
     * the elapsed-time limit checked while the response is read.
     */
    static final int OAUTH2_TOKEN_RESPONSE_TIMEOUT_MS = Tibjmsx.oauth2_fetch_timeout;

    /**
     * Static, so one stream serves every connection in the JVM; null turns off all tracing in this
     * class.
     */
    static PrintStream _tracer = null;        // client-requested tracer
    /**
     * Only gates the detail written through _getDebugTracer; plain trace lines go out whenever
     * _tracer is set.
     */
    static boolean _debug_trace = false;      // whether or not debug tracing is enabled

    public static boolean getDebugTraceEnabled()
    {
        return _debug_trace;
    }

    public static void setDebugTraceEnabled(boolean enabled)
    {
        _debug_trace = enabled;
    }

    /**
     * Replaces the stream for all later token requests in the process, not for one connection.
     */
    public static void setClientTracer(PrintStream ps)
    {
        _tracer = ps;
    }

    public static PrintStream getClientTracer()
    {
        return _tracer;
    }

    static PrintStream _getTracer()
    {
        return _tracer;
    }

    /**
     * Returns null unless debug tracing is on, so callers decide whether to write detail with a
     * single null test.
     */
    static PrintStream _getDebugTracer()
    {
        if ( !_debug_trace )
            return null;
        return _tracer;
    }

    /**
     * Later sources overwrite earlier ones, so the connection map wins over a JVM system property,
     * which wins over an environment variable. Example: the environment variable holds "a", the
     * system property holds "b" and the map lacks the key, so the result is "b". Returns null when
     * no source has a value.
     */
    private static String _getOAuth2PropertyValue(Map connectionProperties, String propkey, String envkey) throws JMSException
    {
        Object v = null;
        String result = null;

        // Environment variable is 3rd priority
        v = System.getenv(envkey);
        if ( v != null )
            result = v.toString();

        // JVM command line argument is 2nd priority
        v = System.getProperty(propkey);
        if ( v != null )
            result = v.toString();

        // Connection property is 1st priority
        if ( connectionProperties != null )
        {
            v = connectionProperties.get(propkey);
            if ( v != null )
            {
                // A non-String map entry is rejected rather than converted with toString, and it
                // fails the call even when another source supplied a value.
                if ( v instanceof String )
                    result = (String)v;
                else
                    throw new JMSException("Invalid value of " + propkey);
            }
        }

        return result;
    }

    /**
     * Resolves a directly configured access token with the same precedence; returns null when none
     * is set.
     */
    static String getPinnedAccessToken(Map connectionProperties) throws JMSException
    {
        return _getOAuth2PropertyValue(
            connectionProperties,
            "com.tibco.tibjms.oauth2.access.token",
            "TIBEMS_OAUTH2_ACCESS_TOKEN");
    }

    /**
     * requestAccessToken sets the two configuration fields before the connection is used and reads
     * triggered afterwards to learn whether the connection invoked the callback.
     */
    private static class OAuth2HostnameVerifier implements HostnameVerifier
    {
        boolean disableVerifyHostname = false;
        String  expectedHostname = null;
        /**
         * Set by every run of verifyCertChain, including the direct call made after the request is
         * sent.
         */
        boolean triggered = false;

        /**
         * The hostname argument is not used; the decision rests only on the peer certificates and
         * the configured expected hostname, and a peer without verified certificates fails.
         */
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            // All checks are done on the certificates from session.getPeerCertificates():

            Certificate[] certarr = null;
            try {
                certarr = session.getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }

            return verifyCertChain(certarr);
        }

        /**
         * Passes when checking is disabled. Fails when no expected hostname is set or the chain is
         * null or empty. Otherwise passes if the leaf certificate's CN or any SAN entry matches
         * under hostMatches.
         */
        boolean verifyCertChain(Certificate[] certarr)
        {
            Certificate cert = null;             // server certificate
            String     cn = null;
            List<String> san = null;
            PrintStream tracer = TibjmsOAuth._getDebugTracer();

            // Set before any early return, so the caller sees that the check ran even when it was
            // skipped or failed.
            triggered = true;

            if ( disableVerifyHostname )
            {
                // Nothing to do
                if ( tracer != null )
                    TibjmsxTrace.write(tracer, "Skipping hostname verification for OAuth 2.0 authorization server", new Object[]{});
                return true;
            }

            // Verification only succeeds if the client explicitly specified
            //   an expected hostname for this OAuth 2.0 authorization server.
            // The expected hostname is treated with strict matching, but wildcards
            //   are allowed in the server certificate's CN and SAN.

            if ( expectedHostname == null )
                return false;

            // The first cert is the leaf cert that we care about:
            if ( certarr != null && certarr.length != 0 )
                cert = certarr[0];

            if ( cert == null )
                return false;

            cn = TibjmsSSL.getCertCN((X509Certificate)cert);
            san = TibjmsSSL.getCertSAN((X509Certificate)cert);

            // Expected hostname is strict matched, with wildcards allowed in the CN and SAN:
            if (    hostMatches(expectedHostname,cn)
                 || SANIncludes(expectedHostname,san) )
            {
                return true;
            }

            return false;
        }

        /**
         * A null SAN list counts as no match; the loop stops at the first matching entry.
         */
        private boolean SANIncludes(String hostname, List<String> san)
        {
            if ( san == null )
                return false;

            for ( String san_name : san )
            {
                if ( hostMatches(hostname,san_name) )
                    return true;
            }

            return false;
        }

        /**
         * Example: the name "Host.Example.com" matches "host.example.com" case-insensitively, and
         * "*" matches any hostname. "*x.example.com" never matches because it lacks the "*."
         * prefix. "*.example.com" matches "abc.example.com" but not "a.b.example.com", whose tail
         * from the first dot is ".b.example.com".
         */
        private boolean hostMatches(String hostname, String certname)
        {
            if ( certname == null || certname.length() == 0 )
                return false;

            if ( certname.charAt(0) != '*' )
                return hostname.equalsIgnoreCase(certname);

            if ( certname.equals("*") )
                return true;

            if ( !certname.startsWith("*.") )
                return false;

            // The wildcard stands for exactly the leftmost label, so a hostname with no dot can
            // never match a "*." name.
            int pos = hostname.indexOf('.');
            if ( pos < 0 )
                return false;

            //           "*.example.com" becomes ".example.com"
            certname = certname.substring(1);

            //           "abc.example.com" becomes ".example.com"
            return hostname.substring(pos).equalsIgnoreCase(certname);
        }
    }

    /**
     * Returns null for a null trustfile, which makes the trust manager factory use the JVM
     * default. Otherwise returns an in-memory store holding each certificate parsed from the file,
     * aliased trustedCertAlias0, trustedCertAlias1 and so on in file order. Any load or parse
     * failure becomes a JMSException naming the file.
     */
    private static KeyStore getOAuth2ServerTrustStore(String trustfile) throws JMSException
    {
        KeyStore ks = null;

        if ( trustfile == null )
        {
            // A null key store makes the trust manager factory use the JVM's default system trust store:
            ks = null;
        }
        else
        {
            // User-specified trustfile:
            try {
                ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream initializes an empty store, which setCertificateEntry
                // requires; without it the store is uninitialized and the entries cannot be added.
                ks.load(null,null);

                X509Certificate[] certchain = null;
                List<X509Certificate> certs = new ArrayList();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Every certificate in the file is taken, not only the first, so a file holding
                // several CA certificates trusts all of them.
                for ( X509Certificate c : (Collection<X509Certificate>)cf.generateCertificates(new FileInputStream(trustfile)) )
                    certs.add(c);

                certchain = new X509Certificate[certs.size()];
                certs.toArray(certchain);

                if ( certchain != null && certchain.length > 0 )
                {
                    for ( int i = 0; i < certchain.length; i++ )
                    {
                        ks.setCertificateEntry("trustedCertAlias" + String.valueOf(i), certchain[i]);
                    }
                }

            } catch (    NoSuchAlgorithmException
                       | KeyStoreException
                       | CertificateException
                       | IOException e) {
                throw new JMSException("Failed to load OAuth 2.0 trust file " + trustfile + ": " + e);
            }
        }

        return ks;
    }

    /**
     * The TLSv1.2 context gets trust managers but no key managers, so no client certificate is
     * offered. The result is cast to HttpsURLConnection, so callers pass only https URLs.
     */
    private static HttpsURLConnection initOAuth2ServerHttpsConnection(URL url, String trustfile) throws JMSException
    {
        HttpsURLConnection conn = null;

        KeyStore ks = null;
        TrustManager[] tmarr = null;
        TrustManagerFactory tmfactory = null;
        SSLContext sslcontext = null;
        SSLSocketFactory ssocketfact = null;

        ks = getOAuth2ServerTrustStore(trustfile);

        try {
            tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init(ks);
            tmarr = tmfactory.getTrustManagers();

            sslcontext = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate; a null SecureRandom lets the context
            // choose its default source.
            sslcontext.init(null,tmarr,null);
            ssocketfact = sslcontext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new JMSException("Failed to load trustfile " + trustfile + ", Exception = " + e);
        } catch (KeyManagementException e) {
            throw new JMSException("Failed with key management exception: " + e);
        }

        try {
            // The socket factory is set on this connection only. Other HttpsURLConnections in the
            // JVM keep their own trust configuration.
            conn = (HttpsURLConnection)url.openConnection();
            conn.setSSLSocketFactory(ssocketfact);
        } catch (Exception e) {
            throw new JMSException("Failed to open a connection to " + url + ", Exception = " + e);
        }

        return conn;
    }

    /**
     * Used for plain http URLs, where no trust store or hostname checking applies.
     */
    private static HttpURLConnection initOAuth2ServerHttpConnection(URL url) throws JMSException
    {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection)url.openConnection();
        } catch (Exception e) {
            throw new JMSException("Failed to open a connection to " + url + ", Exception = " + e);
        }

        return conn;
    }

    /**
     * Resolves the settings, opens the connection and sends a POST whose Basic header carries the
     * client id and secret. A saved refresh token selects the refresh_token grant. Otherwise a
     * null username selects client_credentials, and a username selects the password grant. On
     * success it writes the access token, and the refresh token where kept, into out. With no
     * server URL and no client credentials, it clears both tokens without any network access.
     */
    private static void requestAccessToken(TibjmsOAuth2TokenRequestState out, String username, String password, Map connectionProperties) throws JMSException
    {
        PrintStream tracer = TibjmsOAuth._getTracer();
        PrintStream debugTracer = TibjmsOAuth._getDebugTracer();

        String serverUrl = null;
        String clientId = null;
        String clientSecret = null;
        String trustFile = null;
        String expectedHostname = null;
        boolean disableVerifyHostname = false;

        PrintStream toServer = null;

        URL url = null;
        HttpURLConnection conn = null;
        HttpsURLConnection sslconn = null;
        OAuth2HostnameVerifier hostnameVerifier = null;

        String requestBody = null;

        if ( tracer != null )
            TibjmsxTrace.write(tracer, "Requesting OAuth 2.0 access token", new Object[]{});

        // The state is checked before any setting is read, so a null state fails even when no
        // server is configured.
        if ( out == null )
            throw new JMSException("OAuth 2.0 token request out parameters are invalid");

        serverUrl          = _getOAuth2PropertyValue(connectionProperties, "com.tibco.tibjms.oauth2.server.url", "TIBEMS_OAUTH2_SERVER_URL");
        clientId           = _getOAuth2PropertyValue(connectionProperties, "com.tibco.tibjms.oauth2.client.id",  "TIBEMS_OAUTH2_CLIENT_ID");
        clientSecret       = _getOAuth2PropertyValue(connectionProperties, "com.tibco.tibjms.oauth2.client.secret", "TIBEMS_OAUTH2_CLIENT_SECRET");
        trustFile          = _getOAuth2PropertyValue(connectionProperties, "com.tibco.tibjms.oauth2.server.trust.file", "TIBEMS_OAUTH2_SERVER_TRUST_FILE");
        expectedHostname   = _getOAuth2PropertyValue(connectionProperties, "com.tibco.tibjms.oauth2.expected.hostname", "TIBEMS_OAUTH2_EXPECTED_HOSTNAME");
        // parseBoolean yields false for null or any value other than a case-insensitive "true", so
        // hostname checking stays on unless explicitly turned off.
        disableVerifyHostname = Boolean.parseBoolean(_getOAuth2PropertyValue(connectionProperties, "com.tibco.tibjms.oauth2.disable.verify.hostname", "TIBEMS_OAUTH2_DISABLE_VERIFY_HOSTNAME"));

        // Only non-secret settings are listed; the client secret and the password never appear in
        // this trace.
        if ( debugTracer != null )
            TibjmsxTrace.write(debugTracer, "OAuth 2.0 token request parameters: serverUrl={0}, clientId={1}, username={2}, trustFile={3}, expectedHostname={4}, disableVerifyHostname={5}",
                               new Object[] { (serverUrl       != null ? serverUrl       : "(null)"),
                                              (clientId        != null ? clientId        : "(null)"),
                                              (username        != null ? username        : "(null)"),
                                              (trustFile       != null ? trustFile       : "(null)"),
                                              (expectedHostname!= null ? expectedHostname: "(null)"),
                                              (disableVerifyHostname ? "true" : "false")});

        // Three cases are possible. A server URL requires both the client id and the secret. A
        // missing URL with either the id or the secret set is an error. With neither, both tokens
        // are cleared.
        if ( serverUrl != null )
        {
            // Attempt to connect to the OAuth 2.0 authorization server:

            if ( clientId == null || clientSecret == null )
                throw new JMSException("com.tibco.tibjms.oauth2.client.id and com.tibco.tibjms.oauth2.client.secret are required when com.tibco.tibjms.oauth2.server.url is specified");

            try {
                //
                // Parse the authorization server URL. This can be a URL-looking string, e.g. https://<domain>/<token_path>
                //
                url = new URL(serverUrl);
            } catch (Exception e) {
                throw new JMSException("Failed to parse OAuth 2.0 authorization server URL: " + e);
            }

            //
            // Make the connection to the authorization server. The authorization server URL can be an http:// or https:// URL:
            //
            if ( url.getProtocol().equalsIgnoreCase("https") )
            {
                if ( debugTracer != null )
                    TibjmsxTrace.write(debugTracer, "OAuth 2.0 token request is using the HTTPS protocol", new Object[]{});

                sslconn = initOAuth2ServerHttpsConnection(url,trustFile);
                // The verifier is installed on this connection only, and it is configured before
                // the request body is written, which is the step that starts the handshake.
                hostnameVerifier = new OAuth2HostnameVerifier();
                hostnameVerifier.disableVerifyHostname = disableVerifyHostname;
                hostnameVerifier.expectedHostname = expectedHostname;
                sslconn.setHostnameVerifier(hostnameVerifier);
                conn = sslconn;
            }
            else if ( url.getProtocol().equalsIgnoreCase("http") )
            {
                if ( debugTracer != null )
                    TibjmsxTrace.write(debugTracer, "OAuth 2.0 token request is using the HTTP protocol", new Object[]{});
                conn = initOAuth2ServerHttpConnection(url);
            }
            else
            {
                throw new JMSException("Unsupported protocol in OAuth 2.0 authorization server URL: " + serverUrl);
            }

            try {
                //
                // set the HTTP Headers on the connection:
                //
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                // Example: client id "app" and secret "s" give "Basic " followed by the base64 of
                // "app:s"; getBytes uses the platform default charset.
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()));

                conn.setConnectTimeout(OAUTH2_TOKEN_RESPONSE_TIMEOUT_MS);
                conn.setReadTimeout(OAUTH2_TOKEN_RESPONSE_TIMEOUT_MS);

                // Start of the elapsed-time limit, which covers the whole exchange from before the
                // body is written.
                long tstart = System.currentTimeMillis();

                //
                // make the authentication request to the authorization server:
                //
                int resp_code = 0;
                String resp_text = null;

                boolean authenticating = false;
                boolean refreshing = false;

                // A saved refresh token takes priority over the username and password. For the
                // password grant, a null password makes URLEncoder.encode throw, and the generic
                // catch below wraps that error.
                if ( out.refreshToken != null )
                {
                    refreshing = true;

                    if ( tracer != null )
                        TibjmsxTrace.write(tracer, "Requesting OAuth 2.0 access token using grant_type=refresh_token", new Object[]{});

                    //
                    // OPTION 3 : Get an access token using a grant-type of refresh_token
                    //
                    requestBody = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(out.refreshToken,StandardCharsets.UTF_8.name()) +
                                  "&client_id=" + URLEncoder.encode(clientId,StandardCharsets.UTF_8.name()) + "&client_secret=" + URLEncoder.encode(clientSecret,StandardCharsets.UTF_8.name());
                }
                else if ( username == null )
                {
                    if ( tracer != null )
                        TibjmsxTrace.write(tracer, "Requesting OAuth 2.0 access token using grant_type=client_credentials", new Object[]{});

                    //
                    // OPTION 2: Get token using client credentials grant-type
                    //
                    requestBody = "grant_type=client_credentials";
                }
                else
                {
                    authenticating = true;

                    if ( tracer != null )
                        TibjmsxTrace.write(tracer, "Requesting OAuth 2.0 access token using grant_type=password", new Object[]{});

                    //
                    // OPTION 1: Get a token based on the username:password connection credentials
                    //
                    requestBody = "grant_type=password&username=" + URLEncoder.encode(username,StandardCharsets.UTF_8.name()) +
                                  "&password=" + URLEncoder.encode(password,StandardCharsets.UTF_8.name());
                }

                //
                // Submit the HTTP request
                //
                toServer = new PrintStream(conn.getOutputStream());
                // Getting the output stream opened the connection, which on HTTPS ran the
                // handshake and possibly the verifier callback; closing the stream finishes the
                // request body.
                toServer.print(requestBody);
                toServer.close();

                //
                // Special handling needed if the server hasn't verified the hostname:
                //
                if ( sslconn != null && hostnameVerifier != null && ! hostnameVerifier.triggered && hostnameVerifier.expectedHostname != null )
                {
                    // We specified an expected hostname and the verifier callback wasn't triggered,
                    //   so check the server certificates now that they are downloaded:
                    if ( ! hostnameVerifier.verifyCertChain(sslconn.getServerCertificates()) )
                        throw new JMSException("Failed to verify OAuth 2.0 authorization server hostname");
                }

                // The response is read only after the manual certificate check above. That check
                // applies the expected hostname rule even when the connection accepted the host
                // without calling the verifier.
                resp_code = conn.getResponseCode();
                resp_text = conn.getResponseMessage();

                if ( tracer != null )
                    TibjmsxTrace.write(tracer, "OAuth 2.0 token request returned HTTP response code {0} {1}", new Object[]{resp_code,resp_text});

                // Any status of 400 or above fails; codes below 400 go on to body reading.
                if ( resp_code >= 400 )
                    throw new JMSException("OAuth 2.0 token request failed with HTTP response code " + resp_code + " " + resp_text);

                // getContentLength returns -1 when the header is absent, which passes this check
                // and makes the buffer start at 2048 characters.
                int length = conn.getContentLength();
                if ( length > OAUTH2_TOKEN_RESPONSE_BODY_MAX_SIZE )
                    throw new JMSException("OAuth 2.0 token request response is too long");

                // Checked before reading and again after each line; a single blocking read is
                // bounded only by the read timeout set earlier.
                if ( System.currentTimeMillis() - tstart > OAUTH2_TOKEN_RESPONSE_TIMEOUT_MS )
                    throw new JMSException("OAuth 2.0 token request response timeout");

                //
                // Read the response, sizing the buffer from the content length or 2048 characters by default.
                //
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringWriter sbtoken = new StringWriter((length > 0 ? length : 2048));

                String inputline = null;
                // readLine drops line terminators, so lines are joined without separators. The
                // size check counts the characters already kept plus the new line before it is
                // appended.
                while ( (inputline = in.readLine()) != null )
                {
                    if ( sbtoken.getBuffer().length()+inputline.length() > OAUTH2_TOKEN_RESPONSE_BODY_MAX_SIZE )
                        throw new JMSException("OAuth 2.0 token request response is too long");

                    if ( System.currentTimeMillis() - tstart > OAUTH2_TOKEN_RESPONSE_TIMEOUT_MS )
                        throw new JMSException("OAuth 2.0 token request response timeout");

                    sbtoken.append(inputline);
                }

                String tokenresp = sbtoken.toString();

                if ( tokenresp.length() == 0 )
                    throw new JMSException("Invalid response received from OAuth 2.0 token request: Response body is empty (HTTP response code " + resp_code + " " + resp_text + ")");

                //
                // The JSON parser is loaded and called through reflection.
                //
                Class<?> cls = Class.forName("org.json.simple.parser.JSONParser");
                // JSONParser is looked up by name at run time, so its library must be on the
                // classpath only when a token request runs. A top-level value that is not a JSON
                // object fails the HashMap cast and is wrapped by the generic catch.
                Object m = cls.getMethod("parse", String.class).invoke(cls.getConstructor().newInstance(),tokenresp);

                out.accessToken = (String)((HashMap<String,String>)m).get("access_token");

                if ( out.accessToken == null )
                    throw new JMSException("Failed to parse response received from OAuth 2.0 token request: \"access_token\" field is missing or invalid");

                if ( tracer != null )
                    TibjmsxTrace.write(tracer, "Refreshed OAuth 2.0 access token", new Object[]{});

                // A refresh token is kept only after the password or refresh_token grant, while
                // client_credentials clears it. If the server returns no refresh_token, null is
                // stored and the next call falls back to the original credentials.
                if ( authenticating || refreshing )
                    out.refreshToken = (String)((HashMap<String,String>)m).get("refresh_token");
                else
                    out.refreshToken = null;

                if ( tracer != null && out.refreshToken != null )
                    TibjmsxTrace.write(tracer, "Refreshed OAuth 2.0 refresh token", new Object[]{});

            } catch (ClassNotFoundException e) {
                // The specific reflective failures must be caught before the generic Exception
                // handler. That handler also catches the JMSExceptions thrown inside the try and
                // rewraps them with a "Failed to request" prefix.
                throw new JMSException("Cannot find " + e + " in CLASSPATH");
            } catch (NoSuchMethodException e) {
                throw new JMSException("Cannot call " + e);
            } catch (Exception e) {
                throw new JMSException("Failed to request OAuth 2.0 access token: " + e);
            }
        }
        else if ( clientId != null || clientSecret != null )
        {
            throw new JMSException("Required com.tibco.tibjms.oauth2.server.url not specified");
        }
        else
        {
            // No OAuth 2.0 authorization server specified:
            out.accessToken = null;
            out.refreshToken = null;
        }
    }

    /**
     * Makes one request, and a second only when a request made while out.refreshToken was set
     * fails. It then clears the refresh token and retries once with the username and password, or
     * with the client credentials. An error from the retry propagates to the caller.
     */
    static void checkAndGetAccessToken(TibjmsOAuth2TokenRequestState out, String username, String password, Map connectionProperties) throws JMSException
    {
        PrintStream tracer = TibjmsOAuth._getTracer();

        try {
            requestAccessToken(out,username,password,connectionProperties);
        }
        catch (Exception e)
        {
            // A failure with no saved refresh token is rethrown unchanged; this rethrow compiles
            // because the try can throw only JMSException.
            if ( out.refreshToken == null )
                throw e;

            if ( tracer != null )
                TibjmsxTrace.write(tracer, "Failed to request OAuth 2.0 access token using refresh token, retrying with original credentials", new Object[]{});

            // Invalidate the failed refresh token so we don't try it again:
            out.refreshToken = null;

            // Fall back to the original credentials after the refresh_token grant-type failed.

            requestAccessToken(out,username,password,connectionProperties);
        }
    }

}
