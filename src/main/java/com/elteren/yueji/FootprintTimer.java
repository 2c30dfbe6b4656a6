package com.elteren.yueji;

import android.os.SystemClock;

/**
 * The running footprint timer. It counts on the monotonic clock, so it keeps time in the
 * background and while the screen is locked; it pauses and resumes, and with a target it ends by
 * itself.
 */
final class FootprintTimer {
    /** 0 counts up without end; otherwise the timer ends when the elapsed time reaches it. */
    long targetMs;
    /** elapsedRealtime when the current run began; -1 while paused. */
    private long startedAt = -1;
    /** Time of the runs before the current one. */
    private long banked;

    boolean running() {
        return startedAt >= 0;
    }

    /** Starts a paused timer and pauses a running one. */
    void toggle() {
        long now = SystemClock.elapsedRealtime();
        if (running()) banked += now - startedAt;
        startedAt = running() ? -1 : now;
    }

    long elapsed() {
        return banked + (running() ? SystemClock.elapsedRealtime() - startedAt : 0);
    }

    boolean ended() {
        return targetMs > 0 && elapsed() >= targetMs;
    }

    /** Pauses for good and gives the time measured. */
    long stop() {
        if (running()) toggle();
        return banked;
    }
}
