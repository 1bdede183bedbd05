package com.ralronia.aegis.core.analytics;

import java.net.MalformedURLException;

/**
 * Delivery channel for analytics documents, each a JSON string sent to a URL.
 */
interface Transport {
    void sendEvent(String url, String jsonData) throws MalformedURLException;
    void sendEventWithCallback(String url, String jsonData, RequestFactory.StringCallback callback) throws MalformedURLException;
    void close();
}
