/*
 * Turns the callback-based integrity token request into one blocking call. awaitResult closes the
 * condition variable, posts requestLicense to the looper of its own background HandlerThread, then
 * blocks the caller. onToken or onError stores the outcome, quits that thread and opens the
 * condition, which wakes the caller. A stored error is rethrown as FetchException; otherwise the
 * token result is returned. onNotAvailable stores nothing and does not open the condition, so that
 * report alone never releases the waiting caller.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.IntegrityTokenHandler;
import com.ralronia.aegis.core.playback.ErrorResult;

public class LicenseFetchWaiter
        implements IntegrityTokenHandler.IntegrityResultListener
{
    private final IntegrityTokenHandler tokenHandler;
    private final ConditionVariable ready;
    private final HandlerThread thread;

    private IntegrityResult result;
    private ErrorResult error;

    private void requestLicense() {
        tokenHandler.start(this);
    }

    public IntegrityResult awaitResult() throws FetchException {
        // Resetting first stops block() from returning at once if the condition was opened
        // earlier.
        ready.close();
        new Handler(thread.getLooper()).post(this::requestLicense);
        ready.block();
        // The error is checked before the result, so a stored error wins even when a token was
        // also stored.
        if (error != null) throw new FetchException(error);
        return result;
    }

    public static final class FetchException extends Exception {
        public final ErrorResult error;

        public FetchException(ErrorResult error) {
            this.error = error;
        }
    }

    @Override
    public void onNotAvailable(ErrorResult reason) {
        // ignored; awaitResult keeps waiting for a token or an error
    }

    @Override
    public void onError(ErrorResult errorResult) {
        this.error = errorResult;
        thread.quit();
        ready.open();
    }

    @Override
    public void onToken(IntegrityResult integrityResult) {
        result = integrityResult;
        thread.quit();
        ready.open();
    }

    public LicenseFetchWaiter(Context context, String nonce, String cloudProjectNumber, boolean synchronous) {
        tokenHandler = new IntegrityTokenHandler(context, nonce, cloudProjectNumber, synchronous);
        ready = new ConditionVariable();
        thread = new HandlerThread("SNHC");
        thread.start();
    }
}
