/*
 * Drives each report form under plugin/report through the launcher's report command on
 * report.json. The tests assert on the text it prints: the title, the row count and rows in
 * field=value form. Most tests go through report(), which fixes the data file. Tests that need
 * extra records build a second file with dataFile and pass both files with repeated --data
 * options. The last test checks that three forms stop the query and show a tip when a required
 * filter is missing.
 */
package yrpg.slm.exp.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.dataFile;
import static yrpg.slm.exp.LauncherRun.run;
import static yrpg.slm.exp.LauncherRun.runOn;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** The report forms of plugin/report, queried through the launcher on stubs/data/report.json. */
class PluginReportsTest {
	private static final String DATA = "stubs/data/report.json";

	/**
	 * Puts the shared data file and the report command in front, so args hold only the form key
	 * followed by filters such as yrpg_date=2026-04-10.
	 */
	private static String report(String... args) throws Exception {
		return runOn(DATA, "report", args);
	}

	@Test
	void dailySalesDetailSumsCopyAndAccountBillsOfThePeriod() throws Exception {
		String out = report("yrpg_dailysalesdetail_rpt", "yrpg_date=2026-04-10");
		assertTrue(out.contains("每日销售分析明细(纯销)2026/4/10"), out);
		assertTrue(out.contains("report rows: 2"), out);
		assertTrue(out.contains("yrpg_proorgname=浙江省区, yrpg_officecode=301, yrpg_officename=杭州办事处"), out);
		// Both detail rows carry a checked amount of 90% of their amount: 1350 of 1500 and 270 of
		// 300.
		assertTrue(out.contains("yrpg_gjm=701, yrpg_qty=15, yrpg_amount=1500, yrpg_khamount=1350, yrpg_monindex=50"), out);
		assertTrue(out.contains("yrpg_gjm=701, yrpg_qty=3, yrpg_amount=300, yrpg_khamount=270, yrpg_monindex=50"), out);
	}

	@Test
	void officeCompletionComparesWithLastYearAndLastMonth() throws Exception {
		String out = report("yrpg_officeccomplete_rpt", "yrpg_period=2026-03");
		assertTrue(out.contains("2026年3月办事处完成情况"), out);
		// yrpg_wcl 125.00% is yrpg_keje 100 over yrpg_yzb 80. In the second office row, 20 over 40
		// gives 50.00%.
		assertTrue(out.contains("yrpg_officecode=福州办事处, yrpg_officeperson=王五, yrpg_number=BSC03, yrpg_yzb=80, yrpg_keje=100, "
				+ "yrpg_wcl=125.00%, yrpg_tbzzl=25.00%, yrpg_syhb=1, yrpg_sjxs=90, yrpg_ljje=180, yrpg_ljwcl=75.00%, yrpg_ljtbzz=20.00%, "
				+ "yrpg_ljsjxs=155"), out);
		assertTrue(out.contains("yrpg_officecode=厦门办事处, yrpg_officeperson=赵六, yrpg_number=BSC04, yrpg_yzb=40, yrpg_keje=20, "
				+ "yrpg_wcl=50.00%, yrpg_syhb=-0.2"), out);
	}

	@Test
	void pharmcomSpreadsHistoryOverMonthsAndComparesWithThreePeriodAverage() throws Exception {
		String out = report("yrpg_pharmcom_rpt", "yrpg_date=2026-03-16", "yrpg_province=105");
		assertTrue(out.contains("yrpg_nowsl (3.16月均数量)"), out);
		assertTrue(out.contains("yrpg_proorg=105, yrpg_gjm=701, yrpg_saleteam=医院/基层, yrpg_yearsl=50, yrpg_yjsl=120, yrpg_onesl=100, "
				+ "yrpg_twosl=200"), out);
		assertTrue(out.contains("yrpg_nowsl=150, yrpg_qsysl=200, yrpg_bypc=40.63%"), out);
		assertTrue(out.contains("yrpg_nowsl=20, yrpg_qsysl=10, yrpg_bypc=275.00%"), out);
	}

