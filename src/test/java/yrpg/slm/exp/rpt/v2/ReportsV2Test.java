/*
 * Runs each v2 report form through the launcher's report command against a fixed JSON data file
 * and checks the console text it prints. Filters are passed as "key=value" arguments. The tests
 * that also pass "item:yrpg_save" check the "saved <entity>" line the run prints. row picks the
 * printed line of one numbered report row, and savedEntries counts the entry rows on a saved line.
 * The hospital report reads the clock, so it runs on dataForToday, a temporary copy of the data
 * moved onto the current month.
 */
package yrpg.slm.exp.rpt.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static yrpg.slm.exp.LauncherRun.dataFile;
import static yrpg.slm.exp.LauncherRun.run;
import static yrpg.slm.exp.LauncherRun.runOn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The v2 reports of rpt/v2 on stubs/data/rptv2.json (report period 2026-03 unless the report reads the clock). */
class ReportsV2Test {
	/**
	 * Path relative to the working directory, read anew by every report call that names it.
	 */
	private static final String DATA = "stubs/data/rptv2.json";

	@Test
	void businessWorkProvinceReportTotalsOperatorsPerTeamAndSavesTheRows() throws Exception {
		String out = report(DATA, "yrpg_sub_businessreport_v2", "yrpg_orgfield=101", "yrpg_sales_multeam=11,13", "yrpg_period=2026-03",
				"item:yrpg_save");
		// The month total is the amount plus both adjustments: 200000 + 10000 + 5000 = 215000.
		assertTrue(row(out, 1).startsWith("yrpg_operator=王一, yrpg_operatornum=S01, yrpg_amount=200000, yrpg_amountadjust=10000, "
				+ "yrpg_amountchadjust=5000, yrpg_monthtotal=215000"), out);
		assertTrue(row(out, 2).contains("yrpg_operator=医院合计") && row(out, 2).contains("yrpg_sale=100")
				&& row(out, 2).contains("yrpg_sales_completion=21.50%") && row(out, 2).contains("yrpg_amount_acc=470000"), out);
		assertTrue(row(out, 5).contains("yrpg_operator=总合计") && row(out, 5).contains("yrpg_sale=120, yrpg_amount=300000")
				&& row(out, 5).contains("yrpg_sales_completion=26.25%") && row(out, 5).contains("yrpg_completion_rate=16.39%"), out);
		// Five saved entries match the five printed rows, so the subtotal rows and the grand total
		// row (row 5) are saved along with the operator rows.
		assertEquals(5, savedEntries(out, "yrpg_sgsbbzd_data"), out);
		// The period filter 2026-03 is saved in the four-digit form 2603, and the team filter
		// 11,13 is saved as team names joined by a comma.
		assertTrue(out.contains("yrpg_orgfield=101, yrpg_period=2603, yrpg_salesteam=医院,基层公立"), out);
	}

	@Test
	void pharmcomSpreadsHistoryOverMonthsAndComparesWithThreePeriods() throws Exception {
		String out = report(DATA, "yrpg_pharmcom_rpt_v2", "yrpg_date=2026-03-16");
		assertTrue(out.contains("report rows: 1\n"), out);
		assertEquals("yrpg_proorg=101, yrpg_gjm=801, yrpg_saleteam=医院/基层, yrpg_yearsl=3, yrpg_yjsl=5, yrpg_onesl=6, yrpg_twosl=9, "
				+ "yrpg_threesl=0, yrpg_foursl=0, yrpg_fivesl=0, yrpg_sixsl=0, yrpg_sevensl=0, yrpg_eightsl=0, yrpg_ninesl=0, yrpg_tensl=0, "
				+ "yrpg_elevensl=0, yrpg_twelvesl=0, yrpg_nowsl=30, yrpg_qsysl=10, yrpg_bypc=462.50%", row(out, 1));
		// The label of the current-quantity column carries the month and day of the date filter
		// 2026-03-16.
		assertTrue(out.contains("yrpg_nowsl (3.16月均数量)"), out);
		// the goods-collection filter keeps the last-year columns
		out = report(DATA, "yrpg_pharmcom_rpt_v2", "yrpg_date=2026-03-16", "yrpg_account=801");
		assertTrue(row(out, 1).startsWith("yrpg_proorg=101, yrpg_gjm=801, yrpg_saleteam=医院/基层, yrpg_yearsl=3, yrpg_yjsl=5, "), out);
	}

