/*
 * Makes a temporary copy of a JSON data file and returns its path for use with --data. The copy
 * has optional text replacements applied and its dates and periods moved by the whole months
 * between WRITTEN_FOR and the current month. The replacements are applied first, so any dates in
 * the replacement text are moved too. Four regex passes through shift then rewrite ISO dates,
 * six-digit period numbers, periodyear/periodnumber pairs and yrpg_year/yrpg_month pairs.
 */
package yrpg.slm.exp.plugin.operate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sample data for runs that read the clock: the data is written for December 2026; every date from
 * 2026 on, period number and year/month pair is moved by the months between then and now.
 */
public final class TodayData {
	/**
	 * The month the sample data is written for; every shift is measured from here.
	 */
	private static final YearMonth WRITTEN_FOR = YearMonth.of(2026, 12);

	private TodayData() {
	}

	/** The file moved onto the current month, with each {from, to} pair of texts replaced first. */
	public static String of(String file, String... replacements) throws Exception {
		String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		// Takes the arguments in {from, to} pairs. A trailing odd argument is ignored because the
		// loop needs i + 1 in range.
		for (int i = 0; i + 1 < replacements.length; i += 2) {
			// A from text that is not in the file throws, so a replacement that no longer matches
			// the data fails the test instead of passing silently.
			if (!text.contains(replacements[i])) {
				throw new IllegalArgumentException("not in " + file + ": " + replacements[i]);
			}
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		// The shift can be negative: if the current month is March 2026, months is -9.
		long months = WRITTEN_FOR.until(YearMonth.now(), java.time.temporal.ChronoUnit.MONTHS);
		// Only quoted dates from 2026 to 2099 are moved; dates in earlier years stay as written.
		text = shift(text, "\"(202[6-9]|20[3-9]\\d)-(\\d\\d)-(\\d\\d)", months, 0);
		// Moves six-digit number values that begin with a year from 2026 on, such as period
		// numbers.
		text = shift(text, "\"number\": \"(202[6-9]|20[3-9]\\d)(\\d\\d)\"", months, 1);
		// The year and month pairs are moved whatever their year.
		text = shift(text, "\"periodyear\": (\\d{4}), \"periodnumber\": (\\d+)", months, 2);
		text = shift(text, "\"yrpg_year\": (\\d{4}), \"yrpg_month\": (\\d+)", months, 3);
		File moved = File.createTempFile("today", ".json");
		moved.deleteOnExit();
		Files.write(moved.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return moved.getPath();
	}

	private static String shift(String text, String regex, long months, int kind) {
		Matcher m = Pattern.compile(regex).matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// Group 1 is the year and group 2 the month in all four patterns.
			YearMonth ym = YearMonth.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			YearMonth to = ym.plusMonths(months);
			String replacement;
			if (kind == 0) {
				int day = Integer.parseInt(m.group(3));
				// A last day of the month stays the last day, and any other day is capped at the
				// target month's length. For example, 2026-12-31 moved by -10 becomes 2026-02-28,
				// and 2026-12-30 also becomes 2026-02-28.
				int newDay = day == ym.lengthOfMonth() ? to.lengthOfMonth() : Math.min(day, to.lengthOfMonth());
				replacement = "\"" + LocalDate.of(to.getYear(), to.getMonthValue(), newDay);
			} else if (kind == 1) {
				replacement = String.format("\"number\": \"%d%02d\"", to.getYear(), to.getMonthValue());
			} else if (kind == 2) {
				replacement = "\"periodyear\": " + to.getYear() + ", \"periodnumber\": " + to.getMonthValue();
			} else {
				replacement = "\"yrpg_year\": " + to.getYear() + ", \"yrpg_month\": " + to.getMonthValue();
			}
			// quoteReplacement stops a $ or backslash in the new text from being read as a group
			// reference.
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		// Copies the text after the last match, which would otherwise be dropped.
		m.appendTail(out);
		return out.toString();
	}
}
