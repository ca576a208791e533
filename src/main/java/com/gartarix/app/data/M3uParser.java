/*
 * Turns M3U playlist text into Channel objects. An #EXTINF line stores a pending title, group and
 * logo. The next line that is neither blank nor a comment becomes the stream URL of a new channel,
 * and the pending values then reset to their defaults.
 */
package com.gartarix.app.data;

import com.gartarix.app.model.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser {
    private M3uParser() {
    }

    public static List<Channel> parse(BufferedReader reader) throws IOException {
        List<Channel> channels = new ArrayList<>();
        String title = "Canal";
        String category = "Sin categoria";
        String logo = "";

        String line;
        // Other # lines are skipped; a second #EXTINF before a URL replaces the first, and a URL
        // with no #EXTINF gets the defaults.
        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#EXTINF")) {
                title = extractTitle(trimmed);
                category = extractAttribute(trimmed, "group-title");
                logo = extractAttribute(trimmed, "tvg-logo");
                if (category.isEmpty()) {
                    category = "Sin categoria";
                }
            } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                channels.add(new Channel(title, category, logo, trimmed));
                title = "Canal";
                category = "Sin categoria";
                logo = "";
            }
        }
        return channels;
    }

    private static String extractTitle(String line) {
        // Text after the last comma is the title, so group-title="News",BBC One yields "BBC One";
        // a title that itself contains commas keeps only its last part.
        int comma = line.lastIndexOf(',');
        if (comma >= 0 && comma < line.length() - 1) {
            return line.substring(comma + 1).trim();
        }
        String name = extractAttribute(line, "tvg-name");
        return name.isEmpty() ? "Canal" : name;
    }

    private static String extractAttribute(String line, String attribute) {
        // Only the first quoted value is returned, trimmed; a missing attribute yields "".
        Pattern pattern = Pattern.compile(attribute + "=\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return "";
    }
}
