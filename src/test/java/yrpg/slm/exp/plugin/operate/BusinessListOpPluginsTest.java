/*
 * Runs pricing and expense calculation operations on business lists and account bills through the
 * launcher. The data is a copy of calc.json that TodayData moves onto the current month once,
 * before any test. The list and accountBillOf helpers fetch a list by id, or the account bill
 * pushed from a list by its source id, so the tests can check prices, provinces, expenses and the
 * records written alongside. Failing lists are checked through the business log entry found by the
 * list's number, together with a list that still got its price in the same run.
 */
package yrpg.slm.exp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Pricing and calculation of business lists through the engines (price plans and strategies,
 * rewrite rules, average prices, calculation configs, the push to the accounting bill), run through
 * the launcher on stubs/data/calc.json moved onto the current month (average prices read the clock).
 */
class BusinessListOpPluginsTest {
	/**
	 * Path of the moved temporary copy. It is set in data() and used by every test except the one
	 * that builds its own variant.
	 */
	private static String data;

	@BeforeAll
	static void data() throws Exception {
		// Runs once before the tests, so they all share one moved file. The move is needed because
		// the average price lookup compares against the current date.
		data = TodayData.of("stubs/data/calc.json");
	}

	private static DynamicObject list(long id) {
		return bill("yrpg_exp_businesslist", new QFilter("id", "=", id));
	}

	/**
	 * An account bill is found through the id of the list it was pushed from, not through its own
	 * id.
	 */
	private static DynamicObject accountBillOf(long listId) {
		return bill("yrpg_exp_accountbill", new QFilter("yrpg_sourcebillid", "=", listId));
	}

	@Test
	void priceMatchTakesThePriceTheProvinceAndTheAveragePrice() throws Exception {
		String out = run("--data", data, "op", "yrpg_exp_businesslist", "pricematch", "101");
		assertTrue(out.contains("success: true"), out);
		DynamicObject list = list(101L);
		// plan PLAN1: same accounting code, business date inside the row's dates, status Y only
		assertDecimal("20", list, "yrpg_standardprice");
		// The matched row's number has the same form that saving price settings writes: the bill's
		// number, a dash and the 1-based row.
		assertEquals("PS030-1", list.getString("yrpg_salepricesetnum"));
		// rewrite rule MR1: province of org ORG1 and team 01
		assertEquals("ZJ", list.getDynamicObject("yrpg_province").getString("number"));
		// the latest average price of customer C8, team 01, material M7, org ORG1
		assertDecimal("19", list, "yrpg_calprice");
	}

	@Test
	void priceMatchFailsForAListWithoutAStrategyAndKeepsTheOthers() throws Exception {
		// List 102's team has no strategy, yet list 101 in the same run still gets its price of
		// 20.
		String out = run("--data", data, "op", "yrpg_exp_businesslist", "pricematch", "101", "102");
		assertTrue(out.contains("message: 存在业务清单匹配失败，请查看业务清单处理日志"), out);
		DynamicObject log = bill("yrpg_exp_business_log", new QFilter("yrpg_number", "=", "BL102"));
		assertEquals("未匹配到价套获取策略，请检查销售队伍", log.getString("yrpg_log_tag"));
		assertDecimal("20", list(101L), "yrpg_standardprice");
	}

	@Test
	void priceMatchFailsForAListWhosePlanIsNotAuditedAndStillMatchesTheLaterLists() throws Exception {
		// team 03 gets a strategy whose only plan PLAN2 is not audited
		String badPlan = TodayData.of("stubs/data/calc.json",
				"\"yrpg_exp_pricetgetplan\": [",
				"\"yrpg_exp_pricetgetplan\": [{\"id\": 41, \"number\": \"PLAN2\", \"name\": \"未审核方案\", \"enable\": \"1\", \"status\": \"A\", \"yrpg_sourcebill\": \"yrpg_exp_businesslist\"},",
				"\"yrpg_priority_entryentity\": [{\"yrpg_priority\": 1, \"yrpg_strategy\": 40}]}",
				"\"yrpg_priority_entryentity\": [{\"yrpg_priority\": 1, \"yrpg_strategy\": 40}]}, {\"id\": 51, \"number\": \"STR3\", \"name\": \"基层取价\", \"enable\": \"1\", \"status\": \"C\", \"yrpg_sourcebill\": \"yrpg_exp_businesslist\", \"yrpg_saleteam\": 4, \"yrpg_priority_entryentity\": [{\"yrpg_priority\": 1, \"yrpg_strategy\": 41}]}");
		// List 102 goes first, so this shows that a failure on an earlier list does not stop the
		// matching of a later one.
		String out = run("--data", badPlan, "op", "yrpg_exp_businesslist", "pricematch", "102", "101");
		assertTrue(out.contains("message: 存在业务清单匹配失败，请查看业务清单处理日志"), out);
		DynamicObject log = bill("yrpg_exp_business_log", new QFilter("yrpg_number", "=", "BL102"));
		assertEquals("价套策略编码【STR3】中的价套方案编码【PLAN2】，非审核可用", log.getString("yrpg_log_tag"));
		assertDecimal("20", list(101L), "yrpg_standardprice");
	}

	@Test
	void testOperationSetsTheAveragePriceOrFallsBackToTheExaminePrice() throws Exception {
		// Both lists go through the test operation, and the resulting calculation prices are
		// compared afterwards.
		run("--data", data, "op", "yrpg_exp_businesslist", "test", "101", "102");
		assertDecimal("19", list(101L), "yrpg_calprice");
		// team 03 has no average price configured: the examine price is taken
		assertDecimal("16", list(102L), "yrpg_calprice");
	}

