/*
 * Checks a signed request in two stages: it parses the signature string held in the context,
 * verifies its data part against the client certificate with the configured algorithm, and then
 * walks the transaction's field configuration, comparing each submitted value with the value
 * recorded in the signed data. verify(Context) does the parsing and certificate check before any
 * field is compared, and doValidation recurses through nested maps and field lists, building
 * dotted and indexed names as it goes. File upload fields are checked separately, against their
 * own signature field. Field names, issuers and algorithm are plain configuration set through the
 * setters.
 */
package com.melvitix.pe.common.security.command;

import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Locale2Charset;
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

public class CSIIDigitalSignatureValidator implements DigitalSignatureValidator {
	/**
	 * A String field definition exactly equal to this value marks the field as an uploaded file,
	 * which is verified against the file signature instead of the signed data map.
	 */
	private final String FILE = "FileStyle";
	
	private String signatureFieldName = "CSIISignature";
	private String fileSignatureFieldName = "CSIIFileSignature";
	protected Log log = LogFactory.getLog(this.getClass());
   
	/**
	 * Passed to CsiiUtils.getClientCertificate when the certificate is not taken from the context
	 * user.
	 */
	private List issuers;
	/**
	 * Default algorithm for every check in this class; setSignatureAlgorithm replaces it.
	 */
	private String signatureAlgorithm =DigitalSignatureUtil.MD5_RSA;
	/**
	 * 验证签名
	 */
	protected boolean verify(Certificate certificate, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		// Overload for java.security.cert certificates; the next one takes the javax.security.cert
		// type, and both are protected so a subclass can override how verification is done.
		return DigitalSignatureUtil.verify(certificate, signatureAlgorithm, dataPart, signaturePart);
	}

	protected boolean verify(javax.security.cert.Certificate certificate, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return DigitalSignatureUtil.verify(certificate, signatureAlgorithm,dataPart,signaturePart);
	}

