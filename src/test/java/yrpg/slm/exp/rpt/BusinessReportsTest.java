/*
 * Runs the rpt/ business reports through ReportRows on rpt.json for period 2026-03 and compares
 * printed rows field by field. This makes the field order and number formatting part of what is
 * checked. Detail rows come first, then team subtotals, then a grand total row. Rates print as
 * plain numbers in the business report and as percent text in the province and invoice reports.
 * withoutBills derives a reduced sample by deleting bill lines, for the case of a salesman without
 * adjustment bills.
 */
package yrpg.slm.exp.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.rpt.ReportRows.assertRows;
import static yrpg.slm.exp.rpt.ReportRows.report;
import static yrpg.slm.exp.rpt.ReportRows.row;
import static yrpg.slm.exp.rpt.ReportRows.runWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import yrpg.slm.exp.LauncherRun;

/** The business (operating) reports of rpt/, period 2026-03, on stubs/data/rpt.json. */
class BusinessReportsTest {
	private static final String PERIOD = "yrpg_period=2026-03";

	@Test
	void businessReportGivesTeamSubtotalsAgainstTargets() throws Exception {
		String out = report("yrpg_exp_businessreport", "yrpg_orgfield=101", "yrpg_sales_multeam=11,12", PERIOD);
		assertRows(out, 5);
		// Growth 20 is (120 - 100) / 100 as a percent. Cumulative growth 25 is (200 - 160) / 160.
		assertEquals("org=101, yrpg_operator=501, yrpg_sale_team_code=01, yrpg_amount=120, yrpg_last_period_amount=100, yrpg_growth_amount=20, "
				+ "yrpg_last_year_real_sales=80, yrpg_cumulative_sales=200, yrpg_last_period_sales=160, yrpg_growth_sales=25", row(out, 1));
		assertTrue(row(out, 2).startsWith("yrpg_total=医院合计："), out);
		// Completion 24 is the team's amount 120 over its target 500.
		assertTrue(row(out, 2).endsWith("yrpg_sale=500, yrpg_sales_completion=24, yrpg_completion_rate=120"), out);
		// In the grand total, growth 21.42857143 is (170 - 140) / 140 and completion 24.28571429
		// is 170 / 700, each times 100 and printed to eight decimals.
		assertEquals("yrpg_total=总合计：, org=101, yrpg_amount=170, yrpg_last_period_amount=140, yrpg_growth_amount=21.42857143, "
				+ "yrpg_last_year_real_sales=110, yrpg_cumulative_sales=280, yrpg_last_period_sales=160, yrpg_growth_sales=75, "
				+ "yrpg_sale=700, yrpg_sales_completion=24.28571429, yrpg_completion_rate=120", row(out, 5));
	}

	@Test
	void businessReportNeedsTheSalesTeam() throws Exception {
		String out = report("yrpg_exp_businessreport", "yrpg_orgfield=101", PERIOD);
		assertTrue(out.contains("error: 请填写销售队伍"), out);
	}

