/*
 * Drives single operations of several bills through the launcher's op command and then reads the
 * stored bills back to check their fields. Each test passes the data file, the entity, the
 * operation and the ids of the bills it works on to run. It then loads the resulting bills with
 * bill and a QFilter and compares them with assertDecimal or assertEquals. The launcher's printed
 * output is checked as well, for success, error messages, bound plug-ins or the count of records
 * written.
 */
package yrpg.slm.exp.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** History data, sale account delete, red invoice pricing and the daily bill's manual calculation. */
class BillOpPluginsTest {
	/**
	 * Shared by the first four tests; the daily bill test reads saledaily.json instead.
	 */
	private static final String DATA = "stubs/data/operate.json";

	@Test
	void createHistoryDataSumsTheCopiesPerBillType() throws Exception {
		// The arguments after the operation name are the ids of the bills it runs on, as the
		// delete output below shows.
		run("--data", DATA, "op", "yrpg_exp_historydata", "createhistorydata", "99");
		// the two LX copies (qty 2 + 3, revenue 20 + 30) become one collected row
		DynamicObject lx = bill("yrpg_exp_historydata", new QFilter("yrpg_billtype.number", "=", "yrpg_exp_historydata_lx"));
		assertDecimal("5", lx, "yrpg_qty");
		assertDecimal("50", lx, "yrpg_collect");
		assertDecimal("50", lx, "yrpg_sale_revenue");
		// The collected row is expected to end in status C.
		assertEquals("C", lx.getString("billstatus"));
		DynamicObject fp = bill("yrpg_exp_historydata", new QFilter("yrpg_billtype.number", "=", "yrpg_exp_historydata_fp"));
		assertDecimal("5", fp, "yrpg_non_collect"); // mark 2: not collected
		// The FP row's quantity goes to the non-collected field, so nothing is collected.
		assertDecimal("0", fp, "yrpg_collect");
	}

	@Test
	void deletingSaleAccountsUnlinksOnlyTheirSettlementRows() throws Exception {
		// Both accounts are deleted in one run, and the output must name each of them.
		String out = run("--data", DATA, "op", "yrpg_exp_sale_account", "delete", "30", "31");
		assertTrue(out.contains("deleted yrpg_exp_sale_account 30") && out.contains("deleted yrpg_exp_sale_account 31"), out);
		// Settlement bill 40 pointed at both a deleted account and account 32. Only the link to
		// the deleted one is reset to 0.
		DynamicObjectCollection rows = bill("yrpg_exp_settlebill", new QFilter("id", "=", 40L)).getDynamicObjectCollection("entryentity");
		assertEquals(0L, rows.get(0).getLong("yrpg_targetbillid"));
		assertEquals(32L, rows.get(1).getLong("yrpg_targetbillid"));
		// Bill 41's only row pointed at a deleted account and is unlinked as well.
		assertEquals(0L, bill("yrpg_exp_settlebill", new QFilter("id", "=", 41L)).getDynamicObjectCollection("entryentity").get(0)
				.getLong("yrpg_targetbillid"));
	}

	@Test
	void redInvoiceBeforeTheCutoffTakesTheBlueLinesUnitCost() throws Exception {
		// Invoices 2 and 4 go in one run: one is priced and the other is skipped by date.
		String out = run("--data", DATA, "op", "yrpg_invoice_account", "machoriblueinvoice", "2", "4");
		assertTrue(out.contains("success: true"), out);
		// 100 / 3 = 33.333333 per unit, times 5
		assertDecimal("166.666665", bill("yrpg_invoice_account", new QFilter("id", "=", 2L)), "yrpg_origibusiness_exp");
		// dated after 25 December 2023: left alone
		assertDecimal("0", bill("yrpg_invoice_account", new QFilter("id", "=", 4L)), "yrpg_origibusiness_exp");
	}

	@Test
	void redInvoiceWithoutABlueLineIsLoggedAndFails() throws Exception {
		// Invoice 3 has no blue line, so the run reports the shared failure message even though
		// invoice 2 matched.
		String out = run("--data", DATA, "op", "yrpg_invoice_account", "machoriblueinvoice", "2", "3");
		assertTrue(out.contains("message: 存在业务清单匹配失败，请查看业务清单处理日志"), out);
		// The failure is logged under the invoice's number with operation D.
		DynamicObject log = bill("yrpg_exp_business_log", new QFilter("yrpg_number", "=", "INV-RED2"));
		assertEquals("D", log.getString("yrpg_operation"));
		// the matched invoice was saved in its own transaction before the failure
		assertDecimal("166.666665", bill("yrpg_invoice_account", new QFilter("id", "=", 2L)), "yrpg_origibusiness_exp");
	}

	@Test
	void dailyBillManualCalIsBoundAndDoesNothing() throws Exception {
		String out = run("--data", "stubs/data/saledaily.json", "op", "yrpg_exp_sale_dailybill", "manualcal", "7002");
		// The output names the plug-in bound to manualcal, and zero records written shows that it
		// changes nothing.
		assertTrue(out.contains("plug-ins [yrpg.slm.exp.plugin.operate.SaleDailyManualCalOpPlugin]"), out);
		assertTrue(out.contains("success: true") && out.contains("== records saved or deleted: 0"), out);
	}
}
