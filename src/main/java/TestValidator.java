/*
 * Signs a text with a keystore key as a client would, then builds the platform Context that a
 * signature validator reads, runs the named validator on it and prints valid or the error code to
 * standard error. The request fields come from the name=value arguments, and the client
 * certificate comes from the same keystore alias. The validator name decides where the signature
 * goes: HttpStream and StreamChannel validators get the raw data and the hex signature, and any
 * other validator gets a packed signature text.
 */
import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.security.command.DigitalSignatureValidator;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.validation.ValidationException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one request signature validator the way the platform does.
 * Usage: TestValidator validatorName keystore storePassword alias signedText [name=value ...]
 */
public class TestValidator {

    public static void main(String[] args) throws Exception {
        // The client's part: sign the text with the alias' key (key password = store password).
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(args[1]);
        ks.load(in, args[2].toCharArray());
        in.close();
        PrivateKey priKey = (PrivateKey) ks.getKey(args[3], args[2].toCharArray());
        X509Certificate clientCert = (X509Certificate) ks.getCertificate(args[3]);
        // UTF-8 bytes of the text; these same bytes are signed here and reused by every branch
        // below.
        byte[] dataPart = args[4].getBytes("UTF-8");
        String hexSignature = Hex2Byte.byte2Hex(DigitalSignatureUtil.sign(priKey, DigitalSignatureUtil.SHA1_RSA, dataPart));

        // The platform's part: the request's fields, its client certificate and its signature.
        Context context = new Context();
        Map fields = new HashMap();
        // Each argument from index 5 is split at its first '=', so "Note=a=b" stores a=b under
        // Note, and an argument without '=' makes substring throw. Each name is also registered as
        // a transaction field with an empty definition.
        for (int i = 5; i < args.length; i++) {
            int index = args[i].indexOf('=');
            context.setData(args[i].substring(0, index), args[i].substring(index + 1));
            fields.put(args[i].substring(0, index), "");
        }
        TransactionConfig transactionConfig = new TransactionConfig();
        transactionConfig.setFields(fields);
        context.setTransactionConfig(transactionConfig);
        // Stored as a one-element array under the servlet attribute name that
        // CsiiUtils.getClientCertificate reads.
        context.setRequestAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { clientCert });
        if (args[0].indexOf("HttpStream") >= 0) {
            context.setData("CSIISignature", hexSignature);
            context.setData("application/stream", dataPart);
        } else if (args[0].indexOf("StreamChannel") >= 0) {
            context.setRequestAttribute("dataPart", dataPart);
            context.setRequestAttribute("signaturePart", hexSignature.getBytes());
        } else {
            // In the packed form the text is "A1", then the data length as 8 digits, then the
            // packet; for the 22-byte "Amount=100~|~Payee=Bob" it starts "A100000022".
            byte[] packet = DigitalSignatureUtil.signForPacket(dataPart, priKey, DigitalSignatureUtil.SHA1_RSA);
            context.setData("CSIISignature", "A1" + CsiiUtils.prefixZero(dataPart.length, 8) + new String(packet, "UTF-8"));
        }

        DigitalSignatureValidator validator = (DigitalSignatureValidator) Class.forName(
                "com.melvitix.pe.common.security.command." + args[0]).newInstance();
        // setSignatureAlgorithm is not on the DigitalSignatureValidator interface, so it is called
        // by reflection; a validator class without it makes getMethod throw NoSuchMethodException.
        validator.getClass().getMethod("setSignatureAlgorithm", new Class[] { String.class })
                .invoke(validator, new Object[] { DigitalSignatureUtil.SHA1_RSA });
        // Only ValidationException is caught and printed as its code; any other PeException leaves
        // main.
        try {
            validator.verify(context);
            System.err.println("valid");
        } catch (ValidationException e) {
            System.err.println(e.getMessage());
        }
    }
}
