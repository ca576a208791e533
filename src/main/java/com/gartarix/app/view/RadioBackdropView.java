/*
 * Shows a picture loaded from a URL through Glide, scaled to fit entirely inside the view, and is
 * toggled by show and hide, where hide also removes it from layout.
 */
package com.gartarix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Full-screen channel logo shown behind the player while a stream has no video frame, e.g. radio.
 */
public class RadioBackdropView extends AppCompatImageView {

    public RadioBackdropView(Context context) {
        this(context, null);
    }

    public RadioBackdropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * A null URL becomes an empty string and other URLs are trimmed, so whitespace around a
     * playlist logo URL does not reach Glide.
     */
    public void setArtworkUrl(String url) {
        Glide.with(this)
                .load(url == null ? "" : url.trim())
                .fitCenter()
                .into(this);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
