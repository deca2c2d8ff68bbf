/*
 * Verifies a signature whose data and signature were placed in request attributes as byte arrays,
 * where the signature bytes hold hex text. It takes the client certificate from the logged-in user
 * or, failing that, from an issuer-based lookup, and checks the data with the configured
 * algorithm. Missing inputs, a missing certificate and a failed check each raise a
 * ValidationException.
 */
package com.melvitix.pe.common.security.command;

import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSIIStreamChannelDigitalSignatureValidator implements
		DigitalSignatureValidator {
	protected Log log = LogFactory.getLog(this.getClass());

	private List issuers;
	private String signatureAlgorithm = DigitalSignatureUtil.MD5_RSA;

	/**
	 * 验证签名
	 */
	protected boolean verify(Certificate certificate,
			String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
		return DigitalSignatureUtil.verify(certificate, signatureAlgorithm,
				dataPart, signaturePart);
	}

	protected boolean verify(javax.security.cert.Certificate certificate,
			String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
		return DigitalSignatureUtil.verify(certificate, signatureAlgorithm,
				dataPart, signaturePart);
	}

	public void verify(Context context) throws PeException {
		// Both attributes are read under fixed names and must be byte arrays.
		byte[] dataPartBytes = (byte[]) context.getRequestAttribute("dataPart");
		byte[] signPart = (byte[]) context
				.getRequestAttribute("signaturePart"); // byte[] 类型
														// 转换 成string-》hex
														// 转byte
		if (dataPartBytes == null || signPart == null) {
			throw new ValidationException("invalid_signature_data");
		}
		// Decoded with the platform default charset; the result is treated as hex text and
		// converted back to raw bytes below.
		String signature = new String(signPart);

		// validate signature
		Object clientCert = null;
		// A logged-in user's certificate takes priority over the issuer-based lookup.
		if (context.getUser() != null) {
			clientCert = context.getUser().getClientCertificate();
		} else {
			clientCert = CsiiUtils.getClientCertificate(context, issuers);
		}
		if (clientCert == null) {
			throw new ValidationException("invalid_client_cert");
		}
		// hex2Byte转换
		byte[] signPartBytes = Hex2Byte.hex2Byte(signature);
		try {
			// Anything not a java.security X509Certificate is cast to the javax type; a failing
			// cast lands in the catch below.
			if (clientCert instanceof X509Certificate) {
				if (!verify((X509Certificate) clientCert, signatureAlgorithm,
						dataPartBytes, signPartBytes)) {
					throw new ValidationException("invalid_signature");
				}
			} else {
				if (!verify((javax.security.cert.X509Certificate) clientCert,
						signatureAlgorithm, dataPartBytes, signPartBytes)) {
					throw new ValidationException("invalid_signature");
				}
			}
		} catch (Exception e) {
			log.error("invalid signature", e);
			throw new ValidationException("invalid_signature", e);
		}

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

}
