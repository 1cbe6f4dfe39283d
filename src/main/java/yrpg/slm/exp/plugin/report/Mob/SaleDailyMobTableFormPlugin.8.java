package yrpg.slm.exp.plugin.report.Mob;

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

/**
 * Form plugin for the daily sales mobile table: fills the table rows per office,
 * handles tab selection and loads the daily data sets.
 */
public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
    private Boolean isJump = true;
    private List<Long> hasPermOrgs = new ArrayList<Long>();
    List<Long> officeList = new ArrayList<Long>();
    private boolean isNowDate = true;//是否是当前日期的日报日期
    private int kpTime = 0;

    class NewOfficeDataHandler extends MobTablePackageDataHandler {
        // 数据源 DataSet
        private DataSet dsOfficeEndNew;

        /**
         * The data set is walked once in handleData, so one handler instance serves a single fill
         * of the table.
         */
        public NewOfficeDataHandler(DataSet officeEndNew) {
            dsOfficeEndNew = officeEndNew;
        }


        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // API 统一提供了获取当前填充列的方法
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // 注意：此处的行号，是程序对每一行唯一的标记,不可重复，否则行的展示顺序可能错乱
            int index = 0;
            for
            (Row row : dsOfficeEndNew) {
                // Rows are kept only if their office is in officeList, so an empty officeList
                // yields no rows. An empty hasPermOrgs applies no organization restriction.
                if ((hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org_o"))) || !officeList.contains(row.getLong("yrpg_office")))
                    continue;
                MobTableRowData mobTableRowData =
                        MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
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
                // 0.05, then passed through formatValue. With no earlier rate, the fixed text
                // "0.00%" is shown instead.
                if (row.getBigDecimal("yrpg_rate_o_kp_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_o_kp_add", formatValue(row.getBigDecimal("yrpg_rate_o_kp").subtract(row.getBigDecimal("yrpg_rate_o_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_o_kp_add", "0.00%");
                }

                if (row.getBigDecimal("yrpg_rate_o_cx_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_o_cx_add", formatValue(row.getBigDecimal("yrpg_rate_o_cx").subtract(row.getBigDecimal("yrpg_rate_o_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_o_cx_add", "0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                // The row index grows only for rows kept, so kept rows are numbered 0, 1, 2… with
                // no gaps or repeats, as the row builder requires.
                index++;
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("yrpg_tabap");
        // Without this registration tabSelected is never called for this tab control.
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        Tab tab = this.getControl("yrpg_tabap");
        tab.activeTab(tabKey);
        // isJump is cleared once the user picks a tab by hand.
        isJump = false;
    }

    /**
     * 获取开票数据集，查不到时按小时往前回退重查
     *
     * @return DataSet
     */
    private DataSet getKpDataSet(String selectField, Calendar calendar, Calendar calendar1) {
        //开票日报先取时间范围内的一张单据，再取与该单据编号一致的机构汇总数据
        QFilter dayLargeFilter = new QFilter("yrpg_date", ">=", calendar.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date", "<", calendar1.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);
        QFilter billNoFilter = null;
        DataSet ds = null;
        // Only one bill in the window is taken. Its bill number then limits the data set, so all
        // rows come from that single bill even if several bills fall in the window.
        DynamicObject dsBill = QueryServiceHelper.queryOne("yrpg_exp_sale_kpdailybill", "billno", new QFilter[]{dateFilter});
        if (dsBill != null) {
            String billNo = dsBill.getString("billno");
            billNoFilter = new QFilter("billno", "=", billNo);
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField, new QFilter[]{dateFilter, billNoFilter}, null);
            // A successful query resets the retry counter, so the next lookup starts counting from
            // zero.
            kpTime = 0;
        }
        // ds stays null only when no bill exists in the window. The search then moves back one
        // hour and tries again.
        if (ds == null) {
            // Both calendars belong to the caller and are shifted in place. A 10:00–11:00 window
            // becomes 09:00–10:00, and the caller sees the shifted times afterwards.
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            calendar1.add(Calendar.HOUR_OF_DAY, -1);
            kpTime++;
            // After 24 hourly steps back the user is warned and the counter resets to zero. The
            // search still continues through the recursive call below.
            if (kpTime >= 24) {
                this.getView().showMessage("无法查询到24小时内的开票数据请检查");
                kpTime = 0;
            }
            ds = getKpDataSet(selectField, calendar, calendar1);
        }
        return ds;
    }

    /**
     * 获取日报数据集，当天无数据时取前一天
     *
     * @return DataSet
     */
    private DataSet getCxDataSet(String selectField, Calendar calendar, Calendar calendar1) {
        QFilter dayLargeFilter = new QFilter("yrpg_date", ">=", calendar.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date", "<", calendar1.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter}, null);
        // Only one step back is made. If the previous day is also empty, the empty data set is
        // returned as is.
        if (!ds.hasNext()) {
            // This marks that the daily data shown is not from the requested date.
            this.isNowDate = false;
            // The caller's calendars are moved back one day in place, so later code using them
            // sees the previous day.
            calendar.add(Calendar.DATE, -1);
            calendar1.add(Calendar.DATE, -1);
            QFilter dayLargeFilter1 = new QFilter("yrpg_date", ">=", calendar.getTime());
            QFilter dayLessFilter1 = new QFilter("yrpg_date", "<", calendar1.getTime());
            QFilter dateFilter1 = dayLargeFilter1.and(dayLessFilter1);

            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter1}, null);
        }
        return ds;
    }
}
