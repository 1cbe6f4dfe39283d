/*
 * Checks the product contribution report and the two pure-sales reports on rpt.json. DETAIL and
 * TEAM_TOTAL are full printed rows shared by the pure-sales operation and terminal reports. Both
 * reports must print that same detail and team total for org 106 in March. Contribution tests that
 * need other data patch the sample text in memory and hand it to LauncherRun.dataFile.
 */
package yrpg.slm.exp.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.rpt.ReportRows.assertRows;
import static yrpg.slm.exp.rpt.ReportRows.report;
import static yrpg.slm.exp.rpt.ReportRows.row;
import static yrpg.slm.exp.rpt.ReportRows.runWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import yrpg.slm.exp.LauncherRun;

/** The product contribution and pure-sales reports of rpt/ on stubs/data/rpt.json. */
class SalesAnalysisReportsTest {
	private static final String DETAIL = "yrpg_org=西北医院, yrpg_city=西安, yrpg_saleteam=医院, yrpg_personnumber=S501, yrpg_personname=张三, "
			+ "yrpg_custom=人民医院, yrpg_goodcolnumber=C01, yrpg_goodcolname=甲系列, yrpg_spec=10mg*20, yrpg_spec_name=盒, yrpg_qty=10, "
			+ "yrpg_amount1=2.26, yrpg_sale_revenue=2, yrpg_befmonthqty=8, yrpg_befmonthamount=1.81, yrpg_befmonthsales=1.6, yrpg_sumqty=23, "
			+ "yrpg_sumamount=5.2, yrpg_sumsales=4.6, yrpg_monindex=50";
	/**
	 * The team holds that one detail row, so each amount in its total equals DETAIL's, and the
	 * person and product fields are empty.
	 */
	private static final String TEAM_TOTAL = "yrpg_org=西北医院, yrpg_city=西北医院西安医院合计, yrpg_saleteam=医院, yrpg_personnumber=, "
			+ "yrpg_personname=, yrpg_custom=, yrpg_goodcolnumber=, yrpg_goodcolname=, yrpg_spec=, yrpg_spec_name=, yrpg_qty=10, yrpg_amount1=2.26, "
			+ "yrpg_sale_revenue=2, yrpg_befmonthqty=8, yrpg_befmonthamount=1.81, yrpg_befmonthsales=1.6, yrpg_sumqty=23, yrpg_sumamount=5.2, "
			+ "yrpg_sumsales=4.6, yrpg_monindex=50";

	@Test
	void contributionReportGivesProfitPerPeriodAndProduct() throws Exception {
		String out = report("yrpg_exp_productcontribution", "yrpg_org=105", "yrpg_product=C01", "yrpg_beginperiod=2026-03", "yrpg_endperiod=2026-04");
		assertRows(out, 2);
		// The amount 1130 is the untaxed 1000 at rate 0.13. The profit rate 85.00% is the profit
		// 850 over 1000.
		assertEquals("yrpg_type=流向核算, yrpg_periodname=3期, yrpg_orgnum=105, yrpg_operator=501, yrpg_saleteamnum=11, yrpg_productnum=801, "
				+ "yrpg_trade_code=T01, yrpg_account_code=A01, yrpg_qty=10, yrpg_saleamount=1000, yrpg_taxrate=0.13, yrpg_amount=1130, "
				+ "yrpg_amountnotax=1000, yrpg_marketamount=100, yrpg_manageamount=50, yrpg_businessamount=30, yrpg_saleexpense=20, "
				+ "yrpg_producecost=300, yrpg_maintaxandextra=10, yrpg_manageexpense=5, yrpg_companytax=40, yrpg_profit=850, "
				+ "yrpg_profitratetext=85.00%, yrpg_tag=1, yrpg_tagexplain=国家集采, yrpg_currency=1", row(out, 1));
		assertTrue(row(out, 2).contains("yrpg_periodname=4期"), out);
		assertTrue(row(out, 2).contains("yrpg_profit=1700, yrpg_profitratetext=85.00%, yrpg_tag=2, yrpg_tagexplain=非集采"), out);
	}

	@Test
	void contributionReportAddsUpTheAmountOfEachBill() throws Exception {
		// a second bill like AB1501: same period, product and price
		String text = new String(Files.readAllBytes(new File(ReportRows.DATA).toPath()), StandardCharsets.UTF_8);
		// Takes bill 1501's line from its opening brace to the line end. A copy with a new id and
		// bill number is then inserted right after it, indented like the sample.
		int start = text.indexOf("{\"id\": 1501,");
		String bill = text.substring(start, text.indexOf('\n', start));
		String copy = bill.replace("\"id\": 1501, \"billno\": \"AB1501\"", "\"id\": 1599, \"billno\": \"AB1599\"");
		String data = LauncherRun.dataFile("rpt", text.replace(bill, bill + "\n  " + copy));
		String out = runWith(data, "yrpg_exp_productcontribution", "yrpg_org=105", "yrpg_product=C01", "yrpg_beginperiod=2026-03", "yrpg_endperiod=2026-03");
		assertRows(out, 1);
		// Both bills count: 10 + 10 units and 1000 + 1000. The profit doubles to 1700 while the
		// profit rate stays 85.00%.
		assertTrue(row(out, 1).contains("yrpg_qty=20, yrpg_saleamount=2000, yrpg_taxrate=0.13, yrpg_amount=2260, yrpg_amountnotax=2000,"), out);
		assertTrue(row(out, 1).contains("yrpg_profit=1700, yrpg_profitratetext=85.00%"), out);
	}

