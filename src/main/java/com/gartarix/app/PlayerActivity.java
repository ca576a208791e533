/*
 * Plays one channel at a time from a list copied out of PlaybackQueue, full screen, with
 * remote-driven control overlays and a side drawer listing channels of the current category.
 * onCreate loads the favorites and the list, builds the views, the ExoPlayer and its listeners,
 * then calls playChannel. playChannel picks an HLS, DASH or progressive source from the URL text
 * and restarts the player. Player callbacks drive the loader, the logo backdrop, the
 * keep-screen-on flag and, on errors, a delayed retry of the current index. Three main-thread
 * handlers hold the timers, and both exit paths clear them before releasePlayer sets the player to
 * null.
 */
package com.gartarix.app;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartarix.app.model.Channel;
import com.gartarix.app.playback.PlaybackQueue;
import com.gartarix.app.view.RadioBackdropView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "TVAR_PLAYER";
    private static final String PREFS = "tvar_prefs";
    private static final String KEY_FAVORITES = "favorite_urls";
    /**
     * Overlays hide 5 s after the last interaction, because scheduleOverlayHide restarts this
     * countdown on each call, so it measures idle time rather than time shown.
     */
    private static final long CONTROLS_AUTO_HIDE_MS = 5000;
    /**
     * The drawer closes 15 s after it opens or after the last key pressed while it is open, since
     * dispatchKeyEvent reschedules the hide on each such key.
     */
    private static final long CHANNEL_GUIDE_AUTO_HIDE_MS = 15000;

    /**
     * Focus highlight shared by the control icons and focused drawer rows; DARK_TEXT is the text
     * color painted on top of it.
     */
    private static final int GREEN = Color.parseColor("#16E287");
    private static final int DARK_TEXT = Color.parseColor("#07110E");
    private static final int WHITE = Color.WHITE;

    private ExoPlayer player;
    private SharedPreferences prefs;
    private TextureView videoSurface;
    private RadioBackdropView radioBackdrop;
    private TextView playerTitle, errorText, timeText;
    private ImageButton favoriteButton, playPauseButton, muteButton;
    private Button channelGuideButton, goLiveButton;
    private SeekBar progressBar;
    private View topOverlay, bottomOverlay;
    private View playerLoader;
    private View channelDrawer;
    private TextView channelDrawerTitle;
    private RecyclerView channelDrawerRecycler;
    private DrawerChannelAdapter drawerAdapter;

    /**
     * All three handlers post to the main looper, so their runnables run on the thread that owns
     * the views; keeping them separate lets retryHandler.removeCallbacksAndMessages(null) drop
     * pending reconnects without touching the progress tick or the auto-hide timers.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler overlayHandler = new Handler(Looper.getMainLooper());
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy of the shared list taken once in onCreate; currentIndex, every entry of categoryIndexes
     * and every drawer row are positions in this list.
     */
    private final List<Channel> queue = new ArrayList<>();
    /**
     * Queue positions of channels whose category matches the current channel's, in queue order;
     * channel up/down steps through it with wrap-around and the drawer shows it as rows.
     */
    private final List<Integer> categoryIndexes = new ArrayList<>();
    /**
     * Favorite channel URLs, kept in memory and written back to preferences as a new set on each
     * toggle.
     */
    private final Set<String> favoriteUrls = new LinkedHashSet<>();

    private int currentIndex = 0;
    private boolean overlaysVisible = true;
    private boolean muted = false;
    /**
     * Consecutive failures since the last STATE_READY; scheduleReconnect grows the retry delay
     * from it, and READY resets it to 0.
     */
    private int reconnectAttempt = 0;
    /**
     * Set by releasePlayer and cleared by playChannel; scheduleReconnect, the posted retry and
     * updatePlaybackWakeState all check it, so a queued retry does not start playback after
     * release.
     */
    private boolean playerReleased = false;
    /**
     * Last of the five controls that gained focus outside a forced-focus window.
     */
    private View lastControlFocus;
    /**
     * Uptime until which focus changes are not recorded into lastControlFocus; forceControlFocus
     * sets it 450 ms ahead so its own repeated requests are not recorded as the user's choice, and
     * any D-pad arrow resets it to 0.
     */
    private long suppressControlFocusSaveUntil = 0;
    /**
     * False from each playChannel until the first video frame; while false the texture view stays
     * transparent and a READY state shows the logo backdrop instead.
     */
    private boolean videoFrameRendered = false;

    private final Runnable hideOverlaysRunnable = () -> setOverlaysVisible(false, true);
    private final Runnable hideChannelDrawerRunnable = this::hideChannelDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_player);

        // Favorites are loaded before the first playChannel because it calls updateFavoriteIcon.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        favoriteUrls.addAll(prefs.getStringSet(KEY_FAVORITES, new LinkedHashSet<>()));

        queue.addAll(PlaybackQueue.getChannels());
        // When this start index falls outside the list, playChannel returns without changing
        // anything.
        currentIndex = PlaybackQueue.getStartIndex();

        // Views, player, drawer and listeners must exist before playChannel, which writes to all
        // of them; an empty list shows a message and never builds a media source.
        bindViews();
        setupPlayer();
        setupDrawer();
        setupControls();

        if (queue.isEmpty()) {
            showError("No hay canales para reproducir");
        } else {
            playChannel(currentIndex, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The progress tick runs only between onStart and onStop; progressRunnable reposts itself
        // every second until removed.
        progressHandler.post(progressRunnable);
    }

    @Override
    protected void onStop() {
        // Leaving the foreground clears all timers, releases the player and finishes the activity,
        // so this screen is not resumed later; onDestroy calls releasePlayer again, which then
        // only repeats the flag, wake-state and backdrop steps.
        progressHandler.removeCallbacks(progressRunnable);
        overlayHandler.removeCallbacks(hideOverlaysRunnable);
        overlayHandler.removeCallbacks(hideChannelDrawerRunnable);
        retryHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (!isFinishing()) finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void bindViews() {
        radioBackdrop = findViewById(R.id.radioBackdrop);
        videoSurface = findViewById(R.id.videoSurface);
        // A non-opaque texture view can be faded with setAlpha, which playChannel and
        // onRenderedFirstFrame use to keep it hidden until a frame exists.
        videoSurface.setOpaque(false);
        playerTitle = findViewById(R.id.playerTitle);
        errorText = findViewById(R.id.errorText);
        timeText = findViewById(R.id.timeText);
        favoriteButton = findViewById(R.id.favoriteButton);
        playPauseButton = findViewById(R.id.playPauseButton);
        muteButton = findViewById(R.id.muteButton);
        channelGuideButton = findViewById(R.id.channelGuideButton);
        goLiveButton = findViewById(R.id.goLiveButton);
        progressBar = findViewById(R.id.progressBar);
        topOverlay = findViewById(R.id.topOverlay);
        bottomOverlay = findViewById(R.id.bottomOverlay);
        playerLoader = findViewById(R.id.playerLoader);
        channelDrawer = findViewById(R.id.channelDrawer);
        channelDrawerTitle = findViewById(R.id.channelDrawerTitle);
        channelDrawerRecycler = findViewById(R.id.channelDrawerRecycler);

        // Posted so the width is set after the first layout pass; 40% of the display width, e.g.
        // 1920 px gives a 768 px drawer.
        channelDrawer.post(() -> {
            ViewGroup.LayoutParams params = channelDrawer.getLayoutParams();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            params.width = (int) (screenWidth * 0.40f);
            channelDrawer.setLayoutParams(params);
        });
    }

    private void setupPlayer() {
        player = new ExoPlayer.Builder(this).build();
        // Network wake mode keeps the device awake on network playback; releasePlayer sets it back
        // to NONE.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setVideoTextureView(videoSurface);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                syncPlayState();
                updatePlaybackWakeState();
            }

            @Override
            public void onRenderedFirstFrame() {
                // The first frame marks the stream as video; the flag stops later READY events
                // from showing the backdrop over the picture.
                videoFrameRendered = true;
                if (videoSurface != null) videoSurface.setAlpha(1f);
                hideRadioBackdrop();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                syncPlayState();
                updatePlaybackWakeState();
                // Only BUFFERING and READY change the loader and error views; IDLE and ENDED just
                // refresh the icon and screen-on flag.
                if (playbackState == Player.STATE_BUFFERING) {
                    showPlayerLoader("Cargando canal...");
                } else if (playbackState == Player.STATE_READY) {
                    // Reaching READY clears the failure count and any pending retry, so the next
                    // failure waits the shortest delay again.
                    reconnectAttempt = 0;
                    retryHandler.removeCallbacksAndMessages(null);
                    hidePlayerLoader();
                    errorText.setVisibility(View.GONE);
                    // READY without a rendered frame is treated as an audio stream, so the channel
                    // logo is shown.
                    if (!videoFrameRendered) showRadioBackdrop();
                    scheduleOverlayHide();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Error reproduciendo canal", error);
                // Every error goes to scheduleReconnect, which has no attempt limit, only a capped
                // delay.
                scheduleReconnect();
            }
        });
    }

    private void setupDrawer() {
        // A drawer row click closes the drawer and plays that queue position with focus moved to
        // play/pause.
        drawerAdapter = new DrawerChannelAdapter(index -> {
            hideChannelDrawer();
            playChannel(index, true);
        });
        channelDrawerRecycler.setLayoutManager(new LinearLayoutManager(this));
        channelDrawerRecycler.setHasFixedSize(true);
        channelDrawerRecycler.setItemViewCacheSize(24);
        channelDrawerRecycler.setAdapter(drawerAdapter);
    }

    private void setupControls() {
        favoriteButton.setOnClickListener(v -> toggleFavorite());
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        channelGuideButton.setOnClickListener(v -> showChannelDrawer());
        muteButton.setOnClickListener(v -> toggleMute());
        goLiveButton.setOnClickListener(v -> goLive());

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; updateProgress sets progress with fromUser false, so the
                // one-second refresh never seeks.
                if (fromUser && player != null) {
                    long duration = player.getDuration();
                    // Live streams report no positive duration, so dragging does nothing for them.
                    // With duration 600000 ms, max 100 and progress 25, seekTo gets 150000 ms.
                    if (duration > 0 && duration != C.TIME_UNSET) {
                        player.seekTo((duration * progress) / seekBar.getMax());
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { showOverlaysTemporarily(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { showOverlaysTemporarily(); }
        });

        // One listener for all five controls: it records user focus, restarts the overlay
        // countdown, and repaints focus-dependent colors on both gain and loss.
        View.OnFocusChangeListener focusGlow = (v, hasFocus) -> {
            if (hasFocus) {
                if (SystemClock.uptimeMillis() >= suppressControlFocusSaveUntil && isPlayerControl(v)) {
                    lastControlFocus = v;
                }
                showOverlaysTemporarily();
            }
            // The favorite icon is filled while focused, so it is recomputed on each focus change.
            if (v == favoriteButton) updateFavoriteIcon();
            if (v == channelGuideButton) channelGuideButton.setTextColor(hasFocus ? DARK_TEXT : WHITE);
            if (v == goLiveButton) goLiveButton.setTextColor(hasFocus ? DARK_TEXT : WHITE);
        };

        favoriteButton.setOnFocusChangeListener(focusGlow);
        playPauseButton.setOnFocusChangeListener(focusGlow);
        channelGuideButton.setOnFocusChangeListener(focusGlow);
        muteButton.setOnFocusChangeListener(focusGlow);
        goLiveButton.setOnFocusChangeListener(focusGlow);
    }

    private void playChannel(int index, boolean focusControls) {
        // Clearing playerReleased and pending retries first means an older retry cannot replace
        // the channel just chosen.
        if (index < 0 || index >= queue.size()) return;
        playerReleased = false;
        retryHandler.removeCallbacksAndMessages(null);
        currentIndex = index;
        Channel channel = queue.get(currentIndex);

        videoFrameRendered = false;
        // The surface stays transparent until onRenderedFirstFrame; the backdrop only gets its
        // artwork here.
        if (videoSurface != null) videoSurface.setAlpha(0f);
        configureRadioBackdrop(channel);
        playerTitle.setText(channel.getTitle());
        errorText.setVisibility(View.GONE);
        showPlayerLoader("Cargando canal...");
        // Overlays stay shown with no hide timer while loading; the READY callback schedules the
        // hide.
        setOverlaysVisible(true, true);
        overlayHandler.removeCallbacks(hideOverlaysRunnable);

        updateFavoriteIcon();
        // Category positions must be rebuilt before updateDrawer, which submits them as rows.
        updateCategoryIndexes();
        updateDrawer();

        String streamUrl = resolveStreamUrl(channel.getUrl());
        Log.d(TAG, "Reproduciendo " + channel.getTitle() + " => " + streamUrl);
        MediaItem mediaItem = buildMediaItem(streamUrl);
        MediaSource mediaSource = buildMediaSource(mediaItem, streamUrl);

        // stop and clearMediaItems drop the previous stream; setMediaSource with resetPosition
        // true starts the new one at its default position.
        player.stop();
        player.clearMediaItems();
        player.setMediaSource(mediaSource, true);
        player.prepare();
        player.play();
        syncPlayState();
        updatePlaybackWakeState();

        // Retries pass false so a reconnect does not move focus.
        if (focusControls) {
            focusPlayPause();
        }
    }

    /**
     * Each media source gets a new factory with a fixed user agent, 15 s connect and 25 s read
     * timeouts; cross-protocol redirects let http and https redirect to each other.
     */
    private DefaultHttpDataSource.Factory createHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent("TVAR Android TV")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000)
                .setAllowCrossProtocolRedirects(true);
    }

    /**
     * The MIME type is set only on a URL match; buildMediaSource runs the same two checks in the
     * same order, so both must change together.
     */
    private MediaItem buildMediaItem(String streamUrl) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(streamUrl);
        if (isHls(streamUrl)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (isDash(streamUrl)) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        return builder.build();
    }

    /**
     * A URL matching both checks plays as HLS; anything unmatched plays as progressive media.
     */
    private MediaSource buildMediaSource(MediaItem mediaItem, String streamUrl) {
        DefaultHttpDataSource.Factory dataSourceFactory = createHttpDataSourceFactory();
        if (isHls(streamUrl)) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        if (isDash(streamUrl)) {
            return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
    }

    private String resolveStreamUrl(String streamUrl) {
        // Null becomes an empty string and whitespace is trimmed; the proxied form carries the
        // whole raw URL percent-encoded as a single query parameter, so its own query string stays
        // intact.
        String cleanUrl = streamUrl == null ? "" : streamUrl.trim();
        // Raw MPEG-TS streams are routed through a proxy
        if (needsTsProxy(cleanUrl)) return "https://tvproxy.example/win11/proxy.php?url=" + encodeUrl(cleanUrl);
        return cleanUrl;
    }

    private boolean needsTsProxy(String url) {
        // Case-insensitive; ".../live/123.TS" matches, while ".../seg.ts?x=1" does not, since
        // endsWith sees the query.
        String safe = url == null ? "" : url.toLowerCase(Locale.US);
        return safe.endsWith(".ts") || safe.contains("f=.ts");
    }

    private String encodeUrl(String rawUrl) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the fallback to the unencoded
            // URL is not expected to run.
            return URLEncoder.encode(rawUrl, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return rawUrl;
        }
    }

    private boolean isHls(String url) {
        String safe = url == null ? "" : url.toLowerCase(Locale.US);
        // Plain substring tests on the lowercased URL, so "playlist" anywhere, even in a host name
        // or query, counts as HLS.
        return safe.contains(".m3u8") || safe.contains("/hls/") || safe.contains("playlist");
    }

    private boolean isDash(String url) {
        String safe = url == null ? "" : url.toLowerCase(Locale.US);
        return safe.contains(".mpd");
    }

    private void scheduleReconnect() {
        if (playerReleased || player == null || queue.isEmpty()) return;
        reconnectAttempt++;
        // Delay grows 1.8 s per consecutive failure and caps at 12 s: attempts 1 to 6 wait 1.8,
        // 3.6, 5.4, 7.2, 9.0 and 10.8 s, and attempt 7 (12.6 s uncapped) and later wait 12 s.
        long delay = Math.min(12000, reconnectAttempt * 1800L);
        setOverlaysVisible(true, true);
        showPlayerLoader("Reconectando canal...");
        errorText.setText("Reconectando canal...");
        errorText.setVisibility(View.VISIBLE);
        // Clearing first keeps at most one retry pending.
        retryHandler.removeCallbacksAndMessages(null);
        retryHandler.postDelayed(() -> {
            // Rechecked when the retry fires, since the player may have been released or the
            // activity finishing during the wait.
            if (!playerReleased && player != null && !isFinishing()) {
                playChannel(currentIndex, false);
            }
        }, delay);
    }

    /**
     * Steps back with wrap-around. With categoryIndexes [3, 7, 9] and current 3, position 0
     * becomes -1 and wraps to 2, so 9 plays; when current is not found, position starts at 0 and
     * the last entry plays.
     */
    private void playPreviousInCategory(boolean focusControls) {
        if (categoryIndexes.isEmpty()) return;
        int position = categoryIndexes.indexOf(currentIndex);
        if (position < 0) position = 0;
        position--;
        if (position < 0) position = categoryIndexes.size() - 1;
        playChannel(categoryIndexes.get(position), focusControls);
    }

    /**
     * With [3, 7, 9] and current 9, position 2 becomes 3 and wraps to 0, so 3 plays; when current
     * is not found, the second entry plays.
     */
    private void playNextInCategory(boolean focusControls) {
        if (categoryIndexes.isEmpty()) return;
        int position = categoryIndexes.indexOf(currentIndex);
        if (position < 0) position = 0;
        position++;
        if (position >= categoryIndexes.size()) position = 0;
        playChannel(categoryIndexes.get(position), focusControls);
    }

    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
        syncPlayState();
        updatePlaybackWakeState();
        showOverlaysTemporarily();
    }

    private void configureRadioBackdrop(Channel channel) {
        // A channel without a logo hides the backdrop; otherwise only the artwork is set, and
        // showRadioBackdrop reveals it once READY arrives with no frame.
        if (radioBackdrop == null || channel == null) return;
        String logo = channel.getLogo();
        if (logo == null || logo.trim().isEmpty()) {
            radioBackdrop.hide();
            return;
        }
        radioBackdrop.setArtworkUrl(logo);
    }

    private void showRadioBackdrop() {
        // The frame check keeps a late READY on a video stream from covering the picture.
        if (radioBackdrop != null && !videoFrameRendered) radioBackdrop.show();
    }

    private void hideRadioBackdrop() {
        if (radioBackdrop != null) radioBackdrop.hide();
    }

    private void syncPlayState() {
        if (player == null) return;
        playPauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void updatePlaybackWakeState() {
        // The screen stays on only while playback is requested and the player is buffering or
        // ready; pause, idle, end or release clears it, on both the window and the texture view.
        boolean shouldKeepScreenOn = player != null
                && !playerReleased
                && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;

        if (shouldKeepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (videoSurface != null) videoSurface.setKeepScreenOn(shouldKeepScreenOn);
    }

    private void toggleMute() {
        // Mute state lives in this field and is applied as player volume 0 or 1.
        muted = !muted;
        player.setVolume(muted ? 0f : 1f);
        muteButton.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume);
    }

    private void goLive() {
        if (player == null) return;
        // Jumps to the window's default position, which for a live stream is near the live edge,
        // and resumes if paused.
        player.seekToDefaultPosition();
        if (!player.isPlaying()) player.play();
        updatePlaybackWakeState();
        showOverlaysTemporarily();
        Toast.makeText(this, "Volviendo al vivo", Toast.LENGTH_SHORT).show();
    }

    private void toggleFavorite() {
        // Favorites are keyed by channel URL; the whole set is written as a copy and apply()
        // stores it asynchronously.
        if (queue.isEmpty()) return;
        Channel channel = queue.get(currentIndex);
        if (favoriteUrls.contains(channel.getUrl())) {
            favoriteUrls.remove(channel.getUrl());
            Toast.makeText(this, "Quitado de favoritos", Toast.LENGTH_SHORT).show();
        } else {
            favoriteUrls.add(channel.getUrl());
            Toast.makeText(this, "Guardado en favoritos", Toast.LENGTH_SHORT).show();
        }
        prefs.edit().putStringSet(KEY_FAVORITES, new LinkedHashSet<>(favoriteUrls)).apply();
        updateFavoriteIcon();
    }

    private void updateFavoriteIcon() {
        if (queue.isEmpty()) return;
        boolean favorite = favoriteUrls.contains(queue.get(currentIndex).getUrl());
        boolean focused = favoriteButton.hasFocus();
        // Filled green when the channel is a favorite or the button has focus, so focus alone
        // shows the filled icon.
        favoriteButton.setImageResource(favorite || focused ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite);
        favoriteButton.setColorFilter(favorite || focused ? GREEN : WHITE);
    }

    /**
     * Collects positions whose category equals the current one ignoring case, e.g. categories
     * [News, Sports, news] with current 0 give [0, 2]; an empty result falls back to every
     * position.
     */
    private void updateCategoryIndexes() {
        categoryIndexes.clear();
        if (queue.isEmpty()) return;
        String category = queue.get(currentIndex).getCategory();
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getCategory().equalsIgnoreCase(category)) categoryIndexes.add(i);
        }
        if (categoryIndexes.isEmpty()) {
            for (int i = 0; i < queue.size(); i++) categoryIndexes.add(i);
        }
    }

    private void updateDrawer() {
        if (queue.isEmpty()) return;
        // The adapter copies the positions, so later changes to categoryIndexes need another
        // submit.
        channelDrawerTitle.setText(queue.get(currentIndex).getCategory());
        drawerAdapter.submit(categoryIndexes, currentIndex);
    }

    private void showChannelDrawer() {
        updateCategoryIndexes();
        updateDrawer();
        // Control overlays hide and their countdown is cancelled while the drawer is open; the
        // drawer starts one width to the left and slides in over 180 ms.
        setOverlaysVisible(false, true);
        overlayHandler.removeCallbacks(hideOverlaysRunnable);
        channelDrawer.setVisibility(View.VISIBLE);
        channelDrawer.setTranslationX(-channelDrawer.getWidth());
        channelDrawer.animate().translationX(0f).setDuration(180).start();
        focusActiveDrawerChannel();
        scheduleChannelDrawerHide();
    }

    private void hideChannelDrawer() {
        // Cancels the auto-hide, then slides out over 160 ms; the end action resets translation so
        // the next show starts from a known state.
        overlayHandler.removeCallbacks(hideChannelDrawerRunnable);
        channelDrawer.animate()
                .translationX(-channelDrawer.getWidth())
                .setDuration(160)
                .withEndAction(() -> {
                    channelDrawer.setVisibility(View.GONE);
                    channelDrawer.setTranslationX(0f);
                })
                .start();
    }

    private void scheduleChannelDrawerHide() {
        overlayHandler.removeCallbacks(hideChannelDrawerRunnable);
        overlayHandler.postDelayed(hideChannelDrawerRunnable, CHANNEL_GUIDE_AUTO_HIDE_MS);
    }

    private boolean isDrawerVisible() {
        return channelDrawer.getVisibility() == View.VISIBLE;
    }

    private void focusActiveDrawerChannel() {
        // Scrolling first lets the row be laid out; its holder exists only after layout, hence the
        // 80 ms delay, and the list itself takes focus when the row is still missing.
        int position = categoryIndexes.indexOf(currentIndex);
        if (position < 0) position = 0;
        channelDrawerRecycler.scrollToPosition(position);
        int finalPosition = position;
        channelDrawerRecycler.postDelayed(() -> {
            RecyclerView.ViewHolder holder = channelDrawerRecycler.findViewHolderForAdapterPosition(finalPosition);
            if (holder != null) holder.itemView.requestFocus();
            else channelDrawerRecycler.requestFocus();
        }, 80);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-up events go straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            // Back takes the default path, which reaches onBackPressed.
            if (keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);

            if (isDrawerVisible()) {
                // With the drawer open, right closes it and returns to the controls; other keys
                // reach the list and restart the 15 s drawer timer.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    hideChannelDrawer();
                    setOverlaysVisible(true, true);
                    focusPlayPause();
                    return true;
                }
                scheduleChannelDrawerHide();
                return super.dispatchKeyEvent(event);
            }

            // With overlays hidden, up/down open the drawer, OK shows the controls, and every
            // other key is consumed so focus cannot move among invisible controls.
            if (!overlaysVisible) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    showChannelDrawer();
                    return true;
                }
                if (isOkKey(keyCode)) showControlsFromOk();
                return true;
            }

            // Channel keys switch within the category and pass false so focus stays put.
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                playNextInCategory(false);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                playPreviousInCategory(false);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Arrow navigation means the user is moving focus, so the forced-focus guard is
                // lifted and the next focus change is recorded.
                suppressControlFocusSaveUntil = 0;
            }

            boolean ok = isOkKey(keyCode);
            boolean activeControl = playPauseButton.hasFocus() || channelGuideButton.hasFocus()
                    || goLiveButton.hasFocus() || muteButton.hasFocus() || favoriteButton.hasFocus();

            // OK while none of the five controls has focus brings the controls back with
            // play/pause focused instead of clicking whatever holds focus.
            if (ok && !activeControl) {
                showControlsFromOk();
                return true;
            }

            // Any other key extends overlay visibility and then goes through default dispatch.
            showOverlaysTemporarily();
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isOkKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private void scheduleOverlayHide() {
        overlayHandler.removeCallbacks(hideOverlaysRunnable);
        overlayHandler.postDelayed(hideOverlaysRunnable, CONTROLS_AUTO_HIDE_MS);
    }

    private void showControlsFromOk() {
        setOverlaysVisible(true, true);
        scheduleOverlayHide();
        focusPlayPause();
    }

    private void focusLastControl() {
        forceControlFocus(lastControlFocus != null ? lastControlFocus : playPauseButton);
    }

    private void focusPlayPause() {
        // Recording play/pause here makes it the remembered control even while the guard blocks
        // the focus listener.
        lastControlFocus = playPauseButton;
        forceControlFocus(playPauseButton);
    }

    private boolean isPlayerControl(View view) {
        return view == favoriteButton
                || view == playPauseButton
                || view == channelGuideButton
                || view == muteButton
                || view == goLiveButton;
    }

    /**
     * Requests focus now and again at 80 and 220 ms, retrying after pending layout and animation
     * frames; the 450 ms guard spans all three requests.
     */
    private void forceControlFocus(View target) {
        if (target == null) target = playPauseButton;
        suppressControlFocusSaveUntil = SystemClock.uptimeMillis() + 450;
        target.requestFocus();
        View finalTarget = target;
        target.postDelayed(() -> finalTarget.requestFocus(), 80);
        target.postDelayed(() -> finalTarget.requestFocus(), 220);
    }

    private void showOverlaysTemporarily() {
        setOverlaysVisible(true, true);
        scheduleOverlayHide();
    }

    private void setOverlaysVisible(boolean visible, boolean animated) {
        if (topOverlay == null || bottomOverlay == null) return;
        // Updated before animating so the hide animation's end action can tell whether a later
        // show reversed it.
        overlaysVisible = visible;
        animateOverlay(topOverlay, visible, true, animated);
        animateOverlay(bottomOverlay, visible, false, animated);
    }

    private void animateOverlay(View view, boolean visible, boolean fromTop, boolean animated) {
        // Offset is 35% of the height, upward for the top overlay and downward for the bottom,
        // e.g. a 200 px top overlay slides to -70 px while fading out.
        float offset = view.getHeight() * (fromTop ? -0.35f : 0.35f);
        if (visible) {
            view.setVisibility(View.VISIBLE);
            if (!animated) {
                view.setAlpha(1f);
                view.setTranslationY(0f);
                return;
            }
            // Cancelling stops a running opposite animation, whose end action would otherwise hide
            // the view.
            view.animate().cancel();
            view.animate().alpha(1f).translationY(0f).setDuration(180).start();
        } else {
            if (!animated) {
                view.setAlpha(0f);
                view.setTranslationY(offset);
                // INVISIBLE rather than GONE keeps the layout unchanged, so getHeight stays valid
                // for the next offset.
                view.setVisibility(View.INVISIBLE);
                return;
            }
            view.animate().cancel();
            view.animate().alpha(0f).translationY(offset).setDuration(180)
                    .withEndAction(() -> {
                        // Skipped when overlays were shown again during the 180 ms fade.
                        if (!overlaysVisible) view.setVisibility(View.INVISIBLE);
                    }).start();
        }
    }

    private void showPlayerLoader(String message) {
        if (playerLoader == null) return;
        TextView label = playerLoader.findViewById(R.id.tvarLoaderText);
        label.setText(message);
        playerLoader.setVisibility(View.VISIBLE);
    }

    private void hidePlayerLoader() {
        if (playerLoader != null) playerLoader.setVisibility(View.GONE);
    }

    /**
     * Posted by onStart, removed by onStop and stopAndFinish.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            updateProgress();
            progressHandler.postDelayed(this, 1000);
        }
    };

    private void updateProgress() {
        if (player == null) return;
        // Position is clamped at 0 and scaled to the bar's max, e.g. 90000 ms of 360000 ms with
        // max 100 gives 25; an unknown duration shows a full bar while playing and an empty one
        // otherwise.
        long position = Math.max(0, player.getCurrentPosition());
        long duration = player.getDuration();
        timeText.setText(formatTime(position));
        if (duration > 0 && duration != C.TIME_UNSET) {
            int progress = (int) Math.min(progressBar.getMax(), (position * progressBar.getMax()) / duration);
            progressBar.setProgress(progress);
        } else {
            progressBar.setProgress(player.isPlaying() ? progressBar.getMax() : 0);
        }
    }

    @Override
    public void onBackPressed() {
        // First back closes an open drawer and returns focus to play/pause; back with no drawer
        // stops and finishes.
        if (isDrawerVisible()) {
            hideChannelDrawer();
            setOverlaysVisible(true, true);
            focusPlayPause();
            return;
        }
        stopAndFinish();
    }

    private void stopAndFinish() {
        // Same cleanup as onStop, done at once so no timer fires between the back press and
        // finish.
        progressHandler.removeCallbacks(progressRunnable);
        overlayHandler.removeCallbacks(hideOverlaysRunnable);
        overlayHandler.removeCallbacks(hideChannelDrawerRunnable);
        retryHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        finish();
    }

    private void releasePlayer() {
        // The flag and wake state change before the player is touched, so a pending retry or later
        // check sees the release; every other method relies on the player being null afterwards.
        retryHandler.removeCallbacksAndMessages(null);
        playerReleased = true;
        updatePlaybackWakeState();
        hideRadioBackdrop();
        if (player == null) return;
        player.clearVideoTextureView(videoSurface);
        player.setWakeMode(C.WAKE_MODE_NONE);
        player.stop();
        player.clearMediaItems();
        player.release();
        player = null;
    }

    private String formatTime(long millis) {
        // Minutes are not folded into hours: 3725000 ms gives 3725 s, shown as "62:05".
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void showError(String message) {
        // The error leaves overlays shown with no hide timer.
        hidePlayerLoader();
        setOverlaysVisible(true, true);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private interface OnDrawerClick {
        /**
         * Receives the queue position of the clicked drawer row.
         */
        void onClick(int queueIndex);
    }

    /**
     * Rows are queue positions into the activity's list; activeIndex marks the playing channel.
     */
    private class DrawerChannelAdapter extends RecyclerView.Adapter<DrawerChannelAdapter.Holder> {
        private final List<Integer> indexes = new ArrayList<>();
        private final OnDrawerClick listener;
        private int activeIndex;

        DrawerChannelAdapter(OnDrawerClick listener) {
            this.listener = listener;
            setHasStableIds(true);
        }

        /**
         * Copies the positions and rebinds every row.
         */
        void submit(List<Integer> newIndexes, int activeIndex) {
            indexes.clear();
            indexes.addAll(newIndexes);
            this.activeIndex = activeIndex;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            Channel channel = queue.get(indexes.get(position));
            // The ID comes from the channel URL's hash, so a channel keeps its ID across submits
            // regardless of row position.
            return channel.getUrl().hashCode();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_player_side_channel, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            int queueIndex = indexes.get(position);
            holder.bind(queueIndex, queueIndex == activeIndex, listener);
        }

        @Override
        public int getItemCount() { return indexes.size(); }

        class Holder extends RecyclerView.ViewHolder {
            private final TextView title;
            private final ImageView activeMark;

            Holder(@NonNull View itemView) {
                super(itemView);
                activeMark = itemView.findViewById(R.id.activeMark);
                title = itemView.findViewById(R.id.sideChannelTitle);
            }

            /**
             * Listeners are set on each bind because holders are recycled and must capture this
             * row's position and active state.
             */
            void bind(int queueIndex, boolean active, OnDrawerClick clickListener) {
                Channel channel = queue.get(queueIndex);
                title.setText(channel.getTitle());
                activeMark.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
                applyState(active, itemView.hasFocus());
                itemView.setOnFocusChangeListener((v, hasFocus) -> applyState(active, hasFocus));
                itemView.setOnClickListener(v -> clickListener.onClick(queueIndex));
            }

            private void applyState(boolean active, boolean hasFocus) {
                // Focus paints the highlight and text color; the active mark depends only on the
                // row being the playing channel.
                itemView.setBackgroundColor(hasFocus ? GREEN : Color.TRANSPARENT);
                title.setTextColor(hasFocus ? DARK_TEXT : WHITE);
                activeMark.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
