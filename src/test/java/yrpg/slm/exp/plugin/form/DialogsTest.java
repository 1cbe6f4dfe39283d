package yrpg.slm.exp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The dialogs that start work, run through the launcher on stubs/data/dialogs.json. */
class DialogsTest {
	private static final String DATA = "stubs/data/dialogs.json";

	@Test
	void initPeriodSelectInsertsTheInitialPeriodOnce() throws Exception {
		String out = run("--data", DATA, "form", "yrpg_exp_initperiodselect", "set:yrpg_period=2603", "click:btnok", "click:btnok");
		DynamicObject row = bill("yrpg_exp_closesaccountsum", QFilter.of("1 = 1"));
		assertEquals(2603L, row.getDynamicObject("yrpg_period").getLong("id"));
		assertTrue(out.contains("error: 已初始化期间,不允许重复操作!"), out);
	}

	@Test
	void costSumSelectSumsUnlinkedSettlementEntriesAndLinksThem() throws Exception {
		// the settlement bill list may bind another plug-in that opens the push dialog on the same item: close it first
		List<String> args = new ArrayList<>(Arrays.asList("--data", DATA, "list", "yrpg_exp_settlebill", "item:yrpg_costsum"));
		if (run(args.toArray(new String[0])).contains("open, plug-ins SaleAccountPushSumFormPlugin")) {
			args.add("close");
		}
		args.addAll(Arrays.asList("set:yrpg_period=2603", "set:yrpg_org=101,102", "set:yrpg_saleteam=301,302", "click:btnok"));
		String out = run(args.toArray(new String[0]));
		assertTrue(out.contains("tip: 计算汇总成功,生成2条汇总数据"), out);
		DynamicObject t01 = bill("yrpg_exp_sale_account", new QFilter("yrpg_sales_team", "=", 301L));
		// JS001 T01 100 + JS002 T01 60; the linked row of JS002, the unaudited JS003 and February's JS004 stay out
		assertDecimal("160", t01, "yrpg_amount");
		assertEquals(101L, t01.getDynamicObject("org").getLong("id"));
		assertEquals(8101L, t01.getDynamicObject("yrpg_billtype").getLong("id"));
		assertDecimal("40", bill("yrpg_exp_sale_account", new QFilter("yrpg_sales_team", "=", 302L)), "yrpg_amount");
		assertEquals(t01.getLong("id"), settleEntry(5002L, 0).getLong("yrpg_targetbillid"));
		assertEquals(t01.getString("billno"), settleEntry(5002L, 0).getString("yrpg_targetbillnumber"));
		assertEquals(777L, settleEntry(5002L, 1).getLong("yrpg_targetbillid"));
		assertEquals(0L, settleEntry(5003L, 0).getLong("yrpg_targetbillid"));
	}

	@Test
	void priceCountSelectSavesQuantityWeightedAveragePrices() throws Exception {
		String out = run("--data", DATA, "list", "yrpg_exp_aveticketcount", "item:yrpg_pricecount", "set:yrpg_period=2603",
				"set:yrpg_org=101,102", "set:yrpg_saleteam=301,302", "click:btnok");
		assertTrue(out.contains("tip: 计算汇总成功,业务清单分组2条,生成2条汇总数据"), out);
		// FP001 10 x 2.00 and FP002 30 x 3.00: 110 / 40
		DynamicObject t01 = bill("yrpg_exp_aveticketcount", new QFilter("yrpg_saleteam", "=", 301L));
		assertDecimal("2.75", t01, "yrpg_price");
		assertDecimal("2.75", t01, "yrpg_adjustprice");
		assertEquals(2026, t01.getInt("yrpg_year"));
		assertEquals(3, t01.getInt("yrpg_month"));
		assertEquals(401L, t01.getDynamicObject("yrpg_customer").getLong("id"));
		assertDecimal("4", bill("yrpg_exp_aveticketcount", new QFilter("yrpg_saleteam", "=", 302L)), "yrpg_price");
	}

	@Test
	void priceSettingInUseEndsTheReplacedPriceTheDayBefore() throws Exception {
		String out = run("--data", DATA, "list", "yrpg_exp_pricetsettings", "select:7002/70021", "item:yrpg_checkaudit",
				"select:yrpg_entryentity=0", "click:btnok");
		assertTrue(out.contains("operation checkaudit on 1 record(s): success"), out);
		assertEquals("2026-03-31", day(priceEntry(7001L, 70011L).getDate("yrpg_enddate")));
		assertEquals("2026-12-31", day(priceEntry(7001L, 70012L).getDate("yrpg_enddate")));
		assertEquals("Y", priceEntry(7002L, 70021L).getString("yrpg_pricestatus"));
	}

	@Test
	void priceSettingInUseRefusesAnOverlapLeftInForce() throws Exception {
		String out = run("--data", DATA, "list", "yrpg_exp_pricetsettings", "select:7002/70021", "item:yrpg_checkaudit", "click:btnok");
		assertTrue(out.contains("error: 模板号JG002-1存在相同数据,请修改后复核审核"), out);
		assertEquals("2026-12-31", day(priceEntry(7001L, 70011L).getDate("yrpg_enddate")));
		assertEquals("Z", priceEntry(7002L, 70021L).getString("yrpg_pricestatus"));
	}

	private static DynamicObject settleEntry(long billId, int row) {
		return BusinessDataServiceHelper.loadSingle(billId, "yrpg_exp_settlebill").getDynamicObjectCollection("entryentity").get(row);
	}

	private static DynamicObject priceEntry(long billId, long entryId) {
		for (DynamicObject e : BusinessDataServiceHelper.loadSingle(billId, "yrpg_exp_pricetsettings").getDynamicObjectCollection("entryentity")) {
			if (e.getLong("id") == entryId) {
				return e;
			}
		}
		throw new AssertionError("no entry " + entryId);
	}

	private static String day(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}
}
