/*
 * Verifies an RSA signature over a fixed GBK-encoded text using the public key of an embedded
 * X.509 certificate, printing each intermediate value to standard error. The certificate and
 * signature come from Base64 literals, and the key is rebuilt from its modulus and exponent before
 * verification. Afterwards, the signature's raw public-key decryption is printed beside a SHA-1
 * digest of the same text. Any exception in the verification block is caught and its stack trace
 * printed.
 */
import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class TestPin4 {

	/**
	 * Same byte-order reversal as in TestPin3: decode hex, copy the bytes from last to first, then
	 * re-encode, so "0A1B" becomes the hex for 1B 0A.
	 */
	public static String reverse(String value){
		byte origin[]=Hex2Byte.hex2Byte(value);
		byte result[]=new byte[origin.length];
		for(int i=0;i<origin.length;i++){
			result[origin.length-i-1]=origin[i];
		}
		return Hex2Byte.byte2Hex(result);
	}

	public static void main(String[] args) throws Exception{
		
		String certstr="MIIDuzCCAySgAwIBAgIQdOm1+jY2iTIiuxZ+8OTnqDANBgkqhkiG9w0BAQUFADAkMQswCQYDVQQGEwJDTjEVMBMGA1UEChMMQ0ZDQSBURVNUIENBMB4XDTA5MDQxOTE2NTIxMVoXDTExMDQxOTE2NTIxMVoweDELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEOMAwGA1UECxMFSlhDQ0IxEjAQBgNVBAsTCUN1c3RvbWVyczEuMCwGA1UEAxQlMDQxQDE2NzgyMDA2OTE5NUA2NzgyMDA2OTE5NUAwMDAwMDAwMTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAoYuDE1JgaZo/dTJEu70DB7uMkh/QpiLdgxzgFpHyEx7XHyMuG/YrfMU/y41rCz0emCjjqj+W3OJ0JkQNmtFNXyIoaH8kNeBDM8wecyR9Guqm5k9kc46ZLnjEk//NbopLkTfMEUYS+1s4EHa0U5erDKz7uy8pwdmwp7OEdRtBtK0CAwEAAaOCAZgwggGUMB8GA1UdIwQYMBaAFEZy3CVynwJOVYO1gPkL2+mTs/RFMB0GA1UdDgQWBBSvbMQJxThUXo0FlFIiJqnIiR06HzALBgNVHQ8EBAMCBaAwEgYDVR0RBAswCYEHMUAxLmNvbTAMBgNVHRMEBTADAQEAMDsGA1UdJQQ0MDIGCCsGAQUFBwMBBggrBgEFBQcDAgYIKwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDCDCB5QYDVR0fBIHdMIHaME6gTKBKpEgwRjELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEMMAoGA1UECxMDQ1JMMRIwEAYDVQQDEwljcmwxMjZfOTAwgYeggYSggYGGf2xkYXA6Ly8yMTAuNzQuNDEuODc6Mzg5L0NOPWNybDEyNl85MCxPVT1DUkwsTz1DRkNBIFRFU1QgQ0EsQz1DTj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0P2Jhc2U/b2JqZWN0Y2xhc3M9Y1JMRGlzdHJpYnV0aW9uUG9pbnQwDQYJKoZIhvcNAQEFBQADgYEACTu/1IBezbt3u58gf+C0J2mcxkfVGE/hgSfY6lFeZnfD3/OLl+Q1ovVNPGLhb3g6kmja6jLnYzflBCqXnSspBTtMSd5DZnBC1grj0yYvTNJSpRkrsEtABVmYIZLfZSCt1aCkE0p6g9bDlPC0vhZZkU0GM1VdkkquDh1Q7VytW9M=";
		InputStream in = new ByteArrayInputStream(Base64.base64ToByteArray(certstr));
		// Prints the decoded bytes of this Base64 literal as text in the platform default charset.
		System.err.println(new String(Base64.base64ToByteArray("QmFua0lkPTk5OTl+fH5Vc2VySWQ9dGVzdDE0fnx+X1BFU2lnblRpbWVzdGFtcD0xMjQxMDc3MDU5Mzkw")));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate clientCert = (X509Certificate)cf.generateCertificate(in);
        byte[] signPartBytes=Base64.base64ToByteArray("DC685H9BAOdkj5I5PxlofyrjhOM9e4YXHda73z8VdVJcH029Iuy0eIjlqy551lN7sXq8TScw4kZdPdtNUn/0XOCzlb2vgaLn2vvu1OepGPE6JhT7Iyzbhy60AcyQ1gSm/N+UaQ8oMzgC2MywmXB7Eg0ywC0eVB8tWWz4KM/tM6U=");
        // Re-encodes the decoded signature, so the output can be checked against the Base64
        // literal above.
        System.err.println(Base64.byteArrayToBase64(signPartBytes));
        try{
        		RSAPublicKey tmpKey = (RSAPublicKey) clientCert.getPublicKey();
 
    		  // The modulus and exponent pass through base-16 strings, so the rebuilt key carries
    		  // the same numeric values as the certificate's key.
    		  RSAPublicKey pubKey=EnDecryptFactory.getRSAPublicKey(tmpKey
        	        .getModulus().toString(16), tmpKey.getPublicExponent()
        	        .toString(16));

        	      // The signed bytes are the GBK encoding of the literal; because the text is pure
        	      // ASCII, the GBK bytes match its ASCII bytes.
        	      if(!DigitalSignatureUtil.verify(pubKey , "SHA1/RSA" ,
		    		"BankId=9999~|~UserId=test14~|~_PESignTimestamp=1241077059390".getBytes("GBK") , signPartBytes)){ 
        	    	  System.err.println("fail");
        	      }
        	      else{
        	    	  System.err.println("pass");
        	      }
 
    		  	// Uses the certificate's original key rather than the rebuilt one; both hold the
    		  	// same modulus and exponent.
    		  	byte[] digestold =  EnDecryptFactory.getInstance().deCrypt("RSA" , signPartBytes ,tmpKey, "NONE/PKCS1PADDING", null); 
    		  	System.err.println(Hex2Byte.byte2Hex(digestold));
    		  	java.security.MessageDigest md=java.security.MessageDigest.getInstance("SHA1");
    		  	// The text and charset must match the verify call exactly, or the printed digest
    		  	// will not correspond to the signature.
    		  	md.update("BankId=9999~|~UserId=test14~|~_PESignTimestamp=1241077059390".getBytes("GBK"));
    		  	byte digest[]=md.digest();
    		  	System.err.println(Hex2Byte.byte2Hex(digest));
        }catch(Exception e){
        	e.printStackTrace();
       } 

	}

}
