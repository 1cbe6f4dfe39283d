/*
 * Test helpers that drive the launcher in-process and then read saved bills back through
 * BusinessDataServiceHelper. run captures everything the launcher prints, and runOn puts --data
 * and a command ahead of the step arguments. dataFile and sampleDataForToday write temporary JSON
 * data files. bill, entryRow and assertDecimal check what a run persisted, failing the test when a
 * unique bill or a matching row is missing.
 */
package yrpg.slm.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Launcher;

/**
 * Runs the launcher in-process, as the README's command does, and reads back what the run saved.
 */
public final class LauncherRun {
	private LauncherRun() {
	}

	public static String run(String... args) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Both the autoflushing PrintStream and the decoding use UTF-8, so Chinese output survives
		// for the tests' contains checks.
		Launcher.run(args, new PrintStream(bytes, true, "UTF-8"));
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs one launcher command on one data file. */
	public static String runOn(String data, String command, String... args) throws Exception {
		// Three fixed slots come before the caller's arguments: --data, the file path and the
		// command.
		String[] all = new String[args.length + 3];
		all[0] = "--data";
		all[1] = data;
		all[2] = command;
		System.arraycopy(args, 0, all, 3, args.length);
		return run(all);
	}

	/** The sample data with its December 2026 period moved onto the current month, for tasks that read the clock. */
	public static String sampleDataForToday(String file) throws Exception {
		LocalDate today = LocalDate.now();
		String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		// The replacement is literal, so the file must hold exactly this key order and spacing.
		// The period keeps number 12 but moves to the current year, begins on the first of the
		// month and ends at 23:59:59 on its last day.
		text = text.replace("\"periodyear\": 2026, \"periodnumber\": 12, \"begindate\": \"2026-12-01\", \"enddate\": \"2026-12-31\"",
				"\"periodyear\": " + today.getYear() + ", \"periodnumber\": 12, \"begindate\": \"" + today.withDayOfMonth(1)
						+ "\", \"enddate\": \"" + today.withDayOfMonth(today.lengthOfMonth()) + " 23:59:59\"");
		// yrpg_year moves to the current year too, so it agrees with the moved period.
		text = text.replace("\"yrpg_year\": \"2026-01-01\"", "\"yrpg_year\": \"" + today.getYear() + "-01-01\"");
		return dataFile("saledaily-today", text);
	}

	/** A data file for --data, holding the given JSON text, deleted when the run ends. */
	public static String dataFile(String prefix, String json) throws Exception {
		File file = File.createTempFile(prefix, ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	public static DynamicObject bill(String entity, QFilter filter) {
		DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
		// Exactly one bill must match; zero or several fails the test, naming the entity.
		assertEquals(1, bills.length, "one " + entity + " expected");
		return bills[0];
	}

	public static DynamicObject entryRow(DynamicObject bill, String entry, String orgField, long orgId) {
		for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
			// Rows with an empty org field are skipped, and the first row with the matching org id
			// is returned.
			if (row.getDynamicObject(orgField) != null && row.getDynamicObject(orgField).getLong("id") == orgId) {
				return row;
			}
		}
		// fail throws, so the return below only satisfies the method's return type.
		fail("no row of org " + orgId + " in " + entry);
		return null;
	}

	public static void assertDecimal(String expected, DynamicObject row, String field) {
		BigDecimal actual = row.getBigDecimal(field);
		// compareTo ignores scale, so an expected "12" matches a stored 12.00.
		if (new BigDecimal(expected).compareTo(actual) != 0) {
			fail(field + ": expected " + expected + " but was " + actual);
		}
	}
}
