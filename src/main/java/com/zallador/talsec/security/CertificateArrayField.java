/*
 * Serializes a named list of X.509 certificates into a JSON object as one array under one key,
 * using the base class encoder for each certificate.
 */
package com.zallador.talsec.security;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateArrayField extends CertificateJsonBase {
    public final List<X509Certificate> certificates;
    public final String key;

    public CertificateArrayField(String key, List<X509Certificate> certificates) {
        this.key = key;
        this.certificates = certificates;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // A null list writes nothing, so the key is absent rather than empty. Null entries are
        // skipped, so the array can be shorter than the list.
        if (null != certificates) {
            JSONArray certificateArray = new JSONArray();
            for (X509Certificate certificate : certificates) {
                if (null != certificate) {
                    certificateArray.put(encodeCertificate(certificate));
                }
            }
            json.put(key, certificateArray);
        }
    }
}
