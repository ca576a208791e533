/*
 * Parses a small M3U text held in memory and checks how titles, categories, logos and URLs are
 * filled, including entries that never get a URL.
 */
package com.gartarix.app.data;

import static org.junit.Assert.assertEquals;

import com.gartarix.app.model.Channel;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

public class M3uParserTest {

    @Test
    public void readsAttributesTitlesAndDefaults() throws Exception {
        // Of the three URL lines, the first is padded with spaces, the second follows a comment
        // and a blank line after its #EXTINF, and the third has no #EXTINF of its own.
        String list = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://logo/a.png\" group-title=\"Noticias\",Canal A\n"
                + "  http://host/a.m3u8  \n"
                + "#EXTINF:-1 group-title=\"Descartado\",Sin URL\n"
                + "#EXTINF:-1 tvg-name=\"Por Nombre\",\n"
                + "# comentario\n"
                + "\n"
                + "http://host/b.ts\n"
                + "http://host/c.mp4\n";
        List<Channel> channels = M3uParser.parse(new BufferedReader(new StringReader(list)));

        // Three, not four: the Sin URL entry never reaches a URL, so it yields no channel.
        assertEquals(3, channels.size());
        Channel first = channels.get(0);
        assertEquals("Canal A", first.getTitle());
        assertEquals("Noticias", first.getCategory());
        assertEquals("http://logo/a.png", first.getLogo());
        // The spaces around the URL line are trimmed.
        assertEquals("http://host/a.m3u8", first.getUrl());
        // A later #EXTINF replaces one without URL; a trailing comma falls back to tvg-name.
        assertEquals("Por Nombre", channels.get(1).getTitle());
        // No group-title gives the default category, and the comment and blank line between this
        // #EXTINF and its URL did not drop it.
        assertEquals("Sin categoria", channels.get(1).getCategory());
        // A URL with no #EXTINF before it gets the defaults.
        assertEquals("Canal", channels.get(2).getTitle());
        assertEquals("", channels.get(2).getLogo());
    }
}
