/*
 * Parses and formats a fixed-width schedule string. The string is a one- or two-digit index, a
 * hyphen, then six six-digit groups, each a two-digit mode, hour and minute. parse returns null on
 * a bad length, a misplaced hyphen or any number error, logging exceptions. format returns null if
 * the index, the event count or any field is out of range, and always writes the index with two
 * digits.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringBundle {

	public static class EventStringBundle {
		int mode = -1;
		int hour = -1;
		int minute = -1;

		/**
		 * Reads three two-digit numbers; short or non-numeric input throws, and StringBundle.parse
		 * catches that.
		 */
		public static EventStringBundle parse(String input) {
			int m, h, mi;

			m = Integer.parseInt(input.substring(0, 2));
			h = Integer.parseInt(input.substring(2, 4));
			mi = Integer.parseInt(input.substring(4, 6));

			EventStringBundle result = new EventStringBundle();
			result.mode = m;
			result.hour = h;
			result.minute = mi;

			return result;
		}

		/**
		 * Checks mode 0 to 99, hour 0 to 24 and minute 0 to 60, all inclusive; the -1 defaults
		 * make an unset group format to null.
		 */
		public final String format() {
			if (mode < 0 || mode > 99)
				return null;
			if (hour < 0 || hour > 24)
				return null;
			if (minute < 0 || minute > 60)
				return null;

			String mode = String.format(Locale.US, "%02d", this.mode);
			String hour = String.format(Locale.US, "%02d", this.hour);
			String minute = String.format(Locale.US, "%02d", this.minute);

			return mode + hour + minute;
		}
		
		@Override
		public String toString() {
			return format();
		}
	}

	int index = -1;
	List<EventStringBundle> events = new ArrayList<EventStringBundle>();

	public static StringBundle parse(String input) {
		try {
			// 38 is a one-digit index plus hyphen plus 36 event digits; 39 allows a two-digit
			// index.
			if (input == null || (input.length() != 38 && input.length() != 39))
				return null;

			int hyphen = input.indexOf('-');
			// The hyphen must be at position 1 or 2: "3-" gives index 3 and "12-" gives index 12.
			// A two-digit index in a 38-character string leaves too few digits, and the resulting
			// substring exception becomes null.
			if (hyphen > 0 && hyphen <= 2) {
				StringBundle result = new StringBundle();
				result.index = Integer.parseInt(input.substring(0, hyphen));

				input = input.substring(hyphen + 1);

				for (int i = 0; i < 6; i++) {
					String buf = input.substring(i * 6, (i * 6) + 6);
					result.events.add(EventStringBundle.parse(buf));
				}

				return result;
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.error("Error parsing SchedString", e);
			return null;
		}
	}

	public final String format() {
		if (index < 0 || index > 99)
			return null;

		if (events == null || events.size() != 6)
			return null;

		// Example: index 3 with six groups formats as "03-" plus 36 digits, 39 characters, so a
		// 38-character input comes back one character longer.
		String result = String.format(Locale.US, "%02d", this.index) + "-";

		for (EventStringBundle event : events) {
			if (event == null)
				return null;

			String buf = event.format();

			if (buf == null)
				return null;

			result += buf;
		}

		return result;
	}

	@Override
	public String toString() {
		return format();
	}
}
