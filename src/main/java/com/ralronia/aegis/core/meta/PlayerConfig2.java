package com.ralronia.aegis.core.meta;

import org.json.JSONObject;

/**
 * The player config as a video's {@link com.ralronia.aegis.media.PlayerOption} carries it.
 */
public class PlayerConfig2 extends PlayerConfig {
    public PlayerConfig2() {
    }

    public PlayerConfig2(JSONObject json) {
        super(json);
    }

    public PlayerConfig getConfig() {
        return this;
    }
}