	/**
	 * 验证请求签名：解析签名串，用客户端证书验签，再将交易字段与签名数据逐个比对
	 */
	public void verify(Context context) throws PeException {
		String signatureStr = (String) context.getData(signatureFieldName);
		if (signatureStr == null) {
			throw new ValidationException("invalid_signature_data");
		}
		// The same charset encodes the signature string and decodes the data part, so every offset
		// below is a byte offset in this charset.
		String charsetName = Locale2Charset.getCharset(context.getLocale());
		try {
			byte[] signatureBytes = signatureStr.getBytes(charsetName);
			// Signature data layout: 'A', data length (8 bytes at index 2), data part, signature length (8 bytes), hex signature
			if (signatureBytes[0] != 'A') {
				throw new ValidationException("invalid_signature");
			}
			// Layout: byte 0 is 'A', byte 1 is not read, bytes 2..9 hold the data length (trimmed,
			// so space padding is allowed) and the data starts at 10. Example: a length of 12 puts
			// the data at 10..21, the signature length at 22..29 and the hex signature from 30.
			int dataLen = Integer.parseInt(new String(signatureBytes, 2, 8).trim());// 2,8--》 index 2--10（不包括10）
			byte[] dataPartBytes = new byte[dataLen];
			// A length larger than the remaining bytes throws IndexOutOfBoundsException here or on
			// the reads below, and the catch at the end reports it as invalid_signature.
			System.arraycopy(signatureBytes, 10, dataPartBytes, 0, dataLen);
			String dataPart = new String(dataPartBytes, charsetName);
			int signLen = Integer.parseInt(new String(signatureBytes, 10 + dataLen, 8).trim());
			String signature = new String(signatureBytes, 10 + dataLen + 8, signLen, charsetName);

			// validate signature
			Object clientCert = null;
			// A logged-in user's certificate takes priority; the issuer-based lookup is used only
			// when there is no user.
			if (context.getUser() != null) {
				clientCert = context.getUser().getClientCertificate();
			} else {
				clientCert = CsiiUtils.getClientCertificate(context, issuers);
			}
			if (clientCert == null) {
				throw new ValidationException("invalid_client_cert");
			}
            //hex2Byte转换
			byte[] signPartBytes = Hex2Byte.hex2Byte(signature);
			try {
				// Any certificate that is not a java.security X509Certificate is cast to the javax
				// type, and a failing cast is caught below like any other verification error.
				if(clientCert instanceof X509Certificate){
				    if (!verify((X509Certificate) clientCert, signatureAlgorithm, dataPartBytes, signPartBytes)) {
					  throw new ValidationException("invalid_signature");
				    }
				}
				else {
					if (!verify((javax.security.cert.X509Certificate) clientCert, signatureAlgorithm, dataPartBytes, signPartBytes)) {
						  throw new ValidationException("invalid_signature");
					}
				}
			} catch (Exception e) {
				log.error("invalid signature", e);
				throw new ValidationException("invalid_signature", e);
			}

			// Only reached after the signature is verified, so the values compared below come from
			// signed data.
			Map dataMap = DigitalSignatureUtil.getSignedData(dataPart);
			if(log.isDebugEnabled()) log.debug("dataMap:" +dataMap); 
			Map fields = context.getTransactionConfig().getFields();
			// Without a field configuration only the signature itself is checked.
			if (fields == null) {
				return;
			}
			// Only configured fields are compared; entries in the signed data that no field names
			// are not looked at.
			for (Iterator it = fields.keySet().iterator(); it.hasNext();) {
				String fieldName = (String) it.next();
				Object fieldDefinition = fields.get(fieldName);
				doValidation(fieldName, fieldDefinition, context.getData(fieldName), context, dataMap);
			}

		} catch (UnsupportedEncodingException e) {
			log.error("invalid signature", e);
			throw new ValidationException("invalid_signature");
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			log.error("invalid signature", e);
			throw new ValidationException("invalid_signature", e);
		}
	}
    /**
     * 比较值
     */
	private boolean equalsValue(Object value1, Object value2) {
		// Two nulls match, a single null never does.
		if (value1 == null || value2 == null) {
			if (value1 == null && value2 == null)
				return true;
			else
				return false;
		}
		// Values of different classes are compared as text, so Integer 5 and String "5" are equal.
		if (value1.getClass() == value2.getClass()) {
			return value1.equals(value2);
		} else
			return value1.toString().equals(value2.toString());
	}

