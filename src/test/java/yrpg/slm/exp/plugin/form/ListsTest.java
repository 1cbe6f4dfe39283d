/*
 * Runs list plug-ins through the launcher's list command on the lists data file. It checks which
 * dialogs and forms open, the results of operations and the list refresh after them. The
 * price-settings tests then read the bills back to compare statuses, end dates, users and
 * coefficients. Selections are written as bill/entry id pairs, or as a bare bill id. Data that
 * depends on the year or on extra bills is written out and passed as an added --data file.
 */
package yrpg.slm.exp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.dataFile;
import static yrpg.slm.exp.LauncherRun.run;
import static yrpg.slm.exp.LauncherRun.runOn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The list plug-ins, run through the launcher's list command on stubs/data/lists.json. */
class ListsTest {
	private static final String DATA = "stubs/data/lists.json";

	private static String list(String... args) throws Exception {
		// Prepends the shared data file and the list command.
		return runOn(DATA, "list", args);
	}

	private static DynamicObject priceBill(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "yrpg_exp_pricetsettings");
	}

	private static DynamicObject entry(DynamicObject bill, int row) {
		// Returns the entry at a position, so it depends on the entry order in the data file.
		return bill.getDynamicObjectCollection("entryentity").get(row);
	}

	private static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
		// counts; for example, "a,b," split on "," gives 3 pieces, which counts 2. Matches do not
		// overlap.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void taskLogListShowsOnlyThisApplicationsLogs() throws Exception {
		String out = list("yrpg_exp_business_log");
		// The filter text and both row ids must appear in this exact order.
		assertTrue(out.contains("rows where [yrpg_appid = 'yrpg_exp']: 2\n  #501\n  #502\n"), out);
	}

	@Test
	void settlementListOpensTheSummaryAndPushDialogs() throws Exception {
		// The costsum item opens two dialogs, and both are closed before the budget item.
		String out = list("yrpg_exp_settlebill", "item:yrpg_costsum", "close", "close", "item:yrpg_budgetsum");
		// SettlebillListPlugin and SettlebillPushListPlugin both answer the yrpg_costsum item
		assertTrue(out.contains("[yrpg_exp_costsumselect] open, plug-ins CostSumSelectFormPlugin"), out);
		assertTrue(out.contains("[yrpg_exp_salepush] open, plug-ins SaleAccountPushSumFormPlugin"), out);
		assertTrue(out.contains("[yrpg_exp_pushbudget] open, plug-ins SaleAccountPushBudgetFormPlugin"), out);
	}

	@Test
	void businessListOpensTheFlowPullDialog() throws Exception {
		String out = list("yrpg_exp_businesslist", "item:yrpg_flow_fetch");
		assertTrue(out.contains("show form yrpg_exp_flow_pull_period (Modal)"), out);
		assertTrue(out.contains("[yrpg_exp_flow_pull_period] open, plug-ins FlowPullchooseFormPlugin"), out);
	}

	@Test
	void averageTicketListOpensThePriceCountAndPushDialogs() throws Exception {
		String out = list("yrpg_exp_aveticketcount", "item:yrpg_pricecount", "close", "item:yrpg_pushselect");
		assertTrue(out.contains("[yrpg_exp_pricecountselect] open, plug-ins PriceCountSelectFormPlugin"), out);
		assertTrue(out.contains("[yrpg_exp_accountpush] open, plug-ins AccountPushSettlementFormPlugin"), out);
	}

	@Test
	void closingListOpensInitializeAndRefreshesAfterClosing() throws Exception {
		// The initialize dialog is closed before rows 901 and 902 are selected for closing.
		String out = list("yrpg_closingendmonth", "item:yrpg_initialize", "close", "select:901,902", "do:closeacct");
		assertTrue(out.contains("[yrpg_exp_initperiodselect] open, plug-ins InitPeriodSelectFormPlugin"), out);
		// Only the output after the success line is searched, so the row line found there comes
		// from the refresh.
		String after = out.substring(out.indexOf("operation closeacct on 2 record(s): success"));
		assertTrue(after.contains("[yrpg_closingendmonth list] rows: 2"), out); // the refresh
		// Closing moves record 902 on to period 2602.
		assertTrue(out.contains("saved yrpg_closingendmonth 902 {number=GZ-SH, name=上海月末关账, useorg=102, enable=1, yrpg_nowperiod=2602"), out);
		// The closing sum is saved with period 2602 as well.
		assertTrue(out.contains("saved yrpg_exp_closesaccountsum 951 {yrpg_period=2602}"), out);
	}

	@Test
	void checkAuditEndsTheReplacedProvincePriceAndChecksTheNewOne() throws Exception {
		// This price opens no dialog, and the check runs straight away.
		String out = list("yrpg_exp_pricetsettings", "select:1102/11021", "item:yrpg_checkaudit");
		assertTrue(out.contains("operation checkaudit on 1 record(s): success"), out);
		// The replaced province price 1101 now ends on 2026-02-28.
		assertEquals("2026-02-28", new SimpleDateFormat("yyyy-MM-dd").format(entry(priceBill(1101), 0).getDate("yrpg_enddate")));
		DynamicObject checked = entry(priceBill(1102), 0);
		assertEquals("Y", checked.getString("yrpg_pricestatus"));
		// The checker is set to user 1.
		assertEquals(1L, checked.getDynamicObject("yrpg_entrychecker").getLong("id"));
		// The row count is printed twice, once on open and once after the refresh.
		assertEquals(2, count(out, "[yrpg_exp_pricetsettings list] rows: 10"), out); // refreshed after the operation
	}

	@Test
	void checkAuditBranches() throws Exception {
		// a head-office (Z) price over an active one asks which in-use prices to end
		String out = list("yrpg_exp_pricetsettings", "select:1104", "item:yrpg_checkaudit");
		assertTrue(out.contains("show form yrpg_exp_inusepriceset (Modal) params {entryids=[11031], startDate=2026-05-01, idsumlist=[11031], idsumcopyList=[11041]}"), out);
		// The operation does not run while the dialog is open.
		assertFalse(out.contains("operation checkaudit"), out);
		// a salesman (Y) price that still overlaps an active one starting later is refused
		out = list("yrpg_exp_pricetsettings", "select:1106/11061", "item:yrpg_checkaudit");
		assertTrue(out.contains("error: 模板号PS-006-1存在相同数据PS-005-1,请修改后复核审核"), out);
		// The refused entry keeps status Z.
		assertEquals("Z", entry(priceBill(1106), 0).getString("yrpg_pricestatus"));
		// The active price is left with its end date unchanged.
		assertEquals("2026-12-31", new SimpleDateFormat("yyyy-MM-dd").format(entry(priceBill(1105), 0).getDate("yrpg_enddate"))); // not end-dated
		// nothing selected
		out = list("yrpg_exp_pricetsettings", "item:yrpg_checkaudit");
		assertTrue(out.contains("tip: 请选择至少一条数据复核审核！"), out);
	}

	@Test
	void checkAuditLeavesTheSalesmanPriceOfAnotherProvince() throws Exception {
		// the same salesman, customer and accounting code as the active PS-005-1 (上海省区), but in 北京省区
		String other = dataFile("lists-other-province", "{\"yrpg_exp_pricetsettings\": [{\"id\": 1191, \"billno\": \"PS-091\", \"billstatus\": \"C\","
				+ " \"entryentity\": [{\"id\": 11911, \"yrpg_tempnumber\": \"PS-091-1\", \"yrpg_pricestatus\": \"Z\", \"yrpg_pricerank\": 1003,"
				+ " \"yrpg_saleforce\": 202, \"yrpg_startdate\": \"2026-07-01\", \"yrpg_enddate\": \"2026-12-31\", \"yrpg_provinceorg\": 201,"
				+ " \"yrpg_accountingcode\": 302, \"yrpg_salesman\": 2, \"yrpg_custome\": 401}]}]}");
		String out = run("--data", DATA, "--data", other, "list", "yrpg_exp_pricetsettings", "select:1191/11911", "item:yrpg_checkaudit");
		assertTrue(out.contains("operation checkaudit on 1 record(s): success"), out);
		// The price is checked even though it overlaps PS-005-1.
		assertEquals("Y", entry(priceBill(1191), 0).getString("yrpg_pricestatus"));
		// PS-005-1 is not end-dated.
		assertEquals("2026-12-31", new SimpleDateFormat("yyyy-MM-dd").format(entry(priceBill(1105), 0).getDate("yrpg_enddate")));
	}

	@Test
	void rejectMovesProvinceApprovedRowsToANewDraftBill() throws Exception {
		// Rows from two bills are rejected in one run.
		String out = list("yrpg_exp_pricetsettings", "select:1107/11071,1107/11072,1110/11101", "item:yrpg_reject");
		DynamicObject original = priceBill(1107);
		// Only the row that was not moved stays on the original bill.
		assertEquals(1, original.getDynamicObjectCollection("entryentity").size());
		assertEquals("PS-007-2", entry(original, 0).getString("yrpg_tempnumber")); // a Y row stays
		DynamicObject draft = bill("yrpg_exp_pricetsettings", new QFilter("entryentity.yrpg_tempnumber", "=", "PS-007-1"));
		// The moved row lands on a new bill in draft status (A).
		assertEquals("A", draft.getString("billstatus"));
		DynamicObjectCollection rows = draft.getDynamicObjectCollection("entryentity");
		assertEquals(1, rows.size());
		// The moved row goes back to status X, and its auditor is cleared.
		assertEquals("X", rows.get(0).getString("yrpg_pricestatus"));
		assertNull(rows.get(0).getDynamicObject("yrpg_entryauditor"));
		// Bill 1110 had only the one row, so it is deleted once that row moves.
		assertTrue(out.contains("deleted yrpg_exp_pricetsettings 1110"), out); // its only row went to a new bill
	}

	@Test
	void cancelVoidsTheSelectedRow() throws Exception {
		list("yrpg_exp_pricetsettings", "select:1108/11081", "item:yrpg_cancel");
		DynamicObject bill = priceBill(1108);
		// The voided row gets status F and user 1 as the canceller.
		assertEquals("F", entry(bill, 0).getString("yrpg_pricestatus"));
		assertEquals(1L, entry(bill, 0).getDynamicObject("yrpg_entrycancel").getLong("id"));
		// The other row on the bill is left as it was.
		assertEquals("Y", entry(bill, 1).getString("yrpg_pricestatus"));
	}

	@Test
	void cancelRefusesARowAlreadyCalculated() throws Exception {
		String out = list("yrpg_exp_pricetsettings", "select:1108/11082", "item:yrpg_cancel");
		assertTrue(out.contains("error: 模板号:PS-008-2的价套申请已参与核算,不允许作废!"), out);
		// The refusal leaves the bill unsaved.
		assertFalse(out.contains("saved yrpg_exp_pricetsettings"), out);
	}

	@Test
	void submitWritesTheRebateCoefficientBack() throws Exception {
		// the agreement year must be the current year
		String text = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8)
				.replace("\"rm_agreement_year\": \"2026-01-01\"", "\"rm_agreement_year\": \"" + LocalDate.now().getYear() + "-01-01\"");
		File data = File.createTempFile("lists-today", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Both selected entries belong to bill 1109.
		String out = run("--data", data.getPath(), "list", "yrpg_exp_pricetsettings", "select:1109/11091,1109/11092", "item:bar_submit=submit");
		// Two entries of one bill count as one record.
		assertTrue(out.contains("operation submit on 1 record(s): success"), out);
		DynamicObject bill = priceBill(1109);
		// the terminated agreement's 12 is not read; 0.6 is out of range; 0.25 is written
		assertDecimal("0.25", entry(bill, 0), "yrpg_coefficient");
		assertDecimal("0", entry(bill, 1), "yrpg_coefficient"); // not a 地佐辛 product
	}
}
