package com.tibco.tibjms.admin;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Class defining SSL params for a route.
 */
public class SSLParams extends ThirdPartyParams {

    // SSL params useful constants
    public static final String SSL_VENDOR_PARAM = "sslvdr";
    public static final String SSL_TRUSTED_PARAM = "ssltrst";
    public static final String SSL_VERIFY_HOST_PARAM = "sslver";
    public static final String SSL_VERIFY_HOSTNAME_PARAM = "sslverhn";
    public static final String SSL_EXPECTED_HOSTNAME_PARAM = "sslexphn";
    public static final String SSL_AUTH_ONLY_PARAM = "sslau";
    public static final String SSL_IDENTITY_PARAM = "ssliden";
    public static final String SSL_IDENTITY_SEC_PARAM = "sslidensec";
    public static final String SSL_ISSUERS_PARAM = "ssliss";
    public static final String SSL_PRIVATE_KEY_PARAM = "sslpk";
    public static final String SSL_PRIVATE_KEY_SEC_PARAM = "sslpksec";
    @Deprecated
    public static final String SSL_RENEG_SIZE_PARAM = "sslrensize";
    @Deprecated
    public static final String SSL_RENEG_INTERVAL_PARAM = "sslrenint";
    public static final String SSL_CRL_PATH_PARAM = "sslcrlpath";
    public static final String SSL_CRL_UPDATE_IVL_PARAM = "sslcrlivl";
    public static final String SSL_CIPHERS_PARAM = "sslcip";
    public static final String SSL_PASSWORD_PARAM = "sslpsw";
    @Deprecated
    public static final String SSL_EGD_PARAM = "sslegd";

    /**
     * The SSL parameters map is a set of "parameter name" = "value" pairs.
     * <br>
     * See {@link SSLParams} for parameter name constants.
     * <br>
     * <i>sslvdr - vendor</i><br>
     * <i>sslver - verify host</i><br>
     * <i>sslverhn - verify host name</i><br>
     * <i>sslexphn - expected host name</i><br>
     * <i>sslau - authentication only</i><br>
     * <i>ssltrst - trusted certificates : list</i><br>
     * <i>ssliden - identity</i><br>
     * <i>ssliss - issuer certificates : list</i><br>
     * <i>sslpk - private key</i><br>
     * <i>sslcrlpath - path to CRLs</i><br>
     * <i>sslcrlivl - CRLs update interval</i><br>
     * <i>sslcip - ciphers</i><br>
     * <i>sslpsw - password, sent mangled</i><br>
     */
    protected SSLParams(Map params) {
        // Only entries with the "ssl" prefix belong to these params.
        super(params, "ssl");
    }

    /**
     * Sets the SSL parameters for this object.
     * <p>
     *
     * @param params SSL parameters as a Java Map.
     */
    protected void setParams(Map params) {
        super.setParams(params, "ssl");
    }

    /**
     * remove the list length params from the params map and gather the
     * numbered entries into lists:
     */
    protected void fixParams() {
        // The server sends list params flattened: a count under "n" plus the name, then numbered
        // entries. For example, "nssltrst"=2, "ssltrst0", "ssltrst1" becomes "ssltrst" = [entry0,
        // entry1].
        Integer obj;
        int len = 0;
        final String trustParam = "ssltrst";
        final String issuerParam = "ssliss";

        // check for trusted certs
        obj = (Integer) params.remove("n" + trustParam);
        if (obj != null)
            len = obj;
        // A missing count or a count of zero adds no list entry at all. A missing numbered entry
        // within the count is added as null.
        if (len != 0) {
            // has trusted certs
            ArrayList<Object> list = new ArrayList<>(len);
            for (int i = 0; i < len; ++i) {
                list.add(params.remove(trustParam + i));
            }
            params.put(trustParam, list);
        }

        // check for issuers
        len = 0;
        obj = (Integer) params.remove("n" + issuerParam);
        if (obj != null)
            len = obj;
        if (len != 0) {
            // has issuer certs
            ArrayList<Object> list = new ArrayList<>(len);
            for (int i = 0; i < len; ++i) {
                list.add(params.remove(issuerParam + i));
            }
            params.put(issuerParam, list);
        }
    }

    /**
     * Pack the object into a message.
     * <p>
     *
     * @param msg message used for packing the object
     * @throws javax.jms.JMSException on errors packing the object
     */
    protected void pack(MapMessage msg) throws JMSException {
        setObject(msg, SSL_VENDOR_PARAM);
        // Trusted and issuer certs go out through setList. Every other known param goes out as a
        // single value.
        setList(msg, SSL_TRUSTED_PARAM);
        setObject(msg, SSL_VERIFY_HOST_PARAM);
        setObject(msg, SSL_VERIFY_HOSTNAME_PARAM);
        setObject(msg, SSL_EXPECTED_HOSTNAME_PARAM);
        setObject(msg, SSL_AUTH_ONLY_PARAM);
        setObject(msg, SSL_IDENTITY_PARAM);
        setList(msg, SSL_ISSUERS_PARAM);
        setObject(msg, SSL_PRIVATE_KEY_PARAM);
        setObject(msg, SSL_CIPHERS_PARAM);
        setObject(msg, SSL_CRL_PATH_PARAM);
        setObject(msg, SSL_CRL_UPDATE_IVL_PARAM);

        // The password is never sent as plain text. It goes out only in mangled form as bytes, and
        // only when set.
        String psw = (String) params.get(SSL_PASSWORD_PARAM);
        if (psw != null) {
            msg.setBytes(SSL_PASSWORD_PARAM, AdminUtils.manglePassword(psw));
        }
    }
    
}
