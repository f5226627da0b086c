/*
 * Turns channel receptions into mailbox commands, at most once per new text value and once per
 * rising edge of a signal without text. Each observe call does nothing unless the reception's
 * change version differs from the last one handled. A text input is fingerprinted by origin
 * device, channel, revision and text, and a textless signal uses a fixed fingerprint; both are
 * hashed to lowercase SHA-256 hex. The digest of the last executed input is kept beside the
 * command gate so it can be saved and restored: when a later input has the same digest the gate is
 * only re-armed with it and nothing runs. With baseline set, a new input is recorded in the gate
 * without running.
 */
package com.daltedex.logistics;

import com.daltedex.api.channel.ChannelReceivedValue;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Converts received broadcast states into mailbox command executions.
 */
public final class LogisticsMailboxWirelessInput {
	/**
	 * Fixed fingerprint for a signal that carries no text, so every such signal shares one digest.
	 */
	private static final String EMPTY_SIGNAL_FINGERPRINT =
			"create_afn:logistics-mailbox:empty-signal";

	private final LogisticsMailboxCommandGate commandGate = new LogisticsMailboxCommandGate();
	/**
	 * -1 marks that no version has been handled, so the next observe is processed.
	 */
	private long observedReceptionVersion = -1L;
	/**
	 * Set only when a command actually runs; baseline observations leave it unchanged.
	 */
	private String activeFingerprintDigest;

	public void observe(
			ChannelReception reception,
			boolean baseline,
			Consumer<String> execute) {
		Objects.requireNonNull(reception, "reception");
		Objects.requireNonNull(execute, "execute");
		long delivery = reception.changeVersion();
		if (delivery == observedReceptionVersion) {
			return;
		}
		observedReceptionVersion = delivery;
		ChannelReceivedValue received = reception.value().orElse(null);
		if (reception.strength() > 0 && (received == null
				|| !(received.value() instanceof ChannelValue.Text))) {
			// A signal without text executes an empty command once per rising edge.
			String digest = digest(EMPTY_SIGNAL_FINGERPRINT);
			// Matches a digest from an earlier run or a restore; the gate is told about it so the
			// continuing signal is not treated as a new edge.
			if (java.util.Objects.equals(activeFingerprintDigest, digest)) {
				commandGate.remember(digest);
				return;
			}
			// When baseline is true the gate records the digest but returns false, so nothing runs
			// and the stored digest stays as it was.
			if (commandGate.shouldExecute(reception.strength(), digest, baseline)) {
				activeFingerprintDigest = digest;
				execute.accept("");
			}
			return;
		}
		if (received != null
				&& received.value() instanceof ChannelValue.Text text) {
			// Including the revision makes a resend of the same text run again: revision 3 then 4
			// of "stone" give different digests.
			String fingerprint = received.originDeviceId() + "/"
					+ received.originChannelId() + "/"
					+ received.revision() + "/"
					+ text.value();
			String digest = digest(fingerprint);
			if (java.util.Objects.equals(activeFingerprintDigest, digest)) {
				commandGate.remember(digest);
				return;
			}
			if (commandGate.shouldExecute(reception.strength(), digest, baseline)) {
				activeFingerprintDigest = digest;
				execute.accept(text.value());
			}
			return;
		}
		// Reached only when strength is zero or below and no text value is present; passing null
		// clears the gate so the next rising signal can run.
		commandGate.shouldExecute(reception.strength(), null, baseline);
		activeFingerprintDigest = null;
	}

	public void forgetObservedVersion() {
		// Makes the next observe re-evaluate the reception even if its change version has not
		// moved.
		observedReceptionVersion = -1L;
	}

	public void reset() {
		observedReceptionVersion = -1L;
		commandGate.reset();
		activeFingerprintDigest = null;
	}

	/** Returns only a SHA-256 digest, suitable for persistence without exposing channel content. */
	public String activeFingerprintDigest() {
		return activeFingerprintDigest;
	}

	/** Restores a digest without treating a continuing signal as a new rising edge. */
	public void restoreActiveFingerprintDigest(String digest) {
		// Only a 64-character hex string is kept; after the gate reset, the next observe of the
		// same input reaches the matching-digest branch and only re-arms the gate.
		this.activeFingerprintDigest = validDigest(digest) ? digest : null;
		commandGate.reset();
		observedReceptionVersion = -1L;
	}

	/**
	 * Returns whether a digest was actually cleared, so callers can tell whether anything changed.
	 */
	public boolean clearActiveFingerprintDigest() {
		if (activeFingerprintDigest == null) {
			return false;
		}
		activeFingerprintDigest = null;
		commandGate.reset();
		return true;
	}

	static String digestForTest(String fingerprint) {
		return digest(Objects.requireNonNull(fingerprint, "fingerprint"));
	}

	private static String digest(String fingerprint) {
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
					fingerprint.getBytes(StandardCharsets.UTF_8));
			// SHA-256 yields 32 bytes, giving 64 hex characters; masking with 0xff turns a signed
			// byte such as -1 into 255, written "ff".
			char[] hex = new char[bytes.length * 2];
			char[] digits = "0123456789abcdef".toCharArray();
			for (int i = 0; i < bytes.length; i++) {
				int value = bytes[i] & 0xff;
				hex[i * 2] = digits[value >>> 4];
				hex[i * 2 + 1] = digits[value & 0x0f];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is unavailable", exception);
		}
	}

	private static boolean validDigest(String digest) {
		// Character.digit also accepts upper-case hex, so restored digests need not match the
		// lowercase form digest() produces.
		if (digest == null || digest.length() != 64) {
			return false;
		}
		for (int i = 0; i < digest.length(); i++) {
			char c = digest.charAt(i);
			if (Character.digit(c, 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
