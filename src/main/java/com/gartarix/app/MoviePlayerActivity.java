/*
 * Full-screen TV movie player that takes its movie from MoviePlaybackQueue and streams it with
 * ExoPlayer. It remembers the viewing position in private SharedPreferences, keyed by a hash of
 * the movie id or title, and can offer to resume. onCreate binds views, builds the player and then
 * either starts playback or shows the resume dialog; the dialog's actions lead to playMovie. Three
 * main-thread handlers drive the once-a-second progress display, the auto-hiding overlays and
 * delayed reconnects after player errors. Every exit path saves progress first and then goes
 * through releasePlayer, which the playerReleased flag makes idempotent.
 */
package com.gartarix.app;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

import com.gartarix.app.model.Movie;
import com.gartarix.app.playback.MoviePlaybackQueue;
import com.gartarix.app.ui.TvarConfirmDialog;

import java.util.Locale;

public class MoviePlayerActivity extends AppCompatActivity {

    private static final String PROGRESS_PREFS = "tvar_movie_progress";
    private static final String KEY_URL_SUFFIX = "_url";
    private static final String KEY_POS_SUFFIX = "_position";
    /**
     * Saved positions count as finished, and are dropped, when no more than two minutes (120000
     * ms) remain.
     */
    private static final long FINISHED_REMAINING_MS = 2 * 60 * 1000L;
    /**
     * Positions under 15 seconds are never saved and never trigger the resume dialog.
     */
    private static final long MIN_RESUME_POSITION_MS = 15 * 1000L;

    private ExoPlayer player;
    /**
     * Set by releasePlayer and cleared by playMovie; the save, reconnect and wake-state logic all
     * check it before touching the player.
     */
    private boolean playerReleased;
    private Movie movie;
    /**
     * Stays null until onCreate has a playable movie, and the progress helpers return early while
     * it is null.
     */
    private String progressKeyBase;
    private SharedPreferences progressPrefs;
    /**
     * Start position used by the next playMovie() call; playMovie resets it to zero once it has
     * been consumed.
     */
    private long pendingStartPositionMs;
    /**
     * True between a playMovie call and STATE_ENDED, so progress is not re-saved after the movie
     * has played to the end.
     */
    private boolean moviePlaybackStarted;

    private SurfaceView movieSurface;
    private TextView titleText;
    private TextView descriptionText;
    private TextView durationText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView errorText;
    private ImageButton playPauseButton;
    private SeekBar progressBar;
    private View topOverlay;
    private View bottomOverlay;
    private View loader;

    private boolean overlaysVisible = true;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler overlayHandler = new Handler(Looper.getMainLooper());
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int reconnectAttempt;

