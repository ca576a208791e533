/*
 * Covers the favourites, search and saved-list sections of the main screen under Robolectric,
 * using one list served per test by a local TestSupport server. Favourites are toggled through a
 * real PlayerActivity, with the main screen paused and resumed around it so its onResume rereads
 * what the player stored. Playback is checked through the PlaybackQueue the click fills, and saved
 * lists through a second main screen built after the first finishes.
 */
package com.gartarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartarix.app.playback.PlaybackQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Favourites, search and saved lists on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSectionsTest {
    private TestSupport.Server server;
    private String listUrl;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        listUrl = TestSupport.serveChannelList(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the clicked channel in the player, toggles its favourite and leaves the player. */
    private static void toggleFavoriteInPlayer(ActivityController<MainActivity> main, View card) {
        card.performClick();
        // The intent the card click started, used to build the player on the same queue.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing before the player and resuming after it mimics the screen going to the
        // background, which triggers the reread of favourites.
        main.pause();
        Robolectric.buildActivity(PlayerActivity.class, intent).setup().get()
                .findViewById(R.id.favoriteButton).performClick();
        main.resume();
    }

    @Test
    public void favoritesFollowWhatThePlayerStores() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        TestSupport.loadList(activity, listUrl, false);
        activity.findViewById(R.id.navFavorites).performClick();
        assertEquals("No tienes canales favoritos", text(activity, R.id.emptyMessage));

        activity.findViewById(R.id.navHome).performClick();
        // The third card of the home grid is the one marked as favourite.
        toggleFavoriteInPlayer(main, TestSupport.grid(activity, 3).getChildAt(2));
        activity.findViewById(R.id.navFavorites).performClick();
        RecyclerView favorites = TestSupport.grid(activity, 1);
        // The same channel reads 001 here because numbering follows its position in the favourites
        // grid, where it is the only card.
        assertEquals("  001  Noticias Dos", ((TextView) favorites.getChildAt(0).findViewById(R.id.channelMeta)).getText());

        // Unmarking from the favourites section empties it on resume, since that section is
        // rebuilt there.
        toggleFavoriteInPlayer(main, favorites.getChildAt(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyMessage).getVisibility());
        assertEquals(0, favorites.getAdapter().getItemCount());
    }

    @Test
    public void searchMatchesTitlesIgnoringCaseAndPlaysFromTheResults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.loadList(activity, listUrl, false);
        activity.findViewById(R.id.navSearch).performClick();
        Dialog dialog = TestSupport.latestDialog();
        // Pressing search with an empty input must show the prompt and keep the dialog open.
        dialog.findViewById(R.id.searchButton).performClick();
        assertEquals("Escribe el nombre de un canal", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.searchInput)).setText("NOTICIAS");
        dialog.findViewById(R.id.searchButton).performClick();
        assertEquals("Resultados: NOTICIAS", text(activity, R.id.sectionTitle));
        // Clicking the second result must queue only the two results, starting at the clicked one.
        TestSupport.grid(activity, 2).getChildAt(1).performClick();
        assertEquals(2, PlaybackQueue.getChannels().size());
        assertEquals("Noticias Dos", PlaybackQueue.getChannels().get(PlaybackQueue.getStartIndex()).getTitle());
    }

    @Test
    public void aTickedListIsKeptAcrossRestartsAndLoadsOnClick() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // true ticks the save box, so the URL is stored in shared preferences that the second
        // screen reads.
        TestSupport.loadList(first, listUrl, true);
        first.finish();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        second.findViewById(R.id.navLists).performClick();
        View saved = TestSupport.grid(second, 1).getChildAt(0);
        // The saved card is named after the last path segment of the list URL.
        assertEquals("lista.m3u", ((TextView) saved.findViewById(R.id.channelName)).getText().toString());
        assertEquals("  Lista guardada", ((TextView) saved.findViewById(R.id.channelMeta)).getText().toString());

        // The latest dialog is taken before the click and passed to the helper, which answers with
        // the cancel button, the one labelled "Usar lista", so the list is used without analysis.
        Dialog before = TestSupport.latestDialog();
        saved.performClick();
        TestSupport.answerAnalysisQuestion(before, R.id.dialogCancel);
        assertEquals("Inicio", text(second, R.id.sectionTitle));
        // Home must end up showing all three channels of the reloaded list.
        TestSupport.grid(second, 3);
    }
}
