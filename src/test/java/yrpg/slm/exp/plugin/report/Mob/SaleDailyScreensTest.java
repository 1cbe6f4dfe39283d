package yrpg.slm.exp.plugin.report.Mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The daily sales screens (PC form plug-in and mobile tables) on stubs/data/saledaily_screens.json, whose dates
 * are moved onto today: they read the wall clock.
 */
public class SaleDailyScreensTest {
	static final String DATA = "stubs/data/saledaily_screens.json";

	@Test
	void pcScreenFillsTheTabsForThePermittedOrgs() throws Exception {
		String out = run("--data", screensDataForToday(8004), "form", "yrpg_exp_saledailyrpt_pc");
		String orgRow = line(out, "yrpg_entry_hosandbase[0]:");
		assertTrue(orgRow.contains("yrpg_org=101 ") && orgRow.contains("yrpg_rate_t_kp_add=12.00%"), orgRow);
		assertFalse(out.contains("yrpg_org=102 "), out); // 102 is not in the user's permission bill
		String total = line(out, "yrpg_orgname=医院基层合计");
		assertTrue(total.contains("yrpg_monthindex_t=800, yrpg_amount_t_kp=240, yrpg_rate_t_kp=30.00%"), total);
		assertTrue(total.contains("yrpg_compare_t_lm_kp=50.00%") && total.contains("yrpg_accrate_t_kp=25.00%"), total);
		assertTrue(line(out, "yrpg_orgname=集团合计").contains("yrpg_amount_t_kp=320, yrpg_rate_t_kp=32.00%"), out);
		assertTrue(line(out, "yrpg_entry_office[0]:").contains("yrpg_office=301 ") && !out.contains("yrpg_entry_office[1]"), out);
	}

	@Test
	void mobileTablesShowOneTablePerTab() throws Exception {
		String out = run("--data", screensDataForToday(8004), "form", "yrpg_exp_saledailyrpt_mob");
		assertTrue(out.contains("mobile table yrpg_mobtable_t: 4 row(s)"), out);
		assertTrue(line(out, "yrpg_org_t=医院基层合计").contains("yrpg_rate_t_kp=30.00%, yrpg_compare_t_y_kp=10.00%, yrpg_compare_t_lm_kp=50.00%"), out);
		assertTrue(line(out, "yrpg_org_h=医院合计").contains("yrpg_rate_h_kp=28.57%"), out);
		assertTrue(out.contains("mobile table yrpg_mobtable_o: 1 row(s)\n  [0] yrpg_org_o=浙江, yrpg_office=杭州"), out);
	}

	@Test
	void userWithoutPermissionBillSeesOnlyTheError() throws Exception {
		String out = run("--data", screensDataForToday(8004), "--user", "2", "form", "yrpg_exp_saledailyrpt_pc");
		assertTrue(out.contains("error notification: 无销售日报查看权限"), out);
		assertFalse(out.contains("yrpg_entry_"), out);
	}

	/** The line of the output that contains the marker. */
	public static String line(String out, String marker) {
		for (String l : out.split("\n")) {
			if (l.contains(marker)) {
				return l;
			}
		}
		throw new AssertionError("no line with " + marker + " in\n" + out);
	}

	/**
	 * The screens' data with its reference day 2026-12-18 moved onto today: yesterday, the same day last month
	 * (V1's comparison day) and V2's comparison day (the next day, or as V2 computes it) follow, the period becomes
	 * this month and the index sheet this year. dropKpBill removes the other version's last-month kp bill, as both
	 * can fall on one day near a month's end.
	 */
	public static String screensDataForToday(long dropKpBill) throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate lastMonth = today.minusMonths(1);
		int kpday = (LocalTime.now().getHour() == 0 ? 0 : today.getDayOfMonth()) + 1;
		LocalDate v2Day = lastMonth.plusDays(lastMonth.lengthOfMonth() >= kpday ? kpday - today.getDayOfMonth() : 0);
		Map<String, LocalDate> dates = new HashMap<>();
		dates.put("2026-12-18", today);
		dates.put("2026-12-17", today.minusDays(1));
		dates.put("2026-11-18", lastMonth);
		dates.put("2026-11-19", v2Day);
		dates.put("2026-12-01", today.withDayOfMonth(1));
		dates.put("2026-12-31", today.withDayOfMonth(today.lengthOfMonth()));
		dates.put("2026-01-01", today.withDayOfYear(1));
		String text = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8);
		StringBuffer sb = new StringBuffer();
		for (String l : text.split("\n")) {
			if (l.contains("\"id\": " + dropKpBill + ",")) {
				continue;
			}
			Matcher m = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(l);
			while (m.find()) {
				m.appendReplacement(sb, dates.containsKey(m.group()) ? dates.get(m.group()).toString() : m.group());
			}
			m.appendTail(sb);
			sb.append('\n');
		}
		String fixed = sb.toString().replaceAll(",\n ]", "\n ]");
		File moved = File.createTempFile("saledaily-screens", ".json");
		moved.deleteOnExit();
		Files.write(moved.toPath(), fixed.getBytes(StandardCharsets.UTF_8));
		return moved.getPath();
	}
}