	@Test
	void pharmsumTotalsAccountBillsOverProvinces() throws Exception {
		String out = report("yrpg_pharmsum_rpt", "yrpg_date=2026-03-16", "yrpg_province=105");
		assertTrue(out.contains("report rows: 2"), out);
		assertTrue(out.contains("1: yrpg_gjm=701, yrpg_saleteam=医院/基层, yrpg_yearsl=50, yrpg_yjsl=120, yrpg_onesl=100, yrpg_twosl=200"), out);
		assertTrue(out.contains("yrpg_nowsl=150, yrpg_qsysl=200, yrpg_bypc=40.63%"), out);
		assertTrue(out.contains("2: yrpg_gjm=702, yrpg_saleteam=医院/基层, yrpg_onesl=30"), out);
	}

	@Test
	void pharmReportsLeaveEarlierPeriodsOutOfTheQuantityToDate() throws Exception {
		// Adds a bill for org 105 dated in February with period 2602. Both forms must still print
		// the same figures as without it, so bills of earlier periods stay out of the quantity to
		// date.
		String february = dataFile("pharm-february", "{\"yrpg_exp_accountbill_copy\": [{\"id\": 1505, \"yrpg_material_code\": 601, "
				+ "\"yrpg_qty\": 40, \"yrpg_bizdate\": \"2026-02-20\", \"org\": 105, \"yrpg_sale_team_code\": 11, "
				+ "\"yrpg_period\": 2602, \"yrpg_billtype\": 32, \"billstatus\": \"C\"}]}");
		for (String rpt : new String[] { "yrpg_pharmcom_rpt", "yrpg_pharmsum_rpt" }) {
			// The extra file is loaded after report.json, so each form sees the sample plus the
			// February bill.
			String out = run("--data", DATA, "--data", february, "report", rpt, "yrpg_date=2026-03-16", "yrpg_province=105");
			assertTrue(out.contains("yrpg_nowsl=150, yrpg_qsysl=200, yrpg_bypc=40.63%"), out);
		}
	}

	@Test
	void promotionTotalsGiveCityTeamOrgAndGrandTotalRows() throws Exception {
		String out = report("yrpg_sumcxtotalbussi_rpt", "yrpg_period=2026-03");
		assertTrue(out.contains("report rows: 9"), out);
		// Promotion completion 40.00% is the promotion revenue 20 over the index 50. Growth 25.00%
		// is (20 - 16) / 16 against the same month last year.
		assertTrue(out.contains("1: yrpg_proorgname=江苏省区, yrpg_cityname=南京市, ordernumber=0, yrpg_monindex=50, yrpg_xl=15, yrpg_byxsz=30, "
				+ "yrpg_cxxssr=20, yrpg_cxwcl1=40.00%, yrpg_cxqntq=16, yrpg_cxtbzz1=25.00%, yrpg_syxl=8"), out);
		assertTrue(out.contains("yrpg_cityname=江苏省区基层民营合计, saleteam=04, ordernumber=3"), out);
		assertTrue(out.contains("6: yrpg_cityname=江苏省区总合计, ordernumber=5, yrpg_monindex=50, yrpg_summonindex=50, yrpg_xl=19"), out);
		assertTrue(out.contains("7: yrpg_proorgname=零售事业部"), out);
		assertTrue(out.contains("9: yrpg_proorgname=总合计, ordernumber=0, yrpg_monindex=62, yrpg_yymonindex=12"), out);
		assertFalse(out.contains("零售事业部零售合计"), out);
		// 零售事业部 (promotion index 12) and 江苏 (none) in one merge group: the index 12 + 50, the promotion index 12
		String group = dataFile("report-merge-group", "{\"yrpg_exp_totalbusinessrpt\": [{\"id\": 806, \"yrpg_org\": 106, \"name\": \"零售事业部\", \"yrpg_col_salesteam\": 12,"
				+ " \"yrpg_branchorg\": 106, \"yrpg_maxsumgruop\": 1}, {\"id\": 807, \"yrpg_col_salesteam\": 12, \"yrpg_branchorg\": 103, \"yrpg_maxsumgruop\": 1}]}");
		out = run("--data", DATA, "--data", group, "report", "yrpg_sumcxtotalbussi_rpt", "yrpg_period=2026-03");
		assertTrue(out.contains("7: yrpg_proorgname=零售事业部, yrpg_cityname=南京市, ordernumber=0, yrpg_monindex=62, yrpg_yymonindex=12,"), out);
	}

