package com.melvitix.pe.validation;

import java.util.Map;

/**
 * The definition of a list field: each row of the list is checked against fields.
 */
public class FieldList {

    private boolean skipSignature;

    private Map fields;

    public boolean isSkipSignature() {
        return skipSignature;
    }

    public void setSkipSignature(boolean skipSignature) {
        this.skipSignature = skipSignature;
    }

    public Map getFields() {
        return fields;
    }

    public void setFields(Map fields) {
        this.fields = fields;
    }
}
