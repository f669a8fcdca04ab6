package com.gallelor.acv;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // AudioService is the one player, so every screen streams through it.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
