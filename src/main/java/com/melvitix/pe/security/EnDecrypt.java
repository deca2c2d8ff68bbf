/*
 * Declares symmetric and RSA encryption and decryption plus a shadow check. Every operation has a
 * form that takes a Key directly, and some also have a form that takes keyOffset to pick a
 * registered key instead. The throws clauses list the JCE cipher and key exceptions, so callers
 * must handle an unknown algorithm or padding, a bad key and a bad block or padding.
 */
package com.melvitix.pe.security;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encryption and decryption with registered or given keys; {@link EnDecryptFactory#getInstance()}
 * returns the implementation.
 */
public interface EnDecrypt {

    /**
     * keyOffset selects a key registered with the implementation; otherwise the parameters match
     * the Key form below.
     */
    byte [] deCrypt (String algorithm, byte [] inbuf, int keyOffset, String padding, byte [] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
            BadPaddingException;

    byte [] deCrypt (String algorithm, byte [] inbuf, Key key, String padding, byte [] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
            BadPaddingException;

    /**
     * Encryption counterpart of deCrypt, with the same parameters.
     */
    byte [] enCrypt (String algorithm, byte [] inbuf, int keyOffset, String padding, byte [] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
            BadPaddingException;

    /**
     * DigitalSignatureUtilTest calls this with RSA, a private key, padding NONE/PKCS1PADDING and a
     * null iv, so iv may be null where the cipher needs none.
     */
    byte [] enCrypt (String algorithm, byte [] inbuf, Key key, String padding, byte [] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException,
            BadPaddingException;

    /**
     * Restricted to RSA and takes no iv parameter, so padding is the only cipher choice left to
     * the caller.
     */
    byte [] enCryptForRSA (byte [] inbuf, Key key, String padding) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException;

    /**
     * Encrypts inbuf with the key registered at keyOffset and compares the result with the
     * shadow registered at shadowOffset.
     */
    boolean verify (int shadowOffset, String algorithm, byte [] inbuf, int keyOffset,
            String padding, byte [] iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException,
            IllegalBlockSizeException, BadPaddingException;

    /**
     * Takes text and returns text, while deCryptRaw below takes and returns bytes.
     */
    String deCrypt (Key privateKey, String b64Input) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException;

    byte [] deCryptRaw (Key privateKey, byte [] raw) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException;

    /**
     * Takes an RSAPublicKey and bytes and returns text, while deCryptRC4 below takes a private key
     * and text and returns bytes.
     */
    String enCryptRC4 (RSAPublicKey publicKey, byte [] raw) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalStateException, IllegalBlockSizeException, BadPaddingException;

    byte [] deCryptRC4 (Key privateKey, String b64Input) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException;
}
