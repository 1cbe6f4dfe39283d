/*
 * Builds a business report for the sales teams and period chosen in the filter and returns one
 * DataSet of detail and total lines. query runs grouped queries over yrpg_exp_accountbill and
 * yrpg_totalsale and folds them into one row per team number and org with full joins, taking
 * revenue, commercial and adjustment columns from three private helpers. Those amounts are
 * left-joined onto layout rows from yrpg_exp_totalbusinessrpt, turned into yrpg_ fields, re-summed
 * into team, group, base and grand totals, and unioned in number order. query must set the shared
 * lastYear field before getCommercialInvoicing builds its date cutoffs, and getColumns retitles
 * one header group.
 */
package yrpg.slm.exp.plugin.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

/**
 * The framework asks query for the row DataSet and getColumns for the header, and both methods
 * read the yrpg_period value from the same report query parameters. Besides the final fields, the
 * only state is lastYear. query rewrites it at the start of every run, so a value left over from
 * an earlier run cannot reach the cutoffs of a later one, provided query runs before its helpers
 * build their SQL text.
 */
public class TotalBusinessReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Every queryDataSet call in this class passes this key, so all queries are tagged with the
     * class name.
     *
     * The class name is passed to every queryDataSet call as the algo key, so all datasets from
     * this plugin share one key.
     *
     * The class name is the tag passed with every queryDataSet call in this plugin.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Set on each query call to the selected period's year minus one. The 12-26 cutoff dates
     * inside the invoice SQL are built from it, so it must be assigned before those strings are
     * built.
     *
     * Year inserted into the date cutoffs as "<lastYear>-12-26"; nothing in this method assigns
     * it, so it must be set before getCommercialInvoicing runs or the cutoffs become "0-12-26".
     */
    private int lastYear = 0;
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Both filters must be set. yrpg_sales_team is iterated and yrpg_period is read without a null
     * check, and the last-year and previous periods that CommonUtils returns are used at once, so
     * a missing value ends in a NullPointerException. Every amount query below filters bills by
     * the collected team primary keys, but every join keys on team numbers and org values, so the
     * filter list and the join keys come from different columns of the same team records.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam,Object o) throws Throwable{
        //获取过滤参数
        FilterInfo filter = reportQueryParam.getFilter();
        // 从过滤参数获取销售团队参数
        DynamicObjectCollection saleteaminfos = filter.getDynamicObjectCollection("yrpg_sales_team");
        // Walks the multi-select team collection in its own order and keeps each entry's primary
        // key. The list goes straight into IN conditions on yrpg_sale_team_code and
        // yrpg_view_salesteam.id. A repeated entry would only repeat an id inside the list, which
        // does not change what an IN condition matches.
        Iterator<DynamicObject> saleteamset = saleteaminfos.iterator();

        ArrayList<Long> saleteamlist = new ArrayList<>();
        // 循环取值
        while (saleteamset.hasNext()) {
            DynamicObject next = saleteamset.next();
            Long saleteamid = next.getLong("id");
            saleteamlist.add(saleteamid);
        }

        // The chosen period record supplies the year, number, id and period type that are read
        // below. It is used without a null check, so the yrpg_period filter has to hold a value
        // before the report runs.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        // Sets the shared lastYear field before any SQL text is built, because the invoice strings
        // here and in getCommercialInvoicing splice it into cutoffs of the form
        // '<lastYear>-12-26'. For a period year N the cutoff reads '(N-1)-12-26'.
        // getCommercialInvoicing derives a second cutoff, one year earlier, from the same field.
        lastYear = period.getInt("periodyear")-1;
        // Id of the chosen period. Every current-period bill filter compares yrpg_period with it.
        // getAjustInvoicing also uses it for the adjustment types whose column names contain
        // 'last', so those columns belong to the current period, not to last year.
        Long periodid = period.getLong("id");
        period.getDate("begindate");

        //通过当前期间，获取去年同期
        long periodtypeid= period.getLong("periodtype.id");
        // Looked up from the chosen period's number, year and period type. Only its id is used
        // afterwards: it is the yrpg_period value of every same-period-last-year query in this
        // method and in the three helpers it is passed to.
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
        // Reads the layout rows of yrpg_exp_totalbusinessrpt whose viewing sales team is one of
        // the chosen ids. Each row fixes one output line: its team number, viewing team number,
        // branch org, names, and the two sum-group numbers that later decide which group totals
        // the line joins. The final step is a left join from this set, so only lines defined here
        // reach the report, and amounts for team and org pairs without a layout row are dropped.
        DataSet orgDataSet=
                QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_minsumgruop,yrpg_maxsumgruop,yrpg_number,yrpg_col_salesteam.number as yrpg_sales_team,yrpg_view_salesteam.number yrpg_viewsalesteam,yrpg_branchorg,yrpg_branchname,yrpg_org,name", new QFilter[]{new QFilter("yrpg_view_salesteam.id","in",saleteamlist)}, null);
        // Sorting by yrpg_number here does not fix the final row order, because the unioned result
        // is sorted again by number just before it is returned.
        orgDataSet=orgDataSet.orderBy(new String[]{"yrpg_number"});
        // Renames columns for the rest of the method: yrpg_number becomes number, the branch org
        // becomes id, and name becomes yrpg_orgname. The final left join matches id against
        // yrpg_org and yrpg_sales_team against the merged amounts, so these aliases have to stay
        // in step with that join and with the select that follows it.
        orgDataSet = orgDataSet.select(new String[]{"yrpg_minsumgruop","yrpg_maxsumgruop","yrpg_number number","yrpg_sales_team","yrpg_viewsalesteam","yrpg_branchorg id","yrpg_branchname","yrpg_org","name yrpg_orgname"});

        /**
         * 查询当期的发票
         */
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Only bills posted to the chosen period id count toward the current-period columns. Bills
        // of the selected teams posted to other periods are picked up by the last-year and
        // month-range queries further down, if their period ids appear in those lists.
        invoiceFilter.and("yrpg_period","=",periodid);
        // Reads only the two invoice bill types. The LX type is read by getSalesRevenue and
        // getCommercialInvoicing and the BBTZ type by getAjustInvoicing, so each bill feeds only
        // the sections whose filter names its type.
        invoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        // A bill counts only once its billstatus equals 'C'. Every other bill and target query in
        // this class repeats the same condition, so a bill in any other status contributes to no
        // column of the report.
        invoiceFilter.and("billstatus","=","C");
        // Splits each invoice row into columns in units of ten thousand, e.g. a yrpg_amount1 of
        // 35000 gives 3.5. Order types SO and YB go to posgrossamount and every other type to
        // neggrossamount, whatever the sign of the amount; a null order type fails both tests and
        // gives 0 in both. The five adjustment columns test order type and yrpg_oraccount_date
        // against the lastYear cutoff. For a B1, CR, CB, GR, GB or CV row with a date, and for CV
        // with a non-null yrpg_rep_invoicebillno, exactly one of them receives the amount.
        String invoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount," +
                "yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org,case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as redadjustment,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as returnadjustment,case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_amount1/10000 else 0 end exchangeadjustment,case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date < '"+lastYear+"-12-26' then yrpg_amount1/10000 else 0 end as previousredadjustment,"+
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26') or (yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno = '0' and yrpg_oraccount_date < '"+lastYear+"-12-26') then yrpg_amount1/10000 else 0 end as previousreturnexchange";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);
        // Adds nowmonthamount per row as the sum of the two split columns. A row fills at most one
        // of them, so the sum equals that row's amount in ten thousands: 3.5 + 0 = 3.5 for an SO
        // row, and 0 + (-1.2) = -1.2 for a row of another type with a negative amount.
        invoiceDataSet =invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount nowmonthamount","yrpg_sales_team","yrpg_org","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange"});
        // Collapses the rows to one per team number and org, summing every amount column. These
        // two keys are the join keys of every later full join in this method, so a team or org
        // value that is written differently in two sets produces two separate rows instead of one
        // merged row.
        invoiceDataSet = invoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").sum("redadjustment").sum("returnadjustment").sum("exchangeadjustment").sum("previousredadjustment").sum("previousreturnexchange").finish();
        /**
         * 查询考核经销商数
         */
        int year = period.getInt("periodyear");
        // Index targets come from yrpg_totalsale entry lines with a positive yrpg_hosindex. Lines
        // with zero or a negative value are left out rather than added as zero, so a code whose
        // only lines are zero gets no target row at all.
        QFilter totalsaleFilter = new QFilter("entryentity.yrpg_hosindex",">",0);
        // Only approved target documents count, under the same billstatus rule as the bill
        // queries.
        totalsaleFilter.and("billstatus","=","C");
        // Tags every row with the literal team number '01'. The later full join matches this tag
        // against yrpg_sales_team, so these targets can only attach to lines of the team whose
        // number is '01'. The two queries below tag their rows with '03' and '02' in the same way.
        String totalsaleField="'01' saleteamnumber,entryentity.yrpg_hosindex hosindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        // No team filter is applied to the target documents, so every hospital code is read. Only
        // the later join on team number and org decides which targets reach a report line.
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", totalsaleField,
                new QFilter[] { totalsaleFilter }, null);
        // Keeps only targets whose yrpg_year formats as the four-digit text of the chosen period
        // year. The year is tested after loading, so the query itself reads targets of every year
        // and the filter then discards the others.
        totalsaleDataSet =totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'" );
        // Sums the targets per hospital code and tag. yrpg_hoscode is what the later join compares
        // with yrpg_org, so it has to hold the same kind of value as the org column of the invoice
        // rows for any target to match.
        totalsaleDataSet = totalsaleDataSet
                .groupBy(new String[] { "yrpg_hoscode","saleteamnumber" }).sum("hosindex").finish();
        totalsaleDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","hosindex"});

        QFilter basesaleFilter = new QFilter("entryentity.yrpg_baseindex",">",0);
        basesaleFilter.and("billstatus","=","C");
        // Same pattern for the yrpg_baseindex column: a positive value is required, and every row
        // is tagged with team number '03'.
        String basesaleField="'03' as saleteamnumber,entryentity.yrpg_baseindex basepublicindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        DataSet basesaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", basesaleField,
                new QFilter[] { basesaleFilter }, null);
        // Same year test as for the hospital targets, applied after loading.
        basesaleDataSet =basesaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'" );
        // One row per hospital code with the '03' tag, holding the summed base index.
        basesaleDataSet = basesaleDataSet
                .groupBy(new String[] { "yrpg_hoscode","saleteamnumber" }).sum("basepublicindex").finish();
        basesaleDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","basepublicindex hosindex"});

        QFilter monFilter = new QFilter("entryentity.yrpg_monindex",">",0);
        monFilter.and("billstatus","=","C");
        // Same pattern for yrpg_monindex: a positive value is required, and every row is tagged
        // with team number '02'.
        String monField="'02' saleteamnumber,entryentity.yrpg_monindex monindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        DataSet bmonDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", monField,
                new QFilter[] { monFilter }, null);
        // Same year test again, so all three target sets cover the same year.
        bmonDataSet =bmonDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'" );
        bmonDataSet = bmonDataSet
                .groupBy(new String[] { "yrpg_hoscode","saleteamnumber" }).sum("monindex").finish();
        bmonDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","monindex hosindex"});

        // Stacks the three target sets into one, so a hospital code can carry up to three rows,
        // one per tag. Each set was grouped on code and tag, so the union holds no repeated key. A
        // team and org pair therefore meets at most one target row in the join below.
        totalsaleDataSet =totalsaleDataSet.union(basesaleDataSet).union(bmonDataSet);

        // Keeps the three columns the later join reads. From here on the summed target of
        // whichever tag a row carries is read under the name hosindex.
        totalsaleDataSet=totalsaleDataSet.select(new String[]{"yrpg_hoscode","saleteamnumber","hosindex"});


        /**
         * 查询去年同期发票
         */
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Same invoice filters as the current period, but pointed at last year's same period found
        // through CommonUtils.
        lastinvoiceFilter.and("yrpg_period","=",lastYearPeriodByDate.getLong("id"));
        lastinvoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastinvoiceFilter.and("billstatus","=","C");
        // Only the gross split is taken for last year. No adjustment columns are built for this
        // set, so the year-on-year fields below compare against lastyearamount alone.
        String lastinvoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as lastposgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as lastneggrossamount," +
                "yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField,
                new QFilter[] { lastinvoiceFilter }, null);
        // lastyearamount is pos plus neg per row, the last-year counterpart of nowmonthamount. The
        // select after the next join derives synaddamount = (now - last)/last*100, e.g. 120
        // against 100 gives 20, and gives 0 when lastyearamount is 0 so nothing is divided by
        // zero.
        lastinvoiceDataSet=lastinvoiceDataSet.select(new String[]{"lastposgrossamount","lastneggrossamount","lastposgrossamount+lastneggrossamount as lastyearamount","yrpg_sales_team","yrpg_org"});


        // One row per team number and org for last year, with the three gross columns summed.
        lastinvoiceDataSet =lastinvoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("lastposgrossamount").sum("lastneggrossamount").sum("lastyearamount").finish();


        // The full join keeps pairs that appear in either year. The right side's keys are renamed
        // saleteam and org so they do not clash with the left side's yrpg_sales_team and yrpg_org.
        // For a pair that exists only last year the left keys are null, and the next select takes
        // the renamed right keys in their place.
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
        // Bills in every period id of the list CommonUtils returned for the chosen period are
        // summed together into the lastmonth columns, so a list of several ids gives one combined
        // total per team number and org.
        lastmonthinvoiceFilter.and("yrpg_period.id","in",lastAllMonthPeriod);
        // Same split and cutoff tests as the current-period query, with lastmonth-prefixed names.
        // The cutoff is still '<lastYear>-12-26', so month-range rows are classified against the
        // same date as the current period's rows, whatever period they were posted to.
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
        // Reuses two adjustment names for sums. lastmonthpreviousredadjustment becomes previousred
        // plus previousreturnexchange, and lastmonthpreviousreturnexchange becomes pos plus red
        // plus return plus exchange; after grouping, a pair with pos 10 and return -2 gets 8.
        // These redefined sums are what the report fields yrpg_sykpsyljwnth and
        // yrpg_sykpsyljwnthcw show.
        lastmonthinvoiceDataSet=lastmonthinvoiceDataSet.select(new String[]{"lastmonthposgrossamount","lastmonthneggrossamount","lastmonthposgrossamount+lastmonthneggrossamount as lastmonthamount","yrpg_sales_team","yrpg_org","lastmonthpreviousredadjustment+lastmonthpreviousreturnexchange  lastmonthpreviousredadjustment","lastmonthposgrossamount+lastmonthredadjustment+lastmonthreturnadjustment+lastmonthexchangeadjustment  lastmonthpreviousreturnexchange"});

        // Sums the gross columns and the two redefined sums per team number and org. The other
        // month-range adjustment columns are not carried past the select above.
        lastmonthinvoiceDataSet =lastmonthinvoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("lastmonthposgrossamount").sum("lastmonthneggrossamount").sum("lastmonthamount").sum("lastmonthpreviousredadjustment").sum("lastmonthpreviousreturnexchange").finish();


        /**
         * 查询去年上个期间的发票
         */
        QFilter lastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
        // Last-year month-range list from CommonUtils. Only the gross split is summed for it, and
        // it feeds lastactualamount and lastsynaddamount.
        lastmonthyearinvoiceFilter.and("yrpg_period.id","in",lastYearAllMonthPeriod);
        lastmonthyearinvoiceFilter.and("yrpg_billtype.number","in",new String[]{"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastmonthyearinvoiceFilter.and("billstatus","=","C");
        // Same gross split as the other invoice queries, with lastmonthyear-prefixed names and no
        // adjustment columns.
        String lastmonthyearinvoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as lastmonthyearposgrossamount, " +
                "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as lastmonthyearneggrossamount," +
                " yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_org";
        DataSet lastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthyearinvoiceField,
                new QFilter[] { lastmonthyearinvoiceFilter }, null);
        // lastmonthyearamount is pos plus neg per row, summed per pair by the next step.
        lastmonthyearinvoiceDataSet=lastmonthyearinvoiceDataSet.select(new String[]{"lastmonthyearposgrossamount","lastmonthyearneggrossamount","lastmonthyearposgrossamount+lastmonthyearneggrossamount as lastmonthyearamount","yrpg_sales_team","yrpg_org"});

        // One row per team number and org for the last-year month range.
        lastmonthyearinvoiceDataSet =lastmonthyearinvoiceDataSet
                .groupBy(new String[] { "yrpg_sales_team","yrpg_org" }).sum("lastmonthyearposgrossamount").sum("lastmonthyearneggrossamount").sum("lastmonthyearamount").finish();


        // Adds the month-range totals together with the two redefined sums, which are not
        // defaulted and stay null for pairs absent from the month-range set. The select after it
        // defaults nowmonthamount and lastmonthamount to 0 and sets actualamount to their sum,
        // e.g. 30 + 70 = 100, while a pair with only month-range bills gets 0 + 70.
        invoiceDataSet=invoiceDataSet.fullJoin(lastmonthinvoiceDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","yrpg_sales_team","yrpg_org"}, new String[]{"lastmonthamount","yrpg_org org","yrpg_sales_team saleteam","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange"}).finish();
        /**
         * 替换值
         */
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","CASE WHEN nowmonthamount IS NULL THEN 0 ELSE nowmonthamount END AS nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","CASE WHEN lastmonthamount IS NULL THEN 0 ELSE lastmonthamount END AS lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","(CASE WHEN nowmonthamount IS NULL THEN 0 ELSE nowmonthamount END)+(CASE WHEN lastmonthamount IS NULL THEN 0 ELSE lastmonthamount END) actualamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team"});

        // Adds the last-year month-range totals. The select after it builds lastactualamount =
        // lastyearamount + lastmonthyearamount with nulls taken as 0, and lastsynaddamount =
        // (actualamount - that sum)/that sum*100, guarded to 0 when the sum is 0; for example 90
        // against 120 gives -25.
        invoiceDataSet=invoiceDataSet.fullJoin(lastmonthyearinvoiceDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","yrpg_sales_team","yrpg_org"}, new String[]{"lastmonthyearamount","yrpg_org org","yrpg_sales_team saleteam"}).finish();
        /**
         * 替换值
         */
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","(CASE WHEN lastyearamount IS NULL THEN 0 ELSE lastyearamount END)+(CASE WHEN lastmonthyearamount IS NULL THEN 0 ELSE lastmonthyearamount END) lastactualamount","case when lastyearamount+lastmonthyearamount=0 then 0 else (actualamount-(lastyearamount+lastmonthyearamount))/(lastyearamount+lastmonthyearamount)*100 end lastsynaddamount","CASE "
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

        // Attaches the rev-prefixed columns from getSalesRevenue. That helper names its org key
        // yrpg_provincial_company, so the join maps it onto yrpg_org here, and its keys are
        // renamed org and saleteam for the key merge in the next select.
        invoiceDataSet=invoiceDataSet.fullJoin(salesRevenueDataSet).on("yrpg_sales_team","yrpg_sales_team").on("yrpg_org","yrpg_provincial_company").select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org"}, new String[]{"revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

        //替换
         String[] invoice =new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount"};
        // Merges keys as in the earlier steps and carries the rev columns without defaults, so a
        // pair with no LX bills brings null rev values into the later formulas.
        invoiceDataSet = invoiceDataSet.select(invoice);

        /**
         * 查询商业开票部分
         */
        DataSet commercialDataSet=getCommercialInvoicing(saleteamlist,periodid,lastYearPeriodByDate,lastAllMonthPeriod,lastYearAllMonthPeriod);

        // Attaches the commercial columns. getCommercialInvoicing keys on yrpg_sale_team_code and
        // org, so those are matched against yrpg_sales_team and yrpg_org. Its org column keeps its
        // own name on the right side and serves as the fallback key in the next array, next to the
        // renamed saleteam.
        invoiceDataSet=invoiceDataSet.fullJoin(commercialDataSet).on("yrpg_sales_team","yrpg_sale_team_code").on("yrpg_org","org").select(new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount"}, new String[]{"org","yrpg_sale_team_code saleteam","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount"," addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount"}).finish();
         // Same key merge as the earlier steps: yrpg_org falls back to org and yrpg_sales_team to
         // saleteam when a row came only from the commercial side, and every other column is
         // carried through unchanged.
         String[] endinvoice =new String[]{"posgrossamount ","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount"," addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount"};
        // After this select the invoice, rev, commercial and lx columns sit on one row per team
        // number and org.
        invoiceDataSet = invoiceDataSet.select(endinvoice);



        // Attaches the index targets. The tag saleteamnumber has to equal the team number and
        // yrpg_hoscode the org for a pair to get a hosindex. Target rows without a matching pair
        // still pass through the full join, and the next select gives them the code and tag as
        // their org and team.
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

        // Price-adjustment amounts, 0 where a pair has none. The act* columns are added to the
        // invoice figures, and the lx* columns to the revenue figures in the final select.
        invoiceDataSet=invoiceDataSet.fullJoin(ajustDataSet).on("yrpg_sales_team","yrpg_sale_team_code").on("yrpg_org","org").select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","yrpg_sales_team","yrpg_org","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","hosindex"}, new String[]{"org","yrpg_sale_team_code saleteam","adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount","monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount","lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount","actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount","actmonthadjustamount","actmonthlastadjustamount","actmonthyearadjustamount","actmonthyearlastadjustamount","lxactadjustamount","lxactlastadjustamount","lxactyearadjustamount","lxactyearlastadjustamount","lxactmonthadjustamount","lxactmonthlastadjustamount","lxactmonthyearadjustamount","lxactmonthyearlastadjustamount"}).finish();

        //换值
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","redadjustment","returnadjustment","exchangeadjustment","previousredadjustment","previousreturnexchange","lastyearamount","synaddamount","lastmonthamount","lastmonthpreviousredadjustment","lastmonthpreviousreturnexchange","actualamount","lastactualamount","lastsynaddamount","CASE "
                + " WHEN yrpg_org IS NULL THEN org "
                + " ELSE yrpg_org "
                + " END AS yrpg_org","CASE "
                + " WHEN yrpg_sales_team IS NULL THEN saleteam "
                + " ELSE yrpg_sales_team "
                + " END AS yrpg_sales_team","revposgrossamount","revneggrossamount","revnowmonthamount","revlastyearamount","revsynaddamount","revlastmonthamount","revactualamount","revlastactualamount","revlastsynaddamount","salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","hosindex",
                "CASE WHEN adjustamount IS NULL THEN 0 ELSE adjustamount END AS adjustamount",
                "CASE WHEN lastadjustamount IS NULL THEN 0 ELSE lastadjustamount END AS lastadjustamount",
                "CASE WHEN yearadjustamount IS NULL THEN 0 ELSE yearadjustamount END AS yearadjustamount",
                "CASE WHEN yearlastadjustamount IS NULL THEN 0 ELSE yearlastadjustamount END AS yearlastadjustamount",
                "CASE WHEN monthadjustamount IS NULL THEN 0 ELSE monthadjustamount END AS monthadjustamount",
                "CASE WHEN monthlastadjustamount IS NULL THEN 0 ELSE monthlastadjustamount END AS monthlastadjustamount",
                "CASE WHEN monthyearadjustamount IS NULL THEN 0 ELSE monthyearadjustamount END AS monthyearadjustamount",
                "CASE WHEN monthyearlastadjustamount IS NULL THEN 0 ELSE monthyearlastadjustamount END AS monthyearlastadjustamount",
                "CASE WHEN lxadjustamount IS NULL THEN 0 ELSE lxadjustamount END AS lxadjustamount",
                "CASE WHEN lxlastadjustamount IS NULL THEN 0 ELSE lxlastadjustamount END AS lxlastadjustamount",
                "CASE WHEN lxyearadjustamount IS NULL THEN 0 ELSE lxyearadjustamount END AS lxyearadjustamount",
                "CASE WHEN lxyearlastadjustamount IS NULL THEN 0 ELSE lxyearlastadjustamount END AS lxyearlastadjustamount",
                "CASE WHEN lxmonthadjustamount IS NULL THEN 0 ELSE lxmonthadjustamount END AS lxmonthadjustamount",
                "CASE WHEN lxmonthlastadjustamount IS NULL THEN 0 ELSE lxmonthlastadjustamount END AS lxmonthlastadjustamount",
                "CASE WHEN lxmonthyearadjustamount IS NULL THEN 0 ELSE lxmonthyearadjustamount END AS lxmonthyearadjustamount",
                "CASE WHEN lxmonthyearlastadjustamount IS NULL THEN 0 ELSE lxmonthyearlastadjustamount END AS lxmonthyearlastadjustamount",
                "CASE WHEN actadjustamount IS NULL THEN 0 ELSE actadjustamount END AS actadjustamount",
                "CASE WHEN actlastadjustamount IS NULL THEN 0 ELSE actlastadjustamount END AS actlastadjustamount",
                "CASE WHEN actyearadjustamount IS NULL THEN 0 ELSE actyearadjustamount END AS actyearadjustamount",
                "CASE WHEN actyearlastadjustamount IS NULL THEN 0 ELSE actyearlastadjustamount END AS actyearlastadjustamount",
                "CASE WHEN actmonthadjustamount IS NULL THEN 0 ELSE actmonthadjustamount END AS actmonthadjustamount",
                "CASE WHEN actmonthlastadjustamount IS NULL THEN 0 ELSE actmonthlastadjustamount END AS actmonthlastadjustamount",
                "CASE WHEN actmonthyearadjustamount IS NULL THEN 0 ELSE actmonthyearadjustamount END AS actmonthyearadjustamount",
                "CASE WHEN actmonthyearlastadjustamount IS NULL THEN 0 ELSE actmonthyearlastadjustamount END AS actmonthyearlastadjustamount",
                "CASE WHEN lxactadjustamount IS NULL THEN 0 ELSE lxactadjustamount END AS lxactadjustamount",
                "CASE WHEN lxactlastadjustamount IS NULL THEN 0 ELSE lxactlastadjustamount END AS lxactlastadjustamount",
                "CASE WHEN lxactyearadjustamount IS NULL THEN 0 ELSE lxactyearadjustamount END AS lxactyearadjustamount",
                "CASE WHEN lxactyearlastadjustamount IS NULL THEN 0 ELSE lxactyearlastadjustamount END AS lxactyearlastadjustamount",
                "CASE WHEN lxactmonthadjustamount IS NULL THEN 0 ELSE lxactmonthadjustamount END AS lxactmonthadjustamount",
                "CASE WHEN lxactmonthlastadjustamount IS NULL THEN 0 ELSE lxactmonthlastadjustamount END AS lxactmonthlastadjustamount",
                "CASE WHEN lxactmonthyearadjustamount IS NULL THEN 0 ELSE lxactmonthyearadjustamount END AS lxactmonthyearadjustamount",
                "CASE WHEN lxactmonthyearlastadjustamount IS NULL THEN 0 ELSE lxactmonthyearlastadjustamount END AS lxactmonthyearlastadjustamount"});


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



        // Turns the merged amounts into report fields. Invoice figures add the act adjustments,
        // e.g. yrpg_sykpbyhj = nowmonthamount + actadjustamount + actlastadjustamount, and rev
        // figures add the lxact ones. Each growth field is (this - base)/base*100, with 0 when the
        // base is 0; its twin ending in 1 is that value rounded to 2 places with '%' appended, or
        // null in its guarded cases. Cumulative completion divides by hosindex times the period
        // number spliced into the text: period 4, index 10 and cumulative 30 give 30/(10*4)*100 =
        // 75.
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
                "case when hosindex is null then 0 else hosindex end yrpg_monthindex",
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


        // Keeps a copy of the detail rows before the team-based zeroing below. The base and
        // hospital-plus-base totals, and getGruopOrgDataSet, are built from this copy, so the
        // index and completion rates of teams '03' and '04' still count there. In these rows
        // yrpg_org holds the layout's branch org and yrpg_proorg the layout's own org, and the two
        // name columns follow the same split.
        DataSet mainDateSet=orgDataSet.copy();

        // The detail rows as returned. order maps team numbers '01', '03', '04' and '02' to 2, 4,
        // 6 and 9 and any other number to 0. yrpg_monthindex and the four completion-rate pairs
        // are kept only for teams '01' and '02' and become 0 or null for the rest. The team,
        // min-group and max-group totals are built from copies of this set, so they sum the zeroed
        // index.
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

        // One subtotal row per viewing team. The layout group columns become 0, number is the
        // highest member number, order maps the teams to 3, 5, 7 and 10, and a fixed label per
        // team number fills both yrpg_sumname and yrpg_proorgname, with a fallback label for any
        // other number. Rates cannot be summed, so each one is recomputed from the summed amounts,
        // e.g. a summed yrpg_sykpbyhj of 150 against a summed yrpg_sykpqntq of 120 gives 25.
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

        // Groups the detail lines that carry a non-zero min group by that group, yrpg_proorgname
        // and team, giving one total row per combination. Lines with 0 in that column were
        // filtered out first, so they join no min-group total.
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

        // Min-group total rows get order 8, a fixed total label in yrpg_orgname and the group's
        // own yrpg_proorgname, while their team number is kept. Their rates are recomputed from
        // the summed amounts in the same way as the team subtotals.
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

         // Same grouping for lines with a non-zero max group, keyed on that group, yrpg_proorgname
         // and team.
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

        // Max-group total rows read like the min-group ones, except that yrpg_orgname is
        // yrpg_proorgname with the total label appended, so a name X becomes X followed by that
        // label.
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

         // Takes the team '03' and '04' lines from mainDateSet and groups on gruop. gruop is the
         // constant 1 on every row, so the grouping folds all of those lines into a single row.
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

        // The single base total: its label sits in both yrpg_sumname and yrpg_proorgname, team and
        // org are null, order is 8, and number is the highest among the team '03' and '04' lines,
        // so it sorts with their last line.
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

        // Same single-row fold over the team '01', '03' and '04' lines of mainDateSet, again
        // through the constant gruop column.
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

        // The hospital-plus-base total: its own label in both name columns, null team and org,
        // order 8, and the highest number among its member lines.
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

        // Grand total: sums the team subtotal rows rather than the detail rows, through the
        // constant gruop. Every detail row belongs to one team subtotal, so the amounts equal the
        // sum over all detail lines with the zeroed index. It gets order 11, its label in both
        // name columns, and rates recomputed from the summed amounts.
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


        // Passes the unzeroed detail rows together with the finished min and max group totals, so
        // those group totals are summed once more by name for teams '03' and '04'.
        DataSet gruopOrgDataSet=getGruopOrgDataSet(mainDateSet,minDataSet,maxDataSet,periodmonth);


        // Stacks the detail rows and every total set, then sorts by number. Each total select
        // lists the same columns in the same order as indexDateSet so the union lines up. Total
        // rows carry the highest number of their members, so each sorts beside its group's last
        // line. Rows with equal numbers have no order fixed by this sort, and the order column is
        // returned as data without taking part in it.
        indexDateSet=indexDateSet.union(minDataSet).union(maxDataSet).union(gruopDataSet).union(gruopOrgDataSet).union(baseDataSet).union(basetrueDataSet).union(sumDataSet).orderBy(new String[]{"number"});




        return indexDateSet;
    }

    // Merges the source datasets, keeps sales teams 03 and 04, sums the figures per group and organisation,
    // and computes the ratio columns; every row gets the first group's highest number.
    private DataSet getGruopOrgDataSet(DataSet mainDateSet,DataSet minDataSet,DataSet maxDataSet,BigDecimal periodmonth) {
        // Copies each input before the union, so the caller's mainDateSet, minDataSet and
        // maxDataSet stay usable for the union that query performs after this method returns.
        DataSet gruoporgDataSet = mainDateSet.copy().union(minDataSet.copy()).union(maxDataSet.copy());
        // The min and max total rows keep the team number they were grouped by, so they pass this
        // filter together with the detail lines of teams '03' and '04'.
        gruoporgDataSet = gruoporgDataSet.filter("yrpg_viewsalesteam in ('03','04')");
        // Groups by gruop, which is 1 on every row, plus yrpg_orgname and yrpg_proorgname, so rows
        // are merged only when both names match and everything else about them may differ.
        gruoporgDataSet = gruoporgDataSet.copy().groupBy(new String[] { "gruop", "yrpg_orgname", "yrpg_proorgname" })
                .sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz").sum("yrpg_sykphptz")
                .sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj")
                .sum("yrpg_sykpljsj").sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj")
                .sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj").sum("yrpg_sxeljsj")
                .sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp")
                .sum("yrpg_sykpbyth").sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz")
                .sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz").sum("yrpg_cxchtz").sum("yrpg_cxbyhj")
                .sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq").sum("yrpg_cxkpsysj")
                .sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr").sum("yrpg_sykpssysj")
                .sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth").sum("yrpg_sykptz")
                .sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp").sum("yrpg_sykpljth")
                .sum("yrpg_ljsykptz").sum("yrpg_ljsykpch")
                .sum("yrpg_cxkpxssr").sum("yrpg_cxkptz").sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch")
                .max("number")
                .finish();
        // Recomputes every rate from the summed amounts, as the totals in query do. Team and org
        // become null, so these rows no longer carry a team number for any later filter.
        gruoporgDataSet = gruoporgDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop", "number","1 gruop","8 order","null yrpg_sumname","yrpg_sykpbysj"
                ,"yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz"
                ,"yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn"
                ,"yrpg_sykpljsjwnhpcw","yrpg_sykpqntq","case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end  yrpg_sykptbzz"
                ,"case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1"
                ,"yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj"
                ,"case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz"
                ,"case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1"
                ,"null yrpg_viewsalesteam", "null yrpg_org", "null yrpg_proorg","yrpg_orgname","yrpg_proorgname","yrpg_xsebysj"
                ,"yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq"
                ,"case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz"
                ,"case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1"
                ,"yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj"
                ,"case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz"
                ,"case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex"
                ,"yrpg_sykpxssrtz","yrpg_sykpchtz" ,"yrpg_bysykpbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"
                ," yrpg_bysykpqntq"
                ,"case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz"
                ,"case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1"
                ,"yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1"
                ,"yrpg_cxqntq"
                ,"case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz"
                ,"case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1"
                ,"yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj"
                ,"yrpg_ljsykpxssr","yrpg_sykpljwnth","yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch"
                ,"yrpg_ljsykpljsj"
                ,"case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end  yrpg_ljsykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1" ,"yrpg_ljsykpqntq"
                ,"case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz"
                ,"case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1"
                ,"yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch"
                ,"yrpg_cxkplj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1"
                ,"yrpg_cxkpqntq"
                ,"case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz"
                ,"case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1"});
        // Orders the rows by number before the maximum is taken below.
        gruoporgDataSet = gruoporgDataSet.orderBy(new String[]{"number"});
        // gruop is 1 on every row, so this grouping yields at most one row, holding the highest
        // number across the whole set.
        DataSet numberDataSet = gruoporgDataSet.copy().groupBy(new String[]{"gruop"}).max("number").finish();
        numberDataSet = numberDataSet.select("number");
        // Stays 0 when the set is empty, because the grouping then returns no row to read.
        Integer maxnumber = 0;
        if (numberDataSet.hasNext()){
            maxnumber=numberDataSet.next().getInteger("number");
        }
        // Closes the one-row dataset once its value has been read. gruoporgDataSet was copied
        // before grouping, so it stays available for the select below.
        numberDataSet.close();
        // Stamps the same maximum on every row by splicing it into the select as a literal; a
        // maximum of 57 gives the expression '57 number'. The rates are recomputed exactly as in
        // the select above, and every row sorts at the position of the highest line.
        gruoporgDataSet = gruoporgDataSet.copy().select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop",maxnumber+" number","1 gruop","8 order","null yrpg_sumname","yrpg_sykpbysj"
                ,"yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz"
                ,"yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn"
                ,"yrpg_sykpljsjwnhpcw","yrpg_sykpqntq","case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz"
                ,"case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1"
                ,"yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj"
                ,"case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz"
                ,"case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1"
                ,"null yrpg_viewsalesteam", "null yrpg_org", "null yrpg_proorg","yrpg_orgname","yrpg_proorgname","yrpg_xsebysj"
                ,"yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq"
                ,"case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz"
                ,"case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1"
                ,"yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj"
                ,"case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz"
                ,"case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex"
                ,"yrpg_sykpxssrtz","yrpg_sykpchtz" ,"yrpg_bysykpbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null  when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"
                ," yrpg_bysykpqntq"
                ,"case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz"
                ,"case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1"
                ,"yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1"
                ,"yrpg_cxqntq"
                ,"case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz"
                ,"case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1"
                ,"yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj"
                ,"yrpg_ljsykpxssr","yrpg_sykpljwnth","yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch"
                ,"yrpg_ljsykpljsj"
                ,"case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1"
                ,"yrpg_ljsykpqntq"
                ,"case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch"
                ,"yrpg_cxkplj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1"
                ,"yrpg_cxkpqntq"
                ,"case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz"
                ,"case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1"});
        // Hands back a copy of the finished set to query, which unions it with the other totals.
        return gruoporgDataSet.copy();
    }
	/**
	 * Builds the rev-prefixed figures per team number and org from LX bills, using quantity times
	 * yrpg_price1 rather than a stored amount. Four queries cover the chosen period, last year's
	 * same period and the two month-range lists, and are combined by full joins with key fallback.
	 * The result keys on yrpg_sales_team and yrpg_provincial_company, which query joins onto its
	 * own yrpg_sales_team and yrpg_org.
	 */
	private DataSet getSalesRevenue(ArrayList saleteamlist,long periodid,DynamicObject lastYearPeriodByDate
			,ArrayList<Long> lastAllMonthPeriod,ArrayList<Long> lastYearAllMonthPeriod) {

		// 径向收入 毛利润 当月和上年同规划期间
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
		invoiceFilter.and("yrpg_period","=" , periodid);
		// Only LX bills are read here; the invoice sections in query read the FP and QCFP types
		// instead.
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		invoiceFilter.and("billstatus", "=", "C");
		// Splits by quantity sign, not by order type: a positive yrpg_qty goes to posgrossamount,
		// a negative one to neggrossamount, and zero to neither. For example 20 units at a price
		// of 1500 give 20*1500/10000 = 3. yrpg_price1 is read on its own as well but is dropped by
		// the select below.
		String invoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField, new QFilter[] { invoiceFilter }, null);
		// Sums per team number and org, with nowmonthamount as the row-level pos plus neg.
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount as nowmonthamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("posgrossamount").sum("neggrossamount")
				.sum("nowmonthamount").finish();
		//上年收入
		QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
		// Last year's same period, as found in query.
		lastinvoiceFilter.and("yrpg_period.id","=" , lastYearPeriodByDate.getLong("id"));
		lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		lastinvoiceFilter.and("billstatus", "=", "C");
		// Same quantity-sign split for last year, with last-prefixed names.
		String lastinvoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastposgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastneggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField, new QFilter[] { lastinvoiceFilter }, null);
		lastinvoiceDataSet=lastinvoiceDataSet.select(new String[]{"lastposgrossamount","lastneggrossamount","lastposgrossamount+lastneggrossamount as lastyearamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("lastposgrossamount").sum("lastneggrossamount")
				.sum("lastyearamount").finish();

		// Full join on both keys, with the right keys renamed org and saleteam so a pair present
		// only last year can take them in the next select. That select also sets synaddamount =
		// (now - last)/last*100, or 0 when last is 0.
		invoiceDataSet=invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sales_team", "yrpg_sales_team").on("yrpg_provincial_company", "yrpg_provincial_company")
                .select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","yrpg_sales_team","yrpg_provincial_company"}
                ,new String[]{"lastyearamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

		//table收入
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","case when lastyearamount=0 then 0 else (nowmonthamount-lastyearamount)/lastyearamount*100 end synaddamount"
				,"CASE " +
				" WHEN yrpg_provincial_company IS NULL THEN org " +
				" ELSE yrpg_provincial_company " +
				" END AS yrpg_provincial_company","CASE " +
				" WHEN yrpg_sales_team IS NULL THEN saleteam " +
				" ELSE yrpg_sales_team " +
				" END AS yrpg_sales_team"});

		//当月上月收入
		QFilter lastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
		// Every period id in the month-range list passed in from query.
		lastmonthinvoiceFilter.and("yrpg_period.id","in" , lastAllMonthPeriod);
		lastmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		lastmonthinvoiceFilter.and("billstatus", "=", "C");
		// Same quantity-sign split for the month range, with lastmonth-prefixed names.
		String lastmonthinvoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthposgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthneggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet lastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthinvoiceField, new QFilter[] { lastmonthinvoiceFilter }, null);
		// One row per team number and org over all periods of the month range.
		lastmonthinvoiceDataSet=lastmonthinvoiceDataSet.select(new String[]{"lastmonthposgrossamount","lastmonthneggrossamount","lastmonthposgrossamount+lastmonthneggrossamount as lastmonthamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("lastmonthposgrossamount").sum("lastmonthneggrossamount")
				.sum("lastmonthamount").finish();

		//上年当月收入
		QFilter lastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
		// Last year's month-range list passed in from query.
		lastmonthyearinvoiceFilter.and("yrpg_period.id","in" , lastYearAllMonthPeriod);
		lastmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		lastmonthyearinvoiceFilter.and("billstatus", "=", "C");
		String lastmonthyearinvoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthyearposgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthyearneggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet lastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthyearinvoiceField, new QFilter[] { lastmonthyearinvoiceFilter }, null);
		// One row per team number and org over all periods of the last-year month range.
		lastmonthyearinvoiceDataSet=lastmonthyearinvoiceDataSet.select(new String[]{"lastmonthyearposgrossamount","lastmonthyearneggrossamount","lastmonthyearposgrossamount+lastmonthyearneggrossamount as lastmonthyearamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("lastmonthyearposgrossamount").sum("lastmonthyearneggrossamount")
				.sum("lastmonthyearamount").finish();


		// Adds lastmonthamount. The select after it defaults nowmonthamount and lastmonthamount to
		// 0 and sets actualamount to their sum, so a pair with no month-range bills gets 3 + 0 =
		// 3.
		invoiceDataSet=invoiceDataSet.fullJoin(lastmonthinvoiceDataSet).on("yrpg_sales_team", "yrpg_sales_team").on("yrpg_provincial_company", "yrpg_provincial_company")
				.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","synaddamount","yrpg_provincial_company","yrpg_sales_team"}
						,new String[]{"lastmonthamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

		// Merges keys again, since pairs found only in the month-range set arrive with null left
		// keys and take saleteam and org from the right side.
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","CASE WHEN nowmonthamount IS NULL THEN 0 ELSE nowmonthamount END AS nowmonthamount","lastyearamount","synaddamount","CASE WHEN lastmonthamount IS NULL THEN 0 ELSE lastmonthamount END AS lastmonthamount","(CASE WHEN nowmonthamount IS NULL THEN 0 ELSE nowmonthamount END)+(CASE WHEN lastmonthamount IS NULL THEN 0 ELSE lastmonthamount END) actualamount"
			,"CASE " +
				" WHEN yrpg_provincial_company IS NULL THEN org " +
				" ELSE yrpg_provincial_company " +
				" END AS yrpg_provincial_company","CASE " +
				" WHEN yrpg_sales_team IS NULL THEN saleteam " +
				" ELSE yrpg_sales_team " +
				" END AS yrpg_sales_team"});

		// Adds the last-year month-range totals, renaming their keys for the merge in the select
		// below.
		invoiceDataSet=invoiceDataSet.fullJoin(lastmonthyearinvoiceDataSet).on("yrpg_sales_team", "yrpg_sales_team").on("yrpg_provincial_company", "yrpg_provincial_company")
				.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","synaddamount","lastmonthamount","actualamount","yrpg_sales_team","yrpg_provincial_company"},
						new String[]{"lastmonthyearamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

		// Renames the columns to the rev prefix that query expects. revlastactualamount is last
		// year's period plus last year's month range with nulls taken as 0, and
		// revlastsynaddamount = (actualamount - that sum)/that sum*100, guarded to 0 when the sum
		// is 0; an actual of 6 against 5 gives 20.
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount revposgrossamount","neggrossamount revneggrossamount","nowmonthamount revnowmonthamount","lastyearamount revlastyearamount","synaddamount revsynaddamount","lastmonthamount revlastmonthamount","actualamount revactualamount","(CASE WHEN lastyearamount IS NULL THEN 0 ELSE lastyearamount END)+(CASE WHEN lastmonthyearamount IS NULL THEN 0 ELSE lastmonthyearamount END) revlastactualamount"
				,"case when lastyearamount+lastmonthyearamount=0 then 0 else (actualamount-(lastyearamount+lastmonthyearamount))/(lastyearamount+lastmonthyearamount)*100 end revlastsynaddamount"
				,"CASE " +
						" WHEN yrpg_provincial_company IS NULL THEN org " +
						" ELSE yrpg_provincial_company " +
						" END AS yrpg_provincial_company","CASE " +
						" WHEN yrpg_sales_team IS NULL THEN saleteam " +
						" ELSE yrpg_sales_team " +
						" END AS yrpg_sales_team"});
		// Returns one row per team number and org with nine rev columns and the two merged keys.
		return invoiceDataSet;
	}

    /*
     * Report data plugin that builds, per sale team code and org, this-period and prior-year invoice
     * totals plus project (LX) totals, each as a full join keyed on both columns.
     */
    //  查询出商业发票
    private DataSet getCommercialInvoicing(ArrayList saleteamlist,long periodid,DynamicObject lastYearPeriodByDate,ArrayList<Long> lastAllMonthPeriod,ArrayList<Long> lastYearAllMonthPeriod) {
        // Reads FP and QCFP invoice bills for the chosen period, this time summing
        // yrpg_sale_revenue instead of yrpg_amount1.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        invoiceFilter.and("yrpg_period", "=", periodid);
        invoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        invoiceFilter.and("billstatus","=","C");

        // Splits yrpg_sale_revenue into four columns in ten thousands. SO and YB go to
        // salerevenueamount. B1, CR, CB, GR, GB, and CV with a '0' yrpg_rep_invoicebillno, go to
        // thisreturnexchangeamount when dated before the lastYear cutoff. CR, CB, GR, GB and those
        // CV rows go to thisexchangeamount on or after it, and B1 to thisreturnamount on or after
        // it. CV rows with any other bill number reach none of the four.
        String invoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end salerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thisreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thisexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end thisreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField, new QFilter[]{invoiceFilter}, null);
        // Sums the four columns per team number and org; the org column keeps the name org that
        // query joins on.
        invoiceDataSet = invoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("salerevenueamount").sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").finish();

        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Last year's same period for the same invoice types and status.
        lastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lastinvoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastinvoiceFilter.and("billstatus","=","C");

        // The last-year queries test dates against a cutoff one year before the current one: for a
        // period year N the current cutoff is '(N-1)-12-26' and this one is '(N-2)-12-26'.
        int lastLastYear=lastYear-1;
        // Same four-way split for last year's same period, with last and thislast prefixes, tested
        // against lastLastYear.
        String lastinvoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end lastsalerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thislastreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end thislastexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end thislastreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField, new QFilter[]{lastinvoiceFilter}, null);
        // One row per team number and org for last year's same period.
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastsalerevenueamount").sum("thislastreturnexchangeamount").sum("thislastexchangeamount").sum("thislastreturnamount").finish();

        // Full join of the two periods, with the right keys renamed borg and saleteam so they can
        // fill in for pairs found only last year.
        invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","yrpg_sale_team_code","org"},new String[] {"lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // commersynaddamount = (salerevenueamount -
        // lastsalerevenueamount)/lastsalerevenueamount*100, or 0 when last year is 0; for example
        // 45 against 50 gives -10. Both keys fall back to their right-side copies.
        invoiceDataSet = invoiceDataSet.select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","case when lastsalerevenueamount=0 then 0 else (salerevenueamount-lastsalerevenueamount)/lastsalerevenueamount*100 end commersynaddamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"});

        QFilter lastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Every period id of the month range, with the current cutoff in the query text below.
        lastmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lastmonthinvoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastmonthinvoiceFilter.and("billstatus","=","C");
        // Same four-way split for the month range, compared with the current lastYear cutoff.
        String lastmonthinvoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end lastmonthsalerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastmonthreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastmonthexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end lastmonthreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthinvoiceField, new QFilter[]{lastmonthinvoiceFilter}, null);
        // One row per team number and org over the whole month range.
        lastmonthinvoiceDataSet = lastmonthinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastmonthsalerevenueamount").sum("lastmonthreturnexchangeamount").sum("lastmonthexchangeamount").sum("lastmonthreturnamount").finish();

        QFilter lastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Last year's month-range list; its query text below uses the lastLastYear cutoff.
        lastmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lastmonthyearinvoiceFilter.and("yrpg_billtype.number", "in", new String[] {"yrpg_exp_accountbill_FP","yrpg_exp_accountbill_QCFP"});
        lastmonthyearinvoiceFilter.and("billstatus","=","C");
        // Same four-way split for the last-year month range, with lastlast-prefixed names for the
        // three return and exchange columns.
        String lastmonthyearinvoiceField ="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue/10000 else 0 end lastmonthyearsalerevenueamount," +//销售金额
                "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date < '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastlastreturnexchangeamount," +//退货换货跨年
                "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' ) or (yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' and yrpg_rep_invoicebillno = '0')  then yrpg_sale_revenue/10000 else 0 end lastlastexchangeamount,"+
                "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '"+lastLastYear+"-12-26' then yrpg_sale_revenue/10000 else 0 end lastlastreturnamount,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthyearinvoiceField, new QFilter[]{lastmonthyearinvoiceFilter}, null);
        // One row per team number and org over the last-year month range.
        lastmonthyearinvoiceDataSet = lastmonthyearinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastmonthyearsalerevenueamount").sum("lastlastreturnexchangeamount").sum("lastlastexchangeamount").sum("lastlastreturnamount").finish();

        // The two month-range sets are joined with each other first and then merged into the
        // period set as one block.
        lastmonthinvoiceDataSet = lastmonthinvoiceDataSet.fullJoin(lastmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","yrpg_sale_team_code","org"},new String[] {"lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Key merge for the month-range block, so a pair present only in last year's range still
        // has both keys.
        lastmonthinvoiceDataSet = lastmonthinvoiceDataSet.select(new String[] {"lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"});

        // The right side lists its eight amount columns in a different order from the left; the
        // next select picks each column by name, so that order does not reach the result.
        invoiceDataSet = invoiceDataSet.fullJoin(lastmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","yrpg_sale_team_code","org"},
                new String[] {"lastmonthsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Cumulative total = period amount + month-list amount, e.g. 30 + 70 = 100. The cumulative
        // growth uses the same zero guard: 100 against a prior 80 gives 25. The cumulative totals
        // treat a side missing from the full join as 0.
        invoiceDataSet = invoiceDataSet.select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount",
                "(CASE WHEN salerevenueamount IS NULL THEN 0 ELSE salerevenueamount END)+(CASE WHEN lastmonthsalerevenueamount IS NULL THEN 0 ELSE lastmonthsalerevenueamount END) addupammount","(CASE WHEN lastsalerevenueamount IS NULL THEN 0 ELSE lastsalerevenueamount END)+(CASE WHEN lastmonthyearsalerevenueamount IS NULL THEN 0 ELSE lastmonthyearsalerevenueamount END) lastyearaddupamount","case when lastsalerevenueamount+lastmonthyearsalerevenueamount=0 then 0 else (salerevenueamount+lastmonthsalerevenueamount-(lastsalerevenueamount+lastmonthyearsalerevenueamount))/(lastsalerevenueamount+lastmonthyearsalerevenueamount)*100 end  lastcommersynaddamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});



        //查询出立项数据，先把立项数据join出来
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Project bills of the LX type for the chosen period, with the same team and status
        // filters.
        lxinvoiceFilter.and("yrpg_period", "=", periodid);
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");//立项
        lxinvoiceFilter.and("billstatus","=","C");

        // The LX columns take the whole yrpg_sale_revenue with no order-type split, so 80000 gives
        // 8.
        String lxinvoiceField ="yrpg_sale_revenue/10000 salerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
        // One row per team number and org for the chosen period.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("salerevenueamount").finish();
        //查出上年立项数据
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Last year's same period for the LX bills.
        lxlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");//立项
        lxlastinvoiceFilter.and("billstatus","=","C");

        String lxlastinvoiceField ="yrpg_sale_revenue/10000 lastsalerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter}, null);
        // One row per team number and org for last year's LX bills.
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("lastsalerevenueamount").finish();

        // Full join of the two LX periods, with renamed right keys for the fallback.
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","yrpg_sale_team_code","org"},new String[] {"lastsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // LX growth commersynaddamount = (this - last)/last*100, or 0 when last year is 0. It is
        // later renamed lxcommersynaddamount.
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] {"salerevenueamount","lastsalerevenueamount","case when lastsalerevenueamount=0 then 0 else (salerevenueamount-lastsalerevenueamount)/lastsalerevenueamount*100 end commersynaddamount","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        //查询立项数据上月
        QFilter lxlastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Every id of the month range for the LX bills.
        lxlastmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxlastmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");//立项
        lxlastmonthinvoiceFilter.and("billstatus","=","C");

        String lxlastmonthinvoiceField ="yrpg_sale_revenue/10000 lastmonthsalerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastmonthinvoiceField, new QFilter[]{lxlastmonthinvoiceFilter}, null);
        lxlastmonthinvoiceDataSet = lxlastmonthinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("lastmonthsalerevenueamount").finish();

        //查找出立项去年当月数据
        QFilter lxlastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Every id of the last-year month range for the LX bills.
        lxlastmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxlastmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        lxlastmonthyearinvoiceFilter.and("billstatus","=","C");

        String lxlastmonthyearinvoiceField ="yrpg_sale_revenue/10000 lastmonthyearsalerevenueamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastmonthyearinvoiceField, new QFilter[]{lxlastmonthyearinvoiceFilter}, null);
        lxlastmonthyearinvoiceDataSet = lxlastmonthyearinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("lastmonthyearsalerevenueamount").finish();

        //上月数据和去年同期数据汇总
        lxlastmonthinvoiceDataSet = lxlastmonthinvoiceDataSet.fullJoin(lxlastmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"lastmonthsalerevenueamount","yrpg_sale_team_code","org"},
                new String[] {"lastmonthyearsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Key merge for the LX month-range block.
        lxlastmonthinvoiceDataSet = lxlastmonthinvoiceDataSet.select(new String[] {"lastmonthsalerevenueamount","lastmonthyearsalerevenueamount","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        //立项当月、去年数据与立项月数据汇总
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","lastsalerevenueamount","commersynaddamount","yrpg_sale_team_code","org"},
                new String[] {"lastmonthsalerevenueamount","lastmonthyearsalerevenueamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Renames the LX columns with the lx prefix. lxaddupammount is this period plus the month
        // range with nulls as 0, lxlastyearaddupamount is the same for last year, and
        // lxlastcommersynaddamount is the growth of the first over the second, or 0 when the
        // last-year base is 0.
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] {"salerevenueamount lxsalerevenueamount","lastsalerevenueamount lxlastsalerevenueamount","commersynaddamount lxcommersynaddamount","lastmonthsalerevenueamount lxlastmonthsalerevenueamount","lastmonthyearsalerevenueamount lxlastmonthyearsalerevenueamount",
                "(CASE WHEN salerevenueamount IS NULL THEN 0 ELSE salerevenueamount END)+(CASE WHEN lastmonthsalerevenueamount IS NULL THEN 0 ELSE lastmonthsalerevenueamount END) lxaddupammount","(CASE WHEN lastsalerevenueamount IS NULL THEN 0 ELSE lastsalerevenueamount END)+(CASE WHEN lastmonthyearsalerevenueamount IS NULL THEN 0 ELSE lastmonthyearsalerevenueamount END) lxlastyearaddupamount",
                "case when lastsalerevenueamount+lastmonthyearsalerevenueamount=0 then 0 else (salerevenueamount+lastmonthsalerevenueamount-(lastsalerevenueamount+lastmonthyearsalerevenueamount))/(lastsalerevenueamount+lastmonthyearsalerevenueamount)*100 end lxlastcommersynaddamount","CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        //汇总立项和商业发票数据
        invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org").select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount",
                " addupammount","lastyearaddupamount","lastcommersynaddamount","yrpg_sale_team_code","org"}, new String[] {"lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Final key merge. Commercial and lx columns sit side by side per team number and org, and
        // the lx columns stay null for pairs without LX bills.
        invoiceDataSet = invoiceDataSet.select(new String[] {"salerevenueamount","thisreturnexchangeamount","thisexchangeamount","thisreturnamount","lastsalerevenueamount","thislastreturnexchangeamount","thislastexchangeamount","thislastreturnamount","commersynaddamount","lastmonthsalerevenueamount","lastmonthreturnexchangeamount","lastmonthexchangeamount","lastmonthreturnamount","lastmonthyearsalerevenueamount","lastlastreturnexchangeamount","lastlastexchangeamount","lastlastreturnamount",
                " addupammount","lastyearaddupamount","lastcommersynaddamount","lxsalerevenueamount","lxlastsalerevenueamount","lxcommersynaddamount","lxlastmonthsalerevenueamount","lxlastmonthyearsalerevenueamount","lxaddupammount","lxlastyearaddupamount","lxlastcommersynaddamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        // Returns the commercial and lx columns keyed on yrpg_sale_team_code and org, the names
        // query joins on.
        return invoiceDataSet;
    }

    /**
     * 按销售团队、组织汇总已审核的报表调整单调整数（单位：万元）
     */
    private DataSet getAjustInvoicing(ArrayList saleteamlist, long periodid,
                                      DynamicObject lastYearPeriodByDate, ArrayList<Long> lastAllMonthPeriod, ArrayList lastYearAllMonthPeriod){
        // 调整数
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Every block below reads BBTZ bills and sums yrpg_adjust_amount in ten thousands per team
        // number and org. Blocks differ only in adjust type code and period filter. Codes 04 and
        // 08 feed the unprefixed columns, 01 and 07 the lx ones, 05 and 06 the act ones, and 02
        // and 03 the lxact ones; the second code of each pair gives the columns containing 'last'.
        // In query, the act columns adjust the invoice fields and lxact the rev fields.
        invoiceFilter.and("yrpg_period", "=", periodid);
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // Adjust type '04' in the chosen period gives adjustamount.
        invoiceFilter.and("yrpg_adjust_type", "=", "04");
        invoiceFilter.and("billstatus", "=", "C");
        // An adjust amount of 12000 becomes 1.2 here.
        String invoiceField = "yrpg_adjust_amount/10000 adjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField, new QFilter[]{invoiceFilter}, null);
        // A pair with several type '04' bills in the period yields one row holding their total.
        invoiceDataSet = invoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("adjustamount").finish();

        // 上年调整数
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Same period as adjustamount. The 'last' in lastadjustamount comes from adjust type '08',
        // not from a last-year period.
        lastinvoiceFilter.and("yrpg_period", "=", periodid);
        lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // Type '08' rows give lastadjustamount.
        lastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        lastinvoiceFilter.and("billstatus", "=", "C");
        String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField, new QFilter[]{lastinvoiceFilter}, null);
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lastadjustamount").finish();
        // Full join of types '04' and '08' on team number and org, with the right keys renamed
        // borg and saleteam.
        invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","yrpg_sale_team_code","org"},new String[]{"lastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Keys fall back to saleteam and borg for pairs that had only type '08' rows.
        invoiceDataSet = invoiceDataSet.select(new String[]{
                "adjustamount",
                "lastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 年调整数
        QFilter yearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // The year columns use last year's same period passed in from query.
        yearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        yearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // Type '04' in last year's same period gives yearadjustamount.
        yearinvoiceFilter.and("yrpg_adjust_type", "=", "04");
        yearinvoiceFilter.and("billstatus", "=", "C");
        String yearinvoiceField = "yrpg_adjust_amount/10000 yearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet yearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", yearinvoiceField, new QFilter[]{yearinvoiceFilter}, null);
        yearinvoiceDataSet = yearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("yearadjustamount").finish();

        // 上年年调整数
        QFilter yearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '08' in last year's same period gives yearlastadjustamount.
        yearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        yearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        yearlastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        yearlastinvoiceFilter.and("billstatus", "=", "C");
        String yearlastinvoiceField = "yrpg_adjust_amount/10000 yearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet yearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", yearlastinvoiceField, new QFilter[]{yearlastinvoiceFilter}, null);
        yearlastinvoiceDataSet = yearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("yearlastadjustamount").finish();

        // Joins the two last-year-period columns on both keys.
        yearinvoiceDataSet= yearinvoiceDataSet.fullJoin(yearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"yearadjustamount","yrpg_sale_team_code","org"},new String[]{"yearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        yearinvoiceDataSet = yearinvoiceDataSet.select(new String[]{
                "yearadjustamount",
                "yearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Adds the year pair to the period pair. Amounts missing on one side stay null; only the
        // keys are merged.
        invoiceDataSet = invoiceDataSet.fullJoin(yearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"yearadjustamount","yearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        // Four unprefixed columns so far, with merged keys.
        invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 月调整数
        QFilter monthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // The month columns sum type '04' over every id of the month-range list.
        monthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        monthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthinvoiceFilter.and("yrpg_adjust_type", "=", "04");
        monthinvoiceFilter.and("billstatus", "=", "C");
        String monthinvoiceField = "yrpg_adjust_amount/10000 monthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthinvoiceField, new QFilter[]{monthinvoiceFilter}, null);
        monthinvoiceDataSet = monthinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthadjustamount").finish();

        // 本月上年调整数
        QFilter monthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '08' over the same month-range list gives monthlastadjustamount.
        monthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        monthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthlastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        monthlastinvoiceFilter.and("billstatus", "=", "C");
        String monthlastinvoiceField = "yrpg_adjust_amount/10000 monthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthlastinvoiceField, new QFilter[]{monthlastinvoiceFilter}, null);
        monthlastinvoiceDataSet = monthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthlastadjustamount").finish();

        // Joins the two month-range columns on both keys.
        monthinvoiceDataSet = monthinvoiceDataSet.fullJoin(monthlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"monthadjustamount","yrpg_sale_team_code","org"},new String[]{"monthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        monthinvoiceDataSet = monthinvoiceDataSet.select(new String[]{
                "monthadjustamount",
                "monthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年调整数
        QFilter monthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '04' over the last-year month-range list gives monthyearadjustamount.
        monthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        monthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthyearinvoiceFilter.and("yrpg_adjust_type", "=", "04");
        monthyearinvoiceFilter.and("billstatus", "=", "C");
        String monthyearinvoiceField = "yrpg_adjust_amount/10000 monthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthyearinvoiceField, new QFilter[]{monthyearinvoiceFilter}, null);
        monthyearinvoiceDataSet = monthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthyearadjustamount").finish();

        // 本月上年同期调整数
        QFilter monthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '08' over the last-year month-range list gives monthyearlastadjustamount.
        monthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        monthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        monthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String monthyearlastinvoiceField = "yrpg_adjust_amount/10000 monthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthyearlastinvoiceField, new QFilter[]{monthyearlastinvoiceFilter}, null);
        monthyearlastinvoiceDataSet = monthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthyearlastadjustamount").finish();

        // Joins the two last-year month-range columns.
        monthyearinvoiceDataSet = monthyearinvoiceDataSet.fullJoin(monthyearlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"monthyearadjustamount","yrpg_sale_team_code","org"},new String[]{"monthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        monthyearinvoiceDataSet = monthyearinvoiceDataSet.select(new String[]{
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the month and month-year pairs into four columns.
        monthinvoiceDataSet = monthinvoiceDataSet.fullJoin(monthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"monthadjustamount","monthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"monthyearadjustamount","monthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        monthinvoiceDataSet = monthinvoiceDataSet.select(new String[]{"monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // Combines the period and month blocks into the eight unprefixed adjustment columns.
        invoiceDataSet = invoiceDataSet.fullJoin(monthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Eight unprefixed columns per team number and org, keys merged.
        invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 零星调整数
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Adjust type '01' in the chosen period gives lxadjustamount.
        lxinvoiceFilter.and("yrpg_period", "=", periodid);
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxinvoiceFilter.and("billstatus", "=", "C");
        String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxadjustamount").finish();


        // 上年零星调整数
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '07' in the chosen period gives lxlastadjustamount.
        lxlastinvoiceFilter.and("yrpg_period", "=", periodid);
        lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxlastinvoiceFilter.and("billstatus", "=", "C");
        String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet =QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter}, null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxlastadjustamount").finish();

        // Joins the two lx period columns on both keys.
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxadjustamount","yrpg_sale_team_code","org"},new String[]{"lxlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{
                "lxadjustamount",
                "lxlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 年零星调整数
        QFilter lxyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '01' in last year's same period gives lxyearadjustamount.
        lxyearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxyearinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxyearinvoiceFilter.and("billstatus", "=", "C");
        String lxyearinvoiceField = "yrpg_adjust_amount/10000 lxyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxyearinvoiceField, new QFilter[]{lxyearinvoiceFilter}, null);
        lxyearinvoiceDataSet = lxyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxyearadjustamount").finish();

        // 上年年零星调整数
        QFilter lxyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '07' in last year's same period gives lxyearlastadjustamount.
        lxyearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxyearlastinvoiceField = "yrpg_adjust_amount/10000 lxyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxyearlastinvoiceField, new QFilter[]{lxyearlastinvoiceFilter}, null);
        lxyearlastinvoiceDataSet = lxyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxyearlastadjustamount").finish();
        lxyearinvoiceDataSet = lxyearinvoiceDataSet.fullJoin(lxyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxyearadjustamount","yrpg_sale_team_code","org"},new String[]{"lxyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        lxyearinvoiceDataSet = lxyearinvoiceDataSet.select(new String[]{
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the lx period and last-year-period pairs.
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxadjustamount","lxlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxyearadjustamount","lxyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{"lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 零星月调整数
        QFilter lxmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '01' over the month-range list gives lxmonthadjustamount.
        lxmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxmonthinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthinvoiceField = "yrpg_adjust_amount/10000 lxmonthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthinvoiceField, new QFilter[]{lxmonthinvoiceFilter}, null);
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthadjustamount").finish();

        // 本月上年零星调整数
        QFilter lxmonthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '07' over the month-range list gives lxmonthlastadjustamount.
        lxmonthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxmonthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxmonthlastinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthlastinvoiceField = "yrpg_adjust_amount/10000 lxmonthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthlastinvoiceField, new QFilter[]{lxmonthlastinvoiceFilter}, null);
        lxmonthlastinvoiceDataSet = lxmonthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthlastadjustamount").finish();

        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.fullJoin(lxmonthlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxmonthadjustamount","yrpg_sale_team_code","org"},new String[]{"lxmonthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.select(new String[]{
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年零星调整数
        QFilter lxmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '01' over the last-year month range gives lxmonthyearadjustamount.
        lxmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthyearinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxmonthyearinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthyearinvoiceField = "yrpg_adjust_amount/10000 lxmonthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthyearinvoiceField, new QFilter[]{lxmonthyearinvoiceFilter}, null);
        lxmonthyearinvoiceDataSet = lxmonthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthyearadjustamount").finish();

        // 本月上年同期零星调整数
        QFilter lxmonthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '07' over the last-year month range gives lxmonthyearlastadjustamount.
        lxmonthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxmonthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxmonthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthyearlastinvoiceField = "yrpg_adjust_amount/10000 lxmonthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthyearlastinvoiceField, new QFilter[]{lxmonthyearlastinvoiceFilter}, null);
        lxmonthyearlastinvoiceDataSet = lxmonthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthyearlastadjustamount").finish();

        lxmonthyearinvoiceDataSet = lxmonthyearinvoiceDataSet.fullJoin(lxmonthyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxmonthyearadjustamount","yrpg_sale_team_code","org"},new String[]{"lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxmonthyearinvoiceDataSet = lxmonthyearinvoiceDataSet.select(new String[]{
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the lx month and month-year pairs.
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.fullJoin(lxmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxmonthadjustamount","lxmonthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxmonthyearadjustamount","lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.select(new String[]{"lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // Combines the lx period and month blocks into eight lx columns.
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{"lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // Joins the eight unprefixed and eight lx columns. Amounts stay null where a pair had no
        // rows of a given type; query replaces those nulls with 0 after its own join.
        invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount","monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // Sixteen columns per team number and org, keys merged.
        invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount",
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
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        // 实际调整数
        QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Adjust type '05' in the chosen period gives actadjustamount, which query adds to the
        // invoice gross figures.
        actinvoiceFilter.and("yrpg_period", "=", periodid);
        actinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actinvoiceFilter.and("billstatus", "=", "C");
        String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actinvoiceField, new QFilter[]{actinvoiceFilter}, null);
        actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actadjustamount").finish();

        // 上年实际调整数
        QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '06' in the chosen period gives actlastadjustamount.
        actlastinvoiceFilter.and("yrpg_period", "=", periodid);
        actlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actlastinvoiceFilter.and("billstatus", "=", "C");
        String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actlastinvoiceField, new QFilter[]{actlastinvoiceFilter}, null);
        actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actlastadjustamount").finish();

        // Joins the two act period columns on both keys.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount","yrpg_sale_team_code","org"},new String[]{"actlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{
                "actadjustamount",
                "actlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 实际年调整数
        QFilter actyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '05' in last year's same period gives actyearadjustamount.
        actyearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        actyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actyearinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actyearinvoiceFilter.and("billstatus", "=", "C");
        String actyearinvoiceField = "yrpg_adjust_amount/10000 actyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actyearinvoiceField, new QFilter[]{actyearinvoiceFilter}, null);
        actyearinvoiceDataSet = actyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actyearadjustamount").finish();

        // 上年实际年调整数
        QFilter actyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '06' in last year's same period gives actyearlastadjustamount.
        actyearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        actyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actyearlastinvoiceFilter.and("billstatus", "=", "C");
        String actyearlastinvoiceField = "yrpg_adjust_amount/10000 actyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actyearlastinvoiceField, new QFilter[]{actyearlastinvoiceFilter}, null);
        actyearlastinvoiceDataSet = actyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actyearlastadjustamount").finish();

        actyearinvoiceDataSet = actyearinvoiceDataSet.fullJoin(actyearlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actyearinvoiceDataSet = actyearinvoiceDataSet.select(new String[]{
                "actyearadjustamount",
                "actyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the act period and last-year-period pairs.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actyearinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount","actlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actyearadjustamount","actyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{"actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 实际月调整数
        QFilter actmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '05' over the month-range list gives actmonthadjustamount.
        actmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        actmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actmonthinvoiceFilter.and("billstatus", "=", "C");
        String actmonthinvoiceField = "yrpg_adjust_amount/10000 actmonthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthinvoiceField, new QFilter[]{actmonthinvoiceFilter}, null);
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("actmonthadjustamount").finish();

        // 本月上年实际调整数
        QFilter actmonthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '06' over the month-range list gives actmonthlastadjustamount.
        actmonthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        actmonthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actmonthlastinvoiceFilter.and("billstatus", "=", "C");
        String actmonthlastinvoiceField = "yrpg_adjust_amount/10000 actmonthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthlastinvoiceField, new QFilter[]{actmonthlastinvoiceFilter}, null);
        actmonthlastinvoiceDataSet = actmonthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actmonthlastadjustamount").finish();

        actmonthinvoiceDataSet = actmonthinvoiceDataSet.fullJoin(actmonthlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actmonthadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.select(new String[]{
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年实际调整数
        QFilter actmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '05' over the last-year month range gives actmonthyearadjustamount.
        actmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        actmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthyearinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actmonthyearinvoiceFilter.and("billstatus", "=", "C");
        String actmonthyearinvoiceField = "yrpg_adjust_amount/10000 actmonthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthyearinvoiceField, new QFilter[]{actmonthyearinvoiceFilter}, null);
        actmonthyearinvoiceDataSet = actmonthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actmonthyearadjustamount").finish();

        // 本月上年同期实际调整数
        QFilter actmonthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '06' over the last-year month range gives actmonthyearlastadjustamount.
        actmonthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        actmonthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actmonthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String actmonthyearlastinvoiceField = "yrpg_adjust_amount/10000 actmonthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthyearlastinvoiceField, new QFilter[]{actmonthyearlastinvoiceFilter}, null);
        actmonthyearlastinvoiceDataSet = actmonthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actmonthyearlastadjustamount").finish();

        actmonthyearinvoiceDataSet = actmonthyearinvoiceDataSet.fullJoin(actmonthyearlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actmonthyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actmonthyearinvoiceDataSet = actmonthyearinvoiceDataSet.select(new String[]{
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the act month and month-year pairs.
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.fullJoin(actmonthyearinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actmonthadjustamount","actmonthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthyearadjustamount","actmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.select(new String[]{
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the act period and month blocks into eight act columns.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actmonthinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthadjustamount","actmonthlastadjustamount","actmonthyearadjustamount","actmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{
                "actadjustamount",
                "actlastadjustamount",
                "actyearadjustamount",
                "actyearlastadjustamount",
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });


        // 零星实际调整数
        QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Adjust type '02' in the chosen period gives lxactadjustamount, which query adds to the
        // rev figures.
        lxactinvoiceFilter.and("yrpg_period", "=", periodid);
        lxactinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactinvoiceFilter.and("billstatus", "=", "C");
        String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactinvoiceField, new QFilter[]{lxactinvoiceFilter}, null);
        lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactadjustamount").finish();

        // 上年零星实际调整数
        QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '03' in the chosen period gives lxactlastadjustamount.
        lxactlastinvoiceFilter.and("yrpg_period", "=", periodid);
        lxactlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactlastinvoiceField, new QFilter[]{lxactlastinvoiceFilter}, null);
        lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactlastadjustamount").finish();

        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{
                "lxactadjustamount",
                "lxactlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 零星实际年调整数
        QFilter lxactyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '02' in last year's same period gives lxactyearadjustamount.
        lxactyearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxactyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactyearinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactyearinvoiceFilter.and("billstatus", "=", "C");
        String lxactyearinvoiceField = "yrpg_adjust_amount/10000 lxactyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactyearinvoiceField, new QFilter[]{lxactyearinvoiceFilter}, null);
        lxactyearinvoiceDataSet = lxactyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactyearadjustamount").finish();

        // 上年零星实际年调整数
        QFilter lxactyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '03' in last year's same period gives lxactyearlastadjustamount.
        lxactyearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxactyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactyearlastinvoiceField = "yrpg_adjust_amount/10000 lxactyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactyearlastinvoiceField, new QFilter[]{lxactyearlastinvoiceFilter}, null);
        lxactyearlastinvoiceDataSet = lxactyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactyearlastadjustamount").finish();

        lxactyearinvoiceDataSet = lxactyearinvoiceDataSet.fullJoin(lxactyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactyearinvoiceDataSet = lxactyearinvoiceDataSet.select(new String[]{
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the lxact period and last-year-period pairs.
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactyearinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactadjustamount","lxactlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactyearadjustamount","lxactyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{"lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 零星实际月调整数
        QFilter lxactmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '02' over the month-range list gives lxactmonthadjustamount.
        lxactmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxactmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactmonthinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthinvoiceField = "yrpg_adjust_amount/10000 lxactmonthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthinvoiceField, new QFilter[]{lxactmonthinvoiceFilter}, null);
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthadjustamount").finish();

        // 本月上年零星实际调整数
        QFilter lxactmonthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '03' over the month-range list gives lxactmonthlastadjustamount.
        lxactmonthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxactmonthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactmonthlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthlastinvoiceField = "yrpg_adjust_amount/10000 lxactmonthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthlastinvoiceField, new QFilter[]{lxactmonthlastinvoiceFilter}, null);
        lxactmonthlastinvoiceDataSet = lxactmonthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthlastadjustamount").finish();

        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.fullJoin(lxactmonthlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactmonthadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.select(new String[]{
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年零星实际调整数
        QFilter lxactmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '02' over the last-year month range gives lxactmonthyearadjustamount.
        lxactmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxactmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthyearinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactmonthyearinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthyearinvoiceField = "yrpg_adjust_amount/10000 lxactmonthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthyearinvoiceField, new QFilter[]{lxactmonthyearinvoiceFilter}, null);
        lxactmonthyearinvoiceDataSet = lxactmonthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthyearadjustamount").finish();

        // 本月上年同期零星实际调整数
        QFilter lxactmonthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // Type '03' over the last-year month range gives lxactmonthyearlastadjustamount.
        lxactmonthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxactmonthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactmonthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthyearlastinvoiceField = "yrpg_adjust_amount/10000 lxactmonthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthyearlastinvoiceField, new QFilter[]{lxactmonthyearlastinvoiceFilter}, null);
        lxactmonthyearlastinvoiceDataSet = lxactmonthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthyearlastadjustamount").finish();

        lxactmonthyearinvoiceDataSet = lxactmonthyearinvoiceDataSet.fullJoin(lxactmonthyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactmonthyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactmonthyearinvoiceDataSet = lxactmonthyearinvoiceDataSet.select(new String[]{
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // Combines the lxact month and month-year pairs.
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.fullJoin(lxactmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactmonthadjustamount","lxactmonthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthyearadjustamount","lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.select(new String[]{
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // Combines the lxact period and month blocks into eight lxact columns.
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactadjustamount","lxactlastadjustamount","lxactyearadjustamount","lxactyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthadjustamount","lxactmonthlastadjustamount","lxactmonthyearadjustamount","lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();


        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{"lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // Joins the act and lxact blocks into sixteen columns.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(lxactinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount",
                                "actlastadjustamount",
                                "actyearadjustamount",
                                "actyearlastadjustamount",
                                "actmonthadjustamount",
                                "actmonthlastadjustamount",
                                "actmonthyearadjustamount",
                                "actmonthyearlastadjustamount",
                                "yrpg_sale_team_code","org"},
                        new String[]{"lxactadjustamount",
                                "lxactlastadjustamount",
                                "lxactyearadjustamount",
                                "lxactyearlastadjustamount",
                                "lxactmonthadjustamount",
                                "lxactmonthlastadjustamount",
                                "lxactmonthyearadjustamount",
                                "lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        // Key merge for the sixteen actual-adjustment columns.
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{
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
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // Final join of the sixteen adjustment columns with the sixteen actual-adjustment columns
        // on team number and org.
        invoiceDataSet = invoiceDataSet.fullJoin(actinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount",
                                "monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount",

                                "lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount",
                                "yrpg_sale_team_code","org"},
                        new String[]{"actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount","actmonthadjustamount","actmonthlastadjustamount","actmonthyearadjustamount","actmonthyearlastadjustamount",
                                "lxactadjustamount","lxactlastadjustamount","lxactyearadjustamount","lxactyearlastadjustamount","lxactmonthadjustamount","lxactmonthlastadjustamount","lxactmonthyearadjustamount","lxactmonthyearlastadjustamount",
                                "org borg","yrpg_sale_team_code saleteam"}).finish();

        // Thirty-two amount columns plus merged keys. query reads them by these exact names, so a
        // rename here has to be repeated in its join and in its null-default select.
        invoiceDataSet = invoiceDataSet.select(new String[]{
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
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        // Returns one row per team number and org that had any BBTZ bill of the listed types.
        return invoiceDataSet;
    }

    /**
     * Retitles the header for the chosen period. yrpg_period is read from the current query
     * parameters without a null check, so the filter has to be set when the columns are built.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Uses the same filter object that query reads, so the caption and the rows describe the
        // same period.
        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject period =filter.getDynamicObject("yrpg_period");
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");

        // Walks only the top-level entries of the list; a group nested inside another group is not
        // inspected.
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportColumn = columns.get(i);
            reportColumn.getCaption();
            // 将模板分组标题替换为所选期间的年月
            if(new LocaleString("2024年*月经营工作报表").equals(reportColumn.getCaption())){
                // The entry whose caption matches is expected to be a ReportColumnGroup, and the
                // cast relies on that.
                ReportColumnGroup reportColumn1 = (ReportColumnGroup) reportColumn;
                // Builds the caption from the period year and period number: year N and period 3
                // give N, the year character, 3, then the same suffix text as the template.
                reportColumn1.setCaption(new LocaleString( String.valueOf(periodyear) +"年" +String.valueOf(periodnumber) + "月经营工作报表"));
            }
            }
        // Hands the edited list to the base class and returns its result.
        return super.getColumns(columns);
        }

}
