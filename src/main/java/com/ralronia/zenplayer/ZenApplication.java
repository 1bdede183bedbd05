/*
 * Applies the player library's default playback mode with the application context once per
 * process, in Application.onCreate, before any activity starts.
 */
package com.ralronia.zenplayer;

import android.app.Application;

import com.ralronia.aegis.player.VdoPlayerSetting;

public class ZenApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new VdoPlayerSetting.Builder()
                .setPlaybackBehavior(VdoPlayerSetting.VdoPlaybackMode.DEFAULT)
                .build()
                .applySettings(getApplicationContext());
    }
}
