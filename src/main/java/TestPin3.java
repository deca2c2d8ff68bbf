/*
 * Checks an RSA signature against a certificate's public key, then decrypts and gunzips a payload
 * with a private key given in hex, printing each result to standard error. The first part parses a
 * Base64 X.509 certificate and verifies a hex signature over fixed text. It then prints the
 * signature's raw public-key decryption beside a locally computed SHA-1 digest of the same text.
 * Failures in that part are caught and printed, so the second part still runs: it decrypts a
 * Base64 blob with the private key and inflates the result through readBytes2EOF.
 */
import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.GZIPInputStream;

public class TestPin3 {

	/**
	 * Decodes the hex string to bytes, writes them back in reverse order and re-encodes them as
	 * hex, so input "0A1B" yields the hex for bytes 1B 0A; an empty string gives an empty result.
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
		
		String certstr="MIIDQTCCAqqgAwIBAgIQPrZ8ojoooSwQPf0sdo6QmDANBgkqhkiG9w0BAQUFADBxMRcwFQYDVQQDHg55j176dwGP0IQlAEMAQTEnMCUGA1UECh4eeY9e+ncBZXBbV1uJUWiLwU5me6F0BmcJllBRbFP4MQ8wDQYDVQQHHgZ5j13eXgIxDzANBgNVBAgeBnmPXvp3ATELMAkGA1UEBhMCQ04wHhcNMDgwOTI0MDkwMzI5WhcNMTAwOTI0MDkwMzI5WjBwMRgwFgYDVQQDEw9GWkNDQlFZMDAwMDAwMDExDjAMBgNVBAsTBUZaQ0NCMRUwEwYDVQQKHgx/UZT2TwFOGnUoYjcxDzANBgNVBAceBnmPXd5eAjEPMA0GA1UECB4GeY9e+ncBMQswCQYDVQQGEwJDTjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAx8Fbc8EN7O95Zih8jW/htah3jzlRZrNI7V8Dbms9xhnGGqirowxYmmqX9EvSBRHNbvwUX8hTyqX5fiemmCmQyAVl8eQkbn6cSxfMmyOtp7ODbyME/jxDUmjPlRInoXAJrzdHS5q5p7PGyVqhFknz+xnIR6kAu1VbTgBYXLihXqsCAwEAAaOB2jCB1zAfBgNVHSMEGDAWgBTWvcb/TgYDm1EXkukQiAVDvXdIMTAdBgNVHQ4EFgQUV7tERKQ3I/4O6Kyk67OZJwE8tFowDAYDVR0TBAUwAwEBADCBhgYDVR0fBH8wfTB7oHmgd6R1MHMxCzAJBgNVBAYTAmNuMQ8wDQYDVQQIEwZmdWppYW4xDzANBgNVBAcTBmZ1emhvdTENMAsGA1UEChMEZmpjYTEKMAgGA1UECxMBMTEKMAgGA1UECxMBNDEMMAoGA1UECxMDY3JsMQ0wCwYDVQQDEwRjcmwxMA0GCSqGSIb3DQEBBQUAA4GBAAs83J1Q28dqAgbc3ELGPpBmcYQ3jFlJN8PyvT6iU1hpzD1yoEL4kr+t2HdfHJFlocytQcORUOPyVZROzlfCYZt6nMaoehjrscGawHETqhltsEv5KlyEixjeL5QFkbO87CQnOg5cnFZ6r3oD9LV2eOc6updacEQSTQXubI6KFiGC";
		// The certificate factory reads the DER bytes from this stream, so the Base64 text must
		// hold one complete certificate.
		InputStream in = new ByteArrayInputStream(Base64.base64ToByteArray(certstr));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate clientCert = (X509Certificate)cf.generateCertificate(in);
        String signedpart="8B30EBD3A0AC4E7C005F5508C5D5CAB7CC23C9BC9FE9061DEDBEEDF2A717EEA7130E60059AE988E4B0900E006E4A28C5CA52F0F8F76B88F03AF9F3531A0D04EFDCBBCDA71704D081F7318BEDABBB4C06B18E300CEE455AC2A701732F5E85D235BBC7ACA7B5B51FCAF2779A9D04D1AC69065BF219528A9BB9945094865053F831";
        byte[] signPartBytes=Hex2Byte.hex2Byte(signedpart);
        // Any exception here is only printed, so main goes on to the decryption part below.
        try{
        		RSAPublicKey tmpKey = (RSAPublicKey) clientCert.getPublicKey();
 
    		  	// Rebuilds the key from the certificate key's modulus and exponent, passed as
    		  	// base-16 strings from BigInteger.toString(16), which are lowercase and have no
    		  	// leading zeros.
    		  	RSAPublicKey pubKey=EnDecryptFactory.getRSAPublicKey(tmpKey
        	    		.getModulus().toString(16), tmpKey.getPublicExponent().toString(16));

        	      // Verification covers the UTF-8 bytes of the literal text; for this ASCII-only
        	      // text, any ASCII-compatible charset gives the same bytes.
        	      if(!DigitalSignatureUtil.verify(pubKey , "SHA1/RSA" ,
		    		"HELLO".getBytes("UTF-8") , signPartBytes)){ 
        	    	  System.err.println("fail");
        	      }
        	      else{
        	    	  System.err.println("pass");
        	      }
 
    		  	// Applies the public key directly to the signature bytes, so the printed hex can
    		  	// be compared with the SHA-1 digest printed two lines later.
    		  	byte[] digestold =  EnDecryptFactory.getInstance().deCrypt("RSA" , signPartBytes ,tmpKey, "NONE/PKCS1PADDING", null); 
    		  	System.err.println(Hex2Byte.byte2Hex(digestold));
    		  	// The digest is computed over the same UTF-8 bytes that were passed to verify.
    		  	java.security.MessageDigest md=java.security.MessageDigest.getInstance("SHA1");
    		  	md.update("HELLO".getBytes("UTF-8"));
    		  	byte digest[]=md.digest();
    		  	System.err.println(Hex2Byte.byte2Hex(digest));
        }catch(Exception e){
        	e.printStackTrace();
       } 
		
		String encryptedStr="MDAwMDAxNDABAgAAAWgAAACkAAAh0G00WMEKydLB6V8jaPfh+PKzmPC9Fon0dIPR3f98eMu+os+OVvRrYeIK+ZbAFvYki2I7kPIXQEH83UhTl+tgp1faueeq0WejjK/DvFUQj3pq8wj4BSMXPLCGSTEuJxhUANSvOs+gTb9F5D4axP5dMgZM2zoB5bix/yfuOx3oWzAwMDAwMTQ1dZ8hGVMllsefAFZf0s3T/s6TII9nx2/RRLzJUaFsOouVnpigUryrZqbmbCN9kAXmV3i7W4JkMpapl84R7wEhO9OXbUwqwXpi74hlrEJZUeZPf/ZGYyFbh31/FCQSXXftRdj2dC8nrAKaKFo8vRgheyz99x2hcptHWRrtfbXUcPAz45+Kj42Pnu0cgWGxJa2jXg==";
		String modulus="b4fb24e0ad392bc5151e8f6192ebf8c023e1487bf391406425cab1b6dcc58693329251642665725a7e14efc6b2c797e516d499c9c85181458e74924ddece2a7e969d85483225b529fec31bf3add3bcaca42e4fb97940a970ffead543ca1c86b98b6d4181bf76b1b8db0d7ca5e9e4de14161ead7de7bd39ad91feacdeb918b03d";
		String exponent="252b7f8375904c6109d960f1554f89a34cbb343be0e67027216be3dbfeb3c2d3f08b0494611e6cc2112b13a3e78bfeb25a6207c3dd947fcc5d59abc2ba83f54df9efa6fce89c2768e71fcb1dbc1d889981eac8ea4edd7e1001dd2c3079149453bb2f9a71359958140a908f08beafab2d035cd58c3c48d3a1a9d105d01e540ab1";

		// The modulus and private exponent are hex strings, the same form produced by
		// BigInteger.toString(16) above.
		RSAPrivateKey priKey=EnDecryptFactory.getRSAPrivateKey(modulus, exponent);
		// The Base64 text is decoded first, so the private key operates on raw ciphertext bytes.
		byte[] result=EnDecryptFactory.getInstance().deCryptRaw(priKey, Base64.base64ToByteArray(encryptedStr));
		
		// The decrypted bytes must form a gzip stream; otherwise readBytes2EOF throws and main
		// ends with that exception, since this part is not inside the try block.
		byte[] unzippedBuffer = readBytes2EOF(result);
		
		// new String decodes with the platform default charset, so non-ASCII output can differ
		// between machines.
		System.err.println("unzipped:"+new String(unzippedBuffer));
		

	}

	/**
	 * Inflates a whole gzip buffer into memory. Input that is empty or not gzip makes the
	 * GZIPInputStream constructor or read throw an IOException.
	 */
	private static byte[] readBytes2EOF(byte[] rawBuffer) throws IOException {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(rawBuffer));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		int len;
		try {
			// read returns -1 only at the end of the stream, so the loop copies every chunk of up
			// to 1000 bytes until then.
			while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
				bout.write(buffer, 0, len);
			}
		} finally {
			// Closing in finally releases the inflater even when a corrupt stream throws midway.
			in.close();
		}
		return bout.toByteArray();
		
	}

}
