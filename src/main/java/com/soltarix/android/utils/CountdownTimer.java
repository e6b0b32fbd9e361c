/*
 * Runs a repeating tick on a Handler: start clears stopped and posts a TickRunnable after
 * intervalMillis, and each run calls the listener's onTick and then reposts itself. The runnable
 * holds the timer weakly and the timer holds the listener weakly, so the chain ends quietly once
 * stopped is true or either object has been collected. Pending posts are never removed; a later
 * run just finds stopped true and does not repost.
 */
package com.soltarix.android.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

public final class CountdownTimer {
    WeakReference<TickListener> callback;
    long intervalMillis;
    public boolean stopped;
    Handler handler;
    private TickRunnable tickRunnable;

    private CountdownTimer(TickListener callback, long intervalMillis) {
        this.callback = new WeakReference<TickListener>(callback);
        this.intervalMillis = intervalMillis;
        // A Handler built with no Looper binds to the calling thread's looper, so create must run
        // on a thread that has one, and onTick runs on that same thread.
        this.handler = new Handler();
        this.tickRunnable = new TickRunnable(this);
        // Starts stopped, so isRunning reports false until start is called.
        this.stopped = true;
    }

    /**
     * Crea un CountdownTimer
     */
    public static CountdownTimer create(TickListener callback, long intervalMillis) {
        return new CountdownTimer(callback, intervalMillis);
    }

    /**
     * Avvia il timer, che chiamerà la callback indefinitamente finché stopped
     * resta false, oppure finché non perde il riferimento alla classe di destinazione
     */
    public final void start() {
        this.stopped = false;
        // The first tick comes after one full interval, not at once.
        this.handler.postDelayed(this.tickRunnable, this.intervalMillis);
    }

    public final boolean isRunning() {
        return !this.stopped;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    final static class TickRunnable implements Runnable {
        WeakReference<CountdownTimer> timerRef;

        public TickRunnable(CountdownTimer timer) {
            this.timerRef = new WeakReference<CountdownTimer>(timer);
        }

        @Override
        public final void run() {
            if (this.timerRef != null) {
                CountdownTimer timer = this.timerRef.get();
                if (timer != null && timer.stopped == false && timer.callback != null && timer.callback.get() != null) {
                    timer.callback.get().onTick();
                    // The repost happens only after onTick returns, so the real period is the
                    // interval plus the time onTick takes.
                    timer.handler.postDelayed(this, timer.intervalMillis);
                }
            }
        }
    }

    public interface TickListener {
        void onTick();
    }
}
