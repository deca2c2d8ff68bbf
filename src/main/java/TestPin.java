/*
 * Checks RSA material against fixed test data. It parses an X.509 certificate from Base64,
 * verifies a hex signature over "HELLO" with the certificate's key, and prints the block recovered
 * from that signature beside a SHA-1 digest of "HELLO". It then decrypts a Base64 ciphertext with
 * an RSA private key built from a hex modulus and exponent. The certificate and signature steps
 * share one try block, so any failure there prints a stack trace and main goes on to the
 * private-key step.
 */
import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TestPin {
    /**
     * Reverses the byte order of a hex string: it parses the string to bytes, copies byte i to
     * position length-1-i, and re-encodes. For example, bytes 0A 0B 0C come back as 0C 0B 0A. It
     * works on whole bytes, not on single hex digits.
     */
    public static String reverse(String s) {
        byte[] b = Hex2Byte.hex2Byte(s);
        byte[] rb = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            rb[b.length - i - 1] = b[i];
        }
        return Hex2Byte.byte2Hex(rb);
    }

    public static void main(String[] args) throws Exception {
        String base64Cert = "MIIDcTCCAtqgAwIBAgIQTDg1fpYbzeapTdsITMvWezANBgkqhkiG9w0BAQUFADBxMRcwFQYDVQQDHg55j176dwGP0IQlAEMAQTEnMCUGA1UECh4eeY9e+ncBZXBbV1uJUWiLwU5me6F0BmcJllBRbFP4MQ8wDQYDVQQHHgZ5j13eXgIxDzANBgNVBAgeBnmPXvp3ATELMAkGA1UEBhMCQ04wHhcNMDgwNzAyMDMwODIwWhcNMTAwNzAyMDMwODIwWjCBjzENMAsGA1UEAx4El+ZtaTEbMBkGA1UECxMSNDUyMjI2MTk4MTA4MjAzMDE4MQ8wDQYDVQQKHgaOq079i8ExITAfBgNVBAceGFHvcnlP4WBvW4lRaGKAZy9nCZZQUWxT+DEPMA0GA1UEBx4GeY9d3l4CMQ8wDQYDVQQIHgZ5j176dwExCzAJBgNVBAYTAkNOMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDXQE3hVIfEamrv+BjPM9w3Loi/9rxDlsZinA8L7JB9W6MuDTEvBv5M404p42V/qB56H/fJoG1AgIqkjoHPqGd0vAwP00d7HqwfWMmpu6BGEiJ544YC/Fou6eKg7NYXrFYg5sgaC07fs3Xa3n9g1ftYaoBjx6xk+HvNz75GYGZiHQIDAQABo4HqMIHnMB8GA1UdIwQYMBaAFNa9xv9OBgObUReS6RCIBUO9d0gxMB0GA1UdDgQWBBT6EYcLFMMIrrB3DC+x9M7cs4lX8jALBgNVHQ8EBAMCA/gwDAYDVR0TBAUwAwEBADCBiQYDVR0fBIGBMH8wfaB7oHmkdzB1MQswCQYDVQQGEwJjbjEPMA0GA1UECBMGZnVqaWFuMQ8wDQYDVQQHEwZmdXpob3UxDTALBgNVBAoTBGZqY2ExCjAIBgNVBAsTATExDDAKBgNVBAsTAzExODEMMAoGA1UECxMDY3JsMQ0wCwYDVQQDEwRjcmwyMA0GCSqGSIb3DQEBBQUAA4GBAILnEfn1c9BfEr7wgPj1oglzkqJpTJ6z5/3JZBMAA7DWWnEhY7RFLWCA7sw9VEnlm/48eHdxdXPRKYNNU7LIoJIcu2KpSFVcy8G+gg3nLv500w0ztdMc1NTGJh02Eb9bW19unbcH6l+wQOrbBeQDANL3zrI9y/I0HslrMj7G3t0I";

        InputStream in = new ByteArrayInputStream(Base64.
                                                  base64ToByteArray(base64Cert));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Reads one certificate from the decoded bytes; the cast holds because the factory was
        // asked for X.509.
        X509Certificate clientCert = (X509Certificate) cf.generateCertificate(in);

        byte[] signPartBytes = Hex2Byte.hex2Byte(
                "BAAE2AEB7D360A0E011D8FDB8539B9D94812534AB9ACB48BBCEF36023663B2FD" +
                "B646C3F44B2981960AD9EC196B04E60963DAB7AAE763617E1C7906FBE00FD5D" +
                "F807EAFBDDF4D4ED0AA40C42DA2F3474B32327006D16B00DA5CE8AF18063975" +
                "F211DF8F46B70F3370048283C0C56850EE9663128C82A92A7E718956F6FB0856" +
                "03");

        try {
            // The cast throws ClassCastException if the certificate key is not RSA, and the catch
            // below then skips ahead to the private-key step.
            RSAPublicKey tmpKey = (RSAPublicKey) clientCert.getPublicKey();
            // Rebuilds the key from the certificate's modulus and exponent rendered as hex
            // strings, the form this getRSAPublicKey overload takes, before passing it to
            // verifyForFJCA.
            RSAPublicKey pubKey = EnDecryptFactory.
                                  getRSAPublicKey(tmpKey.getModulus().
                    toString(
                            16),
                    tmpKey.getPublicExponent().
                    toString(16));

            if (!DigitalSignatureUtil.verifyForFJCA(pubKey,
                                                    "SHA1/RSA",
                                                    "HELLO".getBytes("utf-8"),
                                                    signPartBytes)) {
                System.err.println("fail");
            }
            else {
                System.err.println("pass");
            }
            // Applies the certificate's own public key to the signature with PKCS1 padding. The
            // output is printed in hex next to the SHA-1 digest of the same "HELLO" bytes so the
            // two can be compared by eye.
            byte[] digestold = EnDecryptFactory.getInstance().deCrypt(
                    "RSA",
                    signPartBytes,
                    tmpKey,
                    "NONE/PKCS1PADDING",
                    null);
            System.err.println(Hex2Byte.byte2Hex(digestold));
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update("HELLO".getBytes("utf-8"));
            byte[] digest = md.digest();
            System.err.println(Hex2Byte.byte2Hex(digest));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String b64Cipher =
                "MDAwMDAxNDABAgAAAWgAAACkAAAqqlIvmaZc3S6mg/63kRf9icLLl2WCZnuUr2h9w2O6jVVSn1LQaFlQUDkuTGkMeYyPiGsnUxjuszVbd2qhoadgpFTNkI2jHXLTgaZfagN7l+EW32W0YLhCWOQ84PX8BWmWdfM5TuGJpCILt3uEx0cbW7frF1ElZlfhaKVOSD8QAjAwMDAwMDIybDl288F7HrvBmya2O6oxq0JJKoO8LA==";

        //test private key decrypt.
        String modulus =
                "b4fb24e0ad392bc5151e8f6192ebf8c023e1487bf391406425cab1b6dcc58693329251642665725a7e14efc6b2c797e516d499c9c85181458e74924ddece2a7e969d85483225b529fec31bf3add3bcaca42e4fb97940a970ffead543ca1c86b98b6d4181bf76b1b8db0d7ca5e9e4de14161ead7de7bd39ad91feacdeb918b03d";
        String privateExponent =
                "252b7f8375904c6109d960f1554f89a34cbb343be0e67027216be3dbfeb3c2d3f08b0494611e6cc2112b13a3e78bfeb25a6207c3dd947fcc5d59abc2ba83f54df9efa6fce89c2768e71fcb1dbc1d889981eac8ea4edd7e1001dd2c3079149453bb2f9a71359958140a908f08beafab2d035cd58c3c48d3a1a9d105d01e540ab1";


        // Built from hex strings, like the public keys here; the resulting key is passed with the
        // Base64 text to the String form of deCrypt.
        RSAPrivateKey priKey = EnDecryptFactory.getRSAPrivateKey(modulus,
                privateExponent);

        String result = EnDecryptFactory.getInstance().deCrypt(priKey, b64Cipher);
        // Keeps the text after the first colon: for "abc:123", indexOf gives 3 and substring(4)
        // yields "123". With no colon, indexOf is -1, so substring(0) keeps the whole string.
        String cipherPin = result.substring(result.indexOf(':') + 1);
        System.err.println("result:" + cipherPin);
    }
}
