/*
 * Receives the end-of-playback callback that SoundPlayer registers on its MediaPlayer, and keeps a
 * reference to that player.
 */
package com.solnolia.app.googleread.ui;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final SoundPlayer player;

    PlaybackCompletionListener(SoundPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }
}
