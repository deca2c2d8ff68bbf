/*
 * Encrypts the first command-line argument under a fixed RSA public key and prints the ciphertext
 * as hex on standard error.
 */
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.security.interfaces.RSAPublicKey;

public class PinEncrypt {

    public static void main(String[] args)throws Exception {
        String modulus="a6f2ffddccec32638547ad0889669c165c64deebd900be0e7d015655be0ca7e341efd2fe5b76303c51852ffb028667b07137506ab07d8000629e0d5408e6bf164a6c5acc06af941ce762648ce56db6e93958cbb70a8801aeef34025d0f807b062aafff1347fd30502b3cc538f7d3bdb771494cbfbe37aa03607e71b5f5184c3b";
        String exponent="10001";

        RSAPublicKey pubKey = EnDecryptFactory.getRSAPublicKey (modulus, exponent);

        // Needs at least one argument, or args[0] throws. getBytes() uses the platform default
        // charset, so non-ASCII input can give different bytes on different platforms.
        byte[] cipherBytes = EnDecryptFactory.getInstance().enCrypt("RSA",  args[0].getBytes(),pubKey ,"NONE/PKCS1PADDING" , null );

        String cipherText = Hex2Byte.byte2Hex(cipherBytes);
        System.err.println("result:"+cipherText);
    }

}
