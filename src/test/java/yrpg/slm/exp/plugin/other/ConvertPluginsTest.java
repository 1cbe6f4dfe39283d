/*
 * Runs conversion rules with the launcher's convert command on convert.json, passing the rule name
 * and the source bill ids. It checks the target bills found by bill number, org or source number.
 * The target helper reads the id of a base-data field on a target bill found by billno. The tests
 * cover the first-tier customer and provincial company set on business lists, the split of
 * expenses into a settlement bill, and the budget receive push, including its refusal when
 * configuration is missing. The data is not moved by TodayData, so the period texts expected here
 * are fixed.
 */
package yrpg.slm.exp.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The conversion plug-ins, each through its rule with the launcher's convert command on stubs/data/convert.json. */
class ConvertPluginsTest {
	private static final String DATA = "stubs/data/convert.json";

	@Test
	void saleFlowToBusinessListSetsTheFirstTierCustomer() throws Exception {
		// After the rule name come the source bill ids, one target bill per source.
		run("--data", DATA, "convert", "yrpg_sellflow_businesslist", "951", "952", "953", "954");
		// channel 001: the flow's own customer; otherwise the enabled first tier of the customer list
		assertEquals(401L, target("yrpg_exp_businesslist", "LX951", "yrpg_onecustomer"));
		assertEquals(405L, target("yrpg_exp_businesslist", "LX952", "yrpg_onecustomer"));
		// Flows 953 and 954 get no first-tier customer, so the field is read with get instead of
		// target.
		assertNull(bill("yrpg_exp_businesslist", new QFilter("billno", "=", "LX953")).get("yrpg_onecustomer"));
		assertNull(bill("yrpg_exp_businesslist", new QFilter("billno", "=", "LX954")).get("yrpg_onecustomer"));
	}

	@Test
	void saleFlowToSaleDailyListSetsTheFirstTierCustomer() throws Exception {
		run("--data", DATA, "convert", "yrpg_sellflow_businesslis_copy", "951", "952", "953");
		assertEquals(401L, target("yrpg_exp_businesslis_copy", "LX951", "yrpg_onecustomer"));
		assertEquals(405L, target("yrpg_exp_businesslis_copy", "LX952", "yrpg_onecustomer"));
		assertNull(bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "LX953")).get("yrpg_onecustomer"));
	}

	@Test
	void getSuperOrgByTypeSetsTheFirstProvincialSuperior() throws Exception {
		// Org 301's superior chain passes an office before reaching a provincial company. Org 303
		// has no provincial superior at all.
		run("--data", DATA, "convert", "yrpg_sellflow_businesslis_copy", "951", "952", "954");
		// 301 -> office 201 (not provincial) -> 101; 302 -> 102; 303 has none in the rm_mkt_lx view
		assertEquals(101L, target("yrpg_exp_businesslis_copy", "LX951", "yrpg_provincial_company"));
		assertEquals(102L, target("yrpg_exp_businesslis_copy", "LX952", "yrpg_provincial_company"));
		assertNull(bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "LX954")).get("yrpg_provincial_company"));
	}

	@Test
	void costItemAllocationSplitsTheExpensesIntoTheSettlementBill() throws Exception {
		// The output reports each source by id and number with its result.
		String out = run("--data", DATA, "convert", "yrpg_accountbill_settlebill", "981");
		assertTrue(out.contains("source 981 AB981: ok"), out);
		// The settlement bill is found by its org. It must hold exactly two expense detail rows.
		DynamicObject settle = bill("yrpg_exp_settlebill", new QFilter("org", "=", 101L));
		assertEquals(2, settle.getDynamicObjectCollection("yrpg_expenseitemdetail").size());
		for (DynamicObject row : settle.getDynamicObjectCollection("yrpg_expenseitemdetail")) {
			boolean market = row.getDynamicObject("yrpg_expense_item").getLong("id") == 61L;
			// Market expense item 61 gets 400 at a ratio of 40, and the other item gets 100 at 25.
			assertDecimal(market ? "400" : "100", row, "yrpg_allocamount");
			assertDecimal(market ? "40" : "25", row, "yrpg_allocratio");
		}
	}

	@Test
	void accountSumToBudgetReceiveMapsBudgetOrgCostElementAndNextPeriod() throws Exception {
		run("--data", DATA, "convert", "yrpg_sale_account_budget_receive", "991", "992");
		DynamicObject office = bill("yrpg_ebgt_budget_receive", new QFilter("yrpg_sourcenum", "=", "SA991"));
		// The target takes the budget org number, the cost element and the next period in two text
		// forms.
		assertEquals("YZJ002-ZJ", office.getString("yrpg_orgnum"));
		assertEquals("CE01", office.getString("yrpg_costelem"));
		assertEquals("FY2026.M04", office.getString("yrpg_periodnum"));
		assertEquals("2026年第4月", office.getString("yrpg_period"));
		// the military sale account matches the military configuration row of its org
		assertEquals("CE02", bill("yrpg_ebgt_budget_receive", new QFilter("yrpg_sourcenum", "=", "SA992")).getString("yrpg_costelem"));
		// A pushed sale account is flagged with yrpg_pushtag.
		assertTrue(bill("yrpg_exp_sale_account", new QFilter("id", "=", 991L)).getBoolean("yrpg_pushtag"));
	}

	@Test
	void accountSumToBudgetReceiveRefusesASaleAccountWithoutConfiguration() throws Exception {
		// Account 993 has no push configuration, so the whole run is refused.
		String out = run("--data", DATA, "convert", "yrpg_sale_account_budget_receive", "991", "993");
		assertTrue(out.contains("success=false, message=请检查费控推送配置表"), out);
		// No budget receive bill is created for either account, and account 991 is left unflagged.
		assertEquals(0, BusinessDataServiceHelper.load("yrpg_ebgt_budget_receive", "id", null).length);
		assertFalse(bill("yrpg_exp_sale_account", new QFilter("id", "=", 991L)).getBoolean("yrpg_pushtag"));
	}

	/**
	 * Throws if the field is empty, because getDynamicObject then gives nothing to read an id
	 * from. The empty cases therefore use bill(...).get instead.
	 */
	private static long target(String entity, String billno, String field) {
		return bill(entity, new QFilter("billno", "=", billno)).getDynamicObject(field).getLong("id");
	}
}