	@Test
	void provinceReportOffersPermittedOrgsAndTotalsTheTeams() throws Exception {
		// f7:yrpg_orgfield=103 opens the org lookup, which is limited to the permitted orgs 101
		// and 103, and picks 103. The trailing query then runs the report.
		String out = report("yrpg_sub_businessreport", "yrpg_sales_multeam=11,12", PERIOD, "f7:yrpg_orgfield=103", "query");
		assertTrue(out.contains("f7 yrpg_orgfield: bos_org where [id in (101,103)], 2 row(s)"), out);
		assertTrue(out.contains("2026年3月经营工作报表"), out);
		assertRows(out, 5);
		// The month total 3.3 is the amount 3 plus adjustments 0.2 and 0.1. Growth 37.50% is (3.3
		// - 2.4) / 2.4, and the cumulative 5.8 against 4.4 gives 31.82%. The salesman row prints
		// both completion fields empty.
		assertEquals("yrpg_operator=张三, yrpg_operatornum=S501, yrpg_amount=3, yrpg_amountadjust=0.2, yrpg_amountchadjust=0.1, yrpg_monthtotal=3.3, "
				+ "yrpg_sales_completion=, yrpg_last_period_amount=2.4, yrpg_growth_amount=37.50%, yrpg_amount_lastmonth=2.5, yrpg_adjust_lastmonth=0.1, "
				+ "yrpg_chadjust_lastmonth=-0.1, yrpg_last_year_real_sales=2.5, yrpg_amount_acc=5.5, yrpg_adjust_acc=0.3, yrpg_chadjust_acc=0, "
				+ "yrpg_cumulative_sales=5.8, yrpg_completion_rate=, yrpg_last_period_sales=4.4, yrpg_growth_sales=31.82%", row(out, 1));
		assertTrue(row(out, 2).contains("yrpg_operator=医院合计, yrpg_operatornum=, yrpg_sale=10, yrpg_amount=3,"), out);
		// Team completion 33.00% is the month total 3.3 over the team target 10. The grand total
		// below gives 5.3 / 15 = 35.33%.
		assertTrue(row(out, 2).contains("yrpg_sales_completion=33.00%"), out);
		assertTrue(row(out, 5).contains("yrpg_operator=总合计, yrpg_operatornum=, yrpg_sale=15, yrpg_amount=5,"), out);
		assertTrue(row(out, 5).contains("yrpg_monthtotal=5.3, yrpg_sales_completion=35.33%"), out);
		assertTrue(row(out, 5).contains("yrpg_completion_rate=20.67%"), out);
	}

	@Test
	void provinceReportTotalsASalesmanWithoutAdjustments() throws Exception {
		// 李四 has no adjustment bills in 2026-03
		String out = runWith(withoutBills("1114", "1115"), "yrpg_sub_businessreport", "yrpg_orgfield=103", "yrpg_sales_multeam=11,12", PERIOD);
		assertRows(out, 5);
		// With bills 1114 and 1115 removed, the month total equals the plain amount 2, because the
		// absent adjustments count as zero.
		assertTrue(row(out, 3).startsWith("yrpg_operator=李四, yrpg_operatornum=S502, yrpg_amount=2, yrpg_monthtotal=2,"), out);
		assertTrue(row(out, 3).contains("yrpg_cumulative_sales=3.5,"), out);
		assertTrue(row(out, 5).contains("yrpg_monthtotal=5.3, yrpg_sales_completion=35.33%"), out);
	}

	@Test
	void provinceReportNeedsTheOrg() throws Exception {
		String out = report("yrpg_sub_businessreport", "yrpg_sales_multeam=11,12", PERIOD);
		assertTrue(out.contains("tip: 省公司不能为空!"), out);
		assertTrue(out.contains("query stopped by BusinessWorkProvinceReportFormPlugin"), out);
	}

