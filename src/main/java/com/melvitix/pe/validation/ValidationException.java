package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeException;

public class ValidationException extends PeException {

    public ValidationException(String code) {
        super(code);
    }

    public ValidationException(String code, Throwable cause) {
        super(code, cause);
    }

    /**
     * args are the values that failed; the message stays the error code.
     */
    public ValidationException(String code, Object[] args) {
        super(code);
    }
}
