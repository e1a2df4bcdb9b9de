package com.tibco.tibjms.admin;

import java.util.Map;

/**
 * Class for properties for LDAP authorization method
 *
 */
public class LDAPParams extends ThirdPartyParams {
    /**
     * LDAP server URL parameter
     */
    public static final String LDAP_URL = "ldapurl";
    /**
     * LDAP connection principal parameter
     */
    public static final String LDAP_principal = "ldapprinc";
    /**
     * User class parameter
     */
    public static final String LDAP_USER_CLASS = "ldapuclass";
    /**
     * User attribute
     */
    public static final String LDAP_USER_ATTRIBUTE = "ldapunmatr";
    /**
     * User base DN
     */
    public static final String LDAP_USER_BASE_DN = "ldapubasedn";
    /**
     * User scope
     */
    public static final String LDAP_USER_SCOPE = "ldapuscope";
    /**
     * User name filter
     */
    public static final String LDAP_USER_NAME_FILTER = "ldapunmfilt";
    /**
     * All users filter
     */
    public static final String LDAP_ALL_USERS_FILTER = "ldapalufilt";
    /**
     * Group base DN
     */
    public static final String LDAP_GROUP_BASE_DN = "ldapgbasedn";
    /**
     * Group scope
     */
    public static final String LDAP_GROUP_SCOPE = "ldapgscope";
    /**
     * Group name filter
     */
    public static final String LDAP_GROUP_NAME_FILTER = "ldapgnmfilt";
    /**
     * All groups filter
     */
    public static final String LDAP_ALL_GROUPS_FILTER = "ldapalgfilt";
    /**
     * Static group class
     */
    public static final String LDAP_STATIC_GROUP_CLASS = "ldapsgclass";
    /**
     * Static group attribute
     */
    public static final String LDAP_STATIC_GROUP_ATTRIBUTE = "ldapsgnmatr";
    /**
     * Static member attribute
     */
    public static final String LDAP_STATIC_MEMBER_ATTRIBUTE = "ldapsmematr";
    /**
     * Static member filter
     */
    public static final String LDAP_STATIC_MEMBER_FILTER = "ldapsgmfilt";
    /**
     * Dynamic group class
     */
    public static final String LDAP_DYNAMIC_GROUP_CLASS = "ldapdgclass";
    /**
     * Dynamic group attribute
     */
    public static final String LDAP_DYNAMIC_GROUP_ATTRIBUTE = "ldapdgnmatr";
    /**
     * Dynamic member URL attribute
     */
    public static final String LDAP_DYNAMIC_MEM_URL_ATTRIBUTE = "ldapdmuatr";
    /**
     * Cache enable flag
     */
    public static final String LDAP_CACHE_ENABLED = "ldapcache";
    /**
     * Cache time to live value
     */
    public static final String LDAP_CACHE_TTL = "ldapcttl";
    /**
     * Connection type
     */
    public static final String LDAP_CONNECTION_TYPE = "ldapconntp";
    /**
     * Trusted CA certificate file
     */
    public static final String LDAP_TLS_CACERT_FILE = "ldapcafile";
    /**
     * Trusted CA certificate directory
     */
    public static final String LDAP_TLS_CACERT_DIR = "ldapcadir";
    /**
     * Client certificate file
     */
    public static final String LDAP_TLS_CLIENT_CERT = "ldapcert";
    /**
     * Client certificate key file
     */
    public static final String LDAP_TLS_CLIENT_KEY = "ldapkey";
    /**
     * Cipher suite
     */
    public static final String LDAP_TLS_CIPHERS = "ldapcipher";
    /**
     * Path to random number file
     */
    public static final String LDAP_TLS_RAND_FILE = "ldaprand";

    /**
     * Constructor
     *
     * @param params map of current authorization parameters
     */
    protected LDAPParams(Map params) {
        // Every constant above is a key into the authorization parameter map, not a value. Lookups
        // match these strings exactly, so changing one separates the constant from its entry. The
        // "ldap" tag goes to ThirdPartyParams together with the map.
        super(params, "ldap");
    }
}
