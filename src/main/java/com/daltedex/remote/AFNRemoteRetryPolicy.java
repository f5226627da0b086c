/*
 * Exponential backoff for remote retries: the delay doubles from 20 ticks up to a 600-tick cap,
 * and retrying stops once eight attempts are reached.
 */
package com.daltedex.remote;

public final class AFNRemoteRetryPolicy {
    public static final int MAX_ATTEMPTS = 8;
    private static final int INITIAL_DELAY_TICKS = 20;
    private static final int MAX_DELAY_TICKS = 600;

    private AFNRemoteRetryPolicy() {
    }

    public static boolean exhausted(int attempts) {
        return attempts >= MAX_ATTEMPTS;
    }

    public static int delayTicks(int attempts) {
        int capped = Math.max(0, Math.min(attempts, MAX_ATTEMPTS - 1));
        // Attempt 3 gives 20<<3 = 160 ticks, and attempt 5 or more gives 640, clamped to 600;
        // negative counts act as zero and give 20.
        long delay = (long) INITIAL_DELAY_TICKS << Math.min(capped, 5);
        return (int) Math.min(delay, MAX_DELAY_TICKS);
    }
}
