package com.ralronia.aegis.core.playback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Where an error came from: its source type, the HTTP status (or -1), data and a stack trace.
 * A suppressed detail is recorded but not shown to listeners.
 */
public final class ErrorDetail implements Serializable {
    public final String type;
    public final int httpStatusCode;
    public final String data;
    public final String stackTrace;
    public final boolean suppressed;

    public ErrorDetail(String type, int httpStatusCode, String data, String stackTrace) {
        this(type, httpStatusCode, data, stackTrace, false);
    }

    public ErrorDetail(String type, int httpStatusCode, String data, String stackTrace, boolean suppressed) {
        this.type = type;
        this.httpStatusCode = httpStatusCode;
        this.data = data;
        this.stackTrace = stackTrace;
        this.suppressed = suppressed;
    }

    /**
     * The detail as a JSON object; never null.
     */
    public JSONObject getData() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("httpStatusCode", httpStatusCode).put("data", data).put("stackTrace", stackTrace);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return getData().toString();
    }
}
