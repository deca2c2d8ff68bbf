/*
 * Checks a signed request in several steps. It reads a signature string from the context and
 * splits it into a length-prefixed data part and a hex signature. It verifies that signature
 * against the client certificate and rejects timestamps more than five minutes off. It then walks
 * the transaction's field definitions, comparing each submitted value with the value carried in
 * the signed data. doValidation recurses through nested maps and FieldList rows, building compound
 * names, while uploads marked FileStyle are verified on their own against a second signature
 * covering the raw file bytes. Every failure ends in a ValidationException.
 */
package com.melvitix.pe.common.security.command;

import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.FieldList;
import com.melvitix.pe.validation.ValidationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description:签名串验证
 */
public class UIBSDigitalSignatureValidator implements DigitalSignatureValidator {
	/**
	 * Field definition string that marks a field as an uploaded file, checked with the file
	 * signature instead of the signed data map.
	 */
	public final String FILE = "FileStyle";
	private String signatureFieldName = "CSIISignature";
	private String fileSignatureFieldName = "CSIIFileSignature";
	protected Log log = LogFactory.getLog(getClass());
	/**
	 * Passed to CsiiUtils.getClientCertificate when the context has no user to take the
	 * certificate from.
	 */
	private List issuers;
	/**
	 * Used for both the request signature and file signatures.
	 */
	private String signatureAlgorithm = DigitalSignatureUtil.SHA1_RSA;

	/**
	 * Both overloads only delegate to DigitalSignatureUtil; being protected, a subclass can
	 * override them to change how verification is done.
	 */
	protected boolean verify(Certificate certificate, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return DigitalSignatureUtil.verify(certificate, signatureAlgorithm, dataPart, signaturePart);
	}

