/*
 * Plays a list of tracks through one shared MediaPlayer and keeps a foreground notification whose
 * buttons send broadcasts back to this service. onStartCommand reads the list, the index and the
 * mode from its intent, announces the start, builds the notification and begins asynchronous
 * preparation. The prepared callback starts playback and records the duration. Next, previous,
 * completion and changeTrack each pick a new index, broadcast it, replace the player and refresh
 * the notification text. Static fields hold the player, list, index and mode for other classes to
 * read, and bound clients reach pause, seek and position methods through PlayerBinder.
 */
package com.evvotia.mymusic.russianmuzik.russianhiphop.lx24;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * Service of player.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
    /**
     * The single player used by every method; each track change releases it and assigns a new
     * instance, so a reference kept elsewhere can point to a released player.
     */
    public static MediaPlayer mediaPlayer = null;
    // List of songs
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * URL handed to setDataSource; outside "offline" mode spaces become %20, so "my song.mp3" is
     * prepared as "my%20song.mp3".
     */
    public static String track_url_start;
    /**
     * Index into songArray of the current track; the wrap and random logic below keep it within
     * 0..size-1.
     */
    public static int currentSelected;
    /**
     * Mode from the start intent: "offline" keeps URLs unencoded, and "main" replaces the index
     * with a random one on every change and completion.
     */
    public static String currentActivity;
    /**
     * Duration in ms, written only when preparation finishes, so until then it still holds the
     * previous track's value, or 0 before the first track.
     */
    public static int durt = 0;
    public static String trackID;
    final IBinder mBinder = new PlayerBinder();
    RemoteViews contentView;
    /**
     * Built by noti; the receiver's handlers reuse it, so they rely on noti having run in
     * onStartCommand first.
     */
    NotificationCompat.Builder not;
    public final static String INTENT_BASE_NAME = "com.evvotia.mymusic.russianmuzik.russianhiphop.lx24.PlayerService";
    /**
     * Sent by onCompletion; ACTION_PLAY_START is sent by onStartCommand and ACTION_PLAY_CHANGE by
     * changeTrack.
     */
    public final static String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public final static String ACTION_PLAY_START = "PLAY_START";
    public final static String ACTION_PLAY_CHANGE = "PLAY_CHANGE";

    /**
     * Returned from onBind so a bound client can call getService and then the public player
     * methods directly.
     */
    public class PlayerBinder extends Binder{
        PlayerService getService(){
            return PlayerService.this;
        }
    }

    /**
     * Expects extras "SONGS", "SELECTED" and "ACTIVITY"; the list must be non-empty and the index
     * in range, or the get calls below throw. START_NOT_STICKY keeps the system from restarting
     * the service after it is killed, since a restart would not redeliver these extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,final int startId) {
        songArray = (ArrayList<ItemListTrack>)intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the previous foreground notification before noti posts a fresh one for the new
        // list.
        stopForeground(true);

        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");

        // Offline entries are played with the raw path, undoing the space encoding done just
        // above.
        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        // Tells listeners which index is about to play, before the player is even created.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        PlayerService.this.sendBroadcast(intents);
        noti(songArray, currentSelected);
        // Frees any player left from an earlier start so two players never sound at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A freshly created player is not playing, so this branch is taken on every call.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            }
            catch (Exception e){
                release();
            }

        }
                return START_NOT_STICKY;
    }

    /**
     * Handles the notification buttons registered in onCreate. Play and pause both call
     * pauseTrack, which toggles the player; the two branches differ only in which of the two
     * buttons stays visible. Each branch re-posts the notification under id 5 so the same
     * notification is updated.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(NOTIFY_PLAY)){
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
            else if(intent.getAction().equals(NOTIFY_PAUSE)){
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
            else if(intent.getAction().equals(NOTIFY_NEXT)){
                // Next wraps around: with 5 tracks, index 4 goes to 0; in "main" mode changeTrack
                // then replaces the index with a random one.
                if(currentSelected == songArray.size() - 1){
                    currentSelected =0;
                }
                else {currentSelected++;}

                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
            else if(intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole process.
                System.exit(0);
            }
            else if(intent.getAction().equals(NOTIFY_PREVIOUS)){
                // Wrap around to the last track when going back from the first one
                if(currentSelected == 0){
                    // With 5 tracks, index 0 goes to 4.
                    currentSelected = songArray.size() - 1;
                }
                else {
                    currentSelected--;
                }

                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }

        }
    };

    /**
     * Toggles playback through mPausePlay and updates the preview screen's button: the pause image
     * when playback has just resumed, the play image when it has just paused. Does nothing while
     * there is no player.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable buttonImage;
            // Passing the current position makes a resume continue from where playback paused.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buttonImage = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                }
                else{
                    buttonImage = res.getDrawable(R.mipmap.pausse);
                }

                // The button is a static field of PreviewActivity and is updated only while it is
                // set.
                if(PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(buttonImage);
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                    buttonImage = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                }
                else{
                    buttonImage = res.getDrawable(R.mipmap.playys);
                }

                if(PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(buttonImage);
            }
        }
    }

    /**
     * Switches to the track at position, except in "main" mode where position is discarded for a
     * random index. The change broadcast goes out before the old player is stopped, and the
     * notification text is refreshed only if noti has built it.
     */
    public void changeTrack(int position){
        currentSelected = position;
        if(currentActivity.equals("main")){
            Random random = new Random();
            // nextInt(size) yields 0..size-1 and can pick the track already playing.
            currentSelected = random.nextInt(songArray.size());
        }

        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        // SELECT, TRACKID and LYRICS all name currentSelected, the track that plays, which in
        // "main" mode can differ from the position passed in.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(PlayerService.currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(PlayerService.currentSelected).getTrackLyrics());
        PlayerService.this.sendBroadcast(intent);
        // Stops and frees the old player before a new one takes the shared field.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });

            }
            catch (Exception e){
                release();
            }

        }
        if(not != null){
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }

    }
    /**
     * Toggles the player: pauses if playing and returns false, otherwise seeks to positionInMs,
     * starts and returns true. Requires mediaPlayer to be non-null.
     */
    public boolean mPausePlay(int positionInMs){
        boolean response = false;
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            response = false;
        }
        else {
            mediaPlayer.seekTo(positionInMs);
                mediaPlayer.start();
            response = true;
        }
        return response;
    }

    /**
     * Jumps to positionInMs and starts playback, so seeking also resumes a paused track.
     */
    public void seekPosition(int positionInMs){
        mediaPlayer.seekTo(positionInMs);
        mediaPlayer.start();
    }

    /**
     * Returns the duration cached at preparation, not a fresh query of the player.
     */
    public int maxDurations(){
        return durt;
    }

    /**
     * Reads the position live from the player, so mediaPlayer must be non-null.
     */
    public int currentPositions(){
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called when a track ends; advances with the same wrap as Next, then applies the "main"
     * random override. Its broadcast carries SELECT and TRACKID but no LYRICS, and unlike
     * changeTrack it does not touch the notification.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        // With 3 tracks, finishing index 2 moves to 0; finishing index 1 moves to 2.
        if(currentSelected == songArray.size() - 1){
            currentSelected = 0;
        }
        else{
            currentSelected++;
        }

        if(currentActivity.equals("main")){
            Random random = new Random();
            currentSelected = random.nextInt(songArray.size());
        }

        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        PlayerService.this.sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });



            }
            catch (Exception e){
                release();
            }

        }
    }

    /**
     * Stops only a playing player, then releases it and clears the field; with no player it does
     * nothing.
     */
    private void release(){
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player and drops the receiver registered in onCreate before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(playerReceiver != null)
        unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    /**
     * Registers the receiver for the five notification actions before any start command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter iF = new IntentFilter();
        iF.addAction(NOTIFY_CLOSE);
        iF.addAction(NOTIFY_NEXT);
        iF.addAction(NOTIFY_PAUSE);
        iF.addAction(NOTIFY_PLAY);
        iF.addAction(NOTIFY_PREVIOUS);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, iF, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(playerReceiver, iF);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Builds and posts the foreground notification for the track at position. Tapping it opens
     * PreviewActivity with the index, lyrics and a "notification" marker; request code 0 with
     * FLAG_UPDATE_CURRENT makes each call replace the extras of the same pending intent. A new
     * RemoteViews and builder are created on every call, and setListeners wires their buttons.
     */
    public void noti(ArrayList<ItemListTrack> track, int position) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", track.get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        not = new NotificationCompat.Builder(this).setContentTitle(getText(R.string.app_name)).setContentText(track.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, track.get(position).getTrackName());
        setListeners(contentView);
        // Id 5 is the same id the receiver and changeTrack re-post under, so they update this
        // notification instead of adding new ones.
        startForeground(5, not.build());
    }

    /**
     * Gives each notification button a broadcast PendingIntent. All five use request code 0, but
     * their intents differ in action, so the system keeps them as separate pending intents.
     */
    public void setListeners(RemoteViews view) {
        try {

            // The intent names only an action, so delivery depends on the filter registered in
            // onCreate.
            Intent previous = new Intent(NOTIFY_PREVIOUS);

            PendingIntent pendingPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pendingPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingPause);

            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pendingNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingNext);

            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pendingPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Actions of the notification's buttons, which onCreate registers and playerReceiver handles.
     */
    public static final String NOTIFY_PREVIOUS = "com.evvotia.mymusic.russianmuzik.russianhiphop.lx24.PlayerService"+"music" + "player.previous";
    /**
     * The parts join with no separator, giving the class name followed by "musicplayer.close"; the
     * other actions differ only in the last word.
     */
    public static final String NOTIFY_CLOSE = "com.evvotia.mymusic.russianmuzik.russianhiphop.lx24.PlayerService"+"music" + "player.close";
    public static final String NOTIFY_PAUSE = "com.evvotia.mymusic.russianmuzik.russianhiphop.lx24.PlayerService"+"music" + "player.pause";
    public static final String NOTIFY_PLAY = "com.evvotia.mymusic.russianmuzik.russianhiphop.lx24.PlayerService"+"music" + "player.play";
    public static final String NOTIFY_NEXT = "com.evvotia.mymusic.russianmuzik.russianhiphop.lx24.PlayerService"+"music" + "player.next";
}
