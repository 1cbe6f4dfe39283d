/*
 * Drives the dialogs that start work, and the list items that open them, through the launcher's
 * command line. Each test passes the shared data file, a form or list key and a run of steps (set,
 * f7, select, item, close, click). It then checks the printed output for tips, errors and job
 * lines, and reads the stored records back through the data service to compare fields. The private
 * helpers load entries and records by filter, count scheduler jobs by number prefix and status,
 * and count text in the output. One helper writes a temporary file of running jobs, which a second
 * --data argument lays over the shared data.
 */
package yrpg.slm.exp.plugin.form;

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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The dialogs that start work, run through the launcher on stubs/data/dialogs.json. */
class DialogsTest {
	/**
	 * The path is relative to the working directory and is passed with --data to every run in this
	 * class.
	 */
	private static final String DATA = "stubs/data/dialogs.json";
	/**
	 * The match-rule JSON picks team T01 by yrpg_sales_team.number. The account push test swaps
	 * that field key with a plain string replace, so the key has to stay spelled exactly as it is
	 * here.
	 */
	private static final String TEAM_T01 = "{\"filterCondition\": {\"filterRows\": [{\"fieldName\": \"yrpg_sales_team.number\", \"compareType\": \"=\", \"value\": [\"T01\"]}]}}";

	@Test
	void initPeriodSelectInsertsTheInitialPeriodOnce() throws Exception {
		// OK is clicked twice. The first click stores period 2603, and the second must hit the
		// already-initialised error checked below.
		String out = run("--data", DATA, "form", "yrpg_exp_initperiodselect", "set:yrpg_period=2603", "click:btnok", "click:btnok");
		// The always-true filter reads back the closing-sum row that the first click wrote.
		DynamicObject row = bill("yrpg_exp_closesaccountsum", QFilter.of("1 = 1"));
		assertEquals(2603L, row.getDynamicObject("yrpg_period").getLong("id"));
		assertTrue(out.contains("error: 已初始化期间,不允许重复操作!"), out);
	}

	@Test
	void costSumSelectSumsUnlinkedSettlementEntriesAndLinksThem() throws Exception {
		// the list's SettlebillPushListPlugin answers the same item with the push dialog, opened last: close it first
		String out = run("--data", DATA, "list", "yrpg_exp_settlebill", "item:yrpg_costsum", "close", "set:yrpg_period=2603",
				"set:yrpg_org=101,102", "set:yrpg_saleteam=301,302", "click:btnok");
		// The tip reports two summary rows, one for team 301 and one for team 302.
		assertTrue(out.contains("tip: 计算汇总成功,生成2条汇总数据"), out);
		DynamicObject t01 = bill("yrpg_exp_sale_account", new QFilter("yrpg_sales_team", "=", 301L));
		// JS001 T01 100 + JS002 T01 60; the linked row of JS002, the unaudited JS003 and February's JS004 stay out
		assertDecimal("160", t01, "yrpg_amount");
		// The summary takes org 101 and bill type 8101 from the data file.
		assertEquals(101L, t01.getDynamicObject("org").getLong("id"));
		assertEquals(8101L, t01.getDynamicObject("yrpg_billtype").getLong("id"));
		// Team 302's entries add up to 40.
		assertDecimal("40", bill("yrpg_exp_sale_account", new QFilter("yrpg_sales_team", "=", 302L)), "yrpg_amount");
		// The new summary's id and bill number are written back into the first entry of settlement
		// 5002, which is what links that entry.
		assertEquals(t01.getLong("id"), settleEntry(5002L, 0).getLong("yrpg_targetbillid"));
		assertEquals(t01.getString("billno"), settleEntry(5002L, 0).getString("yrpg_targetbillnumber"));
		// The second entry of 5002 was already linked to 777 and keeps that link.
		assertEquals(777L, settleEntry(5002L, 1).getLong("yrpg_targetbillid"));
		// The first entry of bill 5003 is left unlinked, so its target id reads 0.
		assertEquals(0L, settleEntry(5003L, 0).getLong("yrpg_targetbillid"));
	}

