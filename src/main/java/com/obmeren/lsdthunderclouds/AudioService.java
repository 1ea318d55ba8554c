package com.obmeren.lsdthunderclouds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset files, remote files (from the audio
 * cache when downloaded) and live streams. The screens bind to it for queries and send it PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT intents; it reports state, title, position, track and errors as
 * local broadcasts. It posts no notification and never goes foreground.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.obmeren.lsdthunderclouds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obmeren.lsdthunderclouds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obmeren.lsdthunderclouds.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obmeren.lsdthunderclouds.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obmeren.lsdthunderclouds.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.obmeren.lsdthunderclouds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obmeren.lsdthunderclouds.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obmeren.lsdthunderclouds.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obmeren.lsdthunderclouds.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.obmeren.lsdthunderclouds.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obmeren.lsdthunderclouds.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.obmeren.lsdthunderclouds.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obmeren.lsdthunderclouds.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.obmeren.lsdthunderclouds.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.obmeren.lsdthunderclouds.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.obmeren.lsdthunderclouds.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obmeren.lsdthunderclouds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obmeren.lsdthunderclouds.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obmeren.lsdthunderclouds.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obmeren.lsdthunderclouds.broadcast.ERROR";

    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Playlists by id, filled by the playlist managers (loaded playlists) and by setPlaylist. A
     * PLAY carrying a PLAYLIST_ID looks its playlist up here.
     */
    private static final Map<String, Playlist> playlists = new HashMap<String, Playlist>();

    /**
     * The running service, null when none; read by onPlaylistLoaded on the main thread.
     */
    private static volatile AudioService runningService;

    /**
     * Start offset (ms) of the next PLAY, set only when restoring a session; PLAY consumes it.
     */
    public int startIndex;

    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    /**
     * The track loaded in the player and the playlist it was started from; null when stopped.
     */
    private AudioItem currentItem;
    private Playlist currentItemPlaylist;

    /**
     * The PLAY's TITLE extra, shown as now playing text while its track prepares.
     */
    private String preparingTitle;
    private boolean streaming;
    private int startPosition;

    /**
     * False after a PAUSE that arrived while preparing: the prepared track then stays paused.
     */
    private boolean startWhenPrepared;
    private String nowPlayingText = "";

    /**
     * A PLAY waiting for its playlist to be loaded by the playlist manager.
     */
    private Intent pendingPlayIntent;
    private String pendingPlaylistId;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            if (startWhenPrepared || autoStart) {
                autoStart = false;
                mp.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Paused);
            }
            updateNowPlayingText();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            releasePlayer();
            // A finished remote file starts from the beginning next time.
            if (currentItem != null && currentItem.isCacheable()) {
                AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
                if (map != null) {
                    map.setProgress(currentItem.uri, 0);
                }
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.COMPLETION);
            }
            AudioItem next = playlist != null ? playlist.getCurrentItem() : null;
            if (next != null) {
                startTrack(next, null, 0);
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getPlayErrorMessage());
            return true;
        }
    };

    /**
     * Puts a playlist loaded by a playlist manager into the registry. Called on the manager's
     * worker thread; a PLAY pending for that id is started on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        if (p == null) return;
        synchronized (playlists) {
            playlists.put(p.id, p);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.startPendingPlay(p);
                }
            }
        });
    }

    /**
     * Drops an expanded playlist's source from the registry; the expanded copy comes back through
     * setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist source) {
        if (source == null) return;
        synchronized (playlists) {
            playlists.remove(source.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        clearPendingPlay();
        saveProgress();
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingPlay();
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                playCurrentItem();
            }
        }
        // START (the action of the screens' bind intent) does nothing.
        return START_NOT_STICKY;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when a track is loaded in the player (Playing or Paused).
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the track plays from the network: a live stream, or a remote file not cached.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Queues a playlist without starting it, and registers it by id.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            synchronized (playlists) {
                playlists.put(p.id, p);
            }
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Title of the current track ("title — artist" with an artist), the PLAY's title while it
     * prepares, "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        if (state == PlaybackState.Preparing && preparingTitle != null && preparingTitle.length() > 0) {
            return preparingTitle;
        }
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            return currentItem.title + " \u2014 " + currentItem.artist;
        }
        return currentItem.title;
    }

    /**
     * Playback position in ms, -1 without a prepared track.
     */
    public int getPosition() {
        return (player != null && isPrepared()) ? player.getCurrentPosition() : -1;
    }

    /**
     * Track duration in ms, -1 when unknown or live.
     */
    public int getDuration() {
        if (player == null || !isPrepared() || currentItem.type.isLiveStream()) return -1;
        return player.getDuration();
    }

    public void seekTo(int ms) {
        if (player != null && isPrepared()) {
            player.seekTo(ms);
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendLocalBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * PLAY: switches to the PLAYLIST_ID playlist when one is given (from the registry, or loaded
     * through PLAYLIST_LOAD_INTENT while this PLAY waits), then plays TRACK_INDEX (-1: the current
     * index, or 0). The same track, paused, resumes.
     */
    private void play(Intent intent) {
        clearPendingPlay();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist registered;
            synchronized (playlists) {
                registered = playlists.get(playlistId);
            }
            if (registered == null) {
                requestPlaylist(intent, playlistId);
                return;
            }
            setPlaylist(registered);
        }
        if (playlist == null) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) index = playlist.getCurrentIndex();
        if (index < 0) index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        int offset = startIndex;
        startIndex = 0;
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem) && playlist.isSamePlaylist(currentItemPlaylist)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Preparing) {
                startWhenPrepared = true;
            }
            return;
        }
        startTrack(item, intent.getStringExtra(EXTRA_TITLE), offset);
    }

    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            startTrack(item, null, 0);
        }
    }

    /**
     * Keeps the PLAY until the manager has loaded its playlist: onPlaylistLoaded starts it,
     * PLAYLIST_NOT_LOADED or ERROR from the manager ends it with an ERROR broadcast.
     */
    private void requestPlaylist(Intent intent, String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlayIntent = intent;
        pendingPlaylistId = playlistId;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void startPendingPlay(Playlist p) {
        Intent intent = pendingPlayIntent;
        clearPendingPlay();
        setPlaylist(p);
        play(intent);
    }

    private void clearPendingPlay() {
        pendingPlayIntent = null;
        pendingPlaylistId = null;
        if (playlistManagerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Loads a track into a new player and prepares it; it starts when prepared. offset (ms) is the
     * start position of a non-live track; 0 means a remote file's saved position.
     */
    private void startTrack(AudioItem item, String title, int offset) {
        saveProgress();
        releasePlayer();
        boolean trackChanged = !item.isSameAs(currentItem);
        currentItem = item;
        currentItemPlaylist = playlist;
        preparingTitle = title;
        startWhenPrepared = true;
        streaming = !item.isAsset();
        if (trackChanged) {
            sendLocalBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
        }
        setState(PlaybackState.Preparing);
        updateNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String source = item.uri;
                if (item.isCacheable()) {
                    AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
                    if (map != null) {
                        if (map.isDownloaded(item.uri)) {
                            String path = map.getFilePath(item.uri);
                            if (new File(path).exists()) {
                                source = path;
                                streaming = false;
                            }
                        }
                        if (offset <= 0) {
                            offset = map.getItem(item.uri).progress;
                        }
                    }
                }
                player.setDataSource(source);
            }
            startPosition = item.type.isLiveStream() ? 0 : offset;
            player.prepareAsync();
        } catch (IOException e) {
            fail(getPlayErrorMessage());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            saveProgress();
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void stopPlayback() {
        saveProgress();
        releasePlayer();
        currentItem = null;
        currentItemPlaylist = null;
        setState(PlaybackState.Stopped);
        updateNowPlayingText();
    }

    /**
     * Ends playback after a player error: Stopped and the cleared title go out first, so the
     * screens keep the error text that follows.
     */
    private void fail(String message) {
        releasePlayer();
        currentItem = null;
        currentItemPlaylist = null;
        setState(PlaybackState.Stopped);
        updateNowPlayingText();
        broadcastError(message);
    }

    private String getPlayErrorMessage() {
        return "Unable to play " + (currentItem != null ? currentItem.title : "");
    }

    /**
     * Saves the position of a loaded remote file in the audio cache map.
     */
    private void saveProgress() {
        if (player != null && isPrepared() && currentItem != null && currentItem.isCacheable()) {
            AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (map != null) {
                map.setProgress(currentItem.uri, player.getCurrentPosition());
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState != state) {
            state = newState;
            Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
            sendLocalBroadcast(intent);
        }
    }

    private void updateNowPlayingText() {
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            sendLocalBroadcast(intent);
        }
    }

    private void broadcastError(String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ends a pending PLAY when the playlist manager could not load its playlist.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }
}
