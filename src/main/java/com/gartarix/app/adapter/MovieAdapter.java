/*
 * Shows Movie posters in a RecyclerView with stable ids. A movie's key is its id, or its stream
 * URL when the id is empty. That key drives both DiffUtil identity and getItemId, so diffing and
 * id-based animations agree on which row is which. Each bind sets the title and duration, loads
 * the poster through Glide and sends clicks to the Listener.
 */
package com.gartarix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.signature.ObjectKey;
import com.gartarix.app.R;
import com.gartarix.app.model.Movie;

public class MovieAdapter extends ListAdapter<Movie, MovieAdapter.MovieViewHolder> {
    private static final DiffUtil.ItemCallback<Movie> DIFF_CALLBACK = new DiffUtil.ItemCallback<Movie>() {
        @Override
        public boolean areItemsTheSame(@NonNull Movie oldItem, @NonNull Movie newItem) {
            String oldKey = oldItem.getId().isEmpty() ? oldItem.getStreamUrl() : oldItem.getId();
            String newKey = newItem.getId().isEmpty() ? newItem.getStreamUrl() : newItem.getId();
            return oldKey.equals(newKey);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Movie oldItem, @NonNull Movie newItem) {
            // The id is left out because it already decides identity; the stream URL is still
            // compared, since it only sets identity when the id is empty.
            return oldItem.getTitle().equals(newItem.getTitle())
                    && oldItem.getDescription().equals(newItem.getDescription())
                    && oldItem.getDuration().equals(newItem.getDuration())
                    && oldItem.getPoster().equals(newItem.getPoster())
                    && oldItem.getStreamUrl().equals(newItem.getStreamUrl());
        }
    };

    private final Listener listener;

    public MovieAdapter(Listener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        Movie movie = getItem(position);
        String key = movie.getId().isEmpty() ? movie.getStreamUrl() : movie.getId();
        // The 32-bit String hash is widened to long, so the same key always yields the same id
        // across binds and list submissions.
        return key.hashCode();
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_poster, parent, false);
        applyFocusZoom(view);
        return new MovieViewHolder(view);
    }

    private static void applyFocusZoom(View view) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // bringToFront makes the scaled card draw over its siblings in the parent; the
                // scale goes to 106% in 140 ms and back to 100% in 120 ms.
                v.bringToFront();
                v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(140).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        holder.bind(getItem(position), listener);
    }

    public interface Listener {
        void onMovieClick(Movie movie);
    }

    static class MovieViewHolder extends RecyclerView.ViewHolder {
        private final ImageView poster;
        private final TextView title;
        private final TextView duration;

        MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.moviePoster);
            title = itemView.findViewById(R.id.movieTitle);
            duration = itemView.findViewById(R.id.movieDuration);
        }

        void bind(Movie movie, Listener listener) {
            title.setText(movie.getTitle());
            duration.setText(movie.getDuration());
            // An empty duration hides the label with GONE, so it takes no space in the layout.
            duration.setVisibility(movie.getDuration().isEmpty() ? View.GONE : View.VISIBLE);
            Glide.with(itemView)
                    .load(buildPosterModel(movie.getPoster()))
                    .signature(new ObjectKey(movie.getPoster()))
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .centerCrop()
                    .into(poster);
            itemView.setOnClickListener(v -> listener.onMovieClick(movie));
        }

        // Remote posters are requested with explicit browser-like headers
        private Object buildPosterModel(String poster) {
            // A null poster becomes an empty string, and any value without an http or https
            // prefix, including the empty string, is handed to Glide as a plain string.
            String cleanPoster = poster == null ? "" : poster.trim();
            if (!cleanPoster.startsWith("http://") && !cleanPoster.startsWith("https://")) {
                return cleanPoster;
            }

            return new GlideUrl(cleanPoster, new LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0 (Android TV; TVAR)")
                    .addHeader("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
                    .build());
        }
    }
}
