/*
 * Runs the sale-daily source tasks and the primary-data tasks with the launcher's task command on
 * a fixed data file, then reads back the records the run left through BusinessDataServiceHelper.
 * Most tasks take NOW as their current time, so records dated after it are skipped. The two older
 * tasks read the real clock instead, so they run on dataForThisMonth, a copy of the data shifted
 * by whole months. copyOf finds the account bill made from one source id, and copies counts all
 * bills that carry a source id.
 */
package yrpg.slm.exp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.assertDecimal;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.dataFile;
import static yrpg.slm.exp.LauncherRun.entryRow;
import static yrpg.slm.exp.LauncherRun.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The sale-daily source tasks and the primary-data tasks, run through the launcher on
 * stubs/data/dailytasks.json (period 2603 = March 2026; the cal tasks dispatch BusinessListCaculateTask jobs).
 */
class DailyAndPrimaryTasksTest {
	private static final String DATA = "stubs/data/dailytasks.json";
	/**
	 * Passed to the tasks as a parameter; source records dated after this moment are left out of
	 * the up-to-now tasks.
	 */
	private static final String NOW = "nowDate=2026-03-15 10:00:00";

	@Test
	void saleDailyCalTaskMakesAccountBillsFromTheListCopiesUpToNow() throws Exception {
		// The output is kept only to show in assertion messages.
		String out = run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceCalTask", NOW);
		// 3 orgs (branch, office, retail) x 2 date slices
		assertEquals(6, BusinessDataServiceHelper.load("sch_job", "id", new QFilter[] { new QFilter("status", "=", "COMPLETED") }).length, out);
		DynamicObject a = copyOf(501);
		// List copies get bill type id 32 and status C; invoice copies in the invoice test get 31.
		assertEquals(32L, a.getDynamicObject("yrpg_billtype").getLong("id"));
		assertEquals("C", a.getString("billstatus"));
		assertDecimal("300", a, "yrpg_sale_revenue");
		assertDecimal("339", a, "yrpg_amount1");
		assertDecimal("226", copyOf(502), "yrpg_amount1");
		// team 02 matches no calculation rule: the bill is made without amounts
		DynamicObject retail = copyOf(503);
		assertEquals(102L, retail.getDynamicObject("org").getLong("id"));
		assertDecimal("0", retail, "yrpg_sale_revenue");
		// 504 lies after nowDate, 505 is already calculated
		assertEquals(3, copies().length);
	}

	@Test
	void saleKpDailyCalTaskReplacesTheInvoiceAccountBills() throws Exception {
		run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks.SaleKpDailyRptSourceCalTask", NOW);
		// Seeded bills 801 and 805 are gone after the run, while 802 is still present.
		assertEquals(0, BusinessDataServiceHelper.load("yrpg_exp_accountbill_copy", "id", new QFilter[] { new QFilter("id", "in", new Long[] { 801L, 805L }) }).length);
		assertEquals(1, BusinessDataServiceHelper.load("yrpg_exp_accountbill_copy", "id", new QFilter[] { new QFilter("id", "=", 802L) }).length);
		DynamicObject so = copyOf(701);
		assertEquals(31L, so.getDynamicObject("yrpg_billtype").getLong("id"));
		assertEquals("C", so.getString("billstatus"));
		assertDecimal("339", so, "yrpg_amount1");
		// A negative source amount carries through to a negative account amount.
		assertDecimal("-33.9", copyOf(702), "yrpg_amount1");
		assertDecimal("200", copyOf(703), "yrpg_sale_revenue");
		assertDecimal("90", copyOf(706), "yrpg_sale_revenue");
		assertEquals(4, copies().length);
		// The source invoice is flagged as accounted, and its yrpg_hesuan field holds the number
		// of the account bill made from it, linking the two.
		DynamicObject invoice = bill("yrpg_invoice_account", new QFilter("id", "=", 701L));
		assertTrue(invoice.getBoolean("yrpg_is_accountbill_d"));
		assertEquals(so.getString("billno"), invoice.getString("yrpg_hesuan"));
	}

