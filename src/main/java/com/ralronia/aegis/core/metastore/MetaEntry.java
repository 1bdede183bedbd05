package com.ralronia.aegis.core.metastore;

/**
 * A video's meta as last fetched, with the annotation (watermark) code that came with it.
 */
public final class MetaEntry {
    private final String meta;
    private final String token;

    public MetaEntry(String meta, String token) {
        this.meta = meta;
        this.token = token;
    }

    public String getMeta() {
        return meta;
    }

    public String getToken() {
        return token;
    }
}