	@Test
	void pureSalesOperationGivesDetailTeamOrgAndGrandTotalsAndSavesThem() throws Exception {
		String out = report(DATA, "yrpg_exp_puresalesoperation_v2", "yrpg_period=2026-03", "item:yrpg_save");
		// Twelve printed rows and, further down, twelve saved entries, so every detail, subtotal
		// and total row is written.
		assertTrue(out.contains("report rows: 12\n"), out);
		assertTrue(row(out, 5).contains("yrpg_custom=杭州医院") && row(out, 5).contains("yrpg_qty=10, yrpg_amount1=1000, yrpg_sale_revenue=200000, "
				+ "yrpg_befmonthqty=15, yrpg_befmonthamount=1500, yrpg_befmonthsales=270000, yrpg_sumqty=25"), out);
		// the 中国 customer's row of 江苏零售 is credited to 浙江 through the upstream customer's province
		assertTrue(row(out, 6).startsWith("yrpg_org=浙江, yrpg_city=杭州市") && row(out, 6).contains("yrpg_custom=全国连锁"), out);
		assertTrue(row(out, 7).contains("yrpg_city=浙江杭州市医院合计") && row(out, 7).contains("yrpg_qty=12"), out);
		assertTrue(row(out, 12).startsWith("yrpg_org=总合计") && row(out, 12).contains("yrpg_qty=21, yrpg_amount1=2100, yrpg_sale_revenue=420000"), out);
		assertEquals(12, savedEntries(out, "yrpg_mxbbzd_data"), out);
	}

	@Test
	void singleHospitalComparesThisPeriodWithTheHistoryOfTheLastOne() throws Exception {
		// Takes no period filter; the report derives its period from today's date, so the data's
		// December period is first moved onto the current month.
		String out = report(dataForToday(), "yrpg_exp_hossalereport_v2");
		assertTrue(out.contains("report rows: 3\n"), out);
		assertEquals("yrpg_proorgname=安徽, yrpg_officename=合肥办事处, yrpg_custname=合肥医院, yrpg_sale_team_code=11, yrpg_actual_sales=0.02, yrpg_examine_sales=2.5", row(out, 1));
		String zj = row(out, 2);
		assertTrue(zj.startsWith("yrpg_proorgname=浙江, yrpg_officename=杭州办事处, yrpg_custname=杭州医院, yrpg_sale_team_code=11, yrpg_actual_sales=0.05, yrpg_examine_sales=6, "
				+ "yrpg_actual_sales_last=0.04, yrpg_examine_sales_last=4"), zj);
		// The growth figure depends on the day of the month the test runs on, so the expected
		// value is computed at run time rather than written out.
		int days = LocalDate.now().getDayOfMonth();
		// The pattern allows an exponent marker because the printed double may use scientific
		// notation.
		Matcher m = Pattern.compile("yrpg_growth_amount=([-0-9.E]+)").matcher(zj);
		assertTrue(m.find(), zj);
		// This month's 60000 is scaled to a 30-day month and compared with last month's 40000; on
		// the 15th, for example, 60000 * 30 / 15 = 120000, and (120000 - 40000) / 40000 = 2.0.
		assertEquals((60000.0 * 30 / days - 40000) / 40000, Double.parseDouble(m.group(1)), 1e-4, zj);
	}

	@Test
	void sumCxTotalGivesCityTeamOrgAndGrandTotalRowsAndSavesThem() throws Exception {
		String out = report(DATA, "yrpg_sumcxtotalbussi_rpt_v2", "yrpg_period=2026-03", "item:yrpg_save");
		assertTrue(out.contains("report rows: 9\n"), out);
		// Completion columns stay empty on detail rows and are filled only on subtotal rows, as
		// row 2 shows. The year-on-year growth here is (240000 - 160000) / 160000 = 50.00%.
		assertEquals("yrpg_proorgname=浙江, yrpg_cityname=杭州市, yrpg_saleteamname=医院, ordernumber=0.5, yrpg_monindex=80, yrpg_yymonindex=80, "
				+ "yrpg_xl=12, yrpg_byxsz=1200, yrpg_cxxssr=240000, yrpg_cxwcl1=, yrpg_cxqntq=160000, yrpg_cxtbzz1=50.00%, yrpg_syxl=9, "
				+ "yrpg_syxsz=900, yrpg_cxkpxssr=150000, yrpg_sycxwcl=, yrpg_sycxqntq=100000, yrpg_sycxtbzz=50.00%, yrpg_ljsyxl=27, "
				+ "yrpg_ljsyxsz=2700, yrpg_cxkptxssr=510000, yrpg_cxkpwcl1=, yrpg_cxkpqntq=260000, yrpg_cxkptbzz1=96.00%", row(out, 1));
		assertTrue(row(out, 2).contains("yrpg_cityname=浙江医院合计") && row(out, 2).contains("yrpg_cxwcl1=30.00%")
				&& row(out, 2).contains("yrpg_cxkpwcl1=21.25%"), out);
		assertTrue(row(out, 9).startsWith("yrpg_proorgname=总合计") && row(out, 9).contains("yrpg_cxxssr=420000, yrpg_cxwcl1=35.00%"), out);
		assertEquals(9, savedEntries(out, "yrpg_hzbbzd_data"), out);
		// 安徽 in a merge group, with a retail index of 30 beside its index of 40: the index 35, the promotion index 40
		String group = dataFile("rptv2-merge-group", "{\"yrpg_exp_totalbusinessrpt\": [{\"id\": 614, \"yrpg_col_salesteam\": 12, \"yrpg_branchorg\": 102, \"yrpg_maxsumgruop\": 1}],"
				+ " \"yrpg_totalsale\": [{\"id\": 812, \"billstatus\": \"C\", \"yrpg_billtypefield\": 37, \"yrpg_year\": \"2026-01-01\","
				+ " \"entryentity\": [{\"yrpg_hoscode\": 102, \"yrpg_monindex\": 30}]}]}");
		// Calls run directly because report takes only one data file.
		out = run("--data", DATA, "--data", group, "report", "yrpg_sumcxtotalbussi_rpt_v2", "yrpg_period=2026-03");
		assertTrue(row(out, 6).startsWith("yrpg_proorgname=安徽, yrpg_cityname=合肥市, yrpg_saleteamname=医院, ordernumber=0.5, yrpg_monindex=35, yrpg_yymonindex=40,"), out);
	}

