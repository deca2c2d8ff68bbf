package com.melvitix.pe.core;

import java.util.Map;

public class TransactionConfig {

    /**
     * Field name to its definition: a String, a Map or a FieldList.
     */
    private Map fields;

    public Map getFields() {
        return fields;
    }

    public void setFields(Map fields) {
        this.fields = fields;
    }
}
