/*
 * A checked exception carrying an error code, a sub code (an HTTP status or -1) and a detail text.
 */
package com.ralronia.aegis.core.download2;

public class OfflineException extends Exception {

    public final int errorCode;
    public final int subCode;
    public final String detail;


    public OfflineException(int errorCode, int subCode, String detail, Throwable cause) {
        // The message packs all three values, so code c, sub code -1 and detail d give "[c, -1,
        // d]".
        super("[" + errorCode + ", " + subCode + ", " + detail + "]", cause);
        this.errorCode = errorCode;
        this.subCode = subCode;
        this.detail = detail;
    }
}