	@Test
	void invoiceReportSplitsInvoicesAndSavesItsRows() throws Exception {
		String out = report("yrpg_sub_businessinvoicereport", "yrpg_orgfield=104", "yrpg_sales_multeam=13,14", PERIOD, "item:yrpg_save");
		assertRows(out, 6);
		// The gross 1.13 minus the return adjustment 0.113 gives 1.017. Against last year's 0.904,
		// the growth is 12.50%.
		assertTrue(row(out, 1).startsWith("yrpg_operator=王五, yrpg_operatornum=S503, yrpg_posgrossamount=1.13, yrpg_redadjustment=0, "
				+ "yrpg_returnadjustment=-0.113, yrpg_exchangeadjustment=0, yrpg_preredadjustment=0, yrpg_prereturnexchange=0, "
				+ "yrpg_thisamountsum=1.017, yrpg_thislastamountsum=0.904, yrpg_thisgrowth=12.50%, yrpg_lastexchangesum=-0.0565"), out);
		assertTrue(row(out, 1).contains("yrpg_byreturnamount=-0.1, yrpg_amountadjust=0.05, yrpg_amountchadjust=-0.02, yrpg_monthtotal=0.93"), out);
		assertTrue(row(out, 1).contains("yrpg_syreexamount=-0.05"), out);
		assertTrue(row(out, 5).startsWith("yrpg_operator=基层合计, yrpg_operatornum=, yrpg_sale=4,"), out);
		// 28.25% is the total 1.13 over the base-level target 4.
		assertTrue(row(out, 5).contains("yrpg_sales_completion=28.25%"), out);
		// grand-total target: team targets 2 + 1 and the base-level index 4
		assertTrue(row(out, 6).startsWith("yrpg_operator=总合计, yrpg_operatornum=, yrpg_sale=7,"), out);
		// 16.14% is the same 1.13 over the grand target 7.
		assertTrue(row(out, 6).contains("yrpg_monthtotal=1.13, yrpg_sales_completion=16.14%"), out);
		// item:yrpg_save stored all six printed rows in a bill with status C. The saved sales team
		// lists the names of teams 13 and 14.
		DynamicObject saved = bill("yrpg_subkp_bussavedata", new QFilter("billstatus", "=", "C"));
		assertEquals("基层公立,基层民营", saved.getString("yrpg_salesteam"));
		assertEquals(6, saved.getDynamicObjectCollection("entryentity").size());
		DynamicObject first = saved.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("王五", first.getString("yrpg_operator"));
		assertDecimal("1.017", first, "yrpg_thisamountsum");
		assertEquals("12.50%", first.getString("yrpg_thisgrowth"));
	}

	@Test
	void invoiceTestReportCountsInvoiceAccountingOnly() throws Exception {
		String out = report("yrpg_sub_businessinvoicetest", "yrpg_orgfield=104", "yrpg_sales_multeam=13,14", PERIOD);
		assertRows(out, 6);
		// the opening-balance invoice (期初发票) of 2026-02 is not counted: earlier months hold 5000 only
		assertEquals("yrpg_operator=王五, yrpg_operatornum=S503, yrpg_amount=0.9, yrpg_amountadjust=0.05, yrpg_amountchadjust=-0.02, yrpg_monthtotal=0.93, "
				+ "yrpg_sales_completion=, yrpg_last_period_amount=0.8, yrpg_growth_amount=16.25%, yrpg_amount_lastmonth=0.5, yrpg_adjust_lastmonth=0, "
				+ "yrpg_chadjust_lastmonth=0, yrpg_last_year_real_sales=0.5, yrpg_amount_acc=1.4, yrpg_adjust_acc=0.05, yrpg_chadjust_acc=-0.02, "
				+ "yrpg_cumulative_sales=1.43, yrpg_completion_rate=, yrpg_last_period_sales=1.2, yrpg_growth_sales=19.17%", row(out, 1));
		assertTrue(row(out, 5).contains("yrpg_operator=基层合计, yrpg_operatornum=, yrpg_sale=4,"), out);
		assertTrue(row(out, 5).contains("yrpg_completion_rate=14.42%"), out);
		assertTrue(row(out, 6).contains("yrpg_operator=总合计, yrpg_operatornum=, yrpg_sale=7,"), out);
		assertTrue(row(out, 6).contains("yrpg_sales_completion=16.14%"), out);
	}

	/** The sample data without the account bills of the given ids. */
	private static String withoutBills(String... ids) throws Exception {
		String text = new String(Files.readAllBytes(new File(ReportRows.DATA).toPath()), StandardCharsets.UTF_8);
		for (String id : ids) {
			// Deletes each whole line that holds an object opening with that id. The comma after
			// the id keeps 1114 from also matching a longer id such as 11140. This relies on the
			// sample holding one bill per line.
			text = text.replaceAll("(?m)^.*\\{\"id\": " + id + ",.*\\R", "");
		}
		// The reduced text becomes a new data file, which runWith uses in place of rpt.json.
		return LauncherRun.dataFile("rpt", text);
	}
}
