/*
 * Plays a remote audio URL through one lazily created MediaPlayer, shared via the static instance.
 * play resets the player, points it at the new URL and prepares it asynchronously. onPrepared then
 * starts playback, and onError shows a toast using the context from the latest play call. release
 * frees the player, and the next play creates a new one.
 */
package com.solnolia.app.googleread.ui;

import android.content.Context;
import android.media.MediaPlayer;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.util.Toaster;

import java.io.IOException;

public class SoundPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    MediaPlayer player;
    Context context;

    static SoundPlayer instance = null;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void play(Context ctx, String uri) {
        context = ctx;
        ensurePlayer();
        try {
            // Resetting first lets the same MediaPlayer be reused while a previous clip is still
            // loaded or playing.
            player.reset();
            player.setDataSource(uri);
            player.setOnPreparedListener(this);
            player.prepareAsync();
            player.setOnCompletionListener(new PlaybackCompletionListener(this));
            player.setOnErrorListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void ensurePlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (context != null) {
            Toaster.show(context, R.string.sorry_play_error);
            // Returning true marks the error as handled, which keeps MediaPlayer from also calling
            // the completion listener.
            return true;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
}
