package com.daltedex.pager;

/** Monotonic ringtone cadence state for one alert. */
final class PagerRingtoneSchedule {
	private boolean armed;
	private long nextRing;
	private long previousTime;
	private int previousInterval;
	private int previousUnread;
	private int previousMaxLoops;
	private int loops;

	/**
	 * Without a loop cap the alert rings indefinitely while its conditions hold.
	 */
	boolean due(long now, int unread, boolean ringing, int seconds, int volume) {
		return due(now, unread, ringing, seconds, volume, 0);
	}

	boolean due(long now, int unread, boolean ringing, int seconds, int volume, int maximumLoops) {
		// A non-positive volume is silent, so it does not consume scheduled loops.
		if (unread <= 0 || !ringing || volume <= 0) {
			armed = false;
			loops = 0;
			previousUnread = 0;
			return false;
		}

		// Seconds are clamped to 1..60 and turned into ticks, so 0 gives 20 ticks and 90 gives
		// 1200.
		int interval = Math.max(1, Math.min(60, seconds)) * 20;
		// A cap of zero or less means unlimited loops.
		int cap = Math.max(0, maximumLoops);
		// A clock moving backwards also restarts the cycle, so the next ring does not wait for a
		// stale future tick.
		if (!armed || now < previousTime || interval != previousInterval
				|| unread != previousUnread || cap != previousMaxLoops) {
			// Entering the alerting state, a new arrival, or an alert-setting change resets the cycle.
			// Interval-only changes therefore take effect immediately instead of keeping the old phase.
			nextRing = now;
			loops = 0;
		}
		armed = true;
		previousTime = now;
		previousInterval = interval;
		previousUnread = unread;
		previousMaxLoops = cap;

		// Once the cap is reached it stays silent until a reset condition clears loops.
		if (cap > 0 && loops >= cap) return false;
		if (now < nextRing) return false;

		loops++;
		// Fixed cadence: playback length does not alter the chosen cycle interval.
		nextRing = now > Long.MAX_VALUE - interval ? Long.MAX_VALUE : now + interval;
		return true;
	}

	void reset() {
		armed = false;
		loops = 0;
		previousUnread = 0;
		previousMaxLoops = 0;
		previousTime = 0L;
		previousInterval = 0;
		nextRing = 0L;
	}
}
