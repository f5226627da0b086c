/*
 * Decides on each call whether a repeating playback should START, STOP or do NONE, given the
 * current time and settings. Any change in volume, interval, unread count or loop cap, or time
 * running backwards, resets the schedule so that a play starts at once. A maxLoops of 0 means no
 * limit.
 */
package com.daltedex.pager;

final class PagerDiscSchedule {
    private boolean configured;
    private boolean playing;
    private int previousVolume;
    private int previousInterval;
    private long previousTime;
    private long endsAt;
    private long nextStart;
    private int previousUnread;
    private int previousMaxLoops;
    private int loops;

    /**
     * Treats the call as having one unread item and no loop cap.
     */
    Action update(long now, int volume, int intervalSeconds, int durationTicks) {
        return update(now, volume, 1, intervalSeconds, durationTicks, 0);
    }

    Action update(long now, int volume, int unread, int intervalSeconds,
            int durationTicks, int maxLoops) {
        if (unread <= 0 || volume <= 0) {
            return stop() ? Action.STOP : Action.NONE;
        }
        // Clamps to 1..60 seconds and converts to ticks; 90 gives 1200 and 0 gives 20.
        int delay = Math.max(1, Math.min(60, intervalSeconds)) * 20;
        int cap = Math.max(0, maxLoops);
        if (!configured || now < previousTime || previousVolume != volume
                || previousInterval != delay || previousUnread != unread
                || previousMaxLoops != cap) {
            nextStart = now;
            loops = 0;
            configured = true;
            playing = false;
        }
        previousTime = now;
        previousVolume = volume;
        previousInterval = delay;
        previousUnread = unread;
        previousMaxLoops = cap;
        // A finished play reports STOP on this call, so the next START comes on a later call.
        if (playing && now >= endsAt) {
            playing = false;
            return Action.STOP;
        }
        if (now >= nextStart && (cap == 0 || loops < cap)) {
            playing = true;
            loops++;
            endsAt = after(now, Math.max(1, durationTicks));
            // For example, now=100, a duration of 40 and a delay of 200 give endsAt=140 and
            // nextStart=340.
            nextStart = after(endsAt, delay);
            return Action.START;
        }
        return Action.NONE;
    }

    boolean stop() {
        boolean wasPlaying = playing;
        configured = false;
        playing = false;
        loops = 0;
        previousUnread = 0;
        return wasPlaying;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping to a negative time.
     */
    private static long after(long now, int delay) {
        return now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
    }

    enum Action { NONE, START, STOP }
}
