/*
 * Runs the month-end close bill's closeacct, unclose and initialize operations, and the account
 * bill's submit, through the launcher. It then checks the closing bill's current period and close
 * log row, the account bills' close flags, the summary table and the printed close event.
 * TodayData moves the data so that period 12 is the current month and 13 the next. The expected
 * log text is built from YearMonth.now() with number so that it follows the same month. The submit
 * test reads operate.json unmoved.
 */
package yrpg.slm.exp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import java.time.YearMonth;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Month-end close, reopen, period initialisation and the submit check against the closed period,
 * run through the launcher on stubs/data/operate.json (org ORG1 is in the current month's period 12).
 */
class MonthEndCloseOpPluginsTest {
	private static final String DATA = "stubs/data/operate.json";

	/**
	 * Formats a month as year plus two-digit month, so March 2026 gives "202603".
	 */
	private static String number(YearMonth ym) {
		return String.format("%d%02d", ym.getYear(), ym.getMonthValue());
	}

	@Test
	void closeAcctAdvancesThePeriodRunsTheSqlAndFiresTheEvent() throws Exception {
		// Closes closing bill 1 on data moved onto this month.
		String out = run("--data", TodayData.of(DATA), "op", "yrpg_closingendmonth", "closeacct", "1");
		assertTrue(out.contains("success: true"), out);
		DynamicObject closing = bill("yrpg_closingendmonth", new QFilter("id", "=", 1L));
		// On success the period moves from 12 to 13, and the bill's close reason and its first log
		// row are both set to 1.
		assertEquals(13L, closing.getLong("yrpg_nowperiod_id"));
		assertEquals("1", closing.getString("yrpg_closereason"));
		DynamicObject log = closing.getDynamicObjectCollection("yrpg_closeentryentity").get(0);
		assertEquals("1", log.getString("yrpg_closeresult"));
		assertEquals("由" + number(YearMonth.now()) + "期间关账操作为" + number(YearMonth.now().plusMonths(1)) + "期间",
				log.getString("yrpg_newperiod"));
		// Only the closing org's account bill 81 is flagged closed; bill 82 belongs to another
		// org.
		assertTrue(bill("yrpg_exp_accountbill", new QFilter("id", "=", 81L)).getBoolean("yrpg_isclose"));
		assertFalse(bill("yrpg_exp_accountbill", new QFilter("id", "=", 82L)).getBoolean("yrpg_isclose"), "another org's bill");
		// the given SQL moved the summary row, and the close event carries the next period
		assertEquals(13L, bill("yrpg_exp_closesaccountsum", new QFilter("id", "=", 900L)).getLong("yrpg_period_id"));
		assertTrue(out.contains("== event slm_exp_530_closeperiodpush {") && out.contains("\"peiodid\":13"), out);
	}

	@Test
	void closeAcctKeepsThePeriodWhileABillIsOpen() throws Exception {
		// The replacement sets bill AB81 from status C to A, so an unaudited bill blocks the
		// close.
		String data = TodayData.of(DATA, "\"billno\": \"AB81\", \"billstatus\": \"C\"", "\"billno\": \"AB81\", \"billstatus\": \"A\"");
		String out = run("--data", data, "op", "yrpg_closingendmonth", "closeacct", "1");
		DynamicObject closing = bill("yrpg_closingendmonth", new QFilter("id", "=", 1L));
		// A blocked close keeps period 12 and writes 0 as both reason and result, with a tooltip
		// naming the org.
		assertEquals(12L, closing.getLong("yrpg_nowperiod_id"));
		assertEquals("0", closing.getString("yrpg_closereason"));
		DynamicObject log = closing.getDynamicObjectCollection("yrpg_closeentryentity").get(0);
		assertEquals("0", log.getString("yrpg_closeresult"));
		assertEquals("Org one费用核算单类型单据存在不符合关账条件的单据，请处理后再关账!", log.getString("yrpg_tooltips"));
		// No bill is flagged closed, the summary row stays in period 12 and no event is printed.
		assertFalse(bill("yrpg_exp_accountbill", new QFilter("id", "=", 80L)).getBoolean("yrpg_isclose"));
		assertEquals(12L, bill("yrpg_exp_closesaccountsum", new QFilter("id", "=", 900L)).getLong("yrpg_period_id"));
		assertFalse(out.contains("slm_exp_530_closeperiodpush"), out);
	}

	@Test
	void uncloseReturnsTheOrgToTodaysPeriod() throws Exception {
		// The org starts in period 13, and unclose brings it back to this month's period 12 with
		// reason and result 2.
		String data = TodayData.of(DATA, "\"yrpg_nowperiod\": 12", "\"yrpg_nowperiod\": 13");
		run("--data", data, "op", "yrpg_closingendmonth", "unclose", "1");
		DynamicObject closing = bill("yrpg_closingendmonth", new QFilter("id", "=", 1L));
		assertEquals(12L, closing.getLong("yrpg_nowperiod_id"));
		assertEquals("2", closing.getString("yrpg_closereason"));
		DynamicObject log = closing.getDynamicObjectCollection("yrpg_closeentryentity").get(0);
		assertEquals("2", log.getString("yrpg_closeresult"));
		assertEquals("由" + number(YearMonth.now().plusMonths(1)) + "期间反关账操作为" + number(YearMonth.now()) + "期间",
				log.getString("yrpg_newperiod"));
	}

	@Test
	void initializeInsertsTodaysPeriodIntoTheSummary() throws Exception {
		// Initialize on moved data adds a summary row for the current period.
		String out = run("--data", TodayData.of(DATA), "op", "yrpg_closingendmonth", "initialize", "1");
		assertTrue(out.contains("success: true"), out);
		// Any row other than the prepared row 900 is the one that initialize inserted.
		DynamicObject row = bill("yrpg_exp_closesaccountsum", new QFilter("id", "!=", 900L));
		assertEquals(12L, row.getLong("yrpg_period_id"), "a period id, not the period type id 5");
	}

	@Test
	void submitIsRefusedForABillBeforeTheClosedPeriod() throws Exception {
		// Bills 10 and 11 are submitted together. Bill 10 lies before the closed period, and
		// nothing is written for either bill.
		String out = run("--data", DATA, "op", "yrpg_exp_accountbill", "submit", "10", "11");
		assertTrue(out.contains("message: 单据期间小于月末关账当前期间，不允许提交！"), out);
		assertTrue(out.contains("== records saved or deleted: 0"), out);
		// Bill 11 submitted alone goes through to status B.
		run("--data", DATA, "op", "yrpg_exp_accountbill", "submit", "11");
		assertEquals("B", bill("yrpg_exp_accountbill", new QFilter("id", "=", 11L)).getString("billstatus"));
	}
}
