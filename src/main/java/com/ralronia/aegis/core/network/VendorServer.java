package com.ralronia.aegis.core.network;

/**
 * The one setting that points the vendor's hosts at another server: the system property
 * {@code aegis.server}, a base URL such as {@code http://127.0.0.1:8080}. Every vendor URL the code
 * builds goes through {@link #url(String)}; while the property is unset the URL stays as written.
 */
public final class VendorServer {
    public static final String PROPERTY = "aegis.server";

    private VendorServer() {
    }

    /** {@code https://host/path?query} becomes {@code <base>/path?query} when the setting is given. */
    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return base + (slash < 0 ? "" : url.substring(slash));
    }
}
