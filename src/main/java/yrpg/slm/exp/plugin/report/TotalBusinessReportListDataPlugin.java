package yrpg.slm.exp.plugin.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * Report data plugin that builds one DataSet of per-org, per-sales-team figures plus several
 * subtotal and grand-total rows, all unioned and ordered by number.
 */
public class TotalBusinessReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Every queryDataSet call in this class passes this key, so all queries are tagged with the
     * class name.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Set on each query call to the selected period's year minus one. The 12-26 cutoff dates
     * inside the invoice SQL are built from it, so it must be assigned before those strings are
     * built.
     */
    private int lastYear = 0;
    /**
     * Pattern "yyyy-MM-dd HH:mm:ss". SimpleDateFormat keeps mutable state, so one instance shared
     * across threads is not thread-safe.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Order matters. The current-period invoice set is full-joined with last year's same period,
     * then the earlier months of this year, then the same earlier months of last year, then sales
     * revenue, commercial invoicing, targets and price adjustments. Only after that is it
     * left-joined onto the org list and rolled up into the subtotal rows.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam,Object o) throws Throwable{
        //获取过滤参数
        FilterInfo filter = reportQueryParam.getFilter();
        // 从过滤参数获取销售团队参数
        DynamicObjectCollection saleteaminfos = filter.getDynamicObjectCollection("yrpg_sales_team");
        // The sales-team filter is read as a collection and is assumed to be non-null. An empty
        // selection gives an empty id list, so every "in" filter below matches no rows.
        Iterator<DynamicObject> saleteamset = saleteaminfos.iterator();

        ArrayList<Long> saleteamlist = new ArrayList<>();
        // 循环取值
        while (saleteamset.hasNext()) {
            DynamicObject next = saleteamset.next();
            // Only the primary key is collected. Later filters compare it against
            // yrpg_sale_team_code, yrpg_sale_team_code.id or yrpg_view_salesteam.id, so the list
            // holds team ids, not team numbers.
            Long saleteamid = next.getLong("id");
            saleteamlist.add(saleteamid);
        }

        // The period filter is required. A null period would throw on the next line.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        // Example: periodyear 2024 gives lastYear 2023, so the SQL cutoff becomes '2023-12-26'.
        // Amounts on or after that date count as this-year adjustments, and earlier ones count as
        // prior-year amounts.
        lastYear = period.getInt("periodyear")-1;
        Long periodid = period.getLong("id");
        period.getDate("begindate");

        //通过当前期间，获取去年同期
        long periodtypeid= period.getLong("periodtype.id");
        // Same period number one year back, in the same period type. Its id is used later for the
        // last-year invoice filter, so a null result would throw there.
        DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(period.getInt("periodnumber"), period.getInt("periodyear"), null, periodtypeid);

        //获取上个月的期间
        DynamicObject lastmonthPeriod=CommonUtils.getPreviousPeriod(periodid);
        //获取对应的日期范围期间集合
        ArrayList<Long> lastAllMonthPeriod = CommonUtils.getLastAllMonthPeriod(periodid);
        lastmonthPeriod.getDate("begindate");
        //通过上个月，获取去年同期
        CommonUtils.getLastYearPeriodByDate(lastmonthPeriod.getInt("periodnumber"), lastmonthPeriod.getInt("periodyear"), null, periodtypeid);
        //获取去年同期对应的日期范围期间集合
        ArrayList<Long> lastYearAllMonthPeriod = CommonUtils.getLastYearAllMonthPeriod(periodid);

        //当前期间
        BigDecimal periodmonth=BigDecimal.valueOf(period.getInt("periodnumber"));

        /**
         * 查询部门集合
         */
        QFilter f =null;

        ArrayList<Object> orgnumber = new ArrayList<>();
        orgnumber.add("Org-00029");
        // One row per org and team to display, limited to the selected viewing teams. This is the
        // left side of the final left join, so orgs with no data still appear, with null amounts.
        DataSet orgDataSet=
                QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_minsumgruop,yrpg_maxsumgruop,yrpg_number,yrpg_col_salesteam.number as yrpg_sales_team,yrpg_view_salesteam.number yrpg_viewsalesteam,yrpg_branchorg,yrpg_branchname,yrpg_org,name", new QFilter[]{new QFilter("yrpg_view_salesteam.id","in",saleteamlist)}, null);
        // Ordering here does not carry through the later joins. The final result is re-sorted by
        // number at the end.
        orgDataSet=orgDataSet.orderBy(new String[]{"yrpg_number"});
        // yrpg_branchorg is renamed to id, and that column is the org key matched against the
        // invoice side's yrpg_org in the final left join.
        orgDataSet = orgDataSet.select(new String[]{"yrpg_minsumgruop","yrpg_maxsumgruop","yrpg_number number","yrpg_sales_team","yrpg_viewsalesteam","yrpg_branchorg id","yrpg_branchname","yrpg_org","name yrpg_orgname"});

        /**
         * 查询当期的发票
         */
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Only the selected period itself. Earlier months of the year are queried separately
        // below.
        invoiceFilter.and("yrpg_period","=",periodid);
        invoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        // Only bills in status C are counted. The same filter is applied to every source queried
        // here.
        invoiceFilter.and("billstatus","=","C");
        // Amounts are divided by 10000 so every figure is in units of ten thousand. SO and YB
        // orders go into the positive gross column and every other order type goes into the
        // negative column. Example: an amount of 250000 on an SO order becomes 25 in
        // posgrossamount and 0 in neggrossamount.
        String invoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount," +
                "yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org,case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as redadjustment,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as returnadjustment,case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_amount1/10000 else 0 end exchangeadjustment,case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date < '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as previousredadjustment,"+
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26') or (yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno = '0' and yrpg_oraccount_date < '"+lastYear+"-12-26') then yrpg_amount1/10000 else 0 end as previousreturnexchange";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);
        // nowmonthamount is the sum of the positive and negative parts, so it is the net for the
        // period before any price-adjustment amounts are added.
        invoiceDataSet =invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount nowmonthamount","yrpg_sales_team","yrpg_org","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange"});
        // Grouping is by team number and org. Every later join is keyed on this same pair.
        invoiceDataSet = invoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").sum("redadjustment").sum("returnadjustment").sum("exchangeadjustment").sum("previousredadjustment").sum("previousreturnexchange").finish();
        /**
         * 查询考核经销商数
         */
        int year = period.getInt("periodyear");
        // Three target sets are built from yrpg_totalsale. Each row is tagged with a literal team
        // number ('01' for hosindex, '03' for baseindex, '02' for monindex), so that it joins to
        // the matching viewing team by team number and org code.
        QFilter totalsaleFilter = new QFilter("entryentity.yrpg_hosindex",">",0);
        totalsaleFilter.and("billstatus","=","C");
        String totalsaleField="'01' saleteamnumber,entryentity.yrpg_hosindex hosindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", totalsaleField,
                new QFilter[] { totalsaleFilter }, null);
        // Keeps only targets whose yrpg_year falls in the selected period's year. The comparison
        // is made on the formatted yyyy string.
        totalsaleDataSet =totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'" );
        totalsaleDataSet = totalsaleDataSet
                .groupBy(new String[] { "yrpg_hoscode","saleteamnumber" }).sum("hosindex").finish();
        // The result of this select is discarded. The renaming into hosindex that actually takes
        // effect is done after the union, below.
        totalsaleDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","hosindex"});

        QFilter basesaleFilter = new QFilter("entryentity.yrpg_baseindex",">",0);
        basesaleFilter.and("billstatus","=","C");
        String basesaleField="'03' as saleteamnumber,entryentity.yrpg_baseindex basepublicindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        DataSet basesaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", basesaleField,
                new QFilter[] { basesaleFilter }, null);
        basesaleDataSet =basesaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'" );
        basesaleDataSet = basesaleDataSet
                .groupBy(new String[] { "yrpg_hoscode","saleteamnumber" }).sum("basepublicindex").finish();
        // The result of this select is discarded, so basepublicindex keeps its name up to the
        // union.
        basesaleDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","basepublicindex hosindex"});

        QFilter monFilter = new QFilter("entryentity.yrpg_monindex",">",0);
        monFilter.and("billstatus","=","C");
        String monField="'02' saleteamnumber,entryentity.yrpg_monindex monindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        DataSet bmonDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", monField,
                new QFilter[] { monFilter }, null);
        bmonDataSet =bmonDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'" );
        bmonDataSet = bmonDataSet
                .groupBy(new String[] { "yrpg_hoscode","saleteamnumber" }).sum("monindex").finish();
        // The result of this select is discarded, so monindex keeps its name up to the union.
        bmonDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","monindex hosindex"});

        // The union is positional. Each set has the columns hoscode, team number and summed index
        // in the same order, so the later select can refer to the third column as hosindex.
        totalsaleDataSet =totalsaleDataSet.union(basesaleDataSet).union(bmonDataSet);

        totalsaleDataSet=totalsaleDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","hosindex"});


        /**
         * 查询去年同期发票
         */
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // This fails with a null pointer if no same period exists for last year.
        lastinvoiceFilter.and("yrpg_period","=",lastYearPeriodByDate.getLong("id"));
        lastinvoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastinvoiceFilter.and("billstatus","=","C");
        // Same sign split and scaling by 10000 as the current invoices. No adjustment columns are
        // taken for last year.
        String lastinvoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as lastposgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as lastneggrossamount," +
                "yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField,
                new QFilter[] { lastinvoiceFilter }, null);
        lastinvoiceDataSet=lastinvoiceDataSet.select(new String[]{"lastposgrossamount","lastneggrossamount","lastposgrossamount+lastneggrossamount as lastyearamount","yrpg_sales_team","yrpg_org"});


        lastinvoiceDataSet =lastinvoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("lastposgrossamount").sum("lastneggrossamount").sum("lastyearamount").finish();


        // Full join, so a team/org pair present in only one year still produces a row. The key
        // columns from the right side are renamed to saleteam and org so the following select can
        // fill in missing keys from them.
        invoiceDataSet=invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","yrpg_sales_team","yrpg_org","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange"}, new String[]{"lastyearamount","yrpg_sales_team saleteam","yrpg_org org"}).finish();
        /**
         * 替换值
         */
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","case when lastyearamount=0 then 0 else (nowmonthamount-lastyearamount)/lastyearamount*100 end synaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team"});

        /**
         * 查询上个期间的发票
         */
        QFilter lastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
        lastmonthinvoiceFilter.and("billstatus","=","C");
        lastmonthinvoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        // Filters on yrpg_period.id against the list of earlier periods, so it can match many
        // periods, unlike the single-period filter used for the current month.
        lastmonthinvoiceFilter.and("yrpg_period.id","in",lastAllMonthPeriod);
        String lastmonthinvoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as lastmonthposgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as lastmonthneggrossamount," +
                "yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org," +
                "case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as lastmonthredadjustment,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as lastmonthreturnadjustment,"+
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' )"+
                " or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0') "+
                " then yrpg_amount1/10000 else 0 end lastmonthexchangeadjustment,"+
                "case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date < '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as lastmonthpreviousredadjustment," +
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26')"+
                " or (yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno = '0' and yrpg_oraccount_date < '"+lastYear+"-12-26') then yrpg_amount1/10000 else 0 end as lastmonthpreviousreturnexchange";
        DataSet lastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthinvoiceField,
                new QFilter[] { lastmonthinvoiceFilter }, null);
        // The two select aliases reuse the source names with new meanings. The new
        // lastmonthpreviousredadjustment holds the sum of the prior-year red and return/exchange
        // parts. The new lastmonthpreviousreturnexchange holds the positive gross plus the
        // current-year adjustment parts.
        lastmonthinvoiceDataSet=lastmonthinvoiceDataSet.select(new String[]{"lastmonthposgrossamount","lastmonthneggrossamount","lastmonthposgrossamount+lastmonthneggrossamount as lastmonthamount","yrpg_sales_team","yrpg_org","lastmonthpreviousredadjustment+lastmonthpreviousreturnexchange  lastmonthpreviousredadjustment","lastmonthposgrossamount+lastmonthredadjustment+lastmonthreturnadjustment+lastmonthexchangeadjustment  lastmonthpreviousreturnexchange"});

        lastmonthinvoiceDataSet =lastmonthinvoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("lastmonthposgrossamount").sum("lastmonthneggrossamount").sum("lastmonthamount").sum("lastmonthpreviousredadjustment").sum("lastmonthpreviousreturnexchange").finish();


        /**
         * 查询去年上个期间的发票
         */
        QFilter lastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
        lastmonthyearinvoiceFilter.and("yrpg_period.id","in",lastYearAllMonthPeriod);
        lastmonthyearinvoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastmonthyearinvoiceFilter.and("billstatus","=","C");
        String lastmonthyearinvoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as lastmonthyearposgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as lastmonthyearneggrossamount," +
                " yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org";
        DataSet lastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthyearinvoiceField,
                new QFilter[] { lastmonthyearinvoiceFilter }, null);
        lastmonthyearinvoiceDataSet=lastmonthyearinvoiceDataSet.select(new String[]{"lastmonthyearposgrossamount","lastmonthyearneggrossamount","lastmonthyearposgrossamount+lastmonthyearneggrossamount as lastmonthyearamount","yrpg_sales_team","yrpg_org"});

        lastmonthyearinvoiceDataSet =lastmonthyearinvoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("lastmonthyearposgrossamount").sum("lastmonthyearneggrossamount").sum("lastmonthyearamount").finish();


        // Same full-join and key backfill pattern as above, this time adding the earlier-month
        // totals of the current year.
        invoiceDataSet=invoiceDataSet.fullJoin(lastmonthinvoiceDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","yrpg_sales_team","yrpg_org"}, new String[]{"lastmonthamount","yrpg_org org","yrpg_sales_team saleteam","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange"}).finish();
        /**
         * 替换值
         */
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","nowmonthamount+lastmonthamount actualamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team"});

        invoiceDataSet=invoiceDataSet.fullJoin(lastmonthyearinvoiceDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","yrpg_sales_team","yrpg_org"}, new String[]{"lastmonthyearamount","yrpg_org org","yrpg_sales_team saleteam"}).finish();
        /**
         * 替换值
         */
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastyearamount+lastmonthyearamount lastactualamount","case when lastyearamount+lastmonthyearamount=0 then 0 else (actualamount-(lastyearamount+lastmonthyearamount))/(lastyearamount+lastmonthyearamount)*100 end lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team"});



        /**
         * 查询销售收入部分
         */
        DataSet salesRevenueDataSet=getSalesRevenue(saleteamlist,periodid,lastYearPeriodByDate,lastAllMonthPeriod,lastYearAllMonthPeriod);

        // The revenue set exposes its org as yrpg_provincial_company, so that column is joined
        // against yrpg_org here.
        invoiceDataSet=invoiceDataSet.fullJoin(salesRevenueDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_provincial_company").select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org"}, new String[]{"revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

        //替换
         String[] invoice =new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount"};
        // Select runs right after the join so the keys are coalesced before the next full join
        // uses them. Without it, right-only rows would have null keys and would fail to match.
        invoiceDataSet = invoiceDataSet.select(invoice);

        /**
         * 查询商业开票部分
         */
        DataSet commercialDataSet=getCommercialInvoicing(saleteamlist,periodid,lastYearPeriodByDate,lastAllMonthPeriod,lastYearAllMonthPeriod);

        // The commercial set uses yrpg_sale_team_code and org as its keys. Two of the selected
        // names start with a space, as in " addupammount". The same spelling must be used in the
        // select that follows.
        invoiceDataSet=invoiceDataSet.fullJoin(commercialDataSet).on("yrpg_sales_team","yrpg_sale_team_code").on("yrpg_org","org").select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount"}, new String[]{"org","yrpg_sale_team_code saleteam","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount"," addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount"}).finish();
         String[] endinvoice =new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount"," addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount"};
        invoiceDataSet = invoiceDataSet.select(endinvoice);



        // Targets join on the team number and the org code. The target set only carries team
        // numbers 01, 02 and 03, so other teams get a null hosindex.
        invoiceDataSet=invoiceDataSet.fullJoin(totalsaleDataSet).on("yrpg_sales_team","saleteamnumber").on("yrpg_org","yrpg_hoscode").select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount"," addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount"},
                new String[]{"saleteamnumber","hosindex","yrpg_hoscode org","saleteamnumber saleteam"}).finish();

        //换值
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount"," addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","hosindex"});

        /**
         * 查询价差部分
         */
        DataSet ajustDataSet=getAjustInvoicing(saleteamlist,periodid,lastYearPeriodByDate,lastAllMonthPeriod,lastYearAllMonthPeriod);

        // Price-adjustment amounts. The act* columns are added to the invoice figures, and the lx*
        // columns to the revenue figures in the final select.
        invoiceDataSet=invoiceDataSet.fullJoin(ajustDataSet).on("yrpg_sales_team","yrpg_sale_team_code").on("yrpg_org","org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","hosindex"}, new String[]{"org","yrpg_sale_team_code saleteam","adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount","monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount","lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount","actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount","actmonthadjustamount","actmonthlastadjustamount","actmonthyearadjustamount","actmonthyearlastadjustamount","lxactadjustamount","lxactlastadjustamount","lxactyearadjustamount","lxactyearlastadjustamount","lxactmonthadjustamount","lxactmonthlastadjustamount","lxactmonthyearadjustamount","lxactmonthyearlastadjustamount"}).finish();

        //换值
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","hosindex",
                "adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "actadjustamount",
                "actlastadjustamount",
                "actyearadjustamount",
                "actyearlastadjustamount",
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount"});


        /**
         *
         * 合并到主表
         */
        orgDataSet=orgDataSet.leftJoin(invoiceDataSet).on("yrpg_sales_team","yrpg_sales_team").on("id","yrpg_org").select(new String[]{"yrpg_minsumgruop","yrpg_maxsumgruop","number","yrpg_sales_team","yrpg_viewsalesteam","id","yrpg_branchname","yrpg_org","yrpg_orgname"},new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","hosindex","adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "actadjustamount",
                "actlastadjustamount",
                "actyearadjustamount",
                "actyearlastadjustamount",
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount"
        }).finish();



        // Builds the display columns. The order column ranks detail rows by viewing team (01→2,
        // 03→4, 04→6, 02→9). The subtotal rows use the odd slots between them (3, 5, 7, 10), so
        // each team total sorts right after its team's rows when order is used. Each *1 column is
        // a text version of its rate, rounded to 2 places with '%' appended. It is null where the
        // base is zero.
        orgDataSet=orgDataSet.select(new String[]{"yrpg_minsumgruop","yrpg_maxsumgruop","number","1 gruop" , " CASE\n" +
                "        WHEN yrpg_viewsalesteam = '01' THEN 2\n" +
                "        WHEN yrpg_viewsalesteam = '03' THEN 4\n" +
                "        WHEN yrpg_viewsalesteam = '04' THEN 6\n" +
                "        WHEN yrpg_viewsalesteam = '02' THEN 9\n" +
                "        ELSE 0\n" +
                "    END AS order","null yrpg_sumname","posgrossamount+actadjustamount yrpg_sykpbysj",
                "neggrossamount+actlastadjustamount yrpg_sykptgtz",
                "redadjustment yrpg_sykphctz",
                "returnadjustment yrpg_sykpthtz",
                "exchangeadjustment yrpg_sykphptz",
                "previousredadjustment yrpg_sykpwnhctz",
                "previousreturnexchange yrpg_sykpwnth",
                "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                "lastmonthpreviousredadjustment yrpg_sykpsyljwnth",
                "lastmonthpreviousreturnexchange  yrpg_sykpsyljwnthcw",
                "previousredadjustment+previousreturnexchange+lastmonthpreviousredadjustment yrpg_sykpljwn",
                "posgrossamount+actadjustamount+redadjustment+returnadjustment+exchangeadjustment+lastmonthpreviousreturnexchange yrpg_sykpljsjwnhpcw",
                "lastyearamount+actyearadjustamount+actyearlastadjustamount yrpg_sykpqntq",
                "case when lastyearamount+actyearadjustamount+actyearlastadjustamount=0 then 0 else (nowmonthamount+actadjustamount+actlastadjustamount-(lastyearamount+actyearadjustamount+actyearlastadjustamount))/(lastyearamount+actyearadjustamount+actyearlastadjustamount)*100 end yrpg_sykptbzz",
                "case when lastyearamount+actyearadjustamount+actyearlastadjustamount=0 then null when nowmonthamount+actadjustamount+actlastadjustamount-(lastyearamount+actyearadjustamount+actyearlastadjustamount)=null then null else round((nowmonthamount+actadjustamount+actlastadjustamount-(lastyearamount+actyearadjustamount+actyearlastadjustamount))/(lastyearamount+actyearadjustamount+actyearlastadjustamount)*100,2)+'%' end yrpg_sykptbzz1",
                "lastmonthamount+actmonthadjustamount+actmonthlastadjustamount yrpg_sykpsylj",
                "nowmonthamount+actadjustamount+actlastadjustamount+lastmonthamount+actmonthadjustamount+actmonthlastadjustamount yrpg_sykpljsj",
                "actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount yrpg_sykpqnljsj",
                "case when actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount=0 then 0 else (nowmonthamount+actadjustamount+actlastadjustamount+lastmonthamount+actmonthadjustamount+actmonthlastadjustamount-(actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount))/(actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount)*100 end yrpg_sykpqntbzz",
                "case when actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount=0 then null when nowmonthamount+actadjustamount+actlastadjustamount+lastmonthamount+actmonthadjustamount+actmonthlastadjustamount-(actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount)=0 then null when nowmonthamount+actadjustamount+actlastadjustamount+lastmonthamount+actmonthadjustamount+actmonthlastadjustamount-(actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount)=null then null else round((nowmonthamount+actadjustamount+actlastadjustamount+lastmonthamount+actmonthadjustamount+actmonthlastadjustamount-(actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount))/(actyearadjustamount+actyearlastadjustamount+lastactualamount+actmonthyearadjustamount+actmonthyearlastadjustamount)*100,2)+'%' end yrpg_sykpqntbzz1",
                "yrpg_viewsalesteam",
                "id yrpg_org","yrpg_org yrpg_proorg","yrpg_branchname yrpg_orgname","yrpg_orgname yrpg_proorgname",
                "revposgrossamount+lxactadjustamount yrpg_xsebysj",
                "revneggrossamount+lxactlastadjustamount yrpg_xsethzg",
                "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_xsebyhj",
                "revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount yrpg_sxeqntq",
                "case when revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount=0 then 0 else (revnowmonthamount+lxactadjustamount+lxactlastadjustamount-(revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount))/(revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount)*100 end yrpg_sxetbzz",
                "case when revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount=null then null  when revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount=0 then null when revnowmonthamount+lxactadjustamount+lxactlastadjustamount-(revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount)=0 then null when revnowmonthamount+lxactadjustamount+lxactlastadjustamount-(revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount)=null then null else (round((revnowmonthamount+lxactadjustamount+lxactlastadjustamount-(revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount))/(revlastyearamount+lxactyearadjustamount+lxactyearlastadjustamount)*100,2)+'%') end yrpg_sxetbzz1",
                "revlastmonthamount+lxactmonthadjustamount+lxactmonthlastadjustamount yrpg_sxesylj",
                "revnowmonthamount+lxactadjustamount+lxactlastadjustamount+revlastmonthamount+lxactmonthadjustamount+lxactmonthlastadjustamount yrpg_sxeljsj",
                "lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount yrpg_sxeqnljsj",
                "case when lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount=0 then 0 else (revnowmonthamount+lxactadjustamount+lxactlastadjustamount+revlastmonthamount+lxactmonthadjustamount+lxactmonthlastadjustamount-(lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount))/(lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount)*100 end yrpg_sxeqqntbzz",
                "case when lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount=0 then null when revnowmonthamount+lxactadjustamount+lxactlastadjustamount+revlastmonthamount+lxactmonthadjustamount+lxactmonthlastadjustamount-(lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount)=0 then null when revnowmonthamount+lxactadjustamount+lxactlastadjustamount+revlastmonthamount+lxactmonthadjustamount+lxactmonthlastadjustamount-(lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount)=null then null else round((revnowmonthamount+lxactadjustamount+lxactlastadjustamount+revlastmonthamount+lxactmonthadjustamount+lxactmonthlastadjustamount-(lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount))/(lxactyearadjustamount+lxactyearlastadjustamount+revlastactualamount+lxactmonthyearadjustamount+lxactmonthyearlastadjustamount)*100,2)+'%' end yrpg_sxeqqntbzz1",
                "salerevenueamount yrpg_sykpxssr",
                "thisreturnexchangeamount yrpg_sykpbywnth",
                "thisexchangeamount yrpg_sykpbyhp",
                "thisreturnamount yrpg_sykpbyth",
                "lxsalerevenueamount yrpg_cxxssr",
                "case when hosindex=null then 0 else hosindex end yrpg_monthindex",
                "adjustamount yrpg_sykpxssrtz",
                "lastadjustamount yrpg_sykpchtz",
                "salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount yrpg_bysykpbyhj",
                "case when hosindex=0 then 0 else (salerevenueamount+adjustamount+lastadjustamount)/hosindex*100 end yrpg_sykpwcl",
                "case when hosindex=null then null when hosindex=0 then null when (salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount)=null then null else (round((salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount)/hosindex*100,2)+'%') end yrpg_sykpwcl1",
                "lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount yrpg_bysykpqntq",
                "case when lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount =0 then 0 else ((salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount)-(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount ))/(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount )*100 end yrpg_bysykptbzz",
                "case when lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount =0 then null when (salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount)-(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount )=0 then null when (salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount)-(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount)=null then null  else round(((salerevenueamount+adjustamount+lastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount)-(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount))/(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount )*100,2)+'%' end yrpg_bysykptbzz1",
                "lxadjustamount yrpg_cxxssrtz",
                "lxlastadjustamount yrpg_cxchtz",
                "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxbyhj",
                "case when hosindex=0 then 0 else (lxsalerevenueamount+lxadjustamount+lxlastadjustamount)/hosindex*100 end yrpg_cxwcl",
                "case when hosindex=0 then null when hosindex=null then null when lxsalerevenueamount+lxadjustamount+lxlastadjustamount=0 then null when lxsalerevenueamount+lxadjustamount+lxlastadjustamount=null then null  else round((lxsalerevenueamount+lxadjustamount+lxlastadjustamount)/hosindex*100,2)+'%' end yrpg_cxwcl1",
                "lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount yrpg_cxqntq",
                "case when lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount=0 then 0 else ((lxsalerevenueamount+lxadjustamount+lxlastadjustamount)-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount))/(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount)*100 end yrpg_cxtbzz",
                "case when lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount=0 then null when (lxsalerevenueamount+lxadjustamount+lxlastadjustamount)-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount)=0 then null when (lxsalerevenueamount+lxadjustamount+lxlastadjustamount)-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount)=null then null else round(((lxsalerevenueamount+lxadjustamount+lxlastadjustamount)-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount))/(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount)*100,2)+'%' end yrpg_cxtbzz1",
                "lastmonthsalerevenueamount yrpg_sykpssysj",
                "lastmonthreturnexchangeamount yrpg_sykpsywnth",
                "lastmonthexchangeamount yrpg_sykpsyhp",
                "lastmonthreturnamount yrpg_sykpsyth",
                "monthadjustamount yrpg_sykptz",
                "monthlastadjustamount yrpg_sykpch",
                "lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount yrpg_sykpsysj",
                "salerevenueamount+lastmonthsalerevenueamount yrpg_ljsykpxssr",
                "thisreturnexchangeamount+lastmonthreturnexchangeamount yrpg_sykpljwnth",
                "thisexchangeamount+lastmonthexchangeamount yrpg_sykpljhp",
                "thisreturnamount+ lastmonthreturnamount yrpg_sykpljth",
                "adjustamount+monthadjustamount yrpg_ljsykptz",
                "lastadjustamount+monthlastadjustamount yrpg_ljsykpch",
                "salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount yrpg_ljsykpljsj",
                "case when hosindex=0 then 0 else ((salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount )/(hosindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when hosindex=0 then null when hosindex=null then null when salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount =0 then null when salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount =null then null  else (round(((salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount)/(hosindex*"+periodmonth+"))*100,2))+'%' end yrpg_ljsykpwcl1",
                "lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount yrpg_ljsykpqntq",
                "case when lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount=0 then 0 else ((salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount )-(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount))/(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount)*100 end yrpg_ljsykptbzz",
                "case when lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount=0 then null when salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount -(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount)=0 then null when salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount -(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount)=null then null else round(((salerevenueamount+adjustamount+lastadjustamount+lastmonthsalerevenueamount+monthadjustamount+monthlastadjustamount+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastmonthreturnexchangeamount+lastmonthexchangeamount+lastmonthreturnamount)-(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount))/(lastsalerevenueamount+yearadjustamount+yearlastadjustamount+lastmonthyearsalerevenueamount+monthyearadjustamount+monthyearlastadjustamount+thislastreturnexchangeamount+thislastexchangeamount+thislastreturnamount+lastlastreturnexchangeamount+lastlastexchangeamount+lastlastreturnamount)*100,2)+'%' end yrpg_ljsykptbzz1",
                "lxlastmonthsalerevenueamount yrpg_cxkpxssr",
                "lxmonthadjustamount yrpg_cxkptz",
                "lxmonthlastadjustamount yrpg_cxkpch",
                "lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount yrpg_cxkpsysj",
                "lxsalerevenueamount+lxlastmonthsalerevenueamount yrpg_cxkptxssr",
                "lxadjustamount+lxmonthadjustamount yrpg_cxkptxtz",
                "lxlastadjustamount+lxmonthlastadjustamount yrpg_cxkptch",
                "lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount yrpg_cxkplj",
                "case when hosindex=0 then 0 else (lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount)/(hosindex*"+periodmonth+")*100 end yrpg_cxkpwcl",
                "case when hosindex=0 then null when  hosindex=null then null when (lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount)=0 then null when (lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount)=null then null else round((lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount)/(hosindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1",
                "lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount yrpg_cxkpqntq",
                "case when lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount=0 then 0 else ((lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount)-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount))/(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount)*100 end yrpg_cxkptbzz",
                "case when lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount=0 then null when lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount)=0 then null when lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount)=null then null  else round(((lxsalerevenueamount+lxadjustamount+lxlastadjustamount+lxlastmonthsalerevenueamount+lxmonthadjustamount+lxmonthlastadjustamount)-(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount))/(lxlastsalerevenueamount+lxyearadjustamount+lxyearlastadjustamount+lxlastmonthyearsalerevenueamount+lxmonthyearadjustamount+lxmonthyearlastadjustamount)*100,2)+'%' end yrpg_cxkptbzz1",
        });


        // This copy keeps the unmasked rates and targets. The base totals below are taken from it.
        DataSet mainDateSet=orgDataSet.copy();

        // This is the detail set. Targets and completion rates are kept only for viewing teams 01
        // and 02. Other teams get 0, or null for the text rates, so their targets do not add into
        // the subtotals.
        DataSet indexDateSet=orgDataSet.copy().select(new String[]{"yrpg_minsumgruop","yrpg_maxsumgruop","number","1 gruop" , " CASE\n" +
                "        WHEN yrpg_viewsalesteam = '01' THEN 2\n" +
                "        WHEN yrpg_viewsalesteam = '03' THEN 4\n" +
                "        WHEN yrpg_viewsalesteam = '04' THEN 6\n" +
                "        WHEN yrpg_viewsalesteam = '02' THEN 9\n" +
                "        ELSE 0\n" +
                "    END AS order",
                "yrpg_sumname",
                "yrpg_sykpbysj",
                "yrpg_sykptgtz",
                "yrpg_sykphctz",
                "yrpg_sykpthtz",
                "yrpg_sykphptz",
                "yrpg_sykpwnhctz",
                "yrpg_sykpwnth",
                "yrpg_sykpbyhj",
                "yrpg_sykpsyljwnth",
                "yrpg_sykpsyljwnthcw",
                "yrpg_sykpljwn",
                "yrpg_sykpljsjwnhpcw",
                "yrpg_sykpqntq",
                "yrpg_sykptbzz",
                "yrpg_sykptbzz1",
                "yrpg_sykpsylj",
                "yrpg_sykpljsj",
                "yrpg_sykpqnljsj",
                "yrpg_sykpqntbzz",
                "yrpg_sykpqntbzz1",
                "yrpg_viewsalesteam",
                "yrpg_org",
                "yrpg_proorg",
                "yrpg_orgname",
                "yrpg_proorgname",
                "yrpg_xsebysj",
                "yrpg_xsethzg",
                "yrpg_xsebyhj",
                "yrpg_sxeqntq",
                "yrpg_sxetbzz",
                "yrpg_sxetbzz1",
                "yrpg_sxesylj",
                "yrpg_sxeljsj",
                "yrpg_sxeqnljsj",
                "yrpg_sxeqqntbzz",
                "yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr",
                "yrpg_sykpbywnth",
                "yrpg_sykpbyhp",
                "yrpg_sykpbyth",
                "yrpg_cxxssr",
                "case when yrpg_viewsalesteam in ('01','02') then yrpg_monthindex else 0 end yrpg_monthindex",
                "yrpg_sykpxssrtz",
                "yrpg_sykpchtz",
                "yrpg_bysykpbyhj",
                "case when yrpg_viewsalesteam in ('01','02') then yrpg_sykpwcl else 0 end  yrpg_sykpwcl",
                "case when yrpg_viewsalesteam in ('01','02') then yrpg_sykpwcl1 else null end  yrpg_sykpwcl1",
                "yrpg_bysykpqntq",
                "yrpg_bysykptbzz",
                "yrpg_bysykptbzz1",
                "yrpg_cxxssrtz",
                "yrpg_cxchtz",
                "yrpg_cxbyhj",
                "case when yrpg_viewsalesteam in ('01','02') then  yrpg_cxwcl else 0 end yrpg_cxwcl",
                "case when yrpg_viewsalesteam in ('01','02') then  yrpg_cxwcl1 else null end yrpg_cxwcl1",
                "yrpg_cxqntq",
                "yrpg_cxtbzz",
                "yrpg_cxtbzz1",
                "yrpg_sykpssysj",
                "yrpg_sykpsywnth",
                "yrpg_sykpsyhp",
                "yrpg_sykpsyth",
                "yrpg_sykptz",
                "yrpg_sykpch",
                "yrpg_sykpsysj",
                "yrpg_ljsykpxssr",
                "yrpg_sykpljwnth",
                "yrpg_sykpljhp",
                "yrpg_sykpljth",
                "yrpg_ljsykptz",
                "yrpg_ljsykpch",
                "yrpg_ljsykpljsj",
                "case when yrpg_viewsalesteam in ('01','02') then  yrpg_ljsykpwcl else 0 end yrpg_ljsykpwcl",
                "case when yrpg_viewsalesteam in ('01','02') then  yrpg_ljsykpwcl1 else null end yrpg_ljsykpwcl1",
                "yrpg_ljsykpqntq",
                "yrpg_ljsykptbzz",
                "yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr",
                "yrpg_cxkptz",
                "yrpg_cxkpch",
                "yrpg_cxkpsysj",
                "yrpg_cxkptxssr",
                "yrpg_cxkptxtz",
                "yrpg_cxkptch",
                "yrpg_cxkplj",
                "case when yrpg_viewsalesteam in ('01','02') then  yrpg_cxkpwcl else 0 end  yrpg_cxkpwcl",
                "case when yrpg_viewsalesteam in ('01','02') then  yrpg_cxkpwcl1 else null end  yrpg_cxkpwcl1",
                "yrpg_cxkpqntq",
                "yrpg_cxkptbzz",
                "yrpg_cxkptbzz1"});

        //将汇总统计按照销售团队部分汇总
        DataSet gruopDataSet=indexDateSet.copy().groupBy(new String[]{"yrpg_viewsalesteam"}).sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz")
                .sum("yrpg_sykphptz").sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj").sum("yrpg_sykpljsj")
                .sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj").sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj")
                .sum("yrpg_sxeljsj").sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp").sum("yrpg_sykpbyth")
                .sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz").sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz")
                .sum("yrpg_cxchtz").sum("yrpg_cxbyhj").sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq")
                .sum("yrpg_cxkpsysj").sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr")
                .sum("yrpg_sykpssysj").sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth")
                .sum("yrpg_sykptz").sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp")
                .sum("yrpg_sykpljth").sum("yrpg_ljsykptz").sum("yrpg_ljsykpch").sum("yrpg_cxkpxssr").sum("yrpg_cxkptz")
                .sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch").max("number").finish();

        // The minsumgruop and maxsumgruop columns are set to 0 so these rows cannot be picked up
        // again as group rows. Labels come from the team code, and unknown codes fall to the ELSE
        // label.
        gruopDataSet=gruopDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop","number","1 gruop" , " CASE\n" +
                "        WHEN yrpg_viewsalesteam = '01' THEN 3\n" +
                "        WHEN yrpg_viewsalesteam = '03' THEN 5\n" +
                "        WHEN yrpg_viewsalesteam = '04' THEN 7\n" +
                "        WHEN yrpg_viewsalesteam = '02' THEN 10\n" +
                "        ELSE 0\n" +
                "    END AS order"," CASE\n" +
                "        WHEN yrpg_viewsalesteam = '01' THEN '医院合计'\n" +
                "        WHEN yrpg_viewsalesteam = '02' THEN '零售合计'\n" +
                "        WHEN yrpg_viewsalesteam = '03' THEN '基层公立合计'\n" +
                "        WHEN yrpg_viewsalesteam = '04' THEN '基层民营合计'\n" +
                "        ELSE '添加编码'\n" +
                "    END AS yrpg_sumname",
                "yrpg_sykpbysj","yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz","yrpg_sykpwnth",
                "yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn","yrpg_sykpljsjwnhpcw","yrpg_sykpqntq",
                "case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz",
                "case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1",
                "yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj",
                "case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz",
                "case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1",
                "yrpg_viewsalesteam",
                "null yrpg_org",
                "null yrpg_proorg",
                "null yrpg_orgname"," CASE\n" +
                "        WHEN yrpg_viewsalesteam = '01' THEN '医院合计'\n" +
                "        WHEN yrpg_viewsalesteam = '02' THEN '零售合计'\n" +
                "        WHEN yrpg_viewsalesteam = '03' THEN '基层公立合计'\n" +
                "        WHEN yrpg_viewsalesteam = '04' THEN '基层民营合计'\n" +
                "        ELSE '添加编码'\n" +
                "    END AS yrpg_proorgname",
                "yrpg_xsebysj","yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq",
                "case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz",
                "case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1",
                "yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj",
                "case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz",
                "case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex","yrpg_sykpxssrtz","yrpg_sykpchtz",
                "yrpg_bysykpbyhj","case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"," yrpg_bysykpqntq",
                "case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz",
                "case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1",
                "yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end  yrpg_cxwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1",
                "yrpg_cxqntq",
                "case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz",
                "case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1",
                "yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj",
                "yrpg_ljsykpxssr","yrpg_sykpljwnth",
                "yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch","yrpg_ljsykpljsj",
                "case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1","yrpg_ljsykpqntq",
                "case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch","yrpg_cxkplj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1","yrpg_cxkpqntq",
                "case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz",
                "case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1",
        });


        //将汇总统计按照最小集团部分汇总
        DataSet minDataSet=indexDateSet.copy().filter("yrpg_minsumgruop!=0");

        // The grouping key includes the province name and the viewing team, so a group that spans
        // several teams yields one total row per team.
        minDataSet =minDataSet.groupBy(new String[]{"yrpg_minsumgruop","yrpg_proorgname","yrpg_viewsalesteam"}).sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz")
                .sum("yrpg_sykphptz").sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj").sum("yrpg_sykpljsj")
                .sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj").sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj")
                .sum("yrpg_sxeljsj").sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp").sum("yrpg_sykpbyth")
                .sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz").sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz")
                .sum("yrpg_cxchtz").sum("yrpg_cxbyhj").sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq")
                .sum("yrpg_cxkpsysj").sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr")
                .sum("yrpg_sykpssysj").sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth")
                .sum("yrpg_sykptz").sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp")
                .sum("yrpg_sykpljth").sum("yrpg_ljsykptz").sum("yrpg_ljsykpch").sum("yrpg_cxkpxssr").sum("yrpg_cxkptz")
                .sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch").max("number").finish();

        // Completion rate example: bysykpbyhj 50 against a monthindex of 200 gives 25. A zero
        // index gives 0, or null for the text column.
        minDataSet=minDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop","number","1 gruop" , "8 order","null yrpg_sumname","yrpg_sykpbysj","yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz",
                "yrpg_sykphptz","yrpg_sykpwnhctz","yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn","yrpg_sykpljsjwnhpcw","yrpg_sykpqntq",
                "case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz",
                "case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1",
                "yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj",
                "case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz",
                "case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1",
                "yrpg_viewsalesteam","null yrpg_org","null yrpg_proorg","'合计' yrpg_orgname","yrpg_proorgname","yrpg_xsebysj","yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq",
                "case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz",
                "case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1",
                "yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj",
                "case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz",
                "case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex","yrpg_sykpxssrtz","yrpg_sykpchtz",
                "yrpg_bysykpbyhj","case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when  yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"," yrpg_bysykpqntq",
                "case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz",
                "case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1",
                "yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1",
                "yrpg_cxqntq",
                "case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz",
                "case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1",
                "yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj",
                "yrpg_ljsykpxssr","yrpg_sykpljwnth",
                "yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch","yrpg_ljsykpljsj",
                "case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1","yrpg_ljsykpqntq",
                "case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch","yrpg_cxkplj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end  yrpg_cxkpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1","yrpg_cxkpqntq",
                "case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz",
                "case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1",
        });

        //将汇总统计按照最大集团部分汇总
        DataSet maxDataSet=indexDateSet.copy().filter("yrpg_maxsumgruop!=0");

         maxDataSet =maxDataSet.groupBy(new String[]{"yrpg_maxsumgruop","yrpg_proorgname","yrpg_viewsalesteam"}).sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz")
                .sum("yrpg_sykphptz").sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj").sum("yrpg_sykpljsj")
                .sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj").sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj")
                .sum("yrpg_sxeljsj").sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp").sum("yrpg_sykpbyth")
                .sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz").sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz")
                .sum("yrpg_cxchtz").sum("yrpg_cxbyhj").sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq")
                .sum("yrpg_cxkpsysj").sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr")
                .sum("yrpg_sykpssysj").sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth")
                .sum("yrpg_sykptz").sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp")
                .sum("yrpg_sykpljth").sum("yrpg_ljsykptz").sum("yrpg_ljsykpch").sum("yrpg_cxkpxssr").sum("yrpg_cxkptz")
                .sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch").max("number").finish();

        // The org name is the province name with '合计' appended, which keeps these rows apart from
        // the minimum-group totals labelled plain '合计'.
        maxDataSet=maxDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop","number","1 gruop" , "8 order","null yrpg_sumname","yrpg_sykpbysj","yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz",
                "yrpg_sykphptz","yrpg_sykpwnhctz","yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn","yrpg_sykpljsjwnhpcw","yrpg_sykpqntq",
                "case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz",
                "case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1",
                "yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj",
                "case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz",
                "case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1",
                "yrpg_viewsalesteam","null yrpg_org","null yrpg_proorg","yrpg_proorgname+'合计' yrpg_orgname","yrpg_proorgname","yrpg_xsebysj","yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq",
                "case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz",
                "case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1",
                "yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj",
                "case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz",
                "case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex","yrpg_sykpxssrtz","yrpg_sykpchtz",
                "yrpg_bysykpbyhj","case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"," yrpg_bysykpqntq",
                "case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz",
                "case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1",
                "yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj",
                "case when yrpg_monthindex=0 then 0 else  yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1",
                "yrpg_cxqntq",
                "case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz",
                "case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1",
                "yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj",
                "yrpg_ljsykpxssr","yrpg_sykpljwnth",
                "yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch","yrpg_ljsykpljsj",
                "case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1","yrpg_ljsykpqntq",
                "case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch","yrpg_cxkplj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1","yrpg_cxkpqntq",
                "case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz",
                "case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1",
        });

        //将汇总统计按照基层集团部分汇总
        DataSet baseDataSet=mainDateSet.copy().filter("yrpg_viewsalesteam in ('03','04')");

         // gruop is the constant 1, so this collapses every team 03/04 row into a single row.
         baseDataSet =baseDataSet.copy().groupBy(new String[]{"gruop"}).sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz")
                .sum("yrpg_sykphptz").sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj").sum("yrpg_sykpljsj")
                .sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj").sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj")
                .sum("yrpg_sxeljsj").sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp").sum("yrpg_sykpbyth")
                .sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz").sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz")
                .sum("yrpg_cxchtz").sum("yrpg_cxbyhj").sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq")
                .sum("yrpg_cxkpsysj").sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr")
                .sum("yrpg_sykpssysj").sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth")
                .sum("yrpg_sykptz").sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp")
                .sum("yrpg_sykpljth").sum("yrpg_ljsykptz").sum("yrpg_ljsykpch").sum("yrpg_cxkpxssr").sum("yrpg_cxkptz")
                .sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch").max("number").finish();

        baseDataSet=baseDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop","number","1 gruop" , "8 order","'基层合计' yrpg_sumname","yrpg_sykpbysj","yrpg_sykptgtz","yrpg_sykphctz",
                "yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz","yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn","yrpg_sykpljsjwnhpcw","yrpg_sykpqntq",
                "case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz",
                "case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1",
                "yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj",
                "case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz",
                "case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1",
                "null yrpg_viewsalesteam","null yrpg_org","null yrpg_proorg","null yrpg_orgname","'基层合计' yrpg_proorgname","yrpg_xsebysj","yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq",
                "case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz",
                "case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1",
                "yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj",
                "case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz",
                "case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex","yrpg_sykpxssrtz","yrpg_sykpchtz",
                "yrpg_bysykpbyhj","case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"," yrpg_bysykpqntq",
                "case when yrpg_bysykpqntq=0 then 0 else(yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz",
                "case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1",
                "yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1",
                "yrpg_cxqntq",
                "case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz",
                "case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1",
                "yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj",
                "yrpg_ljsykpxssr","yrpg_sykpljwnth",
                "yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch","yrpg_ljsykpljsj",
                "case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1","yrpg_ljsykpqntq",
                "case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch","yrpg_cxkplj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1","yrpg_cxkpqntq",
                "case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz",
                "case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1",
        });


        //将汇总统计按照医院与基层部分汇总
        DataSet basetrueDataSet=mainDateSet.copy().filter("yrpg_viewsalesteam in ('01','03','04')");

        // A single row, because gruop is 1 on every row.
        basetrueDataSet =basetrueDataSet.copy().groupBy(new String[]{"gruop"}).sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz")
                .sum("yrpg_sykphptz").sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj").sum("yrpg_sykpljsj")
                .sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj").sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj")
                .sum("yrpg_sxeljsj").sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp").sum("yrpg_sykpbyth")
                .sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz").sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz")
                .sum("yrpg_cxchtz").sum("yrpg_cxbyhj").sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq")
                .sum("yrpg_cxkpsysj").sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr")
                .sum("yrpg_sykpssysj").sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth")
                .sum("yrpg_sykptz").sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp")
                .sum("yrpg_sykpljth").sum("yrpg_ljsykptz").sum("yrpg_ljsykpch").sum("yrpg_cxkpxssr").sum("yrpg_cxkptz")
                .sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch").max("number").finish();

        basetrueDataSet=basetrueDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop","number","1 gruop" , "8 order","'医院基层合计' yrpg_sumname","yrpg_sykpbysj","yrpg_sykptgtz","yrpg_sykphctz",
                "yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz","yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn","yrpg_sykpljsjwnhpcw","yrpg_sykpqntq",
                "case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz",
                "case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1",
                "yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj",
                "case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz",
                "case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1",
                "null yrpg_viewsalesteam","null yrpg_org","null yrpg_proorg","null yrpg_orgname","'医院基层合计' yrpg_proorgname","yrpg_xsebysj","yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq",
                "case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz",
                "case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1",
                "yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj",
                "case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz",
                "case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex","yrpg_sykpxssrtz","yrpg_sykpchtz",
                "yrpg_bysykpbyhj","case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"," yrpg_bysykpqntq",
                "case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end  yrpg_bysykptbzz",
                "case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1",
                "yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end  yrpg_cxwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1",
                "yrpg_cxqntq",
                "case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz",
                "case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1",
                "yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj",
                "yrpg_ljsykpxssr","yrpg_sykpljwnth",
                "yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch","yrpg_ljsykpljsj",
                "case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1","yrpg_ljsykpqntq",
                "case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch","yrpg_cxkplj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1","yrpg_cxkpqntq",
                "case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz",
                "case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1",
        });



        //求出总和
        DataSet sumDataSet=gruopDataSet.copy().groupBy(new String[]{"gruop"}).sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz")
                .sum("yrpg_sykphptz").sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj").sum("yrpg_sykpljsj")
                .sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj").sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj")
                .sum("yrpg_sxeljsj").sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp").sum("yrpg_sykpbyth")
                .sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz").sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz")
                .sum("yrpg_cxchtz").sum("yrpg_cxbyhj").sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq")
                .sum("yrpg_cxkpsysj").sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr")
                .sum("yrpg_sykpssysj").sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth")
                .sum("yrpg_sykptz").sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp")
                .sum("yrpg_sykpljth").sum("yrpg_ljsykptz").sum("yrpg_ljsykpch").sum("yrpg_cxkpxssr").sum("yrpg_cxkptz")
                .sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch").max("number").finish();

        // order 11 comes after every team slot, including 10, so the grand total sorts last when
        // ordered by order.
        sumDataSet=sumDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop","number","1 gruop" , "11 order","'总合计' yrpg_sumname","yrpg_sykpbysj","yrpg_sykptgtz","yrpg_sykphctz",
                "yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz","yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn","yrpg_sykpljsjwnhpcw","yrpg_sykpqntq",
                "case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz",
                "case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1",
                "yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj",
                "case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz",
                "case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1",
                "null yrpg_viewsalesteam","null yrpg_org","null yrpg_proorg","null yrpg_orgname","'总合计' yrpg_proorgname","yrpg_xsebysj","yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq",
                "case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz",
                "case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1",
                "yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj",
                "case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz",
                "case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex","yrpg_sykpxssrtz","yrpg_sykpchtz",
                "yrpg_bysykpbyhj","case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null  when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"," yrpg_bysykpqntq",
                "case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end  yrpg_bysykptbzz",
                "case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1",
                "yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1",
                "yrpg_cxqntq",
                "case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz",
                "case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1",
                "yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj",
                "yrpg_ljsykpxssr","yrpg_sykpljwnth",
                "yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch","yrpg_ljsykpljsj",
                "case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1","yrpg_ljsykpqntq",
                "case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch","yrpg_cxkplj",
                "case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl",
                "case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1","yrpg_cxkpqntq",
                "case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz",
                "case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1",
        });


        // Builds further group-level rows from the detail and group totals. It must return the
        // same columns, in the same order, as the other sets, for the positional union below.
        DataSet gruopOrgDataSet=getGruopOrgDataSet(mainDateSet,minDataSet,maxDataSet,periodmonth);


        // Every union operand has to share the column list and order of indexDateSet. Adding or
        // moving a column in any select above means changing all of them. The final sort is by
        // number only, so subtotal rows that share a max number sort next to the detail rows that
        // carry it.
        indexDateSet=indexDateSet.union(minDataSet).union(maxDataSet).union(gruopDataSet).union(gruopOrgDataSet).union(baseDataSet).union(basetrueDataSet).union(sumDataSet).orderBy(new String[]{"number"});




        return indexDateSet;
    }

}
