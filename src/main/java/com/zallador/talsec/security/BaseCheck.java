/*
 * Base of a check that times results, gathers details into one JSON object and publishes both to
 * its ComponentState. Every detail writer and error path ends in that object, so failures are
 * recorded rather than thrown. The decode methods undo encodeArgument's masking on replies and
 * test its trailing checksum.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCheck {
    public final TalsecDispatcher dispatcher;
    public final ComponentConfig config;
    public final ComponentState state;
    public final Telemetry telemetry = new Telemetry();
    /**
     * Shared by every writer below and handed by reference to the state in publish, so details
     * added after publishing still show there.
     */
    public final JSONObject details = new JSONObject();

    public BaseCheck(TalsecDispatcher dispatcher, ComponentConfig config, ComponentState state) {
        this.dispatcher = dispatcher;
        this.config = config;
        this.state = state;
    }

    public abstract boolean runDebugCheck();

    public abstract void performCheck(Context context);

    public abstract boolean isEnabled();

    /**
     * Runs producer and passes the elapsed milliseconds to the result's setValue.
     */
    public final DetectionResult evaluate(Producer producer) {
        long start = System.currentTimeMillis();
        DetectionResult result = producer.produce();
        result.setValue(System.currentTimeMillis() - start);
        return result;
    }

    public final void publish(DetectionResult result) {
        state.update(result, details);
    }

    public final synchronized void putDetail(String key, String value) {
        try {
            details.put(key, value);
        } catch (JSONException ignored) {
            // a null key is left out
        }
    }

    public final void reportError(String tag, String message) {
        putDetail(tag, message);
    }

    public final void putCertificate(String key, X509Certificate certificate) {
        putCertificateList(key, Collections.singletonList(certificate));
    }

    public final synchronized void putCertificateList(String key, List<X509Certificate> certificates) {
        write(new CertificateArrayField(key, certificates));
    }

    public final synchronized void putStringList(String key, List<String> values) {
        write(new StringListField(key, values));
    }

    public final void write(JsonWritable field) {
        try {
            field.writeJson(details);
        } catch (JSONException e) {
            // A write failure is recorded under the field's simple class name, such as
            // "StringListField", with the exception message.
            reportError(field.getClass().getSimpleName(), e.getMessage());
        }
    }

    // The argument handed to the native side: each byte masked with key, then salt xor all bytes, masked.
    public final byte[] encodeArgument(String value, byte key, byte salt) {
        // For value "A" (0x41), key 0x05 and salt 0x01: out[0] = 0x41 ^ 0x05 = 0x44, and the
        // checksum 0x01 ^ 0x41 = 0x40 is stored as 0x40 ^ 0x05 = 0x45, giving {0x44, 0x45}, one
        // byte longer than the input.
        byte[] in = value.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[in.length + 1];
        byte checksum = salt;
        for (int i = 0; i < in.length; i++) {
            checksum ^= in[i];
            out[i] = (byte) (in[i] ^ key);
        }
        out[in.length] = (byte) (checksum ^ key);
        return out;
    }

    public final byte[] encodeArguments(String[] values, byte key, byte salt) {
        return encodeArgument(String.join("\n", values), key, salt);
    }

    // Unmasks a native reply; null when there is none or its checksum fails.
    public final byte[] decodeBytes(byte[] processed, byte key, byte salt, String token) {
        // Without a trailing checksum byte there is nothing to test, so null and empty input both
        // give null.
        if (processed == null || processed.length == 0) {
            return null;
        }
        byte[] out = new byte[processed.length - 1];
        byte checksum = salt;
        // Unmasks each byte before folding it into the checksum, so {0x44, 0x45} from the example
        // in encodeArgument decodes back to {0x41}.
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (processed[i] ^ key);
            checksum ^= out[i];
        }
        // A one-byte reply passes only when that byte equals salt ^ key, giving an empty array; a
        // mismatch is recorded under token with the message "checksum".
        if ((byte) (checksum ^ key) != processed[out.length]) {
            reportError(token, "checksum");
            return null;
        }
        return out;
    }

    public final String decodeString(byte[] processed, byte key, byte salt, String token) {
        byte[] bytes = decodeBytes(processed, key, salt, token);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public final Integer decodeInteger(byte[] processed, byte key, byte salt, String token) {
        String text = decodeString(processed, key, salt, token);
        try {
            // Text that is not a decimal int, such as "12a", is recorded under token and gives
            // null.
            return text == null ? null : Integer.valueOf(text);
        } catch (NumberFormatException e) {
            reportError(token, e.getMessage());
            return null;
        }
    }

    // The reply holds the certificate's hash, a zero byte, then the certificate's encoding.
    public final Pair<String, X509Certificate> decodeCertificatePair(byte[] processed, byte key, byte salt, String token) {
        byte[] bytes = decodeBytes(processed, key, salt, token);
        if (bytes == null) {
            return null;
        }
        int split = 0;
        // Finds the first zero byte; without one, the whole payload becomes the hash and the
        // certificate stays null.
        while (split < bytes.length && bytes[split] != 0) {
            split++;
        }
        String hash = new String(bytes, 0, split, StandardCharsets.UTF_8);
        X509Certificate certificate = null;
        if (split < bytes.length) {
            try {
                // Any exception while building the certificate is recorded under token and leaves
                // it null, while the hash is still returned.
                certificate = ApkSignatureVerifier.toCertificate(new Signature(Arrays.copyOfRange(bytes, split + 1, bytes.length)));
            } catch (Exception e) {
                reportError(token, e.getMessage());
            }
        }
        return new Pair<>(hash, certificate);
    }
}
