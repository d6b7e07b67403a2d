/*
 * Plays a raw resource sound once, and only when enabled is true.
 */
package com.example.chatinput.media;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays a short raw sound once, when enabled. */
public class AudioPlayer {

    public void play(Context context, int rawRes, boolean enabled) {
        MediaPlayer player = enabled ? MediaPlayer.create(context, rawRes) : null;
        if (player != null) {
            // Frees the player when playback ends, since no other reference to it is kept.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
