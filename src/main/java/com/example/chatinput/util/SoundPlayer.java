package com.example.chatinput.util;

import android.media.MediaPlayer;

import com.ixnetro.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The chat's one player: a raw alert sound (copied once into the cache folder) or a voice
 * message's address; a new sound stops the one playing.
 */
public class SoundPlayer {

    private MediaPlayer player;

    /** Plays the raw sound when enabled. */
    public void play(File cacheDir, int rawRes, boolean enabled) {
        if (!enabled) {
            return;
        }
        File file = new File(cacheDir, "raw_" + rawRes);
        try {
            if (!file.exists()) {
                try (InputStream in = BaseApplication.getContext().getResources().openRawResource(rawRes);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            play(file.getPath());
        } catch (IOException e) {
            file.delete();
        }
    }

    /** Plays a file or an address. */
    public void play(String source) {
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        release();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