	@Test
	void manualCalPushesAccountBillsWithTheCalculatedExpenses() throws Exception {
		String out = run("--data", data, "op", "yrpg_exp_businesslist", "manualcal", "103", "104");
		assertTrue(out.contains("success: true"), out);
		DynamicObject a = accountBillOf(103L);
		assertEquals("C", a.getString("billstatus"));
		// Period 12 is the org's current closing period in the moved data.
		assertEquals(12L, a.getLong("yrpg_period_id"));
		assertEquals("BL103", a.getString("yrpg_flow_no1"));
		assertDecimal("19", a, "yrpg_market_expense1"); // team 01 rule: 10 * 19 * 10%
		assertDecimal("20", a, "yrpg_business_expense"); // 10 * 2
		// The calculated expense equals market plus business expense: 19 + 20 = 39 here, and 3.2 +
		// 8 = 11.2 for list 104.
		assertDecimal("39", a, "yrpg_cale_expense"); // second calculation on the account bill
		DynamicObject b = accountBillOf(104L);
		assertDecimal("3.2", b, "yrpg_market_expense1"); // any other team: 4 * 16 * 5%
		assertDecimal("8", b, "yrpg_business_expense");
		assertDecimal("11.2", b, "yrpg_cale_expense");
		DynamicObject list = list(103L);
		// The pushed list is flagged and points at its account bill through the bill number held
		// in yrpg_hesuan.
		assertTrue(list.getBoolean("yrpg_is_accountbill"));
		assertEquals(a.getString("billno"), list.getString("yrpg_hesuan"));
		// Row 0 of price settings 30 is marked as dealt once it has been used in a calculation.
		DynamicObject priceRow = bill("yrpg_exp_pricetsettings", new QFilter("id", "=", 30L)).getDynamicObjectCollection("entryentity").get(0);
		assertTrue(priceRow.getBoolean("yrpg_isdeal"));
		// The calculation log entry for the account bill and expense item 91 records the condition
		// that matched the rule.
		DynamicObject callog = bill("yrpg_exp_callog",
				new QFilter("yrpg_billno", "=", a.getString("billno")).and(new QFilter("yrpg_expenseitem", "=", 91L)));
		assertEquals("销售队伍=01", callog.getString("yrpg_matchdisplay"));
	}

	@Test
	void recaculateReversesTheOldResultAndCalculatesANewCopy() throws Exception {
		// Recalculation runs on account bills 110 and 111 together.
		String out = run("--data", data, "op", "yrpg_exp_accountbill", "recaculate", "110", "111");
		assertTrue(out.contains("success: true"), out);
		// The original bill is marked 1, and its red copy, found through yrpg_old_hesuan, is
		// marked 2. The red copy carries the negated quantity 10 and the negated expense 18.
		assertEquals("1", bill("yrpg_exp_accountbill", new QFilter("id", "=", 110L)).getString("yrpg_re_condition"));
		DynamicObject red = bill("yrpg_exp_accountbill", new QFilter("yrpg_old_hesuan", "=", "AB110"));
		assertEquals("2", red.getString("yrpg_re_condition"));
		assertDecimal("-10", red, "yrpg_qty");
		assertDecimal("-18", red, "yrpg_market_expense1");
		assertEquals(12L, red.getLong("yrpg_period_id"), "the org's current closing period");
		// The source list is tagged in the same way: 1 on list 105, 2 on the red copy with its
		// negated quantity, and 3 on the new copy that is priced again.
		assertEquals("1", list(105L).getString("yrpg_recalculationtag"));
		DynamicObject redList = bill("yrpg_exp_businesslist", new QFilter("yrpg_recalculationtag", "=", "2").and("yrpg_billno_raw", "=", "BL105"));
		assertDecimal("-10", redList, "yrpg_org_qty");
		DynamicObject newList = bill("yrpg_exp_businesslist", new QFilter("yrpg_recalculationtag", "=", "3").and("yrpg_billno_raw", "=", "BL105"));
		assertEquals("BL105", newList.getString("yrpg_billno_raw"));
		assertDecimal("19", newList, "yrpg_calprice");
		// The new copy is pushed again and gets the same expenses as a first calculation, 19 and
		// 39.
		DynamicObject again = accountBillOf(newList.getLong("id"));
		assertEquals(12L, again.getLong("yrpg_period_id"));
		assertDecimal("19", again, "yrpg_market_expense1");
		assertDecimal("39", again, "yrpg_cale_expense");
		// BL102 matches no price setting: its new copy gets an account bill of its own and is flagged
		DynamicObject unmatched = bill("yrpg_exp_businesslist", new QFilter("yrpg_recalculationtag", "=", "3").and("yrpg_billno_raw", "=", "BL102"));
		assertTrue(unmatched.getBoolean("yrpg_is_accountbill"));
		assertEquals(accountBillOf(unmatched.getLong("id")).getString("billno"), unmatched.getString("yrpg_hesuan"));
	}

	@Test
	void saveAndTheAveragePriceProbeRun() throws Exception {
		// Saving list 101 must succeed and print a line naming the saved bill.
		String out = run("--data", data, "op", "yrpg_exp_businesslist", "save", "101");
		assertTrue(out.contains("success: true") && out.contains("saved yrpg_exp_businesslist 101 "), out);
		// MWTestOpPlugin reads the average prices of fixed names and keeps them to itself
		out = run("--data", data, "op", "yrpg_exp_businesslist", "mwtest", "101");
		// Zero records written shows that mwtest leaves the data unchanged.
		assertTrue(out.contains("success: true") && out.contains("== records saved or deleted: 0"), out);
	}
}
