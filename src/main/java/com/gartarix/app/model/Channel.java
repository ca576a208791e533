/*
 * Immutable channel record that replaces a null or empty title or category with a default, and a
 * null logo or URL with "". No getter returns null, which the adapter's equals and trim calls rely
 * on.
 */
package com.gartarix.app.model;

import java.util.Objects;

public class Channel {
    private final String title;
    private final String category;
    private final String logo;
    private final String url;

    public Channel(String title, String category, String logo, String url) {
        this.title = title == null || title.isEmpty() ? "Canal" : title;
        this.category = category == null || category.isEmpty() ? "Sin categoria" : category;
        this.logo = logo == null ? "" : logo;
        this.url = url == null ? "" : url;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getLogo() {
        return logo;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Channels share a stream when their URLs are equal; a null argument gives false.
     */
    public boolean sameStream(Channel other) {
        return other != null && Objects.equals(url, other.url);
    }
}
