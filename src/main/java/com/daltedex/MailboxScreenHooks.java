/*
 * Keeps two independent static receiver slots, one for snapshots and one for rule results. Each
 * starts as a no-op, so payloads arriving before installation are dropped.
 */
package com.daltedex;

import com.daltedex.network.mailbox.MailboxRuleResultPayload;
import com.daltedex.network.mailbox.MailboxSnapshotPayload;

import java.util.function.Consumer;

/** Forwards mailbox payloads to the installed handlers. */
public final class MailboxScreenHooks {
    /**
     * Volatile, so a receiver installed on one thread is seen by accept calls on another.
     */
    private static volatile Consumer<MailboxSnapshotPayload> opener = ignored -> {};
    private static volatile Consumer<MailboxRuleResultPayload> ruleResult = ignored -> {};

    private MailboxScreenHooks() {}

    public static void install(Consumer<MailboxSnapshotPayload> callback) {
        // A null callback resets the slot to a no-op, so later snapshots are dropped rather than
        // throwing.
        opener = callback == null ? ignored -> {} : callback;
    }

    public static void installRule(Consumer<MailboxRuleResultPayload> callback) {
        ruleResult = callback == null ? ignored -> {} : callback;
    }

    /** Installs both receivers at once. */
    public static void install(Consumer<MailboxSnapshotPayload> snapshotCallback,
            Consumer<MailboxRuleResultPayload> ruleCallback) {
        // Delegating applies the null-to-no-op rule to each callback separately.
        install(snapshotCallback);
        installRule(ruleCallback);
    }

    public static void accept(MailboxSnapshotPayload snapshot) {
        opener.accept(snapshot);
    }

    public static void acceptRule(MailboxRuleResultPayload result) {
        ruleResult.accept(result);
    }
}
