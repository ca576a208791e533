/*
 * Keeps a static copy of the channels to play and a start index, guarded by the class lock so
 * setChannels and the getters see a consistent pair.
 */
package com.gartarix.app.playback;

import com.gartarix.app.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaybackQueue {
    private static final List<Channel> CHANNELS = new ArrayList<>();
    private static int startIndex = 0;

    private PlaybackQueue() {
    }

    public static synchronized void setChannels(List<Channel> channels, int index) {
        CHANNELS.clear();
        if (channels != null) {
            CHANNELS.addAll(channels);
        }
        startIndex = clamp(index, CHANNELS.size());
    }

    public static synchronized List<Channel> getChannels() {
        // Returns a read-only snapshot, so later setChannels calls do not change a list a caller
        // already holds.
        return Collections.unmodifiableList(new ArrayList<>(CHANNELS));
    }

    public static synchronized int getStartIndex() {
        return clamp(startIndex, CHANNELS.size());
    }

    /**
     * Pins the index into range: with size 3, index 7 gives 2 and index -1 gives 0, and an empty
     * list always gives 0.
     */
    private static int clamp(int index, int size) {
        if (size <= 0) {
            return 0;
        }
        if (index < 0) {
            return 0;
        }
        if (index >= size) {
            return size - 1;
        }
        return index;
    }
}
