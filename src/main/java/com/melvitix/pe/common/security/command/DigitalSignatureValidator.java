package com.melvitix.pe.common.security.command;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * Checks the digital signature of a request against its fields.
 */
public interface DigitalSignatureValidator {

    void verify(Context context) throws PeException;
}
