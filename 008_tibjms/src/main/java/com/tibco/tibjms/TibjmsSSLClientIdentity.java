/*
 * Pairs a client identity key store with a key manager factory; both start null.
 */
package com.tibco.tibjms;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

class TibjmsSSLClientIdentity
{
    KeyStore identity = null;
    KeyManagerFactory kmf = null;
}
