/*
 * Supplies media3 with DRM key and provisioning responses. When the handler is in wrapped mode, a
 * key request becomes a JSON body whose "token" comes from VdoUtils. That body is posted over TLS
 * to the primary license URL and, on retryable failures, to the same URL with each fallback host,
 * and the base64 "license" field of the reply becomes the key response. Otherwise key requests,
 * and every provisioning request, go to the delegate callback. Failures are wrapped as
 * LicenseException inside MediaDrmCallbackException, and LicenseLoadErrorPolicy reads
 * LicenseException.retryable to stop media3 retrying errors the server marked final.
 */
package com.ralronia.aegis.core.playback;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.network.ErrorMessageProvider;

import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmLicenseRequestHandler implements MediaDrmCallback {
    private final Resources resources;
    private final String baseUrl;
    /**
     * When true, every key request fails at once with a wrapped KeysExpiredException, and neither
     * the delegate nor the network is used for keys; provisioning is not affected.
     */
    private final boolean secure;
    private final String primaryUrl;
    /**
     * Raw list whose elements are cast to String and used as replacement hosts for primaryUrl; its
     * size sets how many extra attempts postWithFallback makes.
     */
    private final ArrayList fallbackUrls;
    /**
     * Chooses between the custom JSON post (true) and the delegate (false) for key requests; when
     * true the constructors require a non-empty primaryUrl.
     */
    private final boolean wrappedParams;
    private final String otp;
    private final String videoId;
    private final String playbackInfo;
    private final IntegrityResult licenseParams;
    private final MediaDrmCallback delegate;
    private final LicenseCallback listener;
    /**
     * Set only by the constructors and forwarded unchanged to the listener after each wrapped key
     * request.
     */
    private String lastError;
    /**
     * Stays null unless the fourteen-argument constructor supplies it; it is passed into the token
     * builder.
     */
    private String customData = null;

    /**
     * Every failure leaves this class as MediaDrmCallbackException built from an empty Uri and an empty header map, so
     * callers get no request details from it.
     */
    private static MediaDrmCallbackException buildErrorResponse(Throwable e) {
        // No request spec exists at this point, so the spec and redirect URI are Uri.EMPTY and
        // bytesLoaded is 0.
        androidx.media3.datasource.DataSpec userDataSpec = new androidx.media3.datasource.DataSpec.Builder().setUri(Uri.EMPTY).build();
        Uri uri = Uri.EMPTY;

        return new MediaDrmCallbackException(userDataSpec, uri, new HashMap(), 0L, e);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        if (this.secure) {
            throw buildErrorResponse(new KeysExpiredException());
        } else {
            try {
                // Without wrapped params the delegate's bytes are returned as is, and its
                // exceptions propagate unwrapped because MediaDrmCallbackException is not caught
                // below.
                if (!this.wrappedParams) {
                    return this.delegate.executeKeyRequest(uuid, request);
                } else {
                    String licenseResponse;
                    long elapsedMs;
                    long startTime;
                    JSONObject json = new JSONObject();
                    // The token is built from the base URL, otp, video id, playback info, custom
                    // data, integrity result and the DRM challenge bytes; requestUrl is later
                    // reused to hold the response body.
                    String requestUrl = VdoUtils.buildLicenseRequest(this.baseUrl, this.otp, this.videoId, this.playbackInfo, this.customData, this.licenseParams, request.getData());
                    json.put("token", requestUrl);
                    // licenseResponse first holds the decoded video id passed to the listener as
                    // its id, and is overwritten with the license string after the call.
                    licenseResponse = VdoUtils.decodeVideoId(this.videoId);
                    startTime = System.currentTimeMillis();
                    requestUrl = this.postWithFallback(json.toString());
                    // The elapsed time covers every attempt, fallback hosts included.
                    elapsedMs = System.currentTimeMillis() - startTime;
                    LicenseCallback listener = this.listener;
                    if (listener != null) {
                        // isFallback is passed as the literal false here, whichever host answered.
                        listener.onResponse(false, licenseResponse, this.lastError, requestUrl, elapsedMs);
                    }

                    // The reply must be a JSON object with a "license" string; a missing key or
                    // non-JSON body throws JSONException, which the catch below turns into a
                    // retryable KEY error.
                    licenseResponse = (new JSONObject(requestUrl)).getString("license");
                    // Flag 2 is Base64.NO_WRAP.
                    return Base64.decode(licenseResponse, 2);
                }
            } catch (LicenseException e) {
                throw buildErrorResponse(e);
            } catch (IOException | JSONException | CertificateException | NoSuchAlgorithmException |
                     KeyStoreException | KeyManagementException e) {
                LicenseException error;
                // TLS handshake failures are marked non-retryable so LicenseLoadErrorPolicy stops
                // media3 from repeating them.
                if (e instanceof SSLHandshakeException) {
                    error = new LicenseException(DrmLicenseRequestHandler.RequestType.KEY, e, false);
                } else {
                    error = new LicenseException(DrmLicenseRequestHandler.RequestType.KEY, e);
                }
                throw buildErrorResponse(error);
            }
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        byte[] toReturn;
        try {
            // Provisioning is delegated whatever the values of secure and wrappedParams.
            toReturn = this.delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException ex) {
            // The delegate's exception keeps its own fields, but its cause is replaced by a PROVISION
            // LicenseException.
            LicenseException error = new LicenseException(DrmLicenseRequestHandler.RequestType.PROVISION, ex);
            throw new MediaDrmCallbackException(ex.dataSpec, ex.uriAfterRedirects, ex.responseHeaders, ex.bytesLoaded, error);
        } catch (Exception e) {
            throw buildErrorResponse(new LicenseException(DrmLicenseRequestHandler.RequestType.PROVISION, e));
        }

        return toReturn;
    }

    /**
     * customData stays null with this constructor, and lastError starts as null.
     */
    public DrmLicenseRequestHandler(Resources resources, String baseUrl, boolean secure, boolean wrappedParams, String otp, String videoId, String playbackInfo, IntegrityResult licenseParams, String primaryUrl, ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseCallback listener) {
        if (wrappedParams && VdoUtils.isNullOrEmpty(primaryUrl)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.resources = resources;
        this.baseUrl = baseUrl;
        this.secure = secure;
        this.primaryUrl = primaryUrl;
        this.fallbackUrls = fallbackUrls;
        this.wrappedParams = wrappedParams;
        this.otp = otp;
        this.videoId = videoId;
        this.playbackInfo = playbackInfo;
        this.licenseParams = licenseParams;
        this.delegate = delegate;
        this.listener = listener;
        this.lastError = null;
    }

    /**
     * Same validation as the shorter constructor, plus an initial customData and lastError.
     */
    public DrmLicenseRequestHandler(Resources resources, String baseUrl, boolean secure, boolean wrappedParams, String otp, String videoId, String playbackInfo, IntegrityResult licenseParams, String primaryUrl, ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseCallback listener, String customData, String lastError) {
        if (wrappedParams && VdoUtils.isNullOrEmpty(primaryUrl)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.resources = resources;
        this.baseUrl = baseUrl;
        this.secure = secure;
        this.primaryUrl = primaryUrl;
        this.fallbackUrls = fallbackUrls;
        this.wrappedParams = wrappedParams;
        this.otp = otp;
        this.videoId = videoId;
        this.playbackInfo = playbackInfo;
        this.licenseParams = licenseParams;
        this.delegate = delegate;
        this.listener = listener;
        this.customData = customData;
        this.lastError = lastError;
    }

    // Tries the primary URL first, then each fallback host; a server-side license error stops the retries.
    protected String postWithFallback(String data) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Attempts are fallback count plus one; with two fallback hosts the tries are the primary
        // URL, then the primary URL with the host from element 0, then from element 1.
        int fallbackCount = this.fallbackUrls.size();
        int attempts = fallbackCount + 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                String url;
                if (attempt == 0) {
                    url = this.primaryUrl;
                } else {
                    url = VdoUtils.replaceUrlHost(this.primaryUrl, (String) this.fallbackUrls.get(attempt - 1));
                }
                return this.postJson(url, data);
            } catch (IOException
                     | CertificateException
                     | NoSuchAlgorithmException
                     | KeyManagementException
                     | KeyStoreException e) {
                // A LicenseException with a code other than -1 carries a code parsed from a 403
                // reply, so it is rethrown at once without trying further hosts.
                if (e instanceof LicenseException) {
                    if (((LicenseException) e).errorCode != -1) {
                        throw e;
                    }
                    // Only the last attempt rethrows a retryable error; earlier ones fall through
                    // to the next host.
                    if (attempt >= fallbackCount) {
                        throw e;
                    }
                } else if (attempt >= fallbackCount) {
                    throw e;
                }
            }
        }

        throw buildErrorResponse(new Exception());
    }

    /**
     * A fresh TLS context is built on each call, so every attempt reloads the keystore resource.
     */
    protected String postJson(String url, String json) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String responseString = null;
        int responseCode = -1;
        int errorCode = -1;
        String responseMessage = null;
        Exception error = null;
        // The trust store is loaded from a raw resource, and the TrustManagerFactory is
        // initialised from it, so the handshake accepts only server chains anchored in that store.
        int[] certificateRaws = new int[]{R.raw.vdo_certificate};
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = this.resources.openRawResource(certificateRaws[0]);
        trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManager[] trustManagers = tmf.getTrustManagers();
        SecureRandom secure = new SecureRandom();
        // No key managers are supplied, so no client certificate is offered.
        context.init(null, trustManagers, secure);
        // The body is written before the status is read.
        HttpsURLConnection connection = openConnection2(url, json, context);
        responseCode = connection.getResponseCode();
        // The body is read for error statuses too, so a 403 reply can be parsed below.
        responseString = readResponse(connection);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            return responseString;
        }
        LicenseException exception;
        // Only 403 replies are parsed; any other non-200 status keeps errorCode -1 and a null
        // message, so the exception is retryable and postWithFallback moves on to the next host.
        if (responseCode == 403) {
            try {
                JSONObject object = new JSONObject(responseString);
                if (object.has("code")) {
                    errorCode = object.getInt("code");
                }
                responseMessage = object.has("message") ? object.getString("message") : null;
                ErrorMessageProvider vdoErrors = ErrorMessageProvider.getInstance();
                Map errors = new HashMap();
                if (vdoErrors != null) {
                    errors.putAll(vdoErrors.getMessages());
                }
                // The lookup uses the boxed int errorCode, so only Integer keys match; a mapped
                // message replaces the server's message.
                if (errors.containsKey(errorCode)) {
                    responseMessage = (String) errors.get(errorCode);
                }
            } catch (JSONException | NullPointerException e) {
                error = e;
            }
        }
        // For example, a 403 body {"code": 7} gives errorCode 7 and retryable false, so
        // postWithFallback rethrows it without trying fallbacks.
        exception = new LicenseException(RequestType.KEY, errorCode, responseMessage, responseCode, error);
        throw exception;
    }

    /**
     * Any 2xx status is read from the input stream, and every other status from the error stream;
     * readLine drops line breaks, so lines are joined with no separator.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStream in;
        if (String.valueOf(connection.getResponseCode()).startsWith("2")) {
            in = new BufferedInputStream(connection.getInputStream());
        } else {
            in = new BufferedInputStream(connection.getErrorStream());
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        in.close();
        return builder.toString();
    }

    private static HttpsURLConnection openConnection2(String url, String postData, SSLContext context) throws IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) (new URL(url)).openConnection();
        // Request method and headers are set before getOutputStream, since they cannot change once
        // the connection is open.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("vdo-sdk", "Aegis/1.26.8-bg-zen-1");
        SSLSocketFactory socketFactory = context.getSocketFactory();
        // The socket factory from the caller's context makes this connection use the
        // keystore-based trust managers.
        urlConnection.setSSLSocketFactory(socketFactory);
        OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
        writer.write(postData);
        writer.flush();
        writer.close();
        urlConnection.connect();

        return urlConnection;
    }

    /**
     * Called once per successful wrapped key request, with the decoded video id, lastError, the
     * raw reply text and the elapsed milliseconds.
     */
    public interface LicenseCallback {
        void onResponse(boolean isFallback, String id, String lastError, String jsonText, long timeTaken);
    }

    /**
     * Tags which callback path a LicenseException came from.
     */
    enum RequestType {
        PROVISION,
        KEY
    }

    public static final class LicenseLoadErrorPolicy extends androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy {

        @Override
        public void onLoadTaskConcluded(long loadTaskId) {
            super.onLoadTaskConcluded(loadTaskId);
        }

        // Non-retryable license errors are not retried.
        @Override
        public long getRetryDelayMsFor(androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            IOException cause = loadErrorInfo.exception;
            if (cause instanceof LicenseException) {
                LicenseException licenseException = (LicenseException) cause;

                if (!licenseException.retryable) {
                    // This value is media3's C.TIME_UNSET, which tells the loader not to retry.
                    return -9223372036854775807L;
                }
            }
            // Other errors, and retryable license errors, use the default delay.
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }


    /**
     * Being an IOException lets it pass through the IOException catch paths and arrive as
     * LoadErrorInfo.exception.
     */
    public static class LicenseException extends IOException {
        public final RequestType type;
        public final int errorCode;
        /**
         * Separate from the Throwable message, which super(cause) derives from the cause.
         */
        public final String message;
        public final int httpStatus;
        public final boolean retryable;

        LicenseException(RequestType type, int errorCode, String message, int httpStatus, Throwable cause) {
            super(cause);
            this.type = type;
            this.errorCode = errorCode;
            this.message = message;
            this.httpStatus = httpStatus;
            // Codes of 0 or below, including the default -1, are retryable; any positive server
            // code is final.
            this.retryable = errorCode <= 0;
        }

        LicenseException(RequestType type, int errorCode, String message, int httpStatus, Throwable cause, Boolean retryable) {
            super(cause);
            this.type = type;
            this.errorCode = errorCode;
            this.message = message;
            this.httpStatus = httpStatus;
            this.retryable = retryable;
        }

        /**
         * Defaults to code -1 and HTTP status -1, so the error is retryable.
         */
        LicenseException(RequestType type, Throwable cause) {
            this(type, -1, null, -1, cause);
        }

        /**
         * Lets the caller force the retry decision, as done for TLS handshake failures.
         */
        LicenseException(RequestType type, Throwable cause, boolean retryable) {
            this(type, -1, null, -1, cause, retryable);
        }
    }
}
