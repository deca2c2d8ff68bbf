/*
 * Wraps one JKS keystore tied to a file path and two passwords. getInstance either reads the file
 * or starts an empty store, the accessors and importCertificate work on the store in memory, and
 * nothing reaches the file until save writes the whole store back over it. The store password
 * guards the file and the one key password opens every key entry, so getKeyStoreDetail and
 * exportPFX throw for a key protected by another password.
 */
package com.melvitix.pe.common.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A JKS keystore file: its entries, certificate import, PFX export and save.
 */
public class CertificateManagement {

    private String path;

    private char[] storePassword;

    private char[] keyPassword;

    private KeyStore keyStore;

    /**
     * Private, so every instance comes from getInstance, which sets keyStore before returning it.
     */
    private CertificateManagement(String path, String storePassword, String keyPassword) {
        this.path = path;
        this.storePassword = storePassword.toCharArray();
        this.keyPassword = keyPassword.toCharArray();
    }

    /**
     * Loads the keystore at path, or with create true starts a new empty one for that path.
     */
    public static CertificateManagement getInstance(String path, String storePassword, String keyPassword,
            boolean create) throws GeneralSecurityException, IOException {
        CertificateManagement cm = new CertificateManagement(path, storePassword, keyPassword);
        cm.keyStore = KeyStore.getInstance("JKS");
        if (create) {
            // load(null, null) gives an empty store without touching path; the file is first
            // written by save.
            cm.keyStore.load(null, null);
        } else {
            FileInputStream in = new FileInputStream(path);
            // Closed in finally, so a wrong store password or a corrupt file does not leave the
            // stream open.
            try {
                cm.keyStore.load(in, cm.storePassword);
            } finally {
                in.close();
            }
        }
        return cm;
    }

    public Certificate getCertificate(String alias) throws GeneralSecurityException {
        // Null for an unknown alias; for a key entry this is the first certificate of its chain.
        return keyStore.getCertificate(alias);
    }

    /**
     * Each alias to a KeyEntry for a key entry, or to its Certificate for a certificate entry.
     */
    public Map getKeyStoreDetail() throws GeneralSecurityException {
        Map detail = new HashMap();
        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                // A key entry becomes a KeyEntry holding its key and chain, while any other entry
                // maps straight to its Certificate, so callers must check the type of each value.
                detail.put(alias, new KeyEntry(keyStore.getKey(alias, keyPassword),
                        keyStore.getCertificateChain(alias)));
            } else {
                detail.put(alias, keyStore.getCertificate(alias));
            }
        }
        return detail;
    }

    public void importCertificate(String alias, Certificate certificate) throws GeneralSecurityException {
        // Adds the alias as a trusted certificate entry, or replaces an existing one, in memory
        // only.
        keyStore.setCertificateEntry(alias, certificate);
    }

    /**
     * Writes the key under alias with its chain as PKCS#12, protected by password.
     */
    public void exportPFX(String alias, OutputStream out, char[] password) throws GeneralSecurityException,
            IOException {
        KeyStore pfx = KeyStore.getInstance("PKCS12");
        // Loaded with nulls to start an empty PKCS#12 store; the one given password protects both
        // the key entry and the written stream.
        pfx.load(null, null);
        pfx.setKeyEntry(alias, keyStore.getKey(alias, keyPassword), password, keyStore.getCertificateChain(alias));
        pfx.store(out, password);
    }

    public void save() throws GeneralSecurityException, IOException {
        // Opening the stream truncates the file, so a store call that fails leaves it empty or
        // partial.
        FileOutputStream out = new FileOutputStream(path);
        try {
            keyStore.store(out, storePassword);
        } finally {
            out.close();
        }
    }

    /**
     * The key and chain of one key entry, built only inside this package; the getter returns the
     * held array itself, not a copy.
     */
    public static class KeyEntry {

        private Key key;

        private Certificate[] certificateChain;

        KeyEntry(Key key, Certificate[] certificateChain) {
            this.key = key;
            this.certificateChain = certificateChain;
        }

        public Key getKey() {
            return key;
        }

        public Certificate[] getCertificateChain() {
            return certificateChain;
        }
    }
}
