/*
 * Builds five mobile tables, one per tab page t, h, b, r and o. initialize runs getNewDataSet,
 * which loads the user's permission bill into shared lists, sets tab visibility, queries invoice
 * bills via getKpDataSet and daily bills via getCxDataSet over computed time windows, and joins
 * and sums them per org or office into DataSet fields. setMobTable hands each table a
 * New*DataHandler holding copies. A handler sorts its rows, drops orgs the user may not see or did
 * not choose, formats ratios and appends total rows picked by sumItemList, reading shared fields
 * that getNewDataSet must fill first.
 */
package yrpg.slm.exp.plugin.report.Mob;
import java.math.BigDecimal;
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
 * 销售报表-移动版【插件】
 */
public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
    private final String algoKey = this.getClass().getName();
    //是否做页签跳转
    private Boolean isJump = true;
    /**
     * Organisations the user may see. An empty list means no permission filter is applied in
     * handleData.
     *
     * Orgs the user has permission on; when empty, detail rows are not filtered by permission.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    /**
     * Organisations to show. A row whose yrpg_org is not here is always skipped.
     *
     * Orgs selected for display; a detail row is shown only if its org is in this list.
     */
    // 组织集合
    List<Long> orgList = new ArrayList<>();
    /**
     * Office master ids gathered from the user's permission entries; NewOfficeDataHandler keeps an
     * office row only when its yrpg_office id is in this list. getNewDataSet only appends to it
     * and the handlers only call contains on it, so a repeated id changes nothing.
     */
    List<Long> officeList = new ArrayList<>();
    /**
     * Codes split from each entry's comma-separated yrpg_saleteam text. Codes 1 to 5 pair with tab
     * pages t, h, b, r and o: a missing code hides that page, and the lowest code present picks
     * the tab opened first. An empty string from a leading or doubled comma can be added, but it
     * matches no code.
     */
    List<String> saleTeamList = new ArrayList<>();
    /**
     * Codes of the summary rows to append: "1", "5" and "2". Any other value adds nothing.
     *
     * Subtotal options chosen; "4" turns on the total rows.
     */
    List<String> sumItemList = new ArrayList<>();
    //最终开票汇总数据
    private DataSet dsEndNew;
    //零售开票汇总数据
    private DataSet dsRetailEndNew;
    //办事处开票汇总数据
    private DataSet dsOfficeEndNew;
    //开票和纯销合计计算
    private DataSet dsSum;
    //开票和纯销合计计算
    private DataSet dsRetailSum;
    //开票和纯销合计计算
    private DataSet dsHospitalSum;
    //开票和纯销合计计算
    private DataSet dsBaseSum;
    //当前营销期间号
    /**
     * Passed to the handlers that take a month argument. It stays 0 unless getNewDataSet sets it.
     *
     * Multiplies the month index in the accumulated-rate divisors.
     */
    private int Month = 0;
    //当月开票数据日期
    private int kpday = 0;
    //开票数据的月份
    private int kpMonth = 0;
    //当前时间的小时
    private int hour = 0;
    //能否取得今天的数据
    private boolean isNowDate = true;//是否是当前日期的日报日期
    //时间轴需要的时间
    private int kpTime =  0;
    //当前用户权限
    private DynamicObject saleDailyPer = null;



    /**
     * Fills every shared field the table handlers read, in one pass run by initialize. The
     * permission bill comes first because a missing bill returns at once and leaves all DataSet
     * fields null, which initialize detects through saleDailyPer. The Calendar objects are passed
     * by reference to getKpDataSet and getCxDataSet, which move them back in place when a window
     * is empty, so a calendar reused later in this method may no longer hold the time it was set
     * to here.
     */
    public void getNewDataSet() {
        //获取当前用户
        long userId = RequestContext.get().getCurrUserId();
        //根据当前用户获取权限
        QFilter userQfilter = new QFilter("entryentity.yrpg_user.masterid", "=", userId);
        // Loads the single permission bill that has an entry row for this user, with only the
        // listed fields. The bill may also carry rows for other users, which is why the entry
        // collection is filtered again below.
        saleDailyPer = BusinessDataServiceHelper
                .loadSingle("yrpg_exp_saledailyperm", "entryentity,yrpg_user,yrpg_org,yrpg_office,yrpg_saleteam,yrpg_sumitem", new QFilter[]{userQfilter});
        // With no permission bill every list stays empty and every DataSet field stays null;
        // initialize checks saleDailyPer right after this call and shows an error instead of
        // building tables, so no handler is created over the null fields.
        if (saleDailyPer == null){
            return;
        }
        // Keeps just the entry rows whose yrpg_user master id equals the current user id. Several
        // matching rows are allowed; their orgs, offices and codes are all merged into the shared
        // lists by the loop below.
        Object[] entry = saleDailyPer.getDynamicObjectCollection("entryentity").stream().filter(t -> ((DynamicObject) t.get("yrpg_user")).get("masterid").equals(userId)).toArray();
        for (Object ent : entry) {
            DynamicObjectCollection orgCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_org");
            DynamicObjectCollection officeCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_office");
            // toString needs a non-null field value. The text is trimmed of spaces only, then
            // split on commas: for ",1,3" the parts are "", "1" and "3". The empty part is added
            // too, but it matches none of the codes checked later.
            String saleTeamCol[] = ((DynamicObject) ent).get("yrpg_saleteam").toString().trim().split(",");
            // Parsed like the team codes. These parts decide which total rows are appended: codes
            // 1, 5 and 2 in NewHospitalAndBaseDataHandler, 3 in NewHospitalDataHandler, 4 in
            // NewBaseDataHandler and 6 in NewRetailDataHandler.
            String sumItemCol [] = ((DynamicObject) ent).get("yrpg_sumitem").toString().trim().split(",");
            for (DynamicObject col : orgCol) {
                // yrpg_org and yrpg_office are multi-value collections; in each collection row the
                // value at index 1 is read as the referenced record, and its masterid is what the
                // lists store.
                long orgId = ((DynamicObject) col.get(1)).getLong("masterid");
                orgList.add(orgId);
            }
            for (DynamicObject col : officeCol) {
                long officeId = ((DynamicObject) col.get(1)).getLong("masterid");
                officeList.add(officeId);
            }
            for (String col : saleTeamCol) {
                saleTeamList.add(col);
            }
            for (String col : sumItemCol) {
                sumItemList.add(col);
            }
        }

        // Chooses the opening tab only while isJump is true; tabSelected clears it. The checks run
        // from code 5 down to 1 and each activeTab call replaces the previous one, so the lowest
        // code present wins: with codes 2 and 4 the form first activates yrpg_tabpage_r and then
        // ends on yrpg_tabpage_h.
        if (isJump) {
            Tab tab = getControl("yrpg_tabap");
            if(saleTeamList.contains("5")){
                tab.activeTab("yrpg_tabpage_o");
            }
            if(saleTeamList.contains("4")){
                tab.activeTab("yrpg_tabpage_r");
            }
            if(saleTeamList.contains("3")){
                tab.activeTab("yrpg_tabpage_b");
            }
            if(saleTeamList.contains("2")){
                tab.activeTab("yrpg_tabpage_h");
            }
            if(saleTeamList.contains("1")){
                tab.activeTab("yrpg_tabpage_t");
            }
            tab.getCurrentTab();
        }

        // Each tab page whose code is absent from saleTeamList is hidden. initialize still gives
        // the table inside a handler; only the page visibility changes.
        if (!saleTeamList.contains("1")) {
            this.getView().setVisible(false, "yrpg_tabpage_t");
        }
        if (!saleTeamList.contains("2")) {
            this.getView().setVisible(false, "yrpg_tabpage_h");
        }
        if (!saleTeamList.contains("3")) {
            this.getView().setVisible(false, "yrpg_tabpage_b");
        }
        if (!saleTeamList.contains("4")) {
            this.getView().setVisible(false, "yrpg_tabpage_r");
        }
        if (!saleTeamList.contains("5")) {
            this.getView().setVisible(false, "yrpg_tabpage_o");
        }

        // hour is the wall-clock hour now; it anchors c and c4 to the whole hour so the first
        // invoice query asks for a bill dated within the current hour.
        LocalTime currentTime = LocalTime.now();
        hour = currentTime.getHour();
        //获取当前时间，并截到当前整点，用于取当天大于等于当前小时的数据
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added. month and day are later compared with
        // kpMonth and kpday to tell whether the latest invoice data is from today, an earlier day
        // or an earlier month.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.HOUR_OF_DAY, 0+hour); // 设置小时为当前小时
        c.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c.set(Calendar.SECOND, 0);       // 设置秒数为0
        c.set(Calendar.MILLISECOND, 0);
        //获取当天小于下一个小时的日期数据
        Calendar c4 = Calendar.getInstance();
        // c4 is the exclusive upper bound one hour after c. At 23:00 the hour becomes 24, which
        // the lenient default Calendar turns into 00:00 of the next day, so the window stays one
        // hour wide.
        c4.set(Calendar.HOUR_OF_DAY, 1+hour); // 设置小时为当前小时+1
        c4.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c4.set(Calendar.SECOND, 0);       // 设置秒数为0
        c4.set(Calendar.MILLISECOND, 0);
        //当天零点
        Calendar c9 = Calendar.getInstance();
        // c9 to c10 spans today from midnight to the next midnight and is the first daily bill
        // window; c11 to c9 spans yesterday. getCxDataSet may shift c9 and c10 back a day, and c9
        // is reused afterwards as the upper bound of yesterday's window.
        c9.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c9.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c9.set(Calendar.SECOND, 0);       // 设置秒数为0
        c9.set(Calendar.MILLISECOND, 0);
        //当天后一天
        Calendar c10 = Calendar.getInstance();
        // The day is added before the time is cleared, so c10 is the next midnight; used with "<"
        // it takes in every moment of today.
        c10.add(Calendar.DAY_OF_MONTH, 1);     // 向后推一天
        c10.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c10.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c10.set(Calendar.SECOND, 0);       // 设置秒数为0
        c10.set(Calendar.MILLISECOND, 0);
        //当天前一天零点,用于比较前日数据
        Calendar c11 = Calendar.getInstance();
        // c11 is yesterday's midnight; paired with c9 it bounds the prior-day daily bill query.
        c11.add(Calendar.DAY_OF_MONTH, -1);     // 向前推一天
        c11.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c11.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c11.set(Calendar.SECOND, 0);       // 设置秒数为0
        c11.set(Calendar.MILLISECOND, 0);

        //版本开始时间
        Calendar c6 = Calendar.getInstance();
        // c6 holds a fixed cut-over moment at midnight. When c is before it, the earlier-period
        // amounts and rates are read from the daily bill entries; from it onward they come from
        // the invoice and daily bill windows computed below.
        c6.set(Calendar.YEAR, 2024);  //设置年份
        c6.set(Calendar.MONTH, 9);  //设置月份
        c6.set(Calendar.DATE, 11);  //设置日
        c6.set(Calendar.HOUR_OF_DAY,0); // 设置小时为0
        c6.set(Calendar.MINUTE,0);      // 设置分钟为0
        c6.set(Calendar.SECOND, 0);       // 设置秒数为0
        c6.set(Calendar.MILLISECOND, 0);
        Date date = c6.getTime();

        Label lableName = this.getView().getControl("yrpg_labelap"); //获取标签
        // This heading shows today's month and day, but the same label yrpg_labelap is overwritten
        // with the invoice update time as soon as dsKp yields a row.
        lableName.setText("营销工作报表（" + String.valueOf(month) + "月"+ String.valueOf(day) + "日）");

        //当前小时起的日期过滤
        QFilter beginQfilter = new QFilter("yrpg_date", ">=", c.getTime());
        //获取开票明细表当前小时的数据
        String selectKpField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp,yrpg_entry_hosandbase.yrpg_compare_t_y_kp yrpg_compare_t_y_kp,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp yrpg_compare_t_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_t_kp yrpg_accrate_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp,yrpg_entry_hosandbase.yrpg_compare_h_y_kp yrpg_compare_h_y_kp,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp yrpg_compare_h_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_h_kp yrpg_accrate_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp,yrpg_entry_hosandbase.yrpg_compare_b_y_kp yrpg_compare_b_y_kp,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp yrpg_compare_b_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_b_kp yrpg_accrate_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_year_acc_t_kp yrpg_year_acc_t_kp,yrpg_entry_hosandbase.yrpg_year_acc_h_kp yrpg_year_acc_h_kp,yrpg_entry_hosandbase.yrpg_year_acc_b_kp yrpg_year_acc_b_kp";
        // The retail select also takes the org name as yrpg_orgname_r; NewRetailDataHandler shows
        // that name and also compares it to leave one org out.
        String selectKpFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp,yrpg_entry_retail.yrpg_compare_r_y_kp yrpg_compare_r_y_kp,yrpg_entry_retail.yrpg_compare_r_lm_kp yrpg_compare_r_lm_kp,yrpg_entry_retail.yrpg_accrate_r_kp yrpg_accrate_r_kp,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_compare_r_lm_kp_x yrpg_compare_r_lm_kp_x,yrpg_entry_retail.yrpg_year_acc_r_kp yrpg_year_acc_r_kp";
        // The office select keeps both the org and the office id: the office id is the join key,
        // and the org id is what the permission check in NewOfficeDataHandler tests.
        String selectKpFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp,yrpg_entry_office.yrpg_compare_o_y_kp yrpg_compare_o_y_kp,yrpg_entry_office.yrpg_compare_o_lm_kp yrpg_compare_o_lm_kp,yrpg_entry_office.yrpg_accrate_o_kp yrpg_accrate_o_kp,yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,yrpg_entry_office.yrpg_compare_o_lm_kp_x yrpg_compare_o_lm_kp_x";
        // getKpDataSet steps c and c4 back an hour at a time until it finds an invoice bill, up to
        // 24 steps, and leaves them at the hour where it stopped. The retail and office queries
        // below reuse the same objects, so they start from that hour; c is later also used for the
        // prior-day bound, the period lookup and the cut-over check.
        DataSet dsKp = getKpDataSet(selectKpField, c, c4);
        DataSet dsKpByRetail = getKpDataSet(selectKpFieldRetail, c, c4);
        DataSet dsKpByOffice = getKpDataSet(selectKpFieldOffice, c, c4);
        //获取交易明细表今天的数据
        String selectCxField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx,yrpg_entry_hosandbase.yrpg_compare_t_y_cx yrpg_compare_t_y_cx,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx yrpg_compare_t_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_t_cx yrpg_accrate_t_cx,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x yrpg_compare_t_lm_cx_x,yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx,yrpg_entry_hosandbase.yrpg_compare_h_y_cx yrpg_compare_h_y_cx,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx yrpg_compare_h_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_h_cx yrpg_accrate_h_cx,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x yrpg_compare_h_lm_cx_x,yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx,yrpg_entry_hosandbase.yrpg_compare_b_y_cx yrpg_compare_b_y_cx,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx yrpg_compare_b_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_b_cx yrpg_accrate_b_cx,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x yrpg_compare_b_lm_cx_x,yrpg_entry_hosandbase.yrpg_year_acc_t_cx yrpg_year_acc_t_cx,yrpg_entry_hosandbase.yrpg_year_acc_h_cx yrpg_year_acc_h_cx,yrpg_entry_hosandbase.yrpg_year_acc_b_cx yrpg_year_acc_b_cx";
        String selectCxFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx,yrpg_entry_retail.yrpg_compare_r_y_cx yrpg_compare_r_y_cx,yrpg_entry_retail.yrpg_compare_r_lm_cx yrpg_compare_r_lm_cx,yrpg_entry_retail.yrpg_accrate_r_cx yrpg_accrate_r_cx,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x,yrpg_entry_retail.yrpg_compare_r_lm_cx_x yrpg_compare_r_lm_cx_x,yrpg_entry_retail.yrpg_year_acc_r_cx yrpg_year_acc_r_cx";
        String selectCxFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx,yrpg_entry_office.yrpg_compare_o_y_cx yrpg_compare_o_y_cx,yrpg_entry_office.yrpg_compare_o_lm_cx yrpg_compare_o_lm_cx,yrpg_entry_office.yrpg_accrate_o_cx yrpg_accrate_o_cx,yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x,yrpg_entry_office.yrpg_compare_o_lm_cx_x yrpg_compare_o_lm_cx_x";
        // getCxDataSet retries once a day earlier when today's window is empty, moving c9 and c10
        // back and setting isNowDate to false.
        DataSet dsCx = getCxDataSet(selectCxField, c9, c10);
        // The retail and office calls start from the window the previous call left, so once dsCx
        // had to go back a day they never query today; each of them may still step one more day
        // back on its own.
        DataSet dsCxByRetail = getCxDataSet(selectCxFieldRetail, c9, c10);
        DataSet dsCxByOffice = getCxDataSet(selectCxFieldOffice, c9, c10);
        //获取开票表最大的日期,以及一些最新开票数据日期数据
        for (Row row : dsKp.copy()) {
            Date kpDate = row.getDate("yrpg_date");
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(kpDate);
            // kpday and kpMonth locate the invoice data in the calendar; they drive kpOffset and
            // the earlier-month windows c7 and c8.
            kpday =  nowCal.get(Calendar.DAY_OF_MONTH);
            kpMonth = nowCal.get(Calendar.MONTH) + 1;
            Label timeLabel = this.getView().getControl("yrpg_labelap"); //获取标签
            SimpleDateFormat ft= new SimpleDateFormat("yyyy/MM/dd HH:mm");
            // The update time replaces the dated heading written above, on the same label.
            timeLabel.setText("开票数据更新时间:" +ft.format(kpDate));
            break;
        }
        //获取纯销表最新数据的日期
        for (Row row : dsCx.copy()) {
            Date cxDate = row.getDate("yrpg_date");
            Label timeLabel = this.getView().getControl("yrpg_labelap1"); //获取标签
            SimpleDateFormat ft= new SimpleDateFormat("yyyy/MM/dd HH:mm");
            timeLabel.setText("纯销数据更新时间:" +ft.format(cxDate));
            break;
        }
        // Left-side columns of the full join. The key yrpg_org is taken from the invoice side
        // only, and selectCxDsField carries no org column, so a row found only in the daily bill
        // data has no org id after the join.
        String selectKpDsField[] = {"yrpg_org", "yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp", "yrpg_compare_t_lm_kp", "yrpg_accrate_t_kp",
                "yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x", "yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp", "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp",
                "yrpg_accrate_h_kp", "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x", "yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp", "yrpg_compare_b_y_kp",
                "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp", "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x", "yrpg_year_acc_t_kp", "yrpg_year_acc_h_kp", "yrpg_year_acc_b_kp"};
        // Retail invoice columns: yrpg_org_r is the join key and the org name is taken only from
        // the invoice side.
        String selectKpDsRetailField[] = {"yrpg_org_r", "yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp", "yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp",
                "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x", "yrpg_year_acc_r_kp"};
        String selectKpDsOfficeField[] = {"yrpg_org_o", "yrpg_office", "yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp", "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp"
                , "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x"};
        // The daily bill side supplies only measure columns; the key and the month target columns
        // come from the invoice side, so the targets shown are the invoice bill's values.
        String selectCxDsField[] = {"yrpg_amount_t_cx", "yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx", "yrpg_accrate_t_cx",
                "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x", "yrpg_amount_h_cx", "yrpg_rate_h_cx", "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx",
                "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x", "yrpg_amount_b_cx", "yrpg_rate_b_cx", "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx",
                "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x", "yrpg_year_acc_t_cx", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_cx"};
        String selectCxDsRetailField[] = {"yrpg_amount_r_cx", "yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx", "yrpg_accrate_r_cx",
                "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x", "yrpg_year_acc_r_cx"};
        String selectCxDsOfficeField[] = {"yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx",
                "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};
        //计算开票与纯销数据汇总
        DataSet ds = dsKp.fullJoin(dsCx).on("yrpg_org", "yrpg_org").select(selectKpDsField, selectCxDsField).finish();
        // Retail invoice and daily bill rows are paired by yrpg_org_r.
        DataSet dsByRetail = dsKpByRetail.fullJoin(dsCxByRetail).on("yrpg_org_r", "yrpg_org_r").select(selectKpDsRetailField, selectCxDsRetailField).finish();
        // Office rows are matched on yrpg_office rather than on the org, so two offices under one
        // org stay separate rows; yrpg_org_o comes from the invoice side.
        DataSet dsByOffice = dsKpByOffice.fullJoin(dsCxByOffice).on("yrpg_office", "yrpg_office").select(selectKpDsOfficeField, selectCxDsOfficeField).finish();

        int kpOffset = kpday - day - 1;
        // Month-crossing case: with today the 1st and invoice data from the 31st of a 31-day
        // previous month, kpOffset is 31 - 1 - 1 = 29, then 29 - 31 = -2, which lands on the 30th,
        // the day before the invoice day. The length subtracted is that of the month before today.
        if (kpMonth != month) {
            Calendar prevMonth = Calendar.getInstance();
            prevMonth.add(Calendar.MONTH, -1);
            kpOffset -= prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        // c2 starts from now and moves by kpOffset days, so it crosses into the previous month
        // only when the day count goes below the 1st.
        Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.MONTH, 0);
        // The offset kpOffset (kpday - day - 1, less the previous month's length when the invoice
        // day is in the previous month) moves the window to the day before the latest invoice day.
        // For example, with today the 15th and invoice data from the 15th, the offset is -1,
        // giving 16:00 to 17:00 on the 14th. With invoice data from the 14th, the offset is -2,
        // giving the 13th.
        c2.add(Calendar.DATE, kpOffset);     // 向前推昨日
        c2.set(Calendar.HOUR_OF_DAY, 16); // 设置小时为16点
        c2.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c2.set(Calendar.SECOND, 0);       // 设置秒数为0
        c2.set(Calendar.MILLISECOND, 0);

        // c5 shares c2's day offset but sits at 17:00, so c2 to c5 is a one-hour window on the day
        // before the latest invoice day.
        Calendar c5 = Calendar.getInstance();
        c5.add(Calendar.MONTH, 0);
        c5.add(Calendar.DATE, kpOffset);      // 向前推昨日
        c5.set(Calendar.HOUR_OF_DAY, 17); // 设置小时为17点
        c5.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c5.set(Calendar.SECOND, 0);       // 设置秒数为0
        c5.set(Calendar.MILLISECOND, 0);

        // Only c2 moves back, not c5, so the window widens instead of shifting: with kpOffset -1
        // on the 15th it becomes 16:00 on the 13th to 17:00 on the 14th.
        if (!isNowDate) {
            //取不到今日数据时再向前推一天
            c2.add(Calendar.DAY_OF_MONTH, -1);
        }

        //获取昨日的日期最大开票数数据及纯销数据
        QFilter yesterdayLargeFilter = new QFilter("yrpg_date", ">=", c2.getTime());
        QFilter yesterdayLessFilter = new QFilter("yrpg_date", "<", c.getTime());
        yesterdayLargeFilter.and(yesterdayLessFilter);
        // Names of the prior-day columns the later left join appends; they must match the aliases
        // in selectkpFieldYes and selectCxFieldYes.
        String[] selectDsFieldYes = {"yrpg_amount_t_kp_yes", "yrpg_amount_t_cx_yes", "yrpg_amount_h_kp_yes", "yrpg_amount_h_cx_yes", "yrpg_amount_b_kp_yes", "yrpg_amount_b_cx_yes"};
        // Retail prior-day column names; only the retail total rows read their summed values.
        String[] selectDsRetailFieldYes = {"yrpg_amount_r_kp_yes", "yrpg_amount_r_cx_yes"};
        //获取开票明细表数据
        String selectkpFieldYes = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_yes,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_yes,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_yes";
        String selectKpFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_yes";
        // Prior-day invoice amounts come from the bill in the c2 to c5 window; getKpDataSet may
        // step both back an hour at a time, and the retail query after it starts from where this
        // one stopped.
        DataSet dsKpYes = getKpDataSet(selectkpFieldYes, c2, c5);
        // The prior-day bill date goes to yrpg_labelap2, showing which earlier bill the day-on-day
        // figures compare against.
        for (Row row : dsKpYes.copy()) {//获取最大日期
            Date kpDate = row.getDate("yrpg_date");
            Label timeLabel = this.getView().getControl("yrpg_labelap2"); //获取标签
            SimpleDateFormat ft= new SimpleDateFormat("yyyy/MM/dd HH:mm");
            timeLabel.setText("开票数据前日更新时间:" +ft.format(kpDate));
            break;
        }
        DataSet dsKpByRetailYes = getKpDataSet(selectKpFieldRetailYes,c2, c5);
        //获取交易明细表上日数据
        String selectCxFieldYes = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_yes,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_yes,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_yes";
        String selectCxFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_yes";
        // Yesterday's daily bills use c11 to c9. c9 is the same object the today queries used, so
        // any day shift getCxDataSet made there is already in this upper bound, and this call may
        // shift c11 and c9 again.
        DataSet dsCxYes = getCxDataSet(selectCxFieldYes, c11, c9);
        DataSet dsCxByRetailYes = getCxDataSet(selectCxFieldRetailYes, c11, c9);
        //计算开票与纯销数据上日汇总
        String selectkpDsFieldYes[] = {"yrpg_org", "yrpg_amount_t_kp_yes", "yrpg_amount_h_kp_yes", "yrpg_amount_b_kp_yes"};
        String selectKpDsFieldRetailYes[] = {"yrpg_org_r", "yrpg_amount_r_kp_yes"};
        String selectCxDsFieldYes[] = {"yrpg_amount_t_cx_yes", "yrpg_amount_h_cx_yes", "yrpg_amount_b_cx_yes"};
        String selectCxDsFieldRetailYes[] = {"yrpg_amount_r_cx_yes"};
        // Joined like ds but only on amounts; the _yes columns are appended to dsNew and summed
        // into the totals, where (amount - _yes) / monthindex gives the day-on-day change.
        DataSet dsYes = dsKpYes.fullJoin(dsCxYes).on("yrpg_org", "yrpg_org").select(selectkpDsFieldYes, selectCxDsFieldYes).finish();
        // Retail prior-day amounts, joined the same way; they reach the report only through
        // dsRetailSum.
        DataSet dsByRetailYes = dsKpByRetailYes.fullJoin(dsCxByRetailYes).on("yrpg_org_r", "yrpg_org_r").select(selectKpDsFieldRetailYes, selectCxDsFieldRetailYes).finish();

        //获取当前所在的营销期间
        QFilter beginDateFilter = new QFilter("begindate", "<=", c.getTime());
        QFilter endDateFilter = new QFilter("enddate", ">=", c.getTime());
        QFilter dateAddFilter = beginDateFilter.and(endDateFilter);
        // The type number restricts the lookup to periods of type YXQJ.
        QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodnumber,periodyear",
                new QFilter[]{dateAddFilter, type});
        // queryOne must find a period whose begin and end dates enclose c, the possibly shifted
        // hour; otherwise period is null and getInt fails. Month becomes that period's number and
        // is the multiplier in the cumulative-rate divisors of the total rows.
        Month = period.getInt("periodnumber");

        //获取上一个月当月时间
        Calendar c7 = Calendar.getInstance();
        // c7 picks the earlier-month comparison day. When the invoice data is from this month it
        // goes back one month, and one more day unless the invoice day is today: on the 15th with
        // invoice data from the 15th it gives the 15th of last month, with data from the 14th it
        // gives the 14th.
        if (kpMonth == month) {
            c7.add(Calendar.MONTH, -1);       //向前推一个月
            if (kpday == day) {
                c7.add(Calendar.DATE, 0);     // 当日不变
            }else {
                c7.add(Calendar.DATE, -1);     // 向前推昨日
            }
        }else {
            // When the invoice data is from an earlier month, c7 goes back two months and then
            // forward kpday - 1 days, capped by that month's length. On the 1st with invoice data
            // from the 28th, it reaches the 28th of the month before the invoice month; with
            // invoice day 31 and a 30-day month it adds 29 and stops at the 30th.
            c7.add(Calendar.MONTH, -2);       //向前推两个月
            int lastMonthMaxDays = c7.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (lastMonthMaxDays >= kpday) {
                int distance = (kpday-1);
                c7.add(Calendar.DATE, distance);
            }else {
                int distance = lastMonthMaxDays-1;
                c7.add(Calendar.DATE, distance);
            }
        }
        // 16:00 to 17:00 is the same hour used for the prior-day window c2 to c5, so both
        // comparisons read a bill from the same hour of day.
        c7.set(Calendar.HOUR_OF_DAY, 16); // 设置小时为16点
        c7.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c7.set(Calendar.SECOND, 0);       // 设置秒数为0
        c7.set(Calendar.MILLISECOND, 0);

        // c8 repeats the c7 computation and differs only by ending at 17:00, so c7 to c8 is a
        // one-hour window; the two blocks must be changed together.
        Calendar c8 = Calendar.getInstance();
        if (kpMonth == month) {
            c8.add(Calendar.MONTH, -1);       //向前推一个月
            if (kpday == day) {
                c8.add(Calendar.DATE, 0);     // 当日不变
            }else {
                c8.add(Calendar.DATE, -1);     // 向前推昨日
            }
        }else {
            c8.add(Calendar.MONTH, -2);       //向前推两个月
            int lastMonthMaxDays = c8.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (lastMonthMaxDays >= kpday) {
                int distance = (kpday-1);
                c8.add(Calendar.DATE, distance);
            }else {
                int distance = lastMonthMaxDays-1;
                c8.add(Calendar.DATE, distance);
            }
        }
        c8.set(Calendar.HOUR_OF_DAY, 17); // 设置小时为17点
        c8.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c8.set(Calendar.SECOND, 0);       // 设置秒数为0
        c8.set(Calendar.MILLISECOND, 0);

        //c3，c1用于获取环比数据的时间轴
        Calendar c3 = Calendar.getInstance();
        c3.add(Calendar.DATE, kpOffset);
        c3.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c3.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c3.set(Calendar.SECOND, 0);       // 设置秒数为0
        c3.set(Calendar.MILLISECOND, 0);
        if (isNowDate){
            c3.add(Calendar.DAY_OF_MONTH, 1);
        }

        // c1 is the lower bound; it shares kpOffset with c3 and moves back a day only when today's
        // daily bills were missing.
        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DATE, kpOffset);
        c1.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c1.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c1.set(Calendar.SECOND, 0);       // 设置秒数为0
        c1.set(Calendar.MILLISECOND, 0);
        if (!isNowDate){
            //取不到今日数据时再向前推一天
            c1.add(Calendar.DAY_OF_MONTH, -1);
        }

        //获取时间轴数据环比数据使用
        QFilter dateEndFilter = new QFilter("yrpg_date", ">=", c1.getTime());
        QFilter nowBeforeFilter = new QFilter("yrpg_date", "<", c3.getTime());
        // brforeQfilter limits the daily bill reads in the before-cut-over branches to the c1 to
        // c3 day.
        QFilter brforeQfilter = dateEndFilter.and(nowBeforeFilter);

        //获取最终表的数据
        DataSet dsEndAmount = null;
        DataSet dsByRetailEndAmount = null;
        DataSet dsEndNowBefor = null;
        DataSet dsByRetailEndNowBefor = null;
        //版本开始时间之前取日报表数据，之后按明细表计算
        if (c.getTime().compareTo(date) < 0) {
            // Before the cut-over, both the invoice and the daily bill earlier amounts are read
            // from the daily bill entries for the c1 to c3 day.
            String selectDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            // distinct() drops repeated rows so one org does not appear twice in the later left
            // join.
            dsEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndAmount, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEndAmount, new QFilter[]{brforeQfilter}, null).distinct();
            // The _nowBefor set adds the _x amounts and reads the same day window.
            String selectDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            dsEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndNowBefor, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailNowBefor, new QFilter[]{brforeQfilter}, null).distinct();
        } else { //使用开票明细表取上月当天的最终开票数据
            // From the cut-over on, each measure is read from its own source and window, then
            // joined per org.
            String selectKpDsEndAmount = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor";
            String selectKpDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor";
            // Earlier-month invoice amounts come from the bill in the c7 to c8 window; its date is
            // shown on yrpg_labelap5.
            DataSet dsKpEndAmount = getKpDataSet(selectKpDsEndAmount, c7, c8);
            for (Row row : dsKpEndAmount.copy()) {//获取最大日期
                Date kpDate = row.getDate("yrpg_date");
                Label timeLabel = this.getView().getControl("yrpg_labelap5"); //获取标签
                SimpleDateFormat ft= new SimpleDateFormat("yyyy/MM/dd HH:mm");
                timeLabel.setText("开票数据上月当天更新时间:" +ft.format(kpDate));
                break;
            }
            // Retail earlier-month invoice amounts use the c7 to c8 window as the call above left
            // it.
            DataSet dsKpByRetailEndAmount = getKpDataSet(selectKpDsRetailEndAmount, c7, c8);
            String selectCxDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectCxDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            DataSet dsCxEndAmount = getKpDataSet(selectCxDsEndAmount, c7, c8);
            DataSet dsCxByRetailEndAmount = getKpDataSet(selectCxDsRetailEndAmount, c7, c8);
            //计算最终的开票数据上月
            dsEndAmount = dsKpEndAmount.fullJoin(dsCxEndAmount).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_amount_t_kp_befor", "yrpg_amount_h_kp_befor", "yrpg_amount_b_kp_befor"}
                    , new String[]{"yrpg_amount_t_cx_befor", "yrpg_amount_h_cx_befor", "yrpg_amount_b_cx_befor"}).finish();
            // Retail earlier amounts are paired on yrpg_org_r; only the retail and group total
            // rows use them.
            dsByRetailEndAmount = dsKpByRetailEndAmount.fullJoin(dsCxByRetailEndAmount).on("yrpg_org_r", "yrpg_org_r")
                    .select(new String[]{"yrpg_org_r", "yrpg_amount_r_kp_befor"}, new String[]{"yrpg_amount_r_cx_befor"}).finish();

            String selectKpDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor";
            String selectKpDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor";
            // The same c7 to c8 window feeds the _nowBefor invoice amounts, including the _x
            // variants.
            DataSet dsKpEndNowBefor = getKpDataSet(selectKpDsEndNowBefor, c7, c8);
            DataSet dsKpByRetailEndNowBefor = getKpDataSet(selectKpDsRetailNowBefor, c7, c8);
            String selectCxDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectCxDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            // The _nowBefor daily bill amounts use the c1 to c3 day while the invoice ones use c7
            // to c8; the total rows divide current amounts by these for the lm comparisons.
            DataSet dsCxEndNowBefor = getCxDataSet(selectCxDsEndNowBefor, c1, c3);
            DataSet dsCxByRetailEndNowBefor = getCxDataSet(selectCxDsRetailNowBefor, c1, c3);
            //计算时间轴的累计数据
            dsEndNowBefor = dsKpEndNowBefor.fullJoin(dsCxEndNowBefor).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_amount_t_kp_nowBefor", "yrpg_amount_h_kp_nowBefor", "yrpg_amount_b_kp_nowBefor", "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_h_kp_x_nowBefor", "yrpg_amount_b_kp_x_nowBefor"}
                    , new String[]{"yrpg_amount_t_cx_nowBefor", "yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_cx_nowBefor", "yrpg_amount_t_cx_x_nowBefor", "yrpg_amount_h_cx_x_nowBefor", "yrpg_amount_b_cx_x_nowBefor"}).finish();
            // Retail _nowBefor amounts, joined for the retail and group totals.
            dsByRetailEndNowBefor = dsKpByRetailEndNowBefor.fullJoin(dsCxByRetailEndNowBefor).on("yrpg_org_r", "yrpg_org_r")
                    .select(new String[]{"yrpg_org_r", "yrpg_amount_r_kp_nowBefor", "yrpg_amount_r_kp_x_nowBefor"}, new String[]{"yrpg_amount_r_cx_nowBefor", "yrpg_amount_r_cx_x_nowBefor"}).finish();
        }

        // Column names appended by the _befor join; reused for the cumulative select lists and for
        // the sums.
        String[] selectDsFieldBefor = {"yrpg_amount_t_kp_befor", "yrpg_amount_t_cx_befor", "yrpg_amount_h_kp_befor", "yrpg_amount_h_cx_befor", "yrpg_amount_b_kp_befor", "yrpg_amount_b_cx_befor"};
        String[] selectDsRetailFieldBefor = {"yrpg_amount_r_kp_befor", "yrpg_amount_r_cx_befor"};
        // The _nowBefor list includes the _x columns so the total rows can compute both the lm and
        // the lm_x comparisons.
        String[] selectDsFieldNowBefor = {"yrpg_amount_t_kp_nowBefor", "yrpg_amount_t_cx_nowBefor", "yrpg_amount_h_kp_nowBefor", "yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_kp_nowBefor", "yrpg_amount_b_cx_nowBefor",
                "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_t_cx_x_nowBefor", "yrpg_amount_h_kp_x_nowBefor", "yrpg_amount_h_cx_x_nowBefor", "yrpg_amount_b_kp_x_nowBefor", "yrpg_amount_b_cx_x_nowBefor"};
        String[] selectDsRetailFieldNowBefor = {"yrpg_amount_r_kp_nowBefor", "yrpg_amount_r_cx_nowBefor", "yrpg_amount_r_kp_x_nowBefor", "yrpg_amount_r_cx_x_nowBefor"};
        //获取启用的客户组织表的组织和组织的名称
        QFilter qFilter = new QFilter("enable", "=", "1");
        DataSet dsTotalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_org,name as yrpg_orgname", new QFilter[]{qFilter}, null).distinct();
        // Office names are keyed by yrpg_officeorg, which dsByOffice matches against its
        // yrpg_office column.
        DataSet dsSaleSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,name as yrpg_orgname,yrpg_officename", new QFilter[]{qFilter}, null).distinct();

        // Full column list of the joined org rows. Every name here must exist in ds after the
        // first join, and every name the handlers read from dsEndNew must be listed here.
        String selectDsField[] = {"yrpg_org", "yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp", "yrpg_compare_t_lm_kp", "yrpg_accrate_t_kp",
                "yrpg_amount_t_cx", "yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx", "yrpg_accrate_t_cx",
                "yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x", "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x",
                "yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp", "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp", "yrpg_accrate_h_kp",
                "yrpg_amount_h_cx", "yrpg_rate_h_cx", "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx",
                "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x", "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x",
                "yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp", "yrpg_compare_b_y_kp", "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp", "yrpg_amount_b_cx", "yrpg_rate_b_cx", "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx",
                "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x", "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x"
                , "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx", "yrpg_year_acc_h_kp", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_kp", "yrpg_year_acc_b_cx"};
        // Retail list; it includes yrpg_orgname_r, which NewRetailDataHandler uses for display and
        // for its name-based skip.
        String selectDsRetailField[] = {"yrpg_org_r", "yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp", "yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp",
                "yrpg_amount_r_cx", "yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx", "yrpg_accrate_r_cx",
                "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x", "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"};
        // Office list; the org and office names are appended from selectOfficeNameField.
        String selectDsOfficeField[] = {"yrpg_org_o", "yrpg_office", "yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp", "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp",
                "yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx",
                "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};
        String selectNameField[] = {"yrpg_orgname"};
        String selectOfficeNameField[] = {"yrpg_orgname", "yrpg_officename"};
        // Each left join selects all earlier columns plus the new ones, so these merged lists grow
        // step by step: A adds yrpg_orgname to selectDsField. A name missing from a list drops
        // that column from every later join.
        String selectDsFieldA[] = mergeArrays(selectDsField, selectNameField);
        // B is A plus the _yes names; it is the left list when joining dsEndAmount.
        String selectDsFieldB[] = mergeArrays(selectDsFieldA, selectDsFieldYes);
        // C is B plus the _befor names; the last join appends the _nowBefor names after it.
        String selectDsFieldC[] = mergeArrays(selectDsFieldB, selectDsFieldBefor);
        // Retail lists grow the same way but skip a name join, since the org name already comes
        // from the invoice entry.
        String selectDsRetailFieldA[] = mergeArrays(selectDsRetailField, selectDsRetailFieldYes);
        String selectDsRetailFieldB[] = mergeArrays(selectDsRetailFieldA, selectDsRetailFieldBefor);
        //计算开票与纯销数据汇总并关联前日及上月的数据
        DataSet dsNew = ds.leftJoin(dsTotalSet).on("yrpg_org", "yrpg_org").select(selectDsField, selectNameField).finish().
                leftJoin(dsYes).on("yrpg_org", "yrpg_org").select(selectDsFieldA, selectDsFieldYes).finish().
                leftJoin(dsEndAmount).on("yrpg_org", "yrpg_org").select(selectDsFieldB, selectDsFieldBefor).finish().
                leftJoin(dsEndNowBefor).on("yrpg_org", "yrpg_org").select(selectDsFieldC, selectDsFieldNowBefor).finish();
        // Adds the org and office names to each office row; NewOfficeDataHandler shows both.
        DataSet dsNewByOffice = dsByOffice.leftJoin(dsSaleSet).on("yrpg_office", "yrpg_officeorg").select(selectDsOfficeField, selectOfficeNameField).finish();
        // dsByRetail is copied because it is joined again for dsRetailEndNew; this chain appends
        // the _yes, _befor and _nowBefor columns that only the retail sums use.
        DataSet dsNewByRetail = dsByRetail.copy().leftJoin(dsByRetailYes).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailField, selectDsRetailFieldYes).finish().
                leftJoin(dsByRetailEndAmount).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailFieldA, selectDsRetailFieldBefor).finish().
                leftJoin(dsByRetailEndNowBefor).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailFieldB, selectDsRetailFieldNowBefor).finish();
        // groupBy() with no key collapses dsNew into a single row of column sums over every org in
        // it, before the per-user org filters the handlers apply; the total rows therefore cover
        // orgs that may not be listed above them.
        dsSum = dsNew.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx").
                sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").
                sum("yrpg_amount_t_kp_befor").sum("yrpg_amount_t_cx_befor").
                sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor").
                sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor").
                sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx").finish();
        // Same single-row sum over the h columns; NewHospitalDataHandler shows it when code 3 is
        // chosen.
        dsHospitalSum = dsNew.copy().groupBy().sum("yrpg_monthindex_h").sum("yrpg_amount_h_kp").sum("yrpg_amount_h_cx").
                sum("yrpg_amount_h_kp_x").sum("yrpg_amount_h_cx_x").sum("yrpg_amount_h_kp_yes").sum("yrpg_amount_h_cx_yes").
                sum("yrpg_amount_h_kp_befor").sum("yrpg_amount_h_cx_befor").
                sum("yrpg_amount_h_kp_nowbefor").sum("yrpg_amount_h_cx_nowbefor").
                sum("yrpg_amount_h_kp_x_nowBefor").sum("yrpg_amount_h_cx_x_nowBefor").
                sum("yrpg_year_acc_h_kp").sum("yrpg_year_acc_h_cx").finish();
        // Same single-row sum over the b columns; NewBaseDataHandler shows it when code 4 is
        // chosen.
        dsBaseSum = dsNew.copy().groupBy().sum("yrpg_monthindex_b").sum("yrpg_amount_b_kp").sum("yrpg_amount_b_cx").
                sum("yrpg_amount_b_kp_x").sum("yrpg_amount_b_cx_x").sum("yrpg_amount_b_kp_yes").sum("yrpg_amount_b_cx_yes").
                sum("yrpg_amount_b_kp_befor").sum("yrpg_amount_b_cx_befor").
                sum("yrpg_amount_b_kp_nowbefor").sum("yrpg_amount_b_cx_nowbefor").
                sum("yrpg_amount_b_kp_x_nowBefor").sum("yrpg_amount_b_cx_x_nowBefor").
                sum("yrpg_year_acc_b_kp").sum("yrpg_year_acc_b_cx").finish();

        // One summed retail row; it feeds the retail totals in NewRetailDataHandler and the code 5
        // row of the first table, and, renamed to t columns, the group total there.
        dsRetailSum = dsNewByRetail.copy().groupBy().sum("yrpg_monthindex_r").sum("yrpg_amount_r_kp").sum("yrpg_amount_r_cx").
                sum("yrpg_amount_r_kp_x").sum("yrpg_amount_r_cx_x").sum("yrpg_amount_r_kp_yes").sum("yrpg_amount_r_cx_yes").
                sum("yrpg_amount_r_kp_befor").sum("yrpg_amount_r_cx_befor").
                sum("yrpg_amount_r_kp_nowbefor").sum("yrpg_amount_r_cx_nowbefor").
                sum("yrpg_amount_r_kp_x_nowBefor").sum("yrpg_amount_r_cx_x_nowBefor").
                sum("yrpg_year_acc_r_kp").sum("yrpg_year_acc_r_cx").finish();


        //获取最终的开票数据
        String selectDsEndFiled[] = {"yrpg_rate_t_kp_befor", "yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor", "yrpg_rate_t_cx_befor", "yrpg_rate_h_cx_befor", "yrpg_rate_b_cx_befor"};
        String selectDsRetailEndFiled[] = {"yrpg_rate_r_kp_befor", "yrpg_rate_r_cx_befor"};
        String selectDsOfficeEndFiled[] = {"yrpg_rate_o_kp_befor", "yrpg_rate_o_cx_befor"};
        // selectDsNewField is selectDsField plus yrpg_orgname; it leaves out the _yes, _befor and
        // _nowBefor amounts, so dsEndNew rows carry current values, the name and the earlier rates
        // only.
        String selectDsNewField[] = mergeArrays(selectDsField, selectNameField);
        // Office output keeps the org and office names alongside the office measures.
        String selectDsNewOfficeField[] = mergeArrays(selectDsOfficeField, selectOfficeNameField);
        DataSet dsEnd = null;
        DataSet dsByRetailEnd = null;
        DataSet dsByOfficeEnd = null;
        //版本开始时间之前取日报表数据，之后按明细表计算
        if (c.getTime().compareTo(date) < 0) {
            String selectDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            String selectDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            String selectDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";
            // Each rate set is read from the daily bill entries for the c1 to c3 day; distinct()
            // again removes repeated rows.
            dsEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEnd, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEnd, new QFilter[]{brforeQfilter}, null).distinct();
            dsByOfficeEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsOfficeEnd, new QFilter[]{brforeQfilter}, null).distinct();
        } else { //使用明细表取比较期的最终比率数据
            String selectKpDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor";
            String selectKpDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor";
            String selectKpDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor";
            // Invoice rates use the c7 to c8 hour, starting from where the amount queries above
            // left those calendars.
            DataSet dsKpEnd = getKpDataSet(selectKpDsEnd, c7, c8);
            DataSet dsKpByRetailEnd = getKpDataSet(selectKpDsRetailEnd, c7, c8);
            DataSet dsKpByOfficeEnd = getKpDataSet(selectKpDsOfficeEnd, c7, c8);
            String selectCxDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            String selectCxDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            String selectCxDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";
            // Daily bill rates use the c1 to c3 day; getCxDataSet may move c1 and c3 a further day
            // back if that day is empty.
            DataSet dsCxEnd = getCxDataSet(selectCxDsEnd, c1, c3);
            DataSet dsCxByRetailEnd = getCxDataSet(selectCxDsRetailEnd, c1, c3);
            DataSet dsCxByOfficeEnd = getCxDataSet(selectCxDsOfficeEnd, c1, c3);
            //合并开票与纯销的比率数据
            dsEnd = dsKpEnd.fullJoin(dsCxEnd).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_rate_t_kp_befor", "yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor"}
                    , new String[]{"yrpg_rate_t_cx_befor", "yrpg_rate_h_cx_befor", "yrpg_rate_b_cx_befor" }).finish();
            dsByRetailEnd = dsKpByRetailEnd.fullJoin(dsCxByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(new String[]{"yrpg_org_r", "yrpg_rate_r_kp_befor"}, new String[]{"yrpg_rate_r_cx_befor"}).finish();
            // Office rates join on yrpg_office and keep yrpg_org_o for the permission check.
            dsByOfficeEnd = dsKpByOfficeEnd.fullJoin(dsCxByOfficeEnd).on("yrpg_office", "yrpg_office").select(new String[]{"yrpg_org_o", "yrpg_office", "yrpg_rate_o_kp_befor"}, new String[]{"yrpg_rate_o_cx_befor"}).finish();
        }
        //关联比较期的比率数据
        dsEndNew = dsNew.leftJoin(dsEnd).on("yrpg_org", "yrpg_org").select(selectDsNewField, selectDsEndFiled).finish();
        // Retail end rows start from dsByRetail, not dsNewByRetail, so they hold current values,
        // the org id and name, and the earlier rates only.
        dsRetailEndNew = dsByRetail.leftJoin(dsByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailField, selectDsRetailEndFiled).finish();
        // Office end rows keep the names from dsNewByOffice and add the earlier rates; no office
        // totals are built.
        dsOfficeEndNew = dsNewByOffice.leftJoin(dsByOfficeEnd).on("yrpg_office", "yrpg_office").select(selectDsNewOfficeField, selectDsOfficeEndFiled).finish();
        // Looks up the orgs the user holds permission on; getUserId returns a string, hence the
        // parse.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        boolean hasallOrg = userHasPermOrgs.hasAllOrgPerm();
        // With all-org permission hasPermOrgs stays empty, and the handlers treat an empty list as
        // no permission filter; only orgList or officeList then limits the rows.
        if (!hasallOrg) {
            hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        }
    }

    /**
     * Builds the data before any table can ask for rows. Each handler gets its own copy() of the
     * shared DataSets, so dsEndNew, used by three tables, is iterated separately by each.
     */
    @Override
    public void initialize() {
        this.getNewDataSet();
        // saleDailyPer is null only when getNewDataSet found no permission bill; then no handler
        // is registered and the DataSet fields, all still null, are never copied.
        if(saleDailyPer == null) {
            this.getView().showErrorNotification("无销售日报查看权限，请检查权限配置");
        }else {
            // The first table also receives the retail sum for its code 5 row and Month for the
            // cumulative rates.
            setMobTable("yrpg_mobtable_t", new NewHospitalAndBaseDataHandler(dsEndNew.copy(), dsSum.copy(),dsRetailSum.copy(),Month));
            setMobTable("yrpg_mobtable_h", new NewHospitalDataHandler(dsEndNew.copy(), dsHospitalSum.copy(),Month));
            setMobTable("yrpg_mobtable_b", new NewBaseDataHandler(dsEndNew.copy(), dsBaseSum.copy(),Month));
            setMobTable("yrpg_mobtable_r", new NewRetailDataHandler(dsRetailEndNew.copy(), dsRetailSum.copy(),Month));
            // The office table gets no sum and no Month, matching its handler, which builds no
            // total row.
            setMobTable("yrpg_mobtable_o", new NewOfficeDataHandler(dsOfficeEndNew.copy()));
        }

    }

    /**
     * Attaches this plugin as the column listener and adds a package-data listener that supplies
     * the given handler whenever the table asks for row data.
     */
    public void setMobTable(String tag,IMobTablePackageDataHandler mobTablePackageDataHandler) {
        MobTable mobTable = (MobTable) this.getControl(tag);
        mobTable.addBeforeCreateMobTableColumnsListener(this);
        // The lambda captures the handler instance, so every data request for this table is served
        // by the same object and its DataSet copies.
        mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(mobTablePackageDataHandler));
    }

    /**
     * Reads the column list without changing it, so every table keeps the columns its form design
     * defines.
     */
    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        event.getMobTableColumns();
    }

    /**
     * Builds rows straight from the newest daily bill loaded by getDynamicObject, not from the
     * joined DataSets that the New* handlers registered by initialize read.
     */
    class HospitalAndBaseDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            String selectField = "yrpg_entry_hosandbase.id,yrpg_entry_hosandbase.yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_rate_t_kp,yrpg_entry_hosandbase.yrpg_compare_t_y_kp,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_cx,yrpg_entry_hosandbase.yrpg_rate_t_cx,yrpg_entry_hosandbase.yrpg_compare_t_y_cx,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_t_cx,yrpg_entry_hosandbase.yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x";
            // getDynamicObject loads at most one bill, so index, reset to 0 per bill, still gives
            // unique row keys.
            DynamicObject[] objArray = getDynamicObject(selectField);
            // The iterator walks the loaded bills, newest first.
            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // Each entry row must reference an org, since its name is read without a null
                    // check.
                    mobTableRowData.setValue("yrpg_org_t",obj.getDynamicObject("yrpg_org").getString("name"));
                    mobTableRowData.setValue("yrpg_monthindex_t",obj.getBigDecimal("yrpg_monthindex_t"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",obj.getBigDecimal("yrpg_amount_t_kp"));
                    // formatValue turns a ratio into a two-decimal percent string, e.g. 0.4567
                    // into 45.67%; a null value becomes an empty string.
                    mobTableRowData.setValue("yrpg_rate_t_kp",formatValue( obj.getBigDecimal("yrpg_rate_t_kp")));
                    mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(obj.getBigDecimal("yrpg_compare_t_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(obj.getBigDecimal("yrpg_compare_t_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(obj.getBigDecimal("yrpg_accrate_t_kp")));
                    mobTableRowData.setValue("yrpg_amount_t_cx",formatValue(obj.getBigDecimal("yrpg_amount_t_cx")));
                    mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(obj.getBigDecimal("yrpg_rate_t_cx")));
                    mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(obj.getBigDecimal("yrpg_compare_t_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue( obj.getBigDecimal("yrpg_compare_t_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(obj.getBigDecimal("yrpg_accrate_t_cx")));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",formatValue( obj.getBigDecimal("yrpg_amount_t_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(obj.getBigDecimal("yrpg_compare_t_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",formatValue(obj.getBigDecimal("yrpg_amount_t_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(obj.getBigDecimal("yrpg_compare_t_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }


            // The result carries the built rows plus the format info the base handler derives from
            // the same args.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }


    /**
     * Same flow as HospitalAndBaseDataHandler over the _h entry columns of the newest daily bill.
     */
    class HospitalDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            String selectField = "yrpg_entry_hosandbase.id,yrpg_entry_hosandbase.yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_rate_h_kp,yrpg_entry_hosandbase.yrpg_compare_h_y_kp,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_cx,yrpg_entry_hosandbase.yrpg_rate_h_cx,yrpg_entry_hosandbase.yrpg_compare_h_y_cx,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_h_cx,yrpg_entry_hosandbase.yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The first column key here is yrpg_org_h; the keys must match those of the
                    // table this handler serves.
                    mobTableRowData.setValue("yrpg_org_h",obj.getDynamicObject("yrpg_org").getString("name"));
                    mobTableRowData.setValue("yrpg_monthindex_h",obj.getBigDecimal("yrpg_monthindex_h"));
                    mobTableRowData.setValue("yrpg_amount_h_kp",obj.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_rate_h_kp",formatValue( obj.getBigDecimal("yrpg_rate_h_kp")));
                    mobTableRowData.setValue("yrpg_compare_h_y_kp",formatValue(obj.getBigDecimal("yrpg_compare_h_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp",formatValue(obj.getBigDecimal("yrpg_compare_h_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_h_kp",formatValue(obj.getBigDecimal("yrpg_accrate_h_kp")));
                    mobTableRowData.setValue("yrpg_amount_h_cx",formatValue(obj.getBigDecimal("yrpg_amount_h_cx")));
                    mobTableRowData.setValue("yrpg_rate_h_cx",formatValue(obj.getBigDecimal("yrpg_rate_h_cx")));
                    mobTableRowData.setValue("yrpg_compare_h_y_cx",formatValue(obj.getBigDecimal("yrpg_compare_h_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx",formatValue( obj.getBigDecimal("yrpg_compare_h_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_h_cx",formatValue(obj.getBigDecimal("yrpg_accrate_h_cx")));
                    mobTableRowData.setValue("yrpg_amount_h_kp_x",formatValue( obj.getBigDecimal("yrpg_amount_h_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp_x",formatValue(obj.getBigDecimal("yrpg_compare_h_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_h_cx_x",formatValue(obj.getBigDecimal("yrpg_amount_h_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx_x",formatValue(obj.getBigDecimal("yrpg_compare_h_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }


            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }






    /**
     * Same flow again over the _b entry columns, with yrpg_org_b as the name column.
     */
    class BaseDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            String selectField = "yrpg_entry_hosandbase.id,yrpg_entry_hosandbase.yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_rate_b_kp,yrpg_entry_hosandbase.yrpg_compare_b_y_kp,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_cx,yrpg_entry_hosandbase.yrpg_rate_b_cx,yrpg_entry_hosandbase.yrpg_compare_b_y_cx,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_b_cx,yrpg_entry_hosandbase.yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_b",obj.getDynamicObject("yrpg_org").getString("name"));
                    mobTableRowData.setValue("yrpg_monthindex_b",obj.getBigDecimal("yrpg_monthindex_b"));
                    mobTableRowData.setValue("yrpg_amount_b_kp",obj.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData.setValue("yrpg_rate_b_kp",formatValue( obj.getBigDecimal("yrpg_rate_b_kp")));
                    mobTableRowData.setValue("yrpg_compare_b_y_kp",formatValue(obj.getBigDecimal("yrpg_compare_b_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp",formatValue(obj.getBigDecimal("yrpg_compare_b_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_b_kp",formatValue(obj.getBigDecimal("yrpg_accrate_b_kp")));
                    mobTableRowData.setValue("yrpg_amount_b_cx",formatValue(obj.getBigDecimal("yrpg_amount_b_cx")));
                    mobTableRowData.setValue("yrpg_rate_b_cx",formatValue(obj.getBigDecimal("yrpg_rate_b_cx")));
                    mobTableRowData.setValue("yrpg_compare_b_y_cx",formatValue(obj.getBigDecimal("yrpg_compare_b_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx",formatValue( obj.getBigDecimal("yrpg_compare_b_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_b_cx",formatValue(obj.getBigDecimal("yrpg_accrate_b_cx")));
                    mobTableRowData.setValue("yrpg_amount_b_kp_x",formatValue( obj.getBigDecimal("yrpg_amount_b_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp_x",formatValue(obj.getBigDecimal("yrpg_compare_b_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_b_cx_x",formatValue(obj.getBigDecimal("yrpg_amount_b_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx_x",formatValue(obj.getBigDecimal("yrpg_compare_b_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }


            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /**
     * Same flow over the retail entry, whose org field is yrpg_org_r rather than yrpg_org.
     */
    class RetailDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(final MobTablePackageDataHandlerArgs args) {
            final List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            final MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            final List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            final String selectField = "yrpg_entry_retail.id,yrpg_entry_retail.yrpg_org_r,yrpg_entry_retail.yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_kp,yrpg_entry_retail.yrpg_rate_r_kp,yrpg_entry_retail.yrpg_compare_r_y_kp,yrpg_entry_retail.yrpg_compare_r_lm_kp,yrpg_entry_retail.yrpg_accrate_r_kp,yrpg_entry_retail.yrpg_amount_r_cx,yrpg_entry_retail.yrpg_rate_r_cx,yrpg_entry_retail.yrpg_compare_r_y_cx,yrpg_entry_retail.yrpg_compare_r_lm_cx,yrpg_entry_retail.yrpg_accrate_r_cx,yrpg_entry_retail.yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_compare_r_lm_kp_x,yrpg_entry_retail.yrpg_amount_r_cx_x,yrpg_entry_retail.yrpg_compare_r_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                // Rows come from yrpg_entry_retail; the hospital entry is not read here.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_retail");
                for (DynamicObject obj : entryentity) {
                    final MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_r", obj.getDynamicObject("yrpg_org_r").getString("name"));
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
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /**
     * Same flow over the office entry; each row shows both the org and the office name.
     */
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
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_office");
                for (DynamicObject obj : entryentity) {
                    final MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // Both the org and the office reference must be present in each office entry
                    // row, as both names are read without a null check.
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

    //获取数据集
    private DataSet getDataSet(String selectField) {
        // The start is exactly one day before now, not midnight, and the filter uses ">", so the
        // window is a rolling 24 hours that leaves out a record stamped at that instant; no order
        // or limit is applied.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        QFilter dateFilter = new QFilter("yrpg_date", ">", c.getTime());
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter}, null);
        return ds;
    }

    //获取数据
    private DynamicObject[] getDynamicObject(String selectField) {
        // Same rolling 24-hour start as getDataSet.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        QFilter dateFilter = new QFilter("yrpg_date", ">", c.getTime());
        // Sorting by yrpg_date descending with a limit of 1 returns only the newest bill in the
        // last 24 hours, or an empty array when there is none, in which case the old handlers
        // build no rows.
        DynamicObject[] objArray = BusinessDataServiceHelper
                .load("yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter}, "yrpg_date desc", 1);
        return objArray;
    }

    /**
     * Sets two labels after binding: the marketing period as year and number, and the current
     * time. getPeriod must find a period, since its fields are read without a null check.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject period = getPeriod();
        String year = period.getString("periodyear");
        String month = period.getString("periodnumber");
        Label label = (Label) getView().getControl("yrpg_labelap3");
        // The label joins the period's year and number as stored, with a hyphen between them.
        label.setText("营销工作报表" + year + "-" + month);
        Label label1 = (Label) getView().getControl("yrpg_labelap4");
        SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // The time shown is taken when binding finishes, not when getNewDataSet fetched the data.
        label1.setText("查询时间:" + ft.format(new Date()));
    }

    /**
     * 根据当前日期，返回所属期间信息
     */
    private DynamicObject getPeriod() {
        // Unlike the lookup in getNewDataSet, which matches the period type by number YXQJ, this
        // one matches by type name and adds a filter on isadjustperiod.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        QFilter begindateQf = new QFilter("begindate", "<=", c.getTime());
        QFilter enddateQf = new QFilter("enddate", ">=", c.getTime());
        QFilter periodypeQf = new QFilter("periodtype.name", "=", "营销期间");
        // "0" keeps only non-adjusting periods.
        QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodyear,periodnumber", new QFilter[]{begindateQf, enddateQf, periodypeQf, isadjustQf});
        return period;
    }

    private String formatValue(BigDecimal value) {
        // Multiplies by 100, keeps two decimals rounding half up, then appends a percent sign:
        // 0.12345 becomes 12.35%, -0.05 becomes -5.00%, and null becomes an empty string.
        return value == null ? "" :
                value.multiply(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
    }

    /**
     * 根据输入期间返回上期的期间信息
     */
    public static DynamicObject getBeforePeriod(DynamicObject period) {
        // Periods 2 to 12 map to the previous number in the same year; period 1 maps to period 12
        // of the year before, e.g. period 1 of year Y to period 12 of Y - 1. A null period or a
        // number outside 1 to 12 returns null, as does a missing match. Only id and enddate are
        // loaded.
        if (period != null) {
            int periodnumber = period.getInt("periodnumber");
            int periodyear = period.getInt("periodyear");
            int number = 0;
            if (periodnumber > 1 && periodnumber <= 12) {
                number = periodnumber - 1;
                QFilter numberFilter = new QFilter("periodnumber", "=", number);
                QFilter yearFilter = new QFilter("periodyear", "=", periodyear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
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
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Concatenates with arr1's items first, then arr2's, keeping order: {a, b} and {c} give {a, b,
     * c}. Neither array may be null.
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

    // todo 表1 数据填充
    class NewHospitalAndBaseDataHandler extends MobTablePackageDataHandler {

        /**
         * These fields shadow the outer dsEndNew, dsSum and Month, so inside this class those
         * names refer to the values passed to the constructor.
         */
        private DataSet dsEndNew;

        private DataSet dsSum;

        /**
         * Holds the retail single-row sum for the code 5 row; the group total instead reads the
         * outer dsRetailSum directly.
         */
        private DataSet dsRetail;

        private int Month = 0;

        public NewHospitalAndBaseDataHandler(DataSet ds, DataSet sum, DataSet detail, int Month) {
            this.dsEndNew = ds;
            this.dsSum = sum;
            this.dsRetail = detail;
            this.Month = Month;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args){
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // index counts only rows actually added, so row keys stay consecutive from 0 across
            // the detail and total rows.
            int index = 0;
            // Rows are sorted by the daily bill completion rate, highest first; the row keys
            // follow this order.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_t_cx desc"});
            for(Row row : dsNew){

                // A row is skipped if a permission list exists and lacks the org, or if the org is
                // not in orgList: with hasPermOrgs empty and orgList {10, 20}, org 30 is skipped
                // and org 10 is shown.
                if(hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))){
                    continue;
                } else if(!orgList.contains(row.getLong("yrpg_org"))){
                    continue;
                }
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                mobTableRowData.setValue("yrpg_org_t",row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"));
                mobTableRowData.setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));
                mobTableRowData.setValue("yrpg_rate_t_kp", formatValue(row.getBigDecimal("yrpg_rate_t_kp")));
                mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue(row.getBigDecimal("yrpg_compare_t_y_kp")));
                mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_t_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue(row.getBigDecimal("yrpg_accrate_t_kp")));

                mobTableRowData.setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));
                mobTableRowData.setValue("yrpg_rate_t_cx", formatValue(row.getBigDecimal("yrpg_rate_t_cx")));
                mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue(row.getBigDecimal("yrpg_compare_t_y_cx")));
                mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_t_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue(row.getBigDecimal("yrpg_accrate_t_cx")));

                mobTableRowData.setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));
                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_t_lm_kp_x")));

                mobTableRowData.setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"));
                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_t_lm_cx_x")));
                // The rate change is the current rate minus the earlier rate, shown as a percent:
                // 0.45 - 0.30 gives 0.15, shown as 15.00%. Either rate missing shows 0.00%.
                if(row.getBigDecimal("yrpg_rate_t_kp_befor") != null && row.getBigDecimal("yrpg_rate_t_kp") != null){
                    mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_rate_t_kp").subtract(row.getBigDecimal("yrpg_rate_t_kp_befor"))));
                }else{
                    mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
                }

                if(row.getBigDecimal("yrpg_rate_t_cx_befor") != null && row.getBigDecimal("yrpg_rate_t_cx") != null){
                    mobTableRowData.setValue("yrpg_rate_t_cx_add", formatValue(row.getBigDecimal("yrpg_rate_t_cx").subtract(row.getBigDecimal("yrpg_rate_t_cx_befor"))));
                }else{
                    mobTableRowData.setValue("yrpg_rate_t_cx_add", "0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }
            // Renames the retail sum columns to the t names so union can stack the retail row
            // under the dsSum row; the names must line up with dsSum's columns.
            DataSet dsRetailSelect = dsRetailSum.copy().select("yrpg_monthindex_r as yrpg_monthindex_t,yrpg_amount_r_kp as yrpg_amount_t_kp,yrpg_amount_r_cx as yrpg_amount_t_cx,yrpg_amount_r_kp_x as yrpg_amount_t_kp_x,yrpg_amount_r_cx_x as yrpg_amount_t_cx_x,yrpg_amount_r_kp_yes as yrpg_amount_t_kp_yes,yrpg_amount_r_cx_yes as yrpg_amount_t_cx_yes,yrpg_amount_r_kp_befor as yrpg_amount_t_kp_befor,yrpg_amount_r_cx_befor as yrpg_amount_t_cx_befor,yrpg_amount_r_kp_nowbefor as yrpg_amount_t_kp_nowbefor,yrpg_amount_r_cx_nowbefor as yrpg_amount_t_cx_nowbefor,yrpg_amount_r_kp_x_nowbefor as yrpg_amount_t_kp_x_nowbefor,yrpg_amount_r_cx_x_nowbefor as yrpg_amount_t_cx_x_nowbefor,yrpg_year_acc_r_kp as yrpg_year_acc_t_kp,yrpg_year_acc_r_cx as yrpg_year_acc_t_cx");
            DataSet daUnion = dsSum.copy().union(dsRetailSelect);

            // Summing the two stacked rows gives the group total: a monthindex of 1000 from dsSum
            // and 200 from retail give 1200.
            DataSet dsSumUnion = daUnion.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx")
                    .sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").sum("yrpg_amount_t_kp_befor")
                    .sum("yrpg_amount_t_cx_befor").sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor")
                    .sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor").sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx")
                    .finish();

            // Code 1 appends the hospital-and-base total, computed from the one-row dsSum.
            if(sumItemList.contains("1")){
                // dsSum is read through a copy, as in the union above, so the stored DataSet
                // itself is never iterated.
                for(Row row : dsSum.copy()){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_t","医院基层合计");
                    mobTableRowData.setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_t"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_t_kp"));
                    mobTableRowData.setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_t_cx"));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_t_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_t_cx_x"));
                    // With a zero month target only the amount cells are filled and every ratio
                    // cell stays empty; the sum itself must be non-null, since compareTo is called
                    // on it.
                    if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO)!=0){
                        // divide(x, 4, 4) keeps four decimals with rounding mode 4, ROUND_HALF_UP:
                        // 350 / 1000 gives 0.3500, shown as 35.00%.
                        mobTableRowData.setValue("yrpg_rate_t_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        // A missing prior-day sum shows 0.00% instead of subtracting null.
                        if(row.getBigDecimal("yrpg_amount_t_kp_yes")!=null){
                            // The day-on-day change is measured against the month target, not
                            // against yesterday's amount: (350 - 300) / 1000 = 0.05, shown as
                            // 5.00%.
                            mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_befor")!=null){
                            // The change against the earlier period works the same way: (350 -
                            // 250) / 1000 = 0.10, shown as 10.00%.
                            mobTableRowData.setValue("yrpg_rate_t_kp_add",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_kp_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_cx_add",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_cx_add","0.00%");
                        }
                        // The base of the lm comparison is checked twice: null and zero both give
                        // 0.00% instead of dividing.
                        if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                // This comparison is a ratio, amount / _nowbefor amount - 1: 350 /
                                // 280 = 1.25, so 25.00%.
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0){
                                // The _x columns follow the same ratio rule with their own base,
                                // the summed _x _nowBefor amount.
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_t_kp")!=null){
                            // The cumulative rate divides the year-to-date amount by target times
                            // Month: 3000 / (1000 × 4) = 0.75, shown as 75.00%. Month is the
                            // period number handed in by initialize.
                            mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_t_cx")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_cx","0.00%");
                        }
                    }
                    // The row is added even when the target is zero, with its ratio cells left
                    // empty.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            if(sumItemList.contains("5")){
                // dsRetail is the retail sum passed to the constructor, read through a copy; it
                // holds one row, so one retail total is added.
                for(Row row : dsRetail.copy()){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_t","零售合计");
                    // Retail sums are written into the t cells, so this row fits the column keys
                    // of the first table.
                    mobTableRowData.setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_r"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_r_cx"));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_r_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_r_cx_x"));
                    // The retail target decides whether any ratio is filled, exactly as for the
                    // code 1 row.
                    if(row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO)!=0){
                        mobTableRowData.setValue("yrpg_rate_t_kp",formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        if(row.getBigDecimal("yrpg_amount_r_kp_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_kp_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_kp_add",formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_kp_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_cx_add",formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_cx_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_r_kp")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_r_cx")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_cx","0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }if(sumItemList.contains("2")){
                // Code 2 appends the group total from dsSumUnion, dsSum plus the retail sums. The
                // three codes are checked independently, so any mix of the three rows can appear,
                // in the order 1, 5, 2.
                for(Row row : dsSumUnion){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_t","集团合计");
                    mobTableRowData.setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_t"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_t_kp"));
                    mobTableRowData.setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_t_cx"));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_t_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_t_cx_x"));
                    // A zero group target leaves the ratios empty, as for the other total rows.
                    if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO)!=0){
                        mobTableRowData.setValue("yrpg_rate_t_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        if(row.getBigDecimal("yrpg_amount_t_kp_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_kp_add",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_kp_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_cx_add",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_cx_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                        }
                        // The cumulative group rate divides the combined year-to-date amount by
                        // the combined target times Month.
                        if(row.getBigDecimal("yrpg_year_acc_t_kp")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_t_cx")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_cx","0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // Detail rows and any chosen total rows go back together; their row keys run 0, 1, 2
            // and on.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }

    }

    /**
     * Fills yrpg_mobtable_h from copies of dsEndNew and dsHospitalSum, using the _h columns and
     * total code 3; otherwise it follows NewHospitalAndBaseDataHandler.
     */
    class NewHospitalDataHandler extends MobTablePackageDataHandler {
        private DataSet dsEndNew;
        private DataSet dsHospital;
        private int Month = 0;

        public NewHospitalDataHandler(DataSet ds, DataSet ds_hospital, int month) {
            this.dsEndNew = ds;
            this.dsHospital = ds_hospital;
            this.Month = month;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<MobTableRowData>();
            int index = 0;

            // Sorted by the h daily bill rate, highest first; the same dsEndNew rows feed three
            // tables, each sorted by its own column.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_h_cx desc"});

            // 数据行
            for (Row row : dsNew) {
                // The same two-stage filter as the first table, written as one condition: the
                // permission list applies only when non-empty, orgList applies to every row.
                if ((hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) || !orgList.contains(row.getLong("yrpg_org"))) {
                    continue;
                }
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);

                // The org name comes from the enabled org record joined in getNewDataSet; an org
                // without one shows no name.
                mobTableRowData.setValue("yrpg_org_h", row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));   // 月指标
                mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));  // 业绩
                mobTableRowData.setValue("yrpg_rate_h_kp", formatValue(row.getBigDecimal("yrpg_rate_h_kp")));  // 完成率
                mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue(row.getBigDecimal("yrpg_compare_h_y_kp")));  // 同比
                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp")));  // 环比
                mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue(row.getBigDecimal("yrpg_accrate_h_kp")));  // 累计完成率

                mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx")); // 销售
                mobTableRowData.setValue("yrpg_rate_h_cx", formatValue(row.getBigDecimal("yrpg_rate_h_cx")));  // 完成率
                mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue(row.getBigDecimal("yrpg_compare_h_y_cx"))); // 同比
                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx"))); // 环比
                mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue(row.getBigDecimal("yrpg_accrate_h_cx"))); // 累计完成率

                mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp_x")));
                mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx_x")));

                // The change in completion rate is the current rate minus the earlier rate. A
                // missing earlier or current rate shows 0.00% rather than subtracting null.
                if (row.getBigDecimal("yrpg_rate_h_kp_befor") != null && row.getBigDecimal("yrpg_rate_h_kp") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add", formatValue(row.getBigDecimal("yrpg_rate_h_kp").subtract(row.getBigDecimal("yrpg_rate_h_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                }
                if (row.getBigDecimal("yrpg_rate_h_cx_befor") != null && row.getBigDecimal("yrpg_rate_h_cx") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add", formatValue(row.getBigDecimal("yrpg_rate_h_cx").subtract(row.getBigDecimal("yrpg_rate_h_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                }

                mobTableRowDataList.add(mobTableRowData);
                index++;
            }

            // 合计行
            if (sumItemList.contains("3")) {
                // dsHospital holds the single summed row, so at most one total row is added.
                for (Row row : dsHospital) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_h", "医院合计");
                    mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));
                    mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
                    mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
                    if (row.getBigDecimal("yrpg_monthindex_h").compareTo(BigDecimal.ZERO) != 0) { // 除数不为 0
                        mobTableRowData.setValue("yrpg_rate_h_kp", formatValue(row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_h_cx", formatValue(row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));

                        // Day-on-day change of the h completion rate: (h amount - yesterday's h
                        // amount) / h target.
                        if (row.getBigDecimal("yrpg_amount_h_kp_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue(row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue(row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx", "0.00%");
                        }

                        // Earlier-period change: (h amount - _befor) / h target; a missing _befor
                        // gives 0.00%.
                        if (row.getBigDecimal("yrpg_amount_h_kp_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_h_kp_add", formatValue(row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add", formatValue(row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                        }

                        // lm uses amount / _nowbefor - 1; a zero or null base gives 0.00%.
                        if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_amount_h_kp_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_amount_h_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_h_kp_x").divide(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_h_cx_x").divide(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                        }

                        // 累计
                        if (row.getBigDecimal("yrpg_year_acc_h_kp") != null) {
                            // Year-to-date h amount over h target times Month, the period number
                            // passed in by initialize.
                            mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue(row.getBigDecimal("yrpg_year_acc_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_h_cx") != null) {
                            mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue(row.getBigDecimal("yrpg_year_acc_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_cx", "0.00%");
                        }
                    }

                    // The row is added regardless of the target check; only its ratio cells depend
                    // on it.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }

    }

    /**
     * Fills yrpg_mobtable_b from copies of dsEndNew and dsBaseSum; rows are sorted by
     * yrpg_rate_b_cx, and a base total is appended for code 4.
     */
    class NewBaseDataHandler extends MobTablePackageDataHandler{

        private DataSet dsEndNew;
        private DataSet dsBase;
        private int Month = 0;

        public NewBaseDataHandler(DataSet ds,DataSet base,int month){
            dsEndNew = ds;
            dsBase = base;
            Month = month;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {

            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();

            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

            int index = 0;

            // Rows sorted by the b daily bill rate, highest first.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_b_cx desc"});

            for (Row row : dsNew){
                // skip orgs the user may not see or that were not selected
                if (hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))
                        || !orgList.contains(row.getLong("yrpg_org"))){
                    continue;
                }
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);

                // The name column key is yrpg_org_b in this table.
                mobTableRowData .setValue("yrpg_org_b",row.getString("yrpg_orgname"));
                mobTableRowData .setValue("yrpg_monthindex_b",row.getBigDecimal("yrpg_monthindex_b"));
                mobTableRowData .setValue("yrpg_amount_b_kp",row.getBigDecimal("yrpg_amount_b_kp"));
                mobTableRowData .setValue("yrpg_rate_b_kp",formatValue(row.getBigDecimal("yrpg_rate_b_kp")));
                mobTableRowData .setValue("yrpg_compare_b_y_kp",formatValue(row.getBigDecimal("yrpg_compare_b_y_kp")));
                mobTableRowData .setValue("yrpg_compare_b_lm_kp",formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp")));
                mobTableRowData .setValue("yrpg_accrate_b_kp",formatValue(row.getBigDecimal("yrpg_accrate_b_kp")));
                mobTableRowData .setValue("yrpg_amount_b_cx",row.getBigDecimal("yrpg_amount_b_cx"));
                mobTableRowData .setValue("yrpg_rate_b_cx",formatValue(row.getBigDecimal("yrpg_rate_b_cx")));
                mobTableRowData .setValue("yrpg_compare_b_y_cx",formatValue(row.getBigDecimal("yrpg_compare_b_y_cx")));
                mobTableRowData .setValue("yrpg_compare_b_lm_cx",formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx")));
                mobTableRowData .setValue("yrpg_accrate_b_cx",formatValue(row.getBigDecimal("yrpg_accrate_b_cx")));
                mobTableRowData .setValue("yrpg_amount_b_kp_x",row.getBigDecimal("yrpg_amount_b_kp_x"));
                mobTableRowData .setValue("yrpg_compare_b_lm_kp_x",formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp_x")));
                mobTableRowData .setValue("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
                mobTableRowData .setValue("yrpg_compare_b_lm_cx_x",formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx_x")));

                // Rate change for base rows, e.g. 0.62 - 0.50 = 0.12, shown as 12.00%; either rate
                // missing shows 0.00%.
                if (row.getBigDecimal("yrpg_rate_b_kp_befor") != null && row.getBigDecimal("yrpg_rate_b_kp") != null){
                    mobTableRowData .setValue("yrpg_rate_b_kp_add",formatValue(row.getBigDecimal("yrpg_rate_b_kp").subtract(row.getBigDecimal("yrpg_rate_b_kp_befor"))));
                } else{
                    mobTableRowData .setValue("yrpg_rate_b_kp_add","0.00%");
                }
                if (row.getBigDecimal("yrpg_rate_b_cx_befor") != null && row.getBigDecimal("yrpg_rate_b_cx") != null){
                    mobTableRowData .setValue("yrpg_rate_b_cx_add",formatValue(row.getBigDecimal("yrpg_rate_b_cx").subtract(row.getBigDecimal("yrpg_rate_b_cx_befor"))));
                } else{
                    mobTableRowData .setValue("yrpg_rate_b_cx_add","0.00%");
                }

                mobTableRowDataList.add(mobTableRowData);

                index++;
            }

            // Code 4 appends the base total from the one-row dsBase.
            if(sumItemList.contains("4")){
                for (Row row : dsBase){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);

                    mobTableRowData .setValue("yrpg_org_b","基层合计");
                    mobTableRowData .setValue("yrpg_monthindex_b",row.getBigDecimal("yrpg_monthindex_b"));
                    mobTableRowData .setValue("yrpg_amount_b_kp",row.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData .setValue("yrpg_amount_b_cx",row.getBigDecimal("yrpg_amount_b_cx"));
                    mobTableRowData .setValue("yrpg_amount_b_kp_x",row.getBigDecimal("yrpg_amount_b_kp_x"));
                    mobTableRowData .setValue("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
                    // With a zero base target only the amounts are shown.
                    if (row.getBigDecimal("yrpg_monthindex_b").compareTo(BigDecimal.ZERO) != 0){
                        mobTableRowData .setValue("yrpg_rate_b_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b"), 4,4)));
                        mobTableRowData .setValue("yrpg_rate_b_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b"), 4,4)));
                        // (b amount - yesterday's b amount) / b target; 0.00% if yesterday's sum
                        // is missing.
                        if (row.getBigDecimal("yrpg_amount_b_kp_yes") != null){
                            mobTableRowData .setValue("yrpg_compare_b_y_kp",formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_compare_b_y_kp","0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_yes") != null){
                            mobTableRowData .setValue("yrpg_compare_b_y_cx",formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_compare_b_y_cx","0.00%");
                        }
                        // (b amount - _befor amount) / b target, the change against the earlier
                        // period.
                        if (row.getBigDecimal("yrpg_amount_b_kp_befor") != null){
                            mobTableRowData .setValue("yrpg_rate_b_kp_add", formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_rate_b_kp_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_befor") != null){
                            mobTableRowData .setValue("yrpg_rate_b_cx_add", formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_rate_b_cx_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                // lm ratio: 400 / 320 - 1 = 0.25, shown as 25.00%.
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_amount_b_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_amount_b_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else{
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_cx", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0){
                                // The _x variant of the lm ratio, with its own null and zero
                                // guard.
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_b_kp_x").divide(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_b_cx_x").divide(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_b_kp") != null){
                            // Year-to-date b amount over b target times Month.
                            mobTableRowData .setValue("yrpg_accrate_b_kp", formatValue(row.getBigDecimal("yrpg_year_acc_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4,4)));
                        } else {
                            mobTableRowData .setValue("yrpg_accrate_b_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_b_cx") != null){
                            mobTableRowData .setValue("yrpg_accrate_b_cx", formatValue(row.getBigDecimal("yrpg_year_acc_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4,4)));
                        } else {
                            mobTableRowData .setValue("yrpg_accrate_b_cx", "0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);

            mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
            return mobTableHandleResult;
        }

    }


    /**
     * Fills yrpg_mobtable_r from dsRetailEndNew and dsRetailSum. The detail rows carry only
     * current values and earlier rates, while the total row uses the summed _yes, _befor and
     * _nowBefor columns.
     */
    class NewRetailDataHandler extends MobTablePackageDataHandler {
        private int Month = 0;
        private DataSet dsRetailEndNew;
        private DataSet dsRetail;

        public NewRetailDataHandler(DataSet retailEndNew, DataSet retail, int Month) {
            this.dsRetailEndNew = retailEndNew;
            this.dsRetail = retail;
            this.Month = Month;
        }

        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList();
            //默认从0开始计数
            int index = 0;
            // Sorted by yrpg_rate_r_cx, highest first.
            DataSet dsNew = dsRetailEndNew.orderBy(new String[]{"yrpg_rate_r_cx desc"});
            // Besides the permission and orgList checks, the org whose name equals the literal in
            // this condition is left out; yrpg_orgname_r must be non-null because equals is called
            // on it. That org's figures are still inside dsRetailSum, so the total row includes
            // them.
            for (Row row : dsNew) {
                //判断是不是在权限机构列表内
                if (hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org_r")) ||
                        !orgList.contains(row.getLong("yrpg_org_r")) ||
                        row.getString("yrpg_orgname_r").equals("零售自营电商")) {
                    continue;
                }


                // Row keys follow the sorted order of the kept rows only.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                mobTableRowData.setValue("yrpg_org_r", row.getString("yrpg_orgname_r"));
                mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));
                mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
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
                // Rate change for retail rows, e.g. 0.30 - 0.35 = -0.05, shown as -5.00%.
                if (row.getBigDecimal("yrpg_rate_r_kp_befor") != null && row.getBigDecimal("yrpg_rate_r_kp") != null) {
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_rate_r_kp").subtract(row.getBigDecimal("yrpg_rate_r_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                }

                if (row.getBigDecimal("yrpg_rate_r_cx_befor") != null && row.getBigDecimal("yrpg_rate_r_cx") != null) {
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_rate_r_cx").subtract(row.getBigDecimal("yrpg_rate_r_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                }


                mobTableRowDataList.add(mobTableRowData);

                //自增行号
                index++;
            }


            //汇总项包含"6"时追加零售合计行
            if (sumItemList.contains("6")) {
                // dsRetail is the one-row retail sum, so a single total row is added.
                for (Row row : dsRetail) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_r", "零售合计");
                    mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));

                    mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
                    mobTableRowData.setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));
                    if (row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO)!=0) {
                        // ROUND_HALF_UP here is the same mode the other handlers pass as the
                        // literal 4.
                        mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));

                        if (row.getBigDecimal("yrpg_amount_r_kp_yes") != null) {
                            // Day-on-day change of the retail completion rate against the retail
                            // target.
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_r_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", "0.00%");
                        }

                        // (retail amount - _befor) / retail target; a missing _befor gives 0.00%.
                        if (row.getBigDecimal("yrpg_amount_r_kp_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null) {
                           if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                               // lm ratio as elsewhere; new BigDecimal(1) gives the same result as
                               // BigDecimal.ONE.
                               mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                           }else{
                               mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                           }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null) {

                            if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null) {

                            if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                        }


                        if (row.getBigDecimal("yrpg_year_acc_r_kp") != null) {
                            // Year-to-date retail amount over retail target times Month.
                            mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_r_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_year_acc_r_cx") != null) {
                            mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_r_cx", "0.00%");
                        }

                    }
                    mobTableRowDataList.add(mobTableRowData);
                    //自增行号，并且要放到条件外面
                    index++;
                }
            }


            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;

        }
    }

    /*
     * Form plugin for the daily sales mobile table: fills the table rows per office,
     * handles tab selection and loads the daily data sets.
     */
    class NewOfficeDataHandler extends MobTablePackageDataHandler {
        // 数据源 DataSet
        private DataSet dsOfficeEndNew;

        public NewOfficeDataHandler(DataSet officeEndNew) {
            dsOfficeEndNew = officeEndNew;
        }


        /**
         * Builds office rows in DataSet order, with no sorting and no total row.
         */
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // API 统一提供了获取当前填充列的方法
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // 注意：此处的行号，是程序对每一行唯一的标记,不可重复，否则行的展示顺序可能错乱
            int index = 0;
            for
            (Row row : dsOfficeEndNew) {
                // The permission check uses the row's org, yrpg_org_o, but the selection check
                // tests yrpg_office against officeList, so an office must be chosen in the
                // permission bill to appear.
                if ((hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org_o"))) || !officeList.contains(row.getLong("yrpg_office")))
                    continue;
                MobTableRowData mobTableRowData =
                        MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                // yrpg_orgname and yrpg_officename come from the enabled office settings joined in
                // getNewDataSet; an office without one shows empty names.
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


                // Rate change as in the other tables, e.g. 0.80 - 0.75 = 0.05, shown as 5.00%.
                if (row.getBigDecimal("yrpg_rate_o_kp_befor") != null && row.getBigDecimal("yrpg_rate_o_kp") != null) {
                    mobTableRowData.setValue("yrpg_rate_o_kp_add", formatValue(row.getBigDecimal("yrpg_rate_o_kp").subtract(row.getBigDecimal("yrpg_rate_o_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_o_kp_add", "0.00%");
                }

                if (row.getBigDecimal("yrpg_rate_o_cx_befor") != null && row.getBigDecimal("yrpg_rate_o_cx") != null) {
                    mobTableRowData.setValue("yrpg_rate_o_cx_add", formatValue(row.getBigDecimal("yrpg_rate_o_cx").subtract(row.getBigDecimal("yrpg_rate_o_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_o_cx_add", "0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }


    /**
     * Registers this plugin for tab changes so the user's tab choice reaches tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("yrpg_tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Activates the chosen tab and clears isJump, so a later getNewDataSet run no longer forces
     * the opening tab picked from saleTeamList.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        Tab tab = this.getControl("yrpg_tabap");
        tab.activeTab(tabKey);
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
        // The window is half-open: from calendar inclusive up to calendar1 exclusive.
        QFilter dayLessFilter = new QFilter("yrpg_date", "<", calendar1.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);
        QFilter billNoFilter = null;
        DataSet ds = null;
        // queryOne takes one bill from the window, and the data query is then limited to that bill
        // number within the same window, so rows from two bills in one hour are not mixed.
        DynamicObject dsBill = QueryServiceHelper.queryOne("yrpg_exp_sale_kpdailybill", "billno", new QFilter[]{dateFilter});
        if (dsBill != null) {
            String billNo = dsBill.getString("billno");
            billNoFilter = new QFilter("billno", "=", billNo);
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField, new QFilter[]{dateFilter, billNoFilter}, null);
            // A hit resets kpTime, the shared step counter, so the next search counts its steps
            // from zero.
            kpTime = 0;
        }
        // No bill: both calendars, which belong to the caller, move back an hour and the search
        // recurses. With bills missing for three hours, three steps are taken and the caller's
        // calendars end three hours earlier than they were passed in.
        if (ds == null) {
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            calendar1.add(Calendar.HOUR_OF_DAY, -1);
            kpTime++;
            // After 24 hourly steps back the user is warned and the counter resets to zero. The
            // search then stops and an empty data set is returned.
            if (kpTime >= 24) {
                this.getView().showMessage("无法查询到24小时内的开票数据请检查");
                kpTime = 0;
                // dateFilter was built before the last shift, so this query covers the last window
                // checked; the caller's calendars are left 24 hours earlier.
                return QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_kpdailybill", selectField, new QFilter[]{dateFilter}, null);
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
        // Daily bills are queried over the half-open window from calendar up to calendar1.
        QFilter dayLargeFilter = new QFilter("yrpg_date", ">=", calendar.getTime());
        QFilter dayLessFilter = new QFilter("yrpg_date", "<", calendar1.getTime());
        QFilter dateFilter = dayLargeFilter.and(dayLessFilter);

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter}, null);
        // An empty window clears isNowDate for the rest of getNewDataSet and shifts the caller's
        // calendars back one day: today 00:00 to tomorrow 00:00 becomes yesterday 00:00 to today
        // 00:00.
        if (!ds.hasNext()) {
            this.isNowDate = false;
            calendar.add(Calendar.DATE, -1);
            calendar1.add(Calendar.DATE, -1);
            QFilter dayLargeFilter1 = new QFilter("yrpg_date", ">=", calendar.getTime());
            QFilter dayLessFilter1 = new QFilter("yrpg_date", "<", calendar1.getTime());
            QFilter dateFilter1 = dayLargeFilter1.and(dayLessFilter1);

            // Only one retry is made; its result is returned whether or not it has rows.
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField, new QFilter[]{dateFilter1}, null);
        }
        return ds;
    }
}
