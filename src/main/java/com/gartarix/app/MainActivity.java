/*
 * Loads an M3U playlist over HTTP, splits its entries into channels and movies by the file
 * extension of each URL, and shows them in a five-column grid whose content depends on the active
 * section: home with category chips, saved lists, favourites or title search. Every channel view
 * goes through showChannels, which also fills shownChannels, so a click hands exactly the visible
 * list and the clicked position to PlaybackQueue before the player opens. After a load the user
 * may probe every channel on a four-thread pool, after which only channels that answered with a
 * status below 400 are kept. Favourite and saved list URLs live in shared preferences, and
 * favourites are reread on every resume.
 */
package com.gartarix.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartarix.app.adapter.ChannelAdapter;
import com.gartarix.app.adapter.MovieAdapter;
import com.gartarix.app.data.M3uParser;
import com.gartarix.app.model.Channel;
import com.gartarix.app.model.Movie;
import com.gartarix.app.playback.MoviePlaybackQueue;
import com.gartarix.app.playback.PlaybackQueue;
import com.gartarix.app.ui.TvarConfirmDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Main screen: a sidebar with the sections, the channels of the loaded M3U list by category, its
 * movies, favourites, search results and the saved lists.
 */
public class MainActivity extends AppCompatActivity implements ChannelAdapter.Listener, MovieAdapter.Listener {
    /**
     * Shared with PlayerActivity, which stores the favourites under the same key.
     */
    private static final String PREFS = "tvar_prefs";
    /**
     * A string set of stream URLs; a channel counts as a favourite when its URL is in the set, so
     * channels sharing a URL share the mark.
     */
    private static final String KEY_FAVORITES = "favorite_urls";
    /**
     * All saved list URLs in one string, separated by newlines; read by getSavedLists and appended
     * to by saveList.
     */
    private static final String KEY_SAVED_LISTS = "saved_lists";
    /**
     * Label of the chip that matches every channel; chips are compared by their text, so a
     * playlist category with this same name merges into this chip.
     */
    private static final String ALL_CATEGORIES = "Todos";
    /**
     * Chip label that switches the grid to the movie adapter instead of filtering channels.
     */
    private static final String MOVIES_CATEGORY = "Peliculas";
    /**
     * Category given to the pseudo-channels that stand for saved lists in the Lists section.
     */
    private static final String SAVED_LIST_CATEGORY = "Lista IPTV";
    private static final int GRID_COLUMNS = 5;
    /**
     * Sets both the pool size and each probe's connect and read timeouts; a probe that runs into
     * both timeouts ties up one of the four threads for about ten seconds.
     */
    private static final int ANALYSIS_THREADS = 4;
    private static final int ANALYSIS_TIMEOUT_MS = 5000;

    /**
     * Decides what a channel click does (load a list or play), whether the chip row is visible,
     * and whether onResume rebuilds the grid.
     */
    private enum Section { HOME, LISTS, FAVORITES, SEARCH }

    /**
     * One thread, so list loads run one after another in the order they were requested.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Analysis workers post progress and the final result through this handler, so views are
     * touched only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest analysis pool, held so onDestroy can stop its probes.
     */
    private ExecutorService analysisExecutor;
    private SharedPreferences prefs;

    private TextView sectionTitle;
    private View sectionActionRow;
    private View categoryScroll;
    private LinearLayout categoryRow;
    private RecyclerView channelRecycler;
    private TextView emptyMessage;
    private View mainLoader;
    private ChannelAdapter channelAdapter;
    private MovieAdapter movieAdapter;