	@Test
	void priceCountSelectSavesQuantityWeightedAveragePrices() throws Exception {
		// Period, orgs and teams are chosen before OK; the teams picked here are the ones the two
		// summaries below are read by.
		String out = run("--data", DATA, "list", "yrpg_exp_aveticketcount", "item:yrpg_pricecount", "set:yrpg_period=2603",
				"set:yrpg_org=101,102", "set:yrpg_saleteam=301,302", "click:btnok");
		// The tip reports two groups of business lists and two summary rows.
		assertTrue(out.contains("tip: 计算汇总成功,业务清单分组2条,生成2条汇总数据"), out);
		// FP001 10 x 2.00 and FP002 30 x 3.00: 110 / 40
		DynamicObject t01 = bill("yrpg_exp_aveticketcount", new QFilter("yrpg_saleteam", "=", 301L));
		assertDecimal("2.75", t01, "yrpg_price");
		// The adjusted price starts out equal to the computed one.
		assertDecimal("2.75", t01, "yrpg_adjustprice");
		// Period 2603 is stored as year 2026 and month 3.
		assertEquals(2026, t01.getInt("yrpg_year"));
		assertEquals(3, t01.getInt("yrpg_month"));
		assertEquals(401L, t01.getDynamicObject("yrpg_customer").getLong("id"));
		// Team 302 comes out at an average price of 4.
		assertDecimal("4", bill("yrpg_exp_aveticketcount", new QFilter("yrpg_saleteam", "=", 302L)), "yrpg_price");
	}

	@Test
	void priceSettingInUseEndsTheReplacedPriceTheDayBefore() throws Exception {
		// The step select:7002/70021 picks bill 7002, entry 70021. The check-audit item then opens
		// the in-use dialog, where select:yrpg_entryentity=0 marks its first row to be ended.
		String out = run("--data", DATA, "list", "yrpg_exp_pricetsettings", "select:7002/70021", "item:yrpg_checkaudit",
				"select:yrpg_entryentity=0", "click:btnok");
		assertTrue(out.contains("operation checkaudit on 1 record(s): success"), out);
		// The replaced entry 70011 now ends the day before the new price starts.
		assertEquals("2026-03-31", day(priceEntry(7001L, 70011L).getDate("yrpg_enddate")));
		// Entry 70012 was not chosen in the dialog and keeps its end date.
		assertEquals("2026-12-31", day(priceEntry(7001L, 70012L).getDate("yrpg_enddate")));
		// The checked entry moves to status Y.
		assertEquals("Y", priceEntry(7002L, 70021L).getString("yrpg_pricestatus"));
	}

	@Test
	void priceSettingInUseRefusesAnOverlapLeftInForce() throws Exception {
		// OK is clicked without choosing a dialog row, so the overlap stays in force and the check
		// is refused.
		String out = run("--data", DATA, "list", "yrpg_exp_pricetsettings", "select:7002/70021", "item:yrpg_checkaudit", "click:btnok");
		assertTrue(out.contains("error: 模板号JG002-1存在相同数据,请修改后复核审核"), out);
		// Both the old end date and the new entry's Z status stay as they were.
		assertEquals("2026-12-31", day(priceEntry(7001L, 70011L).getDate("yrpg_enddate")));
		assertEquals("Z", priceEntry(7002L, 70021L).getString("yrpg_pricestatus"));
		// a second in-use price JG003-1 left unselected: the end date chosen for JG001-1 is rolled back
		String third = dataFile("dialogs-third-price", "{\"yrpg_exp_pricetsettings\": [{\"id\": 7003, \"billstatus\": \"C\","
				+ " \"entryentity\": [{\"id\": 70031, \"yrpg_tempnumber\": \"JG003-1\", \"yrpg_pricestatus\": \"Y\", \"yrpg_pricerank\": 601,"
				+ " \"yrpg_saleforce\": 101, \"yrpg_accountingcode\": 701, \"yrpg_startdate\": \"2026-01-01\", \"yrpg_enddate\": \"2026-12-31\"}]}]}");
		// Two --data arguments: the second file adds bill 7003 on top of the shared data.
		out = run("--data", DATA, "--data", third, "list", "yrpg_exp_pricetsettings", "select:7002/70021", "item:yrpg_checkaudit",
				"select:yrpg_entryentity=0", "click:btnok");
		assertTrue(out.contains("error: 模板号JG002-1存在相同数据,请修改后复核审核"), out);
		// Row 0 was chosen this time, yet 70011's end date is back at 2026-12-31, because the
		// refusal undoes it.
		assertEquals("2026-12-31", day(priceEntry(7001L, 70011L).getDate("yrpg_enddate")));
	}

