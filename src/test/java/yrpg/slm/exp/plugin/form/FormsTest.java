/*
 * Opens forms, bills, a report and mobile forms through the launcher on the forms data file. It
 * checks the printed output for field values, grid headers, cell colours, entry rows, tab titles
 * and labels. Tests that depend on the current date pass the data through sampleDataForToday.
 * Another test first rewrites the raw JSON with a string replace and writes it out with dataFile.
 * The report test reads the shown row count and first row from the output with regular
 * expressions, then compares them with the bill the save wrote.
 */
package yrpg.slm.exp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import yrpg.slm.exp.LauncherRun;

/** The forms, bills and mobile forms, run through the launcher on stubs/data/forms.json. */
class FormsTest {
	private static final String DATA = "stubs/data/forms.json";

	@Test
	void newBusinessListTakesTheMarketingPeriodOfToday() throws Exception {
		// The expected period must span today, so the data goes through sampleDataForToday first.
		String out = run("--data", LauncherRun.sampleDataForToday(DATA), "form", "yrpg_exp_businesslist");
		// 2612 (marketing type) spans today; 9612 spans today too but is an accounting period, 2611 is over
		assertTrue(out.contains("yrpg_period=2612 (202612"), out);
	}

	@Test
	void savedTotalDataNamesItsPeriodInTheGridHeader() throws Exception {
		// The pkid parameter opens saved record 5001.
		String out = run("--data", DATA, "form", "yrpg_exp_totalsavedata", "--param", "pkid=5001");
		assertTrue(out.contains("column entryentity.yrpg_entryfieldgroupap header: 2026年11月经营工作报表"), out);
	}

	@Test
	void sourceFilterPointsItsGridAtTheChosenBill() throws Exception {
		// Choosing the source bill points the filter grid at that entity and refreshes the grid.
		String out = run("--data", DATA, "form", "yrpg_exp_sourcefilter", "set:yrpg_sourcebill=yrpg_exp_pricetsettings");
		assertTrue(out.contains("filter grid yrpg_filtergridap entity: yrpg_exp_pricetsettings"), out);
		assertTrue(out.contains("update yrpg_filtergridap"), out);
	}

