/*
 * Holds at most one movie in a static field, so a movie set at one point can be read back later
 * until clear() resets it to null.
 */
package com.gartarix.app.playback;

import com.gartarix.app.model.Movie;

public final class MoviePlaybackQueue {
    private static Movie currentMovie;

    private MoviePlaybackQueue() {
    }

    public static void setMovie(Movie movie) {
        currentMovie = movie;
    }

    public static Movie getMovie() {
        return currentMovie;
    }

    public static void clear() {
        currentMovie = null;
    }
}
