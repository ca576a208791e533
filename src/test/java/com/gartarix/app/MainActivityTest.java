/*
 * Tests the main screen's list loading and home filtering under Robolectric against a local HTTP
 * server from TestSupport. Each test gets a fresh server and activity, and the server is closed
 * afterwards; results of background work are awaited through TestSupport.waitFor, while toasts are
 * read from Robolectric's shadow.
 */
package com.gartarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestSupport.Server server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loadDialogRejectsEmptyUrlAndReportsFailedOrEmptyLists() {
        activity.findViewById(R.id.navLists).performClick();
        assertEquals("Listas", ((TextView) activity.findViewById(R.id.sectionTitle)).getText().toString());
        // The load button lives in the action row, which only the Lists section shows.
        assertEquals("Cargar lista M3U", ((Button) activity.findViewById(R.id.actionButton)).getText().toString());

        // A single space trims to empty, so the dialog stays open and the prompt toast appears.
        TestSupport.submitList(activity, " ", false);
        assertEquals("Escribe la URL de la lista", toast());
        assertTrue(TestSupport.latestDialog().isShowing());

        // The server holds no file at this path, so the load fails.
        TestSupport.submitList(activity, server.url("/no-existe.m3u"), false);
        View loader = activity.findViewById(R.id.mainLoader);
        // loadList shows the loader before handing the fetch to its background thread, so it is
        // visible right away.
        assertEquals(View.VISIBLE, loader.getVisibility());
        TestSupport.waitFor("the failure message", () -> "No se pudo cargar la lista".equals(toast()));
        assertEquals(View.GONE, loader.getVisibility());

        // A header with no entries is expected to parse to nothing, which gives the no-channels
        // toast instead of the failure toast.
        server.files.put("/vacia.m3u", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        TestSupport.submitList(activity, server.url("/vacia.m3u"), false);
        TestSupport.waitFor("the empty-list message", () -> "La lista no tiene canales".equals(toast()));
    }

    @Test
    public void homeShowsCategoryChipsAndFiltersTheGrid() {
        TestSupport.loadList(activity, TestSupport.serveChannelList(server), false);
        RecyclerView recycler = activity.findViewById(R.id.channelRecycler);
        LinearLayout chips = activity.findViewById(R.id.categoryRow);

        assertEquals("Inicio", ((TextView) activity.findViewById(R.id.sectionTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyMessage).getVisibility());
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        // The served list is expected to hold three channels in two categories, Noticias first,
        // and no movie URLs, since no movies chip appears.
        assertEquals(3, chips.getChildCount());
        assertEquals("Todos", ((Button) chips.getChildAt(0)).getText().toString());
        assertEquals("Noticias", ((Button) chips.getChildAt(1)).getText().toString());
        assertEquals("Deportes", ((Button) chips.getChildAt(2)).getText().toString());
        assertTrue(chips.getChildAt(0).isSelected());
        // The adapter count is awaited rather than read at once.
        TestSupport.waitFor("all channels", () -> recycler.getAdapter().getItemCount() == 3);

        // Clicking the Noticias chip must move the selection to it.
        chips.getChildAt(1).performClick();
        assertTrue(chips.getChildAt(1).isSelected());
        assertTrue(!chips.getChildAt(0).isSelected());
        TestSupport.waitFor("the news channels", () -> recycler.getAdapter().getItemCount() == 2);
        TestSupport.grid(activity, 2);
        TextView meta = recycler.getChildAt(1).findViewById(R.id.channelMeta);
        // The number shown is the card's position in the filtered grid, so the second news channel
        // reads 002 here.
        assertEquals("  002  Noticias Dos", meta.getText().toString());
    }
}
