/*
 * Runs save and the approval operations of the price settings bill through the launcher on
 * operate.json. It checks row numbers, mobile header fields, validator messages and row and bill
 * statuses. The entries helper reads a bill's entry rows by id. Each refused save is checked by
 * its message and by a count of zero records written.
 */
package yrpg.slm.exp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** The price settings bill's operations, run through the launcher on stubs/data/operate.json. */
class PriceSettingsOpPluginsTest {
	private static final String DATA = "stubs/data/operate.json";

	private static DynamicObjectCollection entries(long id) {
		// Returns the entry rows of the price settings bill with the given id.
		return bill("yrpg_exp_pricetsettings", new QFilter("id", "=", id)).getDynamicObjectCollection("entryentity");
	}

	@Test
	void saveNumbersTheRowsAndFillsTheMobileHeader() throws Exception {
		String out = run("--data", DATA, "op", "yrpg_exp_pricetsettings", "save", "25");
		assertTrue(out.contains("success: true"), out);
		DynamicObject bill = bill("yrpg_exp_pricetsettings", new QFilter("id", "=", 25L));
		// Each row's number is a shared prefix, a dash and the row's 1-based position: rows 1 and
		// 2 give -1 and -2.
		assertEquals("PS025-1", bill.getDynamicObjectCollection("entryentity").get(0).getString("yrpg_tempnumber"));
		assertEquals("PS025-2", bill.getDynamicObjectCollection("entryentity").get(1).getString("yrpg_tempnumber"));
		// the first row has no province: the header falls back to the admin org CUORG
		assertEquals("CUORG", bill.getDynamicObject("yrpg_mobprovinceorg").getString("number"));
		// The mobile header also gets the price rank with number Z.
		assertEquals("Z", bill.getDynamicObject("yrpg_mobpricerank").getString("number"));
	}

	@Test
	void saveValidatorReportsEveryFaultyRow() throws Exception {
		// Bill 20 has faults in both of its rows.
		String out = run("--data", DATA, "op", "yrpg_exp_pricetsettings", "save", "20");
		// The validator reports every fault rather than stopping at the first: one message for row
		// 1 and two for row 2.
		assertTrue(out.contains("error: 20 第1行分录标准价格、考核价、标准营销费率、业务费率、集采标记必须录入,请检查后重新保存！"), out);
		assertTrue(out.contains("error: 20 第2行分录结束日期需大于开始日期！"), out);
		assertTrue(out.contains("error: 20 第2行分录归集码、业务员必须录入,请检查后重新保存！"), out);
		assertTrue(out.contains("== records saved or deleted: 0"), out);
	}

	@Test
	void saveRefusesTwoOverlappingRowsOfTheSameRankForceAndCode() throws Exception {
		String out = run("--data", DATA, "op", "yrpg_exp_pricetsettings", "save", "22");
		// Two rows with the same rank, force and code whose date ranges overlap are refused, and
		// the message names row 1.
		assertTrue(out.contains("message: 第1行存在相同数据,请修改后保存！"), out);
		assertTrue(out.contains("== records saved or deleted: 0"), out);
	}

	@Test
	void saveRefusesAnOpenEndedProvinceRowOverlappingAnotherOfTheSameRankForceCodeAndProvince() throws Exception {
		// the first S row has no end date, so it runs on and covers the second row's range
		String out = run("--data", DATA, "op", "yrpg_exp_pricetsettings", "save", "26");
		assertTrue(out.contains("message: 第1行存在相同数据,请修改后保存！"), out);
		assertTrue(out.contains("== records saved or deleted: 0"), out);
	}

	@Test
	void eachOperationSetsItsRowStatus() throws Exception {
		// operation, row status, bill status, the row's user field it fills
		String[][] cases = { { "submit", "P", "B", null }, { "audit", "Z", "C", "yrpg_entryauditor" },
				{ "checkaudit", "Y", "A", "yrpg_entrychecker" }, { "nextaudit", "S", "A", null }, { "reject", "A", "A", null } };
		// The cases run in the order listed, with one launcher run each on bill 24.
		for (String[] c : cases) {
			String out = run("--data", DATA, "op", "yrpg_exp_pricetsettings", c[0], "24");
			assertTrue(out.contains("success: true"), out);
			// Every row must take the case's status. Where a user field is given, it must hold
			// user u1.
			for (DynamicObject row : entries(24L)) {
				assertEquals(c[1], row.getString("yrpg_pricestatus"), c[0]);
				if (c[3] != null) {
					assertEquals("u1", row.getDynamicObject(c[3]).getString("number"), c[0]);
				}
			}
			// The bill status is checked after each operation, alongside the row statuses.
			assertEquals(c[2], bill("yrpg_exp_pricetsettings", new QFilter("id", "=", 24L)).getString("billstatus"), c[0]);
		}
	}
}
