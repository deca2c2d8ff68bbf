/*
 * Holds the state of one request in two separate name-keyed maps, data and request attributes,
 * plus a locale, a user and a transaction config set by callers. Setting a name again replaces its
 * value, and a missing name reads as null. TestValidator therefore puts the certificate into the
 * request attributes, which is where CsiiUtils.getClientCertificate looks.
 */
package com.melvitix.pe.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request: its data, its request attributes, its locale, user and transaction.
 */
public class Context {

    private Map data = new HashMap();

    private Map requestAttributes = new HashMap();

    private Locale locale;

    private User user;

    private TransactionConfig transactionConfig;

    public Object getData(String name) {
        return data.get(name);
    }

    public void setData(String name, Object value) {
        data.put(name, value);
    }

    public Object getRequestAttribute(String name) {
        return requestAttributes.get(name);
    }

    public void setRequestAttribute(String name, Object value) {
        requestAttributes.put(name, value);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TransactionConfig getTransactionConfig() {
        return transactionConfig;
    }

    public void setTransactionConfig(TransactionConfig transactionConfig) {
        this.transactionConfig = transactionConfig;
    }
}
