/*
 * Builds an office sales completion report from account bills, with one row per org and office
 * code, for the period picked in the report filter. query sums the chosen period's revenue and
 * price-times-quantity. It then left-joins the same sums for the matching period last year, the
 * previous period and two cumulative period lists, plus a yearly plan index, an org name and
 * office details, and derives completion and growth rates. The four private helpers run the same
 * bill query with a different period condition and their own column aliases. getColumns reads the
 * same period filter to put the year and month into the column captions.
 */
package yrpg.slm.exp.plugin.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class OfficecCompleteReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Algo key passed to every QueryServiceHelper.queryDataSet call in this class, namely the
     * class's full name.
     */
    private final String algoKey = this.getClass().getName();
    private final java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object queryExtra) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // The period must be set in the filter; every later step reads its id, number, year or
        // period type.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        //周期的月份 和 年
        BigDecimal periodmonth = BigDecimal.valueOf(period.getInt("periodnumber"));
        int nowyear = period.getInt("periodyear");
        Long periodid = period.getLong("id");
        long periodtypeid = period.getLong("periodtype.id");
        period.getDate("begindate");
        //查询去年的周期
        DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(period.getInt("periodnumber"), nowyear, null, periodtypeid);
        //查询上个月
        DynamicObject lastmonthPeriod = CommonUtils.getPreviousPeriod(periodid);
        //查询这个月到1月
        ArrayList<Long> lastAllMonthPeriod = CommonUtils.getLastAllMonthPeriod(periodid);
        //加入当前
        lastAllMonthPeriod.add(periodid);
        //查询这个月到去年1月
        ArrayList<Long> lastYearAllMonthPeriod = CommonUtils.getLastYearAllMonthPeriod(periodid);
        // Adds last year's matching period to its cumulative list, as the current period is added
        // to the current-year list above.
        lastYearAllMonthPeriod.add((Long) lastYearPeriodByDate.getLong("id"));
        //销售主管
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filter, "yrpg_province");
        //销售办事处
        ArrayList<Long> officelist = CommonUtils.getSumInfoIds(filter, "yrpg_office");
        // Stays null when no province ids were chosen, and is passed as null inside the filter
        // array.
        QFilter provincefilter = null;
        if (provincelist.size() > 0) {
            provincefilter = new QFilter("org", "in", provincelist);
        }
        QFilter officefilter = null;
        if (officelist.size() > 0) {
            officefilter = new QFilter("yrpg_office_code", "in", officelist);
        }
        // Base conditions shared by all five bill queries: status C, the given bill type number
        // and sale team number 01. Only the period condition differs between them.
        QFilter accountfilter = new QFilter("yrpg_period", "=", periodid);
        accountfilter.and("billstatus", "=", "C");
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        accountfilter.and("yrpg_sale_team_code.number", "=", "01");
        //本月
        String accountField = "org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill",
                accountField,
                new QFilter[]{provincefilter, officefilter, accountfilter}, null);
        // The amount is computed per bill row before grouping, so it is the sum of price times
        // quantity per row, not total price times total quantity.
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "yrpg_price1*yrpg_qty amount"});
        // Groups by org and office code so each pair becomes one row, which is the key used by
        // every later join.
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "yrpg_office_code"}).sum("yrpg_sale_revenue").sum("amount").finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount"});

