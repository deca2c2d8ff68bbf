/*
 * Static helpers that sign and verify data through the JCA Signature class, using the BC provider
 * looked up once when the class loads. A second way to verify, verifyForFJCA, asks
 * EnDecryptFactory to decrypt the signature with the public key. It then compares the result with
 * a digest computed here, either bare or behind one of two stored header byte arrays.
 * getSignedData turns signed text, given either as XML or as name=value tokens joined by ~|~, into
 * a map of names to values. signForPacket appends a hex signature and its 8-character length to a
 * packet.
 */
package com.melvitix.pe.common.security;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 辅助用于签名(verify/sign)的工具类，签名算法例如:
 * 
 * <ul>
 * <li>使用SHA/DSA算法生成的数字签名</li>
 * <li>使用MD5/RSA算法生成的数字签名</li>
 * <li>使用SHA1/RSA算法生成的数字签名</li>
 * </ul>
 * 
 * JCE提供者需要为BC（Bouncy Castle）
 * 
 */
public class DigitalSignatureUtil {

    /**
     * SHA/DSA算法.
     */
    public static String SHA_DSA = "SHA/DSA";

    /**
     * MD5/RSA算法.
     */
    public static String MD5_RSA = "MD5/RSA";

    /**
     * SHA1/RSA算法.
     */
    public static String SHA1_RSA = "SHA1/RSA";

    // ~ Static fields/initializers =
    // ====================================================

    private static Log log = LogFactory.getLog(DigitalSignatureUtil.class);

    /**
     * Security.getProvider returns null when no provider named "BC" is registered; the static
     * block below only logs that case, and Signature.getInstance rejects a null provider with
     * IllegalArgumentException at the first sign or verify call.
     */
    private static Provider bcProvider = Security.getProvider("BC");

    // DER-encoded DigestInfo prefix for SHA1
    private static byte[] SHA1_OID;

    // DER-encoded DigestInfo prefix for MD5
    private static byte[] MD5_OID;

    static {
        if (bcProvider == null) {
            log.error("cannot find BC JCE Providor");
        }
        SHA1_OID = new byte[] { 0x30, 0x21, 0x30, 0x9, 0x6, 0x5, 0x2b, 0xe, 0x3, 0x2, 0x1a, 0x5, 0x0, 0x4, 0x14 };
        MD5_OID = new byte[] { 0x30, 0x20, 0x30, 0xC, 0x6, 0x8, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7,
                0x0D, 0x02, 0x05, 0x5, 0x0, 0x4, 0x10 };
    }

    /**
     * The pipe is escaped, so this splits on the literal three-character separator "~|~" used by
     * both text formats in getSignedData.
     */
    private static Pattern signPattern = Pattern.compile("~\\|~");

    /**
    * 将这个类做成只包含静态方法的"Pure"工具类，所以用private修饰的默认构造器.
    */
    private DigitalSignatureUtil() {
    }

    // ~ Methods
    // ========================================================================

