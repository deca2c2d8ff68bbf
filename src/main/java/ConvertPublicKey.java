/*
 * Builds an RSA public key from a fixed hexadecimal modulus and exponent and hands it to
 * EnDecryptFactory.printPublicKey for output.
 */
import com.melvitix.pe.security.EnDecryptFactory;

import java.math.BigInteger;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

public class ConvertPublicKey {
    static{
        // A null provider only triggers a warning on standard error; main still runs afterwards.
        Provider p = Security.getProvider("BC");
        if (null==p) {
            System.err.println("cannot find BC JCE Providor");
        }
    }

    public static void main(String[] args) throws Exception{
         String modulusStr="C979990C2EB208766DD25E450F1ADBEBDAB9F1BD77D6EAFCC6CE801DED11AE37C0C90C93FCE2D0ADC04CB006FFC4EF561DE00B7CB24487861CB835304AADDEB5C6AF2FCBDD829EDFB9F822CFC2D8042F7179E2D96075F42B3787C864983B16B06C7A0085FE319B52877CEEB82A3EEDAF362319698B6E203BD4A4F41E253DA7C3";
         // Radix 16 means any non-hex character in the string throws NumberFormatException.
         BigInteger modulus = new BigInteger(modulusStr, 16);
         // Parsed as hexadecimal, so "10001" gives the exponent 65537.
         BigInteger pubExp = new BigInteger("10001", 16);
         RSAPublicKey pubKey = EnDecryptFactory.getRSAPublicKey (modulus, pubExp);
         EnDecryptFactory.printPublicKey(pubKey);
    }

}
