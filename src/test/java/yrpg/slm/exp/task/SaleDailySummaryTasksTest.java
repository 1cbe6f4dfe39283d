/*
 * Runs the daily sales summary tasks through LauncherRun against a JSON sample data file and
 * checks the bills they save. Each test calls run with one or more --data files, the word task and
 * a task class, and the saleDailyTasks tasks also get a nowDate setting for 2026-03-15 10:00. The
 * test then reads the saved bill back with bill and a QFilter, picks an entry row by org or office
 * id with entryRow, and compares decimal fields with assertDecimal. The older tasks in the task
 * package get no nowDate; their data goes through LauncherRun.sampleDataForToday, plus extra files
 * written by LauncherRun.dataFile. Rates are fractions in the newer bills (0.282 for 141 over 500)
 * and percentages in the older one (34.4 for 172 over 500).
 */
package yrpg.slm.exp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.entryRow;
import static yrpg.slm.exp.LauncherRun.run;

import java.time.LocalDate;
import java.time.Year;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import yrpg.slm.exp.LauncherRun;

/** The daily sales bill tasks, run through the launcher on stubs/data/saledaily.json. */
class SaleDailySummaryTasksTest {
	/**
	 * Relative path of the JSON sample data, passed after --data; the newer task tests use it as
	 * is, the older ones through LauncherRun.sampleDataForToday.
	 */
	private static final String DATA = "stubs/data/saledaily.json";
	/**
	 * Setting passed after the task class name; the expected RB20260315 bill number and the
	 * 2026-03-15 midnight date filters below follow from this day.
	 */
	private static final String NOW = "nowDate=2026-03-15 10:00:00";

