/*
 * Runs the EnDecrypt instance through a series of round trips. These cover DESede and DES with
 * explicit keys and with keys registered under integer offsets, and ECB and CBC modes with and
 * without padding. They also cover checking candidate passwords against a registered shadow value,
 * and decrypting a Base64 ciphertext with a private key read from a classpath keystore. A key must
 * be registered by offset before any call names that offset, and the shadow bytes are made with
 * one of those registered keys before they are registered themselves. Each decryption result is
 * printed so it can be compared with its plaintext.
 */
import com.melvitix.pe.security.EnDecrypt;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.crypto.spec.SecretKeySpec;

public class TestEnDecrypt {

    public static void main(String[] args) throws Exception {
        byte[] inbuf = "Hello world!!!".getBytes();
        // Sixteen bytes is a multiple of the 8-byte DES block, which the "ECB/nopadding" calls
        // require. The 14-byte inbuf is only used with PKCS5Padding, which pads 14 bytes up to 16.
        byte[] inbuf2 = "Hello world!!!12".getBytes();
        byte[] password = "It's my passwd".getBytes();
        // Three repeats of 8 ASCII bytes give the 24-byte key that DESede takes, while
        // key2Buffer's 8 bytes fit DES.
        byte[] key1Buffer = "123456781234567812345678".getBytes();
        byte[] key2Buffer = "12345678".getBytes();

        // Eight bytes, one DES block, as CBC needs for its initialization vector; the ECB calls
        // pass null in this position instead.
        byte[] initVector = "sPKdhdz3".getBytes();
        byte[] outBuffer;
        byte[] textBuffer;
        SecretKeySpec tmpKey;
        EnDecrypt enDecrypt = EnDecryptFactory.getInstance();
        int key1Offset = 100;
        //register key
        EnDecryptFactory.registerSecretKey(key1Offset,
                                           "DESede",
                                           key1Buffer);
        int key2Offset = 101;
        EnDecryptFactory.registerSecretKey(key2Offset, "DES",
                                           key2Buffer);

        //register shadow key
        byte[] shaowPasswdBuf;
        // Uses offset 101, so it has to run after that key is registered. Its output becomes the
        // shadow value registered at offset 0.
        shaowPasswdBuf = enDecrypt.enCrypt("DES", password,key2Offset,
                                           "ECB/PKCS5Padding", null);

        //register shadow offset as 0.
        EnDecryptFactory.registerShadowOffset(0, shaowPasswdBuf);

        // Uses the same key bytes as offset 100, so this pair and the next should print the same
        // text. One pair passes a key object and the other passes the registered offset.
        tmpKey = new SecretKeySpec(key1Buffer, "DESede");
        outBuffer = enDecrypt.enCrypt("DESede",
                                      inbuf2,
                                      tmpKey,
                                      "ECB/nopadding",
                                      null);
        textBuffer = enDecrypt.deCrypt("DESede",
                                       outBuffer,
                                       tmpKey,
                                       "ECB/nopadding",
                                       null);
        System.out.println("Triple DES result: " + new String(textBuffer));

        outBuffer = enDecrypt.enCrypt("DESede",
                                      inbuf2,
                                      key1Offset,
                                      "ECB/nopadding",
                                      null);
        textBuffer = enDecrypt.deCrypt("DESede",
                                       outBuffer,
                                       key1Offset,
                                       "ECB/nopadding",
                                       null);
        System.out.println("Triple DES result: " + new String(textBuffer));

        outBuffer = enDecrypt.enCrypt("DESede",
                                      inbuf,
                                      key1Offset,
                                      "CBC/PKCS5Padding",
                                      initVector);
        textBuffer = enDecrypt.deCrypt("DESede",
                                       outBuffer,
                                       key1Offset,
                                       "CBC/PKCS5Padding",
                                       initVector);
        System.out.println("Triple DES result: " + new String(textBuffer));

        outBuffer = enDecrypt.enCrypt("DES",
                                      inbuf2,
                                      key2Offset,
                                      "ECB/nopadding",
                                      null);
        textBuffer = enDecrypt.deCrypt("DES", outBuffer, key2Offset,
                                       "ECB/nopadding", null);
        System.out.println("DES result: " + new String(textBuffer));

        outBuffer = enDecrypt.enCrypt("DES", inbuf, key2Offset,
                                      "ECB/PKCS5Padding", null);
        textBuffer = enDecrypt.deCrypt("DES", outBuffer, key2Offset,
                                       "ECB/PKCS5Padding", null);
        System.out.println("DES result: " + new String(textBuffer));
        // The first candidate differs from the password encrypted into shadow 0 and the second
        // equals it. Both use the algorithm, key offset and mode that built the shadow.
        System.err.println("match result:" +
                           enDecrypt.verify(0,
                                            "DES",
                                            "mypassword".getBytes(),
                                            key2Offset,
                                            "ECB/PKCS5Padding", null));
        System.err.println("match result:" +
                           enDecrypt.verify(0,
                                            "DES",
                                            "It's my passwd".getBytes(),
                                            key2Offset,
                                            "ECB/PKCS5Padding", null));

        //test private key decrypt.
        String b64Cipher="MDAwMDAxNDABAgAAAWgAAACkAABmBMC1znq7zTd6CqQR4foj1xrG7IBssjIscs0jpre49g0TrjanuQAy33bbj1ulTWSQ8ur3cWuBIUhFvhsCUnlaaDLtoutUtDAkHmZ1i7Rd2zW0+qGDb1rDmP65DKA+Y9F7ZBcNNIW3l9W4cMaSqcgDbBrqoroNt1wXk6J1BP9w2jAwMDAwMDE0f3RpvBO0uhK+b7kDbpE=";
        KeyStore in = KeyStore.getInstance("JKS");
        // The name resolves relative to this class's package, the default one here, so test.jks is
        // looked up at the classpath root. When it is absent the stream is null, load with null
        // yields an empty keystore, no aliases are found, and main returns at the pKey check.
        InputStream keyStoreStream = TestEnDecrypt.class.getResourceAsStream("test.jks");
        in.load(keyStoreStream, "12345678".toCharArray());
        if (keyStoreStream != null) {
            keyStoreStream.close();
        }

        char[] passwd="12345678".toCharArray();
        Enumeration aliases = in.aliases();
        String alias = null;
        Key pKey=null;
        while (aliases.hasMoreElements()) {
          alias = (String) aliases.nextElement();
          System.out.println("alias=[" + alias + "]");
          // Only key entries are kept, and each one overwrites pKey, so with several key entries
          // the last enumerated alias wins.
          if (in.isKeyEntry(alias)) {
            pKey = in.getKey(alias, passwd);
            in.getCertificateChain(alias);
          }
        }
        if (pKey == null) {
          return;
        }


       String result=enDecrypt.deCrypt(pKey,b64Cipher);
       System.err.println("result:"+result);
    }

}
