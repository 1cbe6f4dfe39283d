/*
 * Builds the rows of mobile tables for a sales daily report and fills the form's title labels.
 * Each data handler loads the most recent daily bill through getDynamicObject, walks one entry
 * collection of it (retail or office), and turns every entry row into a table row. Ratio fields go
 * through formatValue as percentages, while a few amounts are passed on as raw numbers. Period
 * lookups run on the platform period base data: getPeriod finds the marketing period containing
 * now, and getBeforePeriod steps back one period, wrapping across the year boundary.
 */
package yrpg.slm.exp.rpt.v2;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

/**
 * Acts as the form plugin that owns the period and label logic and the shared helpers that its
 * inner data handlers call on the enclosing instance.
 */
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener,
        TabSelectListener {
    // 一线数据百货
    class RetailDataHandler extends MobTablePackageDataHandler {
        /**
         * Produces the retail table: one row per entry of the latest bill, with the same column
         * keys as in the select list, then attaches the row list and the format info from the
         * args.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {


            // 表格列(isGroup 是否分组，columnId 列的ID与MobTableColumn.getColumnId对应，columnName 分组名称)
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            // 返回处理结果
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            //每行数据
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

            // Each path is entry name plus field, so the loaded bill carries only these entry
            // fields; a field read below but left out of this list would not be loaded.
            String selectField = "yrpg_entry_retail.id," +  //行id
                    //百货商业
                    "yrpg_entry_retail.yrpg_org_r," +  //业态
                    "yrpg_entry_retail.yrpg_monthindex_r," + //月进度
                    "yrpg_entry_retail.yrpg_amount_r_kp," + //开票业绩-不含车位/车位
                    "yrpg_entry_retail.yrpg_rate_r_kp," + //达标率
                    "yrpg_entry_retail.yrpg_compare_r_y_kp," + //同比 开票
                    "yrpg_entry_retail.yrpg_compare_r_lm_kp," + //环比 开票
                    "yrpg_entry_retail.yrpg_accrate_r_kp," + //累计达标率
                    "yrpg_entry_retail.yrpg_amount_r_cx," + //去年同期业绩-不含车位/车位
                    "yrpg_entry_retail.yrpg_rate_r_cx," + //达标率
                    "yrpg_entry_retail.yrpg_compare_r_y_cx," +//同比 楚雄
                    "yrpg_entry_retail.yrpg_compare_r_lm_cx," + //环比 楚雄
                    "yrpg_entry_retail.yrpg_accrate_r_cx," + //累计达标率
                    //百货暖场
                    "yrpg_entry_retail.yrpg_amount_r_kp_x," //开票业绩"不含暖场"
                    + "yrpg_entry_retail.yrpg_compare_r_lm_kp_x," //环比"不含暖场"
                    + "yrpg_entry_retail.yrpg_amount_r_cx_x," //去年同期"不含暖场"
                    + "yrpg_entry_retail.yrpg_compare_r_lm_cx_x"; //环比"不含暖场"


            // Holds at most one bill, because getDynamicObject limits the load to one record.
            DynamicObject[] objArray = getDynamicObject(selectField);

            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row index restarts at zero for every loaded bill; with at most one bill, the
                // indexes run 0, 1, 2 and so on without repeats.
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                // Rows come from the retail entry only; the office entry of the same bill is read
                // by the office handler.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_retail");

                for (DynamicObject obj : entryentity) {
                    //每行的数据对象
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);

                    // The org field is a base data reference, so the row shows its name rather
                    // than its id.
                    mobTableRowData.setValue("yrpg_org_r", obj.getDynamicObject("yrpg_org_r").getString("name"));
                    // Month progress and invoiced amount go in as raw BigDecimal values, while
                    // every later field is rendered as a percentage string.
                    mobTableRowData.setValue("yrpg_monthindex_r", obj.getBigDecimal("yrpg_monthindex_r"));//月进度
                    mobTableRowData.setValue("yrpg_amount_r_kp", obj.getBigDecimal("yrpg_amount_r_kp")); //开票业绩
                    mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(obj.getBigDecimal("yrpg_rate_r_kp"))); //达标率
                    mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(obj.getBigDecimal("yrpg_compare_r_y_kp"))); //同比
                    mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_kp"))); //环比
                    mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(obj.getBigDecimal("yrpg_accrate_r_kp"))); //累计达标率
                    mobTableRowData.setValue("yrpg_amount_r_cx", formatValue(obj.getBigDecimal("yrpg_amount_r_cx"))); //楚雄业绩
                    mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(obj.getBigDecimal("yrpg_rate_r_cx"))); //达标率
                    mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(obj.getBigDecimal("yrpg_compare_r_y_cx"))); //同比
                    mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_cx"))); //环比
                    mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(obj.getBigDecimal("yrpg_accrate_r_cx"))); //楚雄累计达标率
                    //百货暖场不含暖场
                    mobTableRowData.setValue("yrpg_amount_r_kp_x", formatValue(obj.getBigDecimal("yrpg_amount_r_kp_x")));//开票业绩"不含暖场"
                    mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_kp_x")));//环比"不含暖场"
                    mobTableRowData.setValue("yrpg_amount_r_cx_x", formatValue(obj.getBigDecimal("yrpg_amount_r_cx_x")));//去年同期"不含暖场"
                    mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(obj.getBigDecimal("yrpg_compare_r_lm_cx_x")));//环比"不含暖场"


                    // Rows are added in the entry's own order, so the table keeps the entry
                    // sequence of the bill.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }

            }
            //设置行数据
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            //设置格式
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;

        }



    }
    // 一线数据写字楼
    class OfficeDataHandler extends MobTablePackageDataHandler {
        /**
         * Produces the office table the same way as the retail handler, reading the office entry
         * and adding the office name column.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {


            // 表格列(isGroup 是否分组，columnId 列的ID与MobTableColumn.getColumnId对应，columnName 分组名称)
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            // 返回处理结果
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            //每行数据
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

            // Mirrors the retail select list with the office entry prefix and the extra office
            // reference field.
            String selectField = "yrpg_entry_office.id," +  //行id
                    //写字楼
                    "yrpg_entry_office.yrpg_org_o," +  //业态
                    "yrpg_entry_office.yrpg_office," +  //写字楼
                    "yrpg_entry_office.yrpg_monthindex_o," + //月进度
                    "yrpg_entry_office.yrpg_amount_o_kp," + //开票业绩-不含车位/车位
                    "yrpg_entry_office.yrpg_rate_o_kp," + //达标率
                    "yrpg_entry_office.yrpg_compare_o_y_kp," + //同比 开票
                    "yrpg_entry_office.yrpg_compare_o_lm_kp," + //环比 开票
                    "yrpg_entry_office.yrpg_accrate_o_kp," + //累计达标率
                    "yrpg_entry_office.yrpg_amount_o_cx," + //楚雄业绩-不含车位/车位
                    "yrpg_entry_office.yrpg_rate_o_cx," + //达标率
                    "yrpg_entry_office.yrpg_compare_o_y_cx," +//同比 楚雄
                    "yrpg_entry_office.yrpg_compare_o_lm_cx," + //环比 楚雄
                    "yrpg_entry_office.yrpg_accrate_o_cx," + //累计达标率
                    //写字楼 "不含暖场"
                    "yrpg_entry_office.yrpg_amount_o_kp_x," + //开票业绩"不含暖场"
                    "yrpg_entry_office.yrpg_compare_o_lm_kp_x," + //写字楼环比"不含暖场" 开票
                    "yrpg_entry_office.yrpg_amount_o_cx_x," +//去年同期"不含暖场"
                    "yrpg_entry_office.yrpg_compare_o_lm_cx_x"; //写字楼环比"不含暖场" 楚雄

            DynamicObject[] objArray = getDynamicObject(selectField);

            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // Restarts at zero for each bill, as in the retail handler.
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_office");

                for (DynamicObject obj : entryentity) {
                    //每行的数据对象
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);

                    // Both the org and the office fields are base data references, and each row
                    // shows their names.
                    mobTableRowData.setValue("yrpg_org_o", obj.getDynamicObject("yrpg_org_o").getString("name")); //写字楼业态
                    mobTableRowData.setValue("yrpg_office", obj.getDynamicObject("yrpg_office").getString("name"));//写字楼
                    // As in the retail rows, only month progress and invoiced amount stay raw
                    // numbers; the rest pass through formatValue.
                    mobTableRowData.setValue("yrpg_monthindex_o", obj.getBigDecimal("yrpg_monthindex_o"));//月进度
                    mobTableRowData.setValue("yrpg_amount_o_kp", obj.getBigDecimal("yrpg_amount_o_kp"));//开票业绩
                    mobTableRowData.setValue("yrpg_rate_o_kp", formatValue(obj.getBigDecimal("yrpg_rate_o_kp"))); //达标率
                    mobTableRowData.setValue("yrpg_compare_o_y_kp", formatValue(obj.getBigDecimal("yrpg_compare_o_y_kp"))); //同比
                    mobTableRowData.setValue("yrpg_compare_o_lm_kp", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_kp"))); //环比
                    mobTableRowData.setValue("yrpg_accrate_o_kp", formatValue(obj.getBigDecimal("yrpg_accrate_o_kp"))); //累计达标率
                    mobTableRowData.setValue("yrpg_amount_o_cx", formatValue(obj.getBigDecimal("yrpg_amount_o_cx"))); //楚雄业绩
                    mobTableRowData.setValue("yrpg_rate_o_cx", formatValue(obj.getBigDecimal("yrpg_rate_o_cx"))); //达标率
                    mobTableRowData.setValue("yrpg_compare_o_y_cx", formatValue(obj.getBigDecimal("yrpg_compare_o_y_cx"))); //同比
                    mobTableRowData.setValue("yrpg_compare_o_lm_cx", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_cx"))); //环比
                    mobTableRowData.setValue("yrpg_accrate_o_cx", formatValue(obj.getBigDecimal("yrpg_accrate_o_cx"))); //楚雄累计达标率
                    mobTableRowData.setValue("yrpg_amount_o_kp_x", formatValue(obj.getBigDecimal("yrpg_amount_o_kp_x")));//开票业绩"不含暖场"
                    mobTableRowData.setValue("yrpg_compare_o_lm_kp_x", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_kp_x")));//环比"不含暖场"
                    mobTableRowData.setValue("yrpg_amount_o_cx_x", formatValue(obj.getBigDecimal("yrpg_amount_o_cx_x")));//去年同期"不含暖场"
                    mobTableRowData.setValue("yrpg_compare_o_lm_cx_x", formatValue(obj.getBigDecimal("yrpg_compare_o_lm_cx_x")));//环比"不含暖场"

                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }

            }
            //设置行数据
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            //设置格式
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;

        }


    }





    /**
     * Outer form fields; the inner handler declares fields with the same names, which hide these
     * inside that class.
     */
    private DataSet dsEndNew;
    private DataSet dsSum;
    private int Month = 0;


    /**
     * Returns the newest daily bill whose date is later than this moment minus one day. For
     * example, a run at 10:00 accepts bills dated after 10:00 of the day before, sorts by date
     * descending and keeps one; when none match, the array is empty and the handlers return no
     * rows.
     */
    private DynamicObject[] getDynamicObject(String selectField) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add with a negative day count moves back exactly one day and keeps the current
        // time of day.
        calendar.add(Calendar.DATE, -1);
        QFilter dateFilter = new QFilter("yrpg_date", ">", calendar.getTime());
        DynamicObject[] objArray = BusinessDataServiceHelper.load("yrpg_exp_saledailybill_v2", selectField, new QFilter[]{dateFilter}, "yrpg_date desc", 1);
        return objArray;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so the labels it sets are the final text the user sees.
        super.afterBindData(e);
        DynamicObject period = getPeriod();
        String year = period.getString("periodyear");
        String month = period.getString("periodnumber");
        Label label = (Label)getView().getControl("yrpg_labelap3");
        // The title is built from the year and the period number of the current marketing period,
        // joined with a hyphen.
        label.setText("营销工作报表"+year+"-"+month);
        Label lab = (Label)getView().getControl("yrpg_labelap4");
        SimpleDateFormat ft= new SimpleDateFormat ("yyyy/MM/dd HH:mm");
        // Shows the moment of this binding, down to the minute, as the query time.
        lab.setText("查询时间:"+ft.format(new Date()));

    }
    /**
     * 获取当前期间
     */

    private DynamicObject getPeriod(){
        // Matches periods whose begin date is on or before now and whose end date is on or after
        // now, of the type named in typeQf, and leaves out adjustment periods. The conditions are
        // combined with AND, and loadSingle returns the one matching period with its id, year and
        // number.
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        QFilter startQf = new QFilter("begindate","<=",calendar.getTime());
        QFilter endQf = new QFilter("enddate",">=",calendar.getTime());
        QFilter typeQf = new QFilter("periodtype.name","=","营销期间");
        QFilter isadjustQf = new QFilter("isadjustperiod","=",'0');
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period","id,periodyear,periodnumber",
                new QFilter[]{startQf,endQf,typeQf,isadjustQf});
        return period;
    }

    //格式化
    private String formatValue(BigDecimal value) {
        // Turns a ratio into a percentage string: 0.12345 becomes 12.345, is rounded half up to
        // 12.35, and yields "12.35%"; a null value yields an empty string, so empty cells show as
        // blank rather than "null%".
        return value == null ? "" : value.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)+"%";
    }
    /**
     * Finds the period just before the given one, matching on period number and year and on the
     * type code. Numbers 2 to 12 step back within the same year, so period 3 of year Y gives
     * period 2 of Y. Period 1 wraps to period 12 of year Y-1. A null period, a number of 0 or
     * below, or one above 12 returns null. The result holds only id and end date.
     */
    public static DynamicObject getBeforePeriod(DynamicObject period) {
        if (period != null) {
            int periodNumber = period.getInt("periodnumber");
            int periodYear = period.getInt("periodyear");
            int beforePeriodNumber = 0;
            if (periodNumber > 1 && periodNumber <= 12) {
                beforePeriodNumber = periodNumber - 1;
                QFilter numberFilter = new QFilter("periodnumber", "=",
                        Integer.valueOf(beforePeriodNumber));
                QFilter yearFilter = new QFilter("periodyear", "=",
                        Integer.valueOf(periodYear));
                QFilter type = new QFilter("periodtype.number","=","YXQJ");
                DynamicObject beforePeriod =
                        QueryServiceHelper.queryOne("bd_period", "id,enddate",
                                new QFilter[]{numberFilter, yearFilter,type});
                return beforePeriod;
            }
            // Reached only for number 1, since 2 to 12 already returned; the year is decremented
            // before the year filter is built so the filter uses the prior year.
            if (periodNumber == 1) {
                beforePeriodNumber = 12;
                periodYear--;
                QFilter numberFilter = new QFilter("periodnumber", "=",
                        Integer.valueOf(beforePeriodNumber));
                QFilter yearFilter = new QFilter("periodyear", "=",
                        Integer.valueOf(periodYear));
                QFilter type = new QFilter("periodtype.number","=","YXQJ");
                DynamicObject beforePeriod =
                        QueryServiceHelper.queryOne("bd_period", "id,enddate",
                                new QFilter[]{numberFilter, yearFilter,type});
                return beforePeriod;
            }
        }
        return null;
    }

    /**
     * Joins two arrays, with array1 first and array2 after it. For lengths 2 and 3, the result has
     * length 5 and array2 starts at index 2. Either argument being null throws a
     * NullPointerException on its length.
     */
    public String[] mergeArrays(String[] array1, String[] array2) {
        int newLength = array1.length + array2.length;
        String[] mergedArray = new String[newLength];
        System.arraycopy(array1, 0, mergedArray, 0, array1.length);
        System.arraycopy(array2, 0, mergedArray, array1.length, array2.length);
        return mergedArray;
    }
    //数据集
    class NewHospitalAndBaseDataHandler extends MobTablePackageDataHandler {
        /**
         * Holds its own dataset references; inside this class these names hide the outer form
         * fields of the same name.
         */
        private DataSet dsEndNew;
        private DataSet dsSum;
        private DataSet dsRetail;
        private int Month = 0;



        /**
         * Keeps the given dataset references and month as they are, so changes to those datasets
         * made elsewhere are visible through this handler.
         */
        public NewHospitalAndBaseDataHandler(DataSet ds, DataSet sum,DataSet detail, int month) {
            this.dsEndNew = ds;
            this.dsSum = sum;
            this.dsRetail = detail;
            this.Month = month;
        }

    }
}