	@Test
	void saleDailyCopyTaskRebuildsTheListCopyFromFlowsInvoicesAndAppeals() throws Exception {
		run("--data", DATA, "task", "yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceCopyTask", NOW);
		// SO invoices of segment 1 up to now, this period's flows up to now, and the appeal flow
		assertEquals(set("FP701", "FP703", "SF901", "SF902", "SF903"), listCopyNumbers());
		DynamicObject flow = bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "SF902"));
		assertEquals(102L, flow.getDynamicObject("yrpg_provincial_company").getLong("id"));
		assertEquals(403L, flow.getDynamicObject("yrpg_onecustomer").getLong("id"));
		// The appeal flow is given period 2603.
		assertEquals(2603L, bill("yrpg_exp_businesslis_copy", new QFilter("billno", "=", "SF903")).getDynamicObject("yrpg_period").getLong("id"));
		// the flow account bills (LX) go, the invoice ones (FP) stay
		assertEquals(6, BusinessDataServiceHelper.load("yrpg_exp_accountbill_copy", "id", null).length);
	}

	@Test
	void primaryDataCopyTaskCopiesTheWholePeriod() throws Exception {
		run("--data", DATA, "task", "PrimaryDataBillCopyTask", NOW);
		// The whole-period copy also takes FP704, which the up-to-now copy task leaves out.
		assertEquals(set("FP701", "FP703", "FP704", "SF901", "SF902", "SF903"), listCopyNumbers());
		// After this task no account bills remain, neither the flow nor the invoice ones.
		assertEquals(0, BusinessDataServiceHelper.load("yrpg_exp_accountbill_copy", "id", null).length);
	}

	@Test
	void copyTasksLogAnAppealFlowThatCannotBePushed() throws Exception {
		// The extra flow has no org, so pushing it cannot succeed and the failure must appear in
		// the business log.
		String appeal = dataFile("appeal-without-org", "{\"rm_mkt_finish_sell_flow\": [{\"id\": 905, \"billno\": \"SF905\","
				+ " \"biz_date\": \"2026-03-06\", \"year\": \"2026\", \"month\": \"3\", \"data_source\": \"2\"}]}");
		// Both copy tasks are run on the same two data files and must each write a log with
		// operation A for SF905.
		for (String task : new String[] { "yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceCopyTask", "PrimaryDataBillCopyTask" }) {
			run("--data", DATA, "--data", appeal, "task", task, NOW);
			assertEquals("A", bill("yrpg_exp_business_log", new QFilter("yrpg_number", "=", "SF905")).getString("yrpg_operation"), task);
		}
	}

	@Test
	void primaryDataCalTaskCalculatesListsAndInvoicesOfTheWholePeriod() throws Exception {
		run("--data", DATA, "task", "PrimaryDataBillCalTask", NOW);
		assertDecimal("67.8", copyOf(504), "yrpg_amount1");
		assertDecimal("16.95", copyOf(704), "yrpg_amount1");
		assertEquals(32L, copyOf(504).getDynamicObject("yrpg_billtype").getLong("id"));
		assertEquals(31L, copyOf(704).getDynamicObject("yrpg_billtype").getLong("id"));
		// lists 501-504 and invoices 701-704, 706; not 505 (calculated) nor 705 (February)
		assertEquals(9, copies().length);
	}

	@Test
	void primaryDataPushTaskSumsThePeriodsAccountBills() throws Exception {
		run("--data", DATA, "task", "PrimaryDataBillPushTask", NOW);
		DynamicObject bill = bill("yrpg_exp_primarydatabill", new QFilter("yrpg_period", "=", 2603L));
		assertEquals("C", bill.getString("billstatus"));
		// entryRow picks the row of each entry table whose org field holds the given id.
		DynamicObject t = entryRow(bill, "yrpg_entry_t", "yrpg_org_t", 101L);
		assertDecimal("35", t, "yrpg_kp_t");
		assertDecimal("20", t, "yrpg_cx_t");
		assertDecimal("39.55", t, "yrpg_kp_t_xse");
		DynamicObject b = entryRow(bill, "yrpg_entry_b", "yrpg_org_b", 101L);
		assertDecimal("10", b, "yrpg_kp_b");
		DynamicObject h = entryRow(bill, "yrpg_entry_h", "yrpg_org_h", 101L);
		assertDecimal("25", h, "yrpg_kp_h");
		assertDecimal("28.25", h, "yrpg_kp_h_xse");
		DynamicObject r = entryRow(bill, "yrpg_entry_r", "yrpg_org_r", 102L);
		assertDecimal("8", r, "yrpg_kp_r");
		assertDecimal("4.52", r, "yrpg_cx_r_xse");
		DynamicObject o = entryRow(bill, "yrpg_entry_o", "yrpg_org_o", 101L);
		assertDecimal("39.55", o, "yrpg_kp_o_xse");
		assertDecimal("22.6", o, "yrpg_cx_o_xse");
	}

	@Test
	void olderCalTaskCalculatesThisMonthsInvoicesOfBranchAndOfficeOrgs() throws Exception {
		// No nowDate is passed; this task takes the current month from the system clock.
		run("--data", dataForThisMonth(), "task", "yrpg.slm.exp.task.SaleDailyRptSourceCalTask");
		assertDecimal("339", copyOf(701), "yrpg_amount1");
		assertDecimal("16.95", copyOf(704), "yrpg_amount1");
		// 702 and 706 too; 703 belongs to the retail org, which this version leaves out
		assertEquals(4, copies().length);
	}

	@Test
	void olderCopyTaskPullsThisMonthsFlowsIntoEmptiedTables() throws Exception {
		run("--data", dataForThisMonth(), "task", "yrpg.slm.exp.task.SaleDailyRptSourceCopyTask");
		// Only this month's flows are copied, and the account bill copies are emptied.
		assertEquals(set("SF901", "SF902"), listCopyNumbers());
		assertEquals(0, BusinessDataServiceHelper.load("yrpg_exp_accountbill_copy", "id", null).length);
	}

	/** The account bill made from the given source id. */
	private static DynamicObject copyOf(long sourceId) {
		return bill("yrpg_exp_accountbill_copy", new QFilter("yrpg_sourcebillid", "=", sourceId));
	}

	/** The account bills the run made (the seeded ones have no source id). */
	private static DynamicObject[] copies() {
		return BusinessDataServiceHelper.load("yrpg_exp_accountbill_copy", "id", new QFilter[] { new QFilter("yrpg_sourcebillid", ">", 0L) });
	}

	private static Set<String> listCopyNumbers() {
		// A TreeSet makes the comparison independent of load order, drops duplicate numbers and
		// prints the numbers sorted in failure messages.
		Set<String> numbers = new TreeSet<>();
		for (DynamicObject o : BusinessDataServiceHelper.load("yrpg_exp_businesslis_copy", "billno", null)) {
			numbers.add(o.getString("billno"));
		}
		return numbers;
	}

	private static Set<String> set(String... values) {
		return new TreeSet<>(java.util.Arrays.asList(values));
	}

	/**
	 * The data moved by whole months so that March 2026 becomes the current month (for the tasks
	 * that read the clock); dates that land in the current month move to its first day, so they
	 * lie before now.
	 */
	private static String dataForThisMonth() throws Exception {
		YearMonth now = YearMonth.now();
		// Months from March 2026 to now; for January 2027, (2027 - 2026) * 12 + 1 - 3 = 10, and
		// March plus 10 months is January.
		int shift = (now.getYear() - 2026) * 12 + now.getMonthValue() - 3;
		// OrderedField keeps the key order of the file, so entities and fields are written back in
		// the same order.
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
		for (String entity : data.keySet()) {
			for (Object o : data.getJSONArray(entity)) {
				JSONObject rec = (JSONObject) o;
				// Periods are rebuilt from year and number, and their begin and end dates are
				// recomputed, so the end date fits the shifted month's length. The continue skips
				// the generic date handling below.
				if ("bd_period".equals(entity)) {
					YearMonth ym = YearMonth.of(rec.getIntValue("periodyear"), rec.getIntValue("periodnumber")).plusMonths(shift);
					rec.put("periodyear", ym.getYear());
					rec.put("periodnumber", ym.getMonthValue());
					rec.put("begindate", ym.atDay(1).toString());
					rec.put("enddate", ym.atEndOfMonth().toString());
					continue;
				}
				// The keys are copied first because the loop writes into the same map.
				for (String key : new ArrayList<>(rec.keySet())) {
					Object v = rec.get(key);
					// Any string starting with a yyyy-mm-dd date is shifted. plusMonths clamps the
					// day, so 2026-03-31 shifted by one month becomes 2026-04-30. The time part
					// after the first ten characters is kept.
					if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
						String s = (String) v;
						LocalDate d = LocalDate.parse(s.substring(0, 10)).plusMonths(shift);
						rec.put(key, (YearMonth.from(d).equals(now) ? d.withDayOfMonth(1) : d) + s.substring(10));
					}
				}
				// Sell flows also carry their year and month as separate strings, so these are
				// shifted to match the moved dates and written back as strings.
				if ("rm_mkt_finish_sell_flow".equals(entity)) {
					YearMonth ym = YearMonth.of(rec.getIntValue("year"), rec.getIntValue("month")).plusMonths(shift);
					rec.put("year", String.valueOf(ym.getYear()));
					rec.put("month", String.valueOf(ym.getMonthValue()));
				}
			}
		}
		return dataFile("dailytasks-now", data.toJSONString());
	}
}
