/*
 * Base for JSON fields that hold certificates, with a shared encoder of one certificate's subject,
 * issuer, serial and expiry.
 */
package com.zallador.talsec.security;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CertificateJsonBase implements JsonWritable {
    public JSONObject encodeCertificate(X509Certificate certificate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("subject", certificate.getSubjectX500Principal().getName());
        json.put("issuer", certificate.getIssuerX500Principal().getName());
        // The serial is written in lower-case hex, so 255 becomes "ff"; notAfter is in epoch
        // milliseconds.
        json.put("serial", certificate.getSerialNumber().toString(16));
        json.put("notAfter", certificate.getNotAfter().getTime());
        return json;
    }

    @Override
    public abstract void writeJson(JSONObject json) throws JSONException;
}
