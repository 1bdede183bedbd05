/*
 * Requests and abandons media audio focus for one listener, using the AudioFocusRequest API on
 * Android O and later and the older listener-based calls below O. The constructor builds the
 * request once, so requestFocus and abandonFocus on O and later share that one request object. The
 * listener given at construction receives focus changes on either path.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * encapsulation for audio focus management.
 */
public class AudioFocusManager {

    /**
     * Held through a WeakReference, and each method reads it with get() at call time.
     */
    private final WeakReference<AudioManager> managerRef;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;

    public AudioFocusManager(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.managerRef = new WeakReference<>(manager);
        this.focusListener = focusListener;
        buildFocusRequest(); // init focus request
    }

    private void buildFocusRequest(){
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // Below O the field stays null, and the deprecated calls in the two methods below use
        // focusListener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Delayed gain is accepted, so the system may answer with a delayed result rather than
            // a grant, and requestFocus then returns false.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
    }

    public void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            managerRef.get().abandonAudioFocusRequest(focusRequest);
        }
        //noinspection deprecation
        else managerRef.get().abandonAudioFocus(focusListener);
    }
    public boolean requestFocus() {// returns granted or not
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            granted = managerRef.get().requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            //noinspection deprecation
            granted = managerRef.get().requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return granted;
    }
}