	protected boolean verify(javax.security.cert.Certificate certificate, String signatureAlgorithm, byte[] dataPart,
			byte[] signaturePart) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return DigitalSignatureUtil.verify(certificate, signatureAlgorithm, dataPart, signaturePart);
	}

	public void verify(Context context) throws PeException {
		String signatureStr = (String) context.getData(signatureFieldName);
		if (signatureStr == null)
			throw new ValidationException("invalid_signature_data");
		String charsetName;
		// An "A" prefix means UTF-8 and drops the first two characters. "UD<codepage>:" names a
		// Windows codepage, so "UD936:..." gives gbk, and an unknown codepage falls back to
		// 8859_1. Any other prefix, or "UD" with no colon after it, is rejected.
		if (signatureStr.startsWith("A")) {
			charsetName = "UTF-8";
			signatureStr = signatureStr.substring(2);
		} else if (signatureStr.startsWith("UD") && (signatureStr.indexOf(':') > 0)) {
			int colonIndex = signatureStr.indexOf(':');
			String codepage = signatureStr.substring(2, colonIndex);
			if (codepage.equals("936")) {
				charsetName = "gbk";
			} else if (codepage.equals("950")) {
				charsetName = "big5";
			} else if (codepage.equals("65001")) {
				charsetName = "UTF-8";
			} else {
				charsetName = "8859_1";
			}
			signatureStr = signatureStr.substring(colonIndex + 1);
		} else {
			throw new ValidationException("invalid_signature", new Object[] { signatureStr });
		}

		try {
			// Layout in bytes of the chosen charset: an 8-char data length, the data, an 8-char
			// signature length, then the hex signature. For "00000005hello00000004ABCD", dataLen
			// is 5 and data is "hello". signLen is read from offset 13 and gives 4, and the
			// signature is read from offset 21 as "ABCD". Malformed lengths or short input throw
			// exceptions caught at the end.
			byte[] signatureBytes = signatureStr.getBytes(charsetName);
			int dataLen = Integer.parseInt(new String(signatureBytes, 0, 8).trim());
			byte[] dataPartBytes = new byte[dataLen];
			System.arraycopy(signatureBytes, 8, dataPartBytes, 0, dataLen);
			String dataPart = new String(dataPartBytes, charsetName);
			int signLen = Integer.parseInt(new String(signatureBytes, 8 + dataLen, 8).trim());
			String signature = new String(signatureBytes, 8 + dataLen + 8, signLen, charsetName);
			// A logged-in user's certificate takes precedence over one looked up from the request.
			Object clientCert;
			if (context.getUser() != null)
				clientCert = context.getUser().getClientCertificate();
			else {
				clientCert = CsiiUtils.getClientCertificate(context, issuers);
			}
			if (clientCert == null)
				throw new ValidationException("invalid_client_cert", new Object[] { signatureStr });
			byte[] signPartBytes = Hex2Byte.hex2Byte(signature);
			// A false result throws inside this try and is caught again below. Any exception,
			// whatever its cause, therefore leaves as "invalid_signature" wrapping the cause.
			try {
				if (clientCert instanceof X509Certificate) {
					if (!verify((X509Certificate) clientCert, signatureAlgorithm, dataPartBytes, signPartBytes))
						throw new ValidationException("invalid_signature",
								new Object[] { signatureStr, dataPart, signature });
				} else if (!verify((javax.security.cert.X509Certificate) clientCert, signatureAlgorithm, dataPartBytes,
						signPartBytes)) {
					throw new ValidationException("invalid_signature", new Object[] { signatureStr, clientCert });
				}
			} catch (Exception e) {
				log.error("invalid signature", e);
				throw new ValidationException("invalid_signature", e);
			}
			Map dataMap = DigitalSignatureUtil.getSignedData(dataPart);
			if (log.isDebugEnabled()) {
				log.debug("dataMap:" + dataMap);
			}
			// The timestamp is in milliseconds and must fall within ±300000 ms (five minutes) of
			// the server clock. A missing key makes parseLong throw NumberFormatException, which
			// is handled below.
			long timestamp = Long.parseLong((String) dataMap.get("_PESignTimestamp"));
			long elapse = System.currentTimeMillis() - timestamp;
			if ((elapse > 300000L) || (elapse < -300000L)) {
				throw new ValidationException("invalid_signature_timestamp");
			}
			// Without a transaction config or field map, only the signature and timestamp are
			// checked.
			if (context.getTransactionConfig() == null)
				return;
			Map fields = context.getTransactionConfig().getFields();
			if (fields == null) {
				return;
			}
			Iterator it = fields.keySet().iterator();
			while (it.hasNext()) {
				String fieldName = (String) it.next();
				Object fieldDefinition = fields.get(fieldName);
				doValidation(fieldName, fieldDefinition, context.getData(fieldName), context, dataMap);
			}
		} catch (UnsupportedEncodingException e) {
			log.error("invalid signature", e);
			throw new ValidationException("invalid_signature", new Object[] { signatureStr });
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			log.error("invalid signature", e);
			throw new ValidationException("invalid_signature", e);
		}
	}

	/**
	 * Two nulls are equal and one null is not. Same-class values use equals, and otherwise
	 * toString forms are compared, so Integer 5 matches "5".
	 */
	private boolean equalsValue(Object obj1, Object obj2) {
		if ((obj1 == null) || (obj2 == null)) {
			return ((obj1 == null) && (obj2 == null));
		}
		if (obj1.getClass() == obj2.getClass()) {
			return obj1.equals(obj2);
		}
		return obj1.toString().equals(obj2.toString());
	}

	/**
	 * Applies one field definition to a submitted value, recursing for Map and FieldList
	 * definitions. Any other definition type is ignored.
	 */
	protected void doValidation(String name, Object fieldDefinition, Object value, Context context,
			Map valuesInSignature) throws PeException {
		if (log.isDebugEnabled())
			log.debug(name + " " + value + " " + valuesInSignature);
		if (fieldDefinition instanceof String) {
			// These secret fields are never compared with the signed data.
			if (name.equals("Password") || name.equals("OTPPassword") || name.equals("PayCode")
					|| name.equals("TrsPassword")) {
				return;
			}
			// A substring search, so the flag anywhere in the definition string skips the field.
			if (((String) fieldDefinition).indexOf("skipSignature=true") >= 0) {
				return;
			}
			if (fieldDefinition.equals(FILE)) {
				MultipartFile mfile = (MultipartFile) value;
				if (mfile == null)
					return;
				// The file signature is 'F', one unchecked character, an 8-char length, then that
				// many hex chars. So "F:00000004ABCD" gives signLen 4 and signature "ABCD". Parse
				// errors here propagate to the catch in verify when called from there.
				String fileSignatureStr = (String) context.getData(fileSignatureFieldName);
				if (log.isDebugEnabled()) {
					log.debug("fileSignatureStr:" + fileSignatureStr);
				}
				if (fileSignatureStr == null) {
					throw new ValidationException("invalid_file_signature_data");
				}
				if (fileSignatureStr.charAt(0) != 'F') {
					throw new ValidationException("invalid_file_signature");
				}
				int signLen = Integer.parseInt(fileSignatureStr.substring(2, 10).trim());
				byte[] signPartBytes = Hex2Byte.hex2Byte(fileSignatureStr.substring(10, 10 + signLen));
				if (log.isDebugEnabled()) {
					log.debug(
							"signLen:" + signLen + "bytes:" + fileSignatureStr.substring(10, 10 + signLen));
				}
				try {
					byte[] dataPartBytes = mfile.getBytes();
					// Unlike verify, this always looks the certificate up through CsiiUtils and
					// never uses the user's certificate.
					Object clientCert = CsiiUtils.getClientCertificate(context, issuers);
					try {
						if (clientCert instanceof X509Certificate) {
							if (!verify((X509Certificate) clientCert, signatureAlgorithm, dataPartBytes,
									signPartBytes))
								throw new ValidationException("invalid_signature");
						} else if (!verify((javax.security.cert.X509Certificate) clientCert, signatureAlgorithm,
								dataPartBytes, signPartBytes))
							throw new ValidationException("invalid_signature");
					} catch (Exception e) {
						log.error("invalid signature", e);
						throw new ValidationException("invalid_signature", e);
					}
				} catch (IOException e) {
					throw new ValidationException("invalid_signature", new Object[] { name, value });
				}

				return;
			}
			Object valueInSignature = valuesInSignature.get(name);
			// An absent submitted value passes only if the signed value is missing or blank. A
			// present one must have a signed counterpart.
			if (value == null) {
				if ((valueInSignature != null) && (((String) valueInSignature).trim().length() > 0))
					throw new ValidationException("invalid_signature", new Object[] { name, value });
				return;
			}
			if (valueInSignature == null) {
				throw new ValidationException("invalid_signature", new Object[] { name, value });
			}
			// Arrays must match in length, and element by element through equalsValue.
			if (value.getClass().isArray()) {
				if (!valueInSignature.getClass().isArray())
					throw new ValidationException("invalid_signature", new Object[] { name, value });
				if (Array.getLength(value) != Array.getLength(valueInSignature)) {
					throw new ValidationException("invalid_signature", new Object[] { name, value });
				}
				for (int i = 0; i < Array.getLength(value); i++) {
					Object item = Array.get(value, i);
					Object itemInSignature = Array.get(valueInSignature, i);
					if (!equalsValue(item, itemInSignature)) {
						throw new ValidationException("invalid_signature", new Object[] { name, value });
					}
				}
			} else {
				if (!equalsValue(value, valueInSignature))
					throw new ValidationException("invalid_signature", new Object[] { name, value });
			}
		} else if (fieldDefinition instanceof Map) {
			Map currentMap = (Map) value;
			Iterator it = ((Map) fieldDefinition).keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				// Key names are appended directly to the prefix, so a FieldList row prefix
				// "Items[0]." with key "amount" gives "Items[0].amount".
				String fullName = name + key;
				doValidation(fullName, ((Map) fieldDefinition).get(key), currentMap == null ? null : currentMap.get(key), context,
						valuesInSignature);
			}
		} else if (fieldDefinition instanceof FieldList) {
			FieldList fieldList = (FieldList) fieldDefinition;
			if (fieldList.isSkipSignature()) {
				return;
			}
			List list = (List) value;
			if (list == null) {
				return;
			}
			Map fieldListDefinition = fieldList.getFields();
			int i = 0;
			// Each list element is a row map. A null list or skipSignature on the FieldList skips
			// every row.
			for (Iterator listit = list.iterator(); listit.hasNext(); i++) {
				Map currentMap = (Map) listit.next();
				String fullname = name + "[" + i + "]" + ".";
				doValidation(fullname, fieldListDefinition, currentMap, context, valuesInSignature);
			}
		}
	}

	public String getSignatureFieldName() {
		return signatureFieldName;
	}

	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}

	public List getIssuers() {
		return issuers;
	}

	public void setIssuers(List issuers) {
		this.issuers = issuers;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public void setFileSignatureFieldName(String fileSignatureFieldName) {
		this.fileSignatureFieldName = fileSignatureFieldName;
	}
}
