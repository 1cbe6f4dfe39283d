/*
 * Opens the PC and the mobile v2 daily sales screens with the launcher's form command and reads
 * the total lines from the printed form. The data comes from the shared screensDataForToday
 * helper. The last test strips the records with id 8004 from that data and checks that both
 * screens still load and show the same collection figures.
 */
package yrpg.slm.exp.rpt.v2;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.dataFile;
import static yrpg.slm.exp.LauncherRun.run;
import static yrpg.slm.exp.plugin.report.Mob.SaleDailyScreensTest.line;
import static yrpg.slm.exp.plugin.report.Mob.SaleDailyScreensTest.screensDataForToday;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		// The first hospital-and-base entry row must belong to org 101.
		assertTrue(line(out, "yrpg_entry_hosandbase[0]:").contains("yrpg_org=101 "), out);
	}

	@Test
	void mobileTablesReadTheV2Bills() throws Exception {
		String out = run("--data", screensDataForToday(8003), "form", "yrpg_exp_saledailyrpt_mobv2");
		String total = line(out, "yrpg_org_t=集团合计");
		assertTrue(total.contains("yrpg_amount_t_cx=250, yrpg_rate_t_cx=25.00%") && total.contains("yrpg_compare_t_lm_kp=28.00%"), total);
		// The retail mobile table holds two rows.
		assertTrue(out.contains("mobile table yrpg_mobtable_r: 2 row(s)"), out);
	}

	@Test
	void screensLoadWithoutLastMonthKpBills() throws Exception {
		String text = new String(Files.readAllBytes(new File(screensDataForToday(8003)).toPath()), StandardCharsets.UTF_8);
		// The first pattern drops every line that begins with an id of 8004. The second removes
		// the comma left before a closing bracket when the dropped line was last, so the file
		// stays valid JSON.
		String data = dataFile("saledaily-screens-nokp", text.replaceAll("\n *\\{\"id\": 8004,[^\n]*", "").replaceAll(",\n ]", "\n ]"));
		String out = run("--data", data, "form", "yrpg_exp_saledailyrpt_pcv2");
		// The collection figures match those of the run with the 8004 bills, so the screens do not
		// depend on them.
		assertTrue(line(out, "yrpg_orgname=医院基层合计").contains("yrpg_amount_t_cx=200, yrpg_rate_t_cx=25.00%"), out);
		out = run("--data", data, "form", "yrpg_exp_saledailyrpt_mobv2");
		assertTrue(line(out, "yrpg_org_t=集团合计").contains("yrpg_amount_t_cx=250, yrpg_rate_t_cx=25.00%"), out);
	}
}