//        本月销售额 本月完成率 去年销售额 上月销售额 累计销售额 销售额增长率 上月环比 设计销售 累计完成率 累计同比增长
        //同比数据
        DataSet lastYearDatasSet = getLastYearData(provincefilter, officefilter, lastYearPeriodByDate);
        //环比数据
        DataSet lastMonthDataSet = getLastMonthData(provincefilter, officefilter, lastmonthPeriod);
        //累计销售-1到这个月
        DataSet allDataSet = getAllData(provincefilter, officefilter, lastAllMonthPeriod);
        //去年累计销售到这个月
        DataSet lastAllDataSet = getLastAllData(provincefilter, officefilter, lastYearAllMonthPeriod);

        // Selects the plan rows whose yrpg_year falls in the same year as the chosen period.
        QFilter yearFilter = new QFilter("year(yrpg_year)", "=", nowyear);
        //设计销售
        DataSet totalsaleDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_provincialincome",
                "yrpg_entryentity.yrpg_agencycode,yrpg_entryentity.yrpg_monindex yrpg_monindex",
                new QFilter[]{yearFilter}, null);
        totalsaleDateSet = totalsaleDateSet.select(new String[]{"yrpg_entryentity.yrpg_agencycode", "yrpg_monindex"});

        // Joins the plan on office code alone, not on org. Offices with no plan row keep a null
        // yrpg_monindex, which the rate expressions below turn into a null rate.
        accountDataSet = accountDataSet.leftJoin(totalsaleDateSet).on("yrpg_office_code", "yrpg_entryentity.yrpg_agencycode").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount"}, new String[]{"yrpg_monindex"}).finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex"});
        // Each join adds two columns and is followed by a select that lists the full column set.
        // The next join's select names every column it keeps, so a new column must be added to all
        // later lists.
        accountDataSet = accountDataSet.leftJoin(lastYearDatasSet).on("org", "org").on("yrpg_office_code", "yrpg_office_code").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex"}, new String[]{"lastyearrevenue", "lastyearamount"}).finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount"});
        accountDataSet = accountDataSet.leftJoin(lastMonthDataSet).on("org", "org").on("yrpg_office_code", "yrpg_office_code").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount"}, new String[]{"lastmonthrevenue", "lastmonthamount"}).finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount"});
        accountDataSet = accountDataSet.leftJoin(allDataSet).on("org", "org").on("yrpg_office_code", "yrpg_office_code").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount"}, new String[]{"allrevenue", "allamount"}).finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount", "allrevenue", "allamount"});
        accountDataSet = accountDataSet.leftJoin(lastAllDataSet).on("org", "org").on("yrpg_office_code", "yrpg_office_code").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount", "allrevenue", "allamount"}, new String[]{"lastallrevenue", "lastallamount"}).finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount", "allrevenue", "allamount", "lastallrevenue", "lastallamount"});
        //获取总销售主管
        DataSet totalyDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_org,name", null, null);
        // A groupBy with no aggregates leaves one row per distinct org and name pair, which is
        // then looked up by org.
        totalyDateSet = totalyDateSet.groupBy(new String[]{"yrpg_org", "name"}).finish();
        totalyDateSet = totalyDateSet.select(new String[]{"yrpg_org", "name"});
        accountDataSet = accountDataSet.leftJoin(totalyDateSet).on("org", "yrpg_org").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount", "allrevenue", "allamount", "lastallrevenue", "lastallamount"}, new String[]{"name"}).finish();
        //获取办事处法人
        DataSet saledailyDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledailyset", "yrpg_org,yrpg_officeorg,yrpg_officeperson,yrpg_number,yrpg_officename", null, null);
        saledailyDateSet = saledailyDateSet.select("yrpg_org,yrpg_officeorg,yrpg_officeperson,yrpg_number,yrpg_officename");
        // Office details are matched on both org and office code. Unmatched rows keep null office
        // name, number and person.
        accountDataSet = accountDataSet.leftJoin(saledailyDateSet).on("org", "yrpg_org").on("yrpg_office_code", "yrpg_officeorg").select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue", "amount", "yrpg_monindex", "lastyearrevenue", "lastyearamount", "lastmonthrevenue", "lastmonthamount", "allrevenue", "allamount", "lastallrevenue", "lastallamount", "name"}, new String[]{"yrpg_officename", "yrpg_number", "yrpg_officeperson"}).finish();
        // The final select renames columns to the report's field keys and divides money values by
        // 10000 to give figures in ten-thousands. Monthly completion is revenue / (monindex*10000)
        // * 100, rounded to 2 places with % appended: revenue 250000 against monindex 50 gives
        // 250000/500000*100 = 50. Growth rates round the ratio to 2 places before multiplying by
        // 100, so revenue 115.6 against 100 gives 0.156, then 0.16, then 16%. Last-month
        // comparison is round(revenue/lastmonth,2)-1 with no % sign, so 130 against 100 gives 0.3.
        // Cumulative completion multiplies the plan by the period number: for period 3, monindex
        // 50 and 1200000 cumulative gives 1200000/1500000*100 = 80.
        accountDataSet = accountDataSet.select(new String[]{"name yrpg_proorgname",
                "yrpg_officename yrpg_officecode",
                "yrpg_officeperson",
                "yrpg_monindex yrpg_yzb",
                "yrpg_sale_revenue/10000 yrpg_keje",
                "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_sale_revenue=null then null else (round(yrpg_sale_revenue/(yrpg_monindex*10000)*100,2)+'%') end yrpg_wcl",
                "case when lastyearrevenue=0 then null when yrpg_sale_revenue-lastyearrevenue=0 then null when yrpg_sale_revenue-lastyearrevenue=null then null else round((yrpg_sale_revenue-lastyearrevenue)/lastyearrevenue,2)*100+'%' end yrpg_tbzzl",
                "case when lastmonthrevenue=0 then null when yrpg_sale_revenue=0 then null when yrpg_sale_revenue=null then null else round((yrpg_sale_revenue)/lastmonthrevenue,2)-1 end yrpg_syhb",
                "amount/10000 yrpg_sjxs",
                "allrevenue/10000 yrpg_ljje",
                "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when allrevenue=null then null else (round(allrevenue/(yrpg_monindex*10000*" + periodmonth + ")*100,2)+'%') end yrpg_ljwcl",
                "case when lastallrevenue=0 then null when allrevenue-lastallrevenue=0 then null when allrevenue-lastallrevenue=null then null else round((allrevenue-lastallrevenue)/lastallrevenue,2)*100+'%' end yrpg_ljtbzz",
                "allamount/10000 yrpg_ljsjxs",
                "yrpg_number"});

        return accountDataSet;
    }

    /**
     * Bill sums for last year's matching period. The last-year aliases keep its columns apart from
     * this month's when joined in query.
     */
    private DataSet getLastYearData(QFilter provincefilter, QFilter officefilter, DynamicObject lastYearPeriodByDate) {
        // The period object must not be null here; its id is read directly.
        QFilter accountfilter = new QFilter("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        accountfilter.and("billstatus", "=", "C");
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        accountfilter.and("yrpg_sale_team_code.number", "=", "01");
        String accountField = "org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[]{provincefilter, officefilter, accountfilter}, null);
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue lastyearrevenue", "yrpg_price1*yrpg_qty lastyearamount"});
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "yrpg_office_code"}).sum("lastyearrevenue").sum("lastyearamount").finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "lastyearrevenue", "lastyearamount"});
        return accountDataSet;
    }

    /**
     * Same query for the period before the chosen one, with its own last-month aliases.
     */
    private DataSet getLastMonthData(QFilter provincefilter, QFilter officefilter, DynamicObject lastmonthPeriod) {
        QFilter accountfilter = new QFilter("yrpg_period", "=", lastmonthPeriod.getLong("id"));
        accountfilter.and("billstatus", "=", "C");
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        accountfilter.and("yrpg_sale_team_code.number", "=", "01");
        String accountField = "org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[]{provincefilter, officefilter, accountfilter}, null);
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue lastmonthrevenue", "yrpg_price1*yrpg_qty lastmonthamount"});
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "yrpg_office_code"}).sum("lastmonthrevenue").sum("lastmonthamount").finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "lastmonthrevenue", "lastmonthamount"});
        return accountDataSet;
    }

    /**
     * Sums bills whose period is in the list, meaning the ids from getLastAllMonthPeriod plus the
     * current period. Each org/office pair gets one cumulative total.
     */
    private DataSet getAllData(QFilter provincefilter, QFilter officefilter, ArrayList<Long> lastAllMonthPeriod) {
        QFilter accountfilter = new QFilter("yrpg_period", "in", lastAllMonthPeriod);
        accountfilter.and("billstatus", "=", "C");
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        accountfilter.and("yrpg_sale_team_code.number", "=", "01");
        String accountField = "org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[]{provincefilter, officefilter, accountfilter}, null);
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue allrevenue", "yrpg_price1*yrpg_qty allamount"});
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "yrpg_office_code"}).sum("allrevenue").sum("allamount").finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "allrevenue", "allamount"});
        return accountDataSet;
    }

    /**
     * Same cumulative sum over last year's period list, which already includes last year's
     * matching period, under its own aliases.
     */
    private DataSet getLastAllData(QFilter provincefilter, QFilter officefilter, ArrayList<Long> lastYearAllMonthPeriod) {
        QFilter accountfilter = new QFilter("yrpg_period", "in", lastYearAllMonthPeriod);
        accountfilter.and("billstatus", "=", "C");
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        accountfilter.and("yrpg_sale_team_code.number", "=", "01");
        String accountField = "org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[]{provincefilter, officefilter, accountfilter}, null);
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "yrpg_sale_revenue lastallrevenue", "yrpg_price1*yrpg_qty lastallamount"});
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "yrpg_office_code"}).sum("lastallrevenue").sum("lastallamount").finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_office_code", "lastallrevenue", "lastallamount"});
        return accountDataSet;
    }

    /**
     * Uses the same period filter as query to fill captions, so both must see the filter with
     * yrpg_period set.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        //周期的月份 和 年
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");
        // The first column must be a ReportColumnGroup; its caption becomes year + 年 + period
        // number + the fixed suffix, for example 2 and year Y give Y年2月办事处完成情况.
        ReportColumnGroup reportColumns = (ReportColumnGroup) columns.get(0);
        reportColumns.setCaption(new LocaleString(String.valueOf(periodyear) + "年" + String.valueOf(periodnumber) + "月办事处完成情况"));
        List<AbstractReportColumn> columnList = reportColumns.getChildren();
        // Only direct children of that group are checked. A child whose caption equals one of the
        // two placeholders has * replaced by the period number and must itself be a
        // ReportColumnGroup, or the cast fails.
        for (int i = 0; i < columnList.size(); i++) {
            AbstractReportColumn reportColumn = columnList.get(i);
            reportColumn.getCaption();
            if (new LocaleString("*月纯销/万").equals(reportColumn.getCaption())) {
                ReportColumnGroup group = (ReportColumnGroup) reportColumn;
                group.setCaption(new LocaleString(String.valueOf(periodnumber) + "月纯销/万"));
            }
            if (new LocaleString("1-*月累计纯销/万").equals(reportColumn.getCaption())) {
                ReportColumnGroup group = (ReportColumnGroup) reportColumn;
                group.setCaption(new LocaleString("1-" + String.valueOf(periodnumber) + "月累计纯销/万"));
            }

        }
        // The captions are changed in place before the list goes to the superclass.
        return super.getColumns(columns);
    }
}
