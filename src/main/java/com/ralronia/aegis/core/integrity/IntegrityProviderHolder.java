package com.ralronia.aegis.core.integrity;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

/**
 * Holds (on to) a provider, so that provider creation is skipped
 * for subsequent requests.
 */
public class IntegrityProviderHolder {

    /**
     * This is a process-wide singleton. Only the first caller's context is kept, and later
     * contexts are ignored.
     */
    private static IntegrityProviderHolder instance;
    private final Context context;
    private StandardIntegrityManager.StandardIntegrityTokenProvider provider;

    /**
     * Returns the singleton instance of the class.
     */
    public static IntegrityProviderHolder getInstance(Context context) {
        synchronized (IntegrityProviderHolder.class) {
            if (instance == null) {
                instance = new IntegrityProviderHolder(context);
            }
            return instance;
        }
    }

    /**
     * Clear the provider, so that a new one can be created
     */
    public void clearProvider() {
        provider = null;
    }

    private IntegrityProviderHolder(Context context) {
        this.context = context;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning is refused so only the single instance exists.
        throw new CloneNotSupportedException();
    }

    /**
     * Prepares a token provider, or hands over the held one
     *
     * @param success listener for on successful prepare
     * @param error   listener for on error
     */
    public void prepareToken(long cloudProjectNumber, OnSuccessListener success, OnFailureListener error) {
        // With a held provider the success listener runs at once on the caller's thread; otherwise
        // it runs later, when preparing completes.
        if (provider == null) {
            final StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(context);
            final StandardIntegrityManager.PrepareIntegrityTokenRequest request =
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(cloudProjectNumber)
                            .build();
            integrityManager.prepareIntegrityToken(request)
                    .addOnSuccessListener((OnSuccessListener<StandardIntegrityManager.StandardIntegrityTokenProvider>) tokenProvider -> succeedToken(success, tokenProvider))
                    .addOnFailureListener(exception -> failToken(error, exception));
        } else {
            success.onSuccess(provider);
        }
    }

    private void failToken(OnFailureListener error, Exception exception) {
        // The failure listener runs before the provider is reset.
        error.onFailure(exception);
        provider = null;
    }

    private void succeedToken(OnSuccessListener success, StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        // The provider is stored before the callback, so requests made from inside the callback
        // reuse it.
        provider = tokenProvider;
        success.onSuccess(provider);
    }
}
