/*
 * Runs the rpt/ reports that take their current period from the clock, on a copy of rpt.json
 * shifted onto today's month by ReportRows.dataForToday. Titles that carry the date are matched
 * through today(). The variety growth is recomputed from the day of the month, so the expected
 * values depend on the day the tests run.
 */
package yrpg.slm.exp.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.rpt.ReportRows.assertRows;
import static yrpg.slm.exp.rpt.ReportRows.dataForToday;
import static yrpg.slm.exp.rpt.ReportRows.row;
import static yrpg.slm.exp.rpt.ReportRows.runWith;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * The reports of rpt/ that read the current period from the clock: the sample's current period is moved onto
 * today's month. User 1 may see org 101 only.
 */
class CurrentPeriodReportsTest {

	@Test
	void primaryDailyReportSumsThisPeriodPerSalesman() throws Exception {
		String out = runWith(dataForToday(), "yrpg_exp_pri_daily_rpt");
		assertTrue(out.contains("filterable [yrpg_proorgname, yrpg_salesman_code, yrpg_office]"), out);
		assertRows(out, 2);
		// In both rows the rate equals non-collect over the month index: 3 / 5 = 60% and 0.8 / 2 =
		// 40%.
		assertEquals("yrpg_proorgname=华东基层, yrpg_salesman_code=503, yrpg_office=301, yrpg_non_collect=3, yrpg_collect=2, yrpg_sum=5, "
				+ "yrpg_monindex=5, yrpg_rate=60.00%", row(out, 1));
		assertEquals("yrpg_proorgname=华东基层, yrpg_salesman_code=504, yrpg_office=302, yrpg_non_collect=0.8, yrpg_collect=0.2, yrpg_sum=1, "
				+ "yrpg_monindex=2, yrpg_rate=40.00%", row(out, 2));
	}

	@Test
	void primaryDailyReportReadsTheHistoryOfAnEarlierPeriod() throws Exception {
		String out = runWith(dataForToday(), "yrpg_exp_pri_daily_rpt", "yrpg_period=2026-03");
		assertTrue(out.contains("2026年3期基层医疗学术专员业绩达成情况统计表"), out);
		assertRows(out, 2);
		// An explicit period replaces the clock's and reads that period's history, here 8000
		// collected and nothing uncollected.
		assertTrue(row(out, 2).contains("yrpg_non_collect=0, yrpg_collect=8000, yrpg_sum=8000"), out);
	}

	@Test
	void hospitalReportSumsThePermittedOrgsThisPeriod() throws Exception {
		String out = runWith(dataForToday(), "yrpg_exp_hossalereport");
		assertTrue(out.contains("单家医院纯销报表（" + today() + "）"), out);
		assertRows(out, 2);
		// Examine sales are 90% of actual: 1350 of 1500 and 90 of 100.
		assertEquals("yrpg_proorgname=华东医院, yrpg_dscustname=851, yrpg_actual_sales=1500, yrpg_examine_sales=1350, monindex=300", row(out, 1));
		assertEquals("yrpg_proorgname=华东医院, yrpg_dscustname=852, yrpg_actual_sales=100, yrpg_examine_sales=90, monindex=300", row(out, 2));
	}

	@Test
	void varietyReportComparesWithLastPeriod() throws Exception {
		String out = runWith(dataForToday(), "yrpg_exp_hossalereport_variety");
		assertTrue(out.contains("filterable [yrpg_proorgname, yrpg_officename, yrpg_custname]"), out);
		assertRows(out, 2);
		String first = row(out, 1);
		// The variety report prints the same 1500 and 1350 as 0.15 and 0.135.
		assertTrue(first.startsWith("yrpg_proorgname=华东医院, yrpg_officename=城东, yrpg_custname=人民医院, yrpg_sale_team_code=11, "
				+ "yrpg_actual_sales=0.15, yrpg_examine_sales=0.135, yrpg_actual_sales_last=0.2, yrpg_examine_sales_last=0.18, yrpg_growth_amount="), out);
		// growth: examine sales scaled to 30 days against last period's 1800
		long days = LocalDate.now().getDayOfMonth();
		// For example, on the 10th: 1350 * 30 / 10 = 4050, and (4050 - 1800) / 1800 = 1.25.
		double expected = (1350.0 * 30 / days - 1800) / 1800;
		// The growth is read after the row's last '=', so it must stay the row's last field.
		double growth = new BigDecimal(first.substring(first.lastIndexOf('=') + 1)).doubleValue();
		assertEquals(expected, growth, 1e-6);
	}

	@Test
	void varietyReportShowsProductsWhenAsked() throws Exception {
		String out = runWith(dataForToday(), "yrpg_exp_hossalereport_variety", "yrpg_showvariety=true");
		assertTrue(out.contains("单家医院纯销报表（品种）（" + today() + "）"), out);
		assertRows(out, 2);
		assertEquals("yrpg_proorgname=华东医院, yrpg_officename=城东, yrpg_custname=人民医院, yrpg_sale_team_code=11, yrpg_variety=901, "
				+ "yrpg_qty=15, yrpg_actual_sales=0.15, yrpg_examine_sales=0.135", row(out, 1));
	}

	private static String today() {
		LocalDate d = LocalDate.now();
		// Uses no zero padding, to match titles such as 2026/4/10.
		return d.getYear() + "/" + d.getMonthValue() + "/" + d.getDayOfMonth();
	}
}
