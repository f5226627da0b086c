/*
 * Produces a per-character color array for bridge output text, where plain text keeps one color
 * and each ${...} template span gets colored delimiters plus a token-by-token coloring of its
 * body. colorize finds spans with closingBrace and hands each body to colorBody. colorizeCondition
 * starts from that result, leaves the spans as they are, and colors the text between them as an
 * expression in which bare words are errors. The scanning helpers take an exclusive end index and
 * return the index just past the token they match, so callers advance by assigning the result.
 */
package com.daltedex.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * Assigns one color per character, adding no visible text.
 */
public final class BridgeOutputSyntaxHighlighter {
	static final int TEXT = 0xFFF2E7C9;
	static final int DELIMITER = 0xFFF1BC74;
	static final int FUNCTION = 0xFF83D6DF;
	static final int PATH = 0xFFA8D59A;
	static final int STRING = 0xFFE2A5C2;
	static final int NUMBER = 0xFFE6CA81;
	static final int KEYWORD = 0xFFC7B0E3;
	static final int PUNCTUATION = 0xFFC7B8A3;
	static final int ERROR = 0xFFF29A92;
	/**
	 * Operators share the delimiter color, so "==" and the "${" marker look alike.
	 */
	static final int OPERATOR = DELIMITER;
	/**
	 * Caps the returned array, so characters of a longer source past this index get no entry.
	 */
	static final int MAX_COLORED_CHARS = 4096;
	/**
	 * A word followed, after optional whitespace, by "(" is a FUNCTION only when its lowercase
	 * form is listed here; otherwise it is an ERROR.
	 */
	private static final Set<String> FUNCTIONS = Set.of("default", "exists",
			"type", "size", "number", "unit_number", "substr", "contains",
			"starts_with", "ends_with", "replace", "split", "trim", "lower",
			"upper", "game_time", "strength", "text", "boolean", "json", "sum",
			"avg", "min", "max", "round", "clamp", "join", "add", "sub",
			"mul", "div", "if", "switch");

	private BridgeOutputSyntaxHighlighter() {}

	/**
	 * Scans for each "${", colors it and its matching "}" as DELIMITER, and colors the body with
	 * colorBody, while text outside spans stays TEXT. For "a ${x} b", indexes 2, 3 and 5 become
	 * DELIMITER and index 4 becomes PATH. An unclosed span colors its body up to the limit and
	 * ends the scan.
	 */
	public static int[] colorize(String source) {
		int limit = Math.min(source.length(), MAX_COLORED_CHARS);
		// Backs off one char so the cap never splits a surrogate pair; in that case the array is
		// 4095 long.
		if (limit < source.length() && limit > 0
				&& Character.isHighSurrogate(source.charAt(limit - 1))) {
			limit--;
		}
		int[] colors = new int[limit];
		Arrays.fill(colors, TEXT);
		for (int i = 0; i < limit;) {
			// Stopping at limit - 1 keeps the lookahead at i + 1 in range.
			while (i + 1 < limit && (source.charAt(i) != '$'
					|| source.charAt(i + 1) != '{')) i++;
			// A trailing lone "$", or no further marker, leaves the rest as TEXT.
			if (i + 1 >= limit) break;
			Arrays.fill(colors, i, i + 2, DELIMITER);
			int close = closingBrace(source, i + 2, limit);
			colorBody(source, i + 2, close < 0 ? limit : close, colors);
			if (close < 0) break;
			colors[close] = DELIMITER;
			i = close + 1;
		}
		return colors;
	}

