package com.melvitix.pe.core;

/**
 * A checked error of the platform; its message is the error code, such as invalid_signature.
 */
public class PeException extends Exception {

    public PeException(String code) {
        super(code);
    }

    public PeException(String code, Throwable cause) {
        super(code, cause);
    }
}
