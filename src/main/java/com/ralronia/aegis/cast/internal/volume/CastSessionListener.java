/*
 * Restates each SessionManagerListener callback as an abstract method and adds DefaultImpls, a
 * holder of static no-op bodies. SeekBarCastAwareVolumizer implements it. Each callback goes to a
 * notify method that either swaps the volume controller or hands the event to one of these bodies.
 */
package com.ralronia.aegis.cast.internal.volume;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Extending the raw SessionManagerListener leaves each callback typed on the base Session, so
 * implementors cast to CastSession themselves.
 */
public interface CastSessionListener extends SessionManagerListener {
    @Override
    void onSessionEnded(Session session, int error);

    @Override
    void onSessionEnding(Session session);

    @Override
    void onSessionResumeFailed(Session session, int error);

    @Override
    void onSessionResumed(Session session, boolean wasSuspended);

    @Override
    void onSessionResuming(Session session, String sessionId);

    /**
     * error and reason are status codes from the framework; the no-op bodies accept them and do
     * nothing with them.
     */
    @Override
    void onSessionStartFailed(Session session, int error);

    @Override
    void onSessionStarted(Session session, String sessionId);

    @Override
    void onSessionStarting(Session session);

    @Override
    void onSessionSuspended(Session session, int reason);

    /**
     * Static no-op bodies that take the listener as their first argument. Delegating to any of them
     * ignores the event.
     */
    public abstract static class DefaultImpls {
        public static void notifySessionEnding(CastSessionListener listener, Session session) {
        }

        public static void notifySessionStarting(CastSessionListener listener, Session session) {
        }

        public static void notifySessionEnded(CastSessionListener listener, Session session, int error) {
        }

        public static void notifySessionResumeFailed(CastSessionListener listener, Session session, int error) {
        }

        public static void notifySessionStarted(CastSessionListener listener, Session session, String sessionId) {
        }

        public static void notifySessionResumed(CastSessionListener listener, Session session, boolean wasSuspended) {
        }

        public static void notifySessionStartFailed(CastSessionListener listener, Session session, int error) {
        }
    }
}