	/**
	 * Spans keep their colors from colorize. Between spans, these become ERROR: bare words other
	 * than true, false and null, unknown functions, a lone "|", unterminated strings, and any
	 * character not covered by "(),", operators, numbers, strings or paths. It works over
	 * colors.length, so the 4096 cap applies here too.
	 */
	public static int[] colorizeCondition(String source) {
		int[] colors = colorize(source);
		int length = colors.length;
		int i = 0;
		while (i < length) {
			if (i + 1 < length && source.charAt(i) == '$'
					&& source.charAt(i + 1) == '{') {
				int close = closingBrace(source, i + 2, length);
				// Skips the span without recoloring it; an unclosed span consumes the rest.
				i = close < 0 ? length : close + 1;
				continue;
			}
			int start = i;
			int ch = expressionCharacter(source.codePointAt(i));
			int color;
			if (Character.isWhitespace(ch)) {
				i += Character.charCount(ch);
				continue;
			} else if (ch == '"') {
				int end = quotedEnd(source, i, length);
				i = end < 0 ? length : end;
				color = end < 0 ? ERROR : STRING;
			} else if ("=!<>≥≤&|".indexOf(ch) >= 0) {
				i += Character.charCount(ch);
				// Takes a second char when any operator is followed by "=" (as in "!=" or ">="),
				// or for "&&" and "||". A lone "|" ends one char past start and becomes ERROR,
				// while a lone "&" stays OPERATOR.
				if (i < length && (source.charAt(i) == '=' || ((ch == '&'
						|| ch == '|') && source.charAt(i) == ch))) i++;
				color = ch == '|' && i == start + 1 ? ERROR : OPERATOR;
			} else if (isNumberStart(source, i, length)) {
				i = numberEnd(source, i, length);
				color = NUMBER;
			} else if (ch == '$' || ch == '.' || ch == '[') {
				i = pathEnd(source, i, length);
				color = PATH;
			} else if (Character.isLetter(ch) || ch == '_') {
				i = identifierEnd(source, i, length);
				String token = source.substring(start, i)
						.toLowerCase(Locale.ROOT);
				// Whitespace is skipped, so "max (a, b)" still counts as a call.
				int next = i;
				while (next < length
						&& Character.isWhitespace(source.charAt(next))) {
					next++;
				}
				if (next < length && expressionCharacter(
						source.charAt(next)) == '(') {
					color = FUNCTIONS.contains(token) ? FUNCTION : ERROR;
				} else if (token.equals("true") || token.equals("false")
						|| token.equals("null")) {
					color = KEYWORD;
				} else {
					color = ERROR;
				}
			} else {
				i += Character.charCount(ch);
				color = "(),".indexOf(ch) >= 0 ? PUNCTUATION : ERROR;
			}
			Arrays.fill(colors, start, i, color);
		}
		return colors;
	}

	/**
	 * Returns the index of the "}" that closes a span whose body starts at start, or -1.
	 * Parentheses, brackets and braces nest, with counts floored at zero, and a "}" closes only
	 * when all three counts are zero. For "a{b}}", the first "}" pops the inner brace and the
	 * second is returned. Quoted strings are skipped whole, and an unterminated one means there is
	 * no close.
	 */
	private static int closingBrace(String source, int start, int end) {
		int parens = 0;
		int brackets = 0;
		int braces = 0;
		for (int i = start; i < end; i++) {
			int ch = expressionCharacter(source.charAt(i));
			if (ch == '"') {
				int quoted = quotedEnd(source, i, end);
				if (quoted < 0) return -1;
				// quoted is one past the closing quote, and the loop's i++ lands there.
				i = quoted - 1;
			} else if (ch == '(') parens++;
			else if (ch == ')') parens = Math.max(0, parens - 1);
			else if (ch == '[') brackets++;
			else if (ch == ']') brackets = Math.max(0, brackets - 1);
			else if (ch == '{') braces++;
			else if (ch == '}') {
				if (parens == 0 && brackets == 0 && braces == 0) return i;
				braces = Math.max(0, braces - 1);
			}
		}
		return -1;
	}

	/**
	 * Colors a span body within [start, end). A bare word not followed by "(" becomes a PATH,
	 * extended through any .field or [index] suffix. It is a KEYWORD only when it is exactly true,
	 * false or null with no suffix, and unknown characters stay TEXT rather than ERROR.
	 */
	private static void colorBody(String source, int start, int end,
			int[] colors) {
		for (int i = start; i < end;) {
			int begin = i;
			int ch = expressionCharacter(source.codePointAt(i));
			int color;
			if (Character.isWhitespace(ch)) {
				i += Character.charCount(ch);
				continue;
			} else if (ch == '"') {
				int quoted = quotedEnd(source, i, end);
				i = quoted < 0 ? end : quoted;
				color = quoted < 0 ? ERROR : STRING;
			} else if (ch == '$' || ch == '.' || ch == '[') {
				i = pathEnd(source, i, end);
				color = PATH;
			} else if (Character.isLetter(ch) || ch == '_') {
				int wordEnd = identifierEnd(source, i, end);
				int next = wordEnd;
				while (next < end
						&& Character.isWhitespace(source.charAt(next))) {
					next++;
				}
				String token = source.substring(i, wordEnd)
						.toLowerCase(Locale.ROOT);
				if (next < end && expressionCharacter(
						source.charAt(next)) == '(') {
					i = wordEnd;
					color = FUNCTIONS.contains(token) ? FUNCTION : ERROR;
				} else {
					// For "user.name", pathEnd runs past ".name", so i differs from wordEnd and
					// even "true.x" stays PATH.
					i = pathEnd(source, wordEnd, end);
					color = i == wordEnd && (token.equals("true")
							|| token.equals("false") || token.equals("null"))
							? KEYWORD : PATH;
				}
			} else if (isNumberStart(source, i, end)) {
				i = numberEnd(source, i, end);
				color = NUMBER;
			} else if ("=!<>≥≤&|".indexOf(ch) >= 0) {
				i += Character.charCount(ch);
				if (i < end && (source.charAt(i) == '=' || ((ch == '&'
						|| ch == '|') && source.charAt(i) == ch))) i++;
				color = ch == '|' && i == begin + 1 ? ERROR : OPERATOR;
			} else {
				i += Character.charCount(ch);
				color = "(){},:]".indexOf(ch) >= 0 ? PUNCTUATION : TEXT;
			}
			Arrays.fill(colors, begin, i, color);
		}
	}