	@Test
	void totalBusinessV2FormSavesTheShownRows() throws Exception {
		String out = report(DATA, "yrpg_totalbusiness_rpt_v2", "yrpg_period=2026-03", "yrpg_sales_team=11,13", "item:yrpg_save");
		// The printed form setup lists the filterable and merged columns.
		assertTrue(out.contains("filterable [yrpg_viewsalesteam], merged [yrpg_proorgname]"), out);
		assertTrue(out.contains("report rows: 5\n") && row(out, 2).contains("yrpg_proorgname=安徽") && row(out, 2).contains("yrpg_cxxssr=8"), out);
		assertEquals(5, savedEntries(out, "yrpg_zgsbbzd_data"), out);
		// The saved header holds the period and team names, followed by the shown rows as entry
		// maps.
		assertTrue(out.contains("yrpg_period=2603, yrpg_salesteam=医院,基层公立, entryentity=[{yrpg_proorgname=浙江, yrpg_viewsalesteam=01"), out);
	}

	@Test
	void reportFormsRefuseAQueryWithoutTheirRequiredFilters() throws Exception {
		String out = report(DATA, "yrpg_sub_businessreport_v2", "yrpg_sales_multeam=11", "yrpg_period=2026-03");
		assertTrue(out.contains("tip: 省公司不能为空!") && !out.contains("report rows"), out);
		out = report(DATA, "yrpg_sumcxtotalbussi_rpt_v2");
		assertTrue(out.contains("tip: 期间不能为空!") && !out.contains("report rows"), out);
		out = report(DATA, "yrpg_exp_puresalesoperation_v2");
		assertTrue(out.contains("tip: 请选择期间!") && !out.contains("report rows"), out);
		out = report(DATA, "yrpg_totalbusiness_rpt_v2", "yrpg_period=2026-03");
		assertTrue(out.contains("tip: 销售队伍不能为空!") && !out.contains("report rows"), out);
	}

	private static String report(String data, String... args) throws Exception {
		// Puts the report command in front of the form key and filters.
		return runOn(data, "report", args);
	}

	/** The printed report row number n (from 1). */
	private static String row(String out, int n) {
		for (String line : out.split("\n")) {
			// The prefix includes ": ", so asking for row 1 cannot match row 10 or 11.
			if (line.startsWith("  " + n + ": ")) {
				return line.substring(line.indexOf(": ") + 2);
			}
		}
		// fail throws, so the following return exists only to satisfy the compiler.
		fail("no report row " + n + " in\n" + out);
		return null;
	}

	/** The number of entry rows of the one saved record of the entity. */
	private static int savedEntries(String out, String entity) {
		for (String line : out.split("\n")) {
			if (line.startsWith("saved " + entity + " ")) {
				// Each saved entry is printed as a map that opens with "{yrpg_". Splitting with
				// limit -1 gives one more piece than there are matches: "[{yrpg_a=1}, {yrpg_b=2}]"
				// splits into 3 pieces, so 2 entries.
				return line.split("\\{yrpg_", -1).length - 1;
			}
		}
		fail("no saved " + entity + " in\n" + out);
		return 0;
	}

	/** The data with its period 2026-12 (and the copies dated on its first day) moved onto today's month. */
	private static String dataForToday() throws Exception {
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		// The quotes are part of the match, so only whole date values change and dates with a time
		// part stay untouched.
		String text = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8)
				.replace("\"2026-12-01\"", "\"" + first + "\"")
				.replace("\"2026-12-31\"", "\"" + first.withDayOfMonth(first.lengthOfMonth()) + "\"");
		File moved = File.createTempFile("rptv2-today", ".json");
		// The temporary file is removed when the JVM exits; each call writes a new one.
		moved.deleteOnExit();
		Files.write(moved.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return moved.getPath();
	}
}
