/*
 * Obtains a Play Integrity token and reports the outcome to a listener through a handler bound to
 * the looper of the thread that called start. If Play services are present and SessionTokenStore
 * already holds a token, start delivers that token directly. Otherwise IntegrityProviderHolder
 * prepares or reuses a provider, requestToken asks it for a token, and the answer comes back
 * through this class's own onSuccess and onFailure. In synchronous mode an error produces two
 * posted callbacks: an error result through onToken, then onNotAvailable for service failures.
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.playback.ErrorDetail;
import com.ralronia.aegis.core.playback.ErrorResult;
import com.ralronia.aegis.media.ErrorCodes;

/**
 * Handles integrity token request and responses.
 */
public final class IntegrityTokenHandler implements OnSuccessListener, OnFailureListener {

    /**
     * Created in start and used by every post method, so no callback can be delivered before start
     * has run.
     */
    private Handler handler;
    private final boolean synchronous;
    private final String nonce;
    private final String cloudProjectNumber;
    /**
     * Read only inside synchronized blocks in the notify methods.
     */
    private IntegrityResultListener resultListener;
    private final Context context;

    /**
     * Listen to the result of integrity token.
     */
    public interface IntegrityResultListener {

        /**
         * Receives service failures from onFailure, and only in synchronous mode; missing Play
         * services never arrive here.
         */
        void onNotAvailable(ErrorResult errorResult);

        /**
         * Receives the missing Play services error and service failures when not in synchronous
         * mode.
         */
        void onError(ErrorResult errorResult);

        /**
         * Receives a fresh token, a stored session token, or, in synchronous mode, an error result
         * built by reportError.
         */
        void onToken(IntegrityResult integrityResult);
    }

    /**
     * Constructor
     *
     * @param context             for use in integrity request.
     * @param nonce               for use in integrity request.
     * @param cloudProjectNumber  for use in integrity request.
     * @param synchronousLifecycle determines how errors are reported. If set, errors are also
     *                            delivered as an error result through onToken, and failures of
     *                            the integrity service are notified through onNotAvailable
     *                            rather than onError
     */
    public IntegrityTokenHandler(Context context, String nonce, String cloudProjectNumber, boolean synchronousLifecycle) {
        this.context = context;
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
        this.synchronous = synchronousLifecycle;
    }

    /**
     * When VdoUtils.isDottedPair accepts the nonce, only the text after its first dot is used (for
     * example "abc.def" gives "def"); otherwise the whole nonce is used.
     */
    private String extractSuffix(String nonce) {
        return VdoUtils.isDottedPair(nonce) ? nonce.split("\\.")[1] : nonce;
    }

    private void notifyError(ErrorResult errorResult) {
        synchronized (this) {
            if (resultListener != null) resultListener.onError(errorResult);
        }
    }

    private void postError(final ErrorResult errorResult) {
        handler.post(() -> notifyError(errorResult));
    }

    private void notifyFailed(ErrorResult errorResult) {
        synchronized (this) {
            if (resultListener != null) resultListener.onNotAvailable(errorResult);
        }
    }

    private void postFailure(final ErrorResult errorResult) {
        handler.post(() -> notifyFailed(errorResult));
    }

    private void notifyToken(IntegrityResult integrityResult) {
        synchronized (this) {
            if (resultListener != null) resultListener.onToken(integrityResult);
        }
    }

    private void postToken(final IntegrityResult integrityResult) {
        handler.post(() -> notifyToken(integrityResult));
    }

    /**
     * The request hash comes from extractSuffix. The async result returns to this object's
     * onSuccess or onFailure, and an exception thrown while building or sending the request takes
     * the same onFailure path.
     */
    private void requestToken(StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        try {
            String requestHash = extractSuffix(nonce);
            final StandardIntegrityManager.StandardIntegrityTokenRequest request =
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build();
            tokenProvider.request(request).addOnSuccessListener(IntegrityTokenHandler.this)
                    .addOnFailureListener(IntegrityTokenHandler.this);
        } catch (Exception exception) {
            onFailure(exception);
        }
    }

