/*
 * Checked exception that carries an integer code next to its message and cause.
 */
package com.zallador.talsec.security;

public class SignatureHashException extends Exception {
    public final int code;

    public SignatureHashException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
