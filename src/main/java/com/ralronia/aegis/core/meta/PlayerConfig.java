package com.ralronia.aegis.core.meta;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The "playerConfig" object of a video's meta: the playback speeds offered, whether the saved speed
 * preference applies, and the settings of the player's controls.
 */
public class PlayerConfig {
    protected final JSONObject json;

    public PlayerConfig() {
        this(new JSONObject());
    }

    public PlayerConfig(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public Boolean getUseSpeedPreference() {
        return json.has("useSpeedPreference") ? json.optBoolean("useSpeedPreference") : null;
    }

    public ArrayList<Double> getSpeeds() {
        JSONArray array = json.optJSONArray("speeds");
        if (array == null) {
            return null;
        }
        ArrayList<Double> speeds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            speeds.add(array.optDouble(i));
        }
        return speeds;
    }

    /** This config itself. */
    public PlayerConfig getConfig() {
        return this;
    }

    /** Never null; a missing "settings" object reads as all defaults. */
    public Settings getSettings() {
        return new Settings(json.optJSONObject("settings"));
    }

    /**
     * The "settings" object: each control's flag is null when not given, true or false otherwise.
     */
    public final class Settings {
        private final JSONObject settings;

        Settings(JSONObject settings) {
            this.settings = settings != null ? settings : new JSONObject();
        }

        private Boolean flag(String key) {
            return settings.has(key) ? settings.optBoolean(key) : null;
        }

        public Boolean isSeekBarEnabled() { return flag("seekBar"); }
        public Boolean isTimeEnabled() { return flag("time"); }
        public Boolean isForwardEnabled() { return flag("forward"); }
        public Boolean isBackEnabled() { return flag("back"); }
        public Boolean isPlayPauseEnabled() { return flag("playPause"); }
        public Boolean isChaptersEnabled() { return flag("chapters"); }
        public Boolean isCaptionsEnabled() { return flag("captions"); }
        public Boolean isSpeedEnabled() { return flag("speed"); }
        public Boolean isFullScreenEnabled() { return flag("showFullScreen"); }
        public Boolean isSaveOfflineEnabled() { return flag("enableSaveOffline"); }
        public Boolean persistQuality() { return flag("persistQuality"); }
        public Boolean autoResume() { return flag("autoResume"); }

        public boolean persistCaptionLanguage() {
            return settings.optBoolean("persistCaptionLanguage");
        }

        public Integer getSkipSeconds() {
            return settings.has("skipSeconds") ? settings.optInt("skipSeconds") : null;
        }

        /** The speeds of the player config itself. */
        public ArrayList<Double> getSpeeds() {
            return PlayerConfig.this.getSpeeds();
        }
    }
}
