/*
 * Shows the name and lyrics of one track from the list that PlayerService holds. It also publishes
 * its play/pause button so the service can swap that button's image as playback changes.
 */
package com.evvotia.mymusic.russianmuzik.russianhiphop.lx24;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Screen of the playing track, opened from the player notification.
 */
public class PreviewActivity extends Activity {
    /**
     * Static so PlayerService can swap its play and pause image; null until the screen opens.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // SELECT falls back to 0 and is used as an index into PlayerService.songArray, so the
        // service must have loaded its list before this screen opens.
        int selected = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.preview_track_name)).setText(PlayerService.songArray.get(selected).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        // The static field keeps the button of whichever preview was created last.
        playPauseButton = findViewById(R.id.preview_play_pause);
    }
}
