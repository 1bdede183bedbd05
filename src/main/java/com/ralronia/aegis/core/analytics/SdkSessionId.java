/*
 * Holds one short id per process, created the first time the lazily built singleton is requested;
 * the volatile field and the second null check let concurrent first calls share one instance.
 */
package com.ralronia.aegis.core.analytics;

import java.util.UUID;

public final class SdkSessionId {
    private String sessionId = null;
    private static volatile SdkSessionId instance = null;
    private SdkSessionId() { sessionId=generateId(); }
    public static SdkSessionId getInstance() {
        if (instance == null) {
            synchronized (SdkSessionId.class) {
                if (instance == null) {
                    instance = new SdkSessionId();
                }
            }
        }
        return instance;
    }

    private String generateId() {
        if(sessionId != null) {
            return sessionId;
        }
        String uuid=UUID.randomUUID().toString();
        // A 36-character UUID is cut at index 18, which is a dash, leaving 16 hex digits once the
        // dashes are removed.
        sessionId=uuid.substring(uuid.length()/2).replace("-","");
        return sessionId;
    }

    public String getSessionId() { return sessionId; }
}