    /**
     * The channels of the last loaded list; channel analysis later replaces its contents with only
     * the working ones.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Entries whose URL path ends in .mp4 or .mkv, shown only under the movies chip.
     */
    private final List<Movie> movies = new ArrayList<>();
    /**
     * The channels on screen, in order; a click plays from this list.
     */
    private final List<Channel> shownChannels = new ArrayList<>();
    /**
     * Copy of the stored favourites, refreshed in onResume and read by isFavorite for every bound
     * card.
     */
    private final Set<String> favoriteUrls = new LinkedHashSet<>();
    private Section section = Section.HOME;
    /**
     * Kept across rebuilds of home so returning there reselects the same chip while it still
     * exists.
     */
    private String selectedCategory = ALL_CATEGORIES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        sectionTitle = findViewById(R.id.sectionTitle);
        sectionActionRow = findViewById(R.id.sectionActionRow);
        categoryScroll = findViewById(R.id.categoryScroll);
        categoryRow = findViewById(R.id.categoryRow);
        channelRecycler = findViewById(R.id.channelRecycler);
        emptyMessage = findViewById(R.id.emptyMessage);
        mainLoader = findViewById(R.id.mainLoader);

        // Both adapters live as long as the activity; the grid switches between them depending on
        // whether the movies chip is selected.
        channelAdapter = new ChannelAdapter(this);
        movieAdapter = new MovieAdapter(this);
        channelRecycler.setLayoutManager(new GridLayoutManager(this, GRID_COLUMNS));
        channelRecycler.setAdapter(channelAdapter);

        findViewById(R.id.navHome).setOnClickListener(v -> showHome());
        findViewById(R.id.navLists).setOnClickListener(v -> showLists());
        findViewById(R.id.navFavorites).setOnClickListener(v -> showFavorites());
        findViewById(R.id.navSearch).setOnClickListener(v -> showSearchDialog());
        findViewById(R.id.actionButton).setOnClickListener(v -> showLoadListDialog());

