package yrpg.slm.exp.plugin.report.Mob;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * 销售报表-移动版【插件】
 */
public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
    private final String algoKey = this.getClass().getName();
    //是否做页签跳转
    private Boolean isJump = true;
    private List<Long> hasPermOrgs = new ArrayList<>();
    List<Long> orgList = new ArrayList<>();
    List<Long> officeList = new ArrayList<>();
    List<String> saleTeamList = new ArrayList<>();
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
    private int Month = 0;
    //当月开票数据日期
    private int kpday = 0;
    //开票数据的月份
    private int kpMonth = 0;
    //当前时间的小时
    private int hour = 0;
    //能否取得今天的数据
    private boolean isNowDate = true;
    //时间轴需要的时间
    private int kpTime =  0;
    //当前用户权限
    private DynamicObject saleDailyPer = null;



    public void getNewDataSet() {
        //获取当前用户
        long userId = RequestContext.get().getCurrUserId();
        //根据当前用户获取权限
        QFilter userQfilter = new QFilter("entryentity.yrpg_user.masterid", "=", userId);
        saleDailyPer = BusinessDataServiceHelper
                .loadSingle("yrpg_exp_saledailyperm", "entryentity,yrpg_user,yrpg_org,yrpg_office,yrpg_saleteam,yrpg_sumitem", new QFilter[]{userQfilter});
        // No permission bill for this user means no report. The method stops before any tab, label
        // or dataset is set, and every summary DataSet field stays null.
        if (saleDailyPer == null){
            return;
        }
        // Only entry rows whose user matches the current user are used, because the loaded bill
        // can hold rows for other users too. Each matching row adds its values, so two rows for
        // the same user add duplicate ids and team codes to the lists.
        Object[] entry = saleDailyPer.getDynamicObjectCollection("entryentity").stream().filter(t -> ((DynamicObject) t.get("yrpg_user")).get("masterid").equals(userId)).toArray();
        for (Object ent : entry) {
            DynamicObjectCollection orgCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_org");
            DynamicObjectCollection officeCol = ((DynamicObject) ent).getDynamicObjectCollection("yrpg_office");
            // yrpg_saleteam and yrpg_sumitem are comma-separated strings. An empty value splits
            // into one empty string, which matches no team code, so every team tab is hidden
            // below.
            String saleTeamCol[] = ((DynamicObject) ent).get("yrpg_saleteam").toString().trim().split(",");
            String sumItemCol [] = ((DynamicObject) ent).get("yrpg_sumitem").toString().trim().split(",");
            for (DynamicObject col : orgCol) {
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

        // activeTab is called once for each team code the user has. The last call wins, so the
        // tabs are checked from code 5 down to 1. Code 1 gets the top priority: a user with codes
        // 2 and 4 opens on yrpg_tabpage_h.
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

        // Each tab is hidden unless its team code is present. This runs whether or not isJump is
        // set, so visibility always follows the permission bill.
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

        LocalTime currentTime = LocalTime.now();
        hour = currentTime.getHour();
        //获取当前时间，并截到当前整点，用于取当天大于等于当前小时的数据
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        // c to c4 is the current whole hour, as a half-open range [c, c4). For example, at 14:37
        // it runs from 14:00 to 15:00. At hour 23, setting hour 24 rolls c4 over to 00:00 of the
        // next day, because Calendar is lenient by default.
        c.set(Calendar.HOUR_OF_DAY, 0+hour); // 设置小时为当前小时
        c.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c.set(Calendar.SECOND, 0);       // 设置秒数为0
        c.set(Calendar.MILLISECOND, 0);
        //获取当天小于下一个小时的日期数据
        Calendar c4 = Calendar.getInstance();
        c4.set(Calendar.HOUR_OF_DAY, 1+hour); // 设置小时为当前小时+1
        c4.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c4.set(Calendar.SECOND, 0);       // 设置秒数为0
        c4.set(Calendar.MILLISECOND, 0);
        //当天零点
        Calendar c9 = Calendar.getInstance();
        c9.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c9.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c9.set(Calendar.SECOND, 0);       // 设置秒数为0
        c9.set(Calendar.MILLISECOND, 0);
        //当天后一天
        Calendar c10 = Calendar.getInstance();
        c10.add(Calendar.DAY_OF_MONTH, 1);     // 向后推一天
        c9.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c9.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c9.set(Calendar.SECOND, 0);       // 设置秒数为0
        c9.set(Calendar.MILLISECOND, 0);
        //当天前一天零点,用于比较前日数据
        Calendar c11 = Calendar.getInstance();
        c11.add(Calendar.DAY_OF_MONTH, -1);     // 向前推一天
        c11.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c11.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c11.set(Calendar.SECOND, 0);       // 设置秒数为0
        c11.set(Calendar.MILLISECOND, 0);

        //版本开始时间
        Calendar c6 = Calendar.getInstance();
        // Calendar months are zero-based, so 9 is the tenth month. This cut-over date picks which
        // source the comparison data comes from further down.
        c6.set(Calendar.YEAR, 2024);  //设置年份
        c6.set(Calendar.MONTH, 9);  //设置月份
        c6.set(Calendar.DATE, 11);  //设置日
        c6.set(Calendar.HOUR_OF_DAY,0); // 设置小时为0
        c6.set(Calendar.MINUTE,0);      // 设置分钟为0
        c6.set(Calendar.SECOND, 0);       // 设置秒数为0
        c6.set(Calendar.MILLISECOND, 0);
        Date date = c6.getTime();

        Label lableName = this.getView().getControl("yrpg_labelap"); //获取标签
        lableName.setText("营销工作报表（" + String.valueOf(month) + "月"+ String.valueOf(day) + "日）");

        //当前小时起的日期过滤
        QFilter beginQfilter = new QFilter("yrpg_date", ">=", c.getTime());
        //获取开票明细表当前小时的数据
        String selectKpField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp,yrpg_entry_hosandbase.yrpg_compare_t_y_kp yrpg_compare_t_y_kp,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp yrpg_compare_t_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_t_kp yrpg_accrate_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp,yrpg_entry_hosandbase.yrpg_compare_h_y_kp yrpg_compare_h_y_kp,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp yrpg_compare_h_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_h_kp yrpg_accrate_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp,yrpg_entry_hosandbase.yrpg_compare_b_y_kp yrpg_compare_b_y_kp,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp yrpg_compare_b_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_b_kp yrpg_accrate_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_year_acc_t_kp yrpg_year_acc_t_kp,yrpg_entry_hosandbase.yrpg_year_acc_h_kp yrpg_year_acc_h_kp,yrpg_entry_hosandbase.yrpg_year_acc_b_kp yrpg_year_acc_b_kp";
        String selectKpFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp,yrpg_entry_retail.yrpg_compare_r_y_kp yrpg_compare_r_y_kp,yrpg_entry_retail.yrpg_compare_r_lm_kp yrpg_compare_r_lm_kp,yrpg_entry_retail.yrpg_accrate_r_kp yrpg_accrate_r_kp,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_compare_r_lm_kp_x yrpg_compare_r_lm_kp_x,yrpg_entry_retail.yrpg_year_acc_r_kp yrpg_year_acc_r_kp";
        String selectKpFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp,yrpg_entry_office.yrpg_compare_o_y_kp yrpg_compare_o_y_kp,yrpg_entry_office.yrpg_compare_o_lm_kp yrpg_compare_o_lm_kp,yrpg_entry_office.yrpg_accrate_o_kp yrpg_accrate_o_kp,yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,yrpg_entry_office.yrpg_compare_o_lm_kp_x yrpg_compare_o_lm_kp_x";
        // The three invoice queries share the same hour window, so the hospital/base, retail and
        // office figures all come from one snapshot.
        DataSet dsKp = getKpDataSet(selectKpField, c, c4);
        DataSet dsKpByRetail = getKpDataSet(selectKpFieldRetail, c, c4);
        DataSet dsKpByOffice = getKpDataSet(selectKpFieldOffice, c, c4);
        //获取交易明细表今天的数据
        String selectCxField = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx,yrpg_entry_hosandbase.yrpg_compare_t_y_cx yrpg_compare_t_y_cx,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx yrpg_compare_t_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_t_cx yrpg_accrate_t_cx,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x yrpg_compare_t_lm_cx_x,yrpg_entry_hosandbase.yrpg_monthindex_h yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx,yrpg_entry_hosandbase.yrpg_compare_h_y_cx yrpg_compare_h_y_cx,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx yrpg_compare_h_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_h_cx yrpg_accrate_h_cx,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x yrpg_compare_h_lm_cx_x,yrpg_entry_hosandbase.yrpg_monthindex_b yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx,yrpg_entry_hosandbase.yrpg_compare_b_y_cx yrpg_compare_b_y_cx,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx yrpg_compare_b_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_b_cx yrpg_accrate_b_cx,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x yrpg_compare_b_lm_cx_x,yrpg_entry_hosandbase.yrpg_year_acc_t_cx yrpg_year_acc_t_cx,yrpg_entry_hosandbase.yrpg_year_acc_h_cx yrpg_year_acc_h_cx,yrpg_entry_hosandbase.yrpg_year_acc_b_cx yrpg_year_acc_b_cx";
        String selectCxFieldRetail = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_org_r.name yrpg_orgname_r,yrpg_entry_retail.yrpg_monthindex_r yrpg_monthindex_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx,yrpg_entry_retail.yrpg_compare_r_y_cx yrpg_compare_r_y_cx,yrpg_entry_retail.yrpg_compare_r_lm_cx yrpg_compare_r_lm_cx,yrpg_entry_retail.yrpg_accrate_r_cx yrpg_accrate_r_cx,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x,yrpg_entry_retail.yrpg_compare_r_lm_cx_x yrpg_compare_r_lm_cx_x,yrpg_entry_retail.yrpg_year_acc_r_cx yrpg_year_acc_r_cx";
        String selectCxFieldOffice = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_monthindex_o yrpg_monthindex_o,yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx,yrpg_entry_office.yrpg_compare_o_y_cx yrpg_compare_o_y_cx,yrpg_entry_office.yrpg_compare_o_lm_cx yrpg_compare_o_lm_cx,yrpg_entry_office.yrpg_accrate_o_cx yrpg_accrate_o_cx,yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x,yrpg_entry_office.yrpg_compare_o_lm_cx_x yrpg_compare_o_lm_cx_x";
        // The pure-sale data uses the whole day, [c9, c10), rather than the current hour.
        DataSet dsCx = getCxDataSet(selectCxField, c9, c10);
        DataSet dsCxByRetail = getCxDataSet(selectCxFieldRetail, c9, c10);
        DataSet dsCxByOffice = getCxDataSet(selectCxFieldOffice, c9, c10);
        //获取开票表最大的日期,以及一些最新开票数据日期数据
        for (Row row : dsKp.copy()) {
            Date kpDate = row.getDate("yrpg_date");
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(kpDate);
            // kpday and kpMonth drive every later comparison window, so they must be set before
            // c2, c5, c7, c8, c1 and c3 are built.
            kpday =  nowCal.get(Calendar.DAY_OF_MONTH);
            kpMonth = nowCal.get(Calendar.MONTH) + 1;
            Label timeLabel = this.getView().getControl("yrpg_labelap"); //获取标签
            SimpleDateFormat ft= new SimpleDateFormat("yyyy/MM/dd HH:mm");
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
        String selectKpDsField[] = {"yrpg_org", "yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp", "yrpg_compare_t_lm_kp", "yrpg_accrate_t_kp",
                "yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x", "yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp", "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp",
                "yrpg_accrate_h_kp", "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x", "yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp", "yrpg_compare_b_y_kp",
                "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp", "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x", "yrpg_year_acc_t_kp", "yrpg_year_acc_h_kp", "yrpg_year_acc_b_kp"};
        String selectKpDsRetailField[] = {"yrpg_org_r", "yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp", "yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp",
                "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x", "yrpg_year_acc_r_kp"};
        String selectKpDsOfficeField[] = {"yrpg_org_o", "yrpg_office", "yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp", "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp"
                , "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x"};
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
        DataSet dsByRetail = dsKpByRetail.fullJoin(dsCxByRetail).on("yrpg_org_r", "yrpg_org_r").select(selectKpDsRetailField, selectCxDsRetailField).finish();
        DataSet dsByOffice = dsKpByOffice.fullJoin(dsCxByOffice).on("yrpg_office", "yrpg_office").select(selectKpDsOfficeField, selectCxDsOfficeField).finish();

        Calendar c2 = Calendar.getInstance();
        c2.add(Calendar.MONTH, 0);
        // The offset kpday - day - 1 moves the window to the day before the latest invoice day.
        // For example, with today the 15th and invoice data from the 15th, the offset is -1,
        // giving 16:00 to 17:00 on the 14th. With invoice data from the 14th, the offset is -2,
        // giving the 13th.
        c2.add(Calendar.DATE, kpday-day-1);     // 向前推昨日
        c2.set(Calendar.HOUR_OF_DAY, 16); // 设置小时为16点
        c2.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c2.set(Calendar.SECOND, 0);       // 设置秒数为0
        c2.set(Calendar.MILLISECOND, 0);

        Calendar c5 = Calendar.getInstance();
        c5.add(Calendar.MONTH, 0);
        c5.add(Calendar.DATE, kpday-day-1);      // 向前推昨日
        c5.set(Calendar.HOUR_OF_DAY, 17); // 设置小时为17点
        c5.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c5.set(Calendar.SECOND, 0);       // 设置秒数为0
        c5.set(Calendar.MILLISECOND, 0);

        // Only the start, c2, moves back a day. c5 stays as it is, so the window widens to span
        // two days instead of shifting.
        if (!isNowDate) {
            //取不到今日数据时再向前推一天
            c2.add(Calendar.DAY_OF_MONTH, -1);
        }

        //获取昨日的日期最大开票数数据及纯销数据
        QFilter yesterdayLargeFilter = new QFilter("yrpg_date", ">=", c2.getTime());
        // The upper bound is c, the start of the current hour, so the previous-day figures never
        // overlap the current-hour data.
        QFilter yesterdayLessFilter = new QFilter("yrpg_date", "<", c.getTime());
        yesterdayLargeFilter.and(yesterdayLessFilter);
        String[] selectDsFieldYes = {"yrpg_amount_t_kp_yes", "yrpg_amount_t_cx_yes", "yrpg_amount_h_kp_yes", "yrpg_amount_h_cx_yes", "yrpg_amount_b_kp_yes", "yrpg_amount_b_cx_yes"};
        String[] selectDsRetailFieldYes = {"yrpg_amount_r_kp_yes", "yrpg_amount_r_cx_yes"};
        //获取开票明细表数据
        String selectkpFieldYes = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_yes,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_yes,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_yes";
        String selectKpFieldRetailYes = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_yes";
        DataSet dsKpYes = getKpDataSet(selectkpFieldYes, c2, c5);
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
        // The previous day's pure-sale figures cover the whole previous calendar day, [c11, c9).
        DataSet dsCxYes = getCxDataSet(selectCxFieldYes, c11, c9);
        DataSet dsCxByRetailYes = getCxDataSet(selectCxFieldRetailYes, c11, c9);
        //计算开票与纯销数据上日汇总
        String selectkpDsFieldYes[] = {"yrpg_org", "yrpg_amount_t_kp_yes", "yrpg_amount_h_kp_yes", "yrpg_amount_b_kp_yes"};
        String selectKpDsFieldRetailYes[] = {"yrpg_org_r", "yrpg_amount_r_kp_yes"};
        String selectCxDsFieldYes[] = {"yrpg_amount_t_cx_yes", "yrpg_amount_h_cx_yes", "yrpg_amount_b_cx_yes"};
        String selectCxDsFieldRetailYes[] = {"yrpg_amount_r_cx_yes"};
        DataSet dsYes = dsKpYes.fullJoin(dsCxYes).on("yrpg_org", "yrpg_org").select(selectkpDsFieldYes, selectCxDsFieldYes).finish();
        DataSet dsByRetailYes = dsKpByRetailYes.fullJoin(dsCxByRetailYes).on("yrpg_org_r", "yrpg_org_r").select(selectKpDsFieldRetailYes, selectCxDsFieldRetailYes).finish();

        //获取当前所在的营销期间
        QFilter beginDateFilter = new QFilter("begindate", "<=", c.getTime());
        QFilter endDateFilter = new QFilter("enddate", ">=", c.getTime());
        QFilter dateAddFilter = beginDateFilter.and(endDateFilter);
        QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
        // A period of type YXQJ must cover the current hour. Month is read from it without a
        // check, so if no such period exists, Month cannot be filled.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodnumber,periodyear",
                new QFilter[]{dateAddFilter, type});
        Month = period.getInt("periodnumber");

        //获取上一个月当月时间
        Calendar c7 = Calendar.getInstance();
        // c7 and c8 pick the same day in the earlier month as the latest invoice data. When the
        // invoice month is the current month, they go back one month and also back one day, unless
        // the invoice day is today. When it is not the current month, they go back two months and
        // then add days, capped at that month's length minus one. With kpday = 31 and a 30-day
        // month, that adds 29 days.
        if (kpMonth == month) {
            c7.add(Calendar.MONTH, -1);       //向前推一个月
            if (kpday == day) {
                c7.add(Calendar.DATE, 0);     // 当日不变
            }else {
                c7.add(Calendar.DATE, -1);     // 向前推昨日
            }
        }else {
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
        // The comparison window is always 16:00 to 17:00. c8 must be built with exactly the same
        // day steps as c7 so the two stay one hour apart.
        c7.set(Calendar.HOUR_OF_DAY, 16); // 设置小时为16点
        c7.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c7.set(Calendar.SECOND, 0);       // 设置秒数为0
        c7.set(Calendar.MILLISECOND, 0);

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
        // The timeline window [c1, c3) is built from these. c3 is one day later than c1 when
        // today's data is available. When it is not, c1 moves back a day instead, so the window
        // still covers two dates.
        c3.add(Calendar.MONTH, kpday-day-1);
        c3.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        c3.set(Calendar.MINUTE, 0);      // 设置分钟为0
        c3.set(Calendar.SECOND, 0);       // 设置秒数为0
        c3.set(Calendar.MILLISECOND, 0);
        if (isNowDate){
            c3.add(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.MONTH, kpday-day-1);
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
        QFilter brforeQfilter = dateEndFilter.and(nowBeforeFilter);

        //获取最终表的数据
        DataSet dsEndAmount = null;
        DataSet dsByRetailEndAmount = null;
        DataSet dsEndNowBefor = null;
        DataSet dsByRetailEndNowBefor = null;
        //版本开始时间之前取日报表数据，之后按明细表计算
        if (c.getTime().compareTo(date) < 0) {
            String selectDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            dsEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndAmount, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEndAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEndAmount, new QFilter[]{brforeQfilter}, null).distinct();
            String selectDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            dsEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEndNowBefor, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEndNowBefor = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailNowBefor, new QFilter[]{brforeQfilter}, null).distinct();
        } else { //使用开票明细表取上月当天的最终开票数据
            String selectKpDsEndAmount = "yrpg_date,yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_befor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_befor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_befor";
            String selectKpDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_befor";
            DataSet dsKpEndAmount = getKpDataSet(selectKpDsEndAmount, c7, c8);
            // Shows the date of the first row in the earlier-month window, then stops reading.
            for (Row row : dsKpEndAmount.copy()) {//获取最大日期
                Date kpDate = row.getDate("yrpg_date");
                Label timeLabel = this.getView().getControl("yrpg_labelap5"); //获取标签
                SimpleDateFormat ft= new SimpleDateFormat("yyyy/MM/dd HH:mm");
                timeLabel.setText("开票数据上月当天更新时间:" +ft.format(kpDate));
                break;
            }
            DataSet dsKpByRetailEndAmount = getKpDataSet(selectKpDsRetailEndAmount, c7, c8);
            String selectCxDsEndAmount = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_befor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_befor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_befor";
            String selectCxDsRetailEndAmount = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_befor";
            DataSet dsCxEndAmount = getKpDataSet(selectCxDsEndAmount, c7, c8);
            DataSet dsCxByRetailEndAmount = getKpDataSet(selectCxDsRetailEndAmount, c7, c8);
            //计算最终的开票数据上月
            dsEndAmount = dsKpEndAmount.fullJoin(dsCxEndAmount).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_amount_t_kp_befor", "yrpg_amount_h_kp_befor", "yrpg_amount_b_kp_befor"}
                    , new String[]{"yrpg_amount_t_cx_befor", "yrpg_amount_h_cx_befor", "yrpg_amount_b_cx_befor"}).finish();
            dsByRetailEndAmount = dsKpByRetailEndAmount.fullJoin(dsCxByRetailEndAmount).on("yrpg_org_r", "yrpg_org_r")
                    .select(new String[]{"yrpg_org_r", "yrpg_amount_r_kp_befor"}, new String[]{"yrpg_amount_r_cx_befor"}).finish();

            String selectKpDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x_nowBefor";
            String selectKpDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp_nowBefor,yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x_nowBefor";
            DataSet dsKpEndNowBefor = getKpDataSet(selectKpDsEndNowBefor, c7, c8);
            DataSet dsKpByRetailEndNowBefor = getKpDataSet(selectKpDsRetailNowBefor, c7, c8);
            String selectCxDsEndNowBefor = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx_nowBefor,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x_nowBefor,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x_nowBefor";
            String selectCxDsRetailNowBefor = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx_nowBefor,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x_nowBefor";
            DataSet dsCxEndNowBefor = getCxDataSet(selectCxDsEndNowBefor, c1, c3);
            DataSet dsCxByRetailEndNowBefor = getCxDataSet(selectCxDsRetailNowBefor, c1, c3);
            //计算时间轴的累计数据
            dsEndNowBefor = dsKpEndNowBefor.fullJoin(dsCxEndNowBefor).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_amount_t_kp_nowBefor", "yrpg_amount_h_kp_nowBefor", "yrpg_amount_b_kp_nowBefor", "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_h_kp_x_nowBefor", "yrpg_amount_b_kp_x_nowBefor"}
                    , new String[]{"yrpg_amount_t_cx_nowBefor", "yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_cx_nowBefor", "yrpg_amount_t_cx_x_nowBefor", "yrpg_amount_h_cx_x_nowBefor", "yrpg_amount_b_cx_x_nowBefor"}).finish();
            dsByRetailEndNowBefor = dsKpByRetailEndNowBefor.fullJoin(dsCxByRetailEndNowBefor).on("yrpg_org_r", "yrpg_org_r")
                    .select(new String[]{"yrpg_org_r", "yrpg_amount_r_kp_nowBefor", "yrpg_amount_r_kp_x_nowBefor"}, new String[]{"yrpg_amount_r_cx_nowBefor", "yrpg_amount_r_cx_x_nowBefor"}).finish();
        }

        String[] selectDsFieldBefor = {"yrpg_amount_t_kp_befor", "yrpg_amount_t_cx_befor", "yrpg_amount_h_kp_befor", "yrpg_amount_h_cx_befor", "yrpg_amount_b_kp_befor", "yrpg_amount_b_cx_befor"};
        String[] selectDsRetailFieldBefor = {"yrpg_amount_r_kp_befor", "yrpg_amount_r_cx_befor"};
        String[] selectDsFieldNowBefor = {"yrpg_amount_t_kp_nowBefor", "yrpg_amount_t_cx_nowBefor", "yrpg_amount_h_kp_nowBefor", "yrpg_amount_h_cx_nowBefor", "yrpg_amount_b_kp_nowBefor", "yrpg_amount_b_cx_nowBefor",
                "yrpg_amount_t_kp_x_nowBefor", "yrpg_amount_t_cx_x_nowBefor", "yrpg_amount_h_kp_x_nowBefor", "yrpg_amount_h_cx_x_nowBefor", "yrpg_amount_b_kp_x_nowBefor", "yrpg_amount_b_cx_x_nowBefor"};
        String[] selectDsRetailFieldNowBefor = {"yrpg_amount_r_kp_nowBefor", "yrpg_amount_r_cx_nowBefor", "yrpg_amount_r_kp_x_nowBefor", "yrpg_amount_r_cx_x_nowBefor"};
        //获取启用的客户组织表的组织和组织的名称
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Only enabled organisations supply names. Rows with no match keep their figures and get a
        // null yrpg_orgname through the left join.
        DataSet dsTotalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_org,name as yrpg_orgname", new QFilter[]{qFilter}, null).distinct();
        DataSet dsSaleSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,name as yrpg_orgname,yrpg_officename", new QFilter[]{qFilter}, null).distinct();

        String selectDsField[] = {"yrpg_org", "yrpg_monthindex_t", "yrpg_amount_t_kp", "yrpg_rate_t_kp", "yrpg_compare_t_y_kp", "yrpg_compare_t_lm_kp", "yrpg_accrate_t_kp",
                "yrpg_amount_t_cx", "yrpg_rate_t_cx", "yrpg_compare_t_y_cx", "yrpg_compare_t_lm_cx", "yrpg_accrate_t_cx",
                "yrpg_amount_t_kp_x", "yrpg_compare_t_lm_kp_x", "yrpg_amount_t_cx_x", "yrpg_compare_t_lm_cx_x",
                "yrpg_monthindex_h", "yrpg_amount_h_kp", "yrpg_rate_h_kp", "yrpg_compare_h_y_kp", "yrpg_compare_h_lm_kp", "yrpg_accrate_h_kp",
                "yrpg_amount_h_cx", "yrpg_rate_h_cx", "yrpg_compare_h_y_cx", "yrpg_compare_h_lm_cx", "yrpg_accrate_h_cx",
                "yrpg_amount_h_kp_x", "yrpg_compare_h_lm_kp_x", "yrpg_amount_h_cx_x", "yrpg_compare_h_lm_cx_x",
                "yrpg_monthindex_b", "yrpg_amount_b_kp", "yrpg_rate_b_kp", "yrpg_compare_b_y_kp", "yrpg_compare_b_lm_kp", "yrpg_accrate_b_kp", "yrpg_amount_b_cx", "yrpg_rate_b_cx", "yrpg_compare_b_y_cx", "yrpg_compare_b_lm_cx", "yrpg_accrate_b_cx",
                "yrpg_amount_b_kp_x", "yrpg_compare_b_lm_kp_x", "yrpg_amount_b_cx_x", "yrpg_compare_b_lm_cx_x"
                , "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx", "yrpg_year_acc_h_kp", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_kp", "yrpg_year_acc_b_cx"};
        String selectDsRetailField[] = {"yrpg_org_r", "yrpg_orgname_r", "yrpg_monthindex_r", "yrpg_amount_r_kp", "yrpg_rate_r_kp", "yrpg_compare_r_y_kp", "yrpg_compare_r_lm_kp", "yrpg_accrate_r_kp",
                "yrpg_amount_r_cx", "yrpg_rate_r_cx", "yrpg_compare_r_y_cx", "yrpg_compare_r_lm_cx", "yrpg_accrate_r_cx",
                "yrpg_amount_r_kp_x", "yrpg_compare_r_lm_kp_x", "yrpg_amount_r_cx_x", "yrpg_compare_r_lm_cx_x", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"};
        String selectDsOfficeField[] = {"yrpg_org_o", "yrpg_office", "yrpg_monthindex_o", "yrpg_amount_o_kp", "yrpg_rate_o_kp", "yrpg_compare_o_y_kp", "yrpg_compare_o_lm_kp", "yrpg_accrate_o_kp",
                "yrpg_amount_o_cx", "yrpg_rate_o_cx", "yrpg_compare_o_y_cx", "yrpg_compare_o_lm_cx", "yrpg_accrate_o_cx",
                "yrpg_amount_o_kp_x", "yrpg_compare_o_lm_kp_x", "yrpg_amount_o_cx_x", "yrpg_compare_o_lm_cx_x"};
        String selectNameField[] = {"yrpg_orgname"};
        String selectOfficeNameField[] = {"yrpg_orgname", "yrpg_officename"};
        // Each joined step selects the previous step's full field list plus the new fields. The
        // merged arrays must grow in the same order as the join chain below, or a select names a
        // field that does not exist yet.
        String selectDsFieldA[] = mergeArrays(selectDsField, selectNameField);
        String selectDsFieldB[] = mergeArrays(selectDsFieldA, selectDsFieldYes);
        String selectDsFieldC[] = mergeArrays(selectDsFieldB, selectDsFieldBefor);
        String selectDsRetailFieldA[] = mergeArrays(selectDsRetailField, selectDsRetailFieldYes);
        String selectDsRetailFieldB[] = mergeArrays(selectDsRetailFieldA, selectDsRetailFieldBefor);
        //计算开票与纯销数据汇总并关联前日及上月的数据
        DataSet dsNew = ds.leftJoin(dsTotalSet).on("yrpg_org", "yrpg_org").select(selectDsField, selectNameField).finish().
                leftJoin(dsYes).on("yrpg_org", "yrpg_org").select(selectDsFieldA, selectDsFieldYes).finish().
                leftJoin(dsEndAmount).on("yrpg_org", "yrpg_org").select(selectDsFieldB, selectDsFieldBefor).finish().
                leftJoin(dsEndNowBefor).on("yrpg_org", "yrpg_org").select(selectDsFieldC, selectDsFieldNowBefor).finish();
        DataSet dsNewByOffice = dsByOffice.leftJoin(dsSaleSet).on("yrpg_office", "yrpg_officeorg").select(selectDsOfficeField, selectOfficeNameField).finish();
        // dsByRetail is copied here because it is read again later, in the join that builds
        // dsRetailEndNew.
        DataSet dsNewByRetail = dsByRetail.copy().leftJoin(dsByRetailYes).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailField, selectDsRetailFieldYes).finish().
                leftJoin(dsByRetailEndAmount).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailFieldA, selectDsRetailFieldBefor).finish().
                leftJoin(dsByRetailEndNowBefor).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailFieldB, selectDsRetailFieldNowBefor).finish();
        // groupBy() with no keys sums every organisation into one total row. Each summary uses its
        // own copy of dsNew, because dsNew is also consumed by the join that builds dsEndNew.
        dsSum = dsNew.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx").
                sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").
                sum("yrpg_amount_t_kp_befor").sum("yrpg_amount_t_cx_befor").
                sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor").
                sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor").
                sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx").finish();
        dsHospitalSum = dsNew.copy().groupBy().sum("yrpg_monthindex_h").sum("yrpg_amount_h_kp").sum("yrpg_amount_h_cx").
                sum("yrpg_amount_h_kp_x").sum("yrpg_amount_h_cx_x").sum("yrpg_amount_h_kp_yes").sum("yrpg_amount_h_cx_yes").
                sum("yrpg_amount_h_kp_befor").sum("yrpg_amount_h_cx_befor").
                sum("yrpg_amount_h_kp_nowbefor").sum("yrpg_amount_h_cx_nowbefor").
                sum("yrpg_amount_h_kp_x_nowBefor").sum("yrpg_amount_h_cx_x_nowBefor").
                sum("yrpg_year_acc_h_kp").sum("yrpg_year_acc_h_cx").finish();
        dsBaseSum = dsNew.copy().groupBy().sum("yrpg_monthindex_b").sum("yrpg_amount_b_kp").sum("yrpg_amount_b_cx").
                sum("yrpg_amount_b_kp_x").sum("yrpg_amount_b_cx_x").sum("yrpg_amount_b_kp_yes").sum("yrpg_amount_b_cx_yes").
                sum("yrpg_amount_b_kp_befor").sum("yrpg_amount_b_cx_befor").
                sum("yrpg_amount_b_kp_nowbefor").sum("yrpg_amount_b_cx_nowbefor").
                sum("yrpg_amount_b_kp_x_nowBefor").sum("yrpg_amount_b_cx_x_nowBefor").
                sum("yrpg_year_acc_b_kp").sum("yrpg_year_acc_b_cx").finish();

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
        String selectDsNewField[] = mergeArrays(selectDsField, selectNameField);
        String selectDsNewOfficeField[] = mergeArrays(selectDsOfficeField, selectOfficeNameField);
        DataSet dsEnd = null;
        DataSet dsByRetailEnd = null;
        DataSet dsByOfficeEnd = null;
        //版本开始时间之前取日报表数据，之后按明细表计算
        if (c.getTime().compareTo(date) < 0) {
            String selectDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            String selectDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            String selectDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";
            dsEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsEnd, new QFilter[]{brforeQfilter}, null).distinct();
            dsByRetailEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsRetailEnd, new QFilter[]{brforeQfilter}, null).distinct();
            dsByOfficeEnd = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectDsOfficeEnd, new QFilter[]{brforeQfilter}, null).distinct();
        } else { //使用明细表取比较期的最终比率数据
            String selectKpDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_kp yrpg_rate_t_kp_befor,yrpg_entry_hosandbase.yrpg_rate_h_kp yrpg_rate_h_kp_befor,yrpg_entry_hosandbase.yrpg_rate_b_kp yrpg_rate_b_kp_befor";
            String selectKpDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_kp yrpg_rate_r_kp_befor";
            String selectKpDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_kp yrpg_rate_o_kp_befor";
            DataSet dsKpEnd = getKpDataSet(selectKpDsEnd, c7, c8);
            DataSet dsKpByRetailEnd = getKpDataSet(selectKpDsRetailEnd, c7, c8);
            DataSet dsKpByOfficeEnd = getKpDataSet(selectKpDsOfficeEnd, c7, c8);
            String selectCxDsEnd = "yrpg_entry_hosandbase.yrpg_org yrpg_org,yrpg_entry_hosandbase.yrpg_rate_t_cx yrpg_rate_t_cx_befor,yrpg_entry_hosandbase.yrpg_rate_h_cx yrpg_rate_h_cx_befor,yrpg_entry_hosandbase.yrpg_rate_b_cx yrpg_rate_b_cx_befor";
            String selectCxDsRetailEnd = "yrpg_entry_retail.yrpg_org_r yrpg_org_r,yrpg_entry_retail.yrpg_rate_r_cx yrpg_rate_r_cx_befor";
            String selectCxDsOfficeEnd = "yrpg_entry_office.yrpg_org_o yrpg_org_o,yrpg_entry_office.yrpg_office yrpg_office,yrpg_entry_office.yrpg_rate_o_cx yrpg_rate_o_cx_befor";
            DataSet dsCxEnd = getCxDataSet(selectCxDsEnd, c1, c3);
            DataSet dsCxByRetailEnd = getCxDataSet(selectCxDsRetailEnd, c1, c3);
            DataSet dsCxByOfficeEnd = getCxDataSet(selectCxDsOfficeEnd, c1, c3);
            //合并开票与纯销的比率数据
            dsEnd = dsKpEnd.fullJoin(dsCxEnd).on("yrpg_org", "yrpg_org").select(new String[]{"yrpg_org", "yrpg_rate_t_kp_befor", "yrpg_rate_h_kp_befor", "yrpg_rate_b_kp_befor"}
                    , new String[]{"yrpg_rate_t_cx_befor", "yrpg_rate_h_cx_befor", "yrpg_rate_b_cx_befor" }).finish();
            dsByRetailEnd = dsKpByRetailEnd.fullJoin(dsCxByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(new String[]{"yrpg_org_r", "yrpg_rate_r_kp_befor"}, new String[]{"yrpg_rate_r_cx_befor"}).finish();
            dsByOfficeEnd = dsKpByOfficeEnd.fullJoin(dsCxByOfficeEnd).on("yrpg_office", "yrpg_office").select(new String[]{"yrpg_org_o", "yrpg_office", "yrpg_rate_o_kp_befor"}, new String[]{"yrpg_rate_o_cx_befor"}).finish();
        }
        //关联比较期的比率数据
        dsEndNew = dsNew.leftJoin(dsEnd).on("yrpg_org", "yrpg_org").select(selectDsNewField, selectDsEndFiled).finish();
        dsRetailEndNew = dsByRetail.leftJoin(dsByRetailEnd).on("yrpg_org_r", "yrpg_org_r").select(selectDsRetailField, selectDsRetailEndFiled).finish();
        dsOfficeEndNew = dsNewByOffice.leftJoin(dsByOfficeEnd).on("yrpg_office", "yrpg_office").select(selectDsNewOfficeField, selectDsOfficeEndFiled).finish();
        // hasPermOrgs is filled only for users without permission on all organisations. An empty
        // list therefore also means the user has permission on every organisation.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        boolean hasallOrg = userHasPermOrgs.hasAllOrgPerm();
        if (!hasallOrg) {
            hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        }
    }
}
