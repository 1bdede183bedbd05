package com.ralronia.zenplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * What Android does when it starts the app and Robolectric 4.18.1 leaves out by default: it
 * installs the content providers of the manifest (androidx.startup's, which initialises
 * WorkManager). Tests and the start command call it before the app runs.
 */
public final class HostSetup {
    private static final Set<SurfaceView> CREATED = Collections.newSetFromMap(new WeakHashMap<>());

    private static final Map<String, Service> STARTED = new HashMap<>();

    private HostSetup() {
    }

    /**
     * What a device's compositor does for each shown SurfaceView under the root (Robolectric has
     * none): it creates the surface and tells the holder's callbacks, once per SurfaceView.
     */
    public static void createSurfaces(View root) {
        if (root instanceof SurfaceView && root.isShown() && CREATED.add((SurfaceView) root)) {
            SurfaceHolder holder = ((SurfaceView) root).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(Shadows.shadowOf((SurfaceView) root).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, root.getWidth(), root.getHeight());
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                createSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /**
     * A device's H.264 video decoder, given with Robolectric's own codec shadows (Robolectric lists
     * no codecs): it passes the samples through, so the player selects and renders video tracks.
     */
    public static void registerVideoDecoder() {
        String name = "robolectric.avc.decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /**
     * What Android does when a component binds the app's own service with the given action
     * (Robolectric binds nothing by itself): it creates the service and hands its binder over.
     */
    public static <T extends Service> T serveBinds(Class<T> serviceClass, String action) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, serviceClass);
        Intent intent = new Intent(action).setComponent(component);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }

    /**
     * What Android does with the start requests for the app's own services (Robolectric only
     * records them): each is delivered to its service, created once.
     */
    public static void startServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = STARTED.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                STARTED.put(intent.getComponent().getClassName(), service);
            }
            service.onStartCommand(intent, 0, STARTED.size());
        }
    }

    /** A device's network, connected and validated (Robolectric's default one is not validated). */
    public static void validateNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A device with the picture-in-picture feature (Robolectric declares none), as the player's PiP button asks for. */
    public static void declarePictureInPicture() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    /**
     * Stand-in for the Play Store's install-referrer service (the Play Store is a host app this
     * machine lacks): a Play Store package of the version the Install Referrer library asks for,
     * whose GetInstallReferrerService answers every bind with the given referrer string. The
     * library and the app's code run as they are.
     */
    public static void serveInstallReferrer(String referrer) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        Shadows.shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        Shadows.shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    public static void installProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }
}
