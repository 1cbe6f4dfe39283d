/*
 * Runs the push, pull and calculation tasks with the launcher's task command on a fixed data file,
 * passing each task's parameters as "key=value" arguments. It then loads the bills the run wrote
 * and checks their links, periods and amounts. DEC_FROM and DEC_TO bound December 2026, the period
 * the data's period 12 covers. The tasks that read the clock run on forToday, a temporary copy
 * with its periods and timestamps moved around the present. count measures how often a text occurs
 * in the printed output.
 */
package yrpg.slm.exp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.dataFile;
import static yrpg.slm.exp.LauncherRun.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The push, pull and calculation tasks, run through the launcher on stubs/data/tasks.json. */
class PushPullCalcTasksTest {
	private static final String DATA = "stubs/data/tasks.json";
	/**
	 * Whole-day bounds given as task parameters: from midnight on the first to the last second of
	 * the 31st.
	 */
	private static final String DEC_FROM = "startdate=2026-12-01 00:00:00";
	private static final String DEC_TO = "enddate=2026-12-31 23:59:59";

	@Test
	void accountPushTaskAllocatesExpensesOntoSettlementBills() throws Exception {
		// matchruleJson is passed with an empty value.
		run("--data", DATA, "task", "AccountPushTask", "org=ORG1", "period=12", "matchruleJson=");
		// New settlement bills are told apart from seeded ones by their generated number prefix.
		DynamicObject[] settle = bills("yrpg_exp_settlebill", new QFilter("billno", "like", "YRPG_EXP_SETTLEBILL-%"));
		assertEquals(2, settle.length); // AB201 and AB202: AB203 is another org, AB204 another period
		// Picks the new settlement bill whose entry carries team code 3.
		DynamicObject hospital = bill("yrpg_exp_settlebill", new QFilter("entryentity.yrpg_sale_team_code", "=", 3L)
				.and(new QFilter("billno", "like", "YRPG_EXP_SETTLEBILL-%")));
		assertEquals(12L, hospital.getDynamicObject("yrpg_period1").getLong("id"));
		DynamicObject market = hospital.getDynamicObjectCollection("yrpg_expenseitemdetail").get(0);
		assertEquals(41L, market.getDynamicObject("yrpg_expense_item").getLong("id"));
		assertDecimal("60", market, "yrpg_allocamount"); // 100 * 60%
		assertDecimal("20", hospital.getDynamicObjectCollection("yrpg_expenseitemdetail").get(1), "yrpg_allocamount"); // 40 * 50%
	}

	@Test
	void saleAccountPushTaskPushesTheTeamsUnpushedSettlementBills() throws Exception {
		run("--data", DATA, "task", "SaleAccountPushTask", "org=ORG1", "period=12", "saleteamid=3", "matchruleJson=");
		// SB301 (empty target number) and SB305 (blank); SB302 was pushed, SB303 is team 4, SB304 org 2, SB306 period 11
		DynamicObject[] accounts = bills("yrpg_exp_sale_account", QFilter.of("1 = 1"));
		assertEquals(2, accounts.length);
		for (DynamicObject a : accounts) {
			assertEquals(1L, a.getDynamicObject("org").getLong("id"));
			assertEquals(12L, a.getDynamicObject("yrpg_period").getLong("id"));
			assertEquals(3L, a.getDynamicObject("yrpg_sales_team").getLong("id"));
		}
	}

	@Test
	void budgetAccountPushTaskBooksTheBudgetInTheNextPeriod() throws Exception {
		run("--data", DATA, "task", "BudgetAccountPushTask", "org=ORG1", "period=12", "saleteamid=3", "matchruleJson=");
		DynamicObject[] budgets = bills("yrpg_ebgt_budget_account", QFilter.of("1 = 1"));
		assertEquals(2, budgets.length);
		for (DynamicObject b : budgets) {
			// A run for period 12 books every budget into period 13, the next one.
			assertEquals(13L, b.getDynamicObject("yrpg_period").getLong("id"));
		}
	}

