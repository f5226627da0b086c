package com.daltedex.logistics;

import java.util.Objects;

/**
 * Executes a control signal once per rising signal or per new input fingerprint.
 */
public final class LogisticsMailboxCommandGate {
	private String activeFingerprint;

	/**
	 * Non-positive strength or a null fingerprint clears state, so the next signal counts as a
	 * rising edge; a baseline stores the fingerprint without executing.
	 */
	public boolean shouldExecute(int strength, String fingerprint, boolean baseline) {
		if (strength <= 0 || fingerprint == null) {
			activeFingerprint = null;
			return false;
		}
		// A repeat of the held fingerprint never re-executes while the signal stays high.
		if (Objects.equals(activeFingerprint, fingerprint)) {
			return false;
		}
		activeFingerprint = fingerprint;
		return !baseline;
	}

	public void reset() {
		activeFingerprint = null;
	}

	/** Accepts another observer's fingerprint as the baseline without executing it. */
	public void remember(String fingerprint) {
		activeFingerprint = fingerprint;
	}
}
