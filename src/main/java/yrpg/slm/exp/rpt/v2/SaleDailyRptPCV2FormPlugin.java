/*
 * Builds a daily sales report when the form's data is first created. It reads the current user's
 * permission bill, hides the team tabs the user may not see, then queries hourly kp bills and
 * daily cx bills for today, for yesterday and for a matching point last month ("kp" and "cx" stand
 * for invoicing and collection in the code's own comments). afterCreateNewData joins these
 * DataSets per org, per retail org and per office, attaches names and the "yes", "befor" and
 * "nowBefor" comparison columns, and sums them into totals. It then passes copies to the five tab
 * methods, which write rows into the entry grids. getKpDataSet and getCxDataSet step their
 * Calendar arguments back in place when a window is empty and record this in kpday, kpTime and
 * isNowDate, so the order of the queries decides which windows later queries see. The tab methods
 * also rely on orgList, officeList, saleTeamList, sumItemList and hasPermOrgs, which
 * afterCreateNewData fills before it calls them.
 */
package yrpg.slm.exp.rpt.v2;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 销售日报报表插件
 */
public class SaleDailyRptPCV2FormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Orgs the user holds permission on. It is filled only when the user lacks all-org permission.
     * While the list is empty, every row passes the permission half of each tab filter, so an
     * empty list means no restriction rather than no access.
     */
    private List<Long> hasPermOrgs = new ArrayList();
    /**
     * Number of the YXQJ period that contains the report hour, read from bd_period. The total rows
     * multiply a summed monthly index by it to get a year-to-date target, e.g. index 100 with
     * Month 3 gives a target of 300.
     */
    private int Month = 0;
    /**
     * Day of the month of the window where getKpDataSet last found a bill after stepping back. It
     * stays 0 if no call ever stepped back, and afterCreateNewData adds one to it before it
     * chooses last month's comparison day.
     */
    private int kpday = 0;
    /**
     * Hour of day at load time (0 to 23). It anchors today's first one-hour kp window, [hour:00,
     * hour+1:00).
     */
    private int hour = 0;
    /**
     * Starts true and becomes false as soon as any getCxDataSet call finds its window empty and
     * moves back a day. Nothing sets it back to true. afterCreateNewData reads it to choose which
     * day of last month the cx comparison window covers.
     */
    private boolean isNowDate = true;
    /**
     * Counts the one-hour steps getKpDataSet takes over the whole load, summed across every call.
     * From 24 on, each further step shows a message.
     */
    private int kpTime=0;
    /**
     * Master ids of the orgs in the user's permission entries. Rows on the sum, hospital, base and
     * retail tabs appear only if their org is in this list. Duplicates from several entries are
     * harmless because the list is only read with contains.
     */
    List<Long> orgList = new ArrayList<Long>();
    /**
     * Master ids of the offices in the permission entries. setOfficeTab keeps a row only when its
     * yrpg_office is in this list, whatever orgList holds.
     */
    List<Long> officeList = new ArrayList<Long>();
    /**
     * Tokens from the comma-separated yrpg_saleteam values. The codes "1" to "5" each keep one tab
     * and its export control visible.
     */
    List<String> saleTeamList = new ArrayList<String>();
    /**
     * Tokens from yrpg_sumitem. The codes "1" to "6" each switch on one coloured total row: "1",
     * "2" and "5" on the sum tab, "3" on the hospital tab, "4" on the base tab and "6" on the
     * retail tab.
     */
    List<String> sumItemList = new ArrayList<String>();
    @Override
    public void beforeBindData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * Does all the work of the report in one pass: permission setup, window arithmetic, about
     * thirty queries, the joins and sums, and finally the five tab fillers. If the user has no
     * permission bill it returns right after the notice, leaving every grid empty. Sets that feed
     * more than one consumer are handed on as copy(), so one consumer's read does not disturb
     * another's.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
       //加载用户权限配置
        long userId = RequestContext.get().getCurrUserId();
        // Filters on the user column inside the entry, using the user's masterid. This finds the
        // permission bill that has a row for this user.
        QFilter userQfilter = new QFilter("entryentity.yrpg_user.masterid","=",userId);
        // loadSingle returns the whole bill with all of its entry rows, not only the ones for this
        // user. The stream below narrows them to rows whose yrpg_user masterid equals the current
        // user id.
        DynamicObject saleDailyPer = BusinessDataServiceHelper.loadSingle("yrpg_exp_saledailyperm",
                "entryentity,yrpg_user,yrpg_org,yrpg_office,yrpg_saleteam,yrpg_sumitem", new QFilter[]{userQfilter});

        // With no matching bill the user sees an error notice and nothing else runs: no tab is
        // hidden, no query runs and the grids stay empty.
        if(saleDailyPer==null) {
            this.getView().showErrorNotification("无销售日报查看权限，请检查权限配置");
            return;
            }
        //权限配置获取
        Object[] entry = saleDailyPer.getDynamicObjectCollection("entryentity").stream().filter(t -> ((DynamicObject)t.get("yrpg_user")).get("masterid").equals(userId)).toArray();
        // Every entry row for this user adds to the four lists, so several rows give the union of
        // their orgs, offices and codes. A row with an empty org or office selection adds nothing.
        for(Object ent:entry) {
            DynamicObjectCollection orgCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_org");
            DynamicObjectCollection officeCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_office");
            // The team and total-item settings are read as text, trimmed and split on commas, so
            // each token is one code. Any empty token is harmless, because the lists are only read
            // with contains against "1" to "6".
            String[] saleTeamCol = ((DynamicObject) ent).get("yrpg_saleteam").toString().trim().split(",");
            String[] sumItemCol = ((DynamicObject) ent).get("yrpg_sumitem").toString().trim().split(",");
            for(DynamicObject col:orgCol){
                // Each row of the multi-select collection holds the referenced org at property
                // index 1. Its masterid is stored, and the tab filters later compare row org ids
                // against these values.
                long orgId = ((DynamicObject) col.get(1)).getLong("masterid");
                orgList.add(orgId);
            }
            for(DynamicObject col:officeCol){
                long officeId = ((DynamicObject) col.get(1)).getLong("masterid");
                officeList.add(officeId);
            }
            for(String col:saleTeamCol){
                saleTeamList.add(col);
            }
            for(String col:sumItemCol){
                sumItemList.add(col);
            }

        }
            //销售团队显示
        if(!saleTeamList.contains("1")){
            // If team code "1" is missing, the yrpg_hbtab tab and the yrpg_export12 control are
            // hidden. The following blocks do the same for codes "2" to "5". This only changes
            // visibility: the matching grids are still filled later.
            this.getView().setVisible(false,new String[]{"yrpg_hbtab"});
            this.getView().setVisible(false,new String[]{"yrpg_export12"});
        }
        if(!saleTeamList.contains("2")){
            this.getView().setVisible(false,new String[]{"yrpg_htab"});
            this.getView().setVisible(false,new String[]{"yrpg_export22"});
        }
        if(!saleTeamList.contains("3")){
            this.getView().setVisible(false,new String[]{"yrpg_btab"});
            this.getView().setVisible(false,new String[]{"yrpg_export32"});
        }
        if(!saleTeamList.contains("4")){
            this.getView().setVisible(false,new String[]{"yrpg_rtab"});
            this.getView().setVisible(false,new String[]{"yrpg_export42"});
        }
        if(!saleTeamList.contains("5")){
            this.getView().setVisible(false,new String[]{"yrpg_otab"});
            this.getView().setVisible(false,new String[]{"yrpg_export61"});
        }

        //获取当前小时
        LocalTime currentTime = LocalTime.now();
        // The hour comes from LocalTime.now() and is copied into calendar below. calendar and
        // nextHourCal then bound today's first kp window.
        hour = currentTime.getHour();
        Calendar calendar = Calendar.getInstance();
        //获取当前月份、天
        int month = calendar.get(Calendar.MONTH) + 1;
        // month and day are read before any window moves back, so the title always shows today's
        // date even when the data found is older.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        //今天开票截止时间限制
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // nextHourCal is one hour after calendar. For hour 23, HOUR_OF_DAY 24 on the default
        // lenient Calendar rolls over to 00:00 of the next day, so the window still spans one
        // hour.
        Calendar nextHourCal = Calendar.getInstance();
        nextHourCal.set(Calendar.HOUR_OF_DAY, hour + 1);
        nextHourCal.set(Calendar.MINUTE, 0);
        nextHourCal.set(Calendar.SECOND, 0);
        nextHourCal.set(Calendar.MILLISECOND, 0);
        //日期开始时间
        Calendar todayStartCal = Calendar.getInstance();
        // todayStartCal is today at 00:00. It starts today's cx window and later ends the
        // yesterday cx window, after getCxDataSet may have moved it back.
        todayStartCal.set(Calendar.HOUR_OF_DAY, 0);
        todayStartCal.set(Calendar.MINUTE, 0);
        todayStartCal.set(Calendar.SECOND, 0);
        todayStartCal.set(Calendar.MILLISECOND, 0);
        Calendar tomorrowCal = Calendar.getInstance();
        // tomorrowCal is tomorrow at 00:00 and serves as the upper bound of today's cx window.
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowCal.set(Calendar.HOUR_OF_DAY, 0);
        tomorrowCal.set(Calendar.MINUTE, 0);
        tomorrowCal.set(Calendar.SECOND, 0);
        tomorrowCal.set(Calendar.MILLISECOND, 0);
        Calendar yesterdayStartCal = Calendar.getInstance();

        //昨日日期
        yesterdayStartCal.add(Calendar.DAY_OF_MONTH, -1);

        // yesterdayStartCal becomes yesterday at 00:00, the start of the yesterday cx window.
        yesterdayStartCal.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayStartCal.set(Calendar.MINUTE, 0);
        yesterdayStartCal.set(Calendar.SECOND, 0);
        yesterdayStartCal.set(Calendar.MILLISECOND, 0);
        // fixedDateCal is a fixed cut-over instant. The branches at the "befor" reads and the
        // "befor" rate reads use the older yrpg_exp_sale_dailybill before it, and the hourly kp
        // bills and v2 cx bills from it on.
        Calendar fixedDateCal = Calendar.getInstance();
        fixedDateCal.set(Calendar.YEAR, 2024);
        fixedDateCal.set(Calendar.MONTH, 9);
        fixedDateCal.set(Calendar.DAY_OF_MONTH, 11);
        fixedDateCal.set(Calendar.HOUR_OF_DAY, 0);
        fixedDateCal.set(Calendar.MINUTE, 0);
        fixedDateCal.set(Calendar.SECOND, 0);
        fixedDateCal.set(Calendar.MILLISECOND, 0);
        // date holds the cut-over. It is compared with calendar after any backward steps, so a
        // step back that crosses the cut-over selects the older branch.
        Date date = fixedDateCal.getTime();

        //报表标题月份赋值
        Label label = this.getView().getControl("yrpg_labelap");
        // The title uses today's month and day, e.g. the 5th of the third month gives
        // "营销工作报表（3月5日）".
        label.setText("营销工作报表（" + String.valueOf(month) + "月" + String.valueOf(day) + "日）");

        QFilter dateQFliter = new QFilter("yrpg_date",">=",todayStartCal.getTime());

        //开票数据集合以及截至至今日0点的回款单数据集合定义
        String selectKpField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp,yrpg_entry_hosandbase.yrpg_compare_t_y_kp yrpg_compare_t_y_kp,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp yrpg_compare_t_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_t_kp yrpg_accrate_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x," +
                "yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp,yrpg_entry_hosandbase.yrpg_compare_h_y_kp yrpg_compare_h_y_kp,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp yrpg_compare_h_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_h_kp yrpg_accrate_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x," +
                "yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp,yrpg_entry_hosandbase.yrpg_compare_b_y_kp yrpg_compare_b_y_kp,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp yrpg_compare_b_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_b_kp yrpg_accrate_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x," +
                "yrpg_entry_hosandbase.yrpg_year_acc_t_kp yrpg_year_acc_t_kp,yrpg_entry_hosandbase.yrpg_year_acc_h_kp yrpg_year_acc_h_kp,yrpg_entry_hosandbase.yrpg_year_acc_b_kp yrpg_year_acc_b_kp";
        // Each select string aliases an entry field ("entry.field alias") to a flat column name,
        // so the joins below can name columns without entry prefixes. The hospital/base strings
        // read yrpg_entry_hosandbase, the retail strings read yrpg_entry_retail, and the office
        // strings read yrpg_entry_office. The retail string also pulls the org name as
        // yrpg_orgname_r, which setRetailTab compares by name.
        String selectKpFieldRetail  = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp,yrpg_entry_retail.yrpg_compare_r_y_kp yrpg_compare_r_y_kp,yrpg_entry_retail.yrpg_compare_r_lm_kp yrpg_compare_r_lm_kp,yrpg_entry_retail.yrpg_accrate_r_kp yrpg_accrate_r_kp,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_compare_r_lm_kp_x yrpg_compare_r_lm_kp_x," +
                                            "yrpg_entry_retail.yrpg_year_acc_r_kp yrpg_year_acc_r_kp";
        String selectKpFieldOffice  = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp,yrpg_entry_office.yrpg_compare_o_y_kp yrpg_compare_o_y_kp,yrpg_entry_office.yrpg_compare_o_lm_kp yrpg_compare_o_lm_kp,yrpg_entry_office.yrpg_accrate_o_kp yrpg_accrate_o_kp,yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,yrpg_entry_office.yrpg_compare_o_lm_kp_x yrpg_compare_o_lm_kp_x";

        //今天已开票数据集合
        DataSet dsKp = getKpDataSet(selectKpField,calendar, nextHourCal);
        // The three kp queries share calendar and nextHourCal, and getKpDataSet moves them in
        // place. So the retail and office queries start at whatever hour the hospital/base query
        // settled on, rather than at the current hour.
        DataSet dsKpByRetail = getKpDataSet(selectKpFieldRetail,calendar, nextHourCal);
        DataSet dsKpByOffice = getKpDataSet(selectKpFieldOffice,calendar, nextHourCal);
        // The cx select strings also carry the kp "_x" columns from the cx bill. The joins below
        // take those columns from the kp side only, so the cx copies are dropped.
        String selectCxField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx,yrpg_entry_hosandbase.yrpg_compare_t_y_cx yrpg_compare_t_y_cx,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx yrpg_compare_t_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_t_cx yrpg_accrate_t_cx,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x yrpg_compare_t_lm_cx_x," +
                "yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx,yrpg_entry_hosandbase.yrpg_compare_h_y_cx yrpg_compare_h_y_cx,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx yrpg_compare_h_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_h_cx yrpg_accrate_h_cx,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x yrpg_compare_h_lm_cx_x," +
                "yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx,yrpg_entry_hosandbase.yrpg_compare_b_y_cx yrpg_compare_b_y_cx,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx yrpg_compare_b_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_b_cx yrpg_accrate_b_cx,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x yrpg_compare_b_lm_cx_x," +
                "yrpg_entry_hosandbase.yrpg_year_acc_t_cx yrpg_year_acc_t_cx,yrpg_entry_hosandbase.yrpg_year_acc_h_cx yrpg_year_acc_h_cx,yrpg_entry_hosandbase.yrpg_year_acc_b_cx yrpg_year_acc_b_cx";
        String selectCxFieldRetail  = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx,yrpg_entry_retail.yrpg_compare_r_y_cx yrpg_compare_r_y_cx,yrpg_entry_retail.yrpg_compare_r_lm_cx yrpg_compare_r_lm_cx,yrpg_entry_retail.yrpg_accrate_r_cx yrpg_accrate_r_cx,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x,yrpg_entry_retail.yrpg_compare_r_lm_cx_x yrpg_compare_r_lm_cx_x," +
                "yrpg_entry_retail.yrpg_year_acc_r_cx yrpg_year_acc_r_cx";
        String selectCxFieldOffice  = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx,yrpg_entry_office.yrpg_compare_o_y_cx yrpg_compare_o_y_cx,yrpg_entry_office.yrpg_compare_o_lm_cx yrpg_compare_o_lm_cx,yrpg_entry_office.yrpg_accrate_o_cx yrpg_accrate_o_cx,yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x,yrpg_entry_office.yrpg_compare_o_lm_cx_x yrpg_compare_o_lm_cx_x";

        //今天回款数据集合
        DataSet dsCx = getCxDataSet(selectCxField,todayStartCal,tomorrowCal);
        // Today's cx window is [todayStartCal, tomorrowCal). The first call may move both bounds
        // back a day and clear isNowDate, and the retail and office calls then search from that
        // moved window.
        DataSet dsCxByRetail = getCxDataSet(selectCxFieldRetail,todayStartCal,tomorrowCal);
        DataSet dsCxByOffice = getCxDataSet(selectCxFieldOffice,todayStartCal,tomorrowCal);
        // The first kp row's yrpg_date goes into the header field yrpg_kpdate, showing which
        // hour's bill was used. A copy is iterated so that dsKp can still be joined below. If dsKp
        // has no rows, the field is left unset.
        Iterator iterator =  dsKp.copy().iterator();
        if(iterator.hasNext()){
            Row row =(Row) iterator.next();
            Date kpDate =  row.getDate("yrpg_date");
            this.getView().getModel().setValue("yrpg_kpdate", kpDate);
        }
        // The same step for the cx bill date in yrpg_cxdate. If even the one-day step back found
        // no cx rows, it stays unset.
        Iterator cxIterator =  dsCx.copy().iterator();
        if(cxIterator.hasNext()){
            Row row =(Row) cxIterator.next();
            Date cxDate =  row.getDate("yrpg_date");
            this.getView().getModel().setValue("yrpg_cxdate", cxDate);
        }
        //(开票、回款数据源)合并数据的字段定义
        String[] selectKpDsField = {"yrpg_org","yrpg_monthindex_t","yrpg_amount_t_kp","yrpg_rate_t_kp","yrpg_compare_t_y_kp","yrpg_compare_t_lm_kp","yrpg_accrate_t_kp","yrpg_amount_t_kp_x","yrpg_compare_t_lm_kp_x",
                                "yrpg_monthindex_h","yrpg_amount_h_kp","yrpg_rate_h_kp","yrpg_compare_h_y_kp","yrpg_compare_h_lm_kp","yrpg_accrate_h_kp","yrpg_amount_h_kp_x","yrpg_compare_h_lm_kp_x",
                "yrpg_monthindex_b","yrpg_amount_b_kp","yrpg_rate_b_kp","yrpg_compare_b_y_kp","yrpg_compare_b_lm_kp","yrpg_accrate_b_kp","yrpg_amount_b_kp_x","yrpg_compare_b_lm_kp_x",
                                "yrpg_year_acc_t_kp","yrpg_year_acc_h_kp","yrpg_year_acc_b_kp"};
        // In each join select, the left list names the kp-side columns including the join key, and
        // the right list names only cx-side columns. Every name must exist in its side's select
        // string above, so these arrays must change together with those strings.
        String[] selectKpDsRetailField = {"yrpg_org_r","yrpg_orgname_r","yrpg_monthindex_r","yrpg_amount_r_kp","yrpg_rate_r_kp","yrpg_compare_r_y_kp","yrpg_compare_r_lm_kp","yrpg_accrate_r_kp","yrpg_amount_r_kp_x","yrpg_compare_r_lm_kp_x",
                "yrpg_year_acc_r_kp"};
        String[] selectKpDsOfficeField = {"yrpg_org_o","yrpg_office","yrpg_monthindex_o","yrpg_amount_o_kp","yrpg_rate_o_kp","yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp","yrpg_accrate_o_kp","yrpg_amount_o_kp_x","yrpg_compare_o_lm_kp_x"};
        String[] selectCxDsField = {"yrpg_amount_t_cx", "yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx", "yrpg_accrate_t_cx", "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x",
                "yrpg_amount_h_cx", "yrpg_rate_h_cx", "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx", "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x",
                "yrpg_amount_b_cx", "yrpg_rate_b_cx", "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx", "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x",
                "yrpg_year_acc_t_cx", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_cx"};
        String[] selectCxDsRetailField = {"yrpg_amount_r_cx", "yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx", "yrpg_accrate_r_cx", "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x",
                "yrpg_year_acc_r_cx"};
        String[] selectCxDsOfficeField = {"yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};

        //合并数据源
        DataSet ds = dsKp.fullJoin(dsCx).on("yrpg_org","yrpg_org").select(selectKpDsField,selectCxDsField).finish();
        // Full joins keep orgs that appear in only one of the kp and cx sets. The columns from the
        // missing side come back null, and the per-org tab rows show them as "0.00". Hospital/base
        // rows join on yrpg_org, retail rows on yrpg_org_r, and office rows on yrpg_office rather
        // than on the office's org.
        DataSet dsByRetail = dsKpByRetail.fullJoin(dsCxByRetail).on("yrpg_org_r","yrpg_org_r").select(selectKpDsRetailField,selectCxDsRetailField).finish();
        DataSet dsByOffice = dsKpByOffice.fullJoin(dsCxByOffice).on("yrpg_office","yrpg_office").select(selectKpDsOfficeField,selectCxDsOfficeField).finish();
        //昨日开票16~17 数据集
        Calendar yesterday16Cal = Calendar.getInstance();
        // yesterday16Cal and yesterday17Cal bound yesterday's 16:00 to 17:00 kp window, e.g. a
        // load on the 10th reads [9th 16:00, 9th 17:00) whatever the current hour.
        yesterday16Cal.add(Calendar.MONTH, 0);
        yesterday16Cal.add(Calendar.DAY_OF_MONTH, -1);
        yesterday16Cal.set(Calendar.HOUR_OF_DAY, 16);
        yesterday16Cal.set(Calendar.MINUTE, 0);
        yesterday16Cal.set(Calendar.SECOND, 0);
        yesterday16Cal.set(Calendar.MILLISECOND, 0);

        Calendar yesterday17Cal = Calendar.getInstance();
        yesterday17Cal.add(Calendar.MONTH, 0);
        yesterday17Cal.add(Calendar.DAY_OF_MONTH, -1);
        yesterday17Cal.set(Calendar.HOUR_OF_DAY, 17);
        yesterday17Cal.set(Calendar.MINUTE, 0);
        yesterday17Cal.set(Calendar.SECOND, 0);
        yesterday17Cal.set(Calendar.MILLISECOND, 0);


        // Column names for yesterday's figures. The _yes suffix keeps them apart from today's
        // amounts of the same field after the joins.
        String[] selectDsFieldYes = {"yrpg_amount_t_kp_yes","yrpg_amount_t_cx_yes","yrpg_amount_h_kp_yes","yrpg_amount_h_cx_yes","yrpg_amount_b_kp_yes","yrpg_amount_b_cx_yes"};
        String[] selectDsRetailFieldYes = {"yrpg_amount_r_kp_yes","yrpg_amount_r_cx_yes"};
        //昨日开票数据集合
        String selectkpFieldYes = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_yes,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_yes,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_yes";
        String selectKpFieldRetailYes  = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_yes";
        //取昨日16~17点的开票数据
        DataSet dsKpYes = getKpDataSet(selectkpFieldYes,yesterday16Cal,yesterday17Cal);
        // If yesterday's 16:00 to 17:00 window holds no bill, getKpDataSet walks back an hour at a
        // time. This also overwrites kpday with the day it finally lands on, which
        // afterCreateNewData reads later for last month's window.
        DataSet dsKpByRetailYes = getKpDataSet(selectKpFieldRetailYes,yesterday16Cal,yesterday17Cal);

        String selectCxFieldYes = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_yes,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_yes,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_yes";
        String selectCxFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_yes";
        //昨日回款数据集合
        yesterdayStartCal.setTime(todayStartCal.getTime());
        yesterdayStartCal.add(Calendar.DAY_OF_MONTH, -1);
        DataSet dsCxYes = getCxDataSet(selectCxFieldYes,yesterdayStartCal,todayStartCal);
        // Yesterday's cx window is the day before todayStartCal, which is already a day earlier if
        // today's cx query stepped back. An empty result here moves both bounds back
        // one more day and clears isNowDate.
        DataSet dsCxByRetailYes = getCxDataSet(selectCxFieldRetailYes,yesterdayStartCal,todayStartCal);
        //(开票、回款数据源)合并数据的字段定义
        String[] selectkpDsFieldYes = {"yrpg_org","yrpg_amount_t_kp_yes","yrpg_amount_h_kp_yes","yrpg_amount_b_kp_yes"};
        String[] selectKpDsFieldRetailYes = {"yrpg_org_r","yrpg_amount_r_kp_yes"};
        String[] selectCxDsFieldYes = {"yrpg_amount_t_cx_yes","yrpg_amount_h_cx_yes","yrpg_amount_b_cx_yes"};
        String[] selectCxDsFieldRetailYes = {"yrpg_amount_r_cx_yes"};
        // Yesterday's kp and cx amounts per org, joined the same way as today's. Only amounts are
        // kept, because the total rows need nothing more than today's amount minus yesterday's.
        DataSet dsYes = dsKpYes.fullJoin(dsCxYes).on("yrpg_org","yrpg_org").select(selectkpDsFieldYes,selectCxDsFieldYes).finish();
        DataSet dsByRetailYes = dsKpByRetailYes.fullJoin(dsCxByRetailYes).on("yrpg_org_r","yrpg_org_r").select(selectKpDsFieldRetailYes,selectCxDsFieldRetailYes).finish();
        //查询当前月份日期在那个时间周期内
        //查询时间段
        QFilter beginDateFilter = new QFilter("begindate", "<=", calendar.getTime());
        QFilter endDateFilter = new QFilter("enddate", ">=", calendar.getTime());
        QFilter dateAddFilter = beginDateFilter.and(endDateFilter);
        //查询期间类型
        QFilter type = new QFilter("periodtype.number","=","YXQJ");
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodnumber,periodyear", new QFilter[]{dateAddFilter, type});
        // Month takes the period number, e.g. 3 for the third period. The total rows use it as the
        // number of months in the year-to-date target.
        Month = period.getInt("periodnumber");
        //上个月16时的数据
        Calendar lastMonth16Cal =  Calendar.getInstance();
        // lastMonth16Cal starts as the current instant minus one month. Calendar clamps the day
        // when last month is shorter, e.g. the 31st becomes the 30th.
        lastMonth16Cal.add(Calendar.MONTH,-1);
        //上个月最大天数，与今天时间进行比较，最终取值
        int lastMonthMaxDays = lastMonth16Cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // kpday is raised by one before it is used in the day shift.
        kpday+=1;
        //获取的天数与今天日期差值
        int chaDay=0;
        // chaDay is the day shift applied to last month's kp windows. It is kpday minus today's
        // day when kpday fits in last month, and 0 otherwise. Example for the 15th: if the last kp
        // step back landed on the 14th, kpday is 15 and chaDay is 0, so the window stays on last
        // month's 15th. If no step back ever happened, kpday is 1 and chaDay is 1 - 15 = -14,
        // which moves the window to last month's 1st.
        if(lastMonthMaxDays>=kpday){
            chaDay=kpday-day;
        }
        //取得上个月相同截止日期的16、17时的值
        lastMonth16Cal.add(Calendar.DAY_OF_MONTH,chaDay);
        // Last month's kp comparison window is [16:00, 17:00) on the shifted day. lastMonth17Cal
        // repeats the same month and day steps so both bounds fall on that day.
        lastMonth16Cal.set(Calendar.HOUR_OF_DAY, 16);
        lastMonth16Cal.set(Calendar.MINUTE, 0);
        lastMonth16Cal.set(Calendar.SECOND, 0);
        lastMonth16Cal.set(Calendar.MILLISECOND, 0);
        Calendar lastMonth17Cal =  Calendar.getInstance();
        lastMonth17Cal.add(Calendar.MONTH,-1);
        lastMonth17Cal.add(Calendar.DAY_OF_MONTH,chaDay);
        lastMonth17Cal.set(Calendar.HOUR_OF_DAY, 17);
        lastMonth17Cal.set(Calendar.MINUTE, 0);
        lastMonth17Cal.set(Calendar.SECOND, 0);
        lastMonth17Cal.set(Calendar.MILLISECOND, 0);
        //上个月同日0点（今日无回款时再前移一天）
        Calendar lastMonthStartCal =  Calendar.getInstance();
        // Last month's cx window. With isNowDate true it is [last month same day 00:00, the next
        // day 00:00). After any cx step back it is the day before: [previous day 00:00, same day
        // 00:00). This mirrors the one-day step taken for today's data.
        lastMonthStartCal.add(Calendar.MONTH,-1);
        lastMonthStartCal.set(Calendar.HOUR_OF_DAY, 0);
        lastMonthStartCal.set(Calendar.MINUTE, 0);
        lastMonthStartCal.set(Calendar.SECOND, 0);
        lastMonthStartCal.set(Calendar.MILLISECOND, 0);
       if(!isNowDate) {
           lastMonthStartCal.add(Calendar.DAY_OF_MONTH,-1);
       }
        //上个月同日0点（今日有回款时为次日0点）
        Calendar lastMonthEndCal =  Calendar.getInstance();
        lastMonthEndCal.add(Calendar.MONTH,-1);
        lastMonthEndCal.set(Calendar.HOUR_OF_DAY, 0);
        lastMonthEndCal.set(Calendar.MINUTE, 0);
        lastMonthEndCal.set(Calendar.SECOND, 0);
        lastMonthEndCal.set(Calendar.MILLISECOND, 0);
        if(isNowDate) {
            lastMonthEndCal.add(Calendar.DAY_OF_MONTH,1);
        }

        //上月开票以及回款总金额
        QFilter dateEndFilter = new QFilter("yrpg_date",">=",lastMonthStartCal.getTime());
        QFilter nowBeforeFilter = new QFilter("yrpg_date","<",lastMonthEndCal.getTime());
        QFilter brforeQfilter = dateEndFilter.and(nowBeforeFilter);

        // These four sets get their columns in one of the two branches below. Either way they end
        // up with the _befor or _nowBefor column names that the later joins select.
        DataSet dsEndAmount=null;
        DataSet dsByRetailEndAmount=null;
        DataSet dsEndNowBefor = null;
        DataSet dsByRetailEndNowBefor=null;
        // Before the cut-over, the "befor" and "nowBefor" amounts each come from one query on the
        // older daily bill over brforeQfilter. From the cut-over on, they are assembled from the
        // hourly kp bills and the v2 cx bills.
        if (calendar.getTime().compareTo(date) < 0) {
            //202410之前汇总金额--v1 报表
            String selectDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";

            String selectDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            // distinct() drops rows that are identical in every selected column, so two entries
            // with the same org and equal amounts collapse into one row.
            dsEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_sale_dailybill",selectDsEndAmount,new QFilter[]{brforeQfilter},null).distinct();
            dsByRetailEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_sale_dailybill",selectDsRetailEndAmount,new QFilter[]{brforeQfilter},null).distinct();

            //202410之前累计金额--v1 报表
            String selectDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";

            String selectDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            dsEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_sale_dailybill",selectDsEndNowBefor,new QFilter[]{brforeQfilter},null).distinct();
            dsByRetailEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_sale_dailybill",selectDsRetailNowBefor,new QFilter[]{brforeQfilter},null).distinct();
        }else {
            //202410以后汇总金额--报表v2 取上个月相同截止日期16~17点数据
            String selectKpDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor";
            String selectKpDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor";
            // From the cut-over on, the kp "befor" half is read through getKpDataSet over last
            // month's 16:00 to 17:00 window, and the cx half through getCxDataSet over the
            // last-month day window. Each empty hour moves lastMonth16Cal and
            // lastMonth17Cal back, and every later call that reuses them starts from the moved
            // hour.
            DataSet dsKpEndAmount = getKpDataSet(selectKpDsEndAmount,lastMonth16Cal,lastMonth17Cal);
            DataSet dsKpByRetailEndAmount = getKpDataSet(selectKpDsRetailEndAmount,lastMonth16Cal,lastMonth17Cal);
            String selectCxDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectCxDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            DataSet dsCxEndAmount = getCxDataSet(selectCxDsEndAmount,lastMonthStartCal,lastMonthEndCal);
            DataSet dsCxByRetailEndAmount = getCxDataSet(selectCxDsRetailEndAmount,lastMonthStartCal,lastMonthEndCal);
            // Full join per org, so an org present in only one half still gets a row. The right
            // list holds only the cx columns, because the key already comes from the left.
            dsEndAmount = dsKpEndAmount.fullJoin(dsCxEndAmount).on("yrpg_org","yrpg_org").select(new String[]{"yrpg_org","yrpg_amount_t_kp_befor","yrpg_amount_h_kp_befor","yrpg_amount_b_kp_befor"},
                                                                                                    new String[]{"yrpg_amount_t_cx_befor","yrpg_amount_h_cx_befor","yrpg_amount_b_cx_befor"}).finish();
            dsByRetailEndAmount = dsKpByRetailEndAmount.fullJoin(dsCxByRetailEndAmount).on("yrpg_org_r","yrpg_org_r").select(new String[]{"yrpg_org_r","yrpg_amount_r_kp_befor"},
                                                                                                    new String[]{"yrpg_amount_r_cx_befor"}).finish();

            //上月同期累计金额
            String selectKpDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor";
            String selectKpDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor," +
                    "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor";
            // The "nowBefor" kp half uses the same last-month hour as "befor". The cx half below
            // uses the whole-day last-month window instead.
            DataSet dsKpEndNowBefor = getKpDataSet(selectKpDsEndNowBefor,lastMonth16Cal,lastMonth17Cal);
            DataSet dsKpByRetailEndNowBefor = getKpDataSet(selectKpDsRetailNowBefor,lastMonth16Cal,lastMonth17Cal);
            String selectCxDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor," +
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectCxDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor," +
                    "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            // getCxDataSet may move lastMonthStartCal and lastMonthEndCal a further day back and
            // clear isNowDate. isNowDate has already been read at this point, so the change only
            // affects which day's rows come back.
            DataSet dsCxEndNowBefor = getCxDataSet(selectCxDsEndNowBefor,lastMonthStartCal,lastMonthEndCal);
            DataSet dsCxByRetailEndNowBefor = getCxDataSet(selectCxDsRetailNowBefor,lastMonthStartCal,lastMonthEndCal);
            // The joined set carries six kp and six cx "nowBefor" columns per org, under the names
            // selectDsFieldNowBefor expects.
            dsEndNowBefor = dsKpEndNowBefor.fullJoin(dsCxEndNowBefor).on("yrpg_org","yrpg_org").select(new String[]{"yrpg_org","yrpg_amount_t_kp_nowBefor","yrpg_amount_h_kp_nowBefor","yrpg_amount_b_kp_nowBefor","yrpg_amount_t_kp_x_nowBefor","yrpg_amount_h_kp_x_nowBefor","yrpg_amount_b_kp_x_nowBefor"},
                    new String[]{"yrpg_amount_t_cx_nowBefor","yrpg_amount_h_cx_nowBefor","yrpg_amount_b_cx_nowBefor","yrpg_amount_t_cx_x_nowBefor","yrpg_amount_h_cx_x_nowBefor","yrpg_amount_b_cx_x_nowBefor"}).finish();
            dsByRetailEndNowBefor = dsKpByRetailEndNowBefor.fullJoin(dsCxByRetailEndNowBefor).on("yrpg_org_r","yrpg_org_r").select(new String[]{"yrpg_org_r","yrpg_amount_r_kp_nowBefor","yrpg_amount_r_kp_x_nowBefor"},
                                                                                                    new String[]{"yrpg_amount_r_cx_nowBefor","yrpg_amount_r_cx_x_nowBefor"}).finish();
        }


        // Column groups that the left joins below append to the per-org rows. Every name must be a
        // column of the matching right-hand set.
        String[] selectDsFieldBefor = {"yrpg_amount_t_kp_befor","yrpg_amount_t_cx_befor","yrpg_amount_h_kp_befor","yrpg_amount_h_cx_befor","yrpg_amount_b_kp_befor","yrpg_amount_b_cx_befor"};
        String[] selectDsRetailFieldBefor = {"yrpg_amount_r_kp_befor","yrpg_amount_r_cx_befor"};
        String[] selectDsFieldNowBefor = {"yrpg_amount_t_kp_nowBefor","yrpg_amount_t_cx_nowBefor","yrpg_amount_h_kp_nowBefor","yrpg_amount_h_cx_nowBefor","yrpg_amount_b_kp_nowBefor","yrpg_amount_b_cx_nowBefor"
                                              ,"yrpg_amount_t_kp_x_nowBefor","yrpg_amount_t_cx_x_nowBefor","yrpg_amount_h_kp_x_nowBefor","yrpg_amount_h_cx_x_nowBefor","yrpg_amount_b_kp_x_nowBefor","yrpg_amount_b_cx_x_nowBefor"};
        String[] selectDsRetailFieldNowBefor = {"yrpg_amount_r_kp_nowBefor","yrpg_amount_r_cx_nowBefor","yrpg_amount_r_kp_x_nowBefor","yrpg_amount_r_cx_x_nowBefor"};

        //月目标配置取值-单据集合
        QFilter qFilter = new QFilter("enable","=","1");
        DataSet dsTotalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_org,name as yrpg_orgname",
                new QFilter[]{qFilter}, null).distinct();
        // Enabled office settings map an office org to its org name and office name. The office
        // rows pick these up by office.
        DataSet dsSaleSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,name as yrpg_orgname,yrpg_officename",
                new QFilter[]{qFilter}, null).distinct();

        // Every per-org column that the sum, hospital and base tabs read from today's data, in the
        // order the joins keep it.
        String[] selectDsField =       {"yrpg_org","yrpg_monthindex_t","yrpg_amount_t_kp","yrpg_rate_t_kp","yrpg_compare_t_y_kp","yrpg_compare_t_lm_kp","yrpg_accrate_t_kp",
                                        "yrpg_amount_t_cx","yrpg_rate_t_cx","yrpg_compare_t_y_cx","yrpg_compare_t_lm_cx","yrpg_accrate_t_cx",
                                        "yrpg_amount_t_kp_x","yrpg_compare_t_lm_kp_x","yrpg_amount_t_cx_x","yrpg_compare_t_lm_cx_x",
                                        "yrpg_monthindex_h","yrpg_amount_h_kp","yrpg_rate_h_kp","yrpg_compare_h_y_kp","yrpg_compare_h_lm_kp","yrpg_accrate_h_kp",
                                        "yrpg_amount_h_cx","yrpg_rate_h_cx","yrpg_compare_h_y_cx","yrpg_compare_h_lm_cx","yrpg_accrate_h_cx",
                                        "yrpg_amount_h_kp_x","yrpg_compare_h_lm_kp_x","yrpg_amount_h_cx_x","yrpg_compare_h_lm_cx_x",
                                        "yrpg_monthindex_b","yrpg_amount_b_kp","yrpg_rate_b_kp","yrpg_compare_b_y_kp","yrpg_compare_b_lm_kp","yrpg_accrate_b_kp",
                                        "yrpg_amount_b_cx","yrpg_rate_b_cx","yrpg_compare_b_y_cx","yrpg_compare_b_lm_cx","yrpg_accrate_b_cx",
                                        "yrpg_amount_b_kp_x","yrpg_compare_b_lm_kp_x","yrpg_amount_b_cx_x","yrpg_compare_b_lm_cx_x",
                                        "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx","yrpg_year_acc_h_kp","yrpg_year_acc_h_cx", "yrpg_year_acc_b_kp", "yrpg_year_acc_b_cx"};
        String[] selectDsRetailField = {"yrpg_org_r","yrpg_orgname_r","yrpg_monthindex_r","yrpg_amount_r_kp","yrpg_rate_r_kp","yrpg_compare_r_y_kp","yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp",
                                "yrpg_amount_r_cx", "yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx", "yrpg_accrate_r_cx", "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x",
                                "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x","yrpg_year_acc_r_kp","yrpg_year_acc_r_cx"};
        String[] selectDsOfficeField = {"yrpg_org_o","yrpg_office","yrpg_monthindex_o","yrpg_amount_o_kp","yrpg_rate_o_kp","yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp",
                "yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx", "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x",
                "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};
        String[] selectNameField = {"yrpg_orgname"};
        String[] selectOfficeNameField = {"yrpg_orgname","yrpg_officename"};
        //合并目标配置数据源
        String[] selectDsFieldA = mergeArrays(selectDsField, selectNameField);
        String[] selectDsFieldB = mergeArrays(selectDsFieldA, selectDsFieldYes);
        String[] selectDsFieldC = mergeArrays(selectDsFieldB, selectDsFieldBefor);

        String[] selectDsRetailFieldA = mergeArrays(selectDsRetailField, selectDsRetailFieldYes);
        String[] selectDsRetailFieldB = mergeArrays(selectDsRetailFieldA, selectDsRetailFieldBefor);

        // The chain appends, in order, the org name, yesterday's amounts, last month's "befor"
        // amounts and the "nowBefor" amounts. A left join keeps every org of ds. An org missing
        // from a right set gets nulls there, which the total rows treat as "0.00%".
        DataSet dsNew = ds.leftJoin(dsTotalSet).on("yrpg_org", "yrpg_org").select(selectDsField, selectNameField).finish()
                        .leftJoin(dsYes).on("yrpg_org","yrpg_org").select(selectDsFieldA, selectDsFieldYes).finish()
                        .leftJoin(dsEndAmount).on("yrpg_org","yrpg_org").select(selectDsFieldB, selectDsFieldBefor).finish()
                        .leftJoin(dsEndNowBefor).on("yrpg_org","yrpg_org").select(selectDsFieldC, selectDsFieldNowBefor).finish();
        // Office rows look up names by matching yrpg_office against the settings' yrpg_officeorg.
        // The retail chain after this line mirrors the hospital/base chain but joins on
        // yrpg_org_r.
        DataSet dsNewByOffice = dsByOffice.leftJoin(dsSaleSet).on("yrpg_office", "yrpg_officeorg").select(selectDsOfficeField, selectOfficeNameField).finish();
        //零售数据合并昨日及上月数据
        DataSet dsNewByRetail =dsByRetail.copy().leftJoin(dsByRetailYes).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailField, selectDsRetailFieldYes).finish()
                        .leftJoin(dsByRetailEndAmount).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailFieldA, selectDsRetailFieldBefor).finish()
                        .leftJoin(dsByRetailEndNowBefor).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailFieldB, selectDsRetailFieldNowBefor).finish();
        //汇总统计各项指标
        //总计：无折扣开票金额、有折扣开票金额、无折扣回款金额、有折扣回款
        DataSet dsSum = dsNew.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx").sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").
                                        sum("yrpg_amount_t_kp_befor").sum("yrpg_amount_t_cx_befor").sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor").sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor")
                                        .sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx").finish();
        //医院汇总 无折扣开票、有折扣开票、无折扣回款、有折扣回款
        DataSet dsHospitalSum = dsNew.copy().groupBy().sum("yrpg_monthindex_h").sum("yrpg_amount_h_kp").sum("yrpg_amount_h_cx").sum("yrpg_amount_h_kp_x").sum("yrpg_amount_h_cx_x").sum("yrpg_amount_h_kp_yes").sum("yrpg_amount_h_cx_yes").
                                        sum("yrpg_amount_h_kp_befor").sum("yrpg_amount_h_cx_befor").sum("yrpg_amount_h_kp_nowbefor").sum("yrpg_amount_h_cx_nowbefor").sum("yrpg_amount_h_kp_x_nowBefor").sum("yrpg_amount_h_cx_x_nowBefor")
                                        .sum("yrpg_year_acc_h_kp").sum("yrpg_year_acc_h_cx").finish();
        //基层汇总 无折扣开票、有折扣开票、无折扣回款、有折扣回款
        DataSet dsBaseSum = dsNew.copy().groupBy().sum("yrpg_monthindex_b").sum("yrpg_amount_b_kp").sum("yrpg_amount_b_cx").sum("yrpg_amount_b_kp_x").sum("yrpg_amount_b_cx_x").sum("yrpg_amount_b_kp_yes").sum("yrpg_amount_b_cx_yes").
                                        sum("yrpg_amount_b_kp_befor").sum("yrpg_amount_b_cx_befor").sum("yrpg_amount_b_kp_nowbefor").sum("yrpg_amount_b_cx_nowbefor").sum("yrpg_amount_b_kp_x_nowBefor").sum("yrpg_amount_b_cx_x_nowBefor")
                                        .sum("yrpg_year_acc_b_kp").sum("yrpg_year_acc_b_cx").finish();
        //零售各项指标
        DataSet dsRetailSum = dsNewByRetail.copy().groupBy().sum("yrpg_monthindex_r").sum("yrpg_amount_r_kp").sum("yrpg_amount_r_cx").sum("yrpg_amount_r_kp_x").sum("yrpg_amount_r_cx_x").sum("yrpg_amount_r_kp_yes").sum("yrpg_amount_r_cx_yes").
                sum("yrpg_amount_r_kp_befor").sum("yrpg_amount_r_cx_befor").sum("yrpg_amount_r_kp_nowbefor").sum("yrpg_amount_r_cx_nowbefor").sum("yrpg_amount_r_kp_x_nowBefor").sum("yrpg_amount_r_cx_x_nowBefor")
                .sum("yrpg_year_acc_r_kp").sum("yrpg_year_acc_r_cx").finish();

        //获取数据集添加字段值与截至前一天对应的字段值相减
        String[] selectDsEndFiled = {"yrpg_rate_t_kp_befor","yrpg_rate_h_kp_befor","yrpg_rate_b_kp_befor","yrpg_rate_t_cx_befor","yrpg_rate_h_cx_befor","yrpg_rate_b_cx_befor"};
        // Last month's stored rates: one kp and one cx rate per group, and a separate pair for
        // retail and for office. The per-org rows subtract them from today's stored rates to fill
        // the yrpg_rate_*_add columns.
        String[] selectDsRetailEndFiled = {"yrpg_rate_r_kp_befor","yrpg_rate_r_cx_befor"};
        String[] selectDsOfficeEndFiled = {"yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor"};
        // dsEndNew keeps only these per-org columns and names plus the "befor" rates. The _yes,
        // _befor and _nowBefor amounts survive only in the sums, which are built from dsNew.
        String[] selectDsNewField = mergeArrays(selectDsField, selectNameField);
        String[] selectDsNewOfficeField = mergeArrays(selectDsOfficeField, selectOfficeNameField);
        // Same cut-over choice as for the amounts above, but here the stored rates are read.
        DataSet dsEnd=null;
        DataSet dsByRetailEnd=null;
        DataSet dsByOfficeEnd=null;
        if (calendar.getTime().compareTo(date) < 0) {
            String selectDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor," +
                    "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            //零售电商单独比率
            String selectDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            //办事处单独比率
            String selectDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";
            // Before the cut-over, the rates come from the older daily bill over brforeQfilter
            // with distinct(), one query each for hospital/base, retail and office.
            dsEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEnd, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEnd, new QFilter[]{brforeQfilter}, null).distinct();
            dsByOfficeEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsOfficeEnd, new QFilter[]{brforeQfilter}, null).distinct();
        }else {
            String selectKpDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor";
            //零售电商单独比率
            String selectKpDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor";
            //办事处单独比率
            String selectKpDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor";
            // From the cut-over on, kp rates come from last month's 16:00 to 17:00 hourly bill and
            // cx rates from the last-month day window. They are then full-joined per org, per
            // retail org or per office.
            DataSet dsKpEnd = getKpDataSet(selectKpDsEnd,lastMonth16Cal,lastMonth17Cal);
            DataSet dsKpByRetailEnd = getKpDataSet(selectKpDsRetailEnd,lastMonth16Cal,lastMonth17Cal);
            DataSet dsKpByOfficeEnd = getKpDataSet(selectKpDsOfficeEnd,lastMonth16Cal,lastMonth17Cal);
            String selectCxDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            //零售电商单独比率
            String selectCxDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            //办事处单独比率
            String selectCxDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";
            DataSet dsCxEnd = getCxDataSet(selectCxDsEnd,lastMonthStartCal,lastMonthEndCal);
            DataSet dsCxByRetailEnd = getCxDataSet(selectCxDsRetailEnd,lastMonthStartCal,lastMonthEndCal);
            DataSet dsCxByOfficeEnd = getCxDataSet(selectCxDsOfficeEnd,lastMonthStartCal,lastMonthEndCal);
            dsEnd = dsKpEnd.fullJoin(dsCxEnd).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org","yrpg_rate_t_kp_befor","yrpg_rate_h_kp_befor","yrpg_rate_b_kp_befor"}, new String[]{"yrpg_rate_t_cx_befor","yrpg_rate_h_cx_befor","yrpg_rate_b_cx_befor"}).finish();
            dsByRetailEnd = dsKpByRetailEnd.fullJoin(dsCxByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(new String[]{"yrpg_org_r","yrpg_rate_r_kp_befor"}, new String[]{"yrpg_rate_r_cx_befor"}).finish();
            dsByOfficeEnd = dsKpByOfficeEnd.fullJoin(dsCxByOfficeEnd).on("yrpg_office", "yrpg_office").select(new String[]{"yrpg_org_o","yrpg_office","yrpg_rate_o_kp_befor"}, new String[]{"yrpg_rate_o_cx_befor"}).finish();
        }
        //医院目标配置
        DataSet dsEndNew = dsNew.leftJoin(dsEnd).on("yrpg_org", "yrpg_org").select(selectDsNewField, selectDsEndFiled).finish();
        //零售目标配置
        DataSet dsRetailEndNew = dsByRetail.leftJoin(dsByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailField, selectDsRetailEndFiled).finish();
        // Office rows get their "befor" rates matched by office. dsRetailEndNew above starts from
        // dsByRetail, so it holds today's retail columns and these rates only.
        DataSet dsOfficeEndNew = dsNewByOffice.leftJoin(dsByOfficeEnd).on("yrpg_office", "yrpg_office").select(selectDsNewOfficeField, selectDsOfficeEndFiled).finish();
        // Fetches permission orgs for the current user id. With all-org permission, hasPermOrgs
        // stays empty, which the tab filters treat as no restriction.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        boolean hasallOrg = userHasPermOrgs.hasAllOrgPerm();
        if(!hasallOrg){
            this.hasPermOrgs=userHasPermOrgs.getHasPermOrgs();
        }

        //报表指标字段页面赋值
        //加载总数据至表格中各个组织赋值、各项指标赋值
        setSumTab(dsEndNew.copy(),dsSum.copy(),dsRetailSum.copy());

        //加载医院数据至表格中各个组织赋值、各项指标赋值
        setHospitalTab(dsEndNew.copy(),dsHospitalSum.copy());

        //加载基层医院数据至表格中各个组织赋值、各项指标赋值
        setBaseTab(dsEndNew.copy(),dsBaseSum.copy());

        //加载零售数据至表格中各个组织赋值、各项指标赋值
        setRetailTab(dsRetailEndNew.copy(),dsRetailSum.copy());

        //加载办事处数据至表格中各个组织赋值、各项指标赋值
        setOfficeTab(dsOfficeEndNew.copy());

    }

    /**
     * Fills yrpg_entry_hosandbase with one row per visible org from ds, then up to three coloured
     * total rows chosen by sumItemList. Per-org rows copy the stored rates and format them as
     * percents. Total rows recompute each rate from summed amounts, because rates of different
     * orgs cannot simply be added. dsSum is a single row of column sums over every org in dsNew,
     * including orgs the user cannot see, and dsRetailSum is the same for retail.
     */
    public void setSumTab(DataSet ds,DataSet dsSum,DataSet dsRetailSum){
        // Orgs with the largest total monthly index come first.
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_monthindex_t desc"});
        for (Row row : dsNew) {
            //仅显示有权限且在配置组织内的行
            if((this.hasPermOrgs.size() <= 0 || this.hasPermOrgs.contains(row.getLong("yrpg_org"))) && orgList.contains(row.getLong("yrpg_org"))) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                this.getModel().setValue("yrpg_org", row.getLong("yrpg_org"), index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"), index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"), index);

                // Stored rates are fractions. formatBigDecimal turns 0.1234 into "12.34%", and a
                // null rate into "0.00".
                this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_t_kp")), index);

                this.getModel().setValue("yrpg_compare_t_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_y_kp")), index);

                this.getModel().setValue("yrpg_compare_t_lm_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_kp")), index);

                this.getModel().setValue("yrpg_accrate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_accrate_t_kp")),index);

                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"), index);

                this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_rate_t_cx")),  index);

                this.getModel().setValue("yrpg_compare_t_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_y_cx")), index);

                this.getModel().setValue("yrpg_compare_t_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_cx")), index);

                this.getModel().setValue("yrpg_accrate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_accrate_t_cx")), index);

                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"), index);

                this.getModel().setValue("yrpg_compare_t_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_kp_x")), index);

                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"), index);

                this.getModel().setValue("yrpg_compare_t_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_cx_x")), index);

                this.getModel().setValue("yrpg_orgname", row.getString("yrpg_orgname"), index);
                // The change since last month's point is today's stored rate minus the stored
                // "befor" rate, e.g. 0.35 - 0.30 gives "5.00%". With no "befor" value the cell
                // reads "0.00%".
                if (row.getBigDecimal("yrpg_rate_t_kp_befor") != null && row.getBigDecimal("yrpg_rate_t_kp") != null) {
                    this.getModel().setValue("yrpg_rate_t_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_t_kp").subtract(row.getBigDecimal("yrpg_rate_t_kp_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_t_kp_add", "0.00%", index);
                }
                if (row.getBigDecimal("yrpg_rate_t_cx_befor") != null && row.getBigDecimal("yrpg_rate_t_cx") != null) {
                    this.getModel().setValue("yrpg_rate_t_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_t_cx").subtract(row.getBigDecimal("yrpg_rate_t_cx_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_t_cx_add", "0.00%", index);
                }
            }
        }
        //总计:零售数据作为集团合计的一个组成部分
        DataSet dsRetailSelect = dsRetailSum.copy().select("yrpg_monthindex_r as yrpg_monthindex_t,yrpg_amount_r_kp as yrpg_amount_t_kp,yrpg_amount_r_cx as yrpg_amount_t_cx,yrpg_amount_r_kp_x as yrpg_amount_t_kp_x,"
                                                            +"yrpg_amount_r_cx_x as yrpg_amount_t_cx_x,yrpg_amount_r_kp_yes as yrpg_amount_t_kp_yes,yrpg_amount_r_cx_yes as yrpg_amount_t_cx_yes,"
                                                            +"yrpg_amount_r_kp_befor as yrpg_amount_t_kp_befor,yrpg_amount_r_cx_befor as yrpg_amount_t_cx_befor,yrpg_amount_r_kp_nowbefor as yrpg_amount_t_kp_nowbefor,yrpg_amount_r_cx_nowbefor as yrpg_amount_t_cx_nowbefor,"
                                                            +"yrpg_amount_r_kp_x_nowbefor as yrpg_amount_t_kp_x_nowbefor,yrpg_amount_r_cx_x_nowbefor as yrpg_amount_t_cx_x_nowbefor,"
                                                            +"yrpg_year_acc_r_kp as yrpg_year_acc_t_kp,yrpg_year_acc_r_cx as yrpg_year_acc_t_cx");

        // The retail sums are renamed to the _t names in the same column order as dsSum, because
        // union stacks rows by position and needs matching columns. The result holds two rows:
        // hospital/base and retail.
        DataSet daUnion = dsSum.copy().union(dsRetailSelect);

        // groupBy() with no key collapses the two rows into one row of sums, e.g. a monthly index
        // of 800 plus 200 gives 1000 for the group total.
        DataSet dsSumUnion = daUnion.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx").sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").
                sum("yrpg_amount_t_kp_befor").sum("yrpg_amount_t_cx_befor").sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor").sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor")
                .sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx").finish();

        //填充标题外的带各项指标的TAB行化颜色
        List<Integer> colorRow = new ArrayList<>();
        // Indexes of total rows are collected here so all of them can be coloured once every row
        // exists. Code "1" adds the hospital-and-base total from dsSum.
        if(sumItemList.contains("1")) {
            for (Row row : dsSum) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname", "医院基层合计", index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"), index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"), index);
                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"), index);
                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"), index);
                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"), index);
                // Every rate below divides by the summed monthly index, so a zero index skips them
                // all and the row shows only its name and amounts. Divisions use scale 4 with
                // rounding mode 4, which is half-up.
                if (row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO) != 0) {
                    // Completion rate = amount / index, e.g. 250 / 1000 = 0.2500, shown as
                    // "25.00%". The cx rate below uses the cx amount over the same index.
                    this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);

                    if (row.getBigDecimal("yrpg_amount_t_kp_yes") != null) {
                        // The daily gain as a share of the month's index is (today - yesterday) /
                        // index, e.g. (250 - 200) / 1000 = 0.0500, shown as "5.00%". If
                        // yesterday's sum is null, the cell is "0.00%".
                        this.getModel().setValue("yrpg_compare_t_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_t_kp_befor") != null) {
                        // The gain since last month's point, in the same form: (250 - 150) / 1000
                        // = 0.1000, shown as "10.00%".
                        this.getModel().setValue("yrpg_rate_t_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_cx_add", "0.00%", index);
                    }

                    // The month-on-month change is amount / last month's cumulative - 1, e.g. 250
                    // / 200 - 1 = 0.25, shown as "25.00%". A zero or null base gives "0.00%", so
                    // no division by zero occurs.
                    if (row.getBigDecimal("yrpg_amount_t_kp_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx", "0.00%", index);
                    }

                    // The same ratio for the _x amounts, each measured against its own _x_nowBefor
                    // base.
                    if (row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx_x", "0.00%", index);
                    }

                    // Year-to-date rate = year accumulation / (monthly index × Month), e.g. 2400 /
                    // (1000 × 3) = 0.8000, shown as "80.00%".
                    if (row.getBigDecimal("yrpg_year_acc_t_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_t_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_t_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)), 4, 4)), index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_cx", "0.00%", index);
                    }

                }

            }
        }
        // Code "5" adds a retail total to this tab, writing the _r sums from dsRetailSum into the
        // _t columns.
        if(sumItemList.contains("5")) {
            for (Row row : dsRetailSum) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname", "零售合计", index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_r"), index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_r_kp"), index);
                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_r_cx"), index);
                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"), index);
                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"), index);

                // Same formulas as the hospital-and-base total, but over the retail index, e.g.
                // retail kp 60 over index 200 gives "30.00%".
                if (row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);

                    if (row.getBigDecimal("yrpg_amount_r_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_r_kp_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_cx_add", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else{
                            this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else{
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_r_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_t_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_r_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)), index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_cx", "0.00%", index);
                    }
                }
            }
        }
        // Code "2" adds the group total, the hospital/base sums plus the retail sums taken from
        // dsSumUnion.
        if(sumItemList.contains("2")) {
            for (Row row : dsSumUnion) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname", "集团合计", index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"), index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"), index);
                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"), index);
                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"), index);
                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"), index);

                if (row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);

                    if (row.getBigDecimal("yrpg_amount_t_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_t_kp_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_cx_add", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_t_kp_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx_x", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_year_acc_t_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_t_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_t_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_t_cx", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)), 4, 4)), index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_cx", "0.00%", index);
                    }
                }
            }
        }
        // All collected total rows get one background colour. Nothing is set when no total row was
        // added.
        EntryGrid entryGrid = this.getView().getControl("yrpg_entry_hosandbase");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }


    /**
     * Fills yrpg_entry_hos with the hospital (_h) columns of the joined per-org rows, applying the
     * same visibility rule as setSumTab. Code "3" then adds a coloured hospital total from
     * dsHospital, the one-row sum of the _h columns over all orgs, using the same formulas as the
     * sum tab.
     */
    public void setHospitalTab(DataSet ds,DataSet dsHospital){

        // Sorts by yrpg_monthindex_t, the same key setSumTab and setBaseTab use, so the three tabs
        // list orgs in one order.
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_monthindex_t desc"});
        for (Row row : dsNew) {
            //仅显示有权限且在配置组织内的行
            if((this.hasPermOrgs.size() <= 0 || this.hasPermOrgs.contains(row.getLong("yrpg_org"))) && orgList.contains(row.getLong("yrpg_org"))) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hos");
                this.getModel().setValue("yrpg_org_h", row.getLong("yrpg_org"), index);
                this.getModel().setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"), index);
                this.getModel().setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"), index);

                this.getModel().setValue("yrpg_rate_h_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_h_kp")), index);

                this.getModel().setValue("yrpg_compare_h_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_y_kp")), index);

                this.getModel().setValue("yrpg_compare_h_lm_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_kp")), index);

                this.getModel().setValue("yrpg_accrate_h_kp", formatBigDecimal(row.getBigDecimal("yrpg_accrate_h_kp")),index);

                this.getModel().setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"), index);

                this.getModel().setValue("yrpg_rate_h_cx", formatBigDecimal(row.getBigDecimal("yrpg_rate_h_cx")),  index);

                this.getModel().setValue("yrpg_compare_h_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_y_cx")), index);

                this.getModel().setValue("yrpg_compare_h_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_cx")), index);

                this.getModel().setValue("yrpg_accrate_h_cx", formatBigDecimal(row.getBigDecimal("yrpg_accrate_h_cx")), index);

                this.getModel().setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"), index);

                this.getModel().setValue("yrpg_compare_h_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_kp_x")), index);

                this.getModel().setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"), index);

                this.getModel().setValue("yrpg_compare_h_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_cx_x")), index);

                this.getModel().setValue("yrpg_orgname_h", row.getString("yrpg_orgname"), index);
                // The hospital rate change is the stored kp rate minus last month's stored kp
                // rate. A missing "befor" value gives "0.00%".
                if (row.getBigDecimal("yrpg_rate_h_kp_befor") != null) {
                    this.getModel().setValue("yrpg_rate_h_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_h_kp").subtract(row.getBigDecimal("yrpg_rate_h_kp_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_h_kp_add", "0.00%", index);
                }
                if (row.getBigDecimal("yrpg_rate_h_cx_befor") != null && row.getBigDecimal("yrpg_rate_h_cx") != null) {
                    this.getModel().setValue("yrpg_rate_h_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_h_cx").subtract(row.getBigDecimal("yrpg_rate_h_cx_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_h_cx_add", "0.00%", index);
                }
            }
        }

        //填充标题外的带各项指标的TAB行化颜色
        List<Integer> colorRow = new ArrayList<>();
        // Code "3" adds the hospital total. Its index is recorded so the row is coloured at the
        // end.
        if(sumItemList.contains("3")) {
            for (Row row : dsHospital) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hos");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname_h", "医院合计", index);
                this.getModel().setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"), index);
                this.getModel().setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"), index);
                this.getModel().setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"), index);
                this.getModel().setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"), index);
                this.getModel().setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"), index);

                // A zero hospital index skips every rate, leaving only the label and the four
                // amounts.
                if (row.getBigDecimal("yrpg_monthindex_h").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_h_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    this.getModel().setValue("yrpg_rate_h_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    // The daily gain over the hospital index, e.g. (90 - 70) / 400 = 0.0500, shown
                    // as "5.00%".
                    if (row.getBigDecimal("yrpg_amount_h_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_h_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_h_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_h_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_h_y_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_kp_befor") != null) {
                        this.getModel().setValue("yrpg_rate_h_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_h_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_h_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_h_cx_add", "0.00%", index);
                    }

                    // Hospital month-on-month, e.g. 90 / 75 - 1 = 0.2000, shown as "20.00%". A
                    // zero or null base writes "0.00%".
                    if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_h_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_h_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_amount_h_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_h_lm_kp","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_h_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_h_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_amount_h_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_h_lm_cx","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_h_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp_x").divide(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_h_lm_kp_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_h_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx_x").divide(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_h_lm_cx_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_cx_x", "0.00%", index);
                    }

                    // The hospital year-to-date rate divides the year accumulation by the hospital
                    // index times Month.
                    if (row.getBigDecimal("yrpg_year_acc_h_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_h_kp", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_h_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_h_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_h_cx", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, 4)), index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_h_cx", "0.00%", index);
                    }
                }

            }
        }
        // Colours the hospital total row, if one was added.
        EntryGrid entryGrid = this.getView().getControl("yrpg_entry_hos");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }

    }

    /**
     * Fills yrpg_entry_base with the base (_b) columns under the same visibility rule. Code "4"
     * then adds a coloured base total from dsBase using the shared formulas. The rows also keep
     * the raw kp "befor" rate.
     */
    public void setBaseTab(DataSet ds,DataSet dsBase){
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_monthindex_t desc"});
        for (Row row : dsNew) {
            //仅显示有权限且在配置组织内的行
            if((this.hasPermOrgs.size() <= 0 || this.hasPermOrgs.contains(row.getLong("yrpg_org"))) && orgList.contains(row.getLong("yrpg_org"))) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_base");
                this.getModel().setValue("yrpg_org_b", row.getLong("yrpg_org"), index);
                this.getModel().setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"), index);
                this.getModel().setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"), index);

                this.getModel().setValue("yrpg_rate_b_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_b_kp")), index);

                this.getModel().setValue("yrpg_compare_b_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_y_kp")), index);

                this.getModel().setValue("yrpg_compare_b_lm_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_kp")), index);

                this.getModel().setValue("yrpg_accrate_b_kp", formatBigDecimal(row.getBigDecimal("yrpg_accrate_b_kp")), index);

                this.getModel().setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"), index);

                this.getModel().setValue("yrpg_rate_b_cx", formatBigDecimal(row.getBigDecimal("yrpg_rate_b_cx")),  index);

                this.getModel().setValue("yrpg_compare_b_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_y_cx")), index);

                this.getModel().setValue("yrpg_compare_b_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_cx")), index);

                this.getModel().setValue("yrpg_accrate_b_cx", formatBigDecimal(row.getBigDecimal("yrpg_accrate_b_cx")), index);

                this.getModel().setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"), index);

                this.getModel().setValue("yrpg_compare_b_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_kp_x")), index);

                this.getModel().setValue("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"), index);

                this.getModel().setValue("yrpg_compare_b_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_cx_x")), index);

                this.getModel().setValue("yrpg_orgname_b", row.getString("yrpg_orgname"), index);
                // Stores the raw "befor" kp rate, which is null when last month has no value, next
                // to the difference computed below.
                this.getModel().setValue("yrpg_rate_b_kp_befor", row.getBigDecimal("yrpg_rate_b_kp_befor"),index);
                if (row.getBigDecimal("yrpg_rate_b_kp_befor") != null) {
                    this.getModel().setValue("yrpg_rate_b_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_b_kp").subtract(row.getBigDecimal("yrpg_rate_b_kp_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_b_kp_add", "0.00%", index);
                }
                if (row.getBigDecimal("yrpg_rate_b_cx_befor") != null && row.getBigDecimal("yrpg_rate_b_cx") != null) {
                    this.getModel().setValue("yrpg_rate_b_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_b_cx").subtract(row.getBigDecimal("yrpg_rate_b_cx_befor"))), index);
                }else {
                    this.getModel().setValue("yrpg_rate_b_cx_add", "0.00%", index);
                }
            }
        }

        //填充标题外的带各项指标的TAB行化颜色
        List<Integer> colorRow = new ArrayList<>();
        // Code "4" adds the base total from the one-row dsBase sums.
        if(sumItemList.contains("4")) {
            for (Row row : dsBase) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_base");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname_b", "基层合计", index);
                this.getModel().setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"), index);
                this.getModel().setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"), index);
                this.getModel().setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"), index);
                this.getModel().setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"), index);
                this.getModel().setValue("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"), index);

                // A zero base index skips every rate in the total row.
                if (row.getBigDecimal("yrpg_monthindex_b").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_b_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    this.getModel().setValue("yrpg_rate_b_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    if (row.getBigDecimal("yrpg_amount_b_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_b_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_b_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_b_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_b_y_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_kp_befor") != null) {
                        this.getModel().setValue("yrpg_rate_b_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_b_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_b_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_b_cx_add", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor") != null) {
                        if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                            // Base month-on-month: kp amount / last month's cumulative - 1, with
                            // "0.00%" for a zero base.
                            this.getModel().setValue("yrpg_compare_b_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_amount_b_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_b_lm_kp", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor") != null) {
                        if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                            this.getModel().setValue("yrpg_compare_b_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_amount_b_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_b_lm_cx", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor") != null) {
                        if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                            this.getModel().setValue("yrpg_compare_b_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp_x").divide(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_b_lm_kp_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor") != null) {
                        if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                            this.getModel().setValue("yrpg_compare_b_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx_x").divide(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_b_lm_cx_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_cx_x", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_year_acc_b_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_b_kp", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_b_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_b_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_b_cx", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_b_cx", "0.00%", index);
                    }
                }
            }
        }
        // Colours the base total row, if one was added.
        EntryGrid entryGrid = this.getView().getControl("yrpg_entry_base");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }

    /**
     * Fills yrpg_entry_retail from the retail rows, sorted by the retail monthly index. Rows pass
     * the same permission and orgList checks, and one named org is excluded. Code "6" then adds a
     * coloured retail total from dsRetail.
     */
    public void setRetailTab(DataSet ds,DataSet dsRetail){
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_monthindex_r desc"});
        for (Row row : dsNew) {
            //剔除零售数据中零售自营电商组织的数据
            if((this.hasPermOrgs.size() <= 0 || this.hasPermOrgs.contains(row.getLong("yrpg_org_r"))) && orgList.contains(row.getLong("yrpg_org_r")) && !row.getString("yrpg_orgname_r").equals("零售自营电商")) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_retail");
                this.getModel().setValue("yrpg_org_r", row.getLong("yrpg_org_r"), index);
                this.getModel().setValue("yrpg_orgname_r", row.getString("yrpg_orgname_r"), index);
                this.getModel().setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"), index);

                this.getModel().setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"), index);

                this.getModel().setValue("yrpg_rate_r_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_r_kp")), index);

                this.getModel().setValue("yrpg_compare_r_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_y_kp")), index);

                this.getModel().setValue("yrpg_compare_r_lm_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_kp")), index);

                this.getModel().setValue("yrpg_accrate_r_kp", formatBigDecimal(row.getBigDecimal("yrpg_accrate_r_kp")), index);

                this.getModel().setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"), index);

                this.getModel().setValue("yrpg_rate_r_cx", formatBigDecimal(row.getBigDecimal("yrpg_rate_r_cx")),  index);

                this.getModel().setValue("yrpg_compare_r_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_y_cx")), index);

                this.getModel().setValue("yrpg_compare_r_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_cx")), index);

                this.getModel().setValue("yrpg_accrate_r_cx", formatBigDecimal(row.getBigDecimal("yrpg_accrate_r_cx")), index);

                this.getModel().setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"), index);

                this.getModel().setValue("yrpg_compare_r_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_kp_x")), index);

                this.getModel().setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"), index);

                this.getModel().setValue("yrpg_compare_r_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_cx_x")), index);

                this.getModel().setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"), index);

                // Keeps the raw "befor" kp rate on the row, then shows the difference from today's
                // stored rate.
                this.getModel().setValue("yrpg_rate_r_kp_befor", row.getBigDecimal("yrpg_rate_r_kp_befor"),index);
                if (row.getBigDecimal("yrpg_rate_r_kp_befor") != null) {
                    this.getModel().setValue("yrpg_rate_r_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_r_kp").subtract(row.getBigDecimal("yrpg_rate_r_kp_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_r_kp_add", "0.00%", index);
                }
                if (row.getBigDecimal("yrpg_rate_r_cx_befor") != null && row.getBigDecimal("yrpg_rate_r_cx") != null) {
                    this.getModel().setValue("yrpg_rate_r_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_r_cx").subtract(row.getBigDecimal("yrpg_rate_r_cx_befor"))), index);
                }else {
                    this.getModel().setValue("yrpg_rate_r_cx_add", "0.00%", index);
                }
            }
        }

        List<Integer> colorRow = new ArrayList<>();
        // Code "6" adds the retail total to the retail tab. This is separate from code "5", which
        // places the same sums on the sum tab.
        if(sumItemList.contains("6")) {
            for (Row row : dsRetail) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_retail");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname_r", "零售合计", index);
                this.getModel().setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"), index);
                this.getModel().setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"), index);
                this.getModel().setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"), index);
                this.getModel().setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"), index);
                this.getModel().setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"), index);

                // A zero retail index skips every rate in the retail total row.
                if (row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_r_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    this.getModel().setValue("yrpg_rate_r_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    if (row.getBigDecimal("yrpg_amount_r_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_r_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_r_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_r_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_r_y_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_kp_befor") != null) {
                        this.getModel().setValue("yrpg_rate_r_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_r_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_r_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_r_cx_add", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_r_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_r_lm_kp","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_r_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_r_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_r_lm_cx","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_r_lm_cx", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_r_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_r_lm_kp_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_r_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null) {
                        if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                            this.getModel().setValue("yrpg_compare_r_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        }else {
                            this.getModel().setValue("yrpg_compare_r_lm_cx_x","0.00%",index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_r_lm_cx_x", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_year_acc_r_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_r_kp", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_r_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_r_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_r_cx", formatBigDecimal(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)), index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_r_cx", "0.00%", index);
                    }
                }
            }
        }
        // Colours the retail total row, if one was added.
        EntryGrid entryGrid = this.getView().getControl("yrpg_entry_retail");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }

    /**
     * Fills yrpg_entry_office. Rows are first reordered by the current year's monthly index for
     * the office's org, then by office number. Each row is kept only when its office is in
     * officeList and its org passes the permission check.
     */
    public void setOfficeTab(DataSet ds){
        // The office settings give each office org a yrpg_number, used only as the second sort
        // key. This read has no enable filter.
        DataSet officeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg office,yrpg_number"
                , null, null);
        // The year comes from a fresh Calendar, i.e. the current year, not the possibly shifted
        // report hour.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Reads yrpg_totalsale rows with each entry's hoscode and monindex. The rows are narrowed
        // to one year below.
        DataSet thisIndexDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_totalsale","yrpg_year,entryentity.yrpg_hoscode yrpg_hoscode," +
                "entryentity.yrpg_monindex yrpg_monindex",null,null);
        // Formats yrpg_year as a four-digit year and keeps only rows equal to the current year's
        // number.
        thisIndexDs = thisIndexDs.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'");
        // The first left join adds yrpg_number by office. The second adds yrpg_monindex by
        // matching the row's org against yrpg_hoscode. Rows sort by largest monindex first, then
        // smallest number. The last select drops both helper columns. An org matching several
        // yrpg_totalsale rows yields one office row per match.
        ds = ds.leftJoin(officeDs).on("yrpg_office", "office")
                .select(new String[]{"yrpg_org_o","yrpg_office","yrpg_officename",
                        "yrpg_monthindex_o","yrpg_amount_o_kp","yrpg_rate_o_kp",
                        "yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp","yrpg_accrate_o_kp","yrpg_amount_o_cx","yrpg_rate_o_cx",
                        "yrpg_compare_o_y_cx","yrpg_compare_o_lm_cx","yrpg_accrate_o_cx",
                        "yrpg_amount_o_kp_x","yrpg_compare_o_lm_kp_x","yrpg_amount_o_cx_x",
                        "yrpg_compare_o_lm_cx_x","yrpg_orgname","yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor"},
                        new String[]{"yrpg_number"}).finish().leftJoin(thisIndexDs).on("yrpg_org_o","yrpg_hoscode").select(
                        new String[]{"yrpg_org_o","yrpg_office","yrpg_officename",
                        "yrpg_monthindex_o","yrpg_amount_o_kp","yrpg_rate_o_kp",
                                "yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp","yrpg_accrate_o_kp","yrpg_amount_o_cx","yrpg_rate_o_cx",
                                "yrpg_compare_o_y_cx","yrpg_compare_o_lm_cx","yrpg_accrate_o_cx",
                                "yrpg_amount_o_kp_x","yrpg_compare_o_lm_kp_x","yrpg_amount_o_cx_x",
                                "yrpg_compare_o_lm_cx_x","yrpg_orgname","yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor","yrpg_number"},
                        new String[]{"yrpg_monindex"}).finish().orderBy(new String[]{"yrpg_monindex desc","yrpg_number asc"}).select(
                        new String[]{"yrpg_org_o","yrpg_office","yrpg_officename",
                        "yrpg_monthindex_o","yrpg_amount_o_kp","yrpg_rate_o_kp",
                                "yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp","yrpg_accrate_o_kp","yrpg_amount_o_cx","yrpg_rate_o_cx",
                                "yrpg_compare_o_y_cx","yrpg_compare_o_lm_cx","yrpg_accrate_o_cx",
                                "yrpg_amount_o_kp_x","yrpg_compare_o_lm_kp_x","yrpg_amount_o_cx_x",
                                "yrpg_compare_o_lm_cx_x","yrpg_orgname","yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor"});

        // The permission check uses the row's org, but visibility uses the office: the office must
        // be in officeList, and orgList is not consulted.
        for (Row row : ds) {
            //仅显示有权限且在配置办事处内的行
            if((this.hasPermOrgs.size() <= 0 || this.hasPermOrgs.contains(row.getLong("yrpg_org_o"))) && officeList.contains(row.getLong("yrpg_office"))) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_office");
                this.getModel().setValue("yrpg_org_o", row.getLong("yrpg_org_o"), index);
                this.getModel().setValue("yrpg_office", row.getLong("yrpg_office"), index);
                this.getModel().setValue("yrpg_officename", row.getString("yrpg_officename"), index);
                this.getModel().setValue("yrpg_monthindex_o", row.getBigDecimal("yrpg_monthindex_o"), index);
                this.getModel().setValue("yrpg_amount_o_kp", row.getBigDecimal("yrpg_amount_o_kp"), index);

                this.getModel().setValue("yrpg_rate_o_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_o_kp")), index);

                this.getModel().setValue("yrpg_compare_o_y_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_y_kp")), index);

                this.getModel().setValue("yrpg_compare_o_lm_kp", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_kp")), index);

                this.getModel().setValue("yrpg_accrate_o_kp", formatBigDecimal(row.getBigDecimal("yrpg_accrate_o_kp")), index);

                this.getModel().setValue("yrpg_amount_o_cx", row.getBigDecimal("yrpg_amount_o_cx"), index);

                this.getModel().setValue("yrpg_rate_o_cx", formatBigDecimal(row.getBigDecimal("yrpg_rate_o_cx")),  index);

                this.getModel().setValue("yrpg_compare_o_y_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_y_cx")), index);

                this.getModel().setValue("yrpg_compare_o_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_cx")), index);

                this.getModel().setValue("yrpg_accrate_o_cx", formatBigDecimal(row.getBigDecimal("yrpg_accrate_o_cx")), index);

                this.getModel().setValue("yrpg_amount_o_kp_x", row.getBigDecimal("yrpg_amount_o_kp_x"), index);

                this.getModel().setValue("yrpg_compare_o_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_kp_x")), index);

                this.getModel().setValue("yrpg_amount_o_cx_x", row.getBigDecimal("yrpg_amount_o_cx_x"), index);

                this.getModel().setValue("yrpg_compare_o_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_cx_x")), index);

                this.getModel().setValue("yrpg_orgname_o", row.getString("yrpg_orgname"), index);
                // Keeps the raw "befor" kp rate, then shows today's stored rate minus it, or
                // "0.00%" when it is missing.
                this.getModel().setValue("yrpg_rate_o_kp_befor", row.getBigDecimal("yrpg_rate_o_kp_befor"),index);
                if (row.getBigDecimal("yrpg_rate_o_kp_befor") != null) {
                    this.getModel().setValue("yrpg_rate_o_kp_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_o_kp").subtract(row.getBigDecimal("yrpg_rate_o_kp_befor"))), index);
                } else {
                    this.getModel().setValue("yrpg_rate_o_kp_add", "0.00%", index);
                }
                if (row.getBigDecimal("yrpg_rate_o_cx_befor") != null && row.getBigDecimal("yrpg_rate_o_cx") != null) {
                    this.getModel().setValue("yrpg_rate_o_cx_add", formatBigDecimal(row.getBigDecimal("yrpg_rate_o_cx").subtract(row.getBigDecimal("yrpg_rate_o_cx_befor"))), index);
                }else {
                    this.getModel().setValue("yrpg_rate_o_cx_add", "0.00%", index);
                }
            }
        }
    }


    /**
     * Looks up the YXQJ period before the given one. Periods 2 to 12 map to number - 1 in the same
     * year. Period 1 maps to period 12 of the previous year, e.g. period 1 of year Y gives period
     * 12 of Y - 1. A null period or a number outside 1 to 12 returns null without a query.
     */
    public static DynamicObject getBeforePeriod(DynamicObject period) {
        if (period != null) {
            int periodNumber = period.getInt("periodnumber");
            int periodYear = period.getInt("periodyear");
            int beforePeriodNumber = 0;
            if (periodNumber > 1 && periodNumber <= 12) {
                beforePeriodNumber = periodNumber - 1;
                QFilter numberFilter = new QFilter("periodnumber", "=", beforePeriodNumber );
                QFilter yearFilter = new QFilter("periodyear", "=", periodYear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,enddate", new QFilter[]{numberFilter, yearFilter,type});
                return beforePeriod;
            } else if (periodNumber == 1) {
                beforePeriodNumber = 12;
                periodYear -= 1;
                QFilter numberFilter = new QFilter("periodnumber", "=", beforePeriodNumber);
                QFilter yearFilter = new QFilter("periodyear", "=", periodYear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,enddate", new QFilter[]{numberFilter, yearFilter,type});
                return beforePeriod;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * Concatenates two arrays, the first's elements followed by the second's, e.g. {"a","b"} and
     * {"c"} give {"a","b","c"}. Both arguments must be non-null. It builds the left-hand column
     * lists for the chained joins.
     */
    public String[] mergeArrays(String[] first, String[] second) {
        int newSize = first.length + second.length;
        String[] merged = new String[newSize];

        // 复制第一个数组
        System.arraycopy(first, 0, merged, 0, first.length);
        // 复制第二个数组
        System.arraycopy(second, 0, merged, first.length, second.length);

        return merged;
    }
    /**
     * Turns a fraction into a two-decimal percent string using rounding mode 4 (half-up): 0.12345
     * becomes 12.345, then "12.35%". A null value gives "0.00" with no percent sign.
     */
    private String formatBigDecimal(BigDecimal obj) {
        return obj == null ? "0.00" : obj.multiply(BigDecimal.valueOf(100)).setScale(2, 4) + "%";
    }

    /**
     * Finds one kp bill dated in [start, end) and returns that bill's rows for selectField. If
     * none exists, it moves start and end back one hour in place and tries again, recursing until
     * a bill is found. If no bill exists before the window either, it returns the empty result of
     * the window. The caller's Calendar objects end at the hour that was used, and kpday
     * records that hour's day.
     */
    private DataSet getKpDataSet(String selectField,Calendar start,Calendar end){
        QFilter dayLargeFilter = new QFilter("yrpg_date",">=",start.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date","<",end.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);
        QFilter billNoFilter = null;
        DataSet ds = null;
        // queryOne picks a single bill in the window. Restricting the data query to its billno
        // keeps rows from that one bill even if several bills fall in the same hour.
        DynamicObject dsBill = QueryServiceHelper.queryOne("yrpg_exp_sale_kpdailybill", "billno",
                new QFilter[]{dateFilter});
        // A found bill always yields a DataSet, even one with no rows for selectField, so no
        // further step back happens.
        if(dsBill!=null) {
            String billNo = dsBill.getString("billno");
            billNoFilter = new QFilter("billno", "=", billNo);
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_sale_kpdailybill",selectField,new QFilter[]{dateFilter,billNoFilter},null);
        } else if (QueryServiceHelper.queryOne("yrpg_exp_sale_kpdailybill", "billno",
                new QFilter[]{new QFilter("yrpg_date","<",start.getTime())}) == null) {
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_sale_kpdailybill",selectField,new QFilter[]{dateFilter},null);
        }

        //无开票数据时往前推一小时再查
        if (ds == null) {
            // Example: a window of [10:00, 11:00) with no bill becomes [09:00, 10:00). A window
            // starting at 00:00 moves into the previous day.
            start.add(Calendar.HOUR_OF_DAY,-1);
            end.add(Calendar.HOUR_OF_DAY,-1);
            // kpTime is shared by all calls. Once it reaches 24, every further step shows a
            // message while the search carries on.
            kpTime++;
            if(kpTime>=24){
                this.getView().showMessage("无法查询到24小时内的开票数据请检查");
            }
            ds=getKpDataSet(selectField,start,end);
            // Runs after the recursive call returns, by which time start has been moved by every
            // deeper step, so kpday is the day of the hour finally used.
            kpday=start.get(Calendar.DAY_OF_MONTH);
        }
        return ds;
    }
    /**
     * Reads cx rows in [start, end) from yrpg_exp_saledailybill_v2. If the window is empty, it
     * moves both calendars back one day in place, clears isNowDate and queries once more. It
     * returns that second result even if it is also empty.
     */
    private DataSet getCxDataSet(String selectField,Calendar start,Calendar end){
        QFilter dayLargeFilter = new QFilter("yrpg_date",">=",start.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date","<",end.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_saledailybill_v2",selectField,new QFilter[]{dateFilter},null);
        //无回款数据时改查前一天
        if (!ds.hasNext()) {
            // isNowDate is never set back to true, so a step back in any cx call, including the
            // yesterday and last-month ones, counts for the rest of the load.
            isNowDate=false;
            start.add(Calendar.DAY_OF_MONTH,-1);
            end.add(Calendar.DAY_OF_MONTH,-1);
            QFilter dayLargeFilter1 = new QFilter("yrpg_date",">=",start.getTime());
            QFilter dayLessFilter1 = new QFilter("yrpg_date","<",end.getTime());
            QFilter dateFilter1 = dayLargeFilter1.and(dayLessFilter1);
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_exp_saledailybill_v2",selectField,new QFilter[]{dateFilter1},null);
        }

        return ds;
    }
}
