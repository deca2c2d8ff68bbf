/*
 * Keeps process-wide registries of keys and expected byte arrays, indexed by integer offsets, and
 * one shared EnDecrypt implementation that runs JCE ciphers through the provider registered as
 * "BC". The offset-based calls look up a key stored earlier with registerKey or registerSecretKey,
 * build a transformation string and run one doFinal; verify also looks up a registered byte array
 * and compares against it. A hybrid scheme wraps a random 16-byte RC4 key under RSA, stores it
 * byte-reversed after a fixed 12-byte header, and frames it with the RC4 ciphertext using 8-digit
 * ASCII lengths before Base64; the decrypt methods parse that same frame. Static helpers also
 * build RSA keys from hex or BigInteger parts and print generated keys to standard error.
 */
package com.melvitix.pe.security;

import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.core.PeRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in static
 * fields shared by every caller.
 */
public class EnDecryptFactory {

    /**
     * Created in the static initializer, so getInstance returns the same object to every caller
     * once the class has loaded.
     */
    private static EnDecrypt instance = null;

    private static Log log = LogFactory.getLog(EnDecryptFactory.class);

    /**
     * Maps Integer key offsets to Key objects; Hashtable methods are synchronized, and registering
     * an offset a second time replaces the earlier key.
     */
    private static Hashtable keys = new Hashtable();
    /**
     * Maps Integer shadow offsets to the byte arrays that verify compares encrypted output
     * against.
     */
    private static Hashtable shadows = new Hashtable();

    public static final String copyright = "Copyright 2004 Sample Vendor Ltd. All rights reserved.";

    /**
     * Looked up once at class load; every cipher, key factory and key pair generator here except
     * the RC4 ciphers is requested from this provider.
     */
    private final static Provider bcProvider;

    static {
        // The provider must already be registered with Security when this class loads; registering
        // it later does not update this field.
        bcProvider = Security.getProvider("BC");
        // A missing provider is only logged; bcProvider stays null, and the JCA getInstance calls
        // that take it then throw IllegalArgumentException.
        if (null == bcProvider) {
            log.error("cannot find BC JCE Providor");
        }
        instance = new EnDecryptImpl();
    }

    private EnDecryptFactory () {
    }

    public static EnDecrypt getInstance () {
        return instance;
    }

    /**
     * Generates a fresh RSA pair of keySize bits and only prints it; neither key is returned or
     * registered, so the printed hex values must be copied out and loaded with getRSAPublicKey and
     * getRSAPrivateKey.
     */
    public static void initKeyPair (int keySize) throws NoSuchAlgorithmException, IOException {

        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", bcProvider);
        keyPairGen.initialize(keySize, new SecureRandom());

        KeyPair pair = keyPairGen.genKeyPair();

        RSAPublicKey pubKey = (RSAPublicKey) pair.getPublic();
        printPublicKey(pubKey);

        RSAPrivateKey priKey = (RSAPrivateKey) pair.getPrivate();
        printPrivateKey(priKey);
    }

    /**
     * Prints modulus and exponent in hex, the same radix the String overloads of getRSAPublicKey
     * parse, followed by the Base64 blob from getRSAPublicKeyEncoding.
     */
    public static void printPublicKey (RSAPublicKey pubKey) throws IOException {

        System.err.println("PublicKey:");

        System.err.println("Modulus:" + pubKey.getModulus().toString(16));
        System.err.println("Exponent:" + pubKey.getPublicExponent().toString(16));
        System.err.println("KeyBlob:" + getRSAPublicKeyEncoding(pubKey));

    }

    public static void printPrivateKey (RSAPrivateKey priKey) {

        System.err.println("PrivateKey:");

        System.err.println("Modulus:" + priKey.getModulus().toString(16));
        System.err.println("Exponent:" + priKey.getPrivateExponent().toString(16));

    }

    /**
     * Both strings are parsed as hex; malformed text throws NumberFormatException from BigInteger
     * before the try block is reached, so it is not wrapped in PeRuntimeException.
     */
    public static RSAPublicKey getRSAPublicKey (String modulus, String publicExponent) {

        return getRSAPublicKey(new BigInteger(modulus, 16), new BigInteger(publicExponent,
                16));

    }

    public static RSAPublicKey getRSAPublicKey (BigInteger modulus, BigInteger publicExponent) {

        // Any failure from the key factory or the spec is rethrown as an unchecked
        // PeRuntimeException carrying a message key.
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", bcProvider);
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);

