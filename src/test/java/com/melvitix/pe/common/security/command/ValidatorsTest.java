/*
 * Tests the digital-signature validators, each built by name, against requests whose signed
 * packets, raw streams and client certificates are assembled here, and reads each outcome as the
 * text "valid" or the exception message. The static key and certificates are loaded once from a
 * keystore and shared by every test. Helpers build the context, sign the text with the loaded
 * private key, and place the signature where each validator family reads it. The tests check
 * certificate lookup, field-by-field comparison with the signed text, file signatures, charset
 * handling, prefixes and timestamps.
 */
package com.melvitix.pe.common.security.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.TransactionConfig;
import com.melvitix.pe.core.User;
import com.melvitix.pe.validation.FieldList;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockMultipartFile;

class ValidatorsTest {

    /**
     * The standard servlet request attribute that holds the client certificate chain; every
     * context built here sets it to a one-element chain.
     */
    static final String CERT = "javax.servlet.request.X509Certificate";

    static PrivateKey key;

    /**
     * The certificate under the client alias; it matches the private key, so signatures from hex
     * verify against it.
     */
    static X509Certificate cert;

    /**
     * A second certificate that does not match the signing key, used to check which certificate in
     * a chain is chosen.
     */
    static X509Certificate otherCert;

    /**
     * Runs once before all tests, so every signing helper depends on this load succeeding.
     */
    @BeforeAll
    static void loadKeys() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(ValidatorsTest.class.getResourceAsStream("/client.jks"), "123456".toCharArray());
        key = (PrivateKey) ks.getKey("client", "123456".toCharArray());
        cert = (X509Certificate) ks.getCertificate("client");
        otherCert = (X509Certificate) ks.getCertificate("other");
    }

    /**
     * Signs the bytes with SHA1-RSA and returns the hex form, whose length is twice the signature
     * byte count.
     */
    static String hex(byte[] data) throws Exception {
        return Hex2Byte.byte2Hex(DigitalSignatureUtil.sign(key, DigitalSignatureUtil.SHA1_RSA, data));
    }

    /**
     * Appends a timestamp field behind the field separator, so UIBS accepts the packet as fresh;
     * verification is expected within the validators' time window.
     */
    static String now() {
        return "~|~_PESignTimestamp=" + System.currentTimeMillis();
    }

    /** prefix, the data length, the data, the signature length and the hex signature of signed. */
    static String packet(String prefix, String data, String signed, String charset) throws Exception {
        // The length is counted in bytes of the charset, not in characters, so "Payee=张三" gives 10
        // in GBK but 12 in UTF-8.
        byte[] bytes = data.getBytes(charset);
        String signature = hex(signed.getBytes(charset));
        return prefix + CsiiUtils.prefixZero(bytes.length, 8) + data + CsiiUtils.prefixZero(signature.length(), 8)
                + signature;
    }

    /**
     * The class is built from the name, so "CSII" becomes CSIIDigitalSignatureValidator; the
     * algorithm setter is looked up and invoked by reflection on that concrete class.
     */
    static DigitalSignatureValidator validator(String name) throws Exception {
        DigitalSignatureValidator validator = (DigitalSignatureValidator) Class.forName(
                "com.melvitix.pe.common.security.command." + name + "DigitalSignatureValidator").newInstance();
        validator.getClass().getMethod("setSignatureAlgorithm", String.class).invoke(validator,
                DigitalSignatureUtil.SHA1_RSA);
        return validator;
    }

    /** A request with the client certificate, the given fields (name, definition) and data (name, value). */
    static Context request(Object[] fields, Object... data) {
        Context context = new Context();
        Map definitions = new HashMap();
        // Arrays are read in pairs, so an odd count fails with an index error on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            definitions.put(fields[i], fields[i + 1]);
        }
        for (int i = 0; i < data.length; i += 2) {
            context.setData((String) data[i], data[i + 1]);
        }
        TransactionConfig config = new TransactionConfig();
        config.setFields(definitions);
        context.setTransactionConfig(config);
        // Every request carries the matching client certificate; tests remove or replace it to hit
        // the certificate paths.
        context.setRequestAttribute(CERT, new X509Certificate[] { cert });
        return context;
    }

    /** A request to the named validator whose data is text and whose signature is over signed. */
    static Context request(String name, String text, String signed) throws Exception {
        // The context always holds Amount=100, so signed text starting with Amount=100 matches the
        // fields.
        Context context = request(new Object[] { "Amount", "" }, "Amount", "100");
        // HttpStream validators read the hex signature from CSIISignature and the raw body under
        // the stream key, both in the default charset.
        if (name.endsWith("HttpStream")) {
            context.setData("CSIISignature", hex(signed.getBytes()));
            context.setData("application/stream", text.getBytes());
        } else if (name.endsWith("StreamChannel")) {
            context.setRequestAttribute("dataPart", text.getBytes());
            context.setRequestAttribute("signaturePart", hex(signed.getBytes()).getBytes());
        } else {
            // Other validators get one packet with prefix A1 that carries the text and its
            // signature.
            context.setData("CSIISignature", packet("A1", text, signed, "UTF-8"));
        }
        return context;
    }

    /**
     * Turns the outcome into a string, so tests compare error codes directly with assertEquals.
     */
    static String verify(DigitalSignatureValidator validator, Context context) {
        try {
            validator.verify(context);
            return "valid";
        } catch (PeException e) {
            return e.getMessage();
        }
    }

    static String verify(String name, Context context) throws Exception {
        return verify(validator(name), context);
    }

    @ParameterizedTest
    @ValueSource(strings = { "CSII", "UIBS", "CSIIHttpStream", "UIBSHttpStream", "CSIIStreamChannel" })
    void eachValidatorChecksSignatureAndCertificate(String name) throws Exception {
        String text = "Amount=100" + now();
        assertEquals("valid", verify(name, request(name, text, text)));
        // Text and fields are unchanged, but the signature covers different text, so only the
        // signature check can fail.
        assertEquals("invalid_signature", verify(name, request(name, text, "Amount=999" + now())));
        Context noCertificate = request(name, text, text);
        noCertificate.setRequestAttribute(CERT, null);
        assertEquals("invalid_client_cert", verify(name, noCertificate));
    }

    @Test
    void missingSignatureOrStreamData() throws Exception {
        // No signature data is set, so the first check fails before any certificate or field is
        // looked at.
        assertEquals("invalid_signature_data", verify("CSII", request(new Object[0])));
        assertEquals("invalid_signature_data", verify("UIBS", request(new Object[0])));
        assertEquals("invalid_signature_data", verify("CSIIStreamChannel", request(new Object[0])));
        // The signature is present but the stream is empty, so UIBSHttpStream fails on the stream
        // rather than on the signature.
        Context emptyStream = request(new Object[0], "CSIISignature", hex(new byte[0]), "application/stream", new byte[0]);
        assertEquals("invalid_stream_data", verify("UIBSHttpStream", emptyStream));
    }

    /** The certificate as a javax.security.cert one; this JDK no longer makes those itself. */
    static javax.security.cert.X509Certificate legacy(final X509Certificate cert) {
        // Only getPublicKey and toString delegate to the wrapped certificate; every other method
        // returns null, zero or does nothing.
        return new javax.security.cert.X509Certificate() {
            public PublicKey getPublicKey() { return cert.getPublicKey(); }
            public byte[] getEncoded() { return null; }
            public void verify(PublicKey key) { }
            public void verify(PublicKey key, String sigProvider) { }
            public String toString() { return cert.toString(); }
            public void checkValidity() { }
            public void checkValidity(Date date) { }
            public int getVersion() { return 0; }
            public BigInteger getSerialNumber() { return null; }
            public Principal getIssuerDN() { return null; }
            public Principal getSubjectDN() { return null; }
            public Date getNotBefore() { return null; }
            public Date getNotAfter() { return null; }
            public String getSigAlgName() { return null; }
            public String getSigAlgOID() { return null; }
            public byte[] getSigAlgParams() { return null; }
        };
    }

    @Test
    void clientCertificateFromUserOrByIssuer() throws Exception {
        String text = "Amount=100";
        // With no request certificate, the certificate set on the user is expected to be used
        // instead.
        Context context = request("CSII", text, text);
        context.setRequestAttribute(CERT, null);
        User user = new User();
        user.setClientCertificate(legacy(cert));
        context.setUser(user);
        assertEquals("valid", verify("CSII", context));

        context = request("CSII", text, text);
        // The non-matching certificate comes first; with no issuers configured the expected answer
        // is invalid_signature.
        context.setRequestAttribute(CERT, new X509Certificate[] { otherCert, cert });
        CSIIDigitalSignatureValidator validator = (CSIIDigitalSignatureValidator) validator("CSII");
        assertEquals("invalid_signature", verify(validator, context));
        // With issuers set, the certificate whose issuer matches is expected to be picked; an
        // issuer nothing matches gives invalid_client_cert.
        validator.setIssuers(Collections.singletonList("CN=client"));
        assertEquals("valid", verify(validator, context));
        validator.setIssuers(Collections.singletonList("CN=nobody"));
        assertEquals("invalid_client_cert", verify(validator, context));
    }

    /** The answer of the named validator for a request of fields and data signed over signed. */
    static String check(String name, String signed, Object[] fields, Object... data) throws Exception {
        Context context = request(fields, data);
        // The same timestamped text is both the packet data and what is signed, so only the
        // comparison with the fields can fail.
        signed = signed + now();
        context.setData("CSIISignature", packet("A1", signed, signed, "UTF-8"));
        return verify(name, context);
    }

    @ParameterizedTest
    @ValueSource(strings = { "CSII", "UIBS" })
    void fieldsAreComparedWithTheSignedData(String name) throws Exception {
        Object[] amountAndPayee = { "Amount", "", "Payee", "" };
        // Payee has a value but is absent from the signed text, so the request is rejected.
        assertEquals("invalid_signature", check(name, "Amount=100", amountAndPayee, "Amount", "100", "Payee", "Bob"));
        // The signed text names Payee but the request has no Payee value, which also fails.
        assertEquals("invalid_signature", check(name, "Amount=100~|~Payee=Bob", amountAndPayee, "Amount", "100"));
        // Note's definition skips the signature, so its value y may differ from the signed x.
        assertEquals("valid", check(name, "Amount=100~|~Note=x", new Object[] { "Amount", "", "Note", "skipSignature=true" },
                "Amount", "100", "Note", "y"));

        Object[] payees = { "Payee", "" };
        // An array value must appear as repeated name=value pairs in the same order; dropping Ann
        // fails.
        assertEquals("valid", check(name, "Payee=Bob~|~Payee=Ann", payees, "Payee", new String[] { "Bob", "Ann" }));
        assertEquals("invalid_signature", check(name, "Payee=Bob~|~Payee=Ann", payees, "Payee", new String[] { "Bob" }));

        Map payee = new HashMap();
        payee.put("Name", "");
        payee.put("Bank", "");
        Map payeeData = new HashMap();
        payeeData.put("Name", "Bob");
        payeeData.put("Bank", "B1");
        // A map definition joins the outer and inner names, so Payee with Name becomes PayeeName.
        assertEquals("valid", check(name, "PayeeName=Bob~|~PayeeBank=B1", new Object[] { "Payee", payee }, "Payee", payeeData));
        assertEquals("invalid_signature", check(name, "PayeeName=Bob~|~PayeeBank=B2", new Object[] { "Payee", payee },
                "Payee", payeeData));

        FieldList rows = new FieldList();
        rows.setFields(Collections.singletonMap("Name", ""));
        Object[] rowData = { "Rows", Arrays.asList(Collections.singletonMap("Name", "A"), Collections.singletonMap("Name", "B")) };
        // A FieldList value is compared row by row as Rows[i].Name; after setSkipSignature(true)
        // the differing second row passes.
        assertEquals("valid", check(name, "Rows[0].Name=A~|~Rows[1].Name=B", new Object[] { "Rows", rows }, rowData));
        assertEquals("invalid_signature", check(name, "Rows[0].Name=A~|~Rows[1].Name=C", new Object[] { "Rows", rows }, rowData));
        rows.setSkipSignature(true);
        assertEquals("valid", check(name, "Rows[0].Name=A~|~Rows[1].Name=C", new Object[] { "Rows", rows }, rowData));
    }

    @ParameterizedTest
    @ValueSource(strings = { "CSII", "UIBS" })
    void fileFieldHasItsOwnSignature(String name) throws Exception {
        byte[] file = "file content".getBytes();
        Object[] upload = { "Upload", "FileStyle" };
        String signature = hex(file);
        // A file signature packet is F1, then the signature length, then the hex signature over
        // the file bytes.
        String fileSignature = "F1" + CsiiUtils.prefixZero(signature.length(), 8) + signature;
        MockMultipartFile mfile = new MockMultipartFile("Upload", file);
        assertEquals("valid", check(name, "Amount=1", upload, "Upload", mfile, "CSIIFileSignature", fileSignature));
        // Without CSIIFileSignature the upload field fails with its own error code, even though
        // the main packet is valid.
        assertEquals("invalid_file_signature_data", check(name, "Amount=1", upload, "Upload", mfile));
        signature = hex("other content".getBytes());
        fileSignature = "F1" + CsiiUtils.prefixZero(signature.length(), 8) + signature;
        assertEquals("invalid_signature", check(name, "Amount=1", upload, "Upload", mfile, "CSIIFileSignature", fileSignature));
    }

    @Test
    void csiiReadsLengthsInTheLocaleCharset() throws Exception {
        String text = "Payee=张三";
        Context context = request(new Object[] { "Payee", "" }, "Payee", "张三");
        // The packet is encoded in GBK, and the locale tells CSII to read the lengths and text in
        // that charset.
        context.setData("CSIISignature", packet("A1", text, text, "GBK"));
        context.setLocale(Locale.SIMPLIFIED_CHINESE);
        assertEquals("valid", verify("CSII", context));
    }

    @ParameterizedTest
    @CsvSource({ "UD936:, GBK, 张三", "UD950:, Big5, 張三", "UD65001:, UTF-8, 张三", "UD1252:, ISO-8859-1, café" })
    void uibsReadsTheCodePagePrefix(String prefix, String charset, String payee) throws Exception {
        String text = "Payee=" + payee + now();
        Context context = request(new Object[] { "Payee", "" }, "Payee", payee);
        context.setData("CSIISignature", packet(prefix, text, text, charset));
        assertEquals("valid", verify("UIBS", context));
    }

    @Test
    void uibsRejectsUnknownPrefixAndOldTimestampAndSkipsPasswords() throws Exception {
        String text = "Amount=100" + now();
        Context context = request(new Object[] { "Amount", "" }, "Amount", "100");
        // An unknown prefix is rejected as invalid_signature, not as missing data.
        context.setData("CSIISignature", packet("X1", text, text, "UTF-8"));
        assertEquals("invalid_signature", verify("UIBS", context));

        // The timestamp is 301000 ms old, just past five minutes, so UIBS rejects it as stale.
        text = "Amount=100~|~_PESignTimestamp=" + (System.currentTimeMillis() - 301000);
        context.setData("CSIISignature", packet("A1", text, text, "UTF-8"));
        assertEquals("invalid_signature_timestamp", verify("UIBS", context));

        Object[] passwords = { "Password", "", "OTPPassword", "", "PayCode", "", "TrsPassword", "" };
        // The password-type fields are left out of the signed text, yet UIBS accepts them.
        assertEquals("valid", check("UIBS", "Amount=1", passwords, "Password", "a", "OTPPassword", "b", "PayCode", "c",
                "TrsPassword", "d"));
        // CSII compares Password like any other field, so the same request fails.
        assertEquals("invalid_signature", check("CSII", "Amount=1", passwords, "Password", "a"));
    }
}