    /**
     * Reposts itself every second from onStart until onStop removes it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, 1000L);
        }
    };

    private final Runnable hideOverlaysRunnable = () -> setOverlaysVisible(false, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_movie_player);
        movie = MoviePlaybackQueue.getMovie();
        progressPrefs = getSharedPreferences(PROGRESS_PREFS, MODE_PRIVATE);

        bindViews();
        setupControls();
        // The player is built before the movie check, so the error path still has a player for
        // onStop and releasePlayer to tear down.
        setupPlayer();

        if (movie == null || movie.getStreamUrl().isEmpty()) {
            showError("No hay pelicula para reproducir");
            return;
        }

        titleText.setText(movie.getTitle());
        descriptionText.setText(movie.getDescription());
        descriptionText.setVisibility(movie.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        durationText.setText(movie.getDuration());
        durationText.setVisibility(movie.getDuration().isEmpty() ? View.GONE : View.VISIBLE);

        progressKeyBase = buildProgressKeyBase(movie);
        maybeAskResumeOrStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        progressHandler.post(progressRunnable);
    }

    @Override
    protected void onStop() {
        saveMovieProgress();
        // Pending callbacks are removed before release so none of them touches a released player.
        progressHandler.removeCallbacks(progressRunnable);
        overlayHandler.removeCallbacks(hideOverlaysRunnable);
        retryHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        // The activity does not survive being backgrounded: stopping it always ends it.
        if (!isFinishing()) finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Second call after onStop is a no-op because playerReleased is already true.
        releasePlayer();
        MoviePlaybackQueue.clear();
        super.onDestroy();
    }

    private void bindViews() {
        movieSurface = findViewById(R.id.movieSurface);
        titleText = findViewById(R.id.moviePlayerTitle);
        descriptionText = findViewById(R.id.moviePlayerDescription);
        durationText = findViewById(R.id.moviePlayerDuration);
        currentTimeText = findViewById(R.id.movieCurrentTime);
        totalTimeText = findViewById(R.id.movieTotalTime);
        errorText = findViewById(R.id.movieErrorText);
        playPauseButton = findViewById(R.id.moviePlayPauseButton);
        progressBar = findViewById(R.id.movieProgressBar);
        topOverlay = findViewById(R.id.movieTopOverlay);
        bottomOverlay = findViewById(R.id.movieBottomOverlay);
        loader = findViewById(R.id.movieLoader);
    }

    private void setupControls() {
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        playPauseButton.setOnFocusChangeListener((v, hasFocus) ->
                playPauseButton.setColorFilter(hasFocus ? Color.parseColor("#16E287") : Color.WHITE));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; programmatic setProgress calls from updateProgress also
                // land here and are ignored. Example with a max of 1000: progress 250 on a 600000
                // ms movie seeks to 150000 ms.
                if (!fromUser || player == null) return;
                long duration = player.getDuration();
                if (duration > 0 && duration != C.TIME_UNSET) {
                    player.seekTo(duration * progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showOverlaysTemporarily();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showOverlaysTemporarily();
            }
        });
    }

    private void setupPlayer() {
        player = new ExoPlayer.Builder(this).build();
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setVideoSurfaceView(movieSurface);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                syncPlayState();
                updatePlaybackWakeState();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                syncPlayState();
                updatePlaybackWakeState();
                // READY resets the reconnect backoff and cancels any pending retry, since playback
                // has recovered.
                if (state == Player.STATE_BUFFERING) {
                    showLoader();
                } else if (state == Player.STATE_READY) {
                    reconnectAttempt = 0;
                    retryHandler.removeCallbacksAndMessages(null);
                    hideLoader();
                    errorText.setVisibility(View.GONE);
                    scheduleOverlayHide();
                } else if (state == Player.STATE_ENDED) {
                    // Reaching the end wipes the saved position, and clearing moviePlaybackStarted
                    // stops the later saveMovieProgress call in onStop from writing it back.
                    clearMovieProgress();
                    moviePlaybackStarted = false;
                    setOverlaysVisible(true, true);
                    playPauseButton.requestFocus();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                scheduleReconnect();
            }
        });
    }

    private void playMovie() {
        playMovie(pendingStartPositionMs);
    }

    private void playMovie(long startPositionMs) {
        // Marks the player live again so save, wake-state and reconnect logic act on it.
        playerReleased = false;
        moviePlaybackStarted = true;
        pendingStartPositionMs = 0L;
        retryHandler.removeCallbacksAndMessages(null);
        showLoader();
        setOverlaysVisible(true, false);
        MediaItem mediaItem = buildMediaItem(movie.getStreamUrl());
        player.stop();
        player.clearMediaItems();
        // The true argument resets the position, so the explicit seekTo after prepare sets where
        // playback starts.
        player.setMediaSource(buildMediaSource(mediaItem, movie.getStreamUrl()), true);
        player.prepare();
        if (startPositionMs > 0) {
            player.seekTo(startPositionMs);
        }
        player.play();
        updatePlaybackWakeState();
        playPauseButton.requestFocus();
    }

    private void maybeAskResumeOrStart() {
        long savedPosition = getSavedResumePosition();
        // Short or missing progress skips the dialog and starts from zero.
        if (savedPosition < MIN_RESUME_POSITION_MS) {
            pendingStartPositionMs = 0L;
            playMovie();
            return;
        }
        showResumeDialog(savedPosition);
    }

    private void showResumeDialog(long savedPosition) {
        TvarConfirmDialog.show(this,
                "Continuar pelicula",
                "Quieres continuar viendo desde " + formatTime(savedPosition) + " o comenzar de nuevo?",
                "Comenzar",
                "Continuar",
                () -> {
                    // This action discards the saved progress and starts from the beginning; the
                    // other action resumes at savedPosition.
                    clearMovieProgress();
                    pendingStartPositionMs = 0L;
                    playMovie();
                },
                () -> {
                    pendingStartPositionMs = savedPosition;
                    playMovie();
                },
                true);
    }

    private long getSavedResumePosition() {
        if (movie == null || progressKeyBase == null) return 0L;
        String savedUrl = progressPrefs.getString(progressKeyBase + KEY_URL_SUFFIX, "");
        // Progress saved for a different stream URL is thrown away, so a movie whose URL changed
        // starts over.
        if (!movie.getStreamUrl().equals(savedUrl)) {
            clearMovieProgress();
            return 0L;
        }
        return progressPrefs.getLong(progressKeyBase + KEY_POS_SUFFIX, 0L);
    }

    private void saveMovieProgress() {
        if (movie == null || player == null || progressKeyBase == null || playerReleased || !moviePlaybackStarted) return;
        long position = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        // Example: on a 5400000 ms movie at 5300000 ms, 100000 ms remain, which is within 120000,
        // so progress is cleared instead of saved. Unknown durations skip the finished check.
        if (position < MIN_RESUME_POSITION_MS
                || (duration > 0 && duration != C.TIME_UNSET && duration - position <= FINISHED_REMAINING_MS)) {
            clearMovieProgress();
            return;
        }
        progressPrefs.edit()
                .putString(progressKeyBase + KEY_URL_SUFFIX, movie.getStreamUrl())
                .putLong(progressKeyBase + KEY_POS_SUFFIX, position)
                .apply();
    }

    private void clearMovieProgress() {
        if (progressPrefs == null || progressKeyBase == null) return;
        progressPrefs.edit()
                .remove(progressKeyBase + KEY_URL_SUFFIX)
                .remove(progressKeyBase + KEY_POS_SUFFIX)
                .apply();
    }

    private String buildProgressKeyBase(Movie item) {
        // An empty id falls back to the title, and the hex hash keeps the preference key short.
        // Example: a key whose hashCode is 255 gives "movie_ff".
        String key = item.getId().isEmpty() ? item.getTitle() : item.getId();
        return "movie_" + Integer.toHexString(key.hashCode());
    }

    private MediaItem buildMediaItem(String url) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        // The MIME type is set from URL patterns so the player does not have to infer the format;
        // other URLs keep no explicit type.
        if (isHls(url)) builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (isDash(url)) builder.setMimeType(MimeTypes.APPLICATION_MPD);
        return builder.build();
    }

    private MediaSource buildMediaSource(MediaItem item, String url) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent("TVAR Android TV")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000)
                .setAllowCrossProtocolRedirects(true);
        // The media source type follows the same URL tests as buildMediaItem, with progressive as
        // the fallback, and every type shares the same HTTP settings: 15 s connect timeout, 25 s
        // read timeout and cross-protocol redirects.
        if (isHls(url)) return new HlsMediaSource.Factory(factory).createMediaSource(item);
        if (isDash(url)) return new DashMediaSource.Factory(factory).createMediaSource(item);
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
    }

    private boolean isHls(String url) {
        String value = url == null ? "" : url.toLowerCase(Locale.US);
        // Matching is substring-based and case-insensitive, so any URL containing "playlist"
        // anywhere is treated as HLS.
        return value.contains(".m3u8") || value.contains("/hls/") || value.contains("playlist");
    }

    private boolean isDash(String url) {
        String value = url == null ? "" : url.toLowerCase(Locale.US);
        return value.contains(".mpd");
    }

    private void scheduleReconnect() {
        if (playerReleased || player == null || movie == null) return;
        // Linear backoff capped at 12 s: attempt 1 waits 1800 ms, attempt 6 waits 10800 ms, and
        // attempt 7 would be 12600 ms but is capped to 12000 ms. STATE_READY resets the counter.
        long delay = Math.min(12000L, 1800L * (++reconnectAttempt));
        showLoader();
        errorText.setText("Reconectando pelicula...");
        errorText.setVisibility(View.VISIBLE);
        // Only one retry is pending at a time; a new error replaces the earlier timer.
        retryHandler.removeCallbacksAndMessages(null);
        retryHandler.postDelayed(() -> {
            // The state is rechecked when the retry fires because the activity may have been
            // released or finished during the delay.
            if (!playerReleased && player != null && !isFinishing()) playMovie();
        }, delay);
    }

    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
        syncPlayState();
        updatePlaybackWakeState();
        showOverlaysTemporarily();
    }

    private void syncPlayState() {
        if (player == null) return;
        playPauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void updatePlaybackWakeState() {
        // The screen stays on only while playback is wanted and the player is neither idle nor
        // ended, so pausing or finishing lets it sleep.
        boolean shouldKeepScreenOn = player != null
                && !playerReleased
                && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;
        if (shouldKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (movieSurface != null) {
            movieSurface.setKeepScreenOn(shouldKeepScreenOn);
        }
    }

    private void updateProgress() {
        if (player == null) return;
        long position = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        currentTimeText.setText(formatTime(position));
        if (duration > 0 && duration != C.TIME_UNSET) {
            totalTimeText.setText(formatTime(duration));
            // The multiplication is done in long before the cast, which avoids int overflow on
            // long movies. Example: position 150000, max 1000 and duration 600000 give 250.
            progressBar.setProgress((int) (position * progressBar.getMax() / duration));
        } else {
            // Before the duration is known, the catalog duration string is shown, or a placeholder
            // if it is empty.
            totalTimeText.setText(movie != null && !movie.getDuration().isEmpty() ? movie.getDuration() : "--:--");
            progressBar.setProgress(0);
        }
    }

    private String formatTime(long millis) {
        // Example: 3725000 ms is 3725 s, which gives "1:02:05"; 65000 ms gives "01:05" because the
        // hour part is dropped when it is zero.
        long total = millis / 1000L;
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;
        if (hours > 0) return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    private void showError(String message) {
        hideLoader();
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        // Shown without animation so the error is visible immediately.
        setOverlaysVisible(true, false);
    }

    private void scheduleOverlayHide() {
        // Removing the callback first restarts the 3-second countdown on each call instead of
        // stacking hides.
        overlayHandler.removeCallbacks(hideOverlaysRunnable);
        overlayHandler.postDelayed(hideOverlaysRunnable, 3000L);
    }

    private void showOverlaysTemporarily() {
        setOverlaysVisible(true, true);
        scheduleOverlayHide();
    }

    private void setOverlaysVisible(boolean visible, boolean animate) {
        // Skips work only when both the flag and the actual view visibility already match. During
        // an animated hide the views stay VISIBLE until the end action runs, so a repeat call
        // still goes through.
        if (overlaysVisible == visible && topOverlay.getVisibility() == (visible ? View.VISIBLE : View.GONE)
                && bottomOverlay.getVisibility() == (visible ? View.VISIBLE : View.GONE)) return;
        overlaysVisible = visible;
        if (!visible) {
            // Focus is cleared when hiding so D-pad input does not act on invisible controls.
            playPauseButton.clearFocus();
            progressBar.clearFocus();
        }
        animateOverlay(topOverlay, visible, true, animate);
        animateOverlay(bottomOverlay, visible, false, animate);
    }

    private void animateOverlay(View overlay, boolean visible, boolean fromTop, boolean animate) {
        // The slide distance is 35% of the overlay height, upward for the top bar and downward for
        // the bottom bar. Example: a 200 px top bar moves to -70.
        float hiddenOffset = fromTop ? -overlay.getHeight() * 0.35f : overlay.getHeight() * 0.35f;
        if (visible) {
            overlay.setVisibility(View.VISIBLE);
            if (animate) {
                overlay.setAlpha(0f);
                overlay.setTranslationY(hiddenOffset);
                overlay.animate().alpha(1f).translationY(0f).setDuration(180).start();
            } else {
                overlay.setAlpha(1f);
                overlay.setTranslationY(0f);
            }
        } else if (animate) {
            // GONE is set only in the end action so the fade-out stays visible while it runs.
            overlay.animate()
                    .alpha(0f)
                    .translationY(hiddenOffset)
                    .setDuration(160)
                    .withEndAction(() -> overlay.setVisibility(View.GONE))
                    .start();
        } else {
            overlay.setVisibility(View.GONE);
            overlay.setAlpha(0f);
            overlay.setTranslationY(hiddenOffset);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            // Back always passes through so the normal back handling, onBackPressed, runs.
            if (key == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
            // While the overlays are hidden, the first key press only reveals them and is
            // consumed, so it cannot seek or toggle by accident.
            if (!overlaysVisible) {
                showOverlaysTemporarily();
                playPauseButton.requestFocus();
                return true;
            }
            // A select key pressed while another control has focus moves focus to play/pause
            // instead of activating that control.
            if ((key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && !playPauseButton.hasFocus()) {
                showOverlaysTemporarily();
                playPauseButton.requestFocus();
                return true;
            }
            showOverlaysTemporarily();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        saveMovieProgress();
        releasePlayer();
        finish();
    }

    private void releasePlayer() {
        if (playerReleased) return;
        // The flag is set before updatePlaybackWakeState so that call clears the keep-screen-on
        // flags.
        playerReleased = true;
        updatePlaybackWakeState();
        retryHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.setWakeMode(C.WAKE_MODE_NONE);
            player.stop();
            player.clearVideoSurface();
            player.clearMediaItems();
            player.release();
            player = null;
        }
    }
}
