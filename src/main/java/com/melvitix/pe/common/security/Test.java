/*
 * Runs a manual sequence of checks in main. It waits for one connection on port 80 and prints the
 * first bytes it receives. It then checks that hex encoding and decoding round-trip all 256 byte
 * values. Finally it opens a key store through CertificateManagement, imports and exports each key
 * entry, and saves the store.
 */
package com.melvitix.pe.common.security;

import com.melvitix.pe.common.util.Hex2Byte;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.security.cert.CertificateException;

public class Test {

    /**
     * main.
     * 
     * @param args
     *            String[]
     * @throws KeyStoreException
     *             KeyStoreException
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithmException
     * @throws CertificateException
     *             CertificateException
     * @throws FileNotFoundException
     *             FileNotFoundException
     * @throws IOException
     *             IOException
     */
    public static void main(String[] args) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            FileNotFoundException, IOException {
        String hex = "ff8f00127fa0";
        String test = "我们~|~sfdsfsf~ |3333||";
        byte[] testBytes1 = test.getBytes("big5");
        testBytes1[0] = testBytes1[0];

        ServerSocket serverSocket = new ServerSocket(80);
        // accept blocks until a client connects, so none of the later checks run before a
        // connection arrives.
        Socket socket = serverSocket.accept();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[1024];
        // A single read returns at most 1024 bytes, so a longer request is printed only in part.
        int len = in.read(buffer);
        System.err.println(new String(buffer, 0, len));
        socket.close();
        serverSocket.close();
        byte[] hexBytes = Hex2Byte.hex2Byte(hex);
        System.err.println(Hex2Byte.byte2Hex(hexBytes) + test);
        byte[] testBytes = new byte[256];

        // Filling the buffer with 0 through 255 covers every byte value, including the negative
        // ones once cast, for the round-trip test.
        for (int i = 0; i < 256; i++) {
            testBytes[i] = (byte) i;
        }
        String hexStr = Hex2Byte.byte2Hex(testBytes);
        byte[] hexBytes2 = Hex2Byte.hex2Byte(hexStr);
        System.err.println(Hex2Byte.byte2Hex(hexBytes2));
        // Prints true only when encoding to hex and decoding back reproduces the input exactly.
        System.err.println(Arrays.equals(testBytes, hexBytes2));
        try {
            CertificateManagement cm = CertificateManagement.getInstance("L:\\temp\\test.ks", "123456", "123456", false);
            System.err.println(cm.getCertificate("cert.alias"));
            Map map = cm.getKeyStoreDetail();
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String alias = (String) it.next();
                Object object = map.get(alias);
                if (object instanceof CertificateManagement.KeyEntry) {
                    CertificateManagement.KeyEntry keyEntry = (CertificateManagement.KeyEntry) object;
                    keyEntry.getKey();
                    // The first certificate of each key entry's chain is imported under the same
                    // "cert.alias", so with several key entries the last one processed wins.
                    cm.importCertificate("cert.alias", keyEntry.getCertificateChain()[0]);
                    FileOutputStream out = new FileOutputStream("l:\\temp\\" + alias + ".pfx");
                    try {
                        // Each key entry is written to its own file named after its alias, and the
                        // finally block closes the stream even when the export fails.
                        cm.exportPFX(alias, out, "123456".toCharArray());
                    } finally {
                        out.close();
                    }
                } else {
                    Certificate certificate = (Certificate) map.get(alias);
                }
            }
            // save runs after the loop so the imported certificate is persisted; any failure in
            // this block is only printed and does not stop main.
            cm.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