	@Test
	void dataTransformManualPullClearsThePeriodAndPullsItsFlows() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_exp_datatransform_pull", "set:yrpg_period=2603", "click:btnok");
		assertTrue(out.contains("tip: 请查看任务运行日志"), out);
		// Only one job whose number starts with the period-2603 prefix has completed.
		assertEquals(1, jobs("slm_exp_DataTransform_Manual_Pull_2603_", "COMPLETED").length, out);
		// the period's old copy BC01 goes, February's BC02 stays; OF03's March flows come in three 10-day slices
		assertTrue(out.contains("deleted yrpg_exp_businesslis_copy 5401"), out);
		// The copy 5402 is outside the period and is not deleted.
		assertFalse(out.contains("deleted yrpg_exp_businesslis_copy 5402"), out);
		// March splits into three 10-day slices, giving three completed retail-pull tasks.
		assertEquals(3, count(out, "taskclassname=yrpg.slm.exp.task.GetRetailFromLxTask, status=COMPLETED"), out);
		// Each pulled flow is stamped with provincial company 101.
		for (String no : new String[] { "SF01", "SF02", "SF03" }) {
			assertEquals(101L, bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", no)).getDynamicObject("yrpg_provincial_company").getLong("id"));
		}
		// SF04, dated in February, is not pulled.
		assertEquals(0, load("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "SF04")).length);
	}

	@Test
	void flowPullChoosePullsTheOrgsFlowsOfTheChosenDays() throws Exception {
		// The period is chosen through the f7 lookup. The days 1 to 20 March are split into the
		// slices 1–10 and 11–20.
		String out = run("--data", DATA, "form", "yrpg_exp_flow_pull_period", "f7:yrpg_period=2603", "set:yrpg_org=103",
				"set:yrpg_startdate=2026-03-01", "set:yrpg_enddate=2026-03-20", "click:btnok");
		// The dialog closes itself once the pull is dispatched.
		assertTrue(out.contains("[yrpg_exp_flow_pull_period] close"), out);
		// The second slice's task name carries OF03 and the bounds 2026-03-11 00:00:00 to
		// 2026-03-20 23:59:59.
		assertTrue(out.contains("name=销售流向拉取至业务清单_OF03_2026-03-11 00:00:00_2026-03-20 23:59:59"), out);
		// Two slices give two completed tasks.
		assertEquals(2, count(out, "taskclassname=yrpg.slm.exp.task.GetBusinesslistFromLxTask, status=COMPLETED"), out);
		// SF03 (25th) lies after the chosen days, SF04 is February
		assertEquals(2, load("yrpg_exp_businesslist", new QFilter("billno", "like", "SF%")).length);
		DynamicObject second = bill("yrpg_exp_businesslist", new QFilter("billno", "=", "SF02"));
		assertEquals(101L, second.getDynamicObject("yrpg_provincial_company").getLong("id"));
		// Each pulled list carries the chosen period 2603.
		assertEquals(2603L, second.getDynamicObject("yrpg_period").getLong("id"));
		assertEquals(401L, second.getDynamicObject("yrpg_onecustomer").getLong("id")); // first tier of C02
	}

	@Test
	void businessListCaculateSelectCalculatesTheMatchedListsOfThePeriod() throws Exception {
		// The match rule narrows the calculation to team T01.
		String out = run("--data", DATA, "form", "yrpg_exp_businesslistcal", "set:yrpg_period=2603", "set:yrpg_org=101",
				"set:yrpg_sourcebill=yrpg_exp_businesslist", "set:yrpg_matchrule_json_tag=" + TEAM_T01, "click:btnok");
		assertTrue(out.contains("tip: 请查看任务运行日志执行结果"), out);
		// three 10-day slices of March and the open ranges before and after it
		assertEquals(5, jobs("slm_exp_BusinessList_job", "COMPLETED").length, out);
		// The account bill made from business list 5201 is saved as audited (C).
		DynamicObject a = bill("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "=", 5201L));
		assertEquals("C", a.getString("billstatus"));
		assertDecimal("20", a, "yrpg_market_expense1"); // 10 * 20 * 10%
		assertDecimal("20", a, "yrpg_business_expense");
		// The total is the market and business expenses added together: 20 + 20 = 40.
		assertDecimal("40", a, "yrpg_cale_expense");
		// BL02 is team T02, BL03 org YR02, BL04 already calculated
		assertEquals(0, load("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "in", new Long[] { 5202L, 5203L, 5204L })).length);
	}

	@Test
	void accountPushSettlementPushesTheMatchedAccountBills() throws Exception {
		// Account bills hold the team under yrpg_sale_team_code, so the shared filter is renamed
		// to that key.
		String out = run("--data", DATA, "form", "yrpg_exp_accountpush", "set:yrpg_period=2603", "set:yrpg_org=101",
				"set:yrpg_sourcebill=yrpg_exp_accountbill", "set:yrpg_matchrule_json_tag=" + TEAM_T01.replace("yrpg_sales_team", "yrpg_sale_team_code"),
				"click:btnok");
		// One task, named after the org's number, is dispatched and completes.
		assertTrue(out.contains("name=费用核算单推送费用结算单_YR01, taskclassname=yrpg.slm.exp.task.AccountPushTask, status=COMPLETED"), out);
		// AB01 only: AB02 is team T02, AB03 org YR02, AB04 February
		DynamicObject settle = bill("yrpg_exp_settlebill", new QFilter("billno", "like", "YRPG_EXP_SETTLEBILL-%"));
		// The settlement stores the period under yrpg_period1.
		assertEquals(2603L, settle.getDynamicObject("yrpg_period1").getLong("id"));
		assertEquals(301L, settle.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("yrpg_sale_team_code").getLong("id"));
		assertDecimal("60", settle.getDynamicObjectCollection("yrpg_expenseitemdetail").get(0), "yrpg_allocamount"); // 100 * 60%
	}

	@Test
	void saleAccountPushSumPushesTheUnpushedSettlementBillsPerTeam() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_exp_salepush", "set:yrpg_period=2603", "set:yrpg_org=101", "set:yrpg_saleteam=301,302",
				"set:yrpg_sourcebill=yrpg_exp_settlebill", "click:btnok");
		// Teams 301 and 302 each get a task, so the job line appears twice.
		assertEquals(2, count(out, "name=费用结算单推送费用汇总单_YR01, taskclassname=yrpg.slm.exp.task.SaleAccountPushTask, status=COMPLETED"), out);
		// team T01: JS001 and JS002; team T02: JS001; JS003 is YR02, JS004 February
		DynamicObject[] accounts = load("yrpg_exp_sale_account", QFilter.of("1 = 1"));
		// There are three rows, one for each pair of settlement bill and team listed above.
		assertEquals(3, accounts.length);
		for (DynamicObject a : accounts) {
			assertEquals(101L, a.getDynamicObject("org").getLong("id"));
			assertEquals(2603L, a.getDynamicObject("yrpg_period").getLong("id"));
		}
	}

	@Test
	void saleAccountPushBudgetBooksTheBudgetsInTheNextPeriod() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_exp_pushbudget", "set:yrpg_period=2603", "set:yrpg_org=101", "set:yrpg_saleteam=301,302",
				"set:yrpg_sourcebill=yrpg_exp_settlebill", "click:btnok");
		// As with the sum push, the two chosen teams give two completed tasks.
		assertEquals(2, count(out, "taskclassname=yrpg.slm.exp.task.BudgetAccountPushTask, status=COMPLETED"), out);
		DynamicObject[] budgets = load("yrpg_ebgt_budget_account", QFilter.of("1 = 1"));
		// The budget push makes three rows here as well.
		assertEquals(3, budgets.length);
		for (DynamicObject b : budgets) {
			// Each budget is booked in period 2604, the one after the chosen 2603.
			assertEquals(2604L, b.getDynamicObject("yrpg_period").getLong("id"));
		}
	}

	@Test
	void primaryDataCalculationCalculatesTheWholePeriod() throws Exception {
		// The day 2026-03-15 is chosen and the yrpg_cal button is clicked.
		String out = run("--data", DATA, "form", "yrpg_exp_primarydata_push", "set:yrpg_date=2026-03-15", "click:yrpg_cal");
		// The job number is the fixed prefix followed by the chosen date.
		assertEquals(1, jobs("slm_exp_PrimaryData_cal2026-03-15", "COMPLETED").length, out);
		// list copies and invoices of YR01, YR02 and OF03, all of March
		assertDecimal("300", copyOf(5401L), "yrpg_sale_revenue"); // 10 * 30
		// Copy 5404 is calculated even though it falls after the 15th, because this button covers
		// the whole period.
		assertDecimal("60", copyOf(5404L), "yrpg_sale_revenue");
		assertDecimal("100", copyOf(5403L), "yrpg_sale_revenue");
		DynamicObject invoice = copyOf(6010L);
		// Invoice copies take bill type 8103.
		assertEquals(8103L, invoice.getDynamicObject("yrpg_billtype").getLong("id"));
		assertDecimal("300", invoice, "yrpg_sale_revenue"); // 20 * 15
		// List copies take bill type 8104.
		assertEquals(8104L, copyOf(5401L).getDynamicObject("yrpg_billtype").getLong("id"));
	}

	@Test
	void saleDailyManualCalculatesTheListCopiesUpToTheChosenDay() throws Exception {
		// The yrpg_cal_cx button dispatches the cx variant of the daily calculation.
		String out = run("--data", DATA, "form", "yrpg_exp_saledaily_manual", "set:yrpg_date=2026-03-15", "click:yrpg_cal_cx");
		// The job number has the cx_ prefix and the chosen date.
		assertTrue(out.contains("number=cx_slm_exp_SaleDaily_cal2026-03-15, name=2026-03-15销售日报计算核算单_cx, "
				+ "taskclassname=yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceCalTask, status=COMPLETED"), out);
		assertDecimal("300", copyOf(5401L), "yrpg_sale_revenue");
		assertDecimal("100", copyOf(5403L), "yrpg_sale_revenue");
		// BC04 (20th) lies after the chosen day
		assertEquals(0, load("yrpg_exp_accountbill_copy", new QFilter("yrpg_sourcebillid", "=", 5404L)).length);
	}

	@Test
	void dialogsDispatchNothingWhileALikeJobRuns() throws Exception {
		// Four RUNNING jobs are laid over the shared data. Their numbers name other periods and
		// dates than the ones chosen below, yet every dialog still refuses.
		String running = runningJobs("slm_exp_DataTransform_Manual_Pull_2602_2026-03-01", "slm_exp_BusinessList_job20260301-090000",
				"kp_slm_exp_SaleDaily_cal2026-03-14", "slm_exp_PrimaryData_summary2026-03-14");
		String out = run("--data", DATA, "--data", running, "form", "yrpg_exp_datatransform_pull", "set:yrpg_period=2603", "click:btnok");
		// Each of the four dialogs answers with its own refusal tip.
		assertTrue(out.contains("tip: 已存在相关拉取，不允许重复执行"), out);
		out = run("--data", DATA, "--data", running, "form", "yrpg_exp_businesslistcal", "set:yrpg_period=2603", "set:yrpg_org=101",
				"set:yrpg_sourcebill=yrpg_exp_businesslist", "click:btnok");
		assertTrue(out.contains("tip: 当前已存在运行中任务！"), out);
		out = run("--data", DATA, "--data", running, "form", "yrpg_exp_saledaily_manual", "set:yrpg_date=2026-03-15", "click:yrpg_pull_cx");
		assertTrue(out.contains("tip: 当前正在计算，请稍后再执行"), out);
		out = run("--data", DATA, "--data", running, "form", "yrpg_exp_primarydata_push", "set:yrpg_date=2026-03-15", "click:yrpg_cal");
		assertTrue(out.contains("tip: 当前存在拉取，请稍后再执行"), out);
		// No job reached COMPLETED, so nothing was dispatched.
		assertEquals(0, load("sch_job", new QFilter("status", "=", "COMPLETED")).length);
	}

	/**
	 * Loads the settlement bill by id and returns its settlement entry at the given position.
	 */
	private static DynamicObject settleEntry(long billId, int row) {
		return BusinessDataServiceHelper.loadSingle(billId, "yrpg_exp_settlebill").getDynamicObjectCollection("entryentity").get(row);
	}

	/**
	 * Searches by entry id rather than position, so the entry order in the data file does not
	 * matter.
	 */
	private static DynamicObject priceEntry(long billId, long entryId) {
		for (DynamicObject e : BusinessDataServiceHelper.loadSingle(billId, "yrpg_exp_pricetsettings").getDynamicObjectCollection("entryentity")) {
			if (e.getLong("id") == entryId) {
				return e;
			}
		}
		// Fails the test, naming the entry id that is missing.
		throw new AssertionError("no entry " + entryId);
	}

	/**
	 * Returns the account-bill copy whose source bill id is the given one.
	 */
	private static DynamicObject copyOf(long sourceId) {
		return bill("yrpg_exp_accountbill_copy", new QFilter("yrpg_sourcebillid", "=", sourceId));
	}

	private static DynamicObject[] load(String entity, QFilter filter) {
		// Only the id field is named in the select.
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
	}

	private static DynamicObject[] jobs(String numberStart, String status) {
		// The like filter with a trailing % matches job numbers by prefix, and is combined with an
		// exact status match.
		return load("sch_job", new QFilter("number", "like", numberStart + "%").and(new QFilter("status", "=", status)));
	}

	/**
	 * Counts overlapping matches, since each search restarts one character after the last hit. For
	 * example, "aa" in "aaa" counts 2.
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/** A data file with scheduler jobs of those numbers still running. */
	private static String runningJobs(String... numbers) throws Exception {
		// Builds {"sch_job": [...]} with ids from 9900 upward and a comma before every item but
		// the first; three numbers give ids 9900, 9901 and 9902.
		StringBuilder json = new StringBuilder("{\"sch_job\": [");
		for (int i = 0; i < numbers.length; i++) {
			json.append(i == 0 ? "" : ", ").append("{\"id\": ").append(9900 + i).append(", \"number\": \"").append(numbers[i])
					.append("\", \"status\": \"RUNNING\"}");
		}
		File file = File.createTempFile("dialogs-running", ".json");
		// The file is removed when the JVM exits, so runs do not leave files behind.
		file.deleteOnExit();
		Files.write(file.toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		// The returned path is handed to run as a second --data argument.
		return file.getPath();
	}

	private static String day(Date d) {
		// The date is formatted in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}
}
