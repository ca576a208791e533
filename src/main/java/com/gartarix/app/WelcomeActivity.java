/*
 * Shows a loader while one background thread fetches a JSON config naming a background image. The
 * image URL and a cache signature are stored in shared preferences, and Glide loads the image on
 * the UI thread before the content is revealed. If the fetch or parse throws, the stored URL is
 * used instead, or the content is shown with the default background when nothing was stored. Every
 * success and failure path ends in showWelcomeContent, which contentShown limits to one run. The
 * enter button fades the content out and then opens MainActivity.
 */
package com.gartarix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fullscreen welcome screen with a remotely configured background image, a cached fallback
 * and an exit animation before opening the main screen.
 */
public class WelcomeActivity extends AppCompatActivity {
    private static final String WELCOME_CONFIG_URL = "https://welcome-config.example/wp-json/app-m3u/v1/welcome";
    private static final String PREFS = "tvar_welcome_prefs";
    private static final String KEY_WELCOME_IMAGE_URL = "welcome_image_url";
    private static final String KEY_WELCOME_IMAGE_SIGNATURE = "welcome_image_signature";

    /**
     * A single thread runs fetches one at a time, and onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private ImageView welcomeBackground;
    private View welcomeContent;
    private View welcomeLoader;
    private Button enterButton;
    private SharedPreferences prefs;
    /**
     * Set on the first reveal and touched only on the UI thread, so later reveal calls do nothing.
     */
    private boolean contentShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        welcomeBackground = findViewById(R.id.welcomeBackground);
        welcomeContent = findViewById(R.id.welcomeContent);
        welcomeLoader = findViewById(R.id.welcomeLoader);
        enterButton = findViewById(R.id.enterButton);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        TextView loaderText = welcomeLoader.findViewById(R.id.tvarLoaderText);
        loaderText.setText("Cargando...");

        enterButton.setOnClickListener(v -> openMainWithExitAnimation());
        loadRemoteWelcomeBackground();
    }

    private void loadRemoteWelcomeBackground() {
        final String welcomeUrl = WELCOME_CONFIG_URL.trim();
        // An empty config URL skips the network and reveals the content over the default
        // background.
        if (welcomeUrl.isEmpty()) {
            showWelcomeContent();
            return;
        }

        ioExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Timestamp query parameter bypasses intermediate caches
                String finalUrl = welcomeUrl + (welcomeUrl.contains("?") ? "&" : "?") + "_ts=" + System.currentTimeMillis();
                URL url = new URL(finalUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Pragma", "no-cache");

                StringBuilder body = new StringBuilder();
                // readLine drops line breaks. JSON tolerates this because raw newlines can only be
                // whitespace between tokens.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }

                JSONObject json = new JSONObject(body.toString());
                String imageUrl = json.optString("background_image", "").trim();
                String updatedAt = json.optString("updated_at", "").trim();
                // Missing fields become "" or 0 rather than throwing, so only a malformed body or
                // a network error reaches the fallback.
                int attachmentId = json.optInt("attachment_id", 0);

                // A valid response without an image shows the default background and leaves the
                // stored values unchanged.
                if (imageUrl.isEmpty()) {
                    runOnUiThread(this::showWelcomeContent);
                    return;
                }

                String signature = buildWelcomeImageSignature(imageUrl, updatedAt, attachmentId);
                // This signature is stored so the fallback path can reuse the same Glide cache key
                // later.
                prefs.edit()
                        .putString(KEY_WELCOME_IMAGE_URL, imageUrl)
                        .putString(KEY_WELCOME_IMAGE_SIGNATURE, signature)
                        .apply();
                runOnUiThread(() -> loadWelcomeImage(imageUrl, signature));
            } catch (Exception ignored) {
                // Fall back to the last successfully fetched image
                String cachedUrl = prefs.getString(KEY_WELCOME_IMAGE_URL, "");
                // If only the URL was stored, the URL itself serves as the signature.
                String cachedSignature = prefs.getString(KEY_WELCOME_IMAGE_SIGNATURE, cachedUrl);
                if (!cachedUrl.isEmpty()) runOnUiThread(() -> loadWelcomeImage(cachedUrl, cachedSignature));
                else runOnUiThread(this::showWelcomeContent);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private String buildWelcomeImageSignature(String imageUrl, String updatedAt, int attachmentId) {
        // With attachmentId 42 and updatedAt "v3", the key is "42_v3_U" and stays stable, so Glide
        // can reuse its cache. With updatedAt empty, it becomes "42_<millis>_U", which changes on
        // every fetch and forces a fresh download.
        String safeUpdatedAt = updatedAt.isEmpty() ? String.valueOf(System.currentTimeMillis()) : updatedAt;
        return attachmentId + "_" + safeUpdatedAt + "_" + imageUrl;
    }

    private void loadWelcomeImage(String imageUrl, String signature) {
        // The callback is posted from the background thread and may arrive after the activity
        // started finishing or was destroyed by a recreation.
        if (isFinishing() || isDestroyed()) return;
        // A null or empty signature falls back to the URL as the cache key.
        String finalSignature = signature == null || signature.isEmpty() ? imageUrl : signature;
        Glide.with(this)
                .load(imageUrl)
                .signature(new ObjectKey(finalSignature))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        welcomeBackground.setImageDrawable(resource);
                        showWelcomeContent();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (errorDrawable != null) welcomeBackground.setImageDrawable(errorDrawable);
                        // The content is revealed even on failure, so the user is not left stuck
                        // on the loader.
                        showWelcomeContent();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Glide calls this when it releases the resource. A non-null placeholder
                        // replaces the released drawable.
                        if (placeholder != null) welcomeBackground.setImageDrawable(placeholder);
                    }
                });
    }

    private void showWelcomeContent() {
        if (contentShown || isFinishing()) return;
        contentShown = true;
        welcomeLoader.setVisibility(View.GONE);
        welcomeContent.setVisibility(View.VISIBLE);
        // The content animates to full opacity and scale 1. Focus moves to the button only after
        // the animation ends, so remote or D-pad input lands on it.
        welcomeContent.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(320L)
                .withEndAction(() -> enterButton.requestFocus())
                .start();
    }

    private void openMainWithExitAnimation() {
        // Disabling the button keeps repeated presses during the 220 ms fade from starting
        // MainActivity more than once.
        enterButton.setEnabled(false);
        welcomeContent.animate()
                .alpha(0f).scaleX(1.10f).scaleY(1.10f)
                .setDuration(220L)
                .withEndAction(() -> {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    finish();
                })
                .start();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a pending fetch. Its runOnUiThread callbacks are still guarded by
        // isFinishing, and the image load also by isDestroyed.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }
}