    /**
     * 验证指定信息的数字签名，使用数字证书的公钥.
     * 
     * @param certificate
     *            数据签名的证书
     * @param signatureAlgorithm
     *            签名的算法，可以是MD5/RSA或SHA/DSA算法。
     * @param dataPart
     *            数据
     * @param signaturePart
     *            数字签名
     * 
     * @return 签名是否有效
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     */
    public static boolean verify(Certificate certificate, String signatureAlgorithm, byte[] dataPart,
            byte[] signaturePart) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // Only the public key of the certificate is used; no validity or chain check happens here.
        return verify(certificate.getPublicKey(), signatureAlgorithm, dataPart, signaturePart);
    }

    /**
     * verify.
     * 
     * @param certificate
     *            javax.security.cert.Certificate
     * @param signatureAlgorithm
     *            String
     * @param dataPart
     *            byte[]
     * @param signaturePart
     *            byte[]
     * @return boolean
     * @throws InvalidKeyException
     *             InvalidKeyException
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithmException
     * @throws SignatureException
     *             SignatureException
     */
    public static boolean verify(javax.security.cert.Certificate certificate, String signatureAlgorithm,
            byte[] dataPart, byte[] signaturePart) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException {
        return verify(certificate.getPublicKey(), signatureAlgorithm, dataPart, signaturePart);
    }

    /**
     * verify.
     * 
     * @param publicKey
     *            PublicKey
     * @param signatureAlgorithm
     *            String
     * @param dataPart
     *            byte[]
     * @param signaturePart
     *            byte[]
     * @return boolean
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithmException
     * @throws InvalidKeyException
     *             InvalidKeyException
     * @throws SignatureException
     *             SignatureException
     */
    public static boolean verify(PublicKey publicKey, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // The algorithm string is handed to the provider unchanged, so it must be a name BC
        // accepts. A signature that does not match returns false, while a malformed one can throw
        // SignatureException instead.
        Signature signature = Signature.getInstance(signatureAlgorithm, bcProvider);
        signature.initVerify(publicKey);
        signature.update(dataPart);
        return signature.verify(signaturePart);
    }

    /**
     * verify. Decrypts the signature with the public key and compares the result with the
     * digest of the data, either raw or prefixed with the DigestInfo header.
     * 
     * @param publicKey
     *            PublicKey
     * @param signatureAlgorithm
     *            String, in the form digest/cipher
     * @param dataPart
     *            byte[]
     * @param signaturePart
     *            byte[]
     * @return boolean
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithmException
     * @throws InvalidKeyException
     *             InvalidKeyException
     * @throws SignatureException
     *             SignatureException
     */
    public static boolean verifyForFJCA(PublicKey publicKey, String signatureAlgorithm, byte[] dataPart,
            byte[] signaturePart) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // The name is read as digest/cipher, for example "SHA1/RSA" gives digest "SHA1" and cipher
        // "RSA"; a name without "/" throws ArrayIndexOutOfBoundsException before any decryption.
        String[] algorithms = signatureAlgorithm.split("/");
        byte[] digest;
        try {
            // The result of decrypting the signature with the public key and "NONE/PKCS1PADDING"
            // is taken as the digest the signer produced.
            digest = EnDecryptFactory.getInstance().deCrypt(algorithms[1], signaturePart, publicKey,
                    "NONE/PKCS1PADDING", null);
        } catch (Exception e) {
            // Any decryption failure becomes a SignatureException carrying only this message,
            // without the original cause.
            throw new SignatureException("fail_to_decrypt_digest");
        }
        MessageDigest md = MessageDigest.getInstance(algorithms[0]);
        md.update(dataPart);
        byte[] dataDigest = md.digest();
        // When the decrypted block is exactly digest-sized, it is taken as a bare digest and
        // compared byte for byte.
        if (digest.length == dataDigest.length) {
            return Arrays.equals(digest, dataDigest);
        } else if (algorithms[0].equals("SHA1")) {
            // A SHA1 digest is 20 bytes and SHA1_OID holds 15, so only a 35-byte block is split
            // into a header and a digest here.
            if (digest.length == dataDigest.length + SHA1_OID.length) {
                byte[] rawDigest = new byte[dataDigest.length];
                System.arraycopy(digest, SHA1_OID.length, rawDigest, 0, dataDigest.length);
                byte[] prefix = new byte[SHA1_OID.length];
                System.arraycopy(digest, 0, prefix, 0, SHA1_OID.length);
                // Both the header and the digest part must match; a correct digest behind a
                // different header is rejected.
                if (Arrays.equals(rawDigest, dataDigest) && Arrays.equals(prefix, SHA1_OID)) {
                    return true;
                }
                return false;
            }
            return false;
        } else if (algorithms[0].equals("MD5")) {
            // An MD5 digest is 16 bytes and MD5_OID holds 18, so the block must be 34 bytes long.
            if (digest.length == dataDigest.length + MD5_OID.length) {
                byte[] rawDigest = new byte[dataDigest.length];
                System.arraycopy(digest, MD5_OID.length, rawDigest, 0, dataDigest.length);
                byte[] prefix = new byte[MD5_OID.length];
                System.arraycopy(digest, 0, prefix, 0, MD5_OID.length);
                if (Arrays.equals(rawDigest, dataDigest) && Arrays.equals(prefix, MD5_OID)) {
                    return true;
                }
                return false;
            }
            return false;
        }

        return false;
    }

    /**
     * 使用私钥对数据生成数字签名。
     * 
     * @param privateKey
     *            用于签名的私钥
     * @param signatureAlgorithm
     *            表示的签名算法，可以支持"SHA/DSA" 和"MD5/RSA" 签名算法。
     * @param dataPart
     *            是需要计算签名的明文部分。
     * @return byte[] 生成的数字签名。
     * 
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithmException
     * @throws InvalidKeyException
     *             InvalidKeyException
     * @throws SignatureException
     *             SignatureException
     */
    public static byte[] sign(PrivateKey privateKey, String signatureAlgorithm, byte[] dataPart)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Returns the raw signature bytes from the provider; signForPacket hex-encodes them.
        Signature signature = Signature.getInstance(signatureAlgorithm, bcProvider);
        signature.initSign(privateKey);
        signature.update(dataPart);
        return signature.sign();
    }

    /**
     * getSignedData.
     * 
     * @param signedData
     *            String
     * @return HashMap
     */
    public static final HashMap getSignedData(String signedData) {
        // While parsing, each key maps to an ArrayList of every value seen for it; the loop at the
        // end collapses these lists.
        HashMap result = new HashMap();
        try {
            // Everything from the first "~!~" onward is dropped and the rest trimmed; without that
            // marker the input is not trimmed, so leading spaces would keep it off the XML path.
            int offset = signedData.indexOf("~!~");
            if (offset >= 0) {
                signedData = signedData.substring(0, offset);
                signedData = signedData.trim();
            }

            if (signedData.startsWith("<?xml")) {
                MsXMLElement xml = new MsXMLElement();
                xml.parse(signedData);
                Enumeration e = xml.elements();
                while (e.hasMoreElements()) {
                    MsXMLElement element = (MsXMLElement) e.nextElement();
                    // The Timestamp text is stored under the fixed key "_PESignTimestamp", wrapped
                    // in a list like every other value.
                    if ("Timestamp".equals(element.getName())) {
                        ArrayList indexedData = new ArrayList();
                        indexedData.add(element.getText());
                        result.put("_PESignTimestamp", indexedData);
                    } else if ("Fields".equals(element.getName())) {
                        Enumeration fieldElements = element.elements();
                        while (fieldElements.hasMoreElements()) {
                            MsXMLElement field = (MsXMLElement) fieldElements.nextElement();
                            // A field counts as multi only when its "multi" attribute says so;
                            // when the attribute is missing, the whole text becomes one value
                            // under the element name.
                            boolean multi = field.getBooleanAttribute("multi", false);
                            String name = field.getName();
                            String value = field.getText();
                            if (multi) {
                                // Each multi token is "suffix=value" and the key is the field name
                                // plus the suffix; field "acct" with text "1=A~|~2=B" gives
                                // "acct1" mapped to "A" and "acct2" mapped to "B".
                                String[] tokens = signPattern.split(value);
                                for (int i = 0; i < tokens.length; i++) {
                                    String tmpStr = tokens[i];
                                    int index = tmpStr.indexOf('=');
                                    if (index == -1) {
                                        // Thrown inside the try, so it is swallowed below and the
                                        // entries collected so far are still returned.
                                        throw new IllegalArgumentException("invalid sign format, miss '='.");
                                    }
                                    // The split is at the first '=', so a value may itself contain
                                    // '='.
                                    String name0 = name + tmpStr.substring(0, index);
                                    String value0 = tmpStr.substring(index + 1);
                                    ArrayList indexedData = (ArrayList) result.get(name0);
                                    if (indexedData == null) {
                                        indexedData = new ArrayList();
                                        indexedData.add(value0);
                                        result.put(name0, indexedData);
                                    } else {
                                        indexedData.add(value0);
                                    }
                                }
                            } else {
                                ArrayList indexedData = (ArrayList) result.get(name);
                                if (indexedData == null) {
                                    indexedData = new ArrayList();
                                    indexedData.add(value);
                                    result.put(name, indexedData);
                                } else {
                                    indexedData.add(value);
                                }
                            }
                        }
                    }
                }
            } else {
                // Plain text such as "a=1~|~b=2~|~a=3" collects "a" mapped to ["1","3"] and "b"
                // mapped to ["2"]; repeated names keep their input order.
                String[] tokens = signPattern.split(signedData);
                for (int i = 0; i < tokens.length; i++) {
                    String tmpStr = tokens[i];
                    int index = tmpStr.indexOf('=');
                    if (index == -1) {
                        throw new IllegalArgumentException("invalid sign format, miss '='.");
                    }
                    String name = tmpStr.substring(0, index);
                    String value = tmpStr.substring(index + 1);
                    ArrayList indexedData = (ArrayList) result.get(name);
                    if (indexedData == null) {
                        indexedData = new ArrayList();
                        indexedData.add(value);
                        result.put(name, indexedData);
                    } else {
                        indexedData.add(value);
                    }
                }
            }

        } catch (Exception e) {
            // ignore
        }
        // Parse errors, including a null input, are swallowed above, so the map holds whatever was
        // collected before the failure, and it is empty when parsing fails at once. Replacing the
        // values of keys that already exist is not a structural change, so iterating the entry set
        // while calling put is allowed.
        Iterator iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object[] array = ((ArrayList) entry.getValue()).toArray();
            // A single value becomes a plain String and several become a String[], so callers must
            // check which type they got; "b" from the example above yields "2" and "a" yields
            // {"1","3"}.
            if (array.length == 1) {
                result.put(entry.getKey(), array[0]);
            } else {
                String[] strArray = new String[array.length];
                System.arraycopy(array, 0, strArray, 0, array.length);
                result.put(entry.getKey(), strArray);
            }
        }
        return result;
    }

    /**
     * signForPacket.
     * 
     * @param packetData
     *            byte[]
     * @param privateKey
     *            PrivateKey
     * @param signatureAlgorithm
     *            String
     * @return byte[]
     * @throws InvalidKeyException
     *             InvalidKeyException
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithmException
     * @throws SignatureException
     *             SignatureException
     */
    public static byte[] signForPacket(byte[] packetData, PrivateKey privateKey, String signatureAlgorithm)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] signature = sign(privateKey, signatureAlgorithm, packetData);
        String hexSignature = Hex2Byte.byte2Hex(signature);
        // The layout is the packet, then 8 length characters, then the hex signature; a 100-byte
        // packet with a 256-character hex signature gives a 364-byte result.
        byte[] result = new byte[packetData.length + hexSignature.length() + 8];
        System.arraycopy(packetData, 0, result, 0, packetData.length);
        String signatureLength = CsiiUtils.prefixZero(hexSignature.length(), 8);
        // Exactly 8 bytes of the padded length string are copied, so the layout depends on
        // prefixZero returning at least 8 characters; hex digits and plain digits map one byte per
        // character in ASCII-compatible default charsets.
        System.arraycopy(signatureLength.getBytes(), 0, result, packetData.length, 8);
        System.arraycopy(hexSignature.getBytes(), 0, result, packetData.length + 8, hexSignature.length());
        return result;
    }
}
