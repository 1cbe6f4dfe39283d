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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.mcontrol.mobtable.IMobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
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
     *
     * Starts true and is set to false in tabSelected; no shown code sets it back to true.
     */
    private Boolean isJump = true;//是否跳转第一页签


    /**
     * Empty unless the user lacks all-org permission, in which case the end of getNewDataSet
     * replaces it with the permitted org ids.
     *
     * When empty, no permission filter is applied and any organisation in orgList is shown; when
     * filled, an organisation must appear here as well.
     *
     * When non-empty, an organization row is kept only if its yrpg_org id is in this list; when
     * empty it imposes no limit.
     *
     * Permission filter: when empty it lets every org through, and when non-empty an org id must
     * be in it.
     *
     * When this list is empty, handleData skips the org check and accepts every org.
     */
    // 权限零售端组织列表
    private List<Long> hasPermOrgs = new ArrayList<>();// 此处放置当前人拥有权限的组织
    /**
     * These lists are only appended to in getNewDataSet and never cleared there. A second call
     * therefore adds the same ids and codes again after the ones already present.
     *
     * An organisation row is emitted only if its yrpg_org id is in this list; if it is empty, no
     * organisation rows appear at all.
     *
     * An organization row is skipped whenever its yrpg_org id is missing from this list, whatever
     * hasPermOrgs holds, so an empty list yields no organization rows.
     *
     * Selection filter, applied on top of the permission list; an org missing from it is always
     * skipped, so an empty list yields no detail rows.
     */
    // 手机表格零售组织
    List<Long> orgList = new ArrayList<>();
    /**
     * A row becomes a table row only if its yrpg_office is in this list, so an empty list gives an
     * empty table.
     */
    List<Long> officeList = new ArrayList<>();
    List<String> saleTeamList = new ArrayList<>();

    /**
     * Receives the comma-separated sum-item codes of every matching permission entry, in entry
     * order, with duplicates kept.
     *
     * handleData tests for the codes "1", "5" and "2"; any other value is ignored, and the order
     * of the codes here does not change the output order.
     *
     * Holding the code "3" turns on the hospital total rows; without it only organization rows are
     * produced.
     *
     * Summary options are matched as strings; only the value "4" is checked here, and it turns on
     * the total rows.
     */
    // 销售日报汇总项
    List<String> sumItemList = new ArrayList<>();


    /**
     * Per-org, per-retail-org and per-office detail rows, each joined with the prior-month rate
     * columns. They stay null when the user has no permission record, because getNewDataSet
     * returns before building them.
     *
     * Row sources for the five tables: dsEndNew feeds the t, h and b tables, dsRetailEndNew feeds
     * the r table and dsOfficeEndNew feeds the o table.
     *
     * Outer form fields; the inner handler declares fields with the same names, which hide these
     * inside that class.
     *
     * Inside the handler this field is hidden by the handler's own dsEndNew, so the organisation
     * rows are not read from here.
     */
    private DataSet dsEndNew;//统计数据（格式化）
    private DataSet dsRetailEndNew;
    private DataSet dsOfficeEndNew;

    /**
     * Single-row totals produced by a keyless groupBy. dsSum totals the _t columns, dsHospitalSum
     * the _h columns and dsRetailSum the _r columns. dsRetailEndNew keeps no yes/befor/nowBefor
     * columns, so those figures exist only in these totals.
     *
     * Summary DataSets paired with the row sources; dsRetailSum goes both to the t table and to
     * the r table.
     *
     * Hidden inside the handler by the handler's own dsSum in the same way; the hospital-base and
     * group totals read that inner field.
     */
    private DataSet dsSum;//达标明细（医院基层合计）
    /**
     * The handler has no field of this name, so the group total reads this outer DataSet, renaming
     * its _r columns to the _t names before the union.
     */
    private DataSet dsRetailSum;//达标明细（零售终端）
    private DataSet dsHospitalSum;

    /**
     * Single-row totals of the _b columns of the per-org data, built the same way as dsSum.
     */
    private DataSet dsBaseSum;


    /**
     * Set from the periodnumber of the bd_period row that contains the current hour start. This is
     * separate from the calendar month the method uses for the label.
     *
     * Starts at 0 and is passed unchanged to the t, h, b and r handlers; initialize reads it only
     * after getNewDataSet has run.
     *
     * Hidden inside the handler by the handler's own Month, which is the one used in the
     * year-to-date ratio divisors.
     */
    private int Month = 0;
    /**
     * Increased by one on every getNewDataSet call before it picks the prior-month day. On a first
     * call from its initial 0 it becomes 1.
     *
     * Day of month of the window start that getKpDataSet finally used after shifting back.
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
    private boolean isNowDate = true;//默认当日数据
    // 开票数据向前回溯的小时数
    private int kpTime = 0;

    /**
     * Permission record of the current user. It is null when none matches, and getNewDataSet then
     * stops right after loading it.
     *
     * Acts as the permission gate for the whole form: initialize builds tables only when this is
     * non-null after getNewDataSet.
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
        DataSet dsKpCopy = dsKp.copy();
        Iterator<Row> iteratorKp = dsKpCopy.iterator(); // 需要重新创建迭代器
        // Only the first row's yrpg_date is shown, formatted to the minute as yyyy/MM/dd HH:mm. An
        // empty dsKp leaves the label with its earlier title text.
        if (iteratorKp.hasNext()) {
            Row row = iteratorKp.next();
            Date timestamp = row.getDate("yrpg_date");
            Label labelTime = this.getView().getControl("yrpg_labelap");
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
            labelTime.setText("开票数据更新时间:"+ft.format(timestamp));
        }
        dsKpCopy.close();
        DataSet dsCxCopy = dsCx.copy();
        Iterator<Row> iteratorCx = dsCxCopy.iterator(); // 需要重新创建迭代器
        // cx gets its own label, yrpg_labelap1, so both update times can show at once. It is left
        // unchanged when dsCx is empty.
        if (iteratorCx.hasNext()) {
            Row row = iteratorCx.next();
            Date timestampCx = row.getDate("yrpg_date");
            Label labelTime = this.getView().getControl("yrpg_labelap1");
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
            labelTime.setText("纯销数据更新时间:"+ft.format(timestampCx));
        }
        dsCxCopy.close();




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
        // With isNowDate false, both starts move back a day: the kp window becomes two days ago
        // 16:00 to yesterday 17:00, and the cx window the day before today's moved cx window.
        if(!this.isNowDate){
            yesterdayKpStart.add(Calendar.DATE, -1);
            queryStartC.add(Calendar.DATE, -1);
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



        // Yesterday's cx window is [queryStartC, queryEnd), the full day before today's cx window.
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

            DataSet dsCxEndAmount = getCxDataSet(selectCxDsEndAmount,beforeMonthCxStartCal,beforeMonthCxEndCal);
            DataSet dsCxByRetailEndAmount = getCxDataSet(selectCxDsRetailEndAmount,beforeMonthCxStartCal,beforeMonthCxEndCal);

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
    /*
     * Builds the mobile daily sales report, filling five mobile tables on one form, each bound to its
     * own row-supplying handler. During initialize, getNewDataSet fills the DataSet fields,
     * saleDailyPer and Month; then setMobTable hands each table key a handler built from copies of
     * those DataSets. When saleDailyPer stays null, only an error notification is shown and no table
     * gets a handler. The nested handler classes each read the yrpg_entry_hosandbase entry rows
     * through getDynamicObject, with a different field suffix (t, h or b). For every entry row they
     * write one table row and attach the format info from getFmtInfo.
     */
    /*
     * @Description:移动端动态表格 - 销售日报
     */
    /**
     * Runs while the form is being set up, so the listeners that setMobTable registers are in
     * place before any table asks for columns or row data.
     */
    @Override
    public void initialize() {
        // Must come first, because the null check and every DataSet and Month read below depend on
        // what it assigns.
        getNewDataSet();
        // On a null gate no setMobTable call is made, so none of the five tables is given a data
        // handler and the user sees only the notification.
        if(saleDailyPer == null){
            getView().showErrorNotification("无销售日报查看权限，请检查权限配置");
        }else{
            // Each handler gets the result of its own copy() call instead of the shared field;
            // dsEndNew alone is copied three times here, once for each of the t, h and b tables.
            setMobTable( "yrpg_mobtable_t",new NewHospitalAndBaseDataHandler(dsEndNew.copy(),dsSum.copy(), dsRetailSum.copy(),Month) );
            setMobTable( "yrpg_mobtable_h",new NewHospitalDataHandler(dsEndNew.copy(),dsHospitalSum.copy(),Month) );
            setMobTable( "yrpg_mobtable_b",new NewBaseDataHandler(dsEndNew.copy(),dsBaseSum.copy(),Month) );
            // The retail table pairs the retail row source with the same retail summary that the t
            // table also receives.
            setMobTable( "yrpg_mobtable_r",new NewRetailDataHandler(dsRetailEndNew.copy(),dsRetailSum.copy(),Month) );
            // The office table is the only one built without a summary DataSet or Month.
            setMobTable( "yrpg_mobtable_o",new NewOfficeDataHandler(dsOfficeEndNew.copy()) );
        }
    }

    /**
     * Wires one table key to one handler. The handler is created once by the caller and then
     * reused for every data request that the table raises.
     */
    public void setMobTable(String tag,IMobTablePackageDataHandler mobTablePackageDataHandler) {
        // The cast requires the control under this key to be a MobTable; any other control type
        // makes it throw a ClassCastException.
        MobTable mobTable = (MobTable)this.getControl(tag);
        // Registers this form for column-creation events on the table; beforeCreateMobTableColumns
        // is the callback that receives them.
        mobTable.addBeforeCreateMobTableColumnsListener(this);
        // The lambda captures the handler passed in, so every package-data event on this table
        // gets that same handler instance.
        mobTable.addMobTablePackageDataHandlerListener(event -> event.setMobTablePackageDataHandler(mobTablePackageDataHandler));
    }

    /**
     * Called before a table's columns are created. It reads the column list but neither keeps it
     * nor changes it, so columns stay exactly as the event supplies them.
     */
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        // The returned list is discarded.
        event.getMobTableColumns();
    }


    /**
     * 医院+基药
     */
    class HospitalAndBaseDataHandler extends MobTablePackageDataHandler{
        /**
         * Turns every yrpg_entry_hosandbase row of the loaded objects into one table row, using
         * the t-suffixed fields. It then returns the rows together with the format info from
         * getFmtInfo. An empty array or empty entries give an empty row list.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // Supplies the template for each row that is built, so the value keys set below must
            // match the column keys of the table.
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Field list passed to getDynamicObject. Each value read below comes from this list,
            // so a field added to a row must be added here too.
            final String selectField = "yrpg_entry_hosandbase.id,"+
                    "yrpg_entry_hosandbase.yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_monthindex_t,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp,"+
                    "yrpg_entry_hosandbase.yrpg_rate_t_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_y_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_t_kp,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx,"+
                    "yrpg_entry_hosandbase.yrpg_rate_t_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_y_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_t_cx,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x";
            // Every returned object is walked, and the rows of all their entries go into the one
            // list.
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row position restarts at 0 for each loaded object and counts only that
                // object's entry rows. With one object holding three entry rows, the positions are
                // 0, 1 and 2.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                // The entry key here must match the prefix used in selectField.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    // Starts a row from the column template at the current position. The setValue
                    // calls below then overwrite the cells they name.
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The table cell is keyed yrpg_org_t while the source field is yrpg_org. The
                    // chained name lookup assumes every entry row has yrpg_org set.
                    mobTableRowData.setValue("yrpg_org_t", obj.getDynamicObject("yrpg_org").getString("name") );
                    // Month index and the first amount go into the row as raw BigDecimal; every
                    // later numeric cell passes through formatValue first.
                    mobTableRowData.setValue("yrpg_monthindex_t", obj.getBigDecimal("yrpg_monthindex_t") );
                    mobTableRowData.setValue("yrpg_amount_t_kp", obj.getBigDecimal("yrpg_amount_t_kp") );
                    mobTableRowData.setValue("yrpg_rate_t_kp", formatValue( obj.getBigDecimal("yrpg_rate_t_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue( obj.getBigDecimal("yrpg_compare_t_y_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_kp") ) );
                    mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue( obj.getBigDecimal("yrpg_accrate_t_kp") ) );
                    mobTableRowData.setValue("yrpg_amount_t_cx", formatValue( obj.getBigDecimal("yrpg_amount_t_cx") ) );
                    mobTableRowData.setValue("yrpg_rate_t_cx", formatValue( obj.getBigDecimal("yrpg_rate_t_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue( obj.getBigDecimal("yrpg_compare_t_y_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_cx") ) );
                    mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue( obj.getBigDecimal("yrpg_accrate_t_cx") ) );
                    mobTableRowData.setValue("yrpg_amount_t_kp_x", formatValue( obj.getBigDecimal("yrpg_amount_t_kp_x") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_kp_x") ) );
                    mobTableRowData.setValue("yrpg_amount_t_cx_x", formatValue( obj.getBigDecimal("yrpg_amount_t_cx_x") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_cx_x") ) );
                    // Rows are added in entry order, and index moves forward only after a row has
                    // been added.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // Holds every row from every object in one list.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Formatting comes from the call arguments and not from the rows, so it is the same
            // for every row.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /**
     * 医院数据
      */
    class HospitalDataHandler extends MobTablePackageDataHandler{
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // Same flow as the t handler but with h-suffixed fields; the column template here must
            // use h keys.
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Same entry key as the t handler, so both read the same entry rows and differ only in
            // which columns they pick.
            final String selectField = "yrpg_entry_hosandbase.id,"+
                    "yrpg_entry_hosandbase.yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_monthindex_h,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_y_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_h_kp,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_y_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_h_cx,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // Restarts at 0 for each loaded object, as in the t handler.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The table key yrpg_org_h differs from the source field yrpg_org, and each
                    // entry row must have yrpg_org set.
                    mobTableRowData.setValue("yrpg_org_h", obj.getDynamicObject("yrpg_org").getString("name") );
                    mobTableRowData.setValue("yrpg_monthindex_h", obj.getBigDecimal("yrpg_monthindex_h") );
                    // As in the t handler, only the month index and the first amount skip
                    // formatValue.
                    mobTableRowData.setValue("yrpg_amount_h_kp", obj.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_rate_h_kp", formatValue( obj.getBigDecimal("yrpg_rate_h_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue( obj.getBigDecimal("yrpg_compare_h_y_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_kp") ) );
                    mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue( obj.getBigDecimal("yrpg_accrate_h_kp") ) );
                    mobTableRowData.setValue("yrpg_amount_h_cx", formatValue( obj.getBigDecimal("yrpg_amount_h_cx") ) );
                    mobTableRowData.setValue("yrpg_rate_h_cx", formatValue( obj.getBigDecimal("yrpg_rate_h_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue( obj.getBigDecimal("yrpg_compare_h_y_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_cx") ) );
                    mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue( obj.getBigDecimal("yrpg_accrate_h_cx") ) );
                    mobTableRowData.setValue("yrpg_amount_h_kp_x", formatValue( obj.getBigDecimal("yrpg_amount_h_kp_x") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_kp_x") ) );
                    mobTableRowData.setValue("yrpg_amount_h_cx_x", formatValue( obj.getBigDecimal("yrpg_amount_h_cx_x") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_cx_x") ) );
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Format info is taken from this call's arguments, as in the other handlers.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /**
     * 基药数据
     */
    class BaseDataHandler extends MobTablePackageDataHandler{
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // Same flow with b-suffixed fields; the template columns must carry the b keys set
            // below.
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Reads the same entry as the t and h handlers and picks the b columns.
            final String selectField = "yrpg_entry_hosandbase.id,"+
                    "yrpg_entry_hosandbase.yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_monthindex_b,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_y_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_b_kp,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_y_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_b_cx,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row position restarts for each loaded object.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The table key is yrpg_org_b; the same yrpg_org precondition applies as in
                    // the other handlers.
                    mobTableRowData.setValue("yrpg_org_b", obj.getDynamicObject("yrpg_org").getString("name") );
                    mobTableRowData.setValue("yrpg_monthindex_b", obj.getBigDecimal("yrpg_monthindex_b") );
                    // The month index and the first amount stay raw BigDecimal; the remaining
                    // cells are formatted.
                    mobTableRowData.setValue("yrpg_amount_b_kp", obj.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData.setValue("yrpg_rate_b_kp", formatValue( obj.getBigDecimal("yrpg_rate_b_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_b_y_kp", formatValue( obj.getBigDecimal("yrpg_compare_b_y_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_kp") ) );
                    mobTableRowData.setValue("yrpg_accrate_b_kp", formatValue( obj.getBigDecimal("yrpg_accrate_b_kp") ) );
                    mobTableRowData.setValue("yrpg_amount_b_cx", formatValue( obj.getBigDecimal("yrpg_amount_b_cx") ) );
                    mobTableRowData.setValue("yrpg_rate_b_cx", formatValue( obj.getBigDecimal("yrpg_rate_b_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_b_y_cx", formatValue( obj.getBigDecimal("yrpg_compare_b_y_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_cx") ) );
                    mobTableRowData.setValue("yrpg_accrate_b_cx", formatValue( obj.getBigDecimal("yrpg_accrate_b_cx") ) );
                    mobTableRowData.setValue("yrpg_amount_b_kp_x", formatValue( obj.getBigDecimal("yrpg_amount_b_kp_x") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_kp_x") ) );
                    mobTableRowData.setValue("yrpg_amount_b_cx_x", formatValue( obj.getBigDecimal("yrpg_amount_b_cx_x") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_cx_x") ) );
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            // Returns all entry rows of all objects, each bearing the format info taken from args.
            return mobTableHandleResult;
        }
    }
    /*
     * Builds the rows of mobile tables for a sales daily report and fills the form's title labels.
     * Each data handler loads the most recent daily bill through getDynamicObject, walks one entry
     * collection of it (retail or office), and turns every entry row into a table row. Ratio fields go
     * through formatValue as percentages, while a few amounts are passed on as raw numbers. Period
     * lookups run on the platform period base data: getPeriod finds the marketing period containing
     * now, and getBeforePeriod steps back one period, wrapping across the year boundary.
     */
    /*
     * Acts as the form plugin that owns the period and label logic and the shared helpers that its
     * inner data handlers call on the enclosing instance.
     */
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
    /*
     * Holds the report state for this form; the non-static inner handler reaches hasPermOrgs, orgList,
     * sumItemList and dsRetailSum through its enclosing plugin instance, so one handler serves exactly
     * one plugin.
     */
    //数据集
    /**
     * Row-building handler for the mobile table; its fields hide the outer ones of the same names,
     * while the permission, organisation and total-code lists come from the outer plugin.
     */
    class NewHospitalAndBaseDataHandler extends MobTablePackageDataHandler {
        /**
         * Holds its own dataset references; inside this class these names hide the outer form
         * fields of the same name.
         */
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
					// 0.05 passed to formatValue; a missing current or prior rate yields the
					// literal "0.00%".
					if (row.getBigDecimal("yrpg_rate_t_kp_befor") != null && row.getBigDecimal("yrpg_rate_t_kp") != null) {
						mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_rate_t_kp")
								.subtract(row.getBigDecimal("yrpg_rate_t_kp_befor"))));
					} else {
						mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
					}

					if (row.getBigDecimal("yrpg_rate_t_cx_befor") != null && row.getBigDecimal("yrpg_rate_t_cx") != null) {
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

    /*
     * Builds the row data for a mobile table of per-organization hospital sales figures, optionally
     * followed by hospital total rows. The outer form plugin holds three lists that the inner handler
     * reads while building rows: a permission list, an organization list and a list of summary codes.
     * The handler is constructed with a per-organization dataset, a totals dataset and a month count.
     * When the table asks for data, the handler sorts the organization rows by kp rate descending,
     * filters them, and copies and formats their values. It then appends one total row per totals
     * record, computing that row's ratios itself from the raw amounts.
     */
    /*
     * Acts as both a column-creation listener and a tab-select listener for the form, and its list
     * fields are read by the inner handler class on every data request.
     */
    /**
     * A non-static inner class, so it reads the enclosing plugin's lists at the moment handleData
     * runs rather than when it is constructed.
     */
    class NewHospitalDataHandler extends MobTablePackageDataHandler {
        private DataSet dsEndNew;
        private DataSet dsHospital;
        /**
         * Multiplier for the monthly index in the cumulative rates of the total rows; for example,
         * 5 compares a year-to-date figure with five months of index.
         */
        private int Month = 0;

        /**
         * Stores the datasets as given: ds supplies the organization rows and hospital supplies
         * the total rows.
         */
        public NewHospitalDataHandler(DataSet ds, DataSet hospital, int month) {
            dsEndNew = ds;
            dsHospital = hospital;
            Month = month;
        }

        /**
         * Rows are numbered by one running index across both loops, so total rows continue after
         * the last kept organization row; the result also carries the format info from getFmtInfo.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            int index = 0;

            // orderBy yields a sorted dataset, so organizations appear highest kp rate first.
            DataSet dsNew = dsEndNew.orderBy(new String[] { "yrpg_rate_h_kp desc" });
            for (Row row : dsNew) {
                // Java binds && before ||, so a row is skipped if it fails the permission check
                // (applied only when hasPermOrgs is non-empty) or if its org is not in orgList.
                if (hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))
                        || !orgList.contains(row.getLong("yrpg_org"))) {
                    continue;
                }
                // Each row starts from a template built for the current columns, and the copied
                // fields then overwrite it.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                mobTableRowData.setValue("yrpg_org_h", row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));
                mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
                // Rate and comparison fields go through formatValue, while amount and index fields
                // are set as raw BigDecimal values.
                mobTableRowData.setValue("yrpg_rate_h_kp", formatValue(row.getBigDecimal("yrpg_rate_h_kp")));
                mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue(row.getBigDecimal("yrpg_compare_h_y_kp")));
                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue(row.getBigDecimal("yrpg_accrate_h_kp")));

                mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
                mobTableRowData.setValue("yrpg_rate_h_cx", formatValue(row.getBigDecimal("yrpg_rate_h_cx")));
                mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue(row.getBigDecimal("yrpg_compare_h_y_cx")));
                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue(row.getBigDecimal("yrpg_accrate_h_cx")));

                mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x",
                        formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp_x")));

                mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x",
                        formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx_x")));

                // The increase over the earlier period is the current rate minus the earlier rate,
                // e.g. 0.4500 - 0.4000 = 0.0500, passed to formatValue; when no earlier rate
                // exists the text "0.00%" is written instead.
                if (row.getBigDecimal("yrpg_rate_h_kp_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add",
                            formatValue(row.getBigDecimal("yrpg_rate_h_kp").subtract(row.getBigDecimal("yrpg_rate_h_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                }
                if (row.getBigDecimal("yrpg_rate_h_cx_befor") != null && row.getBigDecimal("yrpg_rate_h_cx") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add",
                            formatValue(row.getBigDecimal("yrpg_rate_h_cx").subtract(row.getBigDecimal("yrpg_rate_h_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }

            // 医院新样式合计行
            if (sumItemList.contains("3")) {
                // One total row is emitted per record in dsHospital under a fixed label, and its
                // ratios are derived from summed amounts rather than read from the dataset.
                for (Row row : dsHospital) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_h", "医院合计");
                    mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));
                    mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
                    mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));

                    // A zero monthly index skips every ratio below, leaving those cells as the
                    // template built them, while the amounts set above are still shown.
                    if ((row.getBigDecimal("yrpg_monthindex_h")).compareTo(BigDecimal.ZERO) != 0) {
                        // The achievement rate is amount over monthly index at four decimals,
                        // rounded half up: amount 80 and index 200 give 0.4000.
                        mobTableRowData.setValue("yrpg_rate_h_kp", formatValue((row.getBigDecimal("yrpg_amount_h_kp"))
                                .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        mobTableRowData.setValue("yrpg_rate_h_cx", formatValue((row.getBigDecimal("yrpg_amount_h_cx"))
                                .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));

                        // 增幅
                        if (row.getBigDecimal("yrpg_amount_h_kp_yes") != null) {
                            // Growth against the yes amount is the difference divided by the
                            // monthly index, not by the yes amount: 80 now, 60 before and index
                            // 200 give 0.1000.
                            mobTableRowData.setValue("yrpg_compare_h_y_kp",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_yes")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_yes")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx", "0.00%");
                        }

                        // 达成率较前期增量
                        if (row.getBigDecimal("yrpg_amount_h_kp_befor") != null) {
                            // Same shape for the earlier-period increase, (amount minus befor
                            // amount) / index, so a total row derives its rate change from
                            // amounts, whereas organization rows subtract two rates.
                            mobTableRowData.setValue("yrpg_rate_h_kp_add",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_befor")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_befor")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                        }

                        // 环比
                        if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor") != null) {
                            // Month-on-month change is amount / previous amount minus one,
                            // computed only when the previous amount is present and non-zero: 120
                            // and 100 give 1.2000 - 1 = 0.2000; otherwise "0.00%" is written.
                            if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue((row.getBigDecimal("yrpg_amount_h_kp"))
                                        .divide(row.getBigDecimal("yrpg_amount_h_kp_nowbefor"), 4, BigDecimal.ROUND_HALF_UP)
                                        .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue((row.getBigDecimal("yrpg_amount_h_cx"))
                                        .divide(row.getBigDecimal("yrpg_amount_h_cx_nowbefor"), 4, BigDecimal.ROUND_HALF_UP)
                                        .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                        }

                        // The x amounts use the same previous-period rule, reading
                        // yrpg_amount_h_kp_x_nowBefor here and yrpg_amount_h_cx_x_nowbefor below.
                        if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x",
                                        formatValue((row.getBigDecimal("yrpg_amount_h_kp_x"))
                                                .divide(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor"), 4, BigDecimal.ROUND_HALF_UP)
                                                .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x",
                                        formatValue((row.getBigDecimal("yrpg_amount_h_cx_x"))
                                                .divide(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor"), 4, BigDecimal.ROUND_HALF_UP)
                                                .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                        }
                        // 累计达成率
                        if (row.getBigDecimal("yrpg_year_acc_h_kp") != null) {
                            // The cumulative rate divides the year-to-date amount by index times
                            // Month: 900 over 200 × 5 = 1000 gives 0.9000.
                            mobTableRowData.setValue("yrpg_accrate_h_kp",
                                    formatValue((row.getBigDecimal("yrpg_year_acc_h_kp")).divide(
                                            row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_h_cx") != null) {
                            mobTableRowData.setValue("yrpg_accrate_h_cx",
                                    formatValue((row.getBigDecimal("yrpg_year_acc_h_cx")).divide(
                                            row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_cx", "0.00%");
                        }
                    }
                    // The total row is added even when the index was zero, so every dsHospital
                    // record yields exactly one total row.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // Rows are returned in insertion order: sorted, filtered organizations first, then
            // totals.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /*
     * Fills a mobile table for a sales report. The inner handler walks an org-level DataSet sorted by
     * descending yrpg_rate_b_kp. It keeps only the orgs that pass the permission and selection lists
     * held on the outer plugin, and copies amounts and formatted rates into template rows. When the
     * summary list holds "4", it then appends rows from a second DataSet and computes their rates
     * itself from the summed amounts and a month count. The handler only reads the outer lists, so
     * they must be filled before handleData runs.
     */
    /**
     * Non-static inner class, so the handler reads the enclosing plugin's lists as they stand when
     * handleData runs.
     */
    class NewBaseDataHandler extends MobTablePackageDataHandler{

        /**
         * Per-org rows whose rates and comparisons arrive precomputed; handleData works on a
         * sorted result of orderBy rather than on this field directly.
         */
        private DataSet dsEndNew;
        /**
         * Rows of summed amounts, each producing one total row; they are only read when "4" is
         * selected.
         */
        private DataSet dsBase;
        /**
         * Number of months the year-to-date figures cover; it is multiplied with the monthly
         * target to form the cumulative denominator.
         */
        private int Month = 0;

        public NewBaseDataHandler(DataSet ds,DataSet base,int month){
            dsEndNew = ds;
            dsBase = base;
            Month = month;
        }

        /**
         * Builds detail rows first and total rows after, with one shared index counter, and
         * returns them together with the format info the base class gives for the same args.
         */
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult =new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<MobTableRowData>();
            // Row index for the template builder; it advances only when a row is added, so indices
            // stay contiguous across both loops, e.g. three kept orgs get 0 to 2 and the first
            // total row gets 3.
            int index = 0;
            // Ranks orgs by invoicing rate, highest first; the filter below only skips rows, so
            // this order is what the table shows.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_b_kp desc"});
            // An org is dropped when the permission list is non-empty and lacks it, or when the
            // selection list lacks it, e.g. with hasPermOrgs empty and orgList holding 7, only org
            // 7 is shown.
            for (Row row : dsNew) {
                if((hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) //过滤没有权限的组织
                        || !orgList.contains(row.getLong("yrpg_org"))){
                    continue;
                }
                // The template row carries every column passed in, so columns not set below keep
                // the template's defaults.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                mobTableRowData.setValue("yrpg_org_b", row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"));
                mobTableRowData.setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"));
                // Amount columns are set as raw BigDecimal values, while rate and comparison
                // columns go through formatValue before display.
                mobTableRowData.setValue("yrpg_rate_b_kp", formatValue(row.getBigDecimal("yrpg_rate_b_kp")));
                mobTableRowData.setValue("yrpg_compare_b_y_kp", formatValue(row.getBigDecimal("yrpg_compare_b_y_kp")));
                mobTableRowData.setValue("yrpg_compare_b_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_b_kp", formatValue(row.getBigDecimal("yrpg_accrate_b_kp")));
                mobTableRowData.setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"));
                mobTableRowData.setValue("yrpg_rate_b_cx", formatValue(row.getBigDecimal("yrpg_rate_b_cx")));
                mobTableRowData.setValue("yrpg_compare_b_y_cx", formatValue(row.getBigDecimal("yrpg_compare_b_y_cx")));
                mobTableRowData.setValue("yrpg_compare_b_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_b_cx", formatValue(row.getBigDecimal("yrpg_accrate_b_cx")));
                mobTableRowData.setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"));
                mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp_x")));
                mobTableRowData.setValue("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
                mobTableRowData.setValue("yrpg_compare_b_lm_cx_x",formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx_x")));
                // The rate change is this period's rate minus the earlier rate, e.g. 0.85 minus
                // 0.80 gives 0.05 before formatting; with no earlier rate, the fixed text "0.00%"
                // is shown instead.
                if(row.getBigDecimal("yrpg_rate_b_kp_befor") != null){
                    mobTableRowData.setValue("yrpg_rate_b_kp_add",formatValue(row.getBigDecimal("yrpg_rate_b_kp").subtract(row.getBigDecimal("yrpg_rate_b_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_b_kp_add","0.00%");
                }
                // Same difference for the shipping rate, with the same fallback text.
                if(row.getBigDecimal("yrpg_rate_b_cx_befor") != null && row.getBigDecimal("yrpg_rate_b_cx") != null){
                    mobTableRowData.setValue("yrpg_rate_b_cx_add",formatValue(row.getBigDecimal("yrpg_rate_b_cx").subtract(row.getBigDecimal("yrpg_rate_b_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_b_cx_add","0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }
            // Total rows are appended only when summary option "4" is chosen; otherwise the table
            // holds only the filtered org rows.
            if(sumItemList.contains("4")) {
                for (Row row : dsBase) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // Total rows skip the org filters, so they show whatever dsBase summed.
                    mobTableRowData.setValue("yrpg_org_b", "基层合计");
                    mobTableRowData.setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"));
                    mobTableRowData.setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData.setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"));
                    mobTableRowData.setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"));
                    // With a zero monthly target, none of the rate columns below are set and only
                    // the amounts appear. Every division uses scale 4 with rounding mode 4,
                    // half-up, e.g. 1234.5 / 10000 = 0.12345 becomes 0.1235.
                    if (row.getBigDecimal("yrpg_monthindex_b").compareTo(BigDecimal.ZERO) != 0) {
                        //开票平均值 = 合计开票额/月度指标
                        mobTableRowData.setValue("yrpg_rate_b_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        //出货平均值 = 合计出货额/月度指标
                        mobTableRowData.setValue("yrpg_rate_b_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        //开票额同比增长 = (合计开票额 - 合计上年同期开票额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_kp_yes") != null) {
                            // Year-on-year for totals is the amount difference over the target,
                            // e.g. (12000 − 10000) / 10000 = 0.2000, whereas detail rows take this
                            // value precomputed from their DataSet.
                            mobTableRowData.setValue("yrpg_compare_b_y_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_y_kp", "0.00%");
                        }
                        //出货额同比增长 = (合计出货额 - 合计上年同期出货额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_b_y_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_y_cx", "0.00%");
                        }
                        //开票平均值增长 = (开票额 - 上期开票额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_kp_befor") != null) {
                            // Growth here is derived from the earlier amount columns rather than
                            // from the rate columns read in the detail loop, e.g. (9000 − 8000) /
                            // 10000 = 0.1000.
                            mobTableRowData.setValue("yrpg_rate_b_kp_add", formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_b_kp_add", "0.00%");
                        }
                        //出货平均值增长 = (出货额 - 上期出货额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_b_cx_add", formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_b_cx_add", "0.00%");
                        }
                        //开票额环比增长 = 开票额/上期开票额 - 1
                        if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor") != null) {
                            // A zero or a null earlier amount both fall back to "0.00%" rather
                            // than dividing; otherwise, e.g., 1100 / 1000 = 1.1000 minus 1 gives
                            // 0.1000.
                            if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_amount_b_kp_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_kp", "0.00%");
                        }
                        //出货额环比增长 = 出货额/上期出货额 - 1
                        if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                // Shipping month-on-month growth follows the invoicing case, with
                                // the same zero and null fallbacks.
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_amount_b_cx_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_cx", "0.00%");
                        }
                        //开票额X环比增长 = 开票额X/上期开票额X - 1
                        if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                // The X variants use the same ratio-minus-one rule on the X amount
                                // columns, e.g. 500 / 400 = 1.2500 minus 1 gives 0.2500.
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_b_kp_x").divide(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                        }
                        //出货额X环比增长 = 出货额X/上期出货额X - 1
                        if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_b_cx_x").divide(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                        }
                        //累计开票达成率 = 合计年度累计开票额/(月度指标*报表对应月份)
                        if (row.getBigDecimal("yrpg_year_acc_b_kp") != null) {
                            // Cumulative achievement divides the year-to-date amount by the target
                            // times Month, e.g. 30000 / (10000 × 3) = 1.0000, with Month being the
                            // value given to the constructor.
                            mobTableRowData.setValue("yrpg_accrate_b_kp", formatValue(row.getBigDecimal("yrpg_year_acc_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_b_kp", "0.00%");
                        }
                        //累计出货达成率 = 合计年度累计出货额/(月度指标*报表对应月份)
                        if (row.getBigDecimal("yrpg_year_acc_b_cx") != null) {
                            // Shipping achievement uses the same denominator, so a different Month
                            // changes both columns alike.
                            mobTableRowData.setValue("yrpg_accrate_b_cx", formatValue(row.getBigDecimal("yrpg_year_acc_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_b_cx", "0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // One list is returned, with detail rows first and total rows after them.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
            return mobTableHandleResult;

        }
    }

    /*
     * Builds the rows of a mobile sales daily report table for retail organizations. The inner handler
     * is given two DataSets and a month count, and builds its rows when the table calls handleData. It
     * first emits one row per retail organization from the first DataSet, sorted by kp rate and
     * filtered by the outer plugin's permission and org lists. Then, only when the summary items
     * include "6", it appends total rows whose ratios it computes from the second DataSet. The outer
     * lists are read during handleData, so they must be filled before the table asks for data.
     */
    /*
     * Holds the organization and summary-item lists that the inner handler reads. A handler instance
     * reads them through the enclosing instance, so it always sees their current contents rather than
     * a copy.
     */
    /**
     * Turns the per-organization DataSet and the totals DataSet into mobile table rows; it keeps
     * no state between calls apart from the constructor arguments.
     */
    class NewRetailDataHandler extends MobTablePackageDataHandler {

        /**
         * Per-organization rows whose rates and comparisons are already computed; handleData only
         * copies and formats them.
         */
        private DataSet dsRetailEndNew;
        /**
         * Total rows that carry raw amounts and comparison amounts; handleData derives every ratio
         * for these rows itself.
         */
        private DataSet dsRetail;
        /**
         * Multiplies the monthly index in the annual achievement rate. With a non-zero monthly
         * index, a value of 0 makes that divisor zero, so it must be non-zero when total rows are
         * built.
         */
        private int Month = 0;

        /**
         * Stores the DataSet references as given; nothing is read from them until handleData runs.
         */
        public NewRetailDataHandler(DataSet retailEndNew, DataSet retail, int month) {
            this.dsRetailEndNew = retailEndNew;
            this.dsRetail = retail;
            this.Month = month;
        }

        /**
         * Builds the organization rows first and the total rows second, both into one list, then
         * returns that list together with the format info from getFmtInfo(args).
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {

            // 获取所有列对象
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            // 构造一个结果集对象用于返回给模型
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            // 表格行数据
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Shared by both loops, so total rows continue numbering after the last organization
            // row. For example, three organization rows take 0 to 2 and the first total row takes
            // 3.
            int index = 0;

            //生成零售数据
            // 零售端
            DataSet dsNew = dsRetailEndNew.orderBy(new String[] {"yrpg_rate_r_kp desc"});

            // Walks the copy sorted by kp rate in descending order, so the organization with the
            // highest kp rate comes first.
            for (Row row : dsNew){
                // 有权限的组织
                if (hasPermOrgs.size() > 0){
                    // The permission filter applies only when the permission list is non-empty; an
                    // empty list lets every organization through to the org-list check.
                    if (!hasPermOrgs.contains(row.getLong("yrpg_org_r"))){
                        // Skipped rows do not advance index, so row indexes stay contiguous.
                        continue;
                    }
                }

                // Unlike the permission list, this check has no empty-list bypass: an empty org
                // list drops every organization row.
                if (!orgList.contains(row.getLong("yrpg_org_r"))){
                    // Same as above: a dropped organization leaves no gap in the row indexes.
                    continue;
                }

                // Rows with this exact organization name are always excluded from the organization
                // section, even when the organization passes both list checks.
                if (row.getString("yrpg_orgname_r").equals("零售自营电商")){
                    // Leaves index unchanged.
                    continue;
                }

                // 通过行Index和列构建表格行对象
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                // The display cell takes the organization name, not the id that the filters above
                // compare.
                mobTableRowData.setValue("yrpg_org_r", row.getString("yrpg_orgname_r"));

                // Amounts and the monthly index are copied as raw BigDecimals; only the ratio
                // columns pass through formatValue.
                mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));

                mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
                // These ratios are taken as stored in the per-organization DataSet, not recomputed
                // here.
                mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(row.getBigDecimal("yrpg_rate_r_kp")));
                mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(row.getBigDecimal("yrpg_compare_r_y_kp")));
                mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_r_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(row.getBigDecimal("yrpg_accrate_r_kp")));

                mobTableRowData.setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
                mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(row.getBigDecimal("yrpg_rate_r_cx")));
                mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(row.getBigDecimal("yrpg_compare_r_y_cx")));
                mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_r_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(row.getBigDecimal("yrpg_accrate_r_cx")));

                mobTableRowData.setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_r_lm_kp_x")));

                mobTableRowData.setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));
                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_r_lm_cx_x")));

                // 新增-kp/cx占比分析
                if (row.getBigDecimal("yrpg_rate_r_kp_befor") != null){
                    // The change in kp share is the current rate minus the earlier rate, e.g. 0.30
                    // - 0.25 = 0.05, which is then passed to formatValue.
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_rate_r_kp").subtract(row.getBigDecimal("yrpg_rate_r_kp_befor"))));
                }else{
                    // With no earlier rate, the cell gets the literal text "0.00%" instead of a
                    // formatted number.
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                }

                if (row.getBigDecimal("yrpg_rate_r_cx_befor") != null && row.getBigDecimal("yrpg_rate_r_cx") != null){
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_rate_r_cx").subtract(row.getBigDecimal("yrpg_rate_r_cx_befor"))));
                }else{
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                }

                // 加入集合
                mobTableRowDataList.add(mobTableRowData);
                index = index + 1;
            }

            // 增加零售合计
            if (sumItemList.contains("6")){

                // Produces one "零售合计" row for every row in the totals DataSet, each labelled the
                // same.
                for (Row row : dsRetail) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_r", "零售合计");
                    mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));

                    mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
                    mobTableRowData.setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));

                    // When the monthly index is zero, every ratio column in this block is left as
                    // built by buildTemplateRowData, and only the amounts and the label are set.
                    if (row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO) != 0){
                        // kp/cx 占月度指标比率
                        mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        // Each share is amount / monthly index at scale 4 with rounding mode 4
                        // (ROUND_HALF_UP). For example, 250 / 1000 gives 0.2500.
                        mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));

                        // kp/cx 与对比金额之差占月度指标比率
                        if (row.getBigDecimal("yrpg_amount_r_kp_yes") != null){
                            // Day-over-day gain as a share of the monthly index. For example, (300
                            // - 250) / 1000 gives 0.0500.
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_yes") != null){
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", "0.00%");
                        }

                        // 新增-kp/cx占比分析
                        if (row.getBigDecimal("yrpg_amount_r_kp_befor") != null){
                            // Same shape as the comparison above, but it uses the earlier-period
                            // kp amount as the baseline.
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null){
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                        }

                        // kp/cx 环比增长率
                        if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                // Growth over the previous period is current / previous - 1. For
                                // example, 120 / 100 = 1.2000, minus 1 gives 0.2000. A zero or
                                // missing baseline yields "0.00%" instead of a division.
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                        }

                        // kp_x/cx_x 环比增长率
                        if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0){
                                // The baseline field here is named with a capital B, unlike the
                                // other baseline fields, and the code reads it under that exact
                                // name.
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                        }

                        // 年度销售目标达成率
                        // KP达成率
                        if (row.getBigDecimal("yrpg_year_acc_r_kp") != null){
                            // Annual achievement is the year-to-date amount divided by the monthly
                            // index times Month. For example, 2400 / (1000 × 3) gives 0.8000.
                            mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_r_kp", "0.00%");
                        }

                        //CX达成率
                        if (row.getBigDecimal("yrpg_year_acc_r_cx") != null){
                            // The cx achievement uses the same divisor as kp, so the same rule
                            // about a non-zero Month holds.
                            mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_r_cx", "0.00%");
                        }
                    }

                    // 加入集合
                    mobTableRowDataList.add(mobTableRowData);
                    // Keeps the index running so that successive total rows get distinct
                    // positions.
                    index = index + 1;
                }
            }

            // The list holds the organization rows followed by any total rows, in the order they
            // were built.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);

            //设置组件样式
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            // Returned even when both loops add nothing, in which case the row list is empty.
            return mobTableHandleResult;
        }
    }

	
	/*
	 * Builds the rows of a mobile daily-sales table and loads the two kinds of daily bill data behind
	 * it. The nested handler walks a DataSet of office rows and keeps only rows whose org is permitted
	 * and whose office is listed, reading the outer fields hasPermOrgs and officeList when it runs.
	 * The two query helpers shift their time window back until data turns up, changing the Calendar
	 * objects they are given, and record the shift in kpTime, kpday and isNowDate. A tab listener on
	 * yrpg_tabap clears isJump.
	 */
	//销售日报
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
					if (row.getBigDecimal("yrpg_rate_o_cx_befor") != null && row.getBigDecimal("yrpg_rate_o_cx") != null) {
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
		} else if (QueryServiceHelper.queryOne("yrpg_exp_sale_kpdailybill", "billno",
				new QFilter[] { new QFilter("yrpg_date", "<", calendar.getTime()) }) == null) {
			ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField,
					new QFilter[] { nDateFilter }, null);
		}
		
		// ds is still null only when no bill was found in the window while an earlier bill exists.
		// Both calendars then move back one hour and the method calls itself, e.g. 08:00–09:00
		// becomes 07:00–08:00 with kpTime at 1. With no bill before the window either, the empty
		// result of the window is returned.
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
