/*
 * Ties a panel view to a MediaPlayer: the showing state comes from the view's visibility,
 * expansion is a flag kept here, and dismiss resets both and stops the sound.
 */
package audio;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Player panel of a voice recording in the rich-text editors: the panel view shows while it is
 * open and can be expanded, and the player plays the recording.
 */
public class AudioRecordPlayer {

    private final View panel;
    private final MediaPlayer player;
    private boolean expanded;

    public AudioRecordPlayer(View panel, MediaPlayer player) {
        this.panel = panel;
        this.player = player;
    }

    public boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        expanded = false;
    }

    /**
     * Closes the panel and stops the playback.
     */
    public void dismiss() {
        expanded = false;
        panel.setVisibility(View.GONE);
        // stop is called only while playing, so a paused or idle player is left as it is.
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void release() {
        // After release the player can no longer be used, so no other method here should be
        // called.
        player.release();
    }
}