	/**
	 * 验证数据完整性  上送的请求签名的与解析客户端送过来的Map逐个验证，内容和根数
	 */
	protected void doValidation(String name, Object fieldDefinition, Object value, Context context, Map valuesInSignature) throws PeException {
		if(log.isDebugEnabled()) log.debug(name+" "+value+" "+valuesInSignature);
		// A String definition is a leaf field: skipped, a file, or a plain value.
		if (fieldDefinition instanceof String) {
			// Any definition containing this text anywhere is excluded from the check.
			if (((String) fieldDefinition).indexOf("skipSignature=true") >=0) // not sign
				return;
			if (fieldDefinition.equals(FILE)) {
				MultipartFile mfile = (MultipartFile) value;
				// When no file was uploaded nothing is verified for this field.
				if (mfile != null) {
					// validate signature
					String fileSignatureStr = (String) context.getData(fileSignatureFieldName);
					if(log.isDebugEnabled()) log.debug("fileSignatureStr:"+fileSignatureStr);
					if (fileSignatureStr == null) {
						throw new ValidationException("invalid_file_signature_data");
					}
					// Layout: 'F' at index 0, index 1 not read, an 8-character length at 2..9,
					// then that many hex characters. Example: a length of 256 means hex at
					// 10..265.
					if (fileSignatureStr.charAt(0) != 'F') {
						throw new ValidationException("invalid_file_signature");
					}
					int signLen = Integer.parseInt(fileSignatureStr.substring(2, 10).trim());
					byte[] signPartBytes = Hex2Byte.hex2Byte(fileSignatureStr.substring(10, 10 + signLen));
					if(log.isDebugEnabled()) log.debug("signLen:"+signLen+"bytes:"+fileSignatureStr.substring(10, 10 + signLen));

					try {
						byte[] dataPartBytes = mfile.getBytes();
						// Unlike verify(Context), the certificate here is always taken from the
						// issuer-based lookup, never from the context user.
						Object clientCert = CsiiUtils.getClientCertificate(context, issuers);
						try {
							if (clientCert instanceof X509Certificate) {
								if (!verify((X509Certificate) clientCert, signatureAlgorithm, dataPartBytes, signPartBytes)) {
									throw new ValidationException("invalid_signature");
								}
							} else {
								if (!verify((javax.security.cert.X509Certificate) clientCert, signatureAlgorithm, dataPartBytes, signPartBytes)) {
									throw new ValidationException("invalid_signature");
								}
							}
						} catch (Exception e) {
							log.error("invalid signature", e);
							throw new ValidationException("invalid_signature", e);
						}
					} catch (IOException e) {
						// Failure to read the upload is reported with the field name and value as
						// message arguments.
						throw new ValidationException("invalid_signature", new Object[] { name, value });
					}
				}
			} else {
				// The lookup uses the full name built by the recursion, for example
				// "items[0].amount".
				Object valueInSignature = valuesInSignature.get(name);
				// An absent value passes only if the signed data has no entry for it either.
				if (value == null) {
					if (valueInSignature != null)
						throw new ValidationException("invalid_signature", new Object[] { name, value });
				} else {
					if (valueInSignature == null) {
						throw new ValidationException("invalid_signature", new Object[] { name, value });
					} else {
						// Array values, such as multi-valued parameters, must match the signed
						// array in length and element by element.
						if (value.getClass().isArray()) {
							if (!valueInSignature.getClass().isArray()) {
								throw new ValidationException("invalid_signature", new Object[] { name, value });
							}
							if(Array.getLength(value) != Array.getLength(valueInSignature)){
								throw new ValidationException("invalid_signature", new Object[] { name, value });
							}
							for (int i = 0; i < Array.getLength(value); i++) {
								Object v0 = Array.get(value, i);
								Object v1 = Array.get(valueInSignature, i);
								if (!equalsValue(v0, v1)) {
									throw new ValidationException("invalid_signature", new Object[] { name, value });
								}
							}
						} else {
							if (!equalsValue(value, valueInSignature)) {
								throw new ValidationException("invalid_signature", new Object[] { name, value });
							}
						}
					}
				}
			}
		} else
			if (fieldDefinition instanceof Map) {
			// Child keys are appended to the name with no separator; the trailing "." added in the
			// FieldList branch provides it, so "items[0]." and "amount" give "items[0].amount".
			Map currentMap = (Map) value;
			for (Iterator it = ((Map) fieldDefinition).keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				String fullName = name + key;
				// A missing map still recurses with null values, so each child must also be absent
				// from the signed data.
				doValidation(fullName, ((Map) fieldDefinition).get(key), currentMap == null ? null : currentMap.get(key), context, valuesInSignature);
			}
		} else
			if (fieldDefinition instanceof FieldList) {
			FieldList fieldList = (FieldList) fieldDefinition;
			if (fieldList.isSkipSignature())
				return;
			List list = (List) value;
			// A missing list checks nothing, whatever the signed data holds for it.
			if (list == null)
				return;
			int i = 0;
			Map fieldListDefinition = fieldList.getFields();
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map currentMap = (Map) it.next();
				// The element index goes into the name, e.g. element 2 of "items" becomes
				// "items[2].".
				String fullname = name + "[" + i + "]" + ".";
				// The list's field map is passed as the definition, so each element goes through
				// the Map branch above.
				doValidation(fullname, fieldListDefinition, currentMap, context, valuesInSignature);
				i++;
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
