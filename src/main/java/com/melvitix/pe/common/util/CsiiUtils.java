package com.melvitix.pe.common.util;

import com.melvitix.pe.core.Context;

import java.security.cert.X509Certificate;
import java.util.List;

public class CsiiUtils {

    private CsiiUtils() {
    }

    /**
     * The decimal value left-padded with '0' to width digits.
     */
    public static String prefixZero(int value, int width) {
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * The SSL client certificate of the request: the first whose issuer is in issuers, or the
     * first at all when issuers is null or empty; null when there is none.
     */
    public static X509Certificate getClientCertificate(Context context, List issuers) {
        X509Certificate[] certs = (X509Certificate[]) context
                .getRequestAttribute("javax.servlet.request.X509Certificate");
        if (certs == null) {
            return null;
        }
        for (int i = 0; i < certs.length; i++) {
            if (issuers == null || issuers.isEmpty()
                    || issuers.contains(certs[i].getIssuerX500Principal().getName())) {
                return certs[i];
            }
        }
        return null;
    }
}