	@Test
	void businessListCaculateTaskRunsTheFormulasPerExpenseItem() throws Exception {
		run("--data", DATA, "task", "BusinessListCaculateTask", "org=1", "period=12", DEC_FROM, DEC_TO, "qf=",
				"entityName=yrpg_exp_businesslist");
		// BL401 (team 01): 10*20*10% = 20, 10*2 = 20, settled 40; BL402: 4*16*5% = 3.2, 8, 11.2
		DynamicObject a = bill("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "=", 401L));
		assertEquals("C", a.getString("billstatus"));
		assertDecimal("20", a, "yrpg_market_expense1");
		assertDecimal("20", a, "yrpg_business_expense");
		assertDecimal("40", a, "yrpg_cale_expense");
		DynamicObject b = bill("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "=", 402L));
		assertDecimal("3.2", b, "yrpg_market_expense1");
		assertDecimal("11.2", b, "yrpg_cale_expense");
		// The source list is flagged as accounted, and its yrpg_hesuan field holds the number of
		// the account bill made from it.
		DynamicObject list = bill("yrpg_exp_businesslist", new QFilter("id", "=", 401L));
		assertTrue(list.getBoolean("yrpg_is_accountbill"));
		assertEquals(a.getString("billno"), list.getString("yrpg_hesuan"));
		// Lists 403 to 405 get no account bill.
		assertEquals(0, bills("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "in", new Long[] { 403L, 404L, 405L })).length);
	}

	@Test
	void createBusinessListTaskDispatchesTheCalculationPerDateSlice() throws Exception {
		// Sets the slice length to 10 days. The finally block clears the property even when the
		// run throws, so later tests see the default.
		System.setProperty("yrpg.exp.businesslistdivideday", "10");
		String out;
		try {
			out = run("--data", DATA, "task", "CreateBusinessListTask");
		} finally {
			System.clearProperty("yrpg.exp.businesslistdivideday");
		}
		// December in slices of 10 days, business lists and invoices each: 6 jobs
		assertEquals(6, count(out, "status=COMPLETED"), out);
		assertFalse(out.contains("status=FAILED"), out);
		// The job name carries the org and the bounds of the slice from the 11th to the 20th,
		// formatted as yyyyMMdd-HHmmss.
		assertTrue(out.contains("name=业务清单计算生成费用核算单ORG1_20261211-000000_20261220-235959"), out);
		assertDecimal("11.2", bill("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "=", 402L)), "yrpg_cale_expense");
		DynamicObject invoice = bill("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "=", 501L));
		assertDecimal("30", invoice, "yrpg_market_expense1"); // 5 * 30 * 20%
		assertDecimal("30", invoice, "yrpg_cale_expense");
		// The bill made from an invoice records the invoice id.
		assertEquals(501L, invoice.getLong("yrpg_invoiceid"));
	}

	@Test
	void businessPriceMatchTaskPricesTheUnpricedInvoicesOfThisAndTheLastPeriod() throws Exception {
		// The task chooses this period and the last one from the clock, so the periods are first
		// moved around yesterday's month.
		run("--data", forToday(DATA), "task", "BusinessPriceMatchTask");
		DynamicObject current = bill("yrpg_invoice_account", new QFilter("id", "=", 601L));
		assertEquals("PS030-2", current.getString("yrpg_markepricenum"));
		assertDecimal("20", current, "yrpg_standard_price");
		DynamicObject last = bill("yrpg_invoice_account", new QFilter("id", "=", 602L));
		assertEquals("PS030-1", last.getString("yrpg_markepricenum")); // billed 2026-11-15: the older price entry
		assertDecimal("18", last, "yrpg_standard_price");
		assertDecimal("5", bill("yrpg_invoice_account", new QFilter("id", "=", 603L)), "yrpg_standard_price");
	}

	@Test
	void dataTransformTaskClearsThePeriodThenPullsEachOrgAndSlice() throws Exception {
		String out = run("--data", DATA, "task", "DataTransformTask", "period=12");
		// Of the seeded daily list copies, only 1001 is deleted.
		assertTrue(out.contains("deleted yrpg_exp_businesslis_copy 1001"), out);
		assertFalse(out.contains("deleted yrpg_exp_businesslis_copy 1002"), out);
		// One retail pull job is dispatched and completed for each of the three orgs and slices
		// this data yields.
		assertEquals(3, count(out, "taskclassname=yrpg.slm.exp.task.GetRetailFromLxTask, status=COMPLETED"), out);
		assertEquals(1L, bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "SF802")).getDynamicObject("yrpg_provincial_company").getLong("id"));
		DynamicObject other = bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "SF804"));
		// SF804 gets org 2 as its provincial company, customer 9 as its first tier, and period 12.
		assertEquals(2L, other.getDynamicObject("yrpg_provincial_company").getLong("id"));
		assertEquals(9L, other.getDynamicObject("yrpg_onecustomer").getLong("id"));
		assertEquals(12L, other.getDynamicObject("yrpg_period").getLong("id"));
	}

	@Test
	void dataTransformTaskKeepsTheTargetOfAnEntryNotPulled() throws Exception {
		// The pull config has two entries on the same source: a pulled one targeting the daily
		// list copy and an unpulled one targeting the account bill copy. Account bill 1101 is
		// seeded in period 12.
		String unpulled = dataFile("tasks-unpulled", "{\"bos_entityobject\": [{\"id\": \"yrpg_exp_accountbill_copy\", \"number\": \"yrpg_exp_accountbill_copy\"}],"
				+ " \"yrpg_exp_pullflowconfig\": [{\"id\": 901, \"billstatus\": \"C\", \"entryentity\": [{\"yrpg_ispull\": true,"
				+ " \"yrpg_sourcebill\": \"rm_mkt_finish_sell_flow\", \"yrpg_targetbill\": \"yrpg_exp_businesslis_copy\", \"yrpg_divideday\": 10},"
				+ " {\"yrpg_ispull\": false, \"yrpg_sourcebill\": \"rm_mkt_finish_sell_flow\", \"yrpg_targetbill\": \"yrpg_exp_accountbill_copy\"}]}],"
				+ " \"yrpg_exp_accountbill_copy\": [{\"id\": 1101, \"billstatus\": \"C\", \"yrpg_period\": 12}]}");
		String out = run("--data", DATA, "--data", unpulled, "task", "DataTransformTask", "period=12");
		assertTrue(out.contains("deleted yrpg_exp_businesslis_copy 1001"), out);
		// The period is cleared only for targets that are pulled, so 1101 survives.
		assertFalse(out.contains("deleted yrpg_exp_accountbill_copy 1101"), out);
	}

	@Test
	void getBusinesslistFromLxTaskPullsTheSellFlowsIntoBusinessLists() throws Exception {
		run("--data", DATA, "task", "GetBusinesslistFromLxTask", "type=yrpg_exp_businesslist", "org=OFF3", DEC_FROM, DEC_TO, "period=12");
		assertEquals(2, bills("yrpg_exp_businesslist", new QFilter("billno", "like", "SF%")).length); // SF803 is November
		DynamicObject second = bill("yrpg_exp_businesslist", new QFilter("billno", "=", "SF802"));
		assertEquals(1L, second.getDynamicObject("yrpg_provincial_company").getLong("id")); // OFF3's provincial company
		assertEquals(8L, second.getDynamicObject("yrpg_onecustomer").getLong("id")); // first tier of C9
		assertEquals(12L, second.getDynamicObject("yrpg_period").getLong("id"));
		assertEquals(61L, second.getDynamicObject("yrpg_province").getLong("id"));
	}

	@Test
	void getRetailFromLxTaskPullsIntoTheDailyList() throws Exception {
		run("--data", DATA, "task", "GetRetailFromLxTask", "sourceBillKey=rm_mkt_finish_sell_flow",
				"targetBillKey=yrpg_exp_businesslis_copy", "org=OFF3", DEC_FROM, "enddate=2026-12-20 23:59:59", "period=12");
		// With the window ending on the 20th, SF801 and SF802 are both pulled, and SF801 gets
		// customer 8 as its first tier.
		assertEquals(2, bills("yrpg_exp_businesslis_copy", new QFilter("billno", "in", new String[] { "SF801", "SF802" })).length);
		assertEquals(8L, bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "SF801")).getDynamicObject("yrpg_onecustomer").getLong("id"));
	}

	@Test
	void getRetailFromLxTaskSavesTheLogOfAFailedConversion() throws Exception {
		// SF805 has no org: the org conversion plug-in fails the push, which must reach the log
		run("--data", DATA, "task", "GetRetailFromLxTask", "sourceBillKey=rm_mkt_finish_sell_flow",
				"targetBillKey=yrpg_exp_businesslis_copy", "org=", "startdate=2026-12-21 00:00:00", DEC_TO, "period=12");
		DynamicObject log = bill("yrpg_exp_business_log", new QFilter("yrpg_number", "=", "SF805"));
		assertEquals("A", log.getString("yrpg_operation"));
		// The log records the target entity of the failed push.
		assertEquals("yrpg_exp_businesslis_copy", log.getString("yrpg_entity"));
	}

	@Test
	void invoiceTimedPushTaskPushesTheLastSixtyDaysToDailySellFlows() throws Exception {
		run("--data", forToday(DATA), "task", "InvoiceBusinessListTimedPushTask");
		// INV702 is 90 days old, INV703 another customer segment, INV704 another order type
		DynamicObject flow = bill("rm_mkt_sell_flow_day", QFilter.of("1 = 1"));
		assertEquals("INV701", flow.getString("billno"));
		assertEquals(1L, flow.getDynamicObject("org").getLong("id"));
	}

	private static DynamicObject[] bills(String entity, QFilter filter) {
		// Wraps one filter in an array and loads only the id field.
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
	}

	private static int count(String text, String part) {
		// Pattern.quote makes the text literal, and limit -1 keeps trailing empty pieces, so a
		// match at the very end still counts: "a,b," split on "," gives 3 pieces, so 2 matches.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * The data with periods 11, 12, 13 moved to the months around yesterday (12 = yesterday's month)
	 * and the timed invoices (written for 2026-12-18) moved to 10 and 90 days before now.
	 */
	private static String forToday(String file) throws Exception {
		String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		// Yesterday's month, so on the first of a month the data's period 12 becomes the previous
		// month.
		LocalDate month = LocalDate.now().minusDays(1).withDayOfMonth(1);
		// Matches each period record with id 11, 12 or 13 and periodtype 5 as written in the file,
		// from its opening brace to the first closing brace.
		Matcher m = Pattern.compile("\\{\"id\": (1[123]), \"number\": \"\\d+\", \"periodtype\": 5, [^}]*\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Id 11 becomes the month before, 12 the month itself and 13 the month after.
			LocalDate begin = month.plusMonths(Integer.parseInt(m.group(1)) - 12);
			// The number is year and month without padding; 2027 and 1 give "20271". The
			// replacement text holds no $ or backslash, so appendReplacement takes it as written.
			m.appendReplacement(sb, "{\"id\": " + m.group(1) + ", \"number\": \"" + begin.getYear() + begin.getMonthValue()
					+ "\", \"periodtype\": 5, \"periodyear\": " + begin.getYear() + ", \"periodnumber\": " + begin.getMonthValue()
					+ ", \"begindate\": \"" + begin + "\", \"enddate\": \"" + begin.withDayOfMonth(begin.lengthOfMonth()) + " 23:59:59\"}");
		}
		m.appendTail(sb);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		// Exact timestamps are swapped: the one on 2026-12-08 becomes 10 days before now, and the
		// one on 2026-09-19 becomes 90 days before now.
		text = sb.toString().replace("2026-12-08 10:00:00", LocalDateTime.now().minusDays(10).format(f))
				.replace("2026-09-19 10:00:00", LocalDateTime.now().minusDays(90).format(f));
		File moved = File.createTempFile("tasks-today", ".json");
		moved.deleteOnExit();
		Files.write(moved.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return moved.getPath();
	}
}
