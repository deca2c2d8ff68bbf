/*
 * Holds the client certificate as Object because two unrelated certificate classes are allowed, so
 * callers must check its type before casting.
 */
package com.melvitix.pe.core;

public class User {

    /**
     * A java.security.cert or a javax.security.cert X509Certificate.
     */
    private Object clientCertificate;

    public Object getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(Object clientCertificate) {
        this.clientCertificate = clientCertificate;
    }
}
