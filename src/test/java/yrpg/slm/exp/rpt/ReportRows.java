/*
 * Holds helpers shared by the rpt/ tests. report and runWith send a report command to the launcher
 * with a data file. row and assertRows parse the printed text, where each row is a line indented
 * by two spaces and numbered from 1. dataForToday writes a temporary copy of rpt.json with its
 * current and previous periods and their dates moved onto the clock's months.
 */
package yrpg.slm.exp.rpt;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import yrpg.slm.exp.LauncherRun;

/** Runs a report of stubs/data/rpt.json through the launcher and reads its printed rows. */
final class ReportRows {
	static final String DATA = "stubs/data/rpt.json";

	private ReportRows() {
	}

	static String report(String... args) throws Exception {
		return runWith(DATA, args);
	}

	static String runWith(String data, String... args) throws Exception {
		return LauncherRun.runOn(data, "report", args);
	}

	/** The printed report row number n (from 1), e.g. "yrpg_operator=张三, yrpg_amount=3, ...". */
	static String row(String out, int n) {
		for (String line : out.split("\n")) {
			// The ": " after the number keeps row 1 from matching row 10.
			if (line.startsWith("  " + n + ": ")) {
				return line.substring(line.indexOf(": ") + 2);
			}
		}
		// fail throws, so the null return is never reached.
		fail("no report row " + n + " in\n" + out);
		return null;
	}

	static void assertRows(String out, int count) {
		// The trailing newline keeps a count of 1 from matching 12.
		assertTrue(out.contains("report rows: " + count + "\n"), out);
	}

	/** The sample data with its current period 2026-12 moved onto today's month and 2026-11 onto the month before. */
	static String dataForToday() throws Exception {
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		LocalDate prev = first.minusMonths(1);
		String text = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8);
		// Whole period records are replaced as exact text, so period() must build the same spacing
		// as the sample. For example, if today is in May, the current period becomes periodnumber
		// 5, ending on the 31st. The previous period becomes April, and the two bizdates and the
		// year move with them.
		text = text.replace(period(LocalDate.of(2026, 12, 1)), period(first))
				.replace(period(LocalDate.of(2026, 11, 1)), period(prev))
				.replace("\"yrpg_bizdate\": \"2026-12-01\"", "\"yrpg_bizdate\": \"" + first + "\"")
				.replace("\"yrpg_bizdate\": \"2026-11-15\"", "\"yrpg_bizdate\": \"" + prev.withDayOfMonth(15) + "\"")
				.replace("\"yrpg_year\": \"2026-01-01\"", "\"yrpg_year\": \"" + first.getYear() + "-01-01\"");
		File moved = File.createTempFile("rpt-today", ".json");
		// The temporary file is removed when the JVM exits.
		moved.deleteOnExit();
		Files.write(moved.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return moved.getPath();
	}

	private static String period(LocalDate first) {
		return "\"periodyear\": " + first.getYear() + ", \"periodnumber\": " + first.getMonthValue() + ", \"begindate\": \"" + first
				+ "\", \"enddate\": \"" + first.withDayOfMonth(first.lengthOfMonth()) + "\"";
	}
}