        // With nothing loaded yet, this shows the prompt to load a list from the Lists section.
        showHome();
        findViewById(R.id.navHome).requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player may have changed the favourites while this screen was in the background.
        favoriteUrls.clear();
        favoriteUrls.addAll(prefs.getStringSet(KEY_FAVORITES, new LinkedHashSet<>()));
        channelAdapter.refreshFavorites();
        // The favourites grid is built from favoriteUrls, so it must be rebuilt when that set
        // changes.
        if (section == Section.FAVORITES) showFavorites();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running list load; a load that still finishes posts onListLoaded, which
        // returns early once the activity is finishing.
        ioExecutor.shutdownNow();
        if (analysisExecutor != null) analysisExecutor.shutdownNow();
        super.onDestroy();
    }

    private void showHome() {
        section = Section.HOME;
        showSectionHeader("Inicio", false);
        // Cleared before the empty check so an empty state never shows chips from an earlier list.
        categoryRow.removeAllViews();
        if (channels.isEmpty() && movies.isEmpty()) {
            showChannels(new ArrayList<>(), "Carga una lista M3U desde Listas");
            return;
        }
        Set<String> categories = new LinkedHashSet<>();
        categories.add(ALL_CATEGORIES);
        for (Channel channel : channels) categories.add(channel.getCategory());
        if (!movies.isEmpty()) categories.add(MOVIES_CATEGORY);
        // 16 dp converted to pixels; at density 2.0 this gives 32 px side padding and a 16 px gap
        // between chips.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        for (String category : categories) {
            Button chip = new Button(this);
            chip.setText(category);
            chip.setAllCaps(false);
            chip.setPadding(padding, 0, padding, 0);
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.button_text_tint));
            chip.setOnClickListener(v -> showCategory(category));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = padding / 2;
            categoryRow.addView(chip, params);
        }
        // Falls back to the all chip when the previous category is missing from the new list.
        showCategory(categories.contains(selectedCategory) ? selectedCategory : ALL_CATEGORIES);
    }

    /**
     * Selection is marked by comparing each chip's text with the category, which works because
     * chip labels come from a set and are unique.
     */
    private void showCategory(String category) {
        selectedCategory = category;
        for (int i = 0; i < categoryRow.getChildCount(); i++) {
            Button chip = (Button) categoryRow.getChildAt(i);
            boolean active = category.equals(chip.getText().toString());
            chip.setSelected(active);
            chip.setBackgroundResource(active ? R.drawable.bg_category_chip_active : R.drawable.bg_category_chip);
        }
        // This branch bypasses showChannels, so shownChannels keeps its previous content; movie
        // clicks go through onMovieClick and do not read it.
        if (MOVIES_CATEGORY.equals(category)) {
            channelRecycler.setAdapter(movieAdapter);
            movieAdapter.submitList(new ArrayList<>(movies));
            emptyMessage.setVisibility(View.GONE);
            return;
        }
        List<Channel> list = new ArrayList<>();
        for (Channel channel : channels) {
            if (ALL_CATEGORIES.equals(category) || category.equals(channel.getCategory())) list.add(channel);
        }
        showChannels(list, "No hay canales en esta categoria");
    }

    /**
     * Each saved URL becomes a pseudo-channel whose stream URL is the list URL, so onChannelClick
     * can load it. The name is the last path segment, so a URL ending in /tv/lista.m3u shows as
     * lista.m3u; a URL with no path segment shows in full.
     */
    private void showLists() {
        section = Section.LISTS;
        showSectionHeader("Listas", true);
        List<Channel> lists = new ArrayList<>();
        for (String url : getSavedLists()) {
            String name = Uri.parse(url).getLastPathSegment();
            lists.add(new Channel(name == null ? url : name, SAVED_LIST_CATEGORY, "", url));
        }
        showChannels(lists, "No hay listas guardadas");
    }

    /**
     * Only channels of the currently loaded list are checked, so stored favourite URLs that belong
     * to other lists do not appear.
     */
    private void showFavorites() {
        section = Section.FAVORITES;
        showSectionHeader("Favoritos", false);
        List<Channel> list = new ArrayList<>();
        for (Channel channel : channels) {
            if (isFavorite(channel)) list.add(channel);
        }
        showChannels(list, "No tienes canales favoritos");
    }

    /**
     * Case-insensitive substring match on titles using the root locale, so "NOTICIAS" matches
     * "Noticias Dos". Movies are not searched.
     */
    private void showSearchResults(String query) {
        section = Section.SEARCH;
        showSectionHeader("Resultados: " + query, false);
        String needle = query.toLowerCase(Locale.ROOT);
        List<Channel> list = new ArrayList<>();
        for (Channel channel : channels) {
            if (channel.getTitle().toLowerCase(Locale.ROOT).contains(needle)) list.add(channel);
        }
        showChannels(list, "Sin resultados para \"" + query + "\"");
    }

    private void showSectionHeader(String title, boolean showAction) {
        sectionTitle.setText(title);
        sectionActionRow.setVisibility(showAction ? View.VISIBLE : View.GONE);
        // The chip row belongs only to home; section must already be set when this runs, as every
        // caller does.
        categoryScroll.setVisibility(section == Section.HOME ? View.VISIBLE : View.GONE);
    }

    private void showChannels(List<Channel> list, String emptyText) {
        shownChannels.clear();
        shownChannels.addAll(list);
        // The movies chip may have left the movie adapter attached.
        if (channelRecycler.getAdapter() != channelAdapter) channelRecycler.setAdapter(channelAdapter);
        // Replaced rather than diffed: the adapter numbers rows at bind time, and a moved row would
        // keep its old number.
        channelAdapter.submitList(null);
        channelAdapter.submitList(new ArrayList<>(list));
        emptyMessage.setText(emptyText);
        emptyMessage.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isFavorite(Channel channel) {
        return favoriteUrls.contains(channel.getUrl());
    }

    @Override
    public void onChannelClick(Channel channel) {
        if (section == Section.LISTS) {
            loadList(channel.getUrl(), false);
            return;
        }
        PlaybackQueue.setChannels(shownChannels, shownChannels.indexOf(channel));
        startActivity(new Intent(this, PlayerActivity.class));
    }

    @Override
    public void onMovieClick(Movie movie) {
        MoviePlaybackQueue.setMovie(movie);
        startActivity(new Intent(this, MoviePlayerActivity.class));
    }

    private void showLoadListDialog() {
        Dialog dialog = TvarConfirmDialog.create(this, R.layout.dialog_load_list);
        // The box is read when the load button is pressed, not now, so its final state decides
        // whether the URL is saved.
        CheckBox saveCheck = dialog.findViewById(R.id.saveListCheck);
        showInputDialog(dialog, R.id.listUrlInput, R.id.loadButton, R.id.loadCancelButton,
                "Escribe la URL de la lista", url -> loadList(url, saveCheck.isChecked()));
    }

    private void showSearchDialog() {
        showInputDialog(TvarConfirmDialog.create(this, R.layout.dialog_search), R.id.searchInput, R.id.searchButton,
                R.id.searchCancelButton, "Escribe el nombre de un canal", this::showSearchResults);
    }

    /**
     * An empty input shows the message and keeps the dialog open; otherwise the dialog closes and
     * the trimmed text is handed on.
     */
    private void showInputDialog(Dialog dialog, int inputId, int okId, int cancelId, String emptyText,
                                 Consumer<String> onInput) {
        EditText input = dialog.findViewById(inputId);
        dialog.findViewById(cancelId).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(okId).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, emptyText, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            onInput.accept(text);
        });
        dialog.show();
        // Requested after show so the focus lands in the visible window.
        input.requestFocus();
    }

    private void loadList(String listUrl, boolean save) {
        ((TextView) mainLoader.findViewById(R.id.tvarLoaderText)).setText("Cargando lista...");
        mainLoader.setVisibility(View.VISIBLE);
        ioExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(listUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "TVAR Android TV");
                // Any status of 400 or above is turned into an exception so it takes the same
                // failure path as a network error.
                if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
                List<Channel> entries;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    entries = M3uParser.parse(reader);
                }
                // Views may be touched only on the main thread, so the result is posted there.
                runOnUiThread(() -> onListLoaded(listUrl, entries, save));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    mainLoader.setVisibility(View.GONE);
                    Toast.makeText(this, "No se pudo cargar la lista", Toast.LENGTH_LONG).show();
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void onListLoaded(String listUrl, List<Channel> entries, boolean save) {
        // The result may arrive after the screen was closed.
        if (isFinishing()) return;
        mainLoader.setVisibility(View.GONE);
        // An empty result keeps the previous list on screen and is not saved.
        if (entries.isEmpty()) {
            Toast.makeText(this, "La lista no tiene canales", Toast.LENGTH_LONG).show();
            return;
        }
        // Saving happens only here, after a non-empty parse, so a URL that fails or yields nothing
        // is never stored.
        if (save) saveList(listUrl);
        channels.clear();
        movies.clear();
        for (Channel entry : entries) {
            if (isMovieUrl(entry.getUrl())) {
                // Movies take only title, logo and URL from the playlist entry; the other fields
                // stay empty.
                movies.add(new Movie("", entry.getTitle(), "", "", entry.getLogo(), entry.getUrl()));
            } else {
                channels.add(entry);
            }
        }
        selectedCategory = ALL_CATEGORIES;
        // With only movies there is nothing to probe, so home is shown without asking.
        if (channels.isEmpty()) {
            showHome();
            return;
        }
        // Until the user answers, the grid still shows the previous section although channels
        // already holds the new list. Either answer ends on home; with false, the "Usar lista"
        // button gets the focus.
        TvarConfirmDialog.show(this,
                "Analizar canales",
                "La lista tiene " + channels.size() + " canales. Quieres comprobar cuales funcionan?",
                "Usar lista",
                "Analizar",
                this::showHome,
                this::beginChannelAnalysis,
                false);
    }

    private static boolean isMovieUrl(String url) {
        String path = Uri.parse(url).getPath();
        String value = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return value.endsWith(".mp4") || value.endsWith(".mkv");
    }

    private List<String> getSavedLists() {
        String stored = prefs.getString(KEY_SAVED_LISTS, "");
        List<String> lists = new ArrayList<>();
        // Guarded because splitting an empty string would yield one empty entry.
        if (!stored.isEmpty()) lists.addAll(Arrays.asList(stored.split("\n")));
        return lists;
    }

    private void saveList(String listUrl) {
        List<String> lists = getSavedLists();
        // Duplicates are detected by exact string match.
        if (lists.contains(listUrl)) return;
        lists.add(listUrl);
        // apply writes in the background; the new value is visible to getSavedLists at once.
        prefs.edit().putString(KEY_SAVED_LISTS, String.join("\n", lists)).apply();
    }

    /**
     * The channel list is copied so each worker writes only its own slot of working at the same
     * index. The running flag is shared by the workers, the cancel button and
     * finishChannelAnalysis, and once cleared it turns off progress updates and the final
     * filtering; counter counts finished probes.
     */
    private void beginChannelAnalysis() {
        List<Channel> toCheck = new ArrayList<>(channels);
        int total = toCheck.size();
        boolean[] working = new boolean[total];
        AtomicBoolean running = new AtomicBoolean(true);
        AtomicInteger counter = new AtomicInteger();

        Dialog dialog = TvarConfirmDialog.create(this, R.layout.dialog_analysis_progress);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.analysisTitle)).setText("Analizando canales");
        TextView statusText = dialog.findViewById(R.id.analysisStatus);
        TextView detailText = dialog.findViewById(R.id.analysisPercent);
        ProgressBar progressBar = dialog.findViewById(R.id.analysisProgress);
        showAnalysisProgress(running, progressBar, 0, statusText, detailText, counter, total);

        ExecutorService pool = Executors.newFixedThreadPool(ANALYSIS_THREADS);
        analysisExecutor = pool;
        // Cancelling clears running so queued probes return without work and late progress posts
        // are ignored, interrupts the running probes, and shows home with the unfiltered channel
        // list.
        dialog.findViewById(R.id.analysisCancel).setOnClickListener(v -> {
            running.set(false);
            pool.shutdownNow();
            dialog.dismiss();
            showHome();
        });
        dialog.show();

        for (int i = 0; i < total; i++) {
            int index = i;
            pool.execute(() -> {
                if (!running.get()) return;
                working[index] = isChannelWorking(toCheck.get(index).getUrl());
                int done = counter.incrementAndGet();
                // Integer percent: 3 of 8 done gives 300 / 8 = 37.
                mainHandler.post(new BeginChannelAnalysisRunnable(running, progressBar, done * 100 / total,
                        statusText, detailText, counter, total));
                // Only the task that brings the count to total posts the finish, and it is queued
                // after that task's own progress post on the same handler.
                if (done == total) mainHandler.post(() -> finishChannelAnalysis(running, dialog, toCheck, working));
            });
        }
        // Accepts no new tasks but lets the queued probes run; the threads end once the queue is
        // empty.
        pool.shutdown();
    }

    /**
     * Does nothing once running is cleared, so posts that arrive after cancel or finish leave the
     * dismissed dialog alone. The status reads counter at run time, so it can be ahead of the
     * percent computed when the post was made.
     */
    static void showAnalysisProgress(AtomicBoolean running, ProgressBar progressBar, int progress,
                                     TextView statusText, TextView detailText, AtomicInteger counter,
                                     int total) {
        if (!running.get()) return;
        progressBar.setProgress(progress);
        statusText.setText("Analizados " + counter.get() + " de " + total + " canales");
        detailText.setText(progress + "%");
    }

    private static boolean isChannelWorking(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(ANALYSIS_TIMEOUT_MS);
            connection.setReadTimeout(ANALYSIS_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "TVAR Android TV");
            int code = connection.getResponseCode();
            // getResponseCode returns -1 for a response that is not valid HTTP, which counts as
            // not working, as does any status of 400 or above.
            return code > 0 && code < 400;
        } catch (Exception e) {
            // Timeouts, unreachable hosts, malformed URLs and interruption by a cancel all count
            // as not working.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void finishChannelAnalysis(AtomicBoolean running, Dialog dialog, List<Channel> checked, boolean[] working) {
        // A cancel that arrived first already closed the dialog and kept the whole list.
        if (!running.getAndSet(false) || isFinishing()) return;
        dialog.dismiss();
        channels.clear();
        // Keeps the working channels in their original order.
        for (int i = 0; i < checked.size(); i++) {
            if (working[i]) channels.add(checked.get(i));
        }
        Toast.makeText(this, channels.size() + " de " + checked.size() + " canales funcionan", Toast.LENGTH_LONG).show();
        // If none work, channels ends empty and home shows the load prompt unless the list also
        // had movies.
        showHome();
    }
}
