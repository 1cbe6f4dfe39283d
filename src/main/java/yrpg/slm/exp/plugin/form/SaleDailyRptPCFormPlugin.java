/*
 * Builds a read-only sales daily report when the form's data is created. It reads the current
 * user's report permission entries, finds the kp bill of the current hour and the cx daily bill of
 * today, and fills five entry grids with one row per visible org or office plus optional total
 * rows. afterCreateNewData collects every dataset and joins kp with cx, with yesterday's figures,
 * with last month's reference figures and with org names; it then hands copies to one writer
 * method per grid. The writers depend on state that afterCreateNewData fills first: the permission
 * lists, Month and hasPermOrgs. getKpDataSet and getCxDataSet step back in time when a window is
 * empty, and they move the Calendar objects they receive, so later windows built from those
 * calendars start from the moved position.
 */
package yrpg.slm.exp.plugin.form;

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
 * The instance fields below carry state from afterCreateNewData into the grid writers. They start
 * empty or zero for each plugin instance and are only appended to or overwritten there, so every
 * set*Tab call must come after the permission entries and the period have been read.
 */
public class SaleDailyRptPCFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Holds the orgs the platform permission service grants to the user. It stays empty when the
     * user holds all-org permission, and the grid loops apply this check only while the list is
     * non-empty.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    /**
     * Holds the period number of the current YXQJ bd_period. The total rows multiply a monthly
     * index by it to get a year-to-date target, so period 6 with an index of 2000 gives a target
     * of 12000.
     */
    private int Month= 0;
    /**
     * Holds the month (1-12) of the first kp row's yrpg_date. It stays 0 when the hour search
     * finds no kp rows, and that sends the last-month window logic into its other-month branch.
     */
    private  int kpMonth=0;
    /**
     * Holds the day of month of the first kp row. It is compared with today's day to tell whether
     * the kp bill is today's or whether getKpDataSet stepped back past midnight to an earlier day.
     */
    private  int kpday=0;
    /**
     * Holds the current hour (0-23) read when the form is created. It anchors the one-hour kp
     * window from nowCal to nextHourCal.
     */
    private  int hour=0;
    /**
     * Starts true and is cleared by getCxDataSet whenever any cx query falls back one day. The
     * last-month cx window then moves one day earlier, so it lines up with the day the cx data
     * actually came from.
     */
    private boolean isNowDate = true;
    /**
     * Retry counter shared by the recursive getKpDataSet calls. A found bill resets it to 0, each
     * empty hour raises it by one, and the search stops when it reaches 24.
     */
    private int kpTime=0;

    /**
     * Holds the master ids of the orgs in the user's report permission entries. An org row reaches
     * the hosandbase, hos, base or retail grid only if its id is in this list.
     */
    List<Long> orgList =new ArrayList<>();
    /**
     * Holds the master ids of the offices in the permission entries. The office grid keeps only
     * rows whose yrpg_office is in this list.
     */
    List<Long> officeList =new ArrayList<>();
    /**
     * Holds the codes "1" to "5" taken from yrpg_saleteam. Each missing code hides one tab and its
     * export control, but the grids are still filled.
     */
    List<String> saleTeamList =new ArrayList<>();
    /**
     * Holds the codes taken from yrpg_sumitem, which decide which total rows are appended. Codes
     * "1", "5" and "2" add rows to yrpg_entry_hosandbase, "3" adds a row to yrpg_entry_hos, "4" to
     * yrpg_entry_base and "6" to yrpg_entry_retail.
     */
    List<String> sumItemList =new ArrayList<>();
    @Override
    public void beforeBindData(EventObject e) {
    }
    @Override
    public void afterBindData(EventObject e) {
    }

    /**
     * Runs once when the form's data is created and does all the work: the permission lookup, tab
     * hiding, time windows, about two dozen dataset queries and joins, and finally the calls that
     * write the five grids. It returns early after an error notification when the user has no
     * permission bill, leaving every grid empty and every tab visible.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取角色权限
        long userId = RequestContext.get().getCurrUserId();
        // The filter reaches into the entry rows, so any permission bill with at least one entry
        // for the current user's master id matches. loadSingle returns one such bill, and entries
        // for the same user on other bills are not read.
        QFilter userQfilter = new QFilter("entryentity.yrpg_user.masterid", "=", userId);
        // Loads the bill with all of its entries, including those of other users. That is why the
        // entries are filtered by user again below.
        DynamicObject saleDailyPer = BusinessDataServiceHelper.loadSingle(
                "yrpg_exp_saledailyperm",
                "entryentity,yrpg_user,yrpg_org,yrpg_office,yrpg_saleteam,yrpg_sumitem",
                new QFilter[]{userQfilter});
        // With no permission bill, the code shows the error and stops before any query runs. No
        // list is filled and no grid row is created.
        if(saleDailyPer == null){
            this.getView().showErrorNotification("无销售日报查看权限，请检查权限配置");
            return;
        }
        // Keeps only this user's entries. When one user has several entries, their orgs, offices
        // and codes are unioned into the lists, and duplicates are kept.
        Object[] entry = saleDailyPer.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(t -> ((DynamicObject) t.get("yrpg_user")).get("masterid").equals(userId))
                .toArray();
        // 遍历当前用户的权限分录
        for (Object ent : entry) {
            // yrpg_org and yrpg_office are multi-valued references. In each of their rows, the
            // property at index 1 is cast to the referenced record below.
            DynamicObjectCollection orgCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_org");
            DynamicObjectCollection officeCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_office");
            // Team and total-item codes are stored as one comma-separated string. "1,3" yields the
            // codes "1" and "3", which the visibility checks and the set*Tab methods compare as
            // strings.
            String[] saleTeamCol = ((DynamicObject) ent).get("yrpg_saleteam").toString().trim().split(",");
            String[] sumItemCol = ((DynamicObject) ent).get("yrpg_sumitem").toString().trim().split(",");
            for (DynamicObject col : orgCol){
                // The referenced record's masterid is what gets stored. The grid loops later look
                // up org ids from the datasets in these lists.
                long orgId = ((DynamicObject)col.get(1)).getLong("masterid");
                orgList.add(orgId);
            }
            for (DynamicObject col : officeCol){
                long officeId = ((DynamicObject)col.get(1)).getLong("masterid");
                officeList.add(officeId);
            }
            for (String col : saleTeamCol){
                saleTeamList.add(col);
            }
            for (String col : sumItemCol){
                sumItemList.add(col);
            }
        }
        // Each sale-team code shows one tab and its export control. For codes {"1","3"}, the tabs
        // and exports for 2, 4 and 5 are hidden. The grids behind hidden tabs are still queried
        // and filled below; only visibility changes.
        if(!saleTeamList.contains("1")){
            this.getView().setVisible(false, new String[]{"yrpg_hbtab"});//隐藏不可见
            this.getView().setVisible(false, new String[]{"yrpg_export12"});
        }
        if(!saleTeamList.contains("2")){
            this.getView().setVisible(false, new String[]{"yrpg_htab"});//隐藏不可见
            this.getView().setVisible(false, new String[]{"yrpg_export22"});
        }
        if(!saleTeamList.contains("3")){
            this.getView().setVisible(false, new String[]{"yrpg_btab"});//隐藏不可见
            this.getView().setVisible(false, new String[]{"yrpg_export32"});
        }
        if(!saleTeamList.contains("4")){
            this.getView().setVisible(false, new String[]{"yrpg_rtab"});//隐藏不可见
            this.getView().setVisible(false, new String[]{"yrpg_export42"});
        }
        if(!saleTeamList.contains("5")){
            this.getView().setVisible(false, new String[]{"yrpg_otab"});//隐藏不可见
            this.getView().setVisible(false, new String[]{"yrpg_export61"});
        }
        // The hour is read from LocalTime and the dates from Calendar. The calendars below are all
        // derived from the current clock: the start of this hour, the start of the next hour, and
        // various midnights.
        LocalTime currentTime  = LocalTime.now();
        hour = currentTime.getHour();
        Calendar nowCal = Calendar.getInstance();
        // Calendar months are 0-based, hence the + 1. month and day are today's values and are
        // compared later with kpMonth and kpday.
        int month = nowCal.get(Calendar.MONTH) + 1;
        int day = nowCal.get(Calendar.DAY_OF_MONTH);
        // nowCal is trimmed to the start of the current hour. At 14:37 it becomes 14:00 and
        // nextHourCal becomes 15:00, which is the one-hour kp window.
        nowCal.set(Calendar.HOUR_OF_DAY, hour);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);
        Calendar nextHourCal = Calendar.getInstance();
        // At hour 23 this sets HOUR_OF_DAY to 24. The lenient default Calendar rolls that over to
        // 00:00 of the next day, so the window still spans one hour.
        nextHourCal.set(Calendar.HOUR_OF_DAY, hour+1);
        nextHourCal.set(Calendar.MINUTE, 00);
        nextHourCal.set(Calendar.SECOND, 00);
        nextHourCal.set(Calendar.MILLISECOND, 00);
        // todayStartCal is midnight today. It opens the cx day window, and it is also the
        // exclusive end of yesterday's cx window further down.
        Calendar todayStartCal = Calendar.getInstance();
        todayStartCal.set(Calendar.HOUR_OF_DAY, 00);
        todayStartCal.set(Calendar.MINUTE, 00);
        todayStartCal.set(Calendar.SECOND, 00);
        todayStartCal.set(Calendar.MILLISECOND, 00);

        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowCal.set(Calendar.HOUR_OF_DAY, 00);
        tomorrowCal.set(Calendar.MINUTE, 00);
        tomorrowCal.set(Calendar.SECOND, 00);
        tomorrowCal.set(Calendar.MILLISECOND, 00);

        // yesterdayCal is midnight yesterday, the start of yesterday's cx window.
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
        yesterdayCal.set(Calendar.HOUR_OF_DAY, 00);
        yesterdayCal.set(Calendar.MINUTE, 00);
        yesterdayCal.set(Calendar.SECOND, 00);
        yesterdayCal.set(Calendar.MILLISECOND, 00);

        // Fixed cutoff. When nowCal is earlier than it, last month's reference figures are read
        // directly from the daily bill; otherwise they are combined from the kp bill and the cx
        // daily bill (see the two branches below).
        Calendar cutoffCal = Calendar.getInstance();
        cutoffCal.set(Calendar.YEAR, 2024);
        cutoffCal.set(Calendar.MONTH, Calendar.OCTOBER); // 月份从0开始计数，10月的值为9
        cutoffCal.set(Calendar.DAY_OF_MONTH, 11);
        cutoffCal.set(Calendar.HOUR_OF_DAY, 0);
        cutoffCal.set(Calendar.MINUTE, 0);
        cutoffCal.set(Calendar.SECOND, 0);
        cutoffCal.set(Calendar.MILLISECOND, 0);
        Date cutoffDate = cutoffCal.getTime();
        //表单赋值
        Label label = this.getControl("yrpg_labelap");
        // The heading always shows today's month and day, even when the data falls back to an
        // earlier hour or day. The dates actually used go into the yrpg_kpdate, yrpg_cxdate,
        // yrpg_yesdate and yrpg_monthdate fields.
        label.setText("营销工作报表（"+String.valueOf(month)+"月"+String.valueOf(day)+"日）");

        QFilter filter = new QFilter("yrpg_date",">=",todayStartCal.getTime());
        //开票
        String selectKpField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,"+
                "yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,"+
                "yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp,yrpg_entry_hosandbase.yrpg_compare_t_y_kp yrpg_compare_t_y_kp,"+
                "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp yrpg_compare_t_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_t_kp yrpg_accrate_t_kp,"+
                "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,"+
                "yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,"+
                "yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp,yrpg_entry_hosandbase.yrpg_compare_h_y_kp yrpg_compare_h_y_kp,"+
                "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp yrpg_compare_h_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_h_kp yrpg_accrate_h_kp,"+
                "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,"+
                "yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,"+
                "yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp,yrpg_entry_hosandbase.yrpg_compare_b_y_kp yrpg_compare_b_y_kp,"+
                "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp yrpg_compare_b_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_b_kp yrpg_accrate_b_kp,"+
                "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,"+
                "yrpg_entry_hosandbase.yrpg_year_acc_t_kp yrpg_year_acc_t_kp,"+"yrpg_entry_hosandbase.yrpg_year_acc_h_kp yrpg_year_acc_h_kp,"+
                "yrpg_entry_hosandbase.yrpg_year_acc_b_kp yrpg_year_acc_b_kp";
        //开票零售
        String selectKpFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                "yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,"+
                "yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,"+
                "yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp,yrpg_entry_retail.yrpg_compare_r_y_kp yrpg_compare_r_y_kp,"+
                "yrpg_entry_retail.yrpg_compare_r_lm_kp yrpg_compare_r_lm_kp,yrpg_entry_retail.yrpg_accrate_r_kp yrpg_accrate_r_kp,"+
                "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_compare_r_lm_kp_x yrpg_compare_r_lm_kp_x,"+
                "yrpg_entry_retail.yrpg_year_acc_r_kp yrpg_year_acc_r_kp";
        //开票科室
        String selectKpFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"+
                "yrpg_entry_office.yrpg_office yrpg_office,"+
                "yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,"+
                "yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp,yrpg_entry_office.yrpg_compare_o_y_kp yrpg_compare_o_y_kp,"+
                "yrpg_entry_office.yrpg_compare_o_lm_kp yrpg_compare_o_lm_kp,yrpg_entry_office.yrpg_accrate_o_kp yrpg_accrate_o_kp,"+
                "yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,yrpg_entry_office.yrpg_compare_o_lm_kp_x yrpg_compare_o_lm_kp_x";

        //出线
        String selectCxField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,"+
                "yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,"+
                "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx,yrpg_entry_hosandbase.yrpg_compare_t_y_cx yrpg_compare_t_y_cx,"+
                "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx yrpg_compare_t_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_t_cx yrpg_accrate_t_cx,"+
                "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,"+

                "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x yrpg_compare_t_lm_cx_x,"+
                "yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx,"+
                "yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx,yrpg_entry_hosandbase.yrpg_compare_h_y_cx yrpg_compare_h_y_cx,"+
                "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx yrpg_compare_h_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_h_cx yrpg_accrate_h_cx,"+
                "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,"+

                "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x yrpg_compare_h_lm_cx_x,"+
                "yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx,"+
                "yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx,yrpg_entry_hosandbase.yrpg_compare_b_y_cx yrpg_compare_b_y_cx,"+
                "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx yrpg_compare_b_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_b_cx yrpg_accrate_b_cx,"+
                "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,"+

                "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x yrpg_compare_b_lm_cx_x,"+
                "yrpg_entry_hosandbase.yrpg_year_acc_t_cx yrpg_year_acc_t_cx,"+"yrpg_entry_hosandbase.yrpg_year_acc_h_cx yrpg_year_acc_h_cx,"+
                "yrpg_entry_hosandbase.yrpg_year_acc_b_cx yrpg_year_acc_b_cx";

        //出线零售
        String selectCxFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+"yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,"+
                "yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx,"+
                "yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx,yrpg_entry_retail.yrpg_compare_r_y_cx yrpg_compare_r_y_cx,"+
                "yrpg_entry_retail.yrpg_compare_r_lm_cx yrpg_compare_r_lm_cx,yrpg_entry_retail.yrpg_accrate_r_cx yrpg_accrate_r_cx," +
                "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x,yrpg_entry_retail.yrpg_compare_r_lm_cx_x yrpg_compare_r_lm_cx_x,"+
                "yrpg_entry_retail.yrpg_year_acc_r_cx yrpg_year_acc_r_cx";

        //出线科室
        String selectCxFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"+
                "yrpg_entry_office.yrpg_office yrpg_office,"+
                "yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx,"+
                "yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx,yrpg_entry_office.yrpg_compare_o_y_cx yrpg_compare_o_y_cx,"+
                "yrpg_entry_office.yrpg_compare_o_lm_cx yrpg_compare_o_lm_cx,yrpg_entry_office.yrpg_accrate_o_cx yrpg_accrate_o_cx," +
                "yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x,yrpg_entry_office.yrpg_compare_o_lm_cx_x yrpg_compare_o_lm_cx_x";

        // Runs three kp queries over the one-hour window. getKpDataSet steps nowCal and
        // nextHourCal back one hour at a time until some kp bill exists, and it moves the
        // calendars it is passed. The second and third calls therefore start from wherever the
        // first one stopped, and nowCal later drives the period lookup and the cutoff check.
        DataSet dsKp = getKpDataSet(selectKpField,nowCal ,nextHourCal );
        // The retail and office kp reads start at the hour where the first call found a bill, so
        // they normally need no further stepping back.
        DataSet dsKpByRetail = getKpDataSet(selectKpFieldRetail,nowCal ,nextHourCal );
        DataSet dsKpByOffice = getKpDataSet(selectKpFieldOffice,nowCal ,nextHourCal );
        // The cx queries cover today's calendar day. When today has no daily bill, getCxDataSet
        // moves todayStartCal and tomorrowCal back one day and clears isNowDate. The moved
        // calendars carry into the next two calls and into the yesterday cx window.
        DataSet dsCx = getCxDataSet(selectCxField,todayStartCal ,tomorrowCal );
        // The retail and office cx reads reuse todayStartCal and tomorrowCal after any move made
        // by the previous call.
        DataSet dsCxByRetail = getCxDataSet(selectCxFieldRetail,todayStartCal ,tomorrowCal );
        DataSet dsCxByOffice = getCxDataSet(selectCxFieldOffice,todayStartCal ,tomorrowCal );

        // 取第一行的日期
        Iterator<Row> kpIterator = dsKp.copy().iterator();
        // Reads only the first kp row, from a copy so that dsKp can still be joined. Its date sets
        // kpday and kpMonth and is shown in yrpg_kpdate. With no rows, both stay 0 and the date
        // field is left unset.
        if (kpIterator.hasNext()) {
            Row row = kpIterator.next();
            Date kpDate = row.getDate("yrpg_date");
            Calendar kpCal = Calendar.getInstance();
            kpCal.setTime(kpDate);
            kpday = kpCal.get(Calendar.DAY_OF_MONTH);
            kpMonth = kpCal.get(Calendar.MONTH) + 1;
            this.getView().getModel().setValue("yrpg_kpdate", kpDate);
        }
        Iterator<Row> cxIterator = dsCx.copy().iterator();
        // Same idea for cx: the first row's date goes into yrpg_cxdate and shows which day the cx
        // figures belong to. A copy is iterated so that dsCx stays available.
        if (cxIterator.hasNext()) {
            Row row = cxIterator.next();
            Date cxDate = row.getDate("yrpg_date");
            this.getView().getModel().setValue("yrpg_cxdate", cxDate);
        }
        //设置数据字段
        String[] selectKpDsField = {"yrpg_org","yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp", "yrpg_compare_t_lm_kp",
                "yrpg_accrate_t_kp", "yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x","yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp",
                "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp", "yrpg_accrate_h_kp", "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x"
                ,"yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp",
                "yrpg_compare_b_y_kp", "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp", "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x","yrpg_year_acc_t_kp"
                ,"yrpg_year_acc_h_kp","yrpg_year_acc_b_kp"
        };
        // These are the column lists for the join selects. Each array names the columns kept from
        // one side, in output order. The cx lists leave out the key, so the joined key column
        // always comes from the kp side.
        String[] selectKpDsRetailField = {"yrpg_org_r", "yrpg_orgname_r","yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp"
                , "yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp", "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x","yrpg_year_acc_r_kp"
        };

        String[] selectKpDsOfficeField = {"yrpg_org_o", "yrpg_office","yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp"
                , "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp", "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x"
        };

        String[] selectCxDsField = {"yrpg_amount_t_cx", "yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx",
                "yrpg_accrate_t_cx", "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x","yrpg_amount_h_cx", "yrpg_rate_h_cx",
                "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx", "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x"
                ,"yrpg_amount_b_cx", "yrpg_rate_b_cx",
                "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx", "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x","yrpg_year_acc_t_cx"
                ,"yrpg_year_acc_h_cx","yrpg_year_acc_b_cx"
        };
        String[] selectCxDsRetailField = {"yrpg_amount_r_cx", "yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx",
                "yrpg_accrate_r_cx", "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x","yrpg_year_acc_r_cx"
        };

        // The three joins that follow are full joins keyed on org, retail org and office. An org
        // present only in the cx data keeps its cx columns but gets null in every kp-side column,
        // including the key. Such a row matches no permission list later and is never written.
        String[] selectCxDsOfficeField = {"yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx",
                "yrpg_accrate_o_cx", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"
        };
        //关联开票和出线-- 集团合计
        DataSet ds = dsKp.fullJoin(dsCx)
                .on("yrpg_org", "yrpg_org") // 根据yrpg_org字段合并
                .select(selectKpDsField, selectCxDsField)
                .finish();
        //零售
        DataSet dsByRetail = dsKpByRetail.fullJoin(dsCxByRetail)
                .on("yrpg_org_r", "yrpg_org_r") // 根据yrpg_org_r字段合并
                .select(selectKpDsRetailField, selectCxDsRetailField)
                .finish();
        //科室
        DataSet dsByOffice = dsKpByOffice.fullJoin(dsCxByOffice)
                .on("yrpg_office", "yrpg_office") // 根据yrpg_office字段合并
                .select(selectKpDsOfficeField, selectCxDsOfficeField)
                .finish();
        //截止昨天的开票
        Calendar kpYesStartCal = Calendar.getInstance();
        kpYesStartCal.add(Calendar.MONTH, 0);
        // If the kp bill is today's, yesterday's comparison bill is looked for yesterday between
        // 16:00 and 17:00. If getKpDataSet had to step back past midnight, it looks two days back
        // instead. With today the 15th and a kp bill from the 14th, the window is the 13th from
        // 16:00 to 17:00.
        if(kpday == day){
            kpYesStartCal.add(Calendar.DAY_OF_MONTH, -1);
        }else {
            kpYesStartCal.add(Calendar.DAY_OF_MONTH, -2);
        }
        // The hour is fixed at 16:00 to 17:00 on the chosen day. getKpDataSet can still move it
        // earlier, hour by hour, if no bill falls inside it.
        kpYesStartCal.set(Calendar.HOUR_OF_DAY, 16);
        kpYesStartCal.set(Calendar.MINUTE, 0);
        kpYesStartCal.set(Calendar.SECOND, 0);
        kpYesStartCal.set(Calendar.MILLISECOND, 0);

        // Uses the same day choice as kpYesStartCal but one hour later, so the two calendars bound
        // a one-hour window.
        Calendar kpYesEndCal = Calendar.getInstance();
        kpYesEndCal.add(Calendar.MONTH, 0);
        if(kpday == day){
            kpYesEndCal.add(Calendar.DAY_OF_MONTH, -1);
        }else {
            kpYesEndCal.add(Calendar.DAY_OF_MONTH, -2);
        }
        kpYesEndCal.set(Calendar.HOUR_OF_DAY, 17);
        kpYesEndCal.set(Calendar.MINUTE, 0);
        kpYesEndCal.set(Calendar.SECOND, 0);
        kpYesEndCal.set(Calendar.MILLISECOND, 0);

        // The alias names ending in _yes keep yesterday's amounts apart from today's same-named
        // columns once both are joined onto one row.
        String[] selectDsFieldYes = {"yrpg_amount_t_kp_yes", "yrpg_amount_t_cx_yes", "yrpg_amount_h_kp_yes","yrpg_amount_h_cx_yes",
                "yrpg_amount_b_kp_yes", "yrpg_amount_b_cx_yes"
        };
        String[] selectDsRetailFieldYes = {"yrpg_amount_r_kp_yes","yrpg_amount_r_cx_yes"};
        //集团合计1
        String selectkpFieldYes = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_yes,"+
                "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_yes,"+
                "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_yes";
        //零售
        String selectKpFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_yes";
        //集团合计2-截止昨天的开票
        DataSet dsKpYes = getKpDataSet(selectkpFieldYes, kpYesStartCal, kpYesEndCal);
        // The date of yesterday's comparison kp bill goes into yrpg_yesdate. A copy is read so
        // that dsKpYes can still be joined below.
        Iterator<Row> kpYesIterator = dsKpYes.copy().iterator();
        if (kpYesIterator.hasNext()) {
            Row row = kpYesIterator.next();
            Date kpDate = row.getDate("yrpg_date");
            this.getView().getModel().setValue("yrpg_yesdate", kpDate);
        }
        //零售3-截止昨天的开票
        DataSet dsKpByRetailYes = getKpDataSet(selectKpFieldRetailYes, kpYesStartCal, kpYesEndCal);
        //集团合计4-截止昨天的出线
        String selectCxFieldYes = "yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_yes,"+
                "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_yes,"+
                "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_yes";
        //零售5-截止昨天的出线
        String selectCxFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_yes";
        // Yesterday's cx window runs from yesterdayCal to todayStartCal. todayStartCal is the same
        // object that any earlier getCxDataSet fallback has already moved, so yesterdayCal is first
        // set to one day before it. A fallback here moves both calendars back one more day.
        yesterdayCal.setTime(todayStartCal.getTime());
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
        DataSet dsCxYes = getCxDataSet(selectCxFieldYes,yesterdayCal ,todayStartCal );
        DataSet dsCxByRetailYes = getCxDataSet(selectCxFieldRetailYes,yesterdayCal ,todayStartCal );
        //截止昨天的开票列名1
        String[] selectkpDsFieldYes = {"yrpg_org","yrpg_amount_t_kp_yes","yrpg_amount_h_kp_yes",
                "yrpg_amount_b_kp_yes"
        };
        //截止昨天的开票列名2
        String[] selectKpDsFieldRetailYes = {"yrpg_org_r", "yrpg_amount_r_kp_yes"};
        //截止昨天的出线列名1
        String[] selectCxDsFieldYes = {"yrpg_amount_t_cx_yes", "yrpg_amount_h_cx_yes",
                "yrpg_amount_b_cx_yes"
        };
        //截止昨天的出线列名2
        String[] selectCxDsFieldRetailYes = {"yrpg_amount_r_cx_yes"};
        //昨开出开票
        DataSet dsYes = dsKpYes.fullJoin(dsCxYes)
                .on("yrpg_org", "yrpg_org") // 根据yrpg_org字段合并
                .select(selectkpDsFieldYes, selectCxDsFieldYes)
                .finish();
        //零售,合并截止昨日的开票和出线
        DataSet dsByRetailYes = dsKpByRetailYes.fullJoin(dsCxByRetailYes)
                .on("yrpg_org_r", "yrpg_org_r") // 根据yrpg_org_r字段合并
                .select(selectKpDsFieldRetailYes, selectCxDsFieldRetailYes)
                .finish();
        //当前所在期间
        QFilter beginDateFilter = new QFilter("begindate", "<=",nowCal.getTime());
        // Finds the accounting period whose begin and end dates enclose nowCal. nowCal is the
        // start of the hour where the kp search ended, so it can be earlier than the current hour.
        QFilter endDateFilter = new QFilter("enddate", ">=",nowCal.getTime());
        QFilter dateAddFilter = beginDateFilter.and(endDateFilter);
        // Only periods of type YXQJ count; getBeforePeriod uses the same type.
        QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
        // 执行查询并获取结果
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodnumber,periodyear",
                new QFilter[]{dateAddFilter,type});
        // Month takes the period number and feeds the year-to-date achievement rates of every
        // total row.
        Month = period.getInt("periodnumber");
        //截止昨开出转months
        Calendar endStartCal = Calendar.getInstance();
        // endStartCal and endEndCal bound the kp bill used as last month's reference, from 16:00
        // to 17:00 one month before the kp bill's day. In the same-month case, go back one month,
        // and one more day if the kp bill is not today's: today 15 June with a bill from the 14th
        // gives 14 May. Calendar clamps month ends, so one month back from 31 March lands on the
        // last day of February.
        if(kpMonth == month){
            endStartCal.add(Calendar.MONTH, -1);
            if(kpday != day){
                endStartCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }else {
            // Here the kp bill is from another month, because the hour search crossed a month
            // boundary. Go back two months from today, then forward kpday - 1 days, capped at that
            // month's last day. Today 1 April with a bill from 31 March: 1 February, and February
            // has 28 days, so 27 days forward gives 28 February.
            endStartCal.add(Calendar.MONTH, -2);
            // 取该月的最大天数，日期不超过该月最后一天
            int lastMonthMaxDays = endStartCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // If no kp row was found, kpMonth and kpday are both 0 and this branch is taken. Since
            // kpday - 1 is -1, the date ends one day before the two-month step.
            if(lastMonthMaxDays >= kpday){
                endStartCal.add(Calendar.DAY_OF_MONTH, kpday - 1);
            }else{
                endStartCal.add(Calendar.DAY_OF_MONTH, lastMonthMaxDays - 1);
            }
        }
        // The hour is fixed at 16:00 to 17:00 on the chosen day, matching the yesterday window.
        endStartCal.set(Calendar.HOUR_OF_DAY, 16);
        endStartCal.set(Calendar.MINUTE, 0);
        endStartCal.set(Calendar.SECOND, 0);
        endStartCal.set(Calendar.MILLISECOND, 0);
        //截止昨开出转months
        Calendar endEndCal = Calendar.getInstance();
        // Repeats the day choice on a separate Calendar, so endEndCal lands on the same day as
        // endStartCal, one hour later.
        if(kpMonth == month){
            endEndCal.add(Calendar.MONTH, -1);
            if(kpday != day){
                endEndCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }else {
            endEndCal.add(Calendar.MONTH, -2);
            // 取该月的最大天数，日期不超过该月最后一天
            int lastMonthMaxDays = endEndCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if(lastMonthMaxDays >= kpday){
                endEndCal.add(Calendar.DAY_OF_MONTH, kpday - 1);
            }else{
                endEndCal.add(Calendar.DAY_OF_MONTH, lastMonthMaxDays - 1);
            }
        }
        endEndCal.set(Calendar.HOUR_OF_DAY, 17);
        endEndCal.set(Calendar.MINUTE, 0);
        endEndCal.set(Calendar.SECOND, 0);
        endEndCal.set(Calendar.MILLISECOND, 0);
        //上月同日的开出线
        Calendar monthAgoStartCal = Calendar.getInstance();
        monthAgoStartCal.add(Calendar.MONTH, -1);
        monthAgoStartCal.set(Calendar.HOUR_OF_DAY, 0);
        monthAgoStartCal.set(Calendar.MINUTE, 0);
        monthAgoStartCal.set(Calendar.SECOND, 0);
        monthAgoStartCal.set(Calendar.MILLISECOND, 0);
        // isNowDate reflects every getCxDataSet call made so far. A single fallback in any of them
        // is enough to shift this window one day earlier.
        if(!isNowDate){
            monthAgoStartCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        Calendar monthAgoEndCal = Calendar.getInstance();
        monthAgoEndCal.add(Calendar.MONTH, -1);
        monthAgoEndCal.set(Calendar.HOUR_OF_DAY, 0);
        monthAgoEndCal.set(Calendar.MINUTE, 0);
        monthAgoEndCal.set(Calendar.SECOND, 0);
        monthAgoEndCal.set(Calendar.MILLISECOND, 0);
        if(isNowDate){
            monthAgoEndCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // brforeQfilter selects the daily bills dated on that last-month day. The pre-cutoff
        // branches read their reference figures through it.
        QFilter dateEndFilter = new QFilter("yrpg_date", ">=",monthAgoStartCal.getTime());
        QFilter nowBeforeFilter = new QFilter("yrpg_date", "<", monthAgoEndCal.getTime());
        QFilter brforeQfilter = dateEndFilter.and(nowBeforeFilter);

        // These four are filled by one of the two branches below and then left-joined by org key
        // onto the grid data.
        DataSet dsEndAmount = null;
        DataSet dsByRetailEndAmount=null;
        DataSet dsEndNowBefor = null;
        DataSet dsByRetailEndNowBefor = null;
        //2024.10.11之前直接取日报单数据
        if (nowCal.getTime().compareTo(cutoffDate) < 0) {
            String selectDsEndAmount="yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                    "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor,"+
                    "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            // Both queries read yrpg_exp_sale_dailybill through brforeQfilter. distinct keeps one
            // copy of each identical row.
            dsEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndAmount,    new QFilter[]{brforeQfilter} , null).distinct();
            dsByRetailEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEndAmount,    new QFilter[]{brforeQfilter} , null).distinct();
            //上月同期开出线和消费品数据
            String selectDsEndNowBefor="yrpg_entry_hosandbase.yrpg_org yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,"+

                    "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,"+

                    "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+

                    "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor," +
                    "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,"+
                    "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor," +
                    "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            // The _nowBefor aliases read the same brforeQfilter rows, so before the cutoff the
            // _befor and _nowBefor sets describe the same day under different names.
            dsEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndNowBefor,    new QFilter[]{brforeQfilter} , null).distinct();
            dsByRetailEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailNowBefor,    new QFilter[]{brforeQfilter} , null).distinct();
        }else {
            //开票
            String selectKpDsEndAmount="yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor";

            String selectKpDsRetailEndAmount="yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                    "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor";
            // Reads the kp amounts of last month's reference bill. This call shares endStartCal
            // and endEndCal with the next calls, so any step back here also moves their window.
            DataSet dsKpEndAmount = getKpDataSet(selectKpDsEndAmount,endStartCal,endEndCal);
            // 获取第一行的yrpg_date字段
            Iterator<Row> endKpIterator = dsKpEndAmount.copy().iterator();
            // The first row's date goes into yrpg_monthdate. A copy is read so that dsKpEndAmount
            // remains joinable.
            if (endKpIterator.hasNext()) {
                Row row = endKpIterator.next();
                Date kpDate = row.getDate("yrpg_date");
                this.getView().getModel().setValue("yrpg_monthdate", kpDate);
            }
            DataSet dsKpByRetailEndAmount = getKpDataSet(selectKpDsRetailEndAmount,endStartCal,endEndCal);
            //出线
            String selectCxDsEndAmount="yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectCxDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+"yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            // These cx _befor amounts also go through getKpDataSet, so they are read from
            // yrpg_exp_sale_kpdailybill in the same end window as the kp amounts.
            DataSet dsCxEndAmount = getKpDataSet(selectCxDsEndAmount,endStartCal,endEndCal);
            DataSet dsCxByRetailEndAmount = getKpDataSet(selectCxDsRetailEndAmount,endStartCal,endEndCal);
            //截止昨开出转months-开票+出线
            dsEndAmount = dsKpEndAmount.fullJoin(dsCxEndAmount)
                    .on("yrpg_org", "yrpg_org") // 根据yrpg_org字段合并
                    .select(new String[]{"yrpg_org","yrpg_amount_t_kp_befor", "yrpg_amount_h_kp_befor", "yrpg_amount_b_kp_befor"},new String[]{"yrpg_amount_t_cx_befor", "yrpg_amount_h_cx_befor",
                            "yrpg_amount_b_cx_befor"
                    })
                    .finish();
            // Full joins by org key put the kp and cx reference amounts on one row per org. The
            // key column comes from the kp side.
            dsByRetailEndAmount = dsKpByRetailEndAmount.fullJoin(dsCxByRetailEndAmount)
                    .on("yrpg_org_r", "yrpg_org_r") // 根据yrpg_org_r字段合并
                    .select(new String[]{"yrpg_org_r", "yrpg_amount_r_kp_befor"},new String[]{"yrpg_amount_r_cx_befor"})
                    .finish();
            //上月同期开票
            String selectKpDsEndNowBefor="yrpg_entry_hosandbase.yrpg_org yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor";
            String selectKpDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+

                    "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,"+
                    "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor";
            // The _nowBefor kp figures come from the same end-window kp bill. The _nowBefor cx
            // figures below come instead from the cx last-month window, monthAgoStartCal to
            // monthAgoEndCal.
            DataSet dsKpEndNowBefor = getKpDataSet(selectKpDsEndNowBefor,endStartCal,endEndCal);
            DataSet dsKpByRetailEndNowBefor = getKpDataSet(selectKpDsRetailNowBefor,endStartCal,endEndCal);
            //上月同期出线
            String selectCxDsEndNowBefor="yrpg_entry_hosandbase.yrpg_org yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,"+

                    "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectCxDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+"yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor," +
                    "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            // getCxDataSet may move monthAgoStartCal and monthAgoEndCal back a day and clear
            // isNowDate. The rate queries further down reuse the moved calendars.
            DataSet dsCxEndNowBefor = getCxDataSet(selectCxDsEndNowBefor,monthAgoStartCal,monthAgoEndCal);
            DataSet dsCxByRetailEndNowBefor = getCxDataSet(selectCxDsRetailNowBefor,monthAgoStartCal,monthAgoEndCal);
            //开票+出线
            dsEndNowBefor = dsKpEndNowBefor.fullJoin(dsCxEndNowBefor)
                    .on("yrpg_org", "yrpg_org") // 根据yrpg_org字段合并
                    .select(new String[]{"yrpg_org","yrpg_amount_t_kp_nowBefor", "yrpg_amount_h_kp_nowBefor", "yrpg_amount_b_kp_nowBefor",
                            "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_h_kp_x_nowBefor",
                            "yrpg_amount_b_kp_x_nowBefor"
                    },new String[]{"yrpg_amount_t_cx_nowBefor", "yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_cx_nowBefor",
                            "yrpg_amount_t_cx_x_nowBefor","yrpg_amount_h_cx_x_nowBefor","yrpg_amount_b_cx_x_nowBefor"
                    })
                    .finish();

            dsByRetailEndNowBefor = dsKpByRetailEndNowBefor.fullJoin(dsCxByRetailEndNowBefor)
                    .on("yrpg_org_r", "yrpg_org_r") // 根据yrpg_org_r字段合并
                    .select(new String[]{"yrpg_org_r", "yrpg_amount_r_kp_nowBefor",
                            "yrpg_amount_r_kp_x_nowBefor"},new String[]{"yrpg_amount_r_cx_nowBefor",
                            "yrpg_amount_r_cx_x_nowBefor"})
                    .finish();
        }
        //列名1-截止月开出
        String[] selectDsFieldBefor = {"yrpg_amount_t_kp_befor","yrpg_amount_t_cx_befor","yrpg_amount_h_kp_befor",
                "yrpg_amount_h_cx_befor","yrpg_amount_b_kp_befor","yrpg_amount_b_cx_befor"
        };
        // These name the retail _befor amounts, which are the right-hand side of the second retail
        // left join.
        String[] selectDsRetailFieldBefor = {"yrpg_amount_r_kp_befor","yrpg_amount_r_cx_befor"};
        //列名2-上月同期
        String[] selectDsFieldNowBefor = {
                "yrpg_amount_t_kp_nowBefor","yrpg_amount_t_cx_nowBefor","yrpg_amount_h_kp_nowBefor",
                "yrpg_amount_h_cx_nowBefor","yrpg_amount_b_kp_nowBefor","yrpg_amount_b_cx_nowBefor",
                "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_t_cx_x_nowBefor","yrpg_amount_h_kp_x_nowBefor",
                "yrpg_amount_h_cx_x_nowBefor","yrpg_amount_b_kp_x_nowBefor","yrpg_amount_b_cx_x_nowBefor"
        };
        String[] selectDsRetailFieldNowBefor = {
                "yrpg_amount_r_kp_nowBefor","yrpg_amount_r_cx_nowBefor",
                "yrpg_amount_r_kp_x_nowBefor","yrpg_amount_r_cx_x_nowBefor"
        };
        //查询总业务报表业务数据 获取药房、医院合计列表
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Enabled rows of yrpg_exp_totalbusinessrpt give each org its display name as
        // yrpg_orgname. An org missing here keeps a null name after the left join and is still
        // written.
        DataSet dsTotalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_org,name as yrpg_orgname", new QFilter[]{qFilter}, null).distinct();
        //查询每日销售表-科室设置 获取科室派送名称
        DataSet dsSaleSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,name as yrpg_orgname,yrpg_officename", new QFilter[]{qFilter}, null).distinct();
        //主表1-集团合计
        String[] selectDsField = { "yrpg_org","yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp", "yrpg_compare_t_lm_kp",
                "yrpg_accrate_t_kp", "yrpg_amount_t_cx","yrpg_rate_t_cx",
                "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx","yrpg_accrate_t_cx","yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x",
                "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x","yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp",
                "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp", "yrpg_accrate_h_kp",
                "yrpg_amount_h_cx","yrpg_rate_h_cx",
                "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx", "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x",
                "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x",
                "yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp",
                "yrpg_compare_b_y_kp", "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp","yrpg_amount_b_cx","yrpg_rate_b_cx",
                "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx", "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x",
                "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x",
                //累计
                "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx","yrpg_year_acc_h_kp",
                "yrpg_year_acc_h_cx","yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
        };
        //主表2-零售
        String[] selectDsRetailField = {"yrpg_org_r","yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp",  "yrpg_rate_r_kp","yrpg_compare_r_y_kp", "yrpg_compare_r_lm_kp",
                "yrpg_accrate_r_kp","yrpg_amount_r_cx","yrpg_rate_r_cx",
                "yrpg_compare_r_y_cx","yrpg_compare_r_lm_cx"
                ,"yrpg_accrate_r_cx","yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x",
                "yrpg_amount_r_cx_x","yrpg_compare_r_lm_cx_x",
                "yrpg_year_acc_r_kp","yrpg_year_acc_r_cx"
        };
        //主表3-科室
        String[] selectDsOfficeField = {
                "yrpg_org_o", "yrpg_office","yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp",
                "yrpg_compare_o_y_kp", "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp",
                "yrpg_amount_o_cx","yrpg_rate_o_cx",
                "yrpg_compare_o_y_cx","yrpg_compare_o_lm_cx","yrpg_accrate_o_cx",
                "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"
        };
        //新增名称字段
        String[] selectNameField = {"yrpg_orgname"};
        // These are the name columns appended by the lookup joins: yrpg_orgname for orgs, plus
        // yrpg_officename for offices.
        String[] selectOfficeNameField = {"yrpg_orgname","yrpg_officename"};

        // Each chained left join must list every column already on its left side, so the arrays
        // grow step by step. The org chain starts with the grid columns, then adds the name, the
        // _yes amounts, the _befor amounts, and finally the _nowBefor amounts.
        String[] selectDsFieldA = mergeArrays(selectDsField,selectNameField);
        String[] selectDsFieldB = mergeArrays(selectDsFieldA,selectDsFieldYes);
        String[] selectDsFieldC = mergeArrays(selectDsFieldB,selectDsFieldBefor);

        // This is the retail counterpart. It has no name step because yrpg_orgname_r already comes
        // from the retail query.
        String[] selectDsRetailFieldA = mergeArrays(selectDsRetailField,selectDsRetailFieldYes);
        // The joins that follow are left joins, so every org row survives, and an org missing from
        // a lookup gets nulls there. The sums then use groupBy with no keys, which folds every row
        // of a dataset into one row of totals. The totals cover all orgs in the data, because the
        // permission lists are applied only when grid rows are written.
        String[] selectDsRetailFieldB = mergeArrays(selectDsRetailFieldA,selectDsRetailFieldBefor);
        //集团合计
        DataSet dsNew = ds.leftJoin(dsTotalSet)
                .on("yrpg_org","yrpg_org")
                .select(selectDsField, selectNameField)
                .finish().
                leftJoin(dsYes)
                .on("yrpg_org","yrpg_org")
                .select(selectDsFieldA, selectDsFieldYes)
                .finish()
                .leftJoin(dsEndAmount)
                .on("yrpg_org","yrpg_org")
                .select(selectDsFieldB, selectDsFieldBefor)
                .finish()
                //合并上月同期数据
                .leftJoin(dsEndNowBefor)
                .on("yrpg_org","yrpg_org")
                .select(selectDsFieldC, selectDsFieldNowBefor)
                .finish();
        //科室合计
        DataSet dsNewByOffice = dsByOffice.leftJoin(dsSaleSet)
                .on("yrpg_office","yrpg_officeorg")
                .select(selectDsOfficeField, selectOfficeNameField)
                .finish();

        //零售
        DataSet dsNewByRetail = dsByRetail.copy()
                .leftJoin(dsByRetailYes)
                .on("yrpg_org_r","yrpg_org_r")
                .select(selectDsRetailField, selectDsRetailFieldYes)
                .finish()
                .leftJoin(dsByRetailEndAmount)
                .on("yrpg_org_r","yrpg_org_r")
                .select(selectDsRetailFieldA, selectDsRetailFieldBefor)
                .finish().leftJoin(dsByRetailEndNowBefor)
                .on("yrpg_org_r","yrpg_org_r")
                .select(selectDsRetailFieldB, selectDsRetailFieldNowBefor)
                .finish();
        //集团合计求和
        DataSet dsSum = dsNew.copy()
                .groupBy() // 没有指定字段，相当于分组为空
                .sum("yrpg_monthindex_t")
                .sum("yrpg_amount_t_kp")
                .sum("yrpg_amount_t_cx")
                .sum("yrpg_amount_t_kp_x")
                .sum("yrpg_amount_t_cx_x")
                .sum("yrpg_amount_t_kp_yes")
                .sum("yrpg_amount_t_cx_yes")
                .sum("yrpg_amount_t_kp_befor")
                .sum("yrpg_amount_t_cx_befor")
                .sum("yrpg_amount_t_kp_nowbefor")
                .sum("yrpg_amount_t_cx_nowbefor")
                .sum("yrpg_amount_t_kp_x_nowBefor")
                .sum("yrpg_amount_t_cx_x_nowBefor")
                .sum("yrpg_year_acc_t_kp")
                .sum("yrpg_year_acc_t_cx")
                .finish();
        //医院合计求和
        DataSet dsHospitalSum = dsNew.copy()
                .groupBy() // 没有指定字段，相当于分组为空
                .sum("yrpg_monthindex_h")
                .sum("yrpg_amount_h_kp")
                .sum("yrpg_amount_h_cx")
                .sum("yrpg_amount_h_kp_x")
                .sum("yrpg_amount_h_cx_x")
                .sum("yrpg_amount_h_kp_yes")
                .sum("yrpg_amount_h_cx_yes")
                .sum("yrpg_amount_h_kp_befor")
                .sum("yrpg_amount_h_cx_befor")
                .sum("yrpg_amount_h_kp_nowbefor")
                .sum("yrpg_amount_h_cx_nowbefor")
                .sum("yrpg_amount_h_kp_x_nowBefor")
                .sum("yrpg_amount_h_cx_x_nowBefor")
                .sum("yrpg_year_acc_h_kp")
                .sum("yrpg_year_acc_h_cx")
                .finish();
        //基层合计求和
        DataSet dsBaseSum = dsNew.copy()
                .groupBy() // 没有指定字段，相当于分组为空
                .sum("yrpg_monthindex_b")
                .sum("yrpg_amount_b_kp")
                .sum("yrpg_amount_b_cx")
                .sum("yrpg_amount_b_kp_x")
                .sum("yrpg_amount_b_cx_x")
                .sum("yrpg_amount_b_kp_yes")
                .sum("yrpg_amount_b_cx_yes")
                .sum("yrpg_amount_b_kp_befor")
                .sum("yrpg_amount_b_cx_befor")
                .sum("yrpg_amount_b_kp_nowbefor")
                .sum("yrpg_amount_b_cx_nowbefor")
                .sum("yrpg_amount_b_kp_x_nowBefor")
                .sum("yrpg_amount_b_cx_x_nowBefor")
                .sum("yrpg_year_acc_b_kp")
                .sum("yrpg_year_acc_b_cx")
                .finish();
        //零售合计求和
        DataSet dsRetailSum = dsNewByRetail.copy()
                .groupBy() // 没有指定字段，相当于分组为空
                .sum("yrpg_monthindex_r")
                .sum("yrpg_amount_r_kp")
                .sum("yrpg_amount_r_cx")
                .sum("yrpg_amount_r_kp_x")
                .sum("yrpg_amount_r_cx_x")
                .sum("yrpg_amount_r_kp_yes")
                .sum("yrpg_amount_r_cx_yes")
                .sum("yrpg_amount_r_kp_befor")
                .sum("yrpg_amount_r_cx_befor")
                .sum("yrpg_amount_r_kp_nowbefor")
                .sum("yrpg_amount_r_cx_nowbefor")
                .sum("yrpg_amount_r_kp_x_nowBefor")
                .sum("yrpg_amount_r_cx_x_nowBefor")
                .sum("yrpg_year_acc_r_kp")
                .sum("yrpg_year_acc_r_cx")
                .finish();
        //截止月的达成率
        String[] selectDsEndFiled = {"yrpg_rate_t_kp_befor", "yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor",
                "yrpg_rate_t_cx_befor", "yrpg_rate_h_cx_befor","yrpg_rate_b_cx_befor"
        };
        //零售
        String[] selectDsRetailEndFiled = {"yrpg_rate_r_kp_befor", "yrpg_rate_r_cx_befor"};
        //科室
        String[] selectDsOfficeEndFiled = {"yrpg_rate_o_kp_befor", "yrpg_rate_o_cx_befor"};
        //选择字段
        String[] selectDsNewField = mergeArrays(selectDsField,selectNameField);
        // Office columns plus the two name columns; this is the left side of the office rate join.
        String[] selectDsNewOfficeField = mergeArrays(selectDsOfficeField,selectOfficeNameField);
        // Hold the previous-period rates (_befor) per org, per retail org and per office. They are
        // filled by one of the branches below and left-joined onto the grid data.
        DataSet dsEnd = null;
        DataSet dsByRetailEnd = null;
        DataSet dsByOfficeEnd = null;
        // Uses the same cutoff split as for the amounts. Before the cutoff, stored rates come from
        // the daily bill on the last-month day. After it, kp rates come from the end-window kp
        // bill and cx rates from the cx last-month window.
        if (nowCal.getTime().compareTo(cutoffDate) < 0) {
            String selectDsEnd="yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                    "yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            String selectDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+

                    "yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor,"+
                    "yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            String selectDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"+
                    "yrpg_entry_office.yrpg_office yrpg_office,"+
                    "yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";

            // The rates are taken as stored in the bills, not recomputed. distinct removes
            // identical duplicate rows.
            dsEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEnd,    new QFilter[]{brforeQfilter} , null).distinct();
            dsByRetailEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEnd,    new QFilter[]{brforeQfilter} , null).distinct();
            dsByOfficeEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsOfficeEnd,    new QFilter[]{brforeQfilter} , null).distinct();
        }else {
            //开票
            String selectKpDsEnd="yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                    "yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor";

            String selectKpDsRetailEnd="yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                    "yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor";

            String selectKpDsOfficeEnd="yrpg_entry_office.yrpg_org_o yrpg_org_o,"+"yrpg_entry_office.yrpg_office yrpg_office,"+
                    "yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor";

            // These three calls share endStartCal and endEndCal, which the earlier getKpDataSet
            // calls may already have moved.
            DataSet dsKpEnd = getKpDataSet(selectKpDsEnd,endStartCal,endEndCal);
            DataSet dsKpByRetailEnd = getKpDataSet(selectKpDsRetailEnd,endStartCal,endEndCal);
            DataSet dsKpByOfficeEnd  = getKpDataSet(selectKpDsOfficeEnd,endStartCal,endEndCal);

            String selectCxDsEnd="yrpg_entry_hosandbase.yrpg_org yrpg_org," +
                    "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";

            String selectCxDsRetailEnd="yrpg_entry_retail.yrpg_org_r yrpg_org_r,"+
                    "yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";

            String selectCxDsOfficeEnd="yrpg_entry_office.yrpg_org_o yrpg_org_o,"+
                    "yrpg_entry_office.yrpg_office yrpg_office,"+
                    "yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";

            // monthAgoStartCal and monthAgoEndCal may already have been moved by the _nowBefor cx
            // calls, and a further fallback here moves them again.
            DataSet dsCxEnd = getCxDataSet(selectCxDsEnd,monthAgoStartCal,monthAgoEndCal);
            DataSet dsCxByRetailEnd = getCxDataSet(selectCxDsRetailEnd,monthAgoStartCal,monthAgoEndCal);
            DataSet dsCxByOfficeEnd = getCxDataSet(selectCxDsOfficeEnd,monthAgoStartCal,monthAgoEndCal);
            //集团开票+出线
            dsEnd = dsKpEnd.fullJoin(dsCxEnd)
                    .on("yrpg_org", "yrpg_org") // 根据yrpg_org字段合并
                    .select(new String[]{"yrpg_org","yrpg_rate_t_kp_befor", "yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor"},
                            new String[]{"yrpg_rate_t_cx_befor","yrpg_rate_h_cx_befor", "yrpg_rate_b_cx_befor"
                            })
                    .finish();
            //零售开票+出线
            dsByRetailEnd = dsKpByRetailEnd.fullJoin(dsCxByRetailEnd)
                    .on("yrpg_org_r", "yrpg_org_r") // 根据yrpg_org_r字段合并
                    .select(new String[]{"yrpg_org_r", "yrpg_rate_r_kp_befor"},new String[]{"yrpg_rate_r_cx_befor"})
                    .finish();
            //科室开票+出线
            dsByOfficeEnd = dsKpByOfficeEnd.fullJoin(dsCxByOfficeEnd)
                    .on("yrpg_office", "yrpg_office") // 根据yrpg_office字段合并
                    .select(new String[]{"yrpg_org_o", "yrpg_office","yrpg_rate_o_kp_befor"},
                            new String[]{"yrpg_rate_o_cx_befor"})
                    .finish();
        }
        // Adds the _befor rates to each org row. The totals above read dsNew only through copy(),
        // which leaves dsNew itself for this join.
        DataSet dsEndNew = dsNew.leftJoin(dsEnd).on("yrpg_org", "yrpg_org")
                .select(selectDsNewField, selectDsEndFiled)
                .finish();
        // Joins dsByRetail rather than dsNewByRetail. The retail grid rows therefore carry their
        // rates and _befor rates but no _yes, _befor or _nowBefor amounts; those amounts feed only
        // dsRetailSum.
        DataSet dsRetailEndNew = dsByRetail.leftJoin(dsByRetailEnd).on("yrpg_org_r", "yrpg_org_r")
                .select(selectDsRetailField, selectDsRetailEndFiled)
                .finish();
        // Office rows get their _befor rates by office key. The org part of the office key is not
        // checked.
        DataSet dsOfficeEndNew = dsNewByOffice.leftJoin(dsByOfficeEnd).on("yrpg_office", "yrpg_office")
                .select(selectDsNewOfficeField, selectDsOfficeEndFiled)
                .finish();

        //获取用户权限机构
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        // With all-org permission, hasPermOrgs stays empty. The grid loops then skip only the rows
        // that are outside orgList or officeList.
        boolean hasallOrg = userHasPermOrgs.hasAllOrgPerm();
        if(!hasallOrg){
            hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        }
        //设置集团合计行
        setSumTab(dsEndNew.copy(),dsSum.copy(),dsRetailSum.copy());
        //医院合计行
        setHospitalTab(dsEndNew.copy(),dsHospitalSum.copy());
        //基层合计行
        setBaseTab(dsEndNew.copy(),dsBaseSum.copy());
        //零售合计行
        setRetailTab(dsRetailEndNew.copy(),dsRetailSum.copy());
        //科室合计行
        setOfficeTab(dsOfficeEndNew.copy());

    }

    /**
     * Writes yrpg_entry_hosandbase. It first writes one row per visible org, sorted by cx rate,
     * then the total rows selected through sumItemList, and finally colors the total rows. ds must
     * carry the org, name and _befor rate columns; dsSum and dsRetailSum each hold one row of
     * totals.
     */
    public void setSumTab(DataSet ds, DataSet dsSum , DataSet dsRetailSum){
        //设置集团合计行 --倒序
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_rate_t_cx desc"});
        // The org with the highest yrpg_rate_t_cx comes first, because the sort is descending.
        // Every grid row is created in this loop order.
        for (Row row : dsNew) {
            // An org is written only if it passes the platform check (applied while hasPermOrgs is
            // non-empty) and is also in the user's report permission orgs. Rows with a null org
            // key fail the orgList check.
            if (hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) {
                continue; // 无权限的组织跳过
            }else {
                if(!orgList.contains(row.getLong("yrpg_org"))){
                    continue; // 未配置查看的组织跳过
                }
            }
            //每行添加一个新行
            int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");

            // Amounts are stored as numbers. Every rate and comparison goes through
            // formatBigDecimal and is stored as percent text, such as "12.34%".
            this.getModel().setValue("yrpg_org",row.getLong("yrpg_org"),index);
            this.getModel().setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_t"),index);

            this.getModel().setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_t_kp"),index);
            this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_t_kp")),index);
            this.getModel().setValue("yrpg_compare_t_y_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_t_y_kp")),index);
            this.getModel().setValue("yrpg_compare_t_lm_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_kp")),index);
            this.getModel().setValue("yrpg_accrate_t_kp",formatBigDecimal(row.getBigDecimal("yrpg_accrate_t_kp")),index);
            this.getModel().setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_t_cx"),index);

            this.getModel().setValue("yrpg_rate_t_cx",formatBigDecimal(row.getBigDecimal("yrpg_rate_t_cx")),index);
            this.getModel().setValue("yrpg_compare_t_y_cx",formatBigDecimal(row.getBigDecimal("yrpg_compare_t_y_cx")),index);
            this.getModel().setValue("yrpg_compare_t_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_cx")),index);
            this.getModel().setValue("yrpg_accrate_t_cx",formatBigDecimal(row.getBigDecimal("yrpg_accrate_t_cx")),index);

            this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"),index);
            this.getModel().setValue("yrpg_compare_t_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_kp_x")),index);
            this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"),index);
            this.getModel().setValue("yrpg_compare_t_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_t_lm_cx_x")),index);
            this.getModel().setValue("yrpg_orgname", row.getString("yrpg_orgname"),index);
            //较上月达成率增长
            //开票
            if(row.getBigDecimal("yrpg_rate_t_kp_befor") != null && row.getBigDecimal("yrpg_rate_t_kp") != null){
                // Growth versus last month is the difference between two rates: 0.45 now minus
                // 0.40 before gives 0.05, shown as "5.00%". When either rate is null, the literal
                // "0.00%" is written instead.
                this.getModel().setValue("yrpg_rate_t_kp_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_t_kp").subtract(row.getBigDecimal("yrpg_rate_t_kp_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_t_kp_add","0.00%",index);
            }
            //出线
            if(row.getBigDecimal("yrpg_rate_t_cx_befor") != null && row.getBigDecimal("yrpg_rate_t_cx") != null){
                this.getModel().setValue("yrpg_rate_t_cx_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_t_cx").subtract(row.getBigDecimal("yrpg_rate_t_cx_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_t_cx_add","0.00%",index);
            }
        }
        //零售汇总数据字段改名为集团字段
        DataSet dsRetailSelect = dsRetailSum.copy().select(
                "yrpg_monthindex_r as yrpg_monthindex_t,"+
                        "yrpg_amount_r_kp as yrpg_amount_t_kp,"+
                        "yrpg_amount_r_cx as yrpg_amount_t_cx,"+
                        "yrpg_amount_r_kp_x as yrpg_amount_t_kp_x,"+
                        "yrpg_amount_r_cx_x as yrpg_amount_t_cx_x,"+
                        "yrpg_amount_r_kp_yes as yrpg_amount_t_kp_yes,"+
                        "yrpg_amount_r_cx_yes as yrpg_amount_t_cx_yes,"+
                        "yrpg_amount_r_kp_befor as yrpg_amount_t_kp_befor,"+
                        "yrpg_amount_r_cx_befor as yrpg_amount_t_cx_befor,"+
                        "yrpg_amount_r_kp_nowbefor as yrpg_amount_t_kp_nowbefor,"+
                        "yrpg_amount_r_cx_nowbefor as yrpg_amount_t_cx_nowbefor,"+
                        "yrpg_amount_r_kp_x_nowbefor as yrpg_amount_t_kp_x_nowbefor,"+
                        "yrpg_amount_r_cx_x_nowbefor as yrpg_amount_t_cx_x_nowbefor,"+
                        "yrpg_year_acc_r_kp as yrpg_year_acc_t_kp,"+
                        "yrpg_year_acc_r_cx as yrpg_year_acc_t_cx"
        );
        //合并医院和零售
        DataSet daUnion = dsSum.copy().union(dsRetailSelect);
        //合计一行数据
        DataSet dsSumUnion = daUnion.copy()
                .groupBy() // 没有指定字段，相当于分组为空
                .sum("yrpg_monthindex_t")
                .sum("yrpg_amount_t_kp")
                .sum("yrpg_amount_t_cx")
                .sum("yrpg_amount_t_kp_x")
                .sum("yrpg_amount_t_cx_x")
                .sum("yrpg_amount_t_kp_yes")
                .sum("yrpg_amount_t_cx_yes")
                .sum("yrpg_amount_t_kp_befor")
                .sum("yrpg_amount_t_cx_befor")
                .sum("yrpg_amount_t_kp_nowbefor")
                .sum("yrpg_amount_t_cx_nowbefor")
                .sum("yrpg_amount_t_kp_x_nowBefor")
                .sum("yrpg_amount_t_cx_x_nowBefor")
                .sum("yrpg_year_acc_t_kp")
                .sum("yrpg_year_acc_t_cx")
                .finish();

        //记录行索引，用于设置背景模拟合并行
        List<Integer> colorRow = new ArrayList<>();
        //合计行写入
        if(sumItemList.contains("1")){
            // dsSum has one row, so this adds a single total row. Its rates are recomputed from
            // the summed amounts, not summed from the org rates. Its entry index is recorded in
            // colorRow for the background color set at the end.
            for (Row row : dsSum) {
                //添加医院基层合计行
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                //记录合计行
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname","医院基层合计",index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"),index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"),index);
                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"),index);
                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"),index);
                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"),index);
                // The rate block runs only when the summed monthly index is non-zero. When it is
                // zero, the rate and comparison cells of this row stay unset, while the amounts
                // above are still written.
                if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO) != 0){
                    // divide(..., 4, 4) keeps 4 decimals using rounding mode 4, which is HALF_UP.
                    // A kp amount of 1234.5 over an index of 5000 gives 0.2469, shown as "24.69%".
                    this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4))),index);
                    this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4))),index);
                    if(row.getBigDecimal("yrpg_amount_t_kp_yes") != null){
                        // The change since yesterday is measured against the index: (today's
                        // amount - yesterday's amount) / index. For example, (600 - 500) / 2000 =
                        // 0.0500, shown as "5.00%".
                        this.getModel().setValue("yrpg_compare_t_y_kp",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes"))).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_compare_t_y_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_t_cx_yes") != null){
                        this.getModel().setValue("yrpg_compare_t_y_cx",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes"))).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_compare_t_y_cx","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_t_kp_befor") != null){

                        // Growth against last month's reference amount is also measured against
                        // the index: (600 - 540) / 2000 = 0.0300, shown as "3.00%".
                        this.getModel().setValue("yrpg_rate_t_kp_add",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor"))).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_rate_t_kp_add","0.00%",index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_cx_add",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor"))).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_rate_t_cx_add","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            // The month-on-month ratio is amount / reference - 1: 660 / 600 =
                            // 1.1000, minus 1 is 0.1000, shown as "10.00%". A null or zero
                            // reference writes "0.00%" instead of dividing.
                            this.getModel().setValue("yrpg_compare_t_lm_kp",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_t_lm_cx",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }
                        else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO) == 0)){
                            // Same ratio rule for the _x amounts, using the _x reference from the
                            // cx last-month window after the cutoff.
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }
                        else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x",formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                    }

                    if(row.getBigDecimal("yrpg_year_acc_t_kp") != null){
                        // Year-to-date achievement is the accumulated amount over the index times
                        // the period number Month. For example, 9000 / (2000 × 6) = 0.7500, shown
                        // as "75.00%".
                        this.getModel().setValue("yrpg_accrate_t_kp",formatBigDecimal((row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4))),index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_year_acc_t_cx") != null){
                        this.getModel().setValue("yrpg_accrate_t_cx",formatBigDecimal((row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4))),index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_cx","0.00%",index);
                    }

                }

            }
        }

        // Code "5" adds a retail total row to this same grid. It reads the _r columns of
        // dsRetailSum into the _t cells and uses the same formulas.
        if(sumItemList.contains("5")){
            for (Row row : dsRetailSum) {
                // 添加零售合计行
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname","零售合计",index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_r"),index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_r_kp"),index);
                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_r_cx"),index);
                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"),index);
                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"),index);
                // Guards on the summed retail index, under the same rule as the first total row: a
                // zero index leaves the rate cells blank.
                if(row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4))),index);
                    this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4))),index);
                    if(row.getBigDecimal("yrpg_amount_r_kp_yes") != null){
                        this.getModel().setValue("yrpg_compare_t_y_kp",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_compare_t_y_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_cx_yes") != null){
                        this.getModel().setValue("yrpg_compare_t_y_cx",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_compare_t_y_cx","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_kp_befor") != null){

                        this.getModel().setValue("yrpg_rate_t_kp_add",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_rate_t_kp_add","0.00%",index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_cx_add",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_rate_t_cx_add","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_t_lm_kp",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_t_lm_cx",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }
                        else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx","0.00%",index);
                    }

                    if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }
                        else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp_x","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx_x","0.00%",index);
                    }

                    if(row.getBigDecimal("yrpg_year_acc_r_kp") != null){
                        // The retail year-to-date rate also uses Month from the org period,
                        // because all rows share that one period number.
                        this.getModel().setValue("yrpg_accrate_t_kp",formatBigDecimal((row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4))),index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_year_acc_r_cx") != null){
                        this.getModel().setValue("yrpg_accrate_t_cx",formatBigDecimal((row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4))),index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_t_cx","0.00%",index);
                    }
                }
            }
        }
        // dsSumUnion is dsSum stacked with dsRetailSum, whose _r columns were renamed to the
        // matching _t names in the same order, and then summed into one row. This total therefore
        // equals the org total plus the retail total, for example 3000 + 800 = 3800 for an amount.
        if(sumItemList.contains("2")) {
            for (Row row : dsSumUnion) {
                // 添加集团合计行
                int index = this.getModel().createNewEntryRow("yrpg_entry_hosandbase");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname", "集团合计", index);
                this.getModel().setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"), index);
                this.getModel().setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"), index);
                this.getModel().setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"), index);
                this.getModel().setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"), index);
                this.getModel().setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"), index);
                // Uses the same formulas as the first total row, applied to the combined totals.
                if (row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_t_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4))), index);
                    this.getModel().setValue("yrpg_rate_t_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4))), index);
                    if (row.getBigDecimal("yrpg_amount_t_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes"))).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_t_y_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes"))).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_t_y_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_kp_befor") != null) {

                        this.getModel().setValue("yrpg_rate_t_kp_add", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor"))).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_t_cx_add", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor"))).divide(row.getBigDecimal("yrpg_monthindex_t"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_t_cx_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_kp_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_t_lm_kp_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_t_lm_cx_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_t_lm_cx_x", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_year_acc_t_kp") != null) {
                        this.getModel().setValue("yrpg_accrate_t_kp", formatBigDecimal((row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)), 4, 4))), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_t_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_t_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_t_cx", formatBigDecimal((row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)), 4, 4))), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_t_cx", "0.00%", index);
                    }
                }
            }
        }
        // 合计行设置背景色
        EntryGrid entryGrid = this.getControl("yrpg_entry_hosandbase");
        // colorRow holds the entry indexes of the total rows created above. Only those rows get
        // the fixed background color, which sets them apart from the org rows. When no total row
        // was added, nothing is colored.
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }
    /**
     * Writes yrpg_entry_hos from the _h columns, with the same structure as setSumTab. Visible org
     * rows are sorted by yrpg_rate_h_cx descending, then a total row is added when code "3" is
     * granted, and then the total row is colored.
     */
    public void setHospitalTab(DataSet ds, DataSet dsHospital){
        //设置医院合计行--倒序
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_rate_h_cx desc"});
        for (Row row : dsNew) {
            // Uses the same two-stage filter as the other org grids: the platform permission
            // first, then the report permission org list.
            if (hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) {
                continue; // 无权限的组织跳过
            }else {
                if(!orgList.contains(row.getLong("yrpg_org"))){
                    continue; // 未配置查看的组织跳过
                }
            }
            int index = this.getModel().createNewEntryRow("yrpg_entry_hos");

            // The org and name go into this grid's _h-suffixed fields, yrpg_org_h and
            // yrpg_orgname_h. The numeric fields keep their dataset names.
            this.getModel().setValue("yrpg_org_h",row.getLong("yrpg_org"),index);
            this.getModel().setValue("yrpg_monthindex_h",row.getBigDecimal("yrpg_monthindex_h"),index);
            this.getModel().setValue("yrpg_amount_h_kp",row.getBigDecimal("yrpg_amount_h_kp"),index);

            this.getModel().setValue("yrpg_rate_h_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_h_kp")),index);
            this.getModel().setValue("yrpg_compare_h_y_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_h_y_kp")),index);
            this.getModel().setValue("yrpg_compare_h_lm_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_kp")),index);

            this.getModel().setValue("yrpg_accrate_h_kp",formatBigDecimal(row.getBigDecimal("yrpg_accrate_h_kp")),index);
            this.getModel().setValue("yrpg_amount_h_cx",row.getBigDecimal("yrpg_amount_h_cx"),index);

            this.getModel().setValue("yrpg_rate_h_cx",formatBigDecimal(row.getBigDecimal("yrpg_rate_h_cx")),index);
            this.getModel().setValue("yrpg_compare_h_y_cx",formatBigDecimal(row.getBigDecimal("yrpg_compare_h_y_cx")),index);
            this.getModel().setValue("yrpg_compare_h_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_cx")),index);

            this.getModel().setValue("yrpg_accrate_h_cx",formatBigDecimal(row.getBigDecimal("yrpg_accrate_h_cx")),index);

            this.getModel().setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"),index);
            this.getModel().setValue("yrpg_compare_h_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_kp_x")),index);
            this.getModel().setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"),index);

            this.getModel().setValue("yrpg_compare_h_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_h_lm_cx_x")),index);
            this.getModel().setValue("yrpg_orgname_h", row.getString("yrpg_orgname"),index);
            //较上月达成率增长
            if(row.getBigDecimal("yrpg_rate_h_kp_befor") != null){
                // Only the previous rate is checked for null here; the current rate is used as it
                // is. 0.30 minus 0.25 gives "5.00%".
                this.getModel().setValue("yrpg_rate_h_kp_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_h_kp").subtract(row.getBigDecimal("yrpg_rate_h_kp_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_h_kp_add","0.00%",index);
            }
            //出线
            if(row.getBigDecimal("yrpg_rate_h_cx_befor") != null && row.getBigDecimal("yrpg_rate_h_cx") != null){
                this.getModel().setValue("yrpg_rate_h_cx_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_h_cx").subtract(row.getBigDecimal("yrpg_rate_h_cx_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_h_cx_add","0.00%",index);
            }

        }
        //记录行索引，用于设置背景模拟合并行
        List<Integer> colorRow = new ArrayList<>();
        // dsHospital is the one-row sum of the _h columns over all org rows. Its rates are
        // recomputed from those sums.
        if(sumItemList.contains("3")) {
            // 添加合计行
            for (Row row : dsHospital) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_hos");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname_h", "医院合计", index);
                this.getModel().setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"), index);
                this.getModel().setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"), index);
                this.getModel().setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"), index);
                this.getModel().setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"), index);
                this.getModel().setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"), index);
                // A zero summed index leaves every rate cell of this total row unset.
                if (row.getBigDecimal("yrpg_monthindex_h").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_h_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4))), index);
                    this.getModel().setValue("yrpg_rate_h_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4))), index);
                    if (row.getBigDecimal("yrpg_amount_h_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_h_y_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_yes"))).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_h_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_h_y_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_yes"))).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_h_y_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_kp_befor") != null) {

                        this.getModel().setValue("yrpg_rate_h_kp_add", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_befor"))).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_h_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_h_cx_add", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_befor"))).divide(row.getBigDecimal("yrpg_monthindex_h"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_h_cx_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_h_kp_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            // A hospital kp total of 550 against a reference of 500 gives 1.1000 -
                            // 1 = 0.1000, shown as "10.00%".
                            this.getModel().setValue("yrpg_compare_h_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_amount_h_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_h_lm_kp", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_h_cx_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_h_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_amount_h_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_h_lm_cx", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_h_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_kp_x").divide(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_h_lm_kp_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_h_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_h_cx_x").divide(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_h_lm_cx_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_h_lm_cx_x", "0.00%", index);
                    }

                    if (row.getBigDecimal("yrpg_year_acc_h_kp") != null) {
                        // Uses the same year-to-date rule: the accumulated amount over the index
                        // times Month.
                        this.getModel().setValue("yrpg_accrate_h_kp", formatBigDecimal((row.getBigDecimal("yrpg_year_acc_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, 4))), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_h_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_h_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_h_cx", formatBigDecimal((row.getBigDecimal("yrpg_year_acc_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, 4))), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_h_cx", "0.00%", index);
                    }
                }
            }
        }
        EntryGrid entryGrid = this.getControl("yrpg_entry_hos");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }
    /**
     * Writes yrpg_entry_base from the _b columns. Org rows are sorted by yrpg_rate_b_cx
     * descending, then an optional total row is added under code "4", and then it is colored.
     */
    public void setBaseTab(DataSet ds,DataSet dsBase){
        //设置基层合计行--倒序
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_rate_b_cx desc"});
        for (Row row : dsNew) {
            // Uses the same two-stage filter: the platform permission first, then orgList.
            if (hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) {
                continue; // 无权限的组织跳过
            }else {
                if(!orgList.contains(row.getLong("yrpg_org"))){
                    continue; // 未配置查看的组织跳过
                }
            }
            int index = this.getModel().createNewEntryRow("yrpg_entry_base");

            // The org and name go into the _b-suffixed fields yrpg_org_b and yrpg_orgname_b.
            this.getModel().setValue("yrpg_org_b",row.getLong("yrpg_org"),index);
            this.getModel().setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"),index);
            this.getModel().setValue("yrpg_amount_b_kp",row.getBigDecimal("yrpg_amount_b_kp"),index);

            this.getModel().setValue("yrpg_rate_b_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_b_kp")),index);
            this.getModel().setValue("yrpg_compare_b_y_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_b_y_kp")),index);
            this.getModel().setValue("yrpg_compare_b_lm_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_kp")),index);
            this.getModel().setValue("yrpg_accrate_b_kp",formatBigDecimal(row.getBigDecimal("yrpg_accrate_b_kp")),index);

            this.getModel().setValue("yrpg_amount_b_cx",row.getBigDecimal("yrpg_amount_b_cx"),index);
            this.getModel().setValue("yrpg_rate_b_cx",formatBigDecimal(row.getBigDecimal("yrpg_rate_b_cx")),index);
            this.getModel().setValue("yrpg_compare_b_y_cx",formatBigDecimal(row.getBigDecimal("yrpg_compare_b_y_cx")),index);
            this.getModel().setValue("yrpg_compare_b_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_cx")),index);
            this.getModel().setValue("yrpg_accrate_b_cx",formatBigDecimal(row.getBigDecimal("yrpg_accrate_b_cx")),index);

            this.getModel().setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"),index);
            this.getModel().setValue("yrpg_compare_b_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_kp_x")),index);
            this.getModel().setValue("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"),index);

            this.getModel().setValue("yrpg_compare_b_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_b_lm_cx_x")),index);
            this.getModel().setValue("yrpg_orgname_b", row.getString("yrpg_orgname"),index);
            // Also stores the raw previous kp rate as a number in yrpg_rate_b_kp_befor, alongside
            // the formatted growth cell written next.
            this.getModel().setValue("yrpg_rate_b_kp_befor", row.getBigDecimal("yrpg_rate_b_kp_befor"),index);
            if(row.getBigDecimal("yrpg_rate_b_kp_befor") != null){
                // The growth is the current rate minus the previous one: 0.62 - 0.58 gives
                // "4.00%".
                this.getModel().setValue("yrpg_rate_b_kp_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_b_kp").subtract(row.getBigDecimal("yrpg_rate_b_kp_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_b_kp_add","0.00%",index);
            }
            //出线
            if(row.getBigDecimal("yrpg_rate_b_cx_befor") != null && row.getBigDecimal("yrpg_rate_b_cx") != null){
                this.getModel().setValue("yrpg_rate_b_cx_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_b_cx").subtract(row.getBigDecimal("yrpg_rate_b_cx_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_b_cx_add","0.00%",index);
            }
        }
        //记录行索引，用于设置背景模拟合并行
        List<Integer> colorRow = new ArrayList<>();
        // dsBase is the one-row sum of the _b columns over every org row, including orgs this user
        // cannot see.
        if(sumItemList.contains("4")) {
            // 添加合计行
            for (Row row : dsBase) {
                int index = this.getModel().createNewEntryRow("yrpg_entry_base");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname_b", "基层合计", index);
                this.getModel().setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"), index);
                this.getModel().setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"), index);
                this.getModel().setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"), index);
                this.getModel().setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"), index);
                this.getModel().setValue("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"), index);
                // The total row's rate cells are filled only when the summed base index is
                // non-zero.
                if (row.getBigDecimal("yrpg_monthindex_b").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_b_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4))), index);
                    this.getModel().setValue("yrpg_rate_b_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4))), index);
                    if (row.getBigDecimal("yrpg_amount_b_kp_yes") != null) {
                        this.getModel().setValue("yrpg_compare_b_y_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_yes"))).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_b_y_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_yes") != null) {
                        this.getModel().setValue("yrpg_compare_b_y_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_yes"))).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_compare_b_y_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_kp_befor") != null) {

                        this.getModel().setValue("yrpg_rate_b_kp_add", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_befor"))).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_b_kp_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_b_cx_add", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_befor"))).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)), index);
                    } else {
                        this.getModel().setValue("yrpg_rate_b_cx_add", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_b_kp_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            // The month-on-month ratio is written as "0.00%" when the reference
                            // sum is null or zero.
                            this.getModel().setValue("yrpg_compare_b_lm_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_amount_b_kp_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_b_lm_kp", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_b_cx_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_b_lm_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_amount_b_cx_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_b_lm_cx", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_cx", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_b_lm_kp_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_kp_x").divide(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_b_lm_kp_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_kp_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor") != null) {
                        if (!(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor").compareTo(BigDecimal.ZERO) == 0)) {
                            this.getModel().setValue("yrpg_compare_b_lm_cx_x", formatBigDecimal((row.getBigDecimal("yrpg_amount_b_cx_x").divide(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor"), 4, 4)).subtract(BigDecimal.ONE)), index);
                        } else {
                            this.getModel().setValue("yrpg_compare_b_lm_cx_x", "0.00%", index);
                        }
                    } else {
                        this.getModel().setValue("yrpg_compare_b_lm_cx_x", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_b_kp") != null) {
                        // The base year-to-date rate divides by index × Month: 4800 / (1000 × 6) =
                        // 0.8000, shown as "80.00%".
                        this.getModel().setValue("yrpg_accrate_b_kp", formatBigDecimal((row.getBigDecimal("yrpg_year_acc_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4))), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_b_kp", "0.00%", index);
                    }
                    if (row.getBigDecimal("yrpg_year_acc_b_cx") != null) {
                        this.getModel().setValue("yrpg_accrate_b_cx", formatBigDecimal((row.getBigDecimal("yrpg_year_acc_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4))), index);
                    } else {
                        this.getModel().setValue("yrpg_accrate_b_cx", "0.00%", index);
                    }

                }
            }
        }
        EntryGrid entryGrid = this.getControl("yrpg_entry_base");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }
    /**
     * Writes yrpg_entry_retail, keyed by yrpg_org_r. Rows are sorted by yrpg_rate_r_cx descending,
     * then an optional total row from dsRetail is added under code "6", and then it is colored.
     */
    public void setRetailTab(DataSet ds,DataSet dsRetail){
        //设置零售合计行--倒序
        DataSet dsNew = ds.orderBy(new String[]{"yrpg_rate_r_cx desc"});
        for (Row row : dsNew) {
            // The checks use yrpg_org_r. A retail org is also skipped when its name equals the
            // literal below, whatever its permissions.
            if (hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org_r"))) {
                continue; // 无权限的组织跳过
            }else {
                // 排除“零售自营电商”
                if(!orgList.contains(row.getLong("yrpg_org_r")) || row.getString("yrpg_orgname_r").equals("零售自营电商")){
                    continue; // 未配置查看的组织跳过
                }
            }
            int index = this.getModel().createNewEntryRow("yrpg_entry_retail");

            this.getModel().setValue("yrpg_org_r",row.getLong("yrpg_org_r"),index);
            // The name comes from the query alias yrpg_orgname_r (yrpg_org_r.name), not from a
            // lookup join.
            this.getModel().setValue("yrpg_orgname_r",row.getString("yrpg_orgname_r"),index);
            this.getModel().setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"),index);
            this.getModel().setValue("yrpg_amount_r_kp",row.getBigDecimal("yrpg_amount_r_kp"),index);

            this.getModel().setValue("yrpg_rate_r_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_r_kp")),index);
            this.getModel().setValue("yrpg_compare_r_y_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_r_y_kp")),index);
            this.getModel().setValue("yrpg_compare_r_lm_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_kp")),index);
            this.getModel().setValue("yrpg_accrate_r_kp",formatBigDecimal(row.getBigDecimal("yrpg_accrate_r_kp")),index);

            this.getModel().setValue("yrpg_amount_r_cx",row.getBigDecimal("yrpg_amount_r_cx"),index);
            this.getModel().setValue("yrpg_rate_r_cx",formatBigDecimal(row.getBigDecimal("yrpg_rate_r_cx")),index);
            this.getModel().setValue("yrpg_compare_r_y_cx",formatBigDecimal(row.getBigDecimal("yrpg_compare_r_y_cx")),index);
            this.getModel().setValue("yrpg_compare_r_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_cx")),index);
            this.getModel().setValue("yrpg_accrate_r_cx",formatBigDecimal(row.getBigDecimal("yrpg_accrate_r_cx")),index);

            this.getModel().setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"),index);
            this.getModel().setValue("yrpg_compare_r_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_kp_x")),index);
            this.getModel().setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"),index);

            this.getModel().setValue("yrpg_compare_r_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_r_lm_cx_x")),index);
            this.getModel().setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"),index);
            // Keeps the raw previous kp rate as a number next to the formatted growth.
            this.getModel().setValue("yrpg_rate_r_kp_befor", row.getBigDecimal("yrpg_rate_r_kp_befor"),index);
            if(row.getBigDecimal("yrpg_rate_r_kp_befor") != null){
                this.getModel().setValue("yrpg_rate_r_kp_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_r_kp").subtract(row.getBigDecimal("yrpg_rate_r_kp_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_r_kp_add","0.00%",index);
            }
            //出线
            if(row.getBigDecimal("yrpg_rate_r_cx_befor") != null && row.getBigDecimal("yrpg_rate_r_cx") != null){
                this.getModel().setValue("yrpg_rate_r_cx_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_r_cx").subtract(row.getBigDecimal("yrpg_rate_r_cx_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_r_cx_add","0.00%",index);
            }
        }
        //记录行索引，用于设置背景模拟合并行
        List<Integer> colorRow = new ArrayList<>();
        // Code "6" adds the retail total here. The same sum can also appear in the hosandbase grid
        // under code "5".
        if(sumItemList.contains("6")){
            for (Row row : dsRetail) {
                // 添加合计行
                int index = this.getModel().createNewEntryRow("yrpg_entry_retail");
                colorRow.add(index);
                this.getModel().setValue("yrpg_orgname_r","零售合计",index);
                this.getModel().setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"),index);
                this.getModel().setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"),index);
                this.getModel().setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"),index);
                this.getModel().setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"),index);
                this.getModel().setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"),index);
                // Guards on the summed retail index before any division.
                if(row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("yrpg_rate_r_kp", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4))),index);
                    this.getModel().setValue("yrpg_rate_r_cx", formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4))),index);
                    if(row.getBigDecimal("yrpg_amount_r_kp_yes") != null){
                        this.getModel().setValue("yrpg_compare_r_y_kp",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_compare_r_y_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_cx_yes") != null){
                        this.getModel().setValue("yrpg_compare_r_y_cx",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_compare_r_y_cx","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_kp_befor") != null){

                        this.getModel().setValue("yrpg_rate_r_kp_add",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_rate_r_kp_add","0.00%",index);
                    }
                    if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null) {
                        this.getModel().setValue("yrpg_rate_r_cx_add",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor"))).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)),index);
                    }else {
                        this.getModel().setValue("yrpg_rate_r_cx_add","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            // A retail kp total of 720 against a reference of 800 gives 0.9000 - 1
                            // = -0.1000, shown as "-10.00%".
                            this.getModel().setValue("yrpg_compare_r_lm_kp",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }else {
                            this.getModel().setValue("yrpg_compare_r_lm_kp","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_r_lm_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_r_lm_cx",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }
                        else {
                            this.getModel().setValue("yrpg_compare_r_lm_cx","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_r_lm_cx","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_r_lm_kp_x",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }
                        else {
                            this.getModel().setValue("yrpg_compare_r_lm_kp_x","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_r_lm_kp_x","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null){
                        if(!(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO) == 0)){
                            this.getModel().setValue("yrpg_compare_r_lm_cx_x",formatBigDecimal((row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"),4,4)).subtract(BigDecimal.ONE)),index);
                        }else {
                            this.getModel().setValue("yrpg_compare_r_lm_cx_x","0.00%",index);
                        }
                    }else {
                        this.getModel().setValue("yrpg_compare_r_lm_cx_x","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_year_acc_r_kp") != null){
                        this.getModel().setValue("yrpg_accrate_r_kp",formatBigDecimal((row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4))),index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_r_kp","0.00%",index);
                    }
                    if(row.getBigDecimal("yrpg_year_acc_r_cx") != null){
                        this.getModel().setValue("yrpg_accrate_r_cx",formatBigDecimal((row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4))),index);
                    }else {
                        this.getModel().setValue("yrpg_accrate_r_cx","0.00%",index);
                    }

                }

            }
        }
        EntryGrid entryGrid = this.getControl("yrpg_entry_retail");
        int[] rows = colorRow.stream().mapToInt(Integer::intValue).toArray();
        if (rows.length > 0) {
            entryGrid.setRowBackcolor("#DDEBF7", rows);
        }
    }
    /**
     * Writes yrpg_entry_office. It attaches each office's display order and the matching
     * yrpg_totalsale monthly index for the current year, sorts by that index descending and then
     * by the order ascending, and writes the visible rows. This grid gets no total rows.
     */
    public void setOfficeTab(DataSet ds){
        //设置科室行 --二级标题科室名称转换
        DataSet officeDs =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg office,yrpg_number", null, null);
        // Takes the current year used to pick this year's yrpg_totalsale records.
        int year = Calendar.getInstance().get(Calendar.YEAR); // 获取当前年份
        // Reads every yrpg_totalsale entry with no query filter. This year's records are selected
        // afterwards by the DataSet filter.
        DataSet thisIndexDs =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_totalsale", "yrpg_year,entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex", null, null);
        // The filter compares TO_CHAR(yrpg_year,'yyyy') with the current year as four-digit text.
        thisIndexDs = thisIndexDs.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'");
        // The first join adds yrpg_number by office id. The second adds yrpg_monindex by matching
        // yrpg_org_o against yrpg_hoscode. The final select drops both helper columns after they
        // have been used for the sort. Offices with no match get nulls in those helper columns.
        ds = ds.leftJoin(officeDs)
                .on("yrpg_office","office")
                .select(new String[]{"yrpg_org_o","yrpg_office", "yrpg_officename","yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp",
                        "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp", "yrpg_amount_o_cx","yrpg_rate_o_cx",
                        "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx","yrpg_amount_o_kp_x",
                        "yrpg_compare_o_lm_kp_x","yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x",
                        "yrpg_orgname","yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor"},
                        new String[]{"yrpg_number"})
                .finish()
                .leftJoin(thisIndexDs)
                .on("yrpg_org_o","yrpg_hoscode")
                .select(new String[]{"yrpg_org_o","yrpg_office", "yrpg_officename","yrpg_monthindex_o", "yrpg_amount_o_kp",
                        "yrpg_rate_o_kp", "yrpg_compare_o_y_kp",
                        "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp", "yrpg_amount_o_cx","yrpg_rate_o_cx",
                        "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx","yrpg_amount_o_kp_x",
                        "yrpg_compare_o_lm_kp_x","yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x",
                        "yrpg_orgname","yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor","yrpg_number"},
                        new String[]{"yrpg_monindex"})
                .finish()
                .orderBy(new String[]{"yrpg_monindex desc","yrpg_number asc"})
                .select(new String[]{"yrpg_org_o","yrpg_office", "yrpg_officename","yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp",
                        "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp", "yrpg_amount_o_cx","yrpg_rate_o_cx",
                        "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx","yrpg_amount_o_kp_x",
                        "yrpg_compare_o_lm_kp_x","yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x",
                        "yrpg_orgname","yrpg_rate_o_kp_befor","yrpg_rate_o_cx_befor"
                });
        for (Row row : ds) {
            // Uses the platform org check on yrpg_org_o, then requires the office to be among the
            // user's permission offices. orgList is not consulted here.
            if (hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org_o"))) {
                continue; // 无权限的组织跳过
            }else {
                if(!officeList.contains(row.getLong("yrpg_office"))){
                    continue; // 未配置查看的科室跳过
                }
            }
            int index = this.getModel().createNewEntryRow("yrpg_entry_office");

            this.getModel().setValue("yrpg_org_o",row.getLong("yrpg_org_o"),index);
            this.getModel().setValue("yrpg_office",row.getLong("yrpg_office"),index);
            // yrpg_officename and yrpg_orgname come from the yrpg_exp_saledailyset record joined
            // by office in afterCreateNewData.
            this.getModel().setValue("yrpg_officename",row.getString("yrpg_officename"),index);
            this.getModel().setValue("yrpg_monthindex_o",row.getBigDecimal("yrpg_monthindex_o"),index);

            this.getModel().setValue("yrpg_amount_o_kp",row.getBigDecimal("yrpg_amount_o_kp"),index);
            this.getModel().setValue("yrpg_rate_o_kp", formatBigDecimal(row.getBigDecimal("yrpg_rate_o_kp")),index);
            this.getModel().setValue("yrpg_compare_o_y_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_o_y_kp")),index);
            this.getModel().setValue("yrpg_compare_o_lm_kp",formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_kp")),index);
            this.getModel().setValue("yrpg_accrate_o_kp",formatBigDecimal(row.getBigDecimal("yrpg_accrate_o_kp")),index);

            this.getModel().setValue("yrpg_amount_o_cx",row.getBigDecimal("yrpg_amount_o_cx"),index);
            this.getModel().setValue("yrpg_rate_o_cx",formatBigDecimal(row.getBigDecimal("yrpg_rate_o_cx")),index);
            this.getModel().setValue("yrpg_compare_o_y_cx",formatBigDecimal(row.getBigDecimal("yrpg_compare_o_y_cx")),index);
            this.getModel().setValue("yrpg_compare_o_lm_cx", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_cx")),index);
            this.getModel().setValue("yrpg_accrate_o_cx",formatBigDecimal(row.getBigDecimal("yrpg_accrate_o_cx")),index);

            this.getModel().setValue("yrpg_amount_o_kp_x", row.getBigDecimal("yrpg_amount_o_kp_x"),index);
            this.getModel().setValue("yrpg_compare_o_lm_kp_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_kp_x")),index);
            this.getModel().setValue("yrpg_amount_o_cx_x", row.getBigDecimal("yrpg_amount_o_cx_x"),index);

            this.getModel().setValue("yrpg_compare_o_lm_cx_x", formatBigDecimal(row.getBigDecimal("yrpg_compare_o_lm_cx_x")),index);
            this.getModel().setValue("yrpg_orgname_o", row.getString("yrpg_orgname"),index);
            // Keeps the raw previous kp rate next to the formatted growth cell.
            this.getModel().setValue("yrpg_rate_o_kp_befor",  row.getBigDecimal("yrpg_rate_o_kp_befor"),index);
            if(row.getBigDecimal("yrpg_rate_o_kp_befor") != null){
                this.getModel().setValue("yrpg_rate_o_kp_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_o_kp").subtract(row.getBigDecimal("yrpg_rate_o_kp_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_o_kp_add","0.00%",index);
            }
            //出线
            if(row.getBigDecimal("yrpg_rate_o_cx_befor") != null && row.getBigDecimal("yrpg_rate_o_cx") != null){
                // The cx growth is the current cx rate minus the stored previous one. A null
                // previous rate writes "0.00%".
                this.getModel().setValue("yrpg_rate_o_cx_add",formatBigDecimal(row.getBigDecimal("yrpg_rate_o_cx").subtract(row.getBigDecimal("yrpg_rate_o_cx_befor"))),index);
            }else {
                this.getModel().setValue("yrpg_rate_o_cx_add","0.00%",index);
            }


        }
    }
    /**
     * Returns the YXQJ period that comes before the given one, reading only id and enddate.
     * Periods 2 to 12 give number - 1 in the same year, and period 1 gives period 12 of the
     * previous year. A null period or a number outside 1-12 returns null.
     */
    public static DynamicObject getBeforePeriod( DynamicObject period) {
        if (period != null) {
            // 获取当前期间的编号和年份
            int periodNumber = period.getInt("periodnumber");
            int periodYear = period.getInt("periodyear");
            int beforePeriodNumber = 0;

            // 计算前一个期间的编号和年份
            if (periodNumber > 1 && periodNumber <= 12) {
                // For example, period 5 of a year looks up period 4 of that same year.
                beforePeriodNumber = periodNumber - 1;
                // 构建查询条件
                QFilter numberFilter = new QFilter("periodnumber", "=", beforePeriodNumber);
                QFilter yearFilter = new QFilter("periodyear", "=", periodYear);
                // 期间类型
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                // 执行查询并获取结果
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,enddate",
                        new QFilter[]{numberFilter, yearFilter, type});

                // 返回前一个期间的 DynamicObject
                return beforePeriod;

            } else if (periodNumber == 1) {
                // 如果当前是第一个期间，前一个期间应该是上一年的最后一个期间
                beforePeriodNumber = 12;
                // Period 1 looks up period 12 of the year before. If that period record does not
                // exist, queryOne yields null.
                periodYear = periodYear - 1;
                // 构建查询条件
                QFilter numberFilter = new QFilter("periodnumber", "=", beforePeriodNumber);
                QFilter yearFilter = new QFilter("periodyear", "=", periodYear);
                // 期间类型
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                // 执行查询并获取结果
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,enddate",
                        new QFilter[]{numberFilter, yearFilter, type});

                // 返回前一个期间的 DynamicObject
                return beforePeriod;
            } else {
                // 期间编号无效，返回null
                return null;
            }
        }
        // 如果当前期间为空，返回null
        return null;
    }
    /**
     * Concatenates two arrays into a new one, first then second. Duplicates are kept, so {"a","b"}
     * and {"b"} give {"a","b","b"}. Neither input array is changed.
     */
    public String[] mergeArrays(String[] first, String[] second) {
        // 计算新数组的长度
        int newSize = first.length + second.length;
        // 创建新数组
        String[] merged = new String[newSize];

        // 复制第一个数组的元素到新数组
        System.arraycopy(first, 0, merged, 0, first.length);
        // 复制第二个数组的元素到新数组
        System.arraycopy(second, 0, merged, first.length, second.length);

        return merged;
    }
    private String formatBigDecimal(BigDecimal obj) {
        // Turns a fraction into percent text with two decimals, rounding half up: 0.12345 becomes
        // "12.35%". Null gives "0.00" without a percent sign, unlike the "0.00%" literals written
        // by the callers.
        return obj == null ? "0.00" : obj.multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
    }
    /**
     * Returns the rows of one kp bill dated in [startCal, endCal). When the window has no bill, it
     * moves both calendars back an hour and calls itself again, trying up to 24 windows. The
     * Calendar objects are changed in place, so callers see where the search ended.
     */
    private DataSet getKpDataSet(String selectField,Calendar startCal ,Calendar endCal){
        QFilter dayLargeFilter = new QFilter("yrpg_date", ">=",startCal.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date", "<", endCal.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);
        //开票
        QFilter billNoFilter = null;
        DataSet ds = null;
        // Picks one bill number in the window. Only that bill's rows are returned, so two bills in
        // the same hour never mix in one dataset.
        DynamicObject dsBill=QueryServiceHelper.queryOne( "yrpg_exp_sale_kpdailybill", "billno", new QFilter[]{dateFilter});
        if(dsBill != null){
            String billNo=dsBill.getString("billno");
            billNoFilter = new QFilter("billno", "=",billNo);
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField,    new QFilter[]{dateFilter,billNoFilter} , null);
            // A hit resets the shared retry counter, so the next caller gets its own 24 tries.
            kpTime=0;
        }
        if(ds == null){
            // 当前时段无开票单，往前推一小时再查
            startCal.add(Calendar.HOUR_OF_DAY, -1);
            endCal.add(Calendar.HOUR_OF_DAY, -1);
            kpTime++;
            if(kpTime >= 24){
                // Shown after 24 empty windows. The query below reuses the last window's filter,
                // which just found no bill, so the returned set has no rows: first-row reads find
                // nothing and joins see null columns.
                this.getView().showMessage("无法查询到24小时内的开票数据请检查");
                kpTime=0;
                // 24小时内无开票单，返回空数据集
                return QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField,    new QFilter[]{dateFilter} , null);
            }
            // Each retry recurses once, so the depth is at most 24.
            ds = getKpDataSet(selectField,startCal ,endCal );
        }
        return ds;
    }
    /**
     * Reads every daily bill row dated in [startCal, endCal), across all bills in the window
     * rather than one bill like the kp read. With no rows, it clears isNowDate, moves both
     * calendars back one day in place and queries once more. A second empty result is returned as
     * it is.
     */
    private DataSet getCxDataSet(String selectField,Calendar startCal ,Calendar endCal){
        QFilter dayLargeFilter = new QFilter("yrpg_date", ">=",startCal.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date", "<", endCal.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);
        //出线
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField,    new QFilter[]{dateFilter} , null);
        if(!ds.hasNext()){
            // 当日无数据，取前一天
            isNowDate = false;
            // The move changes the caller's calendars too: a todayStartCal on the 15th becomes the
            // 14th, and later windows built from it start there.
            startCal.add(Calendar.DAY_OF_MONTH, -1);
            endCal.add(Calendar.DAY_OF_MONTH, -1);

            QFilter dayLargeFilter1 = new QFilter("yrpg_date", ">=",startCal.getTime());
            QFilter dayLessFilter1 = new QFilter("yrpg_date", "<", endCal.getTime());
            QFilter dateFilter1 = dayLargeFilter1.and(dayLessFilter1);

            // Makes only one fallback. A day with no data on the previous day as well gives an
            // empty set, and isNowDate stays false.
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField,    new QFilter[]{dateFilter1} , null);
        }
        return ds;
    }
}
