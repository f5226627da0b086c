/*
 * Flattens Components to plain strings through a Context that is cached per readout locale and
 * Language instance. For non-server locales the Context walks the tree itself, looking
 * translatable keys up in the locale's item-name map and then in the Language. format substitutes
 * %s arguments and recurses back into append. One depth, component and length budget is shared
 * across that recursion.
 */
package com.daltedex.text;

import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.remote.AFNRemoteConfig;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Renders Minecraft text for readouts in the configured readout locale. The
 * special value {@code server} uses Minecraft's own
 * {@link Component#getString()}; any other value resolves translatable text
 * through that locale's item-name translations first and the current language
 * otherwise.
 *
 * <p>Rendering is bounded: output is capped at {@code MAX_LENGTH} characters,
 * at most 4096 components are visited, and nesting stops at depth 32. A
 * malformed translation format is emitted literally.
 */
public final class ReadoutText {
	/**
	 * Only %% and the s forms are substituted; any other letter, or a lone final %, makes format
	 * fall back to literal text.
	 */
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
	private static final int MAX_LENGTH = 16_384;
	/**
	 * Volatile so the lock-free fast path sees a fully built Context, and the locked re-check
	 * rebuilds it once per change.
	 */
	private static volatile Context cached;

	private ReadoutText() {
	}

	public static Context context() {
		String locale = AFNRemoteConfig.readoutLanguage();
		Language language = Language.getInstance();
		Context current = cached;
		if (current != null && current.language == language && current.locale.equals(locale)) {
			return current;
		}
		synchronized (ReadoutText.class) {
			current = cached;
			if (current == null || current.language != language || !current.locale.equals(locale)) {
				current = new Context(locale, language, locale.equals("server")
						? Map.of()
						: LogisticsItemResolver.nameTranslations(locale));
				cached = current;
			}
			return current;
		}
	}

	public static String getString(Component component) {
		return context().getString(component);
	}

	public record Context(String locale, Language language, Map<String, String> translations) {
		public String getString(Component component) {
			if (component == null) {
				return "";
			}
			if (locale.equals("server")) {
				return component.getString();
			}
			StringBuilder text = new StringBuilder();
			// The one-element array is a budget shared by every recursive call, spent once per
			// component visited.
			append(component, text, new int[]{4_096}, 0);
			return text.toString();
		}

		private void append(Component component, StringBuilder text, int[] budget, int depth) {
			if (depth >= 32 || --budget[0] < 0 || text.length() >= MAX_LENGTH) {
				return;
			}
			if (component.getContents() instanceof TranslatableContents translated) {
				String key = translated.getKey();
				String format = translations.get(key);
				// A component from the Language replaces the format, so the translation's
				// arguments are then not substituted.
				Component fallback = format == null ? language.getComponent(key) : null;
				if (fallback != null) {
					append(fallback, text, budget, depth + 1);
				} else {
					if (format == null) {
						format = language.getOrDefault(key, translated.getFallback() == null
								? key : translated.getFallback());
					}
					format(format, translated.getArgs(), text, budget, depth);
				}
			} else {
				component.getContents().visit(part -> {
					add(text, part);
					return text.length() >= MAX_LENGTH ? Optional.of(true) : Optional.empty();
				});
			}
			for (Component sibling : component.getSiblings()) {
				if (budget[0] <= 0 || text.length() >= MAX_LENGTH) {
					break;
				}
				append(sibling, text, budget, depth + 1);
			}
		}

		private void format(String format, Object[] args, StringBuilder text, int[] budget, int depth) {
			int start = text.length();
			Matcher matcher = FORMAT.matcher(format);
			int end = 0;
			int sequential = 0;
			try {
				// Literal text between matches must hold no %, so "50% off" aborts substitution.
				while (matcher.find() && text.length() < MAX_LENGTH && budget[0] > 0) {
					String before = format.substring(end, matcher.start());
					if (before.indexOf('%') >= 0) {
						throw new IllegalArgumentException();
					}
					add(text, before);
					if (matcher.group().equals("%%")) {
						add(text, "%");
					} else if (matcher.group(2).equals("s")) {
						// Plain %s takes arguments in order, while %N$s is one-based. A bad index
						// or an oversized number aborts, since NumberFormatException is an
						// IllegalArgumentException.
						int index = matcher.group(1) == null ? sequential++
								: Integer.parseInt(matcher.group(1)) - 1;
						if (index < 0 || index >= args.length) {
							throw new IllegalArgumentException();
						}
						Object argument = args[index];
						if (argument instanceof Component nested) {
							append(nested, text, budget, depth + 1);
						} else {
							add(text, String.valueOf(argument));
						}
					} else {
						throw new IllegalArgumentException();
					}
					end = matcher.end();
				}
				if (text.length() < MAX_LENGTH && budget[0] > 0) {
					String tail = format.substring(end);
					if (tail.indexOf('%') >= 0) {
						throw new IllegalArgumentException();
					}
					add(text, tail);
				}
			} catch (IllegalArgumentException exception) {
				// Discards everything this call appended, nested arguments included, and emits the
				// raw format, so "%d items" shows unchanged.
				text.setLength(start);
				add(text, format);
			}
		}
	}

	private static void add(StringBuilder text, String value) {
		text.append(value, 0, Math.min(value.length(), MAX_LENGTH - text.length()));
	}
}
