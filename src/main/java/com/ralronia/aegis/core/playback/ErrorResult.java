/*
 * Immutable, serializable error record pairing a numeric code and message with an ErrorDetail.
 */
package com.ralronia.aegis.core.playback;

import java.io.Serializable;

public final class ErrorResult implements Serializable {
    public final int code;
    public final String message;
    public final ErrorDetail detail;

    public ErrorResult(int code, String message, ErrorDetail detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
