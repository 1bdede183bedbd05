package com.ralronia.aegis.core.analytics;

import java.net.MalformedURLException;

/**
 * Delivery channel for named analytics events whose payload is a JSON string.
 */
interface Transport {
    void sendEvent(String eventName, String jsonData) throws MalformedURLException;
    void sendEventWithCallback(String eventName, String jsonData, RequestFactory.StringCallback callback) throws MalformedURLException;
    void close();
}