	/**
	 * Maps the fullwidth comma and parentheses to their ASCII forms so they nest and tokenize the
	 * same way; both forms are single chars, so index arithmetic is unaffected.
	 */
	private static int expressionCharacter(int ch) {
		return switch (ch) {
			case '，' -> ',';
			case '（' -> '(';
			case '）' -> ')';
			default -> ch;
		};
	}

	/**
	 * Given start at an opening quote, returns the index just past the matching quote, or -1 if
	 * there is none before end. A backslash escapes the next char, so in "a\"b" the middle quote
	 * does not close the string.
	 */
	private static int quotedEnd(String source, int start, int end) {
		boolean escaped = false;
		for (int i = start + 1; i < end; i++) {
			char ch = source.charAt(i);
			if (escaped) escaped = false;
			else if (ch == '\\') escaped = true;
			else if (ch == '"') return i + 1;
		}
		return -1;
	}

	private static int identifierEnd(String source, int start, int end) {
		int i = start;
		while (i < end) {
			int ch = source.codePointAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_') break;
			i += Character.charCount(ch);
		}
		return i;
	}

	/**
	 * Matches an optional "$name" head followed by any run of ".ident" and "[...]" segments. A
	 * bracket holds either a quoted key or anything up to "]", whitespace may come before the "]",
	 * and a missing "]" is tolerated. "$a.b[0]" is consumed whole, while a "." with no identifier
	 * after it consumes only itself.
	 */
	private static int pathEnd(String source, int start, int end) {
		int i = start;
		if (i < end && source.charAt(i) == '$') {
			i++;
			if (i < end && (Character.isLetter(source.codePointAt(i))
					|| source.charAt(i) == '_')) i = identifierEnd(source, i, end);
		}
		while (i < end) {
			char ch = source.charAt(i);
			if (ch == '.') i = identifierEnd(source, i + 1, end);
			else if (ch == '[') {
				i++;
				if (i < end && source.charAt(i) == '"') {
					// An unterminated quoted index runs to the end as one
					// path span.
					i = quotedEnd(source, i, end);
					if (i < 0) i = end;
				} else {
					while (i < end && source.charAt(i) != ']') i++;
				}
				while (i < end && Character.isWhitespace(source.charAt(i))) i++;
				if (i < end && source.charAt(i) == ']') i++;
			} else break;
		}
		return Math.max(start, i);
	}

	private static boolean isNumberStart(String source, int index, int end) {
		char ch = source.charAt(index);
		return (ch >= '0' && ch <= '9') || ((ch == '+' || ch == '-')
				&& index + 1 < end && source.charAt(index + 1) >= '0'
				&& source.charAt(index + 1) <= '9');
	}

	/**
	 * Reads an optional sign, digits, an optional fraction and an exponent. The exponent is kept
	 * only if digits follow it, so "2e" ends before the "e" while "1.5e-3" is taken whole.
	 */
	private static int numberEnd(String source, int start, int end) {
		int i = start;
		if (source.charAt(i) == '+' || source.charAt(i) == '-') i++;
		while (i < end && Character.isDigit(source.charAt(i))) i++;
		if (i < end && source.charAt(i) == '.') {
			i++;
			while (i < end && Character.isDigit(source.charAt(i))) i++;
		}
		if (i < end && (source.charAt(i) == 'e'
				|| source.charAt(i) == 'E')) {
			int exponent = i++;
			if (i < end && (source.charAt(i) == '+'
					|| source.charAt(i) == '-')) i++;
			int digits = i;
			while (i < end && Character.isDigit(source.charAt(i))) i++;
			if (i == digits) i = exponent;
		}
		return i;
	}
}
