/*
 * Builds the data behind a mobile daily sales report for the current user. It reads the user's
 * rows in the yrpg_exp_saledailyperm record into org, office, sale-team and sum-item lists, and
 * uses the sale-team codes to pick which tabs are shown and which one opens. It then sets up
 * hourly, daily, yesterday and one-month-back time windows and queries "kp" and "cx" data through
 * getKpDataSet and getCxDataSet. The results are joined by hospital/base org, retail org and
 * office, and grand totals are computed. Everything is stored in fields that the rest of the
 * plugin reads later.
 */
package yrpg.slm.exp.rpt.v2;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Form plugin for the mobile report table that also listens for column creation and tab selection.
 * getNewDataSet must run before anything reads the DataSet and list fields below, because it is
 * the only shown code that fills them.
 */
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {


    /**
     * Holds the class name, the same string the queries below pass directly as their algo key.
     */
    private final String algoKey = this.getClass().getName(); //算法keyname
    /**
     * While true, getNewDataSet activates one tab based on the sale-team codes. When false, it
     * leaves the current tab alone and only hides tabs.
     */
    private Boolean isJump = true;//是否跳转第一页签


    /**
     * Empty unless the user lacks all-org permission, in which case the end of getNewDataSet
     * replaces it with the permitted org ids.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    /**
     * These lists are only appended to in getNewDataSet and never cleared there. A second call
     * therefore adds the same ids and codes again after the ones already present.
     */
    List<Long> orgList = new ArrayList<>();
    List<Long> officeList = new ArrayList<>();
    List<String> saleTeamList = new ArrayList<>();

    /**
     * Receives the comma-separated sum-item codes of every matching permission entry, in entry
     * order, with duplicates kept.
     */
    List<String> sumItemList = new ArrayList<>();


    /**
     * Per-org, per-retail-org and per-office detail rows, each joined with the prior-month rate
     * columns. They stay null when the user has no permission record, because getNewDataSet
     * returns before building them.
     */
    private DataSet dsEndNew;
    private DataSet dsRetailEndNew;
    private DataSet dsOfficeEndNew;

    /**
     * Single-row totals produced by a keyless groupBy. dsSum totals the _t columns, dsHospitalSum
     * the _h columns and dsRetailSum the _r columns. dsRetailEndNew keeps no yes/befor/nowBefor
     * columns, so those figures exist only in these totals.
     */
    private DataSet dsSum;
    private DataSet dsRetailSum;
    private DataSet dsHospitalSum;

    /**
     * Single-row totals of the _b columns of the per-org data, built the same way as dsSum.
     */
    private DataSet dsBaseSum;


    /**
     * Set from the periodnumber of the bd_period row that contains the current hour start. This is
     * separate from the calendar month the method uses for the label.
     */
    private int Month = 0;
    /**
     * Increased by one on every getNewDataSet call before it picks the prior-month day. On a first
     * call from its initial 0 it becomes 1.
     */
    private int kpday = 0;
    /**
     * Hour of day, 0 to 23, captured at the start of the time-window setup. It becomes the start
     * of the current hourly kp window.
     */
    private int hour = 0;
    /**
     * Chooses the shape of the yesterday and one-month-back windows. True gives a one-day cx
     * window starting on the same date last month. False moves the starts back one more day.
     */
    private boolean isNowDate = true;
    private int kpTime = 0;

    /**
     * Permission record of the current user. It is null when none matches, and getNewDataSet then
     * stops right after loading it.
     */
    private DynamicObject saleDailyPer = null;






    /**
     * Runs the whole load in a fixed order: permission lists, tab state, time windows, kp/cx
     * queries, joins, totals, then permitted orgs. Each later query reads calendars built earlier,
     * so the steps cannot be reordered freely.
     */
    public void getNewDataSet() {


        // The current user id is matched against the masterid of each entry's yrpg_user. It is
        // used both for the record lookup and for the entry filter below.
        long userId = RequestContext.get().getCurrUserId();
        QFilter userQfilter = new QFilter("entryentity.yrpg_user.masterid", "=", userId);
        this.saleDailyPer = BusinessDataServiceHelper.loadSingle("yrpg_exp_saledailyperm", "entryentity,yrpg_user,yrpg_org,yrpg_office,yrpg_saleteam,yrpg_sumitem", new QFilter[]{userQfilter});
// Without a permission record nothing below runs: tabs keep their default visibility, and every
// DataSet field stays null.
if (this.saleDailyPer == null) {
            return;
        }
		
        DynamicObjectCollection entryentity = this.saleDailyPer.getDynamicObjectCollection("entryentity");

        // The loaded record can hold entries for other users, so only entries whose yrpg_user
        // masterid equals the boxed userId are kept. The stored value must be a Long of the same
        // value for equals to match.
        Object[] entry = entryentity.stream().filter(t -> ((DynamicObject) t.get("yrpg_user")).get("masterid").equals(userId)).toArray();

        for (Object ent : entry) {


            DynamicObjectCollection orgCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_org");
            DynamicObjectCollection officeCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_office");
            // Both fields must be non-null or toString throws. trim only strips the ends of the
            // whole string, so "1, 3" splits into "1" and " 3", and a later contains("3") would
            // not find it.
            String[] saleTeamCol = ((DynamicObject) ent).get("yrpg_saleteam").toString().trim().split(",");
            String[] sumItemCol = ((DynamicObject) ent).get("yrpg_sumitem").toString().trim().split(",");

            for (DynamicObject col : orgCol) {


                // Each multi-select row keeps its referenced object at property index 1, and the
                // org's masterid is taken from that object. Offices are read the same way below.
                long orgId = ((DynamicObject) col.get(1)).getLong("masterid");
                this.orgList.add(orgId);
        }
            for (DynamicObject col : officeCol) {

                long officeId = ((DynamicObject) col.get(1)).getLong("masterid");
                this.officeList.add(officeId);
            }


            // Codes are copied as they are, so duplicates from several entries stay in the list.
            for (String col : saleTeamCol) {


                this.saleTeamList.add(col);
            }

            for (String col : sumItemCol) {


                this.sumItemList.add(col);
            }

        }

        // A missing tab control here would make tab null, so the yrpg_tabap control must exist on
        // the form.
        if(this.isJump){


            Tab tab = this.getControl("yrpg_tabap");
            // The checks run from code "5" down to "1", so the last matching call wins and the
            // lowest code present ends up active. For example, with codes ["2","4"],
            // yrpg_tabpage_r is activated first and then yrpg_tabpage_h, which stays active.
            if(this.saleTeamList.contains("5")){
                tab.activeTab("yrpg_tabpage_o");
            }
            if(this.saleTeamList.contains("4")){
                tab.activeTab("yrpg_tabpage_r");
            }
            if(this.saleTeamList.contains("3")){
                tab.activeTab("yrpg_tabpage_b");
            }if(this.saleTeamList.contains("2")){
                tab.activeTab("yrpg_tabpage_h");
            }
            if(this.saleTeamList.contains("1")){
                tab.activeTab("yrpg_tabpage_t");
            }
            tab.getCurrentTab();


        }

        // Visibility is independent of isJump. Every tab whose code is missing is hidden, so a
        // user whose list holds only "3" sees only yrpg_tabpage_b.
        if(!this.saleTeamList.contains("1")){
            this.getView().setVisible(Boolean.FALSE,"yrpg_tabpage_t");
        }
        if(!this.saleTeamList.contains("2")){
            this.getView().setVisible(Boolean.FALSE,"yrpg_tabpage_h");
        }
        if(!this.saleTeamList.contains("3")){
            this.getView().setVisible(Boolean.FALSE,"yrpg_tabpage_b");
        }
        if(!this.saleTeamList.contains("4")){
            this.getView().setVisible(Boolean.FALSE,"yrpg_tabpage_r");
        }
        if(!this.saleTeamList.contains("5")){
            this.getView().setVisible(Boolean.FALSE,"yrpg_tabpage_o");
        }

        // LocalTime and the Calendar instances below each read the clock separately. A call made
        // right at an hour boundary could see different hours, and hour is the value used to build
        // both hourly calendars.
        LocalTime currentTime = LocalTime.now();
        // 获取当前时间的小时
        this.hour = currentTime.getHour();

        // The current hourly kp window starts at the top of the current hour. At 14:37:12,
        // calendar becomes today 14:00:00.000.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so one is added. MONTH 0 gives 1. This local value only
        // feeds the label text.
        int Month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The window ends at the next full hour. At hour 23, HOUR_OF_DAY is set to 24, and the
        // default lenient Calendar rolls that over to next day 00:00.
        Calendar calendarEnd = Calendar.getInstance();
        // 调整至下一个小时的0分0秒
        calendarEnd.set(Calendar.HOUR_OF_DAY, this.hour+1);
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);
        calendarEnd.set(Calendar.MILLISECOND, 0);

        // Today at 00:00. It is the start of today's cx window and the end of yesterday's cx
        // window.
        Calendar queryEnd = Calendar.getInstance();
        // 调整至当天的00:00:00
        queryEnd.set(Calendar.HOUR_OF_DAY, 0);
        queryEnd.set(Calendar.MINUTE, 0);
        queryEnd.set(Calendar.SECOND, 0);
        queryEnd.set(Calendar.MILLISECOND, 0);

        // Tomorrow at 00:00, so today's cx window is [today 00:00, tomorrow 00:00).
        Calendar queryEndC = Calendar.getInstance();
        queryEndC.add(Calendar.DATE, +1);
        // 调整至次日的00:00:00
        queryEndC.set(Calendar.HOUR_OF_DAY, 0);
        queryEndC.set(Calendar.MINUTE, 0);
        queryEndC.set(Calendar.SECOND, 0);
        queryEndC.set(Calendar.MILLISECOND, 0);

        // Yesterday at 00:00, the start of yesterday's cx window.
        Calendar queryStartC = Calendar.getInstance();
        queryStartC.add(Calendar.DATE, -1);
        queryStartC.set(Calendar.HOUR_OF_DAY, 0);
        queryStartC.set(Calendar.MINUTE, 0);
        queryStartC.set(Calendar.SECOND, 0);
        queryStartC.set(Calendar.MILLISECOND, 0);

        // A fixed cutoff instant at midnight on a hard-coded year, month and day. It is compared
        // with the current hour start to decide where prior-month figures come from.
        Calendar queryTime = Calendar.getInstance();
        queryTime.set(Calendar.YEAR,2024);
        queryTime.set(Calendar.MONTH, 9);
        queryTime.set(Calendar.DATE, 11);
        queryTime.set(Calendar.HOUR_OF_DAY, 0);
        queryTime.set(Calendar.MINUTE, 0);
        queryTime.set(Calendar.SECOND, 0);
        queryTime.set(Calendar.MILLISECOND, 0);
        Date dtFilterQ = queryTime.getTime();





        Label label = this.getView().getControl("yrpg_labelap");
        // Title shows the calendar month and day, e.g. "（3月5日）". If dsKp later yields a row, the
        // same label is given the kp update time instead.
        label.setText("营销工作报表（"+String.valueOf(Month)+"月"+String.valueOf(day)+"日"+"）");

        QFilter qFiterDate = new QFilter("yrpg_date", ">=", calendar.getTime());

        // Each entry field is aliased to its bare name so the join, groupBy and select arrays
        // below can address it without the entry prefix. Any new field added here must also be
        // added to selectKpDsField to survive the join.
        String selectKpField = "yrpg_date,"
                + "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                + "yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,"
                + "yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_y_kp yrpg_compare_t_y_kp,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp yrpg_compare_t_lm_kp,"
                + "yrpg_entry_hosandbase.yrpg_accrate_t_kp yrpg_accrate_t_kp,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,"
                + "yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_y_kp yrpg_compare_h_y_kp,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp yrpg_compare_h_lm_kp,"
                + "yrpg_entry_hosandbase.yrpg_accrate_h_kp yrpg_accrate_h_kp,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,"
                + "yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_y_kp yrpg_compare_b_y_kp,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp yrpg_compare_b_lm_kp,"
                + "yrpg_entry_hosandbase.yrpg_accrate_b_kp yrpg_accrate_b_kp,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_year_acc_t_kp yrpg_year_acc_t_kp,"
                + "yrpg_entry_hosandbase.yrpg_year_acc_h_kp yrpg_year_acc_h_kp,"
                + "yrpg_entry_hosandbase.yrpg_year_acc_b_kp yrpg_year_acc_b_kp";

        // The retail entry also brings the org name under the alias yrpg_orgname_r. That is why
        // retail rows need no join against a name table, unlike the hospital/base rows.
        String selectKpFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                + "yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,"
                + "yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,"
                + "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,"
                + "yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp,"
                + "yrpg_entry_retail.yrpg_compare_r_y_kp yrpg_compare_r_y_kp,"
                + "yrpg_entry_retail.yrpg_compare_r_lm_kp yrpg_compare_r_lm_kp,"
                + "yrpg_entry_retail.yrpg_accrate_r_kp yrpg_accrate_r_kp,"
                + "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,"
                + "yrpg_entry_retail.yrpg_compare_r_lm_kp_x yrpg_compare_r_lm_kp_x,"

                + "yrpg_entry_retail.yrpg_year_acc_r_kp yrpg_year_acc_r_kp";
        // Office rows keep both the org and the office. The office, not the org, is the key for
        // the joins below.
        String selectKpFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"
                + "yrpg_entry_office.yrpg_office yrpg_office,"
                + "yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,"
                + "yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,"
                + "yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp,"
                + "yrpg_entry_office.yrpg_compare_o_y_kp yrpg_compare_o_y_kp,"
                + "yrpg_entry_office.yrpg_compare_o_lm_kp yrpg_compare_o_lm_kp,"
                + "yrpg_entry_office.yrpg_accrate_o_kp yrpg_accrate_o_kp,"
                + "yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,"
                + "yrpg_entry_office.yrpg_compare_o_lm_kp_x yrpg_compare_o_lm_kp_x";

        // All three kp sets use the same hourly window, [calendar, calendarEnd).
        DataSet dsKp = getKpDataSet(selectKpField,calendar,calendarEnd);
        DataSet dsKpByRetail = getKpDataSet(selectKpFieldRetail,calendar,calendarEnd);
        DataSet dsKpByOffice = getKpDataSet(selectKpFieldOffice,calendar,calendarEnd);




        // The cx string also selects the kp_x fields. The full join below takes kp_x only from the
        // kp side, because selectCxDsField does not list them.
        String selectCxField = "yrpg_date,"
                + "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                + "yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,"
                + "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_y_cx yrpg_compare_t_y_cx,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx yrpg_compare_t_lm_cx,"
                + "yrpg_entry_hosandbase.yrpg_accrate_t_cx yrpg_accrate_t_cx,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x yrpg_compare_t_lm_cx_x,"
                + "yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx,"
                + "yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_y_cx yrpg_compare_h_y_cx,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx yrpg_compare_h_lm_cx,"
                + "yrpg_entry_hosandbase.yrpg_accrate_h_cx yrpg_accrate_h_cx,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x yrpg_compare_h_lm_cx_x,"
                + "yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx,"
                + "yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_y_cx yrpg_compare_b_y_cx,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx yrpg_compare_b_lm_cx,"
                + "yrpg_entry_hosandbase.yrpg_accrate_b_cx yrpg_accrate_b_cx,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x,"
                + "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x yrpg_compare_b_lm_cx_x,"
                + "yrpg_entry_hosandbase.yrpg_year_acc_t_cx yrpg_year_acc_t_cx,"
                + "yrpg_entry_hosandbase.yrpg_year_acc_h_cx yrpg_year_acc_h_cx,"
                + "yrpg_entry_hosandbase.yrpg_year_acc_b_cx yrpg_year_acc_b_cx";

        String selectCxFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                + "yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,"
                + "yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,"
                + "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx,"
                + "yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx,"
                + "yrpg_entry_retail.yrpg_compare_r_y_cx yrpg_compare_r_y_cx,"
                + "yrpg_entry_retail.yrpg_compare_r_lm_cx yrpg_compare_r_lm_cx,"
                + "yrpg_entry_retail.yrpg_accrate_r_cx yrpg_accrate_r_cx,"
                + "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x,"
                + "yrpg_entry_retail.yrpg_compare_r_lm_cx_x yrpg_compare_r_lm_cx_x,"
                + "yrpg_entry_retail.yrpg_year_acc_r_cx yrpg_year_acc_r_cx";

        String selectCxFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"
                + "yrpg_entry_office.yrpg_office yrpg_office,"
                + "yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,"
                + "yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx,"
                + "yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx,"
                + "yrpg_entry_office.yrpg_compare_o_y_cx yrpg_compare_o_y_cx,"
                + "yrpg_entry_office.yrpg_compare_o_lm_cx yrpg_compare_o_lm_cx,"
                + "yrpg_entry_office.yrpg_accrate_o_cx yrpg_accrate_o_cx,"
                + "yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x,"
                + "yrpg_entry_office.yrpg_compare_o_lm_cx_x yrpg_compare_o_lm_cx_x";

        // The cx sets use the whole-day window from today 00:00 to tomorrow 00:00, unlike the
        // hourly kp window.
        DataSet dsCx = getCxDataSet(selectCxField,queryEnd,queryEndC);
        DataSet dsCxByRetail = getCxDataSet(selectCxFieldRetail,queryEnd,queryEndC);
        DataSet dsCxByOffice = getCxDataSet(selectCxFieldOffice,queryEnd,queryEndC);

        // 遍历 DataSet 获取时间戳
        Iterator<Row> iteratorKp = dsKp.copy().iterator(); // 需要重新创建迭代器
        // Only the first row's yrpg_date is shown, formatted to the minute as yyyy/MM/dd HH:mm. An
        // empty dsKp leaves the label with its earlier title text.
        if (iteratorKp.hasNext()) {
            Row row = iteratorKp.next();
            Date timestamp = row.getDate("yrpg_date");
            Label labelTime = this.getView().getControl("yrpg_labelap");
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
            labelTime.setText("开票数据更新时间:"+ft.format(timestamp));
        }
        Iterator<Row> iteratorCx = dsCx.copy().iterator(); // 需要重新创建迭代器
        // cx gets its own label, yrpg_labelap1, so both update times can show at once. It is left
        // unchanged when dsCx is empty.
        if (iteratorCx.hasNext()) {
            Row row = iteratorCx.next();
            Date timestampCx = row.getDate("yrpg_date");
            Label labelTime = this.getView().getControl("yrpg_labelap1");
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
            labelTime.setText("纯销数据更新时间:"+ft.format(timestampCx));
        }




        // These arrays must name the aliases from the select strings exactly. The kp array carries
        // the key and month-index columns, and the cx arrays carry only cx measures, so each
        // output column comes from one side.
        String[] selectKpDsField = {"yrpg_org", "yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp","yrpg_compare_t_lm_kp", "yrpg_accrate_t_kp","yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x", "yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp", "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp", "yrpg_accrate_h_kp","yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x", "yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp", "yrpg_compare_b_y_kp","yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp","yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x", "yrpg_year_acc_t_kp", "yrpg_year_acc_h_kp", "yrpg_year_acc_b_kp"};
        String[] selectKpDsRetailField = {"yrpg_org_r", "yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp","yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp","yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x","yrpg_year_acc_r_kp"};

        String[] selectKpDsOfficeField = {"yrpg_org_o", "yrpg_office", "yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp","yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x"};


        String[] selectCxDsField = {"yrpg_amount_t_cx", "yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx","yrpg_accrate_t_cx", "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x", "yrpg_amount_h_cx", "yrpg_rate_h_cx", "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx","yrpg_accrate_h_cx", "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x", "yrpg_amount_b_cx", "yrpg_rate_b_cx", "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx","yrpg_accrate_b_cx", "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x","yrpg_year_acc_t_cx", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_cx"};
        String[] selectCxDsRetailField = {"yrpg_amount_r_cx", "yrpg_rate_r_cx","yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx","yrpg_accrate_r_cx", "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x","yrpg_year_acc_r_cx"};
        String[] selectCxDsOfficeField = {"yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx","yrpg_accrate_o_cx", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};

        // A full join keeps keys present on either side. An org with cx rows but no kp rows in the
        // hour still appears, with null kp columns, and vice versa.
        DataSet ds = dsKp.fullJoin(dsCx).on("yrpg_org", "yrpg_org").select(selectKpDsField, selectCxDsField).finish();
        DataSet dsByRetail = dsKpByRetail.fullJoin(dsCxByRetail).on("yrpg_org_r", "yrpg_org_r").select(selectKpDsRetailField, selectCxDsRetailField).finish();
        DataSet dsByOffice = dsKpByOffice.fullJoin(dsCxByOffice).on("yrpg_office", "yrpg_office").select(selectKpDsOfficeField, selectCxDsOfficeField).finish();

        // Yesterday's kp window is yesterday 16:00 to 17:00. Adding zero months leaves the date
        // unchanged.
        Calendar  yesterdayKpStart = Calendar.getInstance();
        yesterdayKpStart.add(Calendar.MONTH, 0);
        yesterdayKpStart.add(Calendar.DATE, -1);
        yesterdayKpStart.set(Calendar.HOUR_OF_DAY, 16);
        yesterdayKpStart.set(Calendar.MINUTE, 0);
        yesterdayKpStart.set(Calendar.SECOND, 0);
        yesterdayKpStart.set(Calendar.MILLISECOND, 0);

        Calendar  yesterdayKpEnd = Calendar.getInstance();
        yesterdayKpEnd.add(Calendar.MONTH, 0);
        yesterdayKpEnd.add(Calendar.DATE, -1);
        yesterdayKpEnd.set(Calendar.HOUR_OF_DAY, 17);
        yesterdayKpEnd.set(Calendar.MINUTE, 0);
        yesterdayKpEnd.set(Calendar.SECOND, 0);
        yesterdayKpEnd.set(Calendar.MILLISECOND, 0);
        // With isNowDate false, only the start moves back, so the window becomes two days ago
        // 16:00 to yesterday 17:00.
        if(!this.isNowDate){
            yesterdayKpStart.add(Calendar.DATE, -1);
        }






        QFilter qFiterYesDate = new QFilter("yrpg_date",">=",yesterdayKpStart.getTime());
        QFilter qFiterYesDateC = new QFilter("yrpg_date","<",calendar.getTime());
         qFiterYesDate = qFiterYesDate.and(qFiterYesDateC);

        String[] selectDsFieldYes =  {"yrpg_amount_t_kp_yes", "yrpg_amount_t_cx_yes","yrpg_amount_h_kp_yes", "yrpg_amount_h_cx_yes", "yrpg_amount_b_kp_yes", "yrpg_amount_b_cx_yes"};
        String[] selectDsRetailFieldYes =  {"yrpg_amount_r_kp_yes", "yrpg_amount_r_cx_yes"};


        String selectkpFieldYes = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_yes,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_yes,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_yes";


        String selectKpFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                + "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_yes";

        // Yesterday kp values are aliased with a _yes suffix so they can sit beside today's
        // amounts in one row after the left joins.
        DataSet dsKpYes = getKpDataSet(selectkpFieldYes,yesterdayKpStart,yesterdayKpEnd);
        DataSet dsKpByRetailYes = getKpDataSet(selectKpFieldRetailYes, yesterdayKpStart, yesterdayKpEnd);

        String selectCxFieldYes = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                + "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_yes,"
                + "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_yes,"
                + "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_yes";
        String selectCxFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                + "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_yes";



        // Yesterday's cx window is [yesterday 00:00, today 00:00), which is the full previous day.
        DataSet dsCxYes = getCxDataSet(selectCxFieldYes,queryStartC,queryEnd);
        DataSet dsCxByRetailYes = getCxDataSet(selectCxFieldRetailYes, queryStartC, queryEnd);



        String[] selectkpDsFieldYes =  {"yrpg_org", "yrpg_amount_t_kp_yes","yrpg_amount_h_kp_yes", "yrpg_amount_b_kp_yes"};
        String[] selectKpDsFieldRetailYes = {"yrpg_org_r","yrpg_amount_r_kp_yes"};

        String[] selectCxDsFieldYes = {"yrpg_amount_t_cx_yes","yrpg_amount_h_cx_yes", "yrpg_amount_b_cx_yes"};
        String[] selectCxDsFieldRetailYes = {"yrpg_amount_r_cx_yes"};

         // Retail yesterday figures are joined on yrpg_org_r. Hospital/base figures are joined on
         // yrpg_org.
         DataSet dsYes = dsKpYes.fullJoin(dsCxYes).on("yrpg_org", "yrpg_org").select(selectkpDsFieldYes, selectCxDsFieldYes).finish();
         DataSet dsByRetailYes = dsKpByRetailYes.fullJoin(dsCxByRetailYes).on("yrpg_org_r", "yrpg_org_r").select(selectKpDsFieldRetailYes, selectCxDsFieldRetailYes).finish();


        // Finds the bd_period row whose begin and end enclose the current hour start and whose
        // period type number is YXQJ. A row must exist, or getInt below is called on null.
        QFilter qFiterPeriod1 = new QFilter("begindate","<=",calendar.getTime());
        QFilter qFiterPeriod2 = new QFilter("enddate",">=",calendar.getTime());
        QFilter qFiterPeriod = qFiterPeriod1.and(qFiterPeriod2);
        QFilter qFiterPeriodType = new QFilter("periodtype.number","=","YXQJ");
        DynamicObject periodMonth = QueryServiceHelper.queryOne("bd_period", "id,periodnumber,periodyear",new QFilter[] {qFiterPeriod,qFiterPeriodType});
        this.Month = periodMonth.getInt("periodnumber");


        // Starts from the same moment one month back. Calendar clamps the day when the earlier
        // month is shorter; from day 31 into a 30-day month it lands on day 30.
        Calendar beforeMonthKpStart = Calendar.getInstance();
        beforeMonthKpStart.add(Calendar.MONTH, -1);

        // Number of days in that earlier month, e.g. 28 or 29 for February. It bounds the day that
        // kpday may point at.
        int currentMonthDays = beforeMonthKpStart.getActualMaximum(Calendar.DATE);

        // chaDay shifts the one-month-back date to day kpday of that month. Example: today is day
        // 20 and kpday becomes 1, so chaDay = 1 - 20 = -19 and the date moves from day 20 to day
        // 1. If kpday exceeds the month length, chaDay stays 0 and the same day number is used.
        int chaDay =0;
        this.kpday = this.kpday+1;
        if(currentMonthDays >=kpday){
            chaDay = kpday - day;
        }



        // The prior-month kp window is 16:00 to 17:00 on the shifted day. The end calendar repeats
        // the same month and day arithmetic so both bounds land on one date.
        beforeMonthKpStart.add(Calendar.DATE, chaDay);
        beforeMonthKpStart.set(Calendar.HOUR_OF_DAY, 16);
        beforeMonthKpStart.set(Calendar.MINUTE, 0);
        beforeMonthKpStart.set(Calendar.SECOND, 0);
        beforeMonthKpStart.set(Calendar.MILLISECOND, 0);

        Calendar beforeMonthKpEnd = Calendar.getInstance();
        beforeMonthKpEnd.add(Calendar.MONTH, -1);
        beforeMonthKpEnd.add(Calendar.DATE, chaDay);
        beforeMonthKpEnd.set(Calendar.HOUR_OF_DAY, 17);
        beforeMonthKpEnd.set(Calendar.MINUTE, 0);
        beforeMonthKpEnd.set(Calendar.SECOND, 0);
        beforeMonthKpEnd.set(Calendar.MILLISECOND, 0);


        // The prior-month cx start is 00:00 on the date one month back, moved a further day
        // earlier when isNowDate is false.
        Calendar beforeMonthCxStartCal = Calendar.getInstance();
        beforeMonthCxStartCal.add(Calendar.MONTH, -1);
        beforeMonthCxStartCal.set(Calendar.HOUR_OF_DAY, 0);
        beforeMonthCxStartCal.set(Calendar.MINUTE, 0);
        beforeMonthCxStartCal.set(Calendar.SECOND, 0);
        beforeMonthCxStartCal.set(Calendar.MILLISECOND, 0);

        if(!this.isNowDate){
            beforeMonthCxStartCal.add(Calendar.DATE, -1);
        }


        // The end moves forward a day only when isNowDate is true. That gives a one-day window
        // starting at the month-back date, or, when false, the day just before it.
        Calendar beforeMonthCxEndCal = Calendar.getInstance();
        beforeMonthCxEndCal.add(Calendar.MONTH, -1);
        beforeMonthCxEndCal.set(Calendar.HOUR_OF_DAY, 0);
        beforeMonthCxEndCal.set(Calendar.MINUTE, 0);
        beforeMonthCxEndCal.set(Calendar.SECOND, 0);
        beforeMonthCxEndCal.set(Calendar.MILLISECOND, 0);
        if(this.isNowDate){
            beforeMonthCxEndCal.add(Calendar.DATE, +1);
        }



        // Used only by the direct bill reads for dates before the cutoff. Those reads take the cx
        // window bounds for both kp and cx values.
        QFilter qFiterBeforeDate1 = new QFilter("yrpg_date",">=",beforeMonthCxStartCal.getTime());
        QFilter qFiterBeforeDate2 = new QFilter("yrpg_date","<",beforeMonthCxEndCal.getTime());
        QFilter brforeQfilter = qFiterBeforeDate1.and(qFiterBeforeDate2);


        DataSet dsEndAmount = null;
        DataSet dsByRetailEndAmount = null;

        DataSet dsEndNowBefor = null;
        DataSet dsByRetailEndNowBefor = null;

        // 早于该日期的数据直接读取日报单据，否则按开票/纯销分别查询后合并
        if(calendar.getTime().compareTo(dtFilterQ)<0){

            // Before the cutoff, kp and cx amounts come from one bill row each, already paired per
            // org. distinct drops exact duplicate rows coming from the entry expansion.
            String selectDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";

            String selectDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor,"
                    + "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";


            dsEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndAmount, new QFilter[]{brforeQfilter}, null).distinct();

            dsByRetailEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEndAmount, new QFilter[]{brforeQfilter}, null).distinct();


            // The nowBefor set adds the _x amounts to the plain amounts. Both branches must
            // produce the same aliases, because the select arrays and sums below refer to them by
            // name.
            String selectDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";


            String selectDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,"
                    + "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,"
                    + "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor,"
                    + "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";

            dsEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndNowBefor, new QFilter[]{brforeQfilter}, null).distinct();

            dsByRetailEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailNowBefor, new QFilter[]{brforeQfilter}, null).distinct();


        }
        else{
            // From the cutoff on, kp and cx are fetched separately and then full-joined per org,
            // so orgs present on only one side still get a row.
            String selectKpDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor";

            String selectKpDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor";

            DataSet dsKpEndAmount = getKpDataSet(selectKpDsEndAmount,beforeMonthKpStart,beforeMonthKpEnd);
            DataSet dsKpByRetailEndAmount = getKpDataSet(selectKpDsRetailEndAmount,beforeMonthKpStart,beforeMonthKpEnd);

            String selectCxDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";

            String selectCxDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";

            DataSet dsCxEndAmount = getKpDataSet(selectCxDsEndAmount,beforeMonthKpStart,beforeMonthKpEnd);
            DataSet dsCxByRetailEndAmount = getKpDataSet(selectCxDsRetailEndAmount,beforeMonthKpStart,beforeMonthKpEnd);

            // The output column names here match the bill-read branch exactly. The left joins that
            // follow therefore work the same way whichever branch ran.
            dsEndAmount = dsKpEndAmount.fullJoin(dsCxEndAmount).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_amount_t_kp_befor","yrpg_amount_h_kp_befor", "yrpg_amount_b_kp_befor"},new String[]{"yrpg_amount_t_cx_befor","yrpg_amount_h_cx_befor", "yrpg_amount_b_cx_befor"}).finish();
            dsByRetailEndAmount = dsKpByRetailEndAmount.fullJoin(dsCxByRetailEndAmount).on("yrpg_org_r", "yrpg_org_r").select(new String[]{"yrpg_org_r","yrpg_amount_r_kp_befor"},new String[]{"yrpg_amount_r_cx_befor"}).finish();

            String selectKpDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor";

            String selectKpDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,"
                    + "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor";

            DataSet dsKpEndNowBefor = getKpDataSet(selectKpDsEndNowBefor,beforeMonthKpStart,beforeMonthKpEnd);
            DataSet dsKpByRetailEndNowBefor = getKpDataSet(selectKpDsRetailNowBefor,beforeMonthKpStart,beforeMonthKpEnd);


            String selectCxDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,"
                    + "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";

            String selectCxDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,"
                    + "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";

            // The nowBefor cx values use the prior-month cx day window, while the nowBefor kp
            // values use the 16:00 to 17:00 prior-month kp window.
            DataSet dsCxEndNowBefor = getCxDataSet(selectCxDsEndNowBefor,beforeMonthCxStartCal,beforeMonthCxEndCal);
            DataSet dsCxByRetailEndNowBefor = getCxDataSet(selectCxDsRetailNowBefor,beforeMonthCxStartCal,beforeMonthCxEndCal);



            // Kp columns come from the left side and cx columns from the right side. An org
            // missing on one side gets nulls for that side's six columns.
            dsEndNowBefor = dsKpEndNowBefor.fullJoin(dsCxEndNowBefor).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_amount_t_kp_nowBefor","yrpg_amount_h_kp_nowBefor", "yrpg_amount_b_kp_nowBefor",
                            "yrpg_amount_t_kp_x_nowBefor","yrpg_amount_h_kp_x_nowBefor", "yrpg_amount_b_kp_x_nowBefor"},
                    new String[]{"yrpg_amount_t_cx_nowBefor","yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_cx_nowBefor",
                            "yrpg_amount_t_cx_x_nowBefor","yrpg_amount_h_cx_x_nowBefor", "yrpg_amount_b_cx_x_nowBefor"}).finish();
            dsByRetailEndNowBefor = dsKpByRetailEndNowBefor.fullJoin(dsCxByRetailEndNowBefor).on("yrpg_org_r", "yrpg_org_r").select(new String[]{"yrpg_org_r","yrpg_amount_r_kp_nowBefor",
                            "yrpg_amount_r_kp_x_nowBefor"},
                    new String[]{"yrpg_amount_r_cx_nowBefor","yrpg_amount_r_cx_x_nowBefor"}).finish();

        }

        String[] selectDsFieldBefor = {"yrpg_amount_t_kp_befor", "yrpg_amount_t_cx_befor","yrpg_amount_h_kp_befor", "yrpg_amount_h_cx_befor", "yrpg_amount_b_kp_befor", "yrpg_amount_b_cx_befor"};
        String[] selectDsRetailFieldBefor = {"yrpg_amount_r_kp_befor", "yrpg_amount_r_cx_befor"};
        String[] selectDsFieldNowBefor = {"yrpg_amount_t_kp_nowBefor", "yrpg_amount_t_cx_nowBefor","yrpg_amount_h_kp_nowBefor", "yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_kp_nowBefor", "yrpg_amount_b_cx_nowBefor", "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_t_cx_x_nowBefor","yrpg_amount_h_kp_x_nowBefor", "yrpg_amount_h_cx_x_nowBefor", "yrpg_amount_b_kp_x_nowBefor", "yrpg_amount_b_cx_x_nowBefor"};
        String[] selectDsRetailFieldNowBefor = {"yrpg_amount_r_kp_nowBefor", "yrpg_amount_r_cx_nowBefor","yrpg_amount_r_kp_x_nowBefor", "yrpg_amount_r_cx_x_nowBefor"};

        // Only enabled rows are read. The total report table supplies hospital/base org names, and
        // the daily set table supplies the org and office names for office rows.
        QFilter qFilter = new QFilter("enable","=","1");
        DataSet dsTotalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_org,name as yrpg_orgname", new QFilter[]{qFilter}, null).distinct();
        DataSet dsSaleSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,name as yrpg_orgname,yrpg_officename", new QFilter[]{qFilter}, null).distinct();

        // Full column list of the per-org join result plus the cx measures. Its order decides the
        // column order of dsNew and dsEndNew.
        String[] selectDsField = {"yrpg_org", "yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp","yrpg_compare_t_lm_kp", "yrpg_accrate_t_kp","yrpg_amount_t_cx","yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx", "yrpg_accrate_t_cx", "yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x", "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x","yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp", "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp", "yrpg_accrate_h_kp","yrpg_amount_h_cx","yrpg_rate_h_cx", "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx", "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x", "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x","yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp", "yrpg_compare_b_y_kp", "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp","yrpg_amount_b_cx","yrpg_rate_b_cx", "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx", "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x", "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x","yrpg_year_acc_t_kp","yrpg_year_acc_t_cx","yrpg_year_acc_h_kp","yrpg_year_acc_h_cx","yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"};
        String[] selectDsRetailField = {"yrpg_org_r", "yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp","yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp","yrpg_amount_r_cx","yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx", "yrpg_accrate_r_cx", "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x", "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"};
        String[] selectDsOfficeField = {"yrpg_org_o", "yrpg_office", "yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp","yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp","yrpg_amount_o_cx","yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx", "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};






        String[] selectNameField = {"yrpg_orgname"};
        String[] selectOfficeNameField = {"yrpg_orgname","yrpg_officename"};
        // Each merged array is the left select list for the next join, so every left join carries
        // forward all columns gathered so far and adds the new right-side ones.
        String[] selectDsFieldA = mergeArrays(selectDsField, selectNameField);
        String[] selectDsFieldB = mergeArrays(selectDsFieldA, selectDsFieldYes);
        String[] selectDsFieldC = mergeArrays(selectDsFieldB, selectDsFieldBefor);
        String[] selectDsRetailFieldA = mergeArrays(selectDsRetailField, selectDsRetailFieldYes);
        String[] selectDsRetailFieldB = mergeArrays(selectDsRetailFieldA, selectDsRetailFieldBefor);






        // The left joins keep every org from ds even when it has no name, yesterday or prior-month
        // row; missing values are null. With several matching rows on the right side, an org's row
        // is repeated.
        DataSet dsNew = ds.leftJoin(dsTotalSet).on("yrpg_org","yrpg_org").select(selectDsField,selectNameField).finish().leftJoin(dsYes).on("yrpg_org","yrpg_org").select(selectDsFieldA,selectDsFieldYes).finish().leftJoin(dsEndAmount).on("yrpg_org","yrpg_org").select(selectDsFieldB,selectDsFieldBefor).finish().leftJoin(dsEndNowBefor).on("yrpg_org","yrpg_org").select(selectDsFieldC,selectDsFieldNowBefor).finish();

        // The office key yrpg_office is matched against yrpg_officeorg in the daily set table to
        // attach the org and office display names.
        DataSet dsNewByOffice = dsByOffice.leftJoin(dsSaleSet).on("yrpg_office","yrpg_officeorg").select(selectDsOfficeField,selectOfficeNameField).finish();

        // The retail set is copied here because the original dsByRetail is consumed again at the
        // final rate join below.
        DataSet dsNewByRetail = dsByRetail.copy().leftJoin(dsByRetailYes).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailField,selectDsRetailFieldYes).finish().leftJoin(dsByRetailEndAmount).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailFieldA,selectDsRetailFieldBefor).finish()
                .leftJoin(dsByRetailEndNowBefor).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailFieldB,selectDsRetailFieldNowBefor).finish();



        // groupBy with no key fields collapses all org rows into one total row per measure group.
        // The copies leave dsNew itself available for the final rate join.
        dsSum = dsNew.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx").sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").sum("yrpg_amount_t_kp_befor").sum("yrpg_amount_t_cx_befor").sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor").sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor").sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx").finish();
        dsHospitalSum = dsNew.copy().groupBy().sum("yrpg_monthindex_h").sum("yrpg_amount_h_kp").sum("yrpg_amount_h_cx").sum("yrpg_amount_h_kp_x").sum("yrpg_amount_h_cx_x").sum("yrpg_amount_h_kp_yes").sum("yrpg_amount_h_cx_yes").sum("yrpg_amount_h_kp_befor").sum("yrpg_amount_h_cx_befor").sum("yrpg_amount_h_kp_nowbefor").sum("yrpg_amount_h_cx_nowbefor").sum("yrpg_amount_h_kp_x_nowBefor").sum("yrpg_amount_h_cx_x_nowBefor").sum("yrpg_year_acc_h_kp").sum("yrpg_year_acc_h_cx").finish();
        dsBaseSum = dsNew.copy().groupBy().sum("yrpg_monthindex_b").sum("yrpg_amount_b_kp").sum("yrpg_amount_b_cx").sum("yrpg_amount_b_kp_x").sum("yrpg_amount_b_cx_x").sum("yrpg_amount_b_kp_yes").sum("yrpg_amount_b_cx_yes").sum("yrpg_amount_b_kp_befor").sum("yrpg_amount_b_cx_befor").sum("yrpg_amount_b_kp_nowbefor").sum("yrpg_amount_b_cx_nowbefor").sum("yrpg_amount_b_kp_x_nowBefor").sum("yrpg_amount_b_cx_x_nowBefor").sum("yrpg_year_acc_b_kp").sum("yrpg_year_acc_b_cx").finish();

        // Retail totals are taken from the joined retail set, which holds the yes, befor and
        // nowBefor columns; dsRetailEndNew does not keep those.
        dsRetailSum = dsNewByRetail.copy().groupBy().sum("yrpg_monthindex_r").sum("yrpg_amount_r_kp").sum("yrpg_amount_r_cx").sum("yrpg_amount_r_kp_x").sum("yrpg_amount_r_cx_x").sum("yrpg_amount_r_kp_yes").sum("yrpg_amount_r_cx_yes").sum("yrpg_amount_r_kp_befor").sum("yrpg_amount_r_cx_befor").sum("yrpg_amount_r_kp_nowbefor").sum("yrpg_amount_r_cx_nowbefor").sum("yrpg_amount_r_kp_x_nowBefor").sum("yrpg_amount_r_cx_x_nowBefor").sum("yrpg_year_acc_r_kp").sum("yrpg_year_acc_r_cx").finish();


        // Prior-month rate columns appended to the stored detail sets. Kp and cx rates are fetched
        // the same way as the amounts in the two branches below.
        String[] selectDsEndFiled={"yrpg_rate_t_kp_befor", "yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor", "yrpg_rate_t_cx_befor", "yrpg_rate_h_cx_befor", "yrpg_rate_b_cx_befor"};
        String[] selectDsRetailEndFiled={"yrpg_rate_r_kp_befor", "yrpg_rate_r_cx_befor"};
        String[] selectDsOfficeEndFiled={"yrpg_rate_o_kp_befor", "yrpg_rate_o_cx_befor"};
        String[] selectDsNewField = mergeArrays(selectDsField, selectNameField);
        String[] selectDsNewOfficeField = mergeArrays(selectDsOfficeField, selectOfficeNameField);

        DataSet dsEnd = null;
        DataSet dsByRetailEnd = null;
        DataSet dsByOfficeEnd = null;

        // The same cutoff test as for the amounts, so rates and amounts always come from the same
        // source for a given run.
        if(calendar.getTime().compareTo(dtFilterQ)<0){
            String selectDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";

            String selectDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor,"
                    + "yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";

            String selectDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"
                    + "yrpg_entry_office.yrpg_office yrpg_office,"
                    + "yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor,"
                    + "yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";





            // The office rate set keeps both org and office, because the office join below matches
            // on yrpg_office.
            dsEnd =QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEnd, new QFilter[]{brforeQfilter}, null).distinct();

            dsByRetailEnd =QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEnd, new QFilter[]{brforeQfilter}, null).distinct();

            dsByOfficeEnd =QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsOfficeEnd, new QFilter[]{brforeQfilter}, null).distinct();


        }
        else{
            String selectKpDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor";

            String selectKpDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor";

            String selectKpDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"
                    + "yrpg_entry_office.yrpg_office yrpg_office,"
                    + "yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor";

            // Kp rates from the cutoff on use the 16:00 to 17:00 prior-month kp window.
            DataSet dsKpEnd = getKpDataSet(selectKpDsEnd,beforeMonthKpStart,beforeMonthKpEnd);
            DataSet dsKpByRetailEnd = getKpDataSet(selectKpDsRetailEnd,beforeMonthKpStart,beforeMonthKpEnd);
            DataSet dsKpByOfficeEnd = getKpDataSet(selectKpDsOfficeEnd,beforeMonthKpStart,beforeMonthKpEnd);

            String selectCxDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,"
                    + "yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,"
                    + "yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";

            String selectCxDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,"
                    + "yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";

            String selectCxDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,"
                    + "yrpg_entry_office.yrpg_office yrpg_office,"
                    + "yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";

            // Cx rates use the prior-month cx day window.
            DataSet dsCxEnd = getCxDataSet(selectCxDsEnd,beforeMonthCxStartCal,beforeMonthCxEndCal);
            DataSet dsCxByRetailEnd = getCxDataSet(selectCxDsRetailEnd,beforeMonthCxStartCal,beforeMonthCxEndCal);
            DataSet dsCxByOfficeEnd = getCxDataSet(selectCxDsOfficeEnd,beforeMonthCxStartCal,beforeMonthCxEndCal);

            // Full joins keep orgs or offices that have only a kp rate or only a cx rate.
            dsEnd = dsKpEnd.fullJoin(dsCxEnd).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_rate_t_kp_befor","yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor"},new String[]{"yrpg_rate_t_cx_befor","yrpg_rate_h_cx_befor", "yrpg_rate_b_cx_befor"}).finish();
            dsByRetailEnd = dsKpByRetailEnd.fullJoin(dsCxByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(new String[]{"yrpg_org_r","yrpg_rate_r_kp_befor"},new String[]{"yrpg_rate_r_cx_befor"}).finish();
            dsByOfficeEnd = dsKpByOfficeEnd.fullJoin(dsCxByOfficeEnd).on("yrpg_office", "yrpg_office").select(new String[]{"yrpg_org_o","yrpg_office","yrpg_rate_o_kp_befor"},new String[]{"yrpg_rate_o_cx_befor"}).finish();

        }


        // selectDsNewField has only the base columns plus the org name, so dsEndNew drops the yes,
        // befor and nowBefor columns of dsNew and adds the six prior-month rates.
        dsEndNew = dsNew.leftJoin(dsEnd).on("yrpg_org","yrpg_org").select(selectDsNewField,selectDsEndFiled).finish();
        // This starts from dsByRetail, not dsNewByRetail, so the retail detail has only current
        // columns plus the two prior-month rates.
        dsRetailEndNew = dsByRetail.leftJoin(dsByRetailEnd).on("yrpg_org_r","yrpg_org_r").select(selectDsRetailField,selectDsRetailEndFiled).finish();
        // Office detail keeps the names from the daily set table and adds the office's prior-month
        // kp and cx rates.
        dsOfficeEndNew =  dsNewByOffice.leftJoin(dsByOfficeEnd).on("yrpg_office","yrpg_office").select(selectDsNewOfficeField,selectDsOfficeEndFiled).finish();



        // Here the user id comes from getUserId() as a string and is parsed, so it must be
        // numeric. Earlier the method used getCurrUserId().
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        boolean hasallOrg = userHasPermOrgs.hasAllOrgPerm();
        // With all-org permission the list keeps its earlier contents, which are empty unless set
        // elsewhere. An empty list can therefore mean all orgs or an empty permitted set.
        if(!hasallOrg){
            hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        }

    }


}
