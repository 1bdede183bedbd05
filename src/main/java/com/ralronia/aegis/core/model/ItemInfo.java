/*
 * Mutable holder pairing a string key and string value with a nullable Integer index; fields are
 * public and also reachable through the accessors.
 */
package com.ralronia.aegis.core.model;

public class ItemInfo {

    public String value;

    public String key;

    public Integer index;

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
