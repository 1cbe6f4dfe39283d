/*
 * Builds the rows of a mobile daily-sales table and loads the two kinds of daily bill data behind
 * it. The nested handler walks a DataSet of office rows and keeps only rows whose org is permitted
 * and whose office is listed, reading the outer fields hasPermOrgs and officeList when it runs.
 * The two query helpers shift their time window back until data turns up, changing the Calendar
 * objects they are given, and record the shift in kpTime, kpday and isNowDate. A tab listener on
 * yrpg_tabap clears isJump.
 */
package yrpg.slm.exp.rpt.v2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

//销售日报
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin
		implements IBeforeCreateMobTableColumnsListener, TabSelectListener{

	/**
	 * Starts true and is set to false in tabSelected; no shown code sets it back to true.
	 */
	private Boolean isJump = true;
	/**
	 * When this list is empty, handleData skips the org check and accepts every org.
	 */
	private List<Long> hasPermOrgs = new ArrayList<Long>();// 此处放置当前人拥有权限的组织
	/**
	 * A row becomes a table row only if its yrpg_office is in this list, so an empty list gives an
	 * empty table.
	 */
	List<Long> officeList = new ArrayList<Long>();

	/**
	 * Day of month of the window start that getKpDataSet finally used after shifting back.
	 */
	private int kpday = 0;
	private boolean isNowDate = true;//默认当日数据
	// 开票数据向前回溯的小时数
	private int kpTime = 0;

	
	/**
	 * Holds a DataSet and turns it into table rows only when the framework calls handleData, so
	 * hasPermOrgs and officeList must be filled before that call.
	 */
	class NewOfficeDataHandler extends MobTablePackageDataHandler {

		private DataSet dsOfficeEndNew;
		public NewOfficeDataHandler(DataSet officeEndNew) {
			this.dsOfficeEndNew = officeEndNew;
		}
		
		public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
			List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
			MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
			List<MobTableRowData> mobTableRowDataList = new ArrayList<MobTableRowData>();
			int index = 0;
			// index goes up only for rows that are kept, so the kept rows get numbers 0, 1, 2 …
			// with no gaps.
			for (Row row : dsOfficeEndNew) {
				if (hasPermOrgs.size() > 0
						&& !hasPermOrgs.contains(row.getLong("yrpg_org_o"))) {
					continue;
				}
				if (officeList.contains(row.getLong("yrpg_office"))) {
					MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
					mobTableRowData.setValue("yrpg_org_o", row.getString("yrpg_orgname"));
					mobTableRowData.setValue("yrpg_office", row.getString("yrpg_officename"));
					mobTableRowData.setValue("yrpg_monthindex_o", row.getBigDecimal("yrpg_monthindex_o"));
					mobTableRowData.setValue("yrpg_amount_o_kp", row.getBigDecimal("yrpg_amount_o_kp"));
					mobTableRowData.setValue("yrpg_rate_o_kp", formatValue(row.getBigDecimal("yrpg_rate_o_kp")));
					mobTableRowData.setValue("yrpg_compare_o_y_kp", formatValue(row.getBigDecimal("yrpg_compare_o_y_kp")));
					mobTableRowData.setValue("yrpg_compare_o_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_o_lm_kp")));
					mobTableRowData.setValue("yrpg_accrate_o_kp", formatValue(row.getBigDecimal("yrpg_accrate_o_kp")));
					mobTableRowData.setValue("yrpg_amount_o_cx", row.getBigDecimal("yrpg_amount_o_cx"));
					mobTableRowData.setValue("yrpg_rate_o_cx", formatValue(row.getBigDecimal("yrpg_rate_o_cx")));
					mobTableRowData.setValue("yrpg_compare_o_y_cx", formatValue(row.getBigDecimal("yrpg_compare_o_y_cx")));
					mobTableRowData.setValue("yrpg_compare_o_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_o_lm_cx")));
					mobTableRowData.setValue("yrpg_accrate_o_cx", formatValue(row.getBigDecimal("yrpg_accrate_o_cx")));
					mobTableRowData.setValue("yrpg_amount_o_kp_x", row.getBigDecimal("yrpg_amount_o_kp_x"));
					mobTableRowData.setValue("yrpg_compare_o_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_o_lm_kp_x")));
					mobTableRowData.setValue("yrpg_amount_o_cx_x", row.getBigDecimal("yrpg_amount_o_cx_x"));
					mobTableRowData.setValue("yrpg_compare_o_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_o_lm_cx_x")));
					
					// The increase is the current rate minus the earlier rate, e.g. 0.35 − 0.30 =
					// 0.05, which is then passed to formatValue. With no earlier rate, the fixed
					// text "0.00%" is used instead.
					if (row.getBigDecimal("yrpg_rate_o_kp_befor") != null) {

						mobTableRowData.setValue("yrpg_rate_o_kp_add", formatValue(row.getBigDecimal("yrpg_rate_o_kp").subtract(row.getBigDecimal("yrpg_rate_o_kp_befor"))));
					}else {
						mobTableRowData.setValue("yrpg_rate_o_kp_add", "0.00%");
					}
					if (row.getBigDecimal("yrpg_rate_o_cx_befor") != null) {
						mobTableRowData.setValue("yrpg_rate_o_cx_add",  formatValue(row.getBigDecimal("yrpg_rate_o_cx").subtract(row.getBigDecimal("yrpg_rate_o_cx_befor"))));
					}else {
						mobTableRowData.setValue("yrpg_rate_o_cx_add", "0.00%");
					}
					mobTableRowDataList.add(mobTableRowData);
					index++;
				}
			}
			mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
			mobTableHandleResult.setFmtInfo(getFmtInfo(args));
			return mobTableHandleResult;
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Called during registration so that tabSelected receives selections on yrpg_tabap.
		Tab tab = this.getControl("yrpg_tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		
		String tabKey = tabSelectEvent.getTabKey();
		Tab tab = this.getControl("yrpg_tabap");
		tab.activeTab(tabKey);
		isJump = false;
	}

	/**
	 * Finds one kp bill number in the [start, end) window, then reads all rows of that bill in the
	 * window, so one bill is returned even if the window holds several.
	 */
	private DataSet getKpDataSet(String selectField, Calendar calendar, Calendar calendar1) {

		DataSet ds = null;
		QFilter nDayLargeFilter = new QFilter("yrpg_date", ">=", calendar.getTime());// 大于等于开始时间
		QFilter nDayLessFilter = new QFilter("yrpg_date", "<", calendar1.getTime());// 小于结束时间
		QFilter nDateFilter = nDayLargeFilter.and(nDayLessFilter);

		QFilter qFilter1 = null;
		
		DynamicObject dy1 = QueryServiceHelper.queryOne("yrpg_exp_sale_kpdailybill", "billno", new QFilter[] {nDateFilter});

		if (dy1 != null) {

			String bno1 = dy1.getString("billno");
        	qFilter1 = new QFilter("billno", "=", bno1);
			ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField,
					new QFilter[] { nDateFilter, qFilter1 }, null);
		}
		
		// ds is still null only when no bill was found. Both calendars then move back one hour and
		// the method calls itself, e.g. 08:00–09:00 becomes 07:00–08:00 with kpTime at 1.
		if (ds == null) {
			// 无数据时时间窗口前移一小时再查
			calendar.add(calendar.HOUR_OF_DAY, -1);
			calendar1.add(calendar1.HOUR_OF_DAY, -1);
			kpTime++;
			// kpTime is a field that only goes up, so it counts the hour shifts made across calls.
			if (kpTime>=24) {
				this.getView().showMessage("无法查询到24小时内的开票数据请检查");
			}
			
			ds = getKpDataSet(selectField, calendar, calendar1);
			// This runs after the nested call returns. Because every call shares the same
			// Calendar, kpday holds the start day of the last window tried.
			kpday = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		return ds;
	}

	/**
	 * Falls back by one day only. The second query is returned even if it is empty, and the
	 * caller's calendars are left moved back one day.
	 */
	private DataSet getCxDataSet(String selectField, Calendar calendar, Calendar calendar1) {

		QFilter nDayLargeFilter = new QFilter("yrpg_date", ">=", calendar.getTime());// 大于等于开始时间
		QFilter nDayLessFilter = new QFilter("yrpg_date", "<", calendar1.getTime());// 小于结束时间
		QFilter nDateFilter = nDayLargeFilter.and(nDayLessFilter);
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailybill_v2", selectField,
				new QFilter[] { nDateFilter }, null);
		// Reading hasNext tests whether the current day's query returned any rows.
		if (!ds.hasNext()) {
			// 当日无数据时改查前一天
			isNowDate = false;
			calendar.add(calendar.DAY_OF_MONTH, -1);
			calendar1.add(calendar1.DAY_OF_MONTH, -1);
			QFilter nDayLargeFilter1 = new QFilter("yrpg_date", ">=", calendar.getTime());// 大于等于开始时间
			QFilter nDayLessFilter1 = new QFilter("yrpg_date", "<", calendar1.getTime());// 小于结束时间
			QFilter nDateFilter1 = nDayLargeFilter1.and(nDayLessFilter1);
			ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailybill_v2",
					selectField, new QFilter[] { nDateFilter1 }, null);
		}
		return ds;
	}

}
