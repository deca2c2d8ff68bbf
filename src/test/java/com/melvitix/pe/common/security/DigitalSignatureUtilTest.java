/*
 * Checks DigitalSignatureUtil against freshly generated keys. It covers signing and verifying
 * under each algorithm constant, verifyForFJCA on two signature forms, getSignedData on the
 * delimited text form and the XML form, and the layout of signForPacket. One 1024-bit RSA pair is
 * made before all tests and shared, and DATA, the 10 bytes of "Amount=100", is the signed input
 * throughout.
 */
package com.melvitix.pe.common.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DigitalSignatureUtilTest {

    static KeyPair rsa;

    static final byte[] DATA = "Amount=100".getBytes();

    @BeforeAll
    static void makeKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
    }

    @Test
    void signAndVerifyWithEachAlgorithm() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        KeyPair dsa = generator.generateKeyPair();
        // pairs and algorithms are matched by index: the DSA pair goes with SHA_DSA, and the RSA
        // pair goes with both RSA algorithms.
        KeyPair[] pairs = { dsa, rsa, rsa };
        String[] algorithms = { DigitalSignatureUtil.SHA_DSA, DigitalSignatureUtil.MD5_RSA, DigitalSignatureUtil.SHA1_RSA };
        for (int i = 0; i < pairs.length; i++) {
            byte[] signature = DigitalSignatureUtil.sign(pairs[i].getPrivate(), algorithms[i], DATA);
            assertTrue(DigitalSignatureUtil.verify(pairs[i].getPublic(), algorithms[i], DATA, signature), algorithms[i]);
            // A clone is changed so DATA stays intact for other tests; 'A' becomes 'B', giving
            // "Bmount=100", which must fail to verify.
            byte[] changed = DATA.clone();
            changed[0]++;
            assertFalse(DigitalSignatureUtil.verify(pairs[i].getPublic(), algorithms[i], changed, signature), algorithms[i]);
        }
    }

    @Test
    void verifyForFJCAAcceptsBareOrPrefixedDigests() throws Exception {
        // The SHA-1 digest of DATA encrypted with the private key under PKCS#1 padding and no
        // prefix, which the test name calls a bare digest.
        byte[] bareDigest = EnDecryptFactory.getInstance().enCrypt("RSA",
                MessageDigest.getInstance("SHA1").digest(DATA), rsa.getPrivate(), "NONE/PKCS1PADDING", null);
        assertTrue(DigitalSignatureUtil.verifyForFJCA(rsa.getPublic(), "SHA1/RSA", DATA, bareDigest));
        assertTrue(DigitalSignatureUtil.verifyForFJCA(rsa.getPublic(), "SHA1/RSA", DATA,
                DigitalSignatureUtil.sign(rsa.getPrivate(), DigitalSignatureUtil.SHA1_RSA, DATA)));
        assertTrue(DigitalSignatureUtil.verifyForFJCA(rsa.getPublic(), "MD5/RSA", DATA,
                DigitalSignatureUtil.sign(rsa.getPrivate(), DigitalSignatureUtil.MD5_RSA, DATA)));
        // A valid signature over "Amount=200" must not verify for "Amount=100".
        assertFalse(DigitalSignatureUtil.verifyForFJCA(rsa.getPublic(), "SHA1/RSA", DATA,
                DigitalSignatureUtil.sign(rsa.getPrivate(), DigitalSignatureUtil.SHA1_RSA, "Amount=200".getBytes())));
    }

    @Test
    void signedDataFromText() {
        // Tokens are split on "~|~" and then at the first '=', so Note keeps "a=b". The repeated
        // Payee becomes an array in order, and "~!~" ends the data, so only 3 names remain.
        Map data = DigitalSignatureUtil.getSignedData("Amount=100~|~Note=a=b~|~Payee=Bob~|~Payee=Ann~!~ignored");
        assertEquals("100", data.get("Amount"));
        assertEquals("a=b", data.get("Note"));
        assertArrayEquals(new String[] { "Bob", "Ann" }, (String[]) data.get("Payee"));
        assertEquals(3, data.size());
        // reading stops at a token without '='; what was read before it stays
        data = DigitalSignatureUtil.getSignedData("Amount=100~|~Payee~|~Note=x");
        assertEquals(1, data.size());
        assertEquals("100", data.get("Amount"));
    }

    @Test
    void signedDataFromXml() {
        // Timestamp is stored under _PESignTimestamp and each Fields child under its tag. The
        // multi list's text is split like the text form, with List put before each name, so none
        // of the four entries is keyed List itself.
        Map data = DigitalSignatureUtil.getSignedData("<?xml version=\"1.0\"?><Sign><Timestamp>1241077059390</Timestamp>"
                + "<Fields><Amount>100</Amount><List multi=\"true\">[0].Name=A~|~[1].Name=B</List></Fields></Sign>");
        assertEquals("1241077059390", data.get("_PESignTimestamp"));
        assertEquals("100", data.get("Amount"));
        assertEquals("A", data.get("List[0].Name"));
        assertEquals("B", data.get("List[1].Name"));
        assertEquals(4, data.size());
    }

    @Test
    void packetIsDataLengthAndHexSignature() throws Exception {
        byte[] packet = DigitalSignatureUtil.signForPacket(DATA, rsa.getPrivate(), DigitalSignatureUtil.SHA1_RSA);
        String text = new String(packet);
        // "Amount=100" followed by 00000256: the data comes first, then the length of the hex
        // signature as 8 digits, since a 1024-bit RSA signature is 128 bytes and so 256 hex
        // characters.
        assertTrue(text.startsWith("Amount=10000000256"), text);
        // 10 + 8 + 256 = 274 bytes.
        assertEquals(DATA.length + 8 + 256, packet.length);
        // The tail after the 18-byte header is the hex signature, and decoding it gives a
        // signature that verify accepts.
        assertTrue(DigitalSignatureUtil.verify(rsa.getPublic(), DigitalSignatureUtil.SHA1_RSA, DATA,
                Hex2Byte.hex2Byte(text.substring(DATA.length + 8))));
    }
}
