/*
 * Runs the flow-pull and receive-writeback event plug-ins and the balance plug-in through the
 * launcher's run entry point on the operate.json stub data. Each test then checks the launcher's
 * printed output and reads the changed records back through the stubbed data services. Each call
 * passes the data file with --data, then the plug-in kind, its key and its input as command-line
 * style arguments.
 */
package yrpg.slm.exp.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The event plug-ins and the balance plug-in, run through the launcher on stubs/data/operate.json. */
class EventAndBalancePluginsTest {
	private static final String DATA = "stubs/data/operate.json";

	@Test
	void flowPullEventDispatchesOnePullPerOrgAndDateRangeOfThePeriod() throws Exception {
		// month 12: the 10th of December 2026 lies in period 202612
		String out = run("--data", DATA, "event", "slm_exp_flowpull", "[{\"year\":2026,\"month\":12,\"is_monthend\":false}]");
		assertTrue(out.contains("FlowPullToolServicePlugin returned"), out);
		DynamicObject[] jobs = BusinessDataServiceHelper.load("sch_job", "id,name,taskclassname",
				new QFilter[] { new QFilter("number", "like", "slm_exp_flowpull_job%") });
		// orgs CUORG and 01 (P1 is not under YRPG!CUORG): three 10-day ranges plus before and after the period
		assertEquals(10, jobs.length);
		String names = "";
		for (DynamicObject job : jobs) {
			assertEquals("yrpg.slm.exp.task.GetBusinesslistFromLxTask", job.getString("taskclassname"));
			names += job.getString("name") + "\n";
		}
		// These spot checks cover CUORG's first in-period range, 01's last in-period range, and
		// 01's open range before the period, which starts at 1900-01-01.
		assertTrue(names.contains("销售流向拉取至业务清单_CUORG_2026-12-01 00:00:00_2026-12-10 23:59:59"), names);
		assertTrue(names.contains("销售流向拉取至业务清单_01_2026-12-21 00:00:00_2026-12-31 00:00:00"), names);
		assertTrue(names.contains("销售流向拉取至业务清单_01_1900-01-01 00:00:00_2026-11-30 23:59:59"), names);
	}

	@Test
	void receiveEventWritesTheSyncStatusBackByBillNumber() throws Exception {
		String source = "[{\"yrpg_syncstatus\":\"SUCCESS\",\"yrpg_sourcenum\":\"SA30\"},{\"yrpg_syncstatus\":\"FAIL\",\"yrpg_sourcenum\":\"SA31\"},"
				+ "{\"yrpg_syncstatus\":\"SUCCESS\",\"yrpg_sourcenum\":\"SA99\"}]";
		// The trailing 30 is passed to the event after the JSON source. SA99 matches no bill, so
		// only SA30 and SA31 (ids 30 and 31) are written, hence two records saved.
		String out = run("--data", DATA, "event", "slm_exp_salereceive_writeback", source, "30");
		assertTrue(out.contains("== records saved or deleted: 2"), out);
		assertEquals("SUCCESS", bill("yrpg_exp_sale_account", new QFilter("id", "=", 30L)).getString("yrpg_syncstatus"));
		assertEquals("FAIL", bill("yrpg_exp_sale_account", new QFilter("id", "=", 31L)).getString("yrpg_syncstatus"));
		// Bill 32 is named by no source row, so its status stays empty.
		assertEquals("", bill("yrpg_exp_sale_account", new QFilter("id", "=", 32L)).getString("yrpg_syncstatus"));
	}

	@Test
	void balanceMayNotTurnNegativeWhereAnExpenseControlRuleCoversIt() throws Exception {
		String out = run("--data", DATA, "balance", "yrpg_exp_expensebalance",
				"yrpg_org=1,yrpg_mktoffice=100,yrpg_bbussiness=3,yrpg_expensetype=4,yrpg_amount_bal=-150");
		assertTrue(out.contains("message: 不允许有负数余额"), out);
		// The rejected change leaves bill 500 at its stored balance of 100.
		assertDecimal("100", bill("yrpg_exp_expensebalance", new QFilter("id", "=", 500L)), "yrpg_amount_bal");
		// ORG2 is not covered by the control rule: 100 - 150
		out = run("--data", DATA, "balance", "yrpg_exp_expensebalance",
				"yrpg_org=2,yrpg_mktoffice=100,yrpg_bbussiness=3,yrpg_expensetype=4,yrpg_amount_bal=-150");
		assertTrue(out.contains("success: true"), out);
		assertDecimal("-50", bill("yrpg_exp_expensebalance", new QFilter("id", "=", 501L)), "yrpg_amount_bal");
	}
}
