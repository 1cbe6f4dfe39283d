/*
 * Runs the daily summary task through the launcher's task command on saledaily.json merged with
 * dailycheck.json, at a fixed current time. It then checks which check bill the task submitted and
 * how it switched the view permission and pull flags. A variant of the coefficient data, built
 * with TodayData's replacements, takes the all-in-range path. A last test audits a prepared error
 * bill on operate.json.
 */
package yrpg.slm.exp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The daily bill check (CheckDataIsCorrect, run after the summary task saves the bill) against the
 * coefficient config in stubs/data/dailycheck.json, and the audit of an error bill.
 */
class DailyErrorDataTest {
	private static final String SALEDAILY = "stubs/data/saledaily.json";
	private static final String CHECK = "stubs/data/dailycheck.json";
	private static final String TASK = "yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceSummaryTask";
	/**
	 * Fixes the time the task treats as now, so the data's dates are read against a known day
	 * instead of the clock.
	 */
	private static final String NOW = "nowDate=2026-03-15 10:00:00";

	@Test
	void summaryTaskChecksTheBillAndSubmitsAnErrorBill() throws Exception {
		// The two --data options are loaded together for a single run.
		run("--data", SALEDAILY, "--data", CHECK, "task", TASK, NOW);
		// ZJ base (team 03): (31 - 29) / 100 = 0.02 lies outside -0.01..0.01; hospital 0.01 and retail 0.02 lie inside 0.05
		DynamicObject error = bill("yrpg_exp_dailyerrordata", QFilter.of("1 = 1"));
		assertEquals("B", error.getString("billstatus"));
		// Only the base team of ZJ falls out of range, so the error bill has exactly one entry
		// row.
		assertEquals(1, error.getDynamicObjectCollection("entryentity").size());
		DynamicObject row = error.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("ZJ", row.getDynamicObject("yrpg_org").getString("number"));
		assertEquals("03", row.getDynamicObject("yrpg_saleteam").getString("number"));
		assertEquals("基层公立队伍对比前日增长为0.02,不在(-0.01——0.01)内,请及时分析异常数据产生原因！", row.getString("yrpg_message"));
		// A failed check turns off view permission row 8101 and pull flag 8201, and leaves
		// permission row 8102 as it was.
		assertFalse(bill("yrpg_exp_saledailyperm", new QFilter("id", "=", 8101L)).getBoolean("yrpg_enable_look"));
		assertTrue(bill("yrpg_exp_saledailyperm", new QFilter("id", "=", 8102L)).getBoolean("yrpg_enable_look"), "row 2 untouched");
		assertFalse(bill("yrpg_exp_pull_enable", new QFilter("id", "=", 8201L)).getBoolean("yrpg_enable"));
	}

	@Test
	void summaryTaskSubmitsACorrectDataBillWhenAllRatesAreInRange() throws Exception {
		// with a team 05 row too, which the check has no daily rate for
		String data = TodayData.of(CHECK, "\"yrpg_coefficient\": 0.01", "\"yrpg_coefficient\": 0.05", "\"yrpg_saleteam\": 12, \"yrpg_coefficient\": 0.05, \"yrpg_discoefficient\": 0.05}",
				"\"yrpg_saleteam\": 12, \"yrpg_coefficient\": 0.05, \"yrpg_discoefficient\": 0.05}, {\"yrpg_entry_org\": 101,"
				+ " \"yrpg_saleteam\": 15, \"yrpg_coefficient\": 0.05, \"yrpg_discoefficient\": 0.05}",
				"\"yrpg_exp_pull_enable\"", "\"yrpg_exp_saleteam\": [{\"id\": 15, \"number\": \"05\", \"name\": \"商业\"}], \"yrpg_exp_pull_enable\"");
		// The replacements raise the coefficient from 0.01 to 0.05, so the rate of 0.02 falls
		// inside the range. They also add a configuration row and a sale team for team 05, which
		// has no daily rate to compare.
		run("--data", SALEDAILY, "--data", data, "task", TASK, NOW);
		// With every rate in range, a correct data bill is submitted instead and the pull flag
		// stays on.
		assertEquals("B", bill("yrpg_exp_correctdata", QFilter.of("1 = 1")).getString("billstatus"));
		assertTrue(bill("yrpg_exp_pull_enable", new QFilter("id", "=", 8201L)).getBoolean("yrpg_enable"));
	}

	@Test
	void auditOfAnErrorBillTurnsTheViewAndPullFlagsBackOn() throws Exception {
		// Audits error bill 50 from the operate data.
		String out = run("--data", "stubs/data/operate.json", "op", "yrpg_exp_dailyerrordata", "audit", "50");
		assertTrue(out.contains("success: true"), out);
		assertEquals("C", bill("yrpg_exp_dailyerrordata", new QFilter("id", "=", 50L)).getString("billstatus"));
		assertTrue(bill("yrpg_exp_saledailyperm", new QFilter("id", "=", 60L)).getBoolean("yrpg_enable_look"));
		// Only permission row 60 is switched back on; row 61 stays off.
		assertFalse(bill("yrpg_exp_saledailyperm", new QFilter("id", "=", 61L)).getBoolean("yrpg_enable_look"), "only row 1");
		assertTrue(bill("yrpg_exp_pull_enable", new QFilter("id", "=", 70L)).getBoolean("yrpg_enable"));
	}
}
