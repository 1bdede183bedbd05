package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

/**
 * The Cast framework builds this class from its name, so it needs a public no-argument
 * constructor.
 */
public class VdoCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context appContext) {

        // Notification actions
        List<String> actions = Arrays.asList(
                "com.google.android.gms.cast.framework.action.SKIP_NEXT",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"
        );

        // indices into actions shown in the compact notification view
        int[] compatActions = new int[] {
                1, // TOGGLE_PLAYBACK
                2  // STOP_CASTING
        };

        // compatActions holds positions in actions, so reordering that list means updating those
        // indices too.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(actions, compatActions)
                .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();


        // Media options for the receiver app
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new CustomImagePicker()) // custom image handling
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName()) // Expanded controls
                .build();

        // Final Cast options
        LaunchOptions extraOptions = new LaunchOptions.Builder()
                .setRelaunchIfRunning(true)
                .build();
        return new CastOptions.Builder()
                .setLaunchOptions(extraOptions)
                .setReceiverApplicationId("YOUR_RECEIVER_APP_ID")  // receiver application ID
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    /**
     * Chooses an image by hint type. Type 0, or a single image, gives the first image; any other
     * type gives the second. Returns null when metadata is null or has no images.
     */
    private static class CustomImagePicker extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageType) {
            int type =  imageType.getType();
            if (mediaMetadata != null &&mediaMetadata.hasImages()) {
                // With images [a, b]: type 0 gives a and type 1 gives b. With [a] alone, every
                // type gives a.
                List<WebImage> images = mediaMetadata.getImages();
                // first image for a single image or hint type 0, otherwise the second one
                return  (images.size() == 1 || type == IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) ? images.get(0) : images.get(1);
            }
            return null;
        }
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are added beyond Cast's own.
        return null;
    }

}
