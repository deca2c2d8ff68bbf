/*
 * Exercises CertificateManagement on the client.jks test resource, whose store and key password is
 * 123456 and whose key entries include client and other. The tests read an exported PFX back with
 * a PKCS12 KeyStore and build, save and reopen a new store. A further test runs the separate Test
 * program, which must echo a socket message and leave an imported certificate and one PFX file per
 * key entry.
 */
package com.melvitix.pe.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CertificateManagementTest {

    static String fixture() throws Exception {
        // Resolved to a file path because getInstance reads the keystore by path.
        return new File(CertificateManagementTest.class.getResource("/client.jks").toURI()).getPath();
    }

    @Test
    void exportedPfxOpensWithItsPassword() throws Exception {
        CertificateManagement cm = CertificateManagement.getInstance(fixture(), "123456", "123456", false);
        Map detail = cm.getKeyStoreDetail();
        CertificateManagement.KeyEntry entry = (CertificateManagement.KeyEntry) detail.get("other");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exported under a password that differs from the store's, so the reload shows the PFX is
        // opened by the given password alone.
        cm.exportPFX("other", out, "secret".toCharArray());
        KeyStore pfx = KeyStore.getInstance("PKCS12");
        pfx.load(new ByteArrayInputStream(out.toByteArray()), "secret".toCharArray());
        assertEquals(entry.getKey(), pfx.getKey("other", "secret".toCharArray()));
        assertEquals(entry.getCertificateChain()[0], pfx.getCertificate("other"));
    }

    @Test
    void importedCertificateSurvivesSave() throws Exception {
        Certificate certificate = CertificateManagement.getInstance(fixture(), "123456", "123456", false)
                .getCertificate("client");
        // A relative path, so the file lands in the working directory and save overwrites it on
        // each run.
        String path = "created.jks";
        CertificateManagement cm = CertificateManagement.getInstance(path, "pass99", "pass99", true);
        cm.importCertificate("trusted", certificate);
        cm.save();
        Map detail = CertificateManagement.getInstance(path, "pass99", "pass99", false).getKeyStoreDetail();
        // There is exactly one entry, and because it is a certificate entry, getKeyStoreDetail
        // maps it to the Certificate itself rather than to a KeyEntry.
        assertEquals(1, detail.size());
        assertEquals(certificate, detail.get("trusted"));
    }

    @Test
    void testProgramImportsAndExportsEachKeyEntry() throws Exception {
        // The program works on a keystore at a fixed path, so the fixture is copied there first
        // and replaced on every run.
        Files.copy(Paths.get(fixture()), Paths.get("L:\\temp\\test.ks"), StandardCopyOption.REPLACE_EXISTING);
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        // The program runs on its own thread because the test must connect to it while it runs;
        // its exception is wrapped as unchecked because a Runnable cannot throw checked ones.
        Thread program = new Thread(() -> {
            try {
                com.melvitix.pe.common.security.Test.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        program.start();
        // Retries every 100 ms until the program accepts the connection on local port 80; the
        // failure at tries 100, the 101st attempt, is rethrown, so it gives up after about ten
        // seconds.
        for (int tries = 0;; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                OutputStream out = socket.getOutputStream();
                out.write("hello".getBytes());
                out.flush();
                break;
            } catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Waits at most 30 seconds and carries on even if the program is still running.
        program.join(30000);
        CertificateManagement cm = CertificateManagement.getInstance("L:\\temp\\test.ks", "123456", "123456", false);
        System.setErr(old);
        // The program must have echoed the received hello to standard error first.
        assertTrue(err.toString().startsWith("hello"), err.toString());
        Certificate imported = cm.getCertificate("cert.alias");
        // cert.alias must hold the certificate of one of the two key entries.
        assertTrue(cm.getCertificate("client").equals(imported) || cm.getCertificate("other").equals(imported));
        for (String alias : new String[] { "client", "other" }) {
            KeyStore pfx = KeyStore.getInstance("PKCS12");
            // Each key entry must have been exported as its alias plus .pfx in the keystore's
            // directory, readable with password 123456.
            try (FileInputStream in = new FileInputStream("l:\\temp\\" + alias + ".pfx")) {
                pfx.load(in, "123456".toCharArray());
            }
            assertEquals(cm.getCertificate(alias), pfx.getCertificate(alias));
        }
    }
}