	@Test
	void priceSettingSavePaintsTheMissingCellsRed() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_exp_pricetsettings", "--param", "pkid=6001", "do:save");
		// Captures the field key and row of every cell painted #fb2323. The row group matches a
		// single digit only.
		Matcher m = Pattern.compile("backColor=#fb2323, fieldKey=(\\w+), row=(\\d)").matcher(out);
		// Builds "row:field " pairs in output order, so the assertion checks the order as well as
		// the set.
		StringBuilder red = new StringBuilder();
		while (m.find()) {
			red.append(m.group(2)).append(':').append(m.group(1)).append(' ');
		}
		// Z/01 row: zero business and management rates; S row without code: zero province rate;
		// Y row with code: no salesman, collection mark or province org
		assertEquals("0:yrpg_businessrate 0:yrpg_managerate 1:yrpg_provincerate 2:yrpg_salesman 2:yrpg_collecmark 2:yrpg_provinceorg ",
				red.toString());
		// The customer cell on row 2 is painted white.
		assertTrue(out.contains("backColor=#ffffff, fieldKey=yrpg_custome, row=2"), out);
	}

	@Test
	void artesianSummarySumsPermittedOrgsInManualEntryOrder() throws Exception {
		// The company lookup is opened before the query so its filter of permitted orgs is
		// printed.
		String out = run("--data", LauncherRun.sampleDataForToday(DATA), "form", "yrpg_exp_artsalesrpt", "f7:yrpg_company",
				"set:yrpg_beginperiod=2611", "set:yrpg_endperiod=2612", "click:yrpg_query");
		// permitted 1101, 1102 (user) + 2102, 2103 (first enabled row of the newest permission bill) + 2101; retail = under MR00266
		assertTrue(out.contains("f7 yrpg_company: bos_org where [id in (1101,1102)], 2 row(s)"), out);
		// The end year in the label follows the current year.
		assertTrue(out.contains("label yrpg_labelap: 2026年11月-" + LocalDate.now().getYear() + "年12月自然流销售额汇总表"), out);
		// 1102: 3 x 10; 1101: 2 x 10 + 1 x 5 (revenue 18 + 4); the newest hospital entry lists 1102 only, so 1101 follows
		assertTrue(out.contains("yrpg_entry_hosandbase[0]: seq=1, yrpg_orgname=华南公司(汇总), yrpg_invoicevalue_t=30, yrpg_assessmentvalue_t=27"), out);
		assertTrue(out.contains("yrpg_entry_hosandbase[1]: seq=2, yrpg_orgname=华东公司(汇总), yrpg_invoicevalue_t=25, yrpg_assessmentvalue_t=22"), out);
		// 2101 and 2102 are pooled under the MR00469 configuration: 4 x 5 + 2 x 5
		assertTrue(out.contains("yrpg_entry_retail[0]: seq=1, yrpg_orgname_r=江浙零售合计, yrpg_invoicevalue_r=30, yrpg_assessmentvalue_r=27"), out);
		assertTrue(out.contains("yrpg_entry_retail[1]: seq=2, yrpg_orgname_r=苏北零售, yrpg_invoicevalue_r=8, yrpg_assessmentvalue_r=7"), out);
		// Each grid has exactly two rows.
		assertTrue(!out.contains("yrpg_entry_hosandbase[2]") && !out.contains("yrpg_entry_retail[2]"), out);
	}

	@Test
	void artesianSummaryWithoutAManualEntryBillListsEveryOrg() throws Exception {
		// the manual-entry bills belong to another year, so none is this year's
		String text = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8)
				.replace("\"yrpg_year\": \"2026-01-01\"", "\"yrpg_year\": \"2000-01-01\"");
		String out = run("--data", LauncherRun.dataFile("forms-no-manual-entry", text), "form", "yrpg_exp_artsalesrpt",
				"set:yrpg_beginperiod=2611", "set:yrpg_endperiod=2612", "click:yrpg_query");
		// Without a manual-entry bill no order is given, so only the row content is checked.
		assertTrue(out.contains("yrpg_orgname=华东公司(汇总), yrpg_invoicevalue_t=25, yrpg_assessmentvalue_t=22"), out);
		assertTrue(out.contains("yrpg_orgname=华南公司(汇总), yrpg_invoicevalue_t=30, yrpg_assessmentvalue_t=27"), out);
		assertTrue(out.contains("yrpg_entry_retail[0]: seq=1, yrpg_orgname_r=江浙零售合计, yrpg_invoicevalue_r=30, yrpg_assessmentvalue_r=27"), out);
		assertTrue(out.contains("yrpg_entry_retail[1]: seq=2, yrpg_orgname_r=苏北零售, yrpg_invoicevalue_r=8, yrpg_assessmentvalue_r=7"), out);
		// Both grids are still refreshed.
		assertTrue(out.contains("update yrpg_entry_hosandbase") && out.contains("update yrpg_entry_retail"), out);
	}

	@Test
	void totalBusinessReportSavesTheRowsItShows() throws Exception {
		// the report's query and data belong to the report tests (stubs/data/report.json)
		String out = run("--data", "stubs/data/report.json", "report", "yrpg_totalbusinessreport", "yrpg_period=2024-09", "yrpg_sales_team=11,13",
				"item:yrpg_save");
		// Reads the count of rows the report printed.
		Matcher rows = Pattern.compile("report rows: (\\d+)").matcher(out);
		// Reads the first printed row's province org name and org name, each up to the next comma.
		Matcher first = Pattern.compile("\n  1: .*?yrpg_proorgname=([^,]+), yrpg_orgname=([^,]+),").matcher(out);
		// Both patterns must match before group() is called, which would otherwise throw
		// IllegalStateException.
		assertTrue(rows.find() && first.find(), out);
		DynamicObject saved = bill("yrpg_exp_totalsavedata", new QFilter("billstatus", "=", "C"));
		DynamicObjectCollection entries = saved.getDynamicObjectCollection("entryentity");
		// Exactly one entry is saved for each row shown.
		assertEquals(Integer.parseInt(rows.group(1)), entries.size());
		assertEquals(first.group(1), entries.get(0).getString("yrpg_proorgname"));
		assertEquals(first.group(2), entries.get(0).getString("yrpg_orgname"));
		// Period 2024-09 is saved as id 2409.
		assertEquals(2409L, saved.getDynamicObject("yrpg_period").getLong("id"));
		// The save writes no yrpg_totalbus_kpsavedata record.
		assertFalse(out.contains("saved yrpg_totalbus_kpsavedata"), out);
	}

	@Test
	void priceSettingMobileFormListsEveryEntryAsACard() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_exp_pricetsettings_mob", "--param", "pkid=6001");
		// The tab title shows the number of entries, 3.
		assertTrue(out.contains("tab page yrpg_tabpageap: 明细(3)"), out);
		assertTrue(out.contains("yrpg_mobentry[0]: seq=1, yrpg_textfield=L001, yrpg_textfield1=HS001, yrpg_textfield2=营养粉, yrpg_textfield3=400g*12, "
				+ "yrpg_textfield4=医院销售力量, yrpg_textfield5=张三, yrpg_textfield6=X, yrpg_textfield7=12.50, yrpg_textfield8=10.00, yrpg_textfield9=11.25"), out);
		// The second card lists only the fields checked here, among them a price of 0.00.
		assertTrue(out.contains("yrpg_mobentry[1]: seq=2, yrpg_textfield=L002, yrpg_textfield4=零售销售力量, yrpg_textfield7=0.00"), out);
	}

	@Test
	void agreementMobileFormGroupsPolicyRowsByExpenseItem() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_rc_agreement_mob", "--param", "pkid=8001");
		// Tabs are titled with their expense item and the count of policy rows under it.
		assertTrue(out.contains("tab page yrpg_tabpageap1: 实物返利(2)"), out);
		assertTrue(out.contains("tab page yrpg_tabpageap2: 现金返利(1)"), out);
		// Tabs 3 and 4 have no rows and are disabled.
		assertTrue(out.contains("enable false: yrpg_tabpageap3") && out.contains("enable false: yrpg_tabpageap4"), out);
		assertTrue(out.contains("yrpg_entryentity1[0]: seq=1, yrpg_entry1_text1=产品1, yrpg_entry1_text2=营养粉A, yrpg_entry1_text3=按数量, "
				+ "yrpg_entry1_text4=数量*0.1, yrpg_entry1_text5=系数：, yrpg_entry1_text6=1.2346, yrpg_entry1_text8=400g"), out);
		assertTrue(out.contains("yrpg_entryentity1[1]: seq=2, yrpg_entry1_text1=产品2, yrpg_entry1_text2=营养粉B, yrpg_entry1_text5=系数：, yrpg_entry1_text8=800g"), out);
		assertTrue(out.contains("yrpg_entryentity2[0]: seq=1, yrpg_entry2_text1=产品1, yrpg_entry2_text3=按金额, yrpg_entry2_text4=金额*0.05, "
				+ "yrpg_entry2_text5=系数：, yrpg_entry2_text6=0.5000"), out);
	}
}