	@Test
	void summaryTaskRebuildsTodaysBill() throws Exception {
		// run returns the launcher's output text, which assertTrue also shows as its failure
		// message.
		String out = run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceSummaryTask", NOW);
		// The task saves over bill 7004 from the sample data rather than under a new id, and the
		// output names that id.
		assertTrue(out.contains("saved yrpg_exp_sale_dailybill 7004"), out);
		DynamicObject bill = bill("yrpg_exp_sale_dailybill", new QFilter("id", "=", 7004L));
		assertEquals("RB20260315", bill.getString("billno"));
		// A size of two means the rows for orgs 101 and 102 read below are the only ones in this
		// entry.
		assertEquals(2, bill.getDynamicObjectCollection("yrpg_entry_hosandbase").size());
		DynamicObject a = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 101L);
		assertDecimal("500", a, "yrpg_monthindex_t");
		assertDecimal("141", a, "yrpg_amount_t_kp");
		// 0.282 is 141 / 500, the amount over the month index checked above.
		assertDecimal("0.282", a, "yrpg_rate_t_kp");
		assertDecimal("0.02", a, "yrpg_compare_t_y_kp");
		assertDecimal("0.175", a, "yrpg_compare_t_lm_kp");
		assertDecimal("0", a, "yrpg_compare_h_lm_cx");
		assertDecimal("510", a, "yrpg_year_acc_t_kp");
		assertDecimal("0.34", a, "yrpg_accrate_t_kp");
		// org 102 has no base-level index: the totals are the hospital figures
		DynamicObject b = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 102L);
		assertDecimal("21", b, "yrpg_amount_t_kp");
		assertDecimal("21", b, "yrpg_amount_h_kp");
		DynamicObject retail = entryRow(bill, "yrpg_entry_retail", "yrpg_org_r", 201L);
		assertDecimal("100", retail, "yrpg_monthindex_r");
		assertDecimal("0.4", retail, "yrpg_accrate_r_kp");
		DynamicObject office = entryRow(bill, "yrpg_entry_office", "yrpg_office", 301L);
		assertDecimal("0.3525", office, "yrpg_rate_o_kp");
	}

	@Test
	void summaryTasksGiveAnOrgWithoutBaseIndexItsHospitalIndexAsTotal() throws Exception {
		// Both versions of the summary task must give org 102 the same values; each pair is a
		// class name under saleDailyTasks and the bill entity that task saves.
		for (String[] task : new String[][] { { "SaleDailyRptSourceSummaryTask", "yrpg_exp_sale_dailybill" },
				{ "SaleDailyRptSourceSummaryV2Task", "yrpg_exp_saledailybill_v2" } }) {
			run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks." + task[0], NOW);
			// The bill is found by date, not by id: any bill dated from midnight of 2026-03-15,
			// the day set by NOW.
			DynamicObject bill = bill(task[1], new QFilter("yrpg_date", ">=", java.sql.Timestamp.valueOf("2026-03-15 00:00:00")));
			DynamicObject b = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 102L);
			assertDecimal("200", b, "yrpg_monthindex_t");
			// 0.105 is 21 / 200, org 102's amount from the first test over its hospital month
			// index.
			assertDecimal("0.105", b, "yrpg_rate_t_kp");
		}
	}

	@Test
	void summaryV2TaskCreatesTheBillFromTheRightSnapshots() throws Exception {
		run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceSummaryV2Task", NOW);
		DynamicObject bill = bill("yrpg_exp_saledailybill_v2", new QFilter("yrpg_date", ">=", java.sql.Timestamp.valueOf("2026-03-15 00:00:00")));
		DynamicObject a = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 101L);
		assertDecimal("141", a, "yrpg_amount_t_kp");
		// the 18:00 snapshot of yesterday (999) lies after the cut-off and is not compared with
		assertDecimal("0.02", a, "yrpg_compare_t_y_kp");
		assertDecimal("0.175", a, "yrpg_compare_t_lm_kp");
		assertDecimal("0.34", a, "yrpg_accrate_t_kp");
	}

	@Test
	void kpSummaryTaskCreatesTheInvoicingBill() throws Exception {
		run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks.SaleKpDailyRptSourceSummaryTask", NOW);
		DynamicObject bill = bill("yrpg_exp_sale_kpdailybill", new QFilter("yrpg_date", ">=", java.sql.Timestamp.valueOf("2026-03-15 00:00:00")));
		DynamicObject a = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 101L);
		// Org 101 gets the same 141 and 0.02 as on the other summary bills; the retail and office
		// entries below are keyed by yrpg_org_r and yrpg_office instead of yrpg_org.
		assertDecimal("141", a, "yrpg_amount_t_kp");
		assertDecimal("0.02", a, "yrpg_compare_t_y_kp");
		DynamicObject retail = entryRow(bill, "yrpg_entry_retail", "yrpg_org_r", 201L);
		assertDecimal("32", retail, "yrpg_amount_r_kp");
		assertDecimal("11", entryRow(bill, "yrpg_entry_retail", "yrpg_org_r", 202L), "yrpg_amount_r_kp");
		assertDecimal("141", entryRow(bill, "yrpg_entry_office", "yrpg_office", 301L), "yrpg_amount_o_kp");
	}

	@Test
	void olderSummaryTaskBuildsTodaysBill() throws Exception {
		// No nowDate is given to this task; the second --data file adds the periods 2601 to 2611
		// built below.
		run("--data", LauncherRun.sampleDataForToday(DATA), "--data", earlierPeriodsOfThisYear(), "task", "yrpg.slm.exp.task.SaleDailyRptSourceSummaryTask");
		// The new bill is found by its bill number prefix, since its id is not known before the
		// run.
		DynamicObject bill = bill("yrpg_exp_sale_dailybill", new QFilter("billno", "like", "YRPG_EXP_SALE_DAILYBILL-%"));
		DynamicObject a = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 101L);
		assertDecimal("500", a, "yrpg_monthindex_t");
		assertDecimal("172", a, "yrpg_amount_t_kp");
		assertDecimal("141", a, "yrpg_amount_t_cx");
		// This task stores the rate as a percentage: 172 / 500 = 0.344, stored as 34.4.
		assertDecimal("34.4", a, "yrpg_rate_t_kp");
		// the eleven earlier periods (February 888, March 172) and this month's 172, against 500 a month for twelve periods
		assertDecimal("0.2053333333", a, "yrpg_accrate_t_kp");
		assertDecimal("200", entryRow(bill, "yrpg_entry_retail", "yrpg_org_r", 103L), "yrpg_monthindex_r");
		assertDecimal("172", entryRow(bill, "yrpg_entry_office", "yrpg_office", 301L), "yrpg_amount_o_kp");
	}

	@Test
	void olderSummaryTaskKeepsYesterdaysBillAndComparesWithIt() throws Exception {
		// A completed (status C) bill for org 101 with amount 162, dated 23:59:59 on the day
		// before whatever day the test runs, because it is built from LocalDate.now().
		String yesterday = LauncherRun.dataFile("yesterday", "{\"yrpg_exp_sale_dailybill\": [{\"id\": 7005, \"billno\": \"RB-YESTERDAY\", \"billstatus\": \"C\","
				+ " \"yrpg_date\": \"" + LocalDate.now().minusDays(1) + " 23:59:59\", \"yrpg_entry_hosandbase\": [{\"yrpg_org\": 101, \"yrpg_amount_t_kp\": 162}]}]}");
		run("--data", LauncherRun.sampleDataForToday(DATA), "--data", yesterday, "task", "yrpg.slm.exp.task.SaleDailyRptSourceSummaryTask");
		// Bill 7005 must still hold 162 after the run, so the task has left yesterday's bill as it
		// was.
		assertDecimal("162", entryRow(bill("yrpg_exp_sale_dailybill", new QFilter("id", "=", 7005L)), "yrpg_entry_hosandbase", "yrpg_org", 101L), "yrpg_amount_t_kp");
		// The prefix filter cannot match bill 7005, whose number is RB-YESTERDAY.
		DynamicObject bill = bill("yrpg_exp_sale_dailybill", new QFilter("billno", "like", "YRPG_EXP_SALE_DAILYBILL-%"));
		// today's 172 against yesterday's 162, over the month index 500
		assertDecimal("0.02", entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 101L), "yrpg_compare_t_y_kp");
	}

	/** Periods 2601-2611 as this year's periods that ended long ago, whatever the clock says. */
	private static String earlierPeriodsOfThisYear() throws Exception {
		StringBuilder periods = new StringBuilder();
		// Months 1 to 11: for m = 3 this gives id 2603, number 2026-03 and period number 3, with
		// the current year as periodyear.
		for (int m = 1; m <= 11; m++) {
			// Every item except the first is preceded by a comma, so the items join into a valid
			// JSON array.
			periods.append(m == 1 ? "" : ", ").append(String.format("{\"id\": %d, \"number\": \"2026-%02d\", \"periodyear\": %d, \"periodnumber\": %d,"
					+ " \"begindate\": \"2000-01-01\", \"enddate\": \"2000-01-31\", \"periodtype\": 1, \"isadjustperiod\": false}", 2600 + m, m, Year.now().getValue(), m));
		}
		// The items are wrapped as the bd_period list and passed to LauncherRun.dataFile; the test
		// passes its result as a --data argument.
		return LauncherRun.dataFile("earlier-periods", "{\"bd_period\": [" + periods + "]}");
	}

	@Test
	void monthlyReportTaskRefillsBillXsrb001() throws Exception {
		// The monthly report task also gets no nowDate setting.
		run("--data", LauncherRun.sampleDataForToday(DATA), "task", "yrpg.slm.exp.task.SaleDailyRptSourceTask");
		// The task fills the existing bill numbered XSRB001 again rather than creating a bill with
		// a new number.
		DynamicObject bill = bill("yrpg_exp_sale_dailybill", new QFilter("billno", "=", "XSRB001"));
		DynamicObject a = entryRow(bill, "yrpg_entry_hosandbase", "yrpg_org", 101L);
		// yrpg_orgnum holds the org id as a long, 101 here.
		assertEquals(101L, a.getLong("yrpg_orgnum"));
		assertDecimal("500", a, "yrpg_monthindex1");
		assertDecimal("53", a, "yrpg_actualamount1");
		assertDecimal("14.2", a, "yrpg_rate1");
	}

	@Test
	void sendMessageTaskSavesNothing() throws Exception {
		// This task is named without its package, unlike the others, and only the save count in
		// the output is checked.
		String out = run("--data", DATA, "task", "SaleDailySendMessageTask");
		assertTrue(out.contains("== records saved or deleted: 0"), out);
	}
}
