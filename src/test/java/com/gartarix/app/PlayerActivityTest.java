/*
 * Drives the player screen under Robolectric against a local HTTP server whose streams are short
 * silent WAV files. The first test reaches the player as a user would, by loading a list on the
 * main screen and clicking a grid row, then checks channel stepping, favorites and the channel
 * guide. The second sets the playback queue directly to a stream the server does not serve yet,
 * then checks that the player keeps reconnecting until the file appears. Each test gets a fresh
 * server from setUp, stopped in tearDown, so served paths never carry over between tests.
 */
package com.gartarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartarix.app.model.Channel;
import com.gartarix.app.playback.PlaybackQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void clickedChannelPlaysAndStepsWithinItsCategory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loads the three-channel list (Noticias Uno, Deportes Uno, Noticias Dos) without saving
        // it, answering "Usar lista" at the analysis question.
        TestSupport.loadList(main, TestSupport.serveChannelList(server), false);
        // Waiting for three rows ensures the list is shown before the first row is clicked; the
        // title check below proves it is Noticias Uno.
        TestSupport.grid(main, 3).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        // The player is built from the intent the click started, so it receives whatever the click
        // put in it.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TextView title = player.findViewById(R.id.playerTitle);
        View loader = player.findViewById(R.id.playerLoader);
        assertEquals("Noticias Uno", title.getText().toString());
        // A hidden loader with no error text means the WAV was prepared.
        TestSupport.waitFor("the stream to be ready", () -> loader.getVisibility() == View.GONE);
        assertEquals(View.GONE, player.findViewById(R.id.errorText).getVisibility());

        // Deportes Uno sits between the two news channels in the list but is skipped, and the
        // second press wraps back to the first: stepping stays inside the category and cycles.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("Noticias Dos", title.getText().toString());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("Noticias Uno", title.getText().toString());

        player.findViewById(R.id.favoriteButton).performClick();
        Set<String> favorites = player.getSharedPreferences("tvar_prefs", Context.MODE_PRIVATE)
                .getStringSet("favorite_urls", null);
        // Favorites are kept by stream URL, and the set holds only the current channel's URL.
        assertEquals(Set.of(server.url("/live/news1.wav")), favorites);

        player.findViewById(R.id.channelGuideButton).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.channelDrawer).getVisibility());
        assertEquals("Noticias", ((TextView) player.findViewById(R.id.channelDrawerTitle)).getText().toString());
        RecyclerView guide = player.findViewById(R.id.channelDrawerRecycler);
        // Two rows: the guide lists only the Noticias channels, not the sports one.
        assertEquals(2, guide.getAdapter().getItemCount());
    }

    @Test
    public void aFailingStreamReconnectsUntilItPlays() {
        // Nothing is put under this path yet, so the server answers 404 and the first attempts
        // fail.
        String url = server.url("/live/tarde.wav");
        PlaybackQueue.setChannels(List.of(new Channel("Tarde", "Noticias", "", url)), 0);
        // No intent is given, so the channel the test expects comes from the queue set just above.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        TextView error = player.findViewById(R.id.errorText);
        TestSupport.waitFor("the reconnect message", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Reconectando canal...", error.getText().toString());

        // Serving the file now lets a later reconnect attempt succeed, which the hidden loader and
        // error text confirm.
        server.files.put("/live/tarde.wav", TestSupport.silentWav(1));
        View loader = player.findViewById(R.id.playerLoader);
        TestSupport.waitFor("the stream to be ready", () -> loader.getVisibility() == View.GONE);
        assertEquals(View.GONE, error.getVisibility());
    }
}
