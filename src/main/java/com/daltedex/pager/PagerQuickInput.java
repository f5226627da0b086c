/*
 * Runs a client-side quick-entry session for a held pager, driven by left clicks, key and
 * character input, and client ticks. A left click with a pager in either hand asks the server for
 * that pager's mapping list and shows a loading status. The reply enables typing, limited to
 * digits when every mapping is numeric. Enter sends the typed text, and the server's matched
 * phrases are then shown one at a time, with scrolling, before the session resets. All state lives
 * in static fields, and any change of screen, world, held pager, spectator mode or window focus
 * ends the session.
 */
package com.daltedex.pager;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class PagerQuickInput {
	/**
	 * TEXT_WIDTH is the wrap width passed to the font when splitting display text; VISIBLE_LINES
	 * is how many wrapped lines fit at once, and it drives both scroll offsets and sent-phrase
	 * durations.
	 */
	public static final int TEXT_WIDTH = 64;
	public static final int VISIBLE_LINES = 5;
	/**
	 * Loading and sending both give up after this long; onTick resets the session once the
	 * deadline passes.
	 */
	private static final long TIMEOUT_MS = 5_000L;

	/**
	 * Non-null only while a session is active; its presence is what the click, tick and key
	 * handlers test first.
	 */
	private static UUID pagerId;
	/**
	 * World captured at activation; validContext compares it by identity, so switching worlds ends
	 * the session.
	 */
	private static ClientLevel level;
	/**
	 * loading waits for the mapping profile, pending waits for a send result; at most one is set
	 * at a time.
	 */
	private static boolean loading;
	private static boolean pending;
	/**
	 * reset returns this to true; it only matters while inputEnabled is set.
	 */
	private static boolean numericOnly = true;
	private static boolean inputEnabled;
	private static long deadline;
	private static String input = "";
	private static List<PagerQuickInputPackets.SentPhrase> sent = List.of();
	/**
	 * Index of the phrase on display, plus when it started and how long it stays, in
	 * Util.getMillis milliseconds.
	 */
	private static int sentIndex;
	private static long itemStarted;
	private static long itemDuration;
	private static Display display;
	/**
	 * Blink phase used by the last showInput; onTick compares it with the current phase to redraw
	 * only on a flip.
	 */
	private static boolean cursor;
	/**
	 * Time at which a status notice ends the session; 0 means no notice is pending.
	 */
	private static long noticeUntil;

	private PagerQuickInput() {}

	public static void install() {
		PagerQuickInputPackets.installClientProfile(PagerQuickInput::receiveProfile);
		PagerQuickInputPackets.installClientResult(PagerQuickInput::receiveResult);
	}

	/**
	 * Highest priority lets this see the press before other listeners and cancel it when the pager
	 * consumes the click.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMouse(InputEvent.MouseButton.Pre event) {
		if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT || event.getAction() != GLFW.GLFW_PRESS) return;
		if (handleLeftClick()) event.setCanceled(true);
	}

	/**
	 * Covers the attack key mapping path as well; when consumed, the attack is cancelled and no
	 * hand swing is played.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (event.isAttack() && handleLeftClick()) {
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	/**
	 * Returns whether the click was consumed. A session in a valid context always consumes it,
	 * even when sendInput does nothing because input is blank or a request is in flight. A stale
	 * session is dropped and a fresh activation is tried in the same click.
	 */
	private static boolean handleLeftClick() {
		if (pagerId == null) return activate();
		if (!validContext()) {
			reset();
			return activate();
		}
		sendInput();
		return true;
	}

	/**
	 * Prefers the main hand; the offhand stack is used only when the main hand holds no pager, and
	 * EMPTY means neither hand has one or there is no player.
	 */
	private static ItemStack held(Minecraft minecraft) {
		if (minecraft.player == null) return ItemStack.EMPTY;
		ItemStack main = minecraft.player.getMainHandItem();
		return main.getItem() instanceof PagerItem ? main : minecraft.player.getOffhandItem().getItem() instanceof PagerItem ? minecraft.player.getOffhandItem() : ItemStack.EMPTY;
	}

	/**
	 * Returns true when the click should be consumed. Clicking again with the same pager leaves
	 * the current session untouched, while a different valid pager replaces it. The attack key is
	 * forced up so the press does not carry on as a held attack while the request is out.
	 */
	private static boolean activate() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.screen != null || minecraft.level == null || minecraft.player == null || minecraft.player.isSpectator()) return false;
		ItemStack stack = held(minecraft);
		if (stack.isEmpty()) return false;
		UUID id = PagerData.from(stack).id();
		if (!PagerData.valid(id)) return false;
		if (id.equals(pagerId)) return true;
		reset();
		pagerId = id;
		level = minecraft.level;
		loading = true;
		deadline = Util.getMillis() + TIMEOUT_MS;
		showStatus("loading");
		minecraft.options.keyAttack.setDown(false);
		PagerQuickInputPackets.requestProfile(id);
		return true;
	}

	private static boolean validContext() {
		if (pagerId == null) return false;
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.screen == null && minecraft.level == level && minecraft.player != null && !minecraft.player.isSpectator() && minecraft.isWindowActive() && pagerId.equals(PagerData.from(held(minecraft)).id());
	}

	/**
	 * Replies for another pager, or ones arriving after a timeout reset cleared loading, are
	 * dropped. An empty list makes numericOnly true, because allMatch holds vacuously, but input
	 * stays disabled and a no_mappings notice ends the session after 2 s.
	 */
	private static void receiveProfile(UUID id, List<String> mappings) {
		if (!id.equals(pagerId) || !loading || !validContext()) return;
		loading = false;
		inputEnabled = !mappings.isEmpty();
		numericOnly = mappings.stream().allMatch(PagerData::numericMapping);
		// When letters can be typed, all key mappings are released so keys already held do not
		// stay pressed while typing.
		if (!numericOnly) KeyMapping.releaseAll();
		if (inputEnabled) showInput();
		else {
			showStatus("no_mappings");
			noticeUntil = Util.getMillis() + 2_000L;
		}
	}

	/**
	 * Only a reply to an in-flight send is used. The phrase list is copied and shown from index 0;
	 * an empty list becomes a 2 s no_match notice instead.
	 */
	public static void receiveResult(UUID id, List<PagerQuickInputPackets.SentPhrase> result) {
		if (!id.equals(pagerId) || !pending || !validContext()) return;
		pending = false;
		inputEnabled = false;
		input = "";
		sent = List.copyOf(result);
		sentIndex = 0;
		if (sent.isEmpty()) {
			showStatus("no_match");
			noticeUntil = Util.getMillis() + 2_000L;
		} else showSent();
	}

	/**
	 * Returns true when the key is consumed. Escape is consumed on every action but resets only on
	 * press. Keys that are not captured, and any key while input is disabled, pass through. Enter
	 * sends only on press, so holding it does not resend.
	 */
	public static boolean keyPressed(int key, int scanCode, int action, int modifiers) {
		if (!validContext()) {
			if (pagerId != null) reset();
			return false;
		}
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			if (action == GLFW.GLFW_PRESS) reset();
			return true;
		}
		if (!inputEnabled || !PagerQuickInputKeys.captures(key, numericOnly)) return false;
		if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				if (action == GLFW.GLFW_PRESS) sendInput();
			} else if (!pending && (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE)) {
				// Removes one whole code point, so a surrogate pair goes together: for "a😀"
				// (length 3) the cut falls at index 1.
				if (!input.isEmpty()) input = input.substring(0, input.offsetByCodePoints(input.length(), -1));
				showInput();
			} else if (!pending && !numericOnly && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
				if (key == GLFW.GLFW_KEY_V) append(Minecraft.getInstance().keyboardHandler.getClipboard());
				else if (key == GLFW.GLFW_KEY_A) {
					input = "";
					showInput();
				}
			}
		}
		// Captured keys are consumed even on release or when no action applies.
		return true;
	}

	/**
	 * Blank input or an in-flight request makes this a no-op. Input stays disabled until the
	 * result arrives, and the deadline restarts the 5 s timeout.
	 */
	private static void sendInput() {
		if (!inputEnabled || pending || input.isBlank() || pagerId == null) return;
		pending = true;
		inputEnabled = false;
		deadline = Util.getMillis() + TIMEOUT_MS;
		showStatus("sending");
		PagerQuickInputPackets.send(pagerId, input);
	}

	/**
	 * Appends the code point if accepted. The return value marks it as consumed: in text mode
	 * every character is, in numeric mode only ASCII digits are, so other characters still reach
	 * the game.
	 */
	public static boolean charTyped(int point) {
		if (!validContext() || !inputEnabled) return false;
		if (PagerQuickInputKeys.accepts(point, numericOnly) && !pending) append(new String(Character.toChars(point)));
		return !numericOnly || point >= '0' && point <= '9';
	}

	/**
	 * Filters each code point and stops at the cap, so rejected characters use up no room.
	 * Example: with 30 code points typed, pasting "a\tbc" skips the tab, adds a and b, and drops
	 * c.
	 */
	private static void append(String value) {
		StringBuilder next = new StringBuilder(input);
		// Input is capped at 32 code points.
		int remaining = 32 - input.codePointCount(0, input.length());
		for (int offset = 0; offset < value.length() && remaining > 0; ) {
			int point = value.codePointAt(offset);
			offset += Character.charCount(point);
			if (!PagerQuickInputKeys.accepts(point, numericOnly)) continue;
			next.appendCodePoint(point);
			remaining--;
		}
		input = next.toString();
		showInput();
	}

	/**
	 * After the context check, each tick does exactly one of three things: it ends a timed-out or
	 * expired session, it advances and scrolls sent phrases, or it redraws the blinking cursor.
	 */
	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post event) {
		if (pagerId == null) return;
		if (!validContext()) {
			reset();
			return;
		}
		long now = Util.getMillis();
		// By operator precedence this reads as a timeout while loading or sending, or else an
		// expired notice.
		if ((loading || pending) && now >= deadline || noticeUntil > 0L && now >= noticeUntil) {
			reset();
		} else if (!sent.isEmpty()) {
			// Each phrase stays for itemDuration ms; moving past the last one ends the session.
			if (now - itemStarted >= itemDuration) {
				sentIndex++;
				if (sentIndex >= sent.size()) reset();
				else showSent();
			} else if (display != null) {
				// Scroll one line every 750 ms after an initial 1.1 s pause.
				int first = Math.min(Math.max(0, display.lines().size() - VISIBLE_LINES), (int) (Math.max(0L, now - itemStarted - 1_100L) / 750L));
				// A new Display is built only when the offset actually moves.
				if (first != display.firstLine()) display = new Display(display.heading(), display.lines(), first);
			}
		} else if (inputEnabled && !pending) {
			// The phase flips every 500 ms of wall-clock millis.
			boolean next = now / 500L % 2L == 0L;
			if (next != cursor) showInput();
		}
	}

	/**
	 * Adds a cursor slot that is either "_" or a space, and starts at the last page so the end of
	 * the text stays in view; for example, 7 lines give firstLine 2.
	 */
	private static void showInput() {
		cursor = Util.getMillis() / 500L % 2L == 0L;
		List<FormattedCharSequence> lines = wrap(input + (cursor ? "_" : " "));
		display = new Display(Component.translatable("screen.create_afn.pager.quick.input").getString(), lines, Math.max(0, lines.size() - VISIBLE_LINES));
	}

	/**
	 * Status text comes from the translation key with the given suffix, shown with an empty
	 * heading and no scroll.
	 */
	private static void showStatus(String key) {
		display = new Display("", wrap(Component.translatable("screen.create_afn.pager.quick." + key).getString()), 0);
	}

	/**
	 * Shows the channel name on its own line above the message and restarts timing. Duration is
	 * 2.6 s plus 750 ms per line beyond five: 8 lines give 2600 + 3 × 750 = 4850 ms, which keeps
	 * the final scroll step (reached at 3350 ms) on screen for 1.5 s.
	 */
	private static void showSent() {
		PagerQuickInputPackets.SentPhrase entry = sent.get(sentIndex);
		List<FormattedCharSequence> lines = wrap(entry.displayName().getString() + "\n" + entry.message());
		display = new Display(Component.translatable("screen.create_afn.pager.quick.sent", sentIndex + 1, sent.size()).getString(), lines, 0);
		itemStarted = Util.getMillis();
		itemDuration = 2_600L + Math.max(0, lines.size() - VISIBLE_LINES) * 750L;
	}

	/**
	 * Splits the text at TEXT_WIDTH with the client font and returns an unmodifiable copy.
	 */
	private static List<FormattedCharSequence> wrap(String value) {
		return List.copyOf(Minecraft.getInstance().font.split(Component.literal(value), TEXT_WIDTH));
	}

	/**
	 * Returns the current display only for a stack whose pager id matches the session; any other
	 * stack gets null.
	 */
	public static Display display(ItemStack stack) {
		return pagerId != null && pagerId.equals(PagerData.from(stack).id()) ? display : null;
	}

	/**
	 * Timing, index and cursor fields are left as they are; each is rewritten before its next use.
	 */
	private static void reset() {
		pagerId = null;
		level = null;
		inputEnabled = false;
		pending = false;
		loading = false;
		numericOnly = true;
		input = "";
		sent = List.of();
		display = null;
		noticeUntil = 0L;
	}

	/**
	 * firstLine is the scroll offset into lines, kept between 0 and lines.size() - VISIBLE_LINES
	 * when that is positive.
	 */
	public record Display(String heading, List<FormattedCharSequence> lines, int firstLine) {}
}
