/*
 * Builds the rows of a mobile table showing sales figures for each organisation, followed by
 * optional total rows. The nested handler's handleData reads DataSets and lists already stored in
 * fields. It first emits one row per allowed organisation, sorted by yrpg_rate_t_kp in descending
 * order. It then appends hospital-base, retail and group total rows, chosen by the codes in
 * sumItemList. Ratios on the total rows are derived from amounts and the month index at four
 * decimals, and fall back to "0.00%" when a comparison input is null or zero. Every field
 * handleData reads must be filled before the table asks for data, because handleData only reads
 * them.
 */
package yrpg.slm.exp.rpt.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Holds the report state for this form; the non-static inner handler reaches hasPermOrgs, orgList,
 * sumItemList and dsRetailSum through its enclosing plugin instance, so one handler serves exactly
 * one plugin.
 */
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
	/**
	 * Inside the handler this field is hidden by the handler's own dsEndNew, so the organisation
	 * rows are not read from here.
	 */
	private DataSet dsEndNew;//统计数据（格式化）
	/**
	 * Hidden inside the handler by the handler's own dsSum in the same way; the hospital-base and
	 * group totals read that inner field.
	 */
	private DataSet dsSum;//达标明细（医院基层合计）
	/**
	 * The handler has no field of this name, so the group total reads this outer DataSet, renaming
	 * its _r columns to the _t names before the union.
	 */
	private DataSet dsRetailSum;//达标明细（零售终端）
	/**
	 * Hidden inside the handler by the handler's own Month, which is the one used in the
	 * year-to-date ratio divisors.
	 */
	private int Month=0;
	/**
	 * When empty, no permission filter is applied and any organisation in orgList is shown; when
	 * filled, an organisation must appear here as well.
	 */
	private List<Long> hasPermOrgs = new ArrayList<Long>();
	/**
	 * An organisation row is emitted only if its yrpg_org id is in this list; if it is empty, no
	 * organisation rows appear at all.
	 */
	List<Long> orgList = new ArrayList<Long>();
	/**
	 * handleData tests for the codes "1", "5" and "2"; any other value is ignored, and the order
	 * of the codes here does not change the output order.
	 */
	List<String> sumItemList = new ArrayList<String>();

	/**
	 * Row-building handler for the mobile table; its fields hide the outer ones of the same names,
	 * while the permission, organisation and total-code lists come from the outer plugin.
	 */
	class NewHospitalAndBaseDataHandler extends MobTablePackageDataHandler{
		private DataSet dsEndNew;//统计数据（格式化）
		private DataSet dsSum;//达标明细（医院基层合计）
		/**
		 * Used only by the retail total rows, which read its _r columns directly rather than
		 * renaming them.
		 */
		private DataSet dsRetail;//零售合计
		/**
		 * Multiplies the month index in the year-to-date ratio divisor, so it must be non-zero
		 * whenever that ratio is computed for a total row.
		 */
		private int Month=0;
		/**
		 * Returns rows in a fixed order: organisation rows, then hospital-base, retail and group
		 * totals, each present only if its code is in sumItemList; a shared index numbers all rows
		 * in sequence.
		 */
		public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
			List<MobTableColumn> mobTableColumns = args.getMobTableColumns();

			MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
			List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
			// Continues across all sections, so every row's template index equals its position in
			// the returned list.
			int index = 0;
			// orderBy yields a new sorted DataSet, so the organisation rows are iterated from that
			// result rather than from dsEndNew itself.
			DataSet dsNew = dsEndNew.orderBy(new String[] {"yrpg_rate_t_kp desc"});
			for (Row row : dsNew) {
				// Example: with hasPermOrgs [10] and orgList [10, 20], org 10 is shown and org 20
				// is skipped; with hasPermOrgs empty, both are shown.
				if (!(hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org")))
						&& orgList.contains(row.getLong("yrpg_org"))) {
					// A template row is built from the table's columns at the current index, and
					// each setValue below then fills one column key.
					MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
					// 动态设置,填充个性化控件
					mobTableRowData.setValue("yrpg_org_t", row.getString("yrpg_orgname"));
					mobTableRowData.setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"));
					// Amounts are stored as raw BigDecimal values, while rates and comparisons are
					// passed through formatValue first.
					mobTableRowData.setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));// 开瓶
					mobTableRowData.setValue("yrpg_rate_t_kp", formatValue(row.getBigDecimal("yrpg_rate_t_kp")));
					mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue(row.getBigDecimal("yrpg_compare_t_y_kp")));
					mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_t_lm_kp")));
					mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue(row.getBigDecimal("yrpg_accrate_t_kp")));
					mobTableRowData.setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));// 促销
					mobTableRowData.setValue("yrpg_rate_t_cx", formatValue(row.getBigDecimal("yrpg_rate_t_cx")));
					mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue(row.getBigDecimal("yrpg_compare_t_y_cx")));
					mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_t_lm_cx")));
					mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue(row.getBigDecimal("yrpg_accrate_t_cx")));
					mobTableRowData.setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));// 消耗品开瓶
					mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_t_lm_kp_x")));
					mobTableRowData.setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"));
					mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_t_lm_cx_x")));
					// The increase is current rate minus prior rate, for example 0.35 - 0.30 =
					// 0.05 passed to formatValue; only the prior rate is null-checked, and a
					// missing prior rate yields the literal "0.00%".
					if (row.getBigDecimal("yrpg_rate_t_kp_befor") != null) {
						mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_rate_t_kp")
								.subtract(row.getBigDecimal("yrpg_rate_t_kp_befor"))));
					} else {
						mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
					}

					if (row.getBigDecimal("yrpg_rate_t_cx_befor") != null) {
						mobTableRowData.setValue("yrpg_rate_t_cx_add", formatValue(row.getBigDecimal("yrpg_rate_t_cx")
								.subtract(row.getBigDecimal("yrpg_rate_t_cx_befor"))));
					} else {
						mobTableRowData.setValue("yrpg_rate_t_cx_add", "0.00%");
					}
					// Rows are added only inside the filter, so index advances only for
					// organisations actually shown.
					mobTableRowDataList.add(mobTableRowData);
					index += 1;
				}
			}
			//销售明细（集团合计）
			DataSet dsRetailSelect = dsRetailSum.copy().select("yrpg_monthindex_r as yrpg_monthindex_t,yrpg_amount_r_kp as yrpg_amount_t_kp,"
					+ "yrpg_amount_r_cx as yrpg_amount_t_cx,yrpg_amount_r_kp_x as yrpg_amount_t_kp_x,yrpg_amount_r_cx_x as yrpg_amount_t_cx_x,"
					+ "yrpg_amount_r_kp_yes as yrpg_amount_t_kp_yes,yrpg_amount_r_cx_yes as yrpg_amount_t_cx_yes,yrpg_amount_r_kp_befor as yrpg_amount_t_kp_befor,yrpg_amount_r_cx_befor as yrpg_amount_t_cx_befor,"
					+ "yrpg_amount_r_kp_nowbefor as yrpg_amount_t_kp_nowbefor,yrpg_amount_r_cx_nowbefor as yrpg_amount_t_cx_nowbefor,"
					+ "yrpg_amount_r_kp_x_nowbefor as yrpg_amount_t_kp_x_nowbefor,yrpg_amount_r_cx_x_nowbefor as yrpg_amount_t_cx_x_nowbefor,"
					+ "yrpg_year_acc_r_kp as yrpg_year_acc_t_kp,yrpg_year_acc_r_cx as yrpg_year_acc_t_cx");
			// The retail columns were renamed to the _t names just before this, so the union lines
			// up with dsSum's columns; copies are unioned so dsSum itself can still be iterated
			// for the code "1" rows.
			DataSet daUnion = dsSum.copy().union(dsRetailSelect);
			// groupBy with no key fields collapses all unioned rows into a single row of column
			// sums, for example a month index of 5000 + 3000 = 8000; it is built even when code
			// "2" is not selected.
			DataSet dsSumUnion = daUnion.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx").sum("yrpg_amount_t_kp_x")
					.sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").sum("yrpg_amount_t_kp_befor")
					.sum("yrpg_amount_t_cx_befor").sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor")
					.sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor")
					.sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx")
					.finish();
			
			// Hospital-base total; it normally has one row, but one row is emitted for every row
			// in dsSum.
			if(sumItemList.contains("1")) {
				//销售明细（医院基层合计）
				for(Row row:dsSum.copy()) {
					// Unlike the organisation rows, every ratio here is recomputed from the summed
					// amounts instead of being read from the data.
					MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
					// 动态设置,填充个性化控件
					mobTableRowData.setValue("yrpg_org_t", "医院基层合计");
					mobTableRowData.setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"));
					mobTableRowData.setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));// 开瓶
					mobTableRowData.setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));// 促销
					mobTableRowData.setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));// 消耗品开瓶
					mobTableRowData.setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x")); // 消耗品促销
					
					// When the month index is zero, every ratio column is skipped and keeps
					// whatever buildTemplateRowData put there; only the label and the amounts are
					// set.
					if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO)!=0) {
						// divide(x, 4, 4) gives scale 4 with rounding mode 4, which is
						// ROUND_HALF_UP: 1234 / 5000 = 0.2468, and 1 / 3 = 0.3333.
						mobTableRowData.setValue("yrpg_rate_t_kp", formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						mobTableRowData.setValue("yrpg_rate_t_cx", formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
							
						if(row.getBigDecimal("yrpg_amount_t_kp_yes")!=null) {
							// The year-over-year figure divides the difference by the month index,
							// not by the earlier amount: (1200 - 1000) / 5000 = 0.0400.
							mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_compare_t_y_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_yes")!=null) {
							mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_compare_t_y_cx", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_kp_befor")!=null) {
							// The increase uses the same pattern against the _befor amount: (1200
							// - 1100) / 5000 = 0.0200.
							mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_befor")!=null) {
							mobTableRowData.setValue("yrpg_rate_t_cx_add", formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_rate_t_cx_add", "0.00%");
						}
						
						// Both checks are needed: a null would throw on compareTo and a zero would
						// make divide throw ArithmeticException, and each case yields "0.00%".
						if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								// Growth is rounded before 1 is subtracted: 120 / 100 = 1.2000,
								// minus 1 gives 0.2000, and 90 / 100 gives -0.1000.
								mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_cx", "0.00%");
						}
						
						// The consumable ratios follow the same null-then-zero guard and compare
						// the _x amounts only with their own _x baselines.
						if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_year_acc_t_kp")!=null) {
							// The year-to-date ratio divides by month index × Month: 30000 / (5000
							// × 3) = 2.0000; a Month of 0 makes the divisor zero and divide throws
							// ArithmeticException.
							mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_accrate_t_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_year_acc_t_cx")!=null) {
							mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_accrate_t_cx", "0.00%");
						}
					}
					
					// The row is added even when the month index was zero, so the total still
					// appears with its amounts.
					mobTableRowDataList.add(mobTableRowData);
					index += 1;
				}
			}

			// Retail total: reads the _r columns of the handler's dsRetail directly and writes
			// them under the _t column keys the table uses.
			if(sumItemList.contains("5")) {
				//销售明细（零售合计）
				for(Row row:dsRetail.copy()) {
					MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
					// 动态设置,填充个性化控件
					mobTableRowData.setValue("yrpg_org_t", "零售合计");
					// Reading the month index from yrpg_monthindex_r is what makes this block
					// differ from the hospital-base one; the formulas below are the same.
					mobTableRowData.setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_r"));
					mobTableRowData.setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_r_kp"));// 开瓶
					mobTableRowData.setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_r_cx"));// 促销
					mobTableRowData.setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));// 消耗品开瓶
					mobTableRowData.setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x")); // 消耗品促销
					
					// Same zero guard as above; with a zero retail month index, all of this row's
					// ratio columns stay at their template values.
					if(row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO)!=0) {
						mobTableRowData.setValue("yrpg_rate_t_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
						mobTableRowData.setValue("yrpg_rate_t_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
						
						if(row.getBigDecimal("yrpg_amount_r_kp_yes")!=null) {
							mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_compare_t_y_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_cx_yes")!=null) {
							mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_compare_t_y_cx", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_kp_befor")!=null) {
							mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_cx_befor")!=null) {
							mobTableRowData.setValue("yrpg_rate_t_cx_add", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_rate_t_cx_add", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_cx", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_year_acc_r_kp")!=null) {
							// Uses the same Month as the other totals, so the retail and
							// hospital-base year-to-date ratios share one month count.
							mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_accrate_t_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_year_acc_r_cx")!=null) {
							mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_accrate_t_cx", "0.00%");
						}
					}
					
					mobTableRowDataList.add(mobTableRowData);
					index += 1;
				}
			}

			// Group total: one row built from the summed union of hospital-base and retail data,
			// so its ratios are weighted by month index rather than averaged.
			if(sumItemList.contains("2")) {
				//销售明细（集团合计）
				for(Row row:dsSumUnion) {
					// Example: hospital 1000 / 5000 = 20% and retail 900 / 3000 = 30% give a group
					// rate of 1900 / 8000 = 0.2375, not 25%.
					MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
					// 动态设置,填充个性化控件
					mobTableRowData.setValue("yrpg_org_t", "集团合计");
					mobTableRowData.setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"));
					mobTableRowData.setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));// 开瓶
					mobTableRowData.setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));// 促销
					mobTableRowData.setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));// 消耗品开瓶
					mobTableRowData.setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x")); // 消耗品促销
					
					// The summed month index is zero only when the hospital-base and retail month
					// indexes sum to zero.
					if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO)!=0) {
						mobTableRowData.setValue("yrpg_rate_t_kp", formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						mobTableRowData.setValue("yrpg_rate_t_cx", formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						
						if(row.getBigDecimal("yrpg_amount_t_kp_yes")!=null) {
							mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_compare_t_y_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_yes")!=null) {
							mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_compare_t_y_cx", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_kp_befor")!=null) {
							mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_befor")!=null) {
							mobTableRowData.setValue("yrpg_rate_t_cx_add", formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
						}else {
							mobTableRowData.setValue("yrpg_rate_t_cx_add", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_cx", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor")!=null) {
							if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
							}else {
								mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", "0.00%");
							}
						}else {
							mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_year_acc_t_kp")!=null) {
							// Year-to-date sums from both sections are divided by the combined
							// month index times Month, for example 48000 / (8000 × 3) = 2.0000.
							mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_accrate_t_kp", "0.00%");
						}
						
						if(row.getBigDecimal("yrpg_year_acc_t_cx")!=null) {
							mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
						}else{
							mobTableRowData.setValue("yrpg_accrate_t_cx", "0.00%");
						}
					}

					// Always added last, so the group total is the final row whenever code "2" is
					// present.
					mobTableRowDataList.add(mobTableRowData);
					index += 1;
				}
			}

			// The list holds every row emitted above in order; if nothing qualified, an empty list
			// is returned.
			mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
			// The format info from getFmtInfo(args) is attached to the same result object returned
			// to the table.
			mobTableHandleResult.setFmtInfo(getFmtInfo(args));
			return mobTableHandleResult;
		}

	}
}
