/*
 * Packages the seven values of one channel-analysis progress update so they can be passed around
 * as a plain Runnable. Running it calls MainActivity.showAnalysisProgress with exactly the values
 * captured at construction. The running flag and counter are shared atomic objects, so another
 * thread can change them between construction and run, while progress and total are fixed copies.
 */
package com.gartarix.app;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// Carries the captured values of a channel-analysis UI update to MainActivity.
public final class BeginChannelAnalysisRunnable implements Runnable {

    public final AtomicBoolean running;
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView statusText;
    public final TextView detailText;
    public final AtomicInteger counter;
    public final int total;

    public BeginChannelAnalysisRunnable(AtomicBoolean running,
                                        ProgressBar progressBar,
                                        int progress,
                                        TextView statusText,
                                        TextView detailText,
                                        AtomicInteger counter,
                                        int total) {
        this.running = running;
        this.progressBar = progressBar;
        this.progress = progress;
        this.statusText = statusText;
        this.detailText = detailText;
        this.counter = counter;
        this.total = total;
    }

    /**
     * The fields are read at call time, so the two atomics show whatever state they hold when run
     * executes.
     */
    @Override
    public void run() {
        MainActivity.showAnalysisProgress(running, progressBar, progress, statusText, detailText, counter, total);
    }
}
