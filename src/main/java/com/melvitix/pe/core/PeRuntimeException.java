/*
 * Unchecked form of the platform error, carrying an error code and a cause.
 */
package com.melvitix.pe.core;

public class PeRuntimeException extends RuntimeException {

    public PeRuntimeException(String code, Throwable cause) {
        super(code, cause);
    }
}
