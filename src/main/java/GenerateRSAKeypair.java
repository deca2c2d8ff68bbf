/*
 * Runs EnDecryptFactory.initKeyPair with the argument 1024 and does nothing else.
 */
import com.melvitix.pe.security.EnDecryptFactory;

public class GenerateRSAKeypair {

    public static void main(String[] args)throws Exception {
          EnDecryptFactory.initKeyPair(1024);
    }

}
