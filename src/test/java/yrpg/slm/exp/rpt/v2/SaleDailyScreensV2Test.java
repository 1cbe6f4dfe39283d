package yrpg.slm.exp.rpt.v2;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.run;
import static yrpg.slm.exp.plugin.report.Mob.SaleDailyScreensTest.line;
import static yrpg.slm.exp.plugin.report.Mob.SaleDailyScreensTest.screensDataForToday;

import org.junit.jupiter.api.Test;

/**
 * The V2 daily sales screens: collection figures from yrpg_exp_saledailybill_v2 and last month's invoicing from the
 * kp bill V2 picks (8004), on stubs/data/saledaily_screens.json moved onto today.
 */
class SaleDailyScreensV2Test {

	@Test
	void pcScreenReadsTheV2Bills() throws Exception {
		String out = run("--data", screensDataForToday(8003), "form", "yrpg_exp_saledailyrpt_pcv2");
		String total = line(out, "yrpg_orgname=医院基层合计");
		assertTrue(total.contains("yrpg_amount_t_cx=200, yrpg_rate_t_cx=25.00%"), total);
		assertTrue(total.contains("yrpg_compare_t_lm_kp=20.00%") && total.contains("yrpg_rate_t_kp_add=5.00%"), total);
		assertTrue(line(out, "yrpg_entry_hosandbase[0]:").contains("yrpg_org=101 "), out);
	}

	@Test
	void mobileTablesReadTheV2Bills() throws Exception {
		String out = run("--data", screensDataForToday(8003), "form", "yrpg_exp_saledailyrpt_mobv2");
		String total = line(out, "yrpg_org_t=集团合计");
		assertTrue(total.contains("yrpg_amount_t_cx=250, yrpg_rate_t_cx=25.00%") && total.contains("yrpg_compare_t_lm_kp=28.00%"), total);
		assertTrue(out.contains("mobile table yrpg_mobtable_r: 2 row(s)"), out);
	}
}
