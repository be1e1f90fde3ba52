/*
 * Immutable countdown timer: each transition method returns a new Timer with the new state and,
 * except for stop, a fresh start timestamp, or returns itself when the transition does not apply.
 * Remaining time is computed on demand from start time and duration.
 */
package pl.evderex.spotifysleeper.Data;

import android.os.SystemClock;

public class Timer {

    public enum State {
        RUNNING, SLEEPING, RESETTING, STOPING
    }

    private final State mState;

    private final long mStartTime;
    private final long mTimerDuration;

    public Timer(long timerDuration) {
        mState = State.RUNNING;
        mStartTime = now();
        mTimerDuration = timerDuration;
    }

    public Timer(State state, long startTime, long timerDuration) {
        mState = state;
        mStartTime = startTime;
        mTimerDuration = timerDuration;
    }

    public Timer start() {
        // Any non-running state restarts with the full original duration, not the time left.
        if (mState == State.RUNNING) return this;

        return new Timer(State.RUNNING, now(), mTimerDuration);
    }

    public Timer goSleep() {
        // Only a running timer can sleep; sleeping restarts the clock with the same duration.
        if (mState != State.RUNNING) return this;

        return new Timer(State.SLEEPING, now(), mTimerDuration);
    }

    public Timer reset() {
        if (mState == State.RESETTING) return this;

        return new Timer(State.RESETTING, now(), mTimerDuration);
    }

    public Timer stop() {
        if (mState == State.STOPING) return this;

        // Start time and duration are both discarded.
        return new Timer(State.STOPING, 0, 0);
    }

    public State getState() {
        return mState;
    }

    /**
     * Monotonic clock that keeps counting through device sleep and ignores wall-clock changes.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Example: duration 60000, start 10000, now 25000 gives 45000; past expiry the result goes
     * negative.
     */
    public long getRemainingTime() {
        return mTimerDuration - (now() - mStartTime);
    }

    public long getOrginalTime() {
        return mTimerDuration;
    }

    public boolean isRunning() {
        return mState == State.RUNNING;
    }

    public boolean isSleeping() {
        return mState == State.SLEEPING;
    }

    public boolean isReseting() {
        return mState == State.RESETTING;
    }

    public boolean isStoping() {
        return mState == State.STOPING;
    }
}
