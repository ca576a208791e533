package com.gartarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartarix.app.adapter.MovieAdapter;
import com.gartarix.app.model.Movie;
import com.gartarix.app.playback.MoviePlaybackQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Channel analysis, the movies of a list and the movie player's resume prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisAndMoviesTest {
    private TestSupport.Server server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Serves the three-channel list with one stream removed, loads it unsaved and answers
     * "Analizar". Returns the progress dialog.
     */
    private Dialog startAnalysis() {
        String listUrl = TestSupport.serveChannelList(server);
        server.files.remove("/live/sport1.wav");
        TestSupport.submitList(main, listUrl, false);
        TestSupport.answerAnalysisQuestion(TestSupport.latestDialog(), R.id.dialogOk);
        return TestSupport.latestDialog();
    }

    @Test
    public void analysisKeepsOnlyTheWorkingChannels() {
        Dialog progress = startAnalysis();
        assertEquals("Analizando canales", ((TextView) progress.findViewById(R.id.analysisTitle)).getText().toString());
        TestSupport.waitFor("the analysis to end", () -> !progress.isShowing());
        assertEquals("2 de 3 canales funcionan", ShadowToast.getTextOfLatestToast());
        assertEquals(2, TestSupport.grid(main, 2).getAdapter().getItemCount());
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.categoryRow)).getChildCount());
    }

    @Test
    public void cancellingTheAnalysisKeepsTheWholeList() {
        Dialog progress = startAnalysis();
        // The dialog closes at once. The idle below lets late posts run, and all three channels
        // stay.
        progress.findViewById(R.id.analysisCancel).performClick();
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, TestSupport.grid(main, 3).getAdapter().getItemCount());
    }

    @Test
    public void progressUpdatesOnlyWhileTheAnalysisRuns() {
        ProgressBar bar = new ProgressBar(main, null, android.R.attr.progressBarStyleHorizontal);
        TextView status = new TextView(main);
        TextView percent = new TextView(main);
        AtomicBoolean running = new AtomicBoolean(true);

        // 2 of 5 checks done at 40%.
        new BeginChannelAnalysisRunnable(running, bar, 40, status, percent, new AtomicInteger(2), 5).run();
        assertEquals(40, bar.getProgress());
        assertEquals("Analizados 2 de 5 canales", status.getText().toString());
        assertEquals("40%", percent.getText().toString());

        running.set(false);
        // After a stop, an update changes nothing.
        new BeginChannelAnalysisRunnable(running, bar, 60, status, percent, new AtomicInteger(3), 5).run();
        assertEquals(40, bar.getProgress());
        assertEquals("40%", percent.getText().toString());
    }

    private String serveMovieList() {
        server.files.put("/live/canal.wav", TestSupport.silentWav(1));
        // A 300 s silent WAV under an .mp4 path: the path makes it a movie, and its duration shows
        // as 05:00.
        server.files.put("/vod/pelicula.mp4", TestSupport.silentWav(300));
        String list = "#EXTM3U\n#EXTINF:-1 group-title=\"Noticias\",Canal\n" + server.url("/live/canal.wav") + "\n"
                + "#EXTINF:-1 tvg-logo=\"" + server.url("/poster.png") + "\",Pelicula Uno\n"
                + server.url("/vod/pelicula.mp4") + "\n";
        server.files.put("/peliculas.m3u", list.getBytes(StandardCharsets.UTF_8));
        return server.url("/peliculas.m3u");
    }

    private Intent openMovie() {
        LinearLayout chips = main.findViewById(R.id.categoryRow);
        // "Peliculas" is always the last chip.
        Button movies = (Button) chips.getChildAt(chips.getChildCount() - 1);
        assertEquals("Peliculas", movies.getText().toString());
        movies.performClick();
        RecyclerView recycler = TestSupport.grid(main, 1);
        assertTrue(recycler.getAdapter() instanceof MovieAdapter);
        recycler.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitForDuration(MoviePlayerActivity player) {
        TextView total = player.findViewById(R.id.movieTotalTime);
        TestSupport.waitFor("the movie's duration", () -> "05:00".equals(total.getText().toString()));
    }

    @Test
    public void moviesPlayAndOfferToResumeASavedPosition() {
        TestSupport.loadList(main, serveMovieList(), false);
        Intent intent = openMovie();
        assertEquals("Pelicula Uno", MoviePlaybackQueue.getMovie().getTitle());
        assertEquals(server.url("/poster.png"), MoviePlaybackQueue.getMovie().getPoster());

        Dialog before = TestSupport.latestDialog();
        ActivityController<MoviePlayerActivity> first = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
        // The first play opens no dialog because no position is saved yet.
        assertSame(before, TestSupport.latestDialog());
        waitForDuration(first.get());
        SeekBar bar = first.get().findViewById(R.id.movieProgressBar);
        // 250 of a 1000-step bar is 75 s of 300 s, which the third play offers as 01:15.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 250, true);
        first.pause().stop().destroy();

        ActivityController<MoviePlayerActivity> second = Robolectric.buildActivity(MoviePlayerActivity.class, openMovie()).setup();
        Dialog resume = TestSupport.latestDialog();
        assertEquals("Continuar", ((TextView) resume.findViewById(R.id.dialogOk)).getText().toString());
        // Leaves before the looper runs: the shadow audio track plays as fast as it is fed, so
        // a position read later is not where playback resumed.
        resume.findViewById(R.id.dialogOk).performClick();
        second.pause().stop().destroy();

        ActivityController<MoviePlayerActivity> third = Robolectric.buildActivity(MoviePlayerActivity.class, openMovie()).setup();
        Dialog again = TestSupport.latestDialog();
        assertTrue(((TextView) again.findViewById(R.id.dialogMessage)).getText().toString().contains("01:15"));
        assertEquals("Comenzar", ((TextView) again.findViewById(R.id.dialogCancel)).getText().toString());
        // "Comenzar" starts over and drops the saved position.
        again.findViewById(R.id.dialogCancel).performClick();
        assertTrue(main.getSharedPreferences("tvar_movie_progress", Context.MODE_PRIVATE).getAll().isEmpty());
        third.pause().stop().destroy();
        assertTrue(main.getSharedPreferences("tvar_movie_progress", Context.MODE_PRIVATE).getAll().isEmpty());

        // Leaving within two minutes of the end keeps no position.
        ActivityController<MoviePlayerActivity> fourth = Robolectric.buildActivity(MoviePlayerActivity.class, openMovie()).setup();
        waitForDuration(fourth.get());
        SeekBar nearEnd = fourth.get().findViewById(R.id.movieProgressBar);
        // 950 of 1000 is 285 s, 15 s before the end and inside the two-minute window.
        shadowOf(nearEnd).getOnSeekBarChangeListener().onProgressChanged(nearEnd, 950, true);
        fourth.pause().stop().destroy();
        assertTrue(main.getSharedPreferences("tvar_movie_progress", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /**
     * How far ahead of now the main looper's last task is: the pending retry when it is over the
     * 1 s progress tick.
     */
    private static long lastTaskDelay() {
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void aFailingMovieWaitsLongerBeforeEachRetry() {
        MoviePlaybackQueue.setMovie(new Movie("p1", "Perdida", "", "", "", server.url("/vod/perdida.mp4")));
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class).setup().get();
        // A delay over 1100 ms can only be a pending retry, not the 1 s tick.
        TestSupport.waitFor("the first retry", () -> lastTaskDelay() > 1100);
        long first = lastTaskDelay();
        assertEquals("Reconectando pelicula...", ((TextView) player.findViewById(R.id.movieErrorText)).getText().toString());
        TestSupport.waitFor("the first retry to run", () -> lastTaskDelay() <= 1000);
        TestSupport.waitFor("the second retry", () -> lastTaskDelay() > 1100);
        // Each retry waits more than a second longer than the previous one.
        assertTrue(lastTaskDelay() > first + 1000);
    }
}
