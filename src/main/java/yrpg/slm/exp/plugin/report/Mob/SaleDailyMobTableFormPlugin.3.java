package yrpg.slm.exp.plugin.report.Mob;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {

    class RetailDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(final MobTablePackageDataHandlerArgs args) {
            final List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            final MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            final List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            final String selectField = "yrpg_entry_retail.id,yrpg_entry_retail.yrpg_org_r,yrpg_entry_retail.yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_kp,yrpg_entry_retail.yrpg_rate_r_kp,yrpg_entry_retail.yrpg_compare_r_y_kp,yrpg_entry_retail.yrpg_compare_r_lm_kp,yrpg_entry_retail.yrpg_accrate_r_kp,yrpg_entry_retail.yrpg_amount_r_cx,yrpg_entry_retail.yrpg_rate_r_cx,yrpg_entry_retail.yrpg_compare_r_y_cx,yrpg_entry_retail.yrpg_compare_r_lm_cx,yrpg_entry_retail.yrpg_accrate_r_cx,yrpg_entry_retail.yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_compare_r_lm_kp_x,yrpg_entry_retail.yrpg_amount_r_cx_x,yrpg_entry_retail.yrpg_compare_r_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            // At most one bill comes back, so the rows are that bill's retail entries in entry
            // order.
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row index restarts at 0 for each bill. With a single bill it runs 0..n-1,
                // matching the entry positions.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_retail");
                for (DynamicObject obj : entryentity) {
                    final MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The organisation on each entry must be filled in, because its name is read
                    // straight from the referenced object.
                    mobTableRowData.setValue("yrpg_org_r", obj.getDynamicObject("yrpg_org_r").getString("name"));
                    // The month index and the first amount are passed through unformatted. Every
                    // later column goes through formatValue and is shown as a percentage string.
                    mobTableRowData.setValue("yrpg_monthindex_r", obj.getBigDecimal("yrpg_monthindex_r"));
                    mobTableRowData.setValue("yrpg_amount_r_kp", obj.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(obj.getBigDecimal("yrpg_rate_r_kp")));
                    mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(obj.getBigDecimal("yrpg_compare_r_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(obj.getBigDecimal("yrpg_accrate_r_kp")));
                    mobTableRowData.setValue("yrpg_amount_r_cx", formatValue(obj.getBigDecimal("yrpg_amount_r_cx")));
                    mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(obj.getBigDecimal("yrpg_rate_r_cx")));
                    mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(obj.getBigDecimal("yrpg_compare_r_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(obj.getBigDecimal("yrpg_accrate_r_cx")));
                    mobTableRowData.setValue("yrpg_amount_r_kp_x", formatValue(obj.getBigDecimal("yrpg_amount_r_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_r_cx_x", formatValue(obj.getBigDecimal("yrpg_amount_r_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // The format info is derived from the same args, so the columns used to build the
            // template rows also drive the formatting.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    class OfficeDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(final MobTablePackageDataHandlerArgs args) {
            final List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            final MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            final List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            final String selectField = "yrpg_entry_office.id,yrpg_entry_office.yrpg_org_o,yrpg_entry_office.yrpg_office,yrpg_entry_office.yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_kp,yrpg_entry_office.yrpg_rate_o_kp,yrpg_entry_office.yrpg_compare_o_y_kp,yrpg_entry_office.yrpg_compare_o_lm_kp,yrpg_entry_office.yrpg_accrate_o_kp,yrpg_entry_office.yrpg_amount_o_cx,yrpg_entry_office.yrpg_rate_o_cx,yrpg_entry_office.yrpg_compare_o_y_cx,yrpg_entry_office.yrpg_compare_o_lm_cx,yrpg_entry_office.yrpg_accrate_o_cx,yrpg_entry_office.yrpg_amount_o_kp_x,yrpg_entry_office.yrpg_compare_o_lm_kp_x,yrpg_entry_office.yrpg_amount_o_cx_x,yrpg_entry_office.yrpg_compare_o_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // As in the retail handler, the index restarts for each bill and gives 0-based row
                // positions.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_office");
                for (DynamicObject obj : entryentity) {
                    final MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // Both the organisation and the office references must be filled in on every
                    // office entry, since each name is read directly.
                    mobTableRowData.setValue("yrpg_org_o", obj.getDynamicObject("yrpg_org_o").getString("name"));
                    mobTableRowData.setValue("yrpg_office", obj.getDynamicObject("yrpg_office").getString("name"));
                    mobTableRowData.setValue("yrpg_monthindex_o", obj.getBigDecimal("yrpg_monthindex_o"));
                    mobTableRowData.setValue("yrpg_amount_o_kp", obj.getBigDecimal("yrpg_amount_o_kp"));
                    mobTableRowData.setValue("yrpg_rate_o_kp", formatValue(obj.getBigDecimal("yrpg_rate_o_kp")));
                    mobTableRowData.setValue("yrpg_compare_o_y_kp", formatValue(obj.getBigDecimal("yrpg_compare_o_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_o_lm_kp", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_o_kp", formatValue(obj.getBigDecimal("yrpg_accrate_o_kp")));
                    mobTableRowData.setValue("yrpg_amount_o_cx", formatValue(obj.getBigDecimal("yrpg_amount_o_cx")));
                    mobTableRowData.setValue("yrpg_rate_o_cx", formatValue(obj.getBigDecimal("yrpg_rate_o_cx")));
                    mobTableRowData.setValue("yrpg_compare_o_y_cx", formatValue(obj.getBigDecimal("yrpg_compare_o_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_o_lm_cx", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_o_cx", formatValue(obj.getBigDecimal("yrpg_accrate_o_cx")));
                    mobTableRowData.setValue("yrpg_amount_o_kp_x", formatValue(obj.getBigDecimal("yrpg_amount_o_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_o_lm_kp_x", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_o_cx_x", formatValue(obj.getBigDecimal("yrpg_amount_o_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_o_lm_cx_x", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }


    private DataSet dsEndNew;

    private DataSet dsSum;

    private int Month = 0;

    //获取数据集
    private DataSet getDataSet(String selectField) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        QFilter dateFilter = new QFilter("yrpg_date", ">", c.getTime());
        // This uses the same 24-hour window as getDynamicObject but has no ordering or row limit,
        // so every matching bill is returned.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter}, null);
        return ds;
    }

    //获取数据
    private DynamicObject[] getDynamicObject(String selectField) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        QFilter dateFilter = new QFilter("yrpg_date", ">", c.getTime());
        DynamicObject[] objArray = BusinessDataServiceHelper
                .load("yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter}, "yrpg_date desc", 1);
        return objArray;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A period covering today must exist, because its year and number are read without a null
        // check.
        DynamicObject period = getPeriod();
        String year = period.getString("periodyear");
        String month = period.getString("periodnumber");
        Label label = (Label) getView().getControl("yrpg_labelap3");
        // The month is shown as stored. Period 3 of 2024 reads "2024-3", not "2024-03".
        label.setText("营销工作报表" + year + "-" + month);
        Label label1 = (Label) getView().getControl("yrpg_labelap4");
        // The query time is formatted in the server's default time zone, for example "2024/03/05
        // 14:07".
        SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        label1.setText("查询时间:" + ft.format(new Date()));
    }

    /**
     * 根据当前日期，返回所属期间信息
     */
    private DynamicObject getPeriod() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Today must fall within the period's begin and end dates, both inclusive.
        QFilter begindateQf = new QFilter("begindate", "<=", c.getTime());
        QFilter enddateQf = new QFilter("enddate", ">=", c.getTime());
        QFilter periodypeQf = new QFilter("periodtype.name", "=", "营销期间");
        // Adjustment periods are excluded so that only the regular period for the date is matched.
        QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
        // loadSingle is expected to find exactly one period for today of this period type.
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodyear,periodnumber", new QFilter[]{begindateQf, enddateQf, periodypeQf, isadjustQf});
        return period;
    }

    private String formatValue(BigDecimal value) {
        // The ratio is scaled to a percentage and rounded half-up to two places, so 0.12345
        // becomes "12.35%" and -0.5 becomes "-50.00%". A null value shows as an empty cell rather
        // than "0.00%".
        return value == null ? "" :
                value.multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
    }

    /**
     * 根据输入期间返回上期的期间信息
     */
    public static DynamicObject getBeforePeriod(DynamicObject period) {
        if (period != null) {
            int periodnumber = period.getInt("periodnumber");
            int periodyear = period.getInt("periodyear");
            int number = 0;
            // Periods 2 through 12 step back within the same year, so period 5 of 2024 gives
            // period 4 of 2024.
            if (periodnumber > 1 && periodnumber <= 12) {
                number = periodnumber - 1;
                QFilter numberFilter = new QFilter("periodnumber", "=", number);
                QFilter yearFilter = new QFilter("periodyear", "=", periodyear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                // Only id and enddate are returned. The result is null if no period of type "YXQJ"
                // has that number and year.
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,enddate", new QFilter[]{numberFilter, yearFilter, type});
                return beforePeriod;
            } else if (periodnumber == 1) {
                number = 12;
                periodyear -= 1;
                QFilter numberFilter = new QFilter("periodnumber", "=", number);
                QFilter yearFilter = new QFilter("periodyear", "=", periodyear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,enddate", new QFilter[]{numberFilter, yearFilter, type});
                return beforePeriod;
            } else {
                // Period numbers outside 1..12, including 0, yield null, as does a null input.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Neither array may be null. The result keeps arr1's elements first, then arr2's, so lengths 2
     * and 3 give a new array of 5.
     */
    public String[] mergeArrays(String[] arr1, String[] arr2) {
        // 创建新数组，并计算新数组的长度
        int newLength = arr1.length + arr2.length;
        String[] mergedArray = new String[newLength];
        // 将arr1的元素复制到新数组中
        System.arraycopy(arr1, 0, mergedArray, 0, arr1.length);
        // 将arr2的元素复制到新数组中，从arr1结束的位置开始
        System.arraycopy(arr2, 0, mergedArray, arr1.length, arr2.length);
        return mergedArray;
    }

    class NewHospitalAndBaseDataHandler extends MobTablePackageDataHandler {

        private DataSet dsEndNew;

        private DataSet dsSum;

        private DataSet dsRetail;

        private int Month = 0;

        /**
         * The constructor keeps the given data sets and month number as they are. They are stored
         * in this handler's own fields, not in the outer form's fields of the same names.
         */
        public NewHospitalAndBaseDataHandler(DataSet ds, DataSet sum, DataSet detail, int Month) {
            this.dsEndNew = ds;
            this.dsSum = sum;
            this.dsRetail = detail;
            this.Month = Month;
        }

    }

}