	@Test
	void totalBusinessReportQueriesAndSavesItsRows() throws Exception {
		// item:yrpg_save acts on the save item after the query, which writes the rows into the
		// yrpg_totalbus_kpsavedata bill checked below.
		String out = report("yrpg_totalbusiness_rpt", "yrpg_period=2024-09", "yrpg_sales_team=11,13", "item:yrpg_save");
		assertTrue(out.contains("2024年9月经营工作报表"), out);
		assertTrue(out.contains("report rows: 8"), out);
		assertTrue(out.contains("1: number=01, yrpg_proorgname=浙江省区, yrpg_orgname=浙江公司, yrpg_sykpbysj=65.1, yrpg_sykptgtz=-13.9"), out);
		assertTrue(out.contains("yrpg_sykpbyhj=51.2"), out);
		// Year-on-year growth 36.54% is (14.2 - 10.4) / 10.4.
		assertTrue(out.contains("yrpg_xsebyhj=14.2, yrpg_sxeqntq=10.4, yrpg_sxetbzz1=36.54%"), out);
		assertTrue(out.contains("yrpg_bysykpbyhj=49.2, yrpg_sykpwcl1=49.20%"), out);
		assertTrue(out.contains("yrpg_ljsykpljsj=72.8, yrpg_ljsykpwcl1=8.09%"), out);
		assertTrue(out.contains("yrpg_proorgname=医院基层合计, yrpg_sumname=医院基层合计"), out);
		// The saved bill is found by its status C. Its sales-team text lists the names of teams 11
		// and 13, and its entry rows repeat the 8 printed rows, with the rate kept as text.
		DynamicObject saved = bill("yrpg_totalbus_kpsavedata", new QFilter("billstatus", "=", "C"));
		assertEquals("医院,基层公立", saved.getString("yrpg_salesteam"));
		DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
		assertEquals(8, rows.size());
		assertEquals("浙江省区", rows.get(0).getString("yrpg_proorgname"));
		assertDecimal("49.2", rows.get(0), "yrpg_bysykpbyhj");
		assertEquals("49.20%", rows.get(0).getString("yrpg_sykpwcl1"));
	}

	@Test
	void totalBusinessCountsAmountsMissingFromAJoinAsZero() throws Exception {
		// 安徽 has this month's invoices only: no price adjustments and no earlier months
		String out = report("yrpg_totalbusiness_rpt", "yrpg_period=2024-09", "yrpg_sales_team=13");
		// Keeps only the rest of row 3's line, so the assertions below look at the Anhui row
		// alone.
		String anhui = out.split("3: number=2, yrpg_proorgname=安徽省区")[1].split("\n")[0];
		// Missing last-month amounts count as 0, so the cumulative figure equals this month's 20.
		assertTrue(anhui.contains("yrpg_sykpbyhj=20, yrpg_sykpsylj=0, yrpg_sykpljsj=20"), anhui);
		assertTrue(anhui.contains("yrpg_bysykpbyhj=15, yrpg_sykpwcl1=37.50%"), anhui);
	}

	@Test
	void reportFormsRefuseAQueryWithoutTheirRequiredFilters() throws Exception {
		// Each form shows its tip and names the plug-in that stopped the query. The total business
		// form needs both the period and the sales team, and the test checks each one missing in
		// turn.
		String out = report("yrpg_officeccomplete_rpt");
		assertTrue(out.contains("tip: 期间不能为空!") && out.contains("query stopped by OfficecCompleteReportFormPlugin"), out);
		out = report("yrpg_sumcxtotalbussi_rpt");
		assertTrue(out.contains("tip: 期间不能为空!") && out.contains("query stopped by SumCxtotalBussiReportFormPlugin"), out);
		out = report("yrpg_totalbusiness_rpt", "yrpg_period=2024-09");
		assertTrue(out.contains("tip: 销售队伍不能为空!") && out.contains("query stopped by TotalBusinessReportFormPlugin"), out);
		out = report("yrpg_totalbusiness_rpt", "yrpg_sales_team=11");
		assertTrue(out.contains("tip: 期间不能为空!"), out);
	}
}
