/*
 * Immutable movie record that turns nulls into "" and trims every field except the id, with a
 * blank title becoming "Pelicula". Because of this, callers can use equals and isEmpty on any
 * getter without null checks.
 */
package com.gartarix.app.model;

public class Movie {
    private final String id;
    private final String title;
    private final String description;
    private final String duration;
    private final String poster;
    private final String streamUrl;

    public Movie(String id, String title, String description, String duration, String poster, String streamUrl) {
        // The id is not trimmed, so an id of " " counts as non-empty and becomes the adapter key
        // instead of the stream URL.
        this.id = id == null ? "" : id;
        this.title = title == null || title.trim().isEmpty() ? "Pelicula" : title.trim();
        this.description = description == null ? "" : description.trim();
        this.duration = duration == null ? "" : duration.trim();
        this.poster = poster == null ? "" : poster.trim();
        this.streamUrl = streamUrl == null ? "" : streamUrl.trim();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public String getPoster() {
        return poster;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