	@Test
	void contributionReportCountsAGoodOfTwoCollectionsOnce() throws Exception {
		// product 801 also listed in collection C02; no collection chosen
		String text = new String(Files.readAllBytes(new File(ReportRows.DATA).toPath()), StandardCharsets.UTF_8).replace(
				"{\"yrpg_goods\": 802, \"yrpg_trade_code\": \"T02\", \"yrpg_account_code\": \"A02\"}",
				"{\"yrpg_goods\": 802, \"yrpg_trade_code\": \"T02\", \"yrpg_account_code\": \"A02\"}, {\"yrpg_goods\": 801, \"yrpg_trade_code\": \"T09\", \"yrpg_account_code\": \"A09\"}");
		// No yrpg_product is given, so both collections are read. Yet 801 still gives one row per
		// period, and that row carries the added entry's codes T09 and A09.
		String out = runWith(LauncherRun.dataFile("rpt", text), "yrpg_exp_productcontribution", "yrpg_org=105", "yrpg_beginperiod=2026-03", "yrpg_endperiod=2026-04");
		assertRows(out, 3); // 801 in March and April, 802 in March
		assertTrue(row(out, 1).contains("yrpg_productnum=801, yrpg_trade_code=T09, yrpg_account_code=A09, yrpg_qty=10,"), out);
	}

	@Test
	void contributionReportNeedsTheBeginPeriod() throws Exception {
		String out = report("yrpg_exp_productcontribution", "yrpg_endperiod=2026-04");
		assertTrue(out.contains("tip: 请选择开始期间!"), out);
	}

	@Test
	void pureSalesReportGivesDetailsAndTotals() throws Exception {
		String out = report("yrpg_exp_puresalesoperation", "yrpg_period=2026-03", "yrpg_orgfilter=106");
		assertTrue(out.contains("2026年3月经营工作报表"), out);
		assertRows(out, 9);
		assertEquals(DETAIL, row(out, 5));
		assertEquals(TEAM_TOTAL, row(out, 6));
		assertTrue(row(out, 7).startsWith("yrpg_org=西北医院, yrpg_city=西北医院其他,"), out);
		assertTrue(row(out, 8).contains("yrpg_city=西北医院总合计,"), out);
		assertTrue(row(out, 8).contains("yrpg_qty=11, yrpg_amount1=2.49, yrpg_sale_revenue=2.2,"), out);
		// The grand total sums all listed orgs, giving qty 15 against the single org's 11.
		assertTrue(row(out, 9).startsWith("yrpg_org=总合计 ,"), out);
		assertTrue(row(out, 9).contains("yrpg_qty=15, yrpg_amount1=3.39, yrpg_sale_revenue=3, yrpg_befmonthqty=8, yrpg_befmonthamount=1.81, "
				+ "yrpg_befmonthsales=1.6, yrpg_sumqty=28, yrpg_sumamount=6.33, yrpg_sumsales=5.6"), out);
	}

	@Test
	void pureSalesReportNeedsAMarketingPeriod() throws Exception {
		String out = report("yrpg_exp_puresalesoperation", "f7:yrpg_period");
		assertTrue(out.contains("tip: 请选择期间!"), out);
		// The period lookup lists only periods of type YXQJ.
		assertTrue(out.contains("f7 yrpg_period: bd_period where [periodtype.number = 'YXQJ'], 24 row(s)"), out);
	}

	@Test
	void terminalReportGivesDetailsAndTotals() throws Exception {
		// head:yrpg_org,=,西北医院 adds a header filter on the org name, so only that org's four rows
		// remain.
		String out = report("yrpg_exp_puresalesterminal", "yrpg_period=2026-03", "yrpg_orgfilter=106", "head:yrpg_org,=,西北医院");
		assertRows(out, 4);
		assertEquals(DETAIL, row(out, 1));
		assertEquals(TEAM_TOTAL, row(out, 2));
		assertTrue(row(out, 4).contains("yrpg_city=西北医院总合计,"), out);
	}

	@Test
	void terminalReportRunsForTheFirstPeriod() throws Exception {
		String out = report("yrpg_exp_puresalesterminal", "yrpg_period=2026-01", "yrpg_orgfilter=106");
		assertRows(out, 4);
		// The first period has no earlier month in the data, so last month's quantity is 0.
		assertTrue(row(out, 1).contains("yrpg_qty=5, yrpg_amount1=1.13, yrpg_sale_revenue=1, yrpg_befmonthqty=0,"), out);
	}
}