            return (RSAPublicKey) (kf.generatePublic(spec));
        } catch (Exception e) {
            throw new PeRuntimeException("pe.security.load_rsa_publickey_failed", e);
        }

    }

    public static RSAPrivateKey getRSAPrivateKey (String modulus, String privateExponent) {

        return getRSAPrivateKey(new BigInteger(modulus, 16), new BigInteger(privateExponent,
                16));

    }

    /**
     * Same pattern as the public-key overload, with its own message key on failure.
     */
    public static RSAPrivateKey getRSAPrivateKey (BigInteger modulus, BigInteger privateExponent) {

        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", bcProvider);
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, privateExponent);

            return (RSAPrivateKey) (kf.generatePrivate(spec));
        } catch (Exception e) {
            throw new PeRuntimeException("pe.security.load_rsa_privatekey_failed", e);
        }

    }

    /**
     * Builds a blob of a 12-byte fixed header, the modulus bit length and the public exponent as
     * 4-byte little-endian integers, and then the modulus least significant byte first, and
     * returns it as Base64.
     */
    public static String getRSAPublicKeyEncoding (RSAPublicKey pk) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte [] header = { 6, 2, 0, 0, 0, (byte) 0xA4, 0, 0, 82, 83, 65, 49 };

        bout.write(header);

        int bitLength = pk.getModulus().bitLength();
        byte [] bitBytes = new byte[4];
        // For a 1024-bit modulus this writes 00 04 00 00; in the next loop an exponent of 65537
        // (0x10001) becomes 01 00 01 00.
        for (int i = 0; i < 4; i++) {
            bitBytes[i] = (byte) ((bitLength >> (i * 8)) & 0xFF);
        }
        bout.write(bitBytes);

        // intValue keeps only the low 32 bits of the exponent.
        int exp = pk.getPublicExponent().intValue();
        byte [] expBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            expBytes[i] = (byte) ((exp >> (i * 8)) & 0xFF);
        }
        bout.write(expBytes);
        // toByteArray is big-endian and may carry a leading zero sign byte: a 1024-bit modulus
        // gives 129 bytes while size is 128, so reading from the last index downward writes
        // exactly 128 bytes, least significant first, and leaves out the sign byte.
        byte [] modules = pk.getModulus().toByteArray();
        int size = (pk.getModulus().bitLength() + 7) / 8;
        int offset = modules.length - 1;
        while (size > 0) {
            bout.write(modules[offset--]);
            size--;
        }
        return new String(Base64.byteArrayToBase64(bout.toByteArray()));
    }

    /**
     * Wraps raw key bytes as a SecretKeySpec for the named algorithm and stores it at keyOffset
     * for the offset-based enCrypt, deCrypt and verify calls.
     */
    public static void registerSecretKey (int keyOffset, String algorithm, byte [] key) {
        //get the SecretKeySpec
        SecretKeySpec tmpKey = new SecretKeySpec(key, algorithm);

        //store the key
        registerKey(keyOffset, tmpKey);
    }

    /**
     * Accepts any Key, RSA keys included, in the same offset space as registerSecretKey.
     */
    public static void registerKey (int keyOffset, Key key) {
        keys.put(new Integer(keyOffset), key);
    }

    /**
     * Stores the expected ciphertext that verify compares against for this offset.
     */
    public static void registerShadowOffset (int shadowOffset, byte [] shadow) {
        shadows.put(new Integer(shadowOffset), shadow);
    }

    /**
     * Holds no state of its own beyond the shared registries; the offset-based methods resolve
     * keys through keys, and all block-cipher work funnels into the Key-based crypt.
     */
    private static class EnDecryptImpl implements EnDecrypt {

        /**
         * Decrypts with the key registered at keyOffset; a missing key surfaces as
         * InvalidKeyException from crypt.
         */
        public byte [] deCrypt (String algorithm, byte [] inbuf, int keyOffset, String padding,
                byte [] iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {
            return crypt(algorithm, inbuf, keyOffset, padding, iv, Cipher.DECRYPT_MODE);
        }

        public byte [] deCrypt (String algorithm, byte [] inbuf, Key key, String padding, byte [] iv)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {
            return crypt(algorithm, inbuf, key, padding, iv, Cipher.DECRYPT_MODE);
        }

        public byte [] enCrypt (String algorithm, byte [] inbuf, int keyOffset, String padding,
                byte [] iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {
            return crypt(algorithm, inbuf, keyOffset, padding, iv, Cipher.ENCRYPT_MODE);
        }

        public byte [] enCrypt (String algorithm, byte [] inbuf, Key key, String padding, byte [] iv)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {
            return crypt(algorithm, inbuf, key, padding, iv, Cipher.ENCRYPT_MODE);
        }

        /**
         * RSA的加密，
         * 
         * @param inbuf
         *            原始码
         * @param key
         *            公钥
         * @param padding
         *            加密模式
         * @return 加密后的二进制码
         * @throws InvalidAlgorithmParameterException
         * @throws InvalidKeyException
         * @throws NoSuchPaddingException
         * @throws NoSuchAlgorithmException
         */
        public byte [] enCryptForRSA (byte [] inbuf, Key key, String padding)
                throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {
            // With NONE/KEYOUPADDING the input is padded by keyouPad to the modulus byte length
            // and encrypted as raw RSA with no further padding, and key must then be an
            // RSAPublicKey; any other padding string goes to crypt as the suffix after RSA, with
            // no IV.
            if (padding.equals("NONE/KEYOUPADDING")) {
                RSAPublicKey pubKey = (RSAPublicKey) key;
                byte [] paddingbuf;
                // (bitLength + 7) >> 3 rounds up to whole bytes, so a 1024-bit modulus gives 128.
                paddingbuf = keyouPad(inbuf, (pubKey.getModulus().bitLength() + 7) >> 3);
                return crypt("RSA", paddingbuf, pubKey, "NONE/NOPADDING", null, Cipher.ENCRYPT_MODE);
            } else
                return crypt("RSA", inbuf, key, padding, null, Cipher.ENCRYPT_MODE);
        }

        // two ASCII length digits, then the data, then filler bytes of 1
        private static byte [] keyouPad (byte [] buffer, int n) {
            // The result has length n; for a 5-byte input and n = 128, bytes 0 and 1 are the ASCII
            // digits '0' and '5', bytes 2 to 6 hold the data, and bytes 7 to 127 are 1.
            byte [] padded = new byte[n];
            int len = buffer.length;
            int i, j;
            // Two decimal digits hold the input length, which covers lengths 0 to 99.
            padded[0] = (byte) ('0' + (len / 10));
            padded[1] = (byte) ('0' + len % 10);
            for (i = 2, j = 0; (j < len) && (n > 0);)
                padded[i++] = buffer[j++];
            for (; i < n;)
                padded[i++] = (byte) 1;
            return padded;
        }

        /**
         * Throws RuntimeException when no shadow is registered at shadowOffset, and
         * InvalidKeyException from crypt when no key is registered at keyOffset.
         */
        public boolean verify (int shadowOffset, String algorithm, byte [] inbuf, int keyOffset,
                String padding, byte [] iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {

            // The shadow is looked up first, so a missing one fails before any cipher is created.
            byte [] shadow = (byte []) shadows.get(new Integer(shadowOffset));

            if (shadow == null) {
                throw new RuntimeException("cannot find the shadow in  shadow registry");
            }

            // Encrypts the input with the registered key, padding and IV and requires the output
            // to equal the shadow byte for byte, so the settings must give the same ciphertext
            // each time for the same input.
            byte [] toBeCompared = crypt(algorithm, inbuf, keyOffset, padding, iv,
                    Cipher.ENCRYPT_MODE);

            return Arrays.equals(shadow, toBeCompared);
        }

        /**
         * Resolves keyOffset to a registered key and delegates to the Key overload; an offset with
         * no key throws InvalidKeyException.
         */
        private static byte [] crypt (String algorithm, byte [] inbuf, int keyOffset,
                String padding, byte [] iv, int opmode) throws NoSuchAlgorithmException,
                NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
                IllegalStateException, IllegalBlockSizeException, BadPaddingException {
            //get the key from the key registry
            Key tmpKey = (Key) keys.get(new Integer(keyOffset));

            if (tmpKey == null) {
                throw new InvalidKeyException("cannot find key in  key registry");
            }

            return crypt(algorithm, inbuf, tmpKey, padding, iv, opmode);

        }

        private static byte [] crypt (String algorithm, byte [] inbuf, Key tmpKey, String padding,
                byte [] iv, int opmode) throws NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException,
                IllegalBlockSizeException, BadPaddingException {
            //get Cipher instance
            String transformation;
            // A null padding selects CBC with PKCS5 padding, so algorithm DES becomes
            // DES/CBC/PKCS5Padding; otherwise padding must supply both mode and padding, as in
            // ECB/NoPadding.
            if (padding == null) {
                transformation = algorithm + "/CBC/PKCS5Padding";
            } else {
                transformation = algorithm + "/" + padding;
            }

            Cipher cipher = Cipher.getInstance(transformation, bcProvider);

            //create algorithm parameter spec
            if (iv != null) {
                // An IV is passed only when one is given; without one the cipher is initialised
                // from the key alone.
                IvParameterSpec para = new IvParameterSpec(iv);
                cipher.init(opmode, tmpKey, para);
            } else {
                cipher.init(opmode, tmpKey);
            }

            // doFinal processes the whole input in one call, so inbuf must hold the complete
            // message.
            return cipher.doFinal(inbuf);

        }

        /**
         * (non-Javadoc)
         * 
         * @see
         * com.melvitix.pe.security.EnDecrypt#deCrypt(java.security.Key,
         * java.lang.String)
         */
        public String deCrypt (Key privateKey, String b64Input) throws IOException,
                NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                IllegalBlockSizeException, BadPaddingException {
            // The decrypted bytes become text through the platform default charset.
            byte [] raw = Base64.base64ToByteArray(b64Input);
            byte [] plainText = deCryptRaw(privateKey, raw);
            return new String(plainText);
        }

        /**
         * (non-Javadoc)
         * 
         * @throws BadPaddingException
         * @throws IllegalBlockSizeException
         * @throws InvalidKeyException
         * @throws NoSuchPaddingException
         * @throws NoSuchAlgorithmException
         * @see
         * com.melvitix.pe.security.EnDecrypt#deCryptRaw(java.security.Key,
         * byte[])
         */
        public byte [] deCryptRaw (Key privateKey, byte [] raw) throws IOException,
                NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                IllegalBlockSizeException, BadPaddingException {
            //decode header struct
            int keyLen = Integer.parseInt(new String(raw, 0, 8).trim());
            // The frame written by enCryptRC4 is 8 ASCII digits of key blob length, the key blob,
            // 8 ASCII digits of data length, then the RC4 ciphertext; the blob opens with a
            // 12-byte header, so the wrapped key starts at 8 + 12 = 20 and is keyLen - 12 bytes
            // long.
            byte [] keyBytes = new byte[keyLen - 12];
            System.arraycopy(raw, 20, keyBytes, 0, keyLen - 12);
            // With a 1024-bit RSA key the blob is 12 + 128 = 140 bytes, so the data length digits
            // sit at offset 148 and the ciphertext starts at 156.
            int dataLen = Integer.parseInt(new String(raw, 8 + keyLen, 8).trim());
            byte [] dataBytes = new byte[dataLen];
            System.arraycopy(raw, 8 + keyLen + 8, dataBytes, 0, dataLen);

            //get Cipher instance

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", bcProvider);

            //init Cipher
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            //reverse raw key
            byte [] rKeyBytes = new byte[keyBytes.length];
            // The blob holds the RSA ciphertext least significant byte first; reversing restores
            // the big-endian order the cipher expects, and zero bytes appended after it in the
            // blob become harmless leading zeros.
            for (int i = 0; i < keyBytes.length; i++) {
                rKeyBytes[keyBytes.length - 1 - i] = keyBytes[i];
            }

            //cryption
            byte [] key = cipher.doFinal(rKeyBytes);

            //get secret key
            SecretKeySpec tmpKey = new SecretKeySpec(key, "RC4");

            //cryption data
            Cipher cipherrc = Cipher.getInstance("RC4");
            cipherrc.init(Cipher.DECRYPT_MODE, tmpKey);
            // Discards the first 512 bytes of RC4 keystream before the data; enCryptRC4 and
            // deCryptRC4 discard 768, so this method only reads frames whose sender also discarded
            // 512.
            cipherrc.update(new byte[512]);
            byte [] plainText = cipherrc.doFinal(dataBytes);

            return plainText;

        }

        /**
         * (non-Javadoc)
         * 
         * @see
         * com.melvitix.pe.security.EnDecrypt#enCryptRC4(java.security.interfaces.RSAPublicKey,
         * byte[])
         */
        public String enCryptRC4 (RSAPublicKey publicKey, byte [] raw) throws IOException,
                NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                IllegalStateException, IllegalBlockSizeException, BadPaddingException {
            //use better rng
            Random _randomNumberGenerator;
            // SHA1PRNG is preferred; if it is not available the default SecureRandom is used
            // instead.
            try {
                _randomNumberGenerator = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                _randomNumberGenerator = new SecureRandom();
            }

            //generate the RC4 key
            byte [] rc4Key = new byte[16];
            // Each call draws a new 16-byte RC4 key, so encrypting the same data twice gives
            // different output.
            _randomNumberGenerator.nextBytes(rc4Key);

            //crypt the rc4Key 
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", bcProvider);

            //set public key			
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            //cryption
            byte [] cipherRC4Key = cipher.doFinal(rc4Key);

            //make key blob
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            // Fixed 12-byte header; deCryptRaw and deCryptRC4 skip it without reading it.
            byte [] header = { 0x01, 0x02, 0x00, 0x00, 0x01, 0x68, 0x00, 0x00, 0x00, (byte) 0xA4, 0x00, 0x00 };

            bout.write(header);

            // The RSA ciphertext is written last byte first and then zero-filled up to the modulus
            // byte length, so the blob is 12 + size bytes even when the ciphertext comes out
            // shorter.
            int size = (publicKey.getModulus().bitLength() + 7) / 8;
            for (int i = 0; i < cipherRC4Key.length; i++) {
                bout.write(cipherRC4Key[cipherRC4Key.length - i - 1]);
            }

            if (cipherRC4Key.length < size) {
                int count = size - cipherRC4Key.length;
                while (count > 0) {
                    bout.write(0);
                    count--;
                }
            }

            byte [] keyBlob = bout.toByteArray();

            //get secret key
            SecretKeySpec tmpKey = new SecretKeySpec(rc4Key, "RC4");

            //cryption data
            Cipher cipherrc = Cipher.getInstance("RC4");
            cipherrc.init(Cipher.ENCRYPT_MODE, tmpKey);
            // Skips the first 768 bytes of keystream; the decrypting side must skip the same count
            // or the recovered plaintext will not match.
            cipherrc.update(new byte[768]);
            byte [] cipherText = cipherrc.doFinal(raw);

            //make output
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // Lengths are written as zero-padded 8-digit decimal ASCII, so a 140-byte blob becomes
            // 00000140, which the decrypt methods read back with Integer.parseInt after trim.
            StringBuffer keyLenSb = new StringBuffer(Integer.toString(keyBlob.length));
            while (keyLenSb.length() < 8) {
                keyLenSb.insert(0, '0');
            }
            result.write(keyLenSb.toString().getBytes());
            result.write(keyBlob);
            StringBuffer dataLenSb = new StringBuffer(Integer.toString(cipherText.length));
            while (dataLenSb.length() < 8) {
                dataLenSb.insert(0, '0');
            }
            result.write(dataLenSb.toString().getBytes());
            result.write(cipherText);
            return new String(Base64.byteArrayToBase64(result.toByteArray()));
        }

        /**
         * (non-Javadoc)
         * 
         * @see
         * com.melvitix.pe.security.EnDecrypt#deCryptRC4(java.security.Key,
         * java.lang.String)
         */
        public byte [] deCryptRC4 (Key privateKey, String b64Input) throws IOException,
                NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                IllegalBlockSizeException, BadPaddingException {
            // Parses the frame and unwraps the key exactly as deCryptRaw does, but the input
            // arrives as Base64 and the RC4 skip is 768 bytes, matching enCryptRC4.
            byte [] raw = Base64.base64ToByteArray(b64Input);
            //decode header struct
            int keyLen = Integer.parseInt(new String(raw, 0, 8).trim());
            byte [] keyBytes = new byte[keyLen - 12];
            System.arraycopy(raw, 20, keyBytes, 0, keyLen - 12);
            int dataLen = Integer.parseInt(new String(raw, 8 + keyLen, 8).trim());
            byte [] dataBytes = new byte[dataLen];
            System.arraycopy(raw, 8 + keyLen + 8, dataBytes, 0, dataLen);

            //get Cipher instance

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", bcProvider);

            //init Cipher
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            //reverse raw key
            byte [] rKeyBytes = new byte[keyBytes.length];
            for (int i = 0; i < keyBytes.length; i++) {
                rKeyBytes[keyBytes.length - 1 - i] = keyBytes[i];
            }

            //cryption
            byte [] key = cipher.doFinal(rKeyBytes);

            //get secret key
            SecretKeySpec tmpKey = new SecretKeySpec(key, "RC4");

            //cryption data
            Cipher cipherrc = Cipher.getInstance("RC4");
            cipherrc.init(Cipher.DECRYPT_MODE, tmpKey);
            cipherrc.update(new byte[768]);
            byte [] plainText = cipherrc.doFinal(dataBytes);

            // Returns raw bytes, leaving any charset decoding to the caller, unlike deCrypt(Key,
            // String).
            return plainText;

        }
    }
}