    /**
     * Turns an error into an IntegrityResult with both token fields null and the flag true. It
     * carries the error code and detail text, or -1 and "" when errorResult is null, and delivers
     * it through onToken.
     */
    private void reportError(ErrorResult errorResult) {
        final IntegrityResult result =
                new IntegrityResult(null, null, cloudProjectNumber, true, errorResult != null ? errorResult.code : -1, errorResult != null ? errorResult.detail.getData().toString() : "");
        postToken(result);
    }

    public void handleToken(StandardIntegrityManager.StandardIntegrityToken integrityToken) {
        final String token = integrityToken.token();
        final IntegrityResult result =
                new IntegrityResult(token, null, cloudProjectNumber, false, -1, null);
        postToken(result);
    }

    /**
     * Must run on a thread that has a Looper, because the handler is bound to Looper.myLooper(). A
     * result of 0 from isGooglePlayServicesAvailable means Play services are usable. A stored
     * session token is passed as the second IntegrityResult argument and skips the network
     * request.
     */
    public void start(IntegrityResultListener resultListener) {
        handler = new Handler(Looper.myLooper());
        this.resultListener = resultListener;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
            String storedToken = SessionTokenStore.getInstance().getToken();
            if (storedToken != null) {
                final IntegrityResult result =
                        new IntegrityResult(null, storedToken, cloudProjectNumber, false, -1, null);
                postToken(result);
            } else {
                requestIntegrityToken();
            }
        } else {
            final ErrorDetail errorDetail =
                    new ErrorDetail("PlayIntegrity", -1,null, "not available");
            final ErrorResult errorResult =
                    new ErrorResult(1271, ErrorMessages.getErrorMessage(1271), errorDetail);
            if (synchronous) {
                reportError(errorResult);
            } else {
                postError(errorResult);
            }
        }
    }

    private void requestIntegrityToken() {
        // cloudProjectNumber must parse as a decimal long; a NumberFormatException here is not
        // caught and propagates out of start.
        final long cloudId = Long.parseLong(cloudProjectNumber);
        // The provider goes straight to requestToken, and a prepare failure is routed to this
        // object's onFailure.
        IntegrityProviderHolder.getInstance(context).prepareToken(cloudId, (OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider>) provider -> requestToken(provider), IntegrityTokenHandler.this);
    }

    @Override
    public void onSuccess(Object integrityToken) {
        // Only token responses reach this method, because provider results are routed to the
        // lambda in requestIntegrityToken.
        final StandardIntegrityManager.StandardIntegrityToken token = (StandardIntegrityManager.StandardIntegrityToken) integrityToken;
        handleToken(token);
    }

    @Override
    public void onFailure(Exception exception) {
        VdoUtils.logInfo("SNHandler", Log.getStackTraceString(exception));
        final String stacktrace; final int code;
        // For an ApiException, the status code is kept and mapped through ErrorCodes. For any
        // other exception, Integer.MIN_VALUE marks "no status", which maps to 1270; for example,
        // an IllegalStateException thrown in requestToken yields code MIN_VALUE and modelCode
        // 1270.
        if(exception instanceof ApiException) {
            final ApiException intE = (ApiException) exception;
            code = intE.getStatusCode();
            stacktrace = "Code " + intE.getStatusCode() + ", " + Log.getStackTraceString(exception);
        } else {
            code = Integer.MIN_VALUE;
            stacktrace = Log.getStackTraceString(exception);
        }
        final int modelCode = code == Integer.MIN_VALUE ? 1270 : ErrorCodes.getPlayIntegrityErrorCode(code);
        final boolean isFatal = synchronous;
        final ErrorDetail errorDetail =
                new ErrorDetail("PlayIntegrity", code, null, stacktrace, isFatal);
        final ErrorResult errorResult = new ErrorResult(modelCode, ErrorMessages.getErrorMessage(modelCode), errorDetail);
        // In synchronous mode both posts happen, and the handler queue runs them in order: first
        // onToken with the error result, then onNotAvailable.
        if (synchronous) {
            reportError(errorResult);
        }
        if (isFatal) {
            postFailure(errorResult);
        } else {
            postError(errorResult);
        }
        // Dropping the held provider makes the next request prepare a fresh one instead of reusing
        // the one that just failed.
        IntegrityProviderHolder.getInstance(context).clearProvider();
    }
}
