/*
 * Runs the same checks as TestPin with a different certificate and signature. It parses a Base64
 * X.509 certificate, verifies a hex signature over "HELLO" with its RSA key, and prints the raw
 * RSA result of that signature beside SHA-1 of "HELLO". It then decrypts a Base64 ciphertext with
 * a private key built from hex strings. Failures in the signature part are caught and printed, and
 * the private-key part still runs.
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

public class TestPin2 {
    /**
     * Reverses byte order, not digit order: "0102" becomes the hex of bytes 02 01.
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
        String base64Cert="MIIDpjCCAw+gAwIBAgIQCDddBI5qETlmhf5BPW7mUjANBgkqhkiG9w0BAQUFADAkMQswCQYDVQQGEwJDTjEVMBMGA1UEChMMQ0ZDQSBURVNUIENBMB4XDTA4MDkxMDE2MDAwMFoXDTA5MDkxMDE2MDAwMFowdzELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEOMAwGA1UECxMFU0hSQ0IxEjAQBgNVBAsTCUN1c3RvbWVyczEtMCsGA1UEAxQkMDQxQDAzNTIxMjQxOTc2MDMwMjA2NTBAPz8/QDAwMDAwMDAxMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDFJ10qV0DZT53MdOcpvpXytK7VFaFVCSxxKl3Bh7w0blniefNkaOUn4bVkJdybljxw0p4MiDOxOchso2klwrW15aCUh7pSPPlSLKf7V3HOcLGF/DGQFP0CIhju+wMMArqZlnAACa8VSb0ugXQcdAtitzzbkMfJLlap7OsgXe9XvwIDAQABo4IBhDCCAYAwHwYDVR0jBBgwFoAURnLcJXKfAk5Vg7WA+Qvb6ZOz9EUwHQYDVR0OBBYEFJ6MCQbfPI6lEPwgWt8MV3koCMi+MAsGA1UdDwQEAwIFoDAMBgNVHRMEBTADAQEAMDsGA1UdJQQ0MDIGCCsGAQUFBwMBBggrBgEFBQcDAgYIKwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDCDCB5QYDVR0fBIHdMIHaME6gTKBKpEgwRjELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEMMAoGA1UECxMDQ1JMMRIwEAYDVQQDEwljcmwxMjZfNzAwgYeggYSggYGGf2xkYXA6Ly8yMTAuNzQuNDEuODc6Mzg5L0NOPWNybDEyNl83MCxPVT1DUkwsTz1DRkNBIFRFU1QgQ0EsQz1DTj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0P2Jhc2U/b2JqZWN0Y2xhc3M9Y1JMRGlzdHJpYnV0aW9uUG9pbnQwDQYJKoZIhvcNAQEFBQADgYEACmQkEmUEm1CZqaIV+yNgFkfAZRFeTvIlrvUvgqGEMpylFRRzwwdW7GaMq/ucVvOdjk9kOQl5lxDewLD2pDFBUEkv3yrihkaJ0qbuI1m5O3MJOD8OwSsv20DZEoc2G2e5TRcuVMEA+rCXob/Ch5iKlk4vhrpAH6jHnUmXWy3t2Po=";

        // The Base64-decoded certificate bytes feed the factory through a stream. This parsing
        // sits outside the try block, so a malformed certificate throws CertificateException and
        // ends main.
        InputStream in = new ByteArrayInputStream(Base64.base64ToByteArray(base64Cert));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate clientCert = (X509Certificate)cf.generateCertificate(in);

        byte[] signPartBytes = Hex2Byte.
         hex2Byte(
          "5D52B92B2DFDE07A98626ADEFBD6E725A09E326353E2AC0C5C701DEB219914FB7"+
          "22088DB75A685B2FFA973B43B48DB01953A953E57DA8A10FE2C35A9F94407A29"+
          "3D64475F7A6D959E82574BC31E096B4CBE26A07CE161CDC544D91E298D37A219"+
          "B1EEDC4ED761AA0DBA53CEF174942CE5B84A4DD75B9E93EABB37A0A68B82F59");

          try {
           RSAPublicKey tmpKey= (RSAPublicKey)clientCert.getPublicKey();
           // Rebuilds the key from the certificate's modulus and exponent rendered as hex strings,
           // the form this getRSAPublicKey overload takes.
           RSAPublicKey pubKey=EnDecryptFactory.getRSAPublicKey(tmpKey.getModulus().toString(16), tmpKey.getPublicExponent().toString(16));

           if(! DigitalSignatureUtil.verifyForFJCA(pubKey, "SHA1/RSA", "HELLO".getBytes("utf-8"),signPartBytes)){
             System.err.println("fail");
           }else{
              System.err.println("pass");
            }
            // Unlike TestPin, this uses "NONE/NOPADDING", so no padding is removed and the whole
            // raw RSA block is printed. If the signature follows PKCS#1 v1.5, the 20-byte SHA-1
            // digest printed below would form the block's last bytes.
            byte[] digestold = EnDecryptFactory.getInstance().deCrypt("RSA", signPartBytes, tmpKey, "NONE/NOPADDING", null);
            System.err.println(Hex2Byte.byte2Hex(digestold));
            MessageDigest md=MessageDigest.getInstance("SHA1");
            md.update("HELLO".getBytes("utf-8"));
            byte[] digest= md.digest();
            System.err.println(Hex2Byte.byte2Hex(digest));
          } catch (Exception e) {
            e.printStackTrace();
          }

        // Uses the same ciphertext, modulus and private exponent as TestPin, so both programs
        // print the same decrypted result.
        String b64Cipher="MDAwMDAxNDABAgAAAWgAAACkAAAqqlIvmaZc3S6mg/63kRf9icLLl2WCZnuUr2h9w2O6jVVSn1LQaFlQUDkuTGkMeYyPiGsnUxjuszVbd2qhoadgpFTNkI2jHXLTgaZfagN7l+EW32W0YLhCWOQ84PX8BWmWdfM5TuGJpCILt3uEx0cbW7frF1ElZlfhaKVOSD8QAjAwMDAwMDIybDl288F7HrvBmya2O6oxq0JJKoO8LA==";
        //test private key decrypt.
        String modulus="b4fb24e0ad392bc5151e8f6192ebf8c023e1487bf391406425cab1b6dcc58693329251642665725a7e14efc6b2c797e516d499c9c85181458e74924ddece2a7e969d85483225b529fec31bf3add3bcaca42e4fb97940a970ffead543ca1c86b98b6d4181bf76b1b8db0d7ca5e9e4de14161ead7de7bd39ad91feacdeb918b03d";
        String privateExponent="252b7f8375904c6109d960f1554f89a34cbb343be0e67027216be3dbfeb3c2d3f08b0494611e6cc2112b13a3e78bfeb25a6207c3dd947fcc5d59abc2ba83f54df9efa6fce89c2768e71fcb1dbc1d889981eac8ea4edd7e1001dd2c3079149453bb2f9a71359958140a908f08beafab2d035cd58c3c48d3a1a9d105d01e540ab1";


        RSAPrivateKey priKey = EnDecryptFactory.getRSAPrivateKey(modulus,privateExponent);

       String result=EnDecryptFactory.getInstance().deCrypt(priKey,b64Cipher);
       // Keeps the text after the first colon. With no colon, indexOf returns -1 and substring(0)
       // keeps the whole string; a null result throws NullPointerException here.
       String cipherPin=result.substring(result.indexOf(':')+1);
       System.err.println("result:"+cipherPin);
    }
}
