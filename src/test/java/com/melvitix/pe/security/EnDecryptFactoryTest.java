/*
 * Tests the shared encryption service and the static key registry of its factory: key lookup
 * failures, RC4 text round trips with RSA keys of two sizes, the custom padding of RSA encryption,
 * and the encoded form of an RSA public key. One 1024-bit key pair is generated before all tests
 * and shared by them.
 */
package com.melvitix.pe.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvitix.pe.common.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnDecryptFactoryTest {

    static KeyPair pair;

    static final EnDecrypt enDecrypt = EnDecryptFactory.getInstance();

    @BeforeAll
    static void makeKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit modulus makes an RSA block 128 bytes, which the padding and encoding tests
        // rely on.
        generator.initialize(1024);
        pair = generator.generateKeyPair();
    }

    @Test
    void unknownKeyOrShadowOffsetFails() throws Exception {
        // No key is registered under 9001, so encryption fails with InvalidKeyException.
        assertThrows(InvalidKeyException.class,
                () -> enDecrypt.enCrypt("DES", new byte[8], 9001, "ECB/NoPadding", null));
        EnDecryptFactory.registerSecretKey(9002, "DES", "87654321".getBytes());
        // The key under 9002 exists but the shadow offset 9003 does not, which is expected to fail
        // at run time.
        assertThrows(RuntimeException.class,
                () -> enDecrypt.verify(9003, "DES", new byte[8], 9002, "ECB/NoPadding", null));
    }

    @Test
    void rc4CipherTextIsReadBack() throws Exception {
        byte[] plain = "PIN block 1234".getBytes();
        String cipherText = enDecrypt.enCryptRC4((RSAPublicKey) pair.getPublic(), plain);
        assertArrayEquals(plain, enDecrypt.deCryptRC4(pair.getPrivate(), cipherText));
        // Repeats the round trip with a 2048-bit key, so the cipher text format must work for more
        // than one modulus size.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair2048 = generator.generateKeyPair();
        cipherText = enDecrypt.enCryptRC4((RSAPublicKey) pair2048.getPublic(), plain);
        assertArrayEquals(plain, enDecrypt.deCryptRC4(pair2048.getPrivate(), cipherText));
    }

    @Test
    void keyouPaddingIsLengthDigitsDataThenOnes() throws Exception {
        byte[] cipherText = enDecrypt.enCryptForRSA("123456".getBytes(), pair.getPublic(), "NONE/KEYOUPADDING");
        // Decrypting without padding returns the raw 128-byte block: for "123456" it holds
        // "06123456", the two-digit length then the data, and the other 120 bytes are 1.
        byte[] block = enDecrypt.deCrypt("RSA", cipherText, pair.getPrivate(), "NONE/NOPADDING", null);
        byte[] expected = new byte[128];
        Arrays.fill(expected, (byte) 1);
        System.arraycopy("06123456".getBytes(), 0, expected, 0, 8);
        assertArrayEquals(expected, block);
    }

    @Test
    void publicKeyEncodingIsAPublicKeyBlob() throws Exception {
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        byte[] blob = Base64.base64ToByteArray(EnDecryptFactory.getRSAPublicKeyEncoding(key));
        // 148 bytes: a 20-byte header checked below, then the 128-byte modulus.
        assertEquals(12 + 4 + 4 + 128, blob.length);
        assertArrayEquals(new byte[] { 6, 2, 0, 0, 0, (byte) 0xA4, 0, 0, 'R', 'S', 'A', '1', 0, 4, 0, 0, 1, 0, 1, 0 },
                Arrays.copyOf(blob, 20));
        // The modulus is stored least significant byte first, so it is reversed here; blob[20]
        // goes to modulus[128], and modulus[0] stays zero so the BigInteger is positive.
        byte[] modulus = new byte[129];
        for (int i = 0; i < 128; i++) {
            modulus[128 - i] = blob[20 + i];
        }
        assertEquals(key.getModulus(), new BigInteger(modulus));
    }
}
