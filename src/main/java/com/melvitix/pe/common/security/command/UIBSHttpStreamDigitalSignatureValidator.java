/*
 * Verifies a signature over a raw byte stream. It takes a hex signature and the stream bytes from
 * two context entries, and the certificate from the logged-in user or else from the request
 * through the configured issuers. Any missing input, false verification result or verification
 * error ends in a ValidationException, and the default algorithm is MD5_RSA.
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

public class UIBSHttpStreamDigitalSignatureValidator implements DigitalSignatureValidator
{
  protected Log log = LogFactory.getLog(getClass());
  /**
   * Context key whose value must be the signed body as a byte[]; an empty or missing array is
   * rejected.
   */
  private String streamName = "application/stream";
  private String signatureFieldName = "CSIISignature";
  private List issuers;
  private String signatureAlgorithm = DigitalSignatureUtil.MD5_RSA;

  /**
   * Both overloads delegate to DigitalSignatureUtil; being protected, a subclass can override
   * them.
   */
  protected boolean verify(Certificate certificate, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
    throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    return DigitalSignatureUtil.verify(certificate, signatureAlgorithm, dataPart, signaturePart);
  }

  protected boolean verify(javax.security.cert.Certificate certificate, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
    throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    return DigitalSignatureUtil.verify(certificate, signatureAlgorithm, dataPart, signaturePart);
  }
  public void verify(Context context) throws PeException {
    String signPart = (String)context.getData(this.signatureFieldName);
    if ((signPart == null) || (signPart.length() == 0))
      throw new ValidationException("invalid_signature");
    // The signature is hex text decoded to bytes before the stream data is checked.
    byte[] signPartBytes = Hex2Byte.hex2Byte(signPart);
    byte[] dataPartBytes = (byte[])context.getData(this.streamName);
    if ((dataPartBytes == null) || (dataPartBytes.length == 0)) {
      throw new ValidationException("invalid_stream_data");
    }
    // A logged-in user's certificate is preferred; issuers are used only when there is no user.
    Object clientCert = null;
    if (context.getUser() != null)
      clientCert = context.getUser().getClientCertificate();
    else {
      clientCert = CsiiUtils.getClientCertificate(context, this.issuers);
    }
    if (clientCert == null) {
      throw new ValidationException("invalid_client_cert");
    }

    // A false result throws inside this try and is caught below, so every failure leaves as
    // "invalid_signature" with the cause attached.
    try
    {
      if (clientCert instanceof X509Certificate) {
        if (!verify((X509Certificate)clientCert, this.signatureAlgorithm, dataPartBytes, signPartBytes))
          throw new ValidationException("invalid_signature");
      }
      else if (!verify((javax.security.cert.X509Certificate)clientCert, this.signatureAlgorithm, dataPartBytes, signPartBytes)) {
        throw new ValidationException("invalid_signature");
      }
    }
    catch (Exception e) {
      this.log.error("invalid signature", e);
      throw new ValidationException("invalid_signature", e);
    }
  }

  public List getIssuers()
  {
    return this.issuers;
  }

  public void setIssuers(List issuers)
  {
    this.issuers = issuers;
  }

  /**
   * Changing this name changes which context entry is read as the signed bytes.
   */
  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public void setSignatureFieldName(String signatureFieldName) {
    this.signatureFieldName = signatureFieldName;
  }

  public void setSignatureAlgorithm(String signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }
}
