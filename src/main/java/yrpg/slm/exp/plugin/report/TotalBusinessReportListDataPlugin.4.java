package yrpg.slm.exp.plugin.report;
import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Report data plugin that builds, per sale team code and org, this-period and prior-year invoice
 * totals plus project (LX) totals, each as a full join keyed on both columns.
 */
public class TotalBusinessReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    private final String algoKey = this.getClass().getName();
    /**
     * Year inserted into the date cutoffs as "<lastYear>-12-26"; nothing in this method assigns
     * it, so it must be set before getCommercialInvoicing runs or the cutoffs become "0-12-26".
     */
    private int lastYear = 0;

    //  查询出商业发票
    private DataSet getCommercialInvoicing(ArrayList saleteamlist,long periodid,DynamicObject lastYearPeriodByDate,ArrayList<Long> lastAllMonthPeriod,ArrayList<Long> lastYearAllMonthPeriod) {
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        invoiceFilter.and("yrpg_period", "=", periodid);
        invoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        invoiceFilter.and("billstatus","=","C");

        // Amounts are divided by 10000, so a revenue of 250000 is reported as 25. Returns and
        // exchanges are split by whether the accounting date falls before or on/after the 12-26
        // cutoff of lastYear. CV orders count only when yrpg_rep_invoicebillno is the string '0'.
        String invoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end salerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thisreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thisexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end thisreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        // Each query is grouped by team code and org right after loading, so every joined side has
        // at most one row per key pair.
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField, new QFilter[]{invoiceFilter}, null);
        invoiceDataSet = invoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("salerevenueamount").sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").finish();

        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lastinvoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastinvoiceFilter.and("billstatus","=","C");

        // Prior-year figures use a cutoff one year earlier; with lastYear 2023 the comparison date
        // is "2022-12-26".
        int lastLastYear=lastYear-1;
        String lastinvoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end lastsalerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thislastreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thislastexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end thislastreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField, new QFilter[]{lastinvoiceFilter}, null);
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastsalerevenueamount").sum("thislastreturnexchangeamount").sum("thislastexchangeamount").sum("thislastreturnamount").finish();

        // A full join keeps teams that have data in only one year. The right side's keys are
        // renamed borg and saleteam so the next select can fill a null key from the other side.
        invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","yrpg_sale_team_code","org"},new String[] {"lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Growth percent is (this - last) / last * 100, forced to 0 when last is 0. Example: 120
        // against 100 gives 20. A key present only this year has a null last amount rather than 0,
        // so the result follows the engine's null arithmetic.
        invoiceDataSet = invoiceDataSet.select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","case when lastsalerevenueamount=0 then 0 else (salerevenueamount-lastsalerevenueamount)/lastsalerevenueamount*100 end commersynaddamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"});

        // This filter uses the whole lastAllMonthPeriod list, while the first query used a single
        // period; the cutoff year stays lastYear, as in the current-period query.
        QFilter lastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lastmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lastmonthinvoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastmonthinvoiceFilter.and("billstatus","=","C");
        String lastmonthinvoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end lastmonthsalerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastmonthreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastmonthexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end lastmonthreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthinvoiceField, new QFilter[]{lastmonthinvoiceFilter}, null);
        lastmonthinvoiceDataSet = lastmonthinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastmonthsalerevenueamount").sum("lastmonthreturnexchangeamount").sum("lastmonthexchangeamount").sum("lastmonthreturnamount").finish();

        // This is the prior-year counterpart of the month-list query, so its date cutoffs use
        // lastLastYear.
        QFilter lastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lastmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lastmonthyearinvoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastmonthyearinvoiceFilter.and("billstatus","=","C");
        String lastmonthyearinvoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end lastmonthyearsalerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastlastreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastlastexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end lastlastreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthyearinvoiceField, new QFilter[]{lastmonthyearinvoiceFilter}, null);
        lastmonthyearinvoiceDataSet = lastmonthyearinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastmonthyearsalerevenueamount").sum("lastlastreturnexchangeamount").sum("lastlastexchangeamount").sum("lastlastreturnamount").finish();

        // Same full join and key coalescing as above, so keys found only in the prior-year month
        // list survive.
        lastmonthinvoiceDataSet = lastmonthinvoiceDataSet.fullJoin(lastmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","yrpg_sale_team_code","org"},new String[] {"lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lastmonthinvoiceDataSet = lastmonthinvoiceDataSet.select(new String[] {"lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"});

        // The columns are split across the two sides of the join. The current and prior-year
        // single-period figures come from the left. The month-list figures, including the lastlast
        // returns, come from the right.
        invoiceDataSet = invoiceDataSet.fullJoin(lastmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","yrpg_sale_team_code","org"},
                new String[] {"lastmonthsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Cumulative total = period amount + month-list amount, e.g. 30 + 70 = 100. The cumulative
        // growth uses the same zero guard: 100 against a prior 80 gives 25. The sums assume
        // neither side is null, which a full join does not guarantee.
        invoiceDataSet = invoiceDataSet.select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount",
                "salerevenueamount+lastmonthsalerevenueamount addupammount","lastsalerevenueamount+lastmonthyearsalerevenueamount lastyearaddupamount","case when lastsalerevenueamount+lastmonthyearsalerevenueamount=0 then 0 else (salerevenueamount+lastmonthsalerevenueamount-(lastsalerevenueamount+lastmonthyearsalerevenueamount))/(lastsalerevenueamount+lastmonthyearsalerevenueamount)*100 end  lastcommersynaddamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});



        //查询出立项数据，先把立项数据join出来
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Project rows use only bill type yrpg_exp_accountbill_LX and take yrpg_sale_revenue/10000
        // with no order-type split.
        lxinvoiceFilter.and("yrpg_period", "=", periodid);
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");//立项
        lxinvoiceFilter.and("billstatus","=","C");

        String lxinvoiceField ="yrpg_sale_revenue/10000 salerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("salerevenueamount").finish();
        //查出上年立项数据
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");//立项
        lxlastinvoiceFilter.and("billstatus","=","C");

        String lxlastinvoiceField ="yrpg_sale_revenue/10000 lastsalerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter}, null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("lastsalerevenueamount").finish();

        // The join and coalescing pattern is the same as for invoices, so LX keys found in only
        // one year are kept.
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","yrpg_sale_team_code","org"},new String[] {"lastsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // The growth column here is named commersynaddamount, like the invoice column; it is
        // renamed with the lx prefix before the final join so the names do not clash.
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] {"salerevenueamount","lastsalerevenueamount","case when lastsalerevenueamount=0 then 0 else (salerevenueamount-lastsalerevenueamount)/lastsalerevenueamount*100 end commersynaddamount","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        //查询立项数据上月
        QFilter lxlastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxlastmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxlastmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");//立项
        lxlastmonthinvoiceFilter.and("billstatus","=","C");

        String lxlastmonthinvoiceField ="yrpg_sale_revenue/10000 lastmonthsalerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastmonthinvoiceField, new QFilter[]{lxlastmonthinvoiceFilter}, null);
        lxlastmonthinvoiceDataSet = lxlastmonthinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("lastmonthsalerevenueamount").finish();

        //查找出立项去年当月数据
        QFilter lxlastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxlastmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxlastmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        lxlastmonthyearinvoiceFilter.and("billstatus","=","C");

        String lxlastmonthyearinvoiceField ="yrpg_sale_revenue/10000 lastmonthyearsalerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastmonthyearinvoiceField, new QFilter[]{lxlastmonthyearinvoiceFilter}, null);
        lxlastmonthyearinvoiceDataSet = lxlastmonthyearinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("lastmonthyearsalerevenueamount").finish();

        //上月数据和去年同期数据汇总
        lxlastmonthinvoiceDataSet = lxlastmonthinvoiceDataSet.fullJoin(lxlastmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"lastmonthsalerevenueamount","yrpg_sale_team_code","org"},
                new String[] {"lastmonthyearsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // The keys are coalesced again before this set becomes the right side of the next full
        // join.
        lxlastmonthinvoiceDataSet = lxlastmonthinvoiceDataSet.select(new String[] {"lastmonthsalerevenueamount","lastmonthyearsalerevenueamount","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        //立项当月、去年数据与立项月数据汇总
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","lastsalerevenueamount","commersynaddamount","yrpg_sale_team_code","org"},
                new String[] {"lastmonthsalerevenueamount","lastmonthyearsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // All LX columns get the lx prefix, so after the join with the invoice set every non-key
        // column name is unique.
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] {"salerevenueamount lxsalerevenueamount","lastsalerevenueamount lxlastsalerevenueamount","commersynaddamount lxcommersynaddamount","lastmonthsalerevenueamount lxlastmonthsalerevenueamount","lastmonthyearsalerevenueamount lxlastmonthyearsalerevenueamount",
                "salerevenueamount+lastmonthsalerevenueamount lxaddupammount","lastsalerevenueamount+lastmonthyearsalerevenueamount lxlastyearaddupamount",
                "case when lastsalerevenueamount+lastmonthyearsalerevenueamount=0 then 0 else (salerevenueamount+lastmonthsalerevenueamount-(lastsalerevenueamount+lastmonthyearsalerevenueamount))/(lastsalerevenueamount+lastmonthyearsalerevenueamount)*100 end lxlastcommersynaddamount","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        //汇总立项和商业发票数据
        invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount",
                " addupammount","lastyearaddupamount","lastcommersynaddamount","yrpg_sale_team_code","org"}, new String[] {"lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // This is the final shape: invoice columns, then lx columns, then the coalesced team code
        // and org. Keys that appear only in the LX data have nulls in every invoice column, and
        // the reverse holds too.
        invoiceDataSet = invoiceDataSet.select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount",
                " addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        // The DataSet is lazy and its queries run when the caller reads it, so lastYear must not
        // change between building and reading it.
        return invoiceDataSet;
    }

}
