/*
 * Validates, extracts, normalizes and formats identifier strings: UUIDs, and codes built from
 * four-character alphanumeric groups with an optional one-letter prefix and dashes. formatId
 * builds its result from normalizeId, so both share the same handling of the C- prefix.
 */
package eu.ixmero.utils;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdCodes {

	public static boolean isUuid(final String id) {
		if (id == null) return false;
		try {
			// Comparing with the canonical text rejects strings that UUID.fromString accepts but
			// that are not in the standard dashed form.
			return id.equalsIgnoreCase(UUID.fromString(id).toString());
		} catch (final IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean isCPrefixed(final String id) {
		return matchesPrefixed('C', id);
	}

	public static boolean isHrPrefixed(final String id) {
		return matchesPrefixed('H', id) || matchesPrefixed('R', id);
	}

	/**
	 * Input is upper-cased first, so lowercase codes pass. With the prefix, a dash must come
	 * before each group, as in C-AB12-CD34. Without it, groups are bare, as in AB12CD34. Either
	 * form needs at least two groups, so C-AB12 fails.
	 */
	private static boolean matchesPrefixed(final Character prefix, final String id) {
		if (id == null || id.isEmpty()) return false;
		final String u = id.toUpperCase(Locale.US);
		if (u.startsWith(prefix + "-"))
			return u.matches("^" + prefix + "(\\-\\p{Alnum}{4}){2,}$");
		else
			return u.matches("^(\\p{Alnum}{4}){2,}$");
	}

	public static String extractId(final String text) {
		// The match is case-sensitive, and exactly three groups are taken, so
		// H-AAAA-BBBB-CCCC-DDDD yields H-AAAA-BBBB-CCCC. The greedy leading .* makes the last
		// qualifying code on a line win.
		final Pattern p = Pattern.compile(".*([HR](-\\p{Alnum}{4}){3}).*");
		final Matcher m = p.matcher(text);
		if (m.find()) return m.group(1);
		return null;
	}

	public static String normalizeId(final String id) {
		final Character prefix = 'C';
		if (id == null || id.isEmpty()) return id;
		String nId = id;
		if (nId.toUpperCase(Locale.US).startsWith(prefix + "-")) {
			// Drops the two-character C- prefix and then every dash, so c-ab12-cd34 becomes
			// ab12cd34.
			nId = nId.substring(2).replace("-", "");
		}
		nId = nId.toLowerCase(Locale.US).trim();
		return nId;
	}

	public static String formatId(final String id) {
		final Character prefix = 'C';
		if (id == null || id.isEmpty()) return id;
		final String u = normalizeId(id).toUpperCase(Locale.US);
		// Lengths that are not a multiple of four return the input unchanged rather than a partial
		// grouping.
		if (u.length() % 4 != 0) return id;
		String formatted = String.valueOf(prefix);
		// Example: ab12cd34 becomes AB12CD34 and then C-AB12-CD34.
		for (int i = 0; i + 4 <= u.length(); i += 4) {
			formatted += "-" + u.substring(i, i + 4);
		}
		return formatted;
	}

}
