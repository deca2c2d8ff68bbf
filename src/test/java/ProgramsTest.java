/*
 * Runs each command-line program's main inside this JVM and checks what it prints, mostly on
 * standard error. stderr swaps in a capturing stream around one run, and lastLine picks the final
 * printed line, since several programs print other lines before their result. Tests that expect
 * fresh output on each run call the program twice and require the two outputs to differ.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ProgramsTest {

    interface Program {
        void run() throws Exception;
    }

    /** What the program prints to standard error. */
    static String stderr(Program program) throws Exception {
        // The old stream is restored in finally, so a program that throws does not leave
        // System.err captured for later tests; its exception then propagates and the captured
        // output is dropped.
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, and UTF-8 is used for both writing and the decoding at return.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            program.run();
        } finally {
            System.setErr(old);
        }
        return out.toString("UTF-8");
    }

    static String lastLine(String text) {
        // The first trim drops trailing newlines, so the last element is the last non-blank line;
        // the final trim removes a '\r' left by CRLF line ends.
        String[] lines = text.trim().split("\n");
        return lines[lines.length - 1].trim();
    }

    @Test
    void convertPublicKeyPrintsModulusExponentAndKeyBlob() throws Exception {
        String out = stderr(() -> ConvertPublicKey.main(new String[0]));
        assertTrue(out.contains("Modulus:c979990c2eb208766dd25e450f1adbeb"), out);
        assertTrue(out.contains("Exponent:10001"), out);
        assertTrue(out.contains("KeyBlob:BgIAAACkAABSU0ExAAQAAAEAAQDDpz0lHvSk1DsgbotpGSM2r"), out);
    }

    @Test
    void generateRSAKeypairPrintsANewPairEachRun() throws Exception {
        String first = stderr(() -> GenerateRSAKeypair.main(new String[0]));
        assertTrue(first.contains("PublicKey:") && first.contains("PrivateKey:"), first);
        assertNotEquals(first, stderr(() -> GenerateRSAKeypair.main(new String[0])));
    }

    @Test
    void pinEncryptPrintsAFreshHexCipherText() throws Exception {
        String first = lastLine(stderr(() -> PinEncrypt.main(new String[] { "123456" })));
        // 256 upper-case hex digits are 128 cipher bytes; a second run with the same PIN must
        // print something different.
        assertTrue(first.matches("result:[0-9A-F]{256}"), first);
        assertNotEquals(first, lastLine(stderr(() -> PinEncrypt.main(new String[] { "123456" }))));
    }

    @Test
    void testEnDecryptRoundTripsAndChecksTheShadow() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        // Standard output is captured separately because the round-trip results and the match
        // results are asserted on different streams.
        System.setOut(new PrintStream(stdout, true));
        String err;
        try {
            err = stderr(() -> TestEnDecrypt.main(new String[0]));
        } finally {
            System.setOut(old);
        }
        // '\r' is stripped so the comparison holds with either line ending.
        assertEquals("Triple DES result: Hello world!!!12\nTriple DES result: Hello world!!!12\n"
                + "Triple DES result: Hello world!!!\nDES result: Hello world!!!12\nDES result: Hello world!!!\n",
                stdout.toString().replace("\r", ""));
        assertEquals("match result:false\nmatch result:true\n", err.replace("\r", ""));
    }

    @Test
    void testPinVerifiesAndDecryptsThePin() throws Exception {
        String out = stderr(() -> TestPin.main(new String[0]));
        assertTrue(out.startsWith("pass"), out);
        assertEquals("result:88888888", lastLine(out));
        assertEquals("result:88888888", lastLine(stderr(() -> TestPin2.main(new String[0]))));
    }

    @Test
    void testPin3UnzipsTheDecryptedText() throws Exception {
        String out = stderr(() -> TestPin3.main(new String[0]));
        assertTrue(out.startsWith("pass"), out);
        assertTrue(out.contains("unzipped:afsafsfafafaf"), out);
    }

    @Test
    void testPin4VerifiesTheGbkSignature() throws Exception {
        String[] lines = stderr(() -> TestPin4.main(new String[0])).split("\n");
        // Assumes at least five lines: the third is pass and the fourth ends with the fifth.
        assertEquals("pass", lines[2].trim());
        assertTrue(lines[3].trim().endsWith(lines[4].trim()));
    }

    @Test
    void testValidatorSignsAndValidates() throws Exception {
        // The keystore is a test resource turned into a file path, because TestValidator opens it
        // with FileInputStream.
        String keystore = new File(ProgramsTest.class.getResource("/client.jks").toURI()).getPath();
        assertEquals("valid", lastLine(stderr(() -> TestValidator.main(new String[] { "CSIIDigitalSignatureValidator",
                keystore, "123456", "client", "Amount=100~|~Payee=Bob", "Amount=100", "Payee=Bob" }))));
        // The signed text is the same, but Payee=Eve in the request no longer matches it, so the
        // code from the validator's ValidationException is printed.
        assertEquals("invalid_signature", lastLine(stderr(() -> TestValidator.main(new String[] {
                "CSIIDigitalSignatureValidator", keystore, "123456", "client", "Amount=100~|~Payee=Bob",
                "Amount=100", "Payee=Eve" }))));
    }
}
