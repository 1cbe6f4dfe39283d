/*
 * Builds a sales-performance report from approved account bills, with one row set for each
 * salesperson, sales team and organization. It compares the selected period with the period ids
 * that CommonUtils returns for earlier months and for the previous year. query reads the filter
 * and builds a staff roster with getOperator. It builds four amount slices with getAmountData,
 * which uses getOperator and joinAmountData, and left-joins those slices onto the roster. For each
 * selected team code 01 to 04, getDataSetByType appends staff rows and a team-total row, and
 * getCombineDataSet gathers per-team totals that become a grand total, with a base-level subtotal
 * when 03 and 04 are both chosen. Amounts are divided by 10000 and rates become text with a
 * percent sign, while getColumns puts the chosen year and period number into a caption.
 */
package yrpg.slm.exp.rpt;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * Report data plugin: query produces the rows and getColumns adjusts a caption; the helper methods
 * keep no state between calls and share only the ACCOUNTBILL constant.
 */
public class BusinessInvoiceTestReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin{
    /**
     * Entity queried for both the staff roster and the three amount kinds: sales revenue,
     * adjustment amount with adjust type 04 and adjustment amount with adjust type 08.
     */
    private static final String ACCOUNTBILL = "yrpg_exp_accountbill";
 

    /**
     * Runs the whole report for the filter in reportQueryParam; the second argument is not read.
     * It returns per-team blocks followed by total rows, or the roster as it is when no bill
     * matches.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable { 
        FilterInfo filter = reportQueryParam.getFilter();
        // The sales-team multi-select is read without a null check, so it must be filled in; its
        // ids restrict every bill query and its numbers decide which team sections (01 to 04) are
        // built further down.
        DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
        List<Object> salesTeamIds = salesTeam.stream().map(team -> team.getPkValue()).collect(Collectors.toList());
        List<String> salesTeamNums = salesTeam.stream().map(team -> team.getString("number")).collect(Collectors.toList());
        // qFilter is the shared base condition (selected teams, selected organization, bill status
        // C) that every later bill query ANDs in; the results of the and calls below are
        // discarded, so they extend qFilter itself.
        QFilter qFilter = new QFilter("yrpg_sale_team_code.id", "in", salesTeamIds);
        // The cast unboxes the primary key, so the organization filter must be set and its key
        // must be a Long.
        long orgId = (long)filter.getDynamicObject("yrpg_orgfield").getPkValue();
        qFilter.and(new QFilter("org.id", "=", orgId));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        // month is later multiplied into the cumulative completion-rate denominators, and year
        // selects which index bills apply.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        Date begindate = period.getDate("begindate");
        int month = period.getInt("periodnumber");
        int year = period.getInt("periodyear");
        // The period type id is passed to the CommonUtils lookup for the matching period one year
        // back.
        long periodtypeid = period.getLong("periodtype.id");
        //查询周期
        List<Long> periods = new ArrayList<>();
        // periods collects every period id the roster query must cover: this period, the
        // prior-year match, and the two lists from CommonUtils used as earlier months this year
        // and last year.
        Long thisPeriod = period.getLong("id");
        periods.add(thisPeriod);
        DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(month, year, null, periodtypeid);
        // When no prior-year period is found the id stays 0, so the roster list and the prior-year
        // filters below still get a non-null value.
        Long thisPeriodLastYear = 0L;
        if(lastYearPeriodByDate!=null) {
            thisPeriodLastYear = lastYearPeriodByDate.getLong("id");
        }
        periods.add(thisPeriodLastYear);
        // lastPeriod and lastPeriodLastYear are reused as the in-lists of the second and fourth
        // amount slices, so they must hold the same ids that went into periods.
        ArrayList<Long> lastPeriod = CommonUtils.getLastAllMonthPeriod(thisPeriod);
        periods.addAll(lastPeriod);
        ArrayList<Long> lastPeriodLastYear = CommonUtils.getLastYearAllMonthPeriod(thisPeriod);
        periods.addAll(lastPeriodLastYear);

        //查人员，单据类型业务金额，手工调整收入，手工调整差错
        QFilter operatorQfilter = new QFilter("yrpg_period.id", "in", periods);
        // Building blocks for the slices: bill type name invoice accounting selects sales revenue,
        // bill type name report adjustment combined with adjust type 04 or 08 selects the two
        // adjustment kinds.
        QFilter lxhsbillType = new QFilter("yrpg_billtype.name", "=", "发票核算");
        QFilter bbtzbillType = new QFilter("yrpg_billtype.name", "=", "报表调整");
        
        QFilter lxxsAdjustType = new QFilter("yrpg_adjust_type", "=", "04");
        QFilter lxchAdjustType = new QFilter("yrpg_adjust_type", "=", "08");
        List<String> types = new ArrayList<>();
        types.add("发票核算");
        types.add("报表调整");
        // typeQFilter is the roster condition of one slice: either of the two bill type names.
        QFilter typeQFilter = new QFilter("yrpg_billtype.name", "in", types);
        // The period and team/org/status conditions are ANDed with a group that accepts either
        // bill type or either adjust type.
        operatorQfilter.and(qFilter).and(new QFilter("yrpg_billtype.name", "in", types).or(new QFilter("yrpg_adjust_type", "=", "04")).or(new QFilter("yrpg_adjust_type", "=", "08")));
        // The roster holds each distinct staff number, staff name, org and team seen in any of the
        // periods, so staff with figures in only some slices still get one row, with nulls in the
        // others.
        DataSet ds = getOperator(operatorQfilter);
        // With no matching bills at all the roster is returned directly and none of the slice
        // queries run.
        if(ds == null || ds.isEmpty()) {
            return ds;
        }
        // Each slice uses four filters of the same shape: roster (either bill type), sales
        // revenue, type 04 adjustment and type 08 adjustment, each ANDed with the shared base
        // condition.
        QFilter thisQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        thisQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        saleAmountQFilter.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        saleAdjustQFilter.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        saleCHQFilter.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
       
        
        //本月数据
        DataSet thisDs  = getAmountData(thisQFilter, saleAmountQFilter, saleAdjustQFilter, saleCHQFilter);

        //以前各月数据
        QFilter lastQFilter = new QFilter("yrpg_period.id", "in", lastPeriod);
        // The earlier-months slice uses in, so amounts across all those periods are summed per
        // staff key inside joinAmountData.
        lastQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
        saleAmountQFilterlast.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
        saleAdjustQFilterlast.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
        saleCHQFilterlast.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        DataSet lastDs = getAmountData(lastQFilter, saleAmountQFilterlast, saleAdjustQFilterlast, saleCHQFilterlast);

        //去年当月的数据
        QFilter thislastYearQFilter = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        // Same month of the previous year; if getAmountData finds no roster rows for it, it
        // returns null, which the join step below handles.
        thislastYearQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        saleAmountQFilterthislastYear.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        saleAdjustQFilterthislastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        saleCHQFilterthislastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        DataSet thislastYearDs = getAmountData(thislastYearQFilter, saleAmountQFilterthislastYear, saleAdjustQFilterthislastYear, saleCHQFilterthislastYear);
        
        //去年以前各月的数据
        QFilter lastLastYearQFilter = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        // Earlier months of the previous year, built the same way; their sums feed the prior-year
        // cumulative totals.
        lastLastYearQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        saleAmountQFilterlastLastYear.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        saleAdjustQFilterlastLastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        saleCHQFilterlastLastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        DataSet lastLastYearDs = getAmountData(lastLastYearQFilter, saleAmountQFilterlastLastYear, saleAdjustQFilterlastLastYear, saleCHQFilterlastLastYear);
        
        
        // Each slice is left-joined onto the full roster on all four keys, so roster rows without
        // figures keep nulls; a null slice instead adds its three columns as nulls, so the column
        // set is the same either way.
        if(thisDs == null) {
            ds=ds.addNullField(new String[] {"thismoney","thisamoney","thiscmoney"});
        }else {
            // Columns are renamed with a slice prefix (salemoney becomes thismoney, and so on);
            // each later select repeats the prefixed columns added before it, so the four joins
            // must stay in this order.
            ds = ds.leftJoin(thisDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam"},new String[] {"salemoney thismoney"
                    ,"adjustmoney thisamoney"
                    ,"chadjustmoney thiscmoney"}).finish();
        }
        if(lastDs == null) {
            ds=ds.addNullField(new String[] {"lastmoney","lastamoney","lastcmoney"});
        }else {
            ds = ds.leftJoin(lastDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam","thismoney","thisamoney","thiscmoney"},new String[] {"salemoney lastmoney"
                    ,"adjustmoney lastamoney"
                    ,"chadjustmoney lastcmoney"}).finish();
        }
        if(thislastYearDs == null) {
            ds=ds.addNullField(new String[] {"thislastmoney","thislastamoney","thislastcmoney"});
        }else {
            ds = ds.leftJoin(thislastYearDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney"},new String[] {"salemoney thislastmoney"
                    ,"adjustmoney thislastamoney"
                    ,"chadjustmoney thislastcmoney"}).finish();
        }
        if(lastLastYearDs == null) {
            ds=ds.addNullField(new String[] {"lastlastmoney","lastlastamoney","lastlastcmoney"});
        }else {
            // After the last join ds holds the four keys and twelve amount columns, three kinds
            // for each of the four slices.
            ds = ds.leftJoin(lastLastYearDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam",
                    "thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney"},new String[] {"salemoney lastlastmoney"
                    ,"adjustmoney lastlastamoney"
                    ,"chadjustmoney lastlastcmoney"}).finish();
        }
        //求合计
        ds = ds.select(new String[]{"operator","operatornum","org","saleteam",
                "thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","lastlastmoney","lastlastamoney","lastlastcmoney"
                ,nz("thismoney")+"+"+nz("thisamoney")+"+"+nz("thiscmoney")+" thistotal"
                ,nz("thislastmoney")+"+"+nz("thislastamoney")+"+"+nz("thislastcmoney")+" thislasttotal"
                ,nz("lastamoney")+"+"+nz("lastcmoney")+"+"+nz("lastmoney")+" lasttotal"
                ,nz("thismoney")+"+"+nz("thisamoney")+"+"+nz("thiscmoney")+"+"+nz("lastamoney")+"+"+nz("lastcmoney")+"+"+nz("lastmoney")+" thisacctotal"
                ,nz("lastlastmoney")+"+"+nz("lastlastamoney")+"+"+nz("lastlastcmoney")+"+"+nz("thislastmoney")+"+"+nz("thislastamoney")+"+"+nz("thislastcmoney")+" lastacctotal"});
        // The preceding select, using nz so nulls count as 0, made the totals: thistotal is this
        // month's sale plus adjustment plus error adjustment, e.g. 1000, null and -200 give 800;
        // lasttotal covers earlier months, thisacctotal both together, and thislasttotal and
        // lastacctotal the prior-year counterparts. This select fixes the column order and adds
        // rate columns; the team and total rows built later compute their own rates from these
        // totals.
        ds = ds.select(new String[]{"operator","operatornum","org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","lastlastmoney","lastlastamoney","lastlastcmoney","thistotal"
                ,"Null cxcompleterate","thislasttotal","case when thislasttotal=0 or thislasttotal is null then 100 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare","lasttotal"
                ,"thisacctotal","Null completerate","lastacctotal"
        ,"case when lastacctotal=0 or lastacctotal is null then 100 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
        // Index bills of yrpg_totalsale whose entry hospital code equals the selected organization
        // id; billtypenum separates yrpg_totalsale_sale_BT bills (used for team 02) from
        // yrpg_totalsale_BT bills (used for the other teams).
        QFilter orgFilter = new QFilter("entryentity.yrpg_hoscode", "=", orgId);
        //查询中心指标的相关指标
        DataSet thisIndexDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_totalsale", CommonUtils.getAllFields4Query("yrpg_totalsale", "entryentity")
                + ",yrpg_billtypefield.number billtypenum", new  QFilter[] {orgFilter},null);
        // Keeps only index bills whose yrpg_year, formatted as a four-digit year, equals the
        // selected period year.
        thisIndexDs = thisIndexDs.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'");
        // result gathers the displayed rows in team order 01 to 04, and totalCombine gathers
        // per-team totals for the grand total; both stay null unless at least one of 01 to 04 is
        // selected, which the steps after the team blocks rely on.
        DataSet result = null;
        DataSet totalCombine = null;
        //01医院
        if(salesTeamNums.contains("01")) {
            // Each team block appends its rows through getDataSetByType and then adds that team's
            // org-level total, paired with the team's own index column, to totalCombine.
            result = getDataSetByType(thisIndexDs, ds, result,"yrpg_hosindex", "yrpg_totalsale_BT", "医院合计", "01", month);
            //合计医院
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_hosindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='01'"), indexDs, "yrpg_hosindex", "医院合计");
        }
        //02零售
        if(salesTeamNums.contains("02")) {
            // Retail reads yrpg_monindex from the yrpg_totalsale_sale_BT bills, while hospital and
            // the two base teams read their own columns from yrpg_totalsale_BT.
            result = getDataSetByType(thisIndexDs, ds, result,"yrpg_monindex", "yrpg_totalsale_sale_BT", "零售合计", "02", month);
            //合计零售
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_sale_BT'").select("yrpg_hoscode org,yrpg_monindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='02'"), indexDs, "yrpg_monindex", "零售合计");
        }
        //03基层公立
        if(salesTeamNums.contains("03")) {
            // For teams 03 and 04 the team-total row shows no index (see getDataSetByType), yet
            // their index column still goes into totalCombine and so into the grand total.
            result = getDataSetByType(thisIndexDs, ds, result,"yrpg_basepublicindex", "yrpg_totalsale_BT", "基层公立合计", "03", month);
            //合计基层公立
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_basepublicindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='03'"), indexDs, "yrpg_basepublicindex", "基层公立合计");
        }
        //04基层民营
        if(salesTeamNums.contains("04")) {
            result = getDataSetByType(thisIndexDs, ds, result,"yrpg_baseprivateindex", "yrpg_totalsale_BT", "基层民营合计", "04", month);
            //合计民营
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseprivateindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='04'"), indexDs, "yrpg_baseprivateindex", "基层民营合计");
        }
        //同时包含基层公立和基层民营时，先算基层合计，再算总合计
        if(salesTeamNums.contains("03") && salesTeamNums.contains("04")) {
            //合计基层
            DataSet baseTotalDs = totalCombine.filter("saleteam in ('03','04')").select(new String[] {"org",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal","thislasttotal","lasttotal",
                    "thisacctotal", "lastacctotal"})
                    .groupBy(new String[] {"org"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
                    .sum("lastmoney").sum("lastamoney").sum("lastcmoney")
                    .sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
                    .sum("thistotal").sum("thislasttotal").sum("lasttotal")
                    .sum("thisacctotal").sum("lastacctotal").finish();
            // yrpg_baseindex is the index of the combined 03 plus 04 subtotal and is joined on org
            // as saleindex.
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseindex");
            // indexBase keeps that index as a plain number taken from the first index row, so it
            // can be spliced into the grand-total expressions as a literal; it stays 0 when no
            // index row exists.
            double indexBase = 0;
            if(indexDs != null && !indexDs.isEmpty() && indexDs.hasNext()) {
                // next is called on a copy so that indexDs keeps all its rows for the leftJoin
                // just below.
                Row row = indexDs.copy().next();
                indexBase = row.getDouble("yrpg_baseindex");
            }
            baseTotalDs = baseTotalDs.leftJoin(indexDs).on("org", "org").select(new String[] {"org",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal","thislasttotal","lasttotal",
                    "thisacctotal", "lastacctotal"},new String[] {"yrpg_baseindex saleindex"}).finish();
            // Subtotal row per org for teams 03 and 04 together; cxcompleterate is
            // (thistotal/10000)/saleindex*100, e.g. thistotal 250000 with saleindex 50 gives 50,
            // and completerate divides by saleindex*month, e.g. thisacctotal 1200000, saleindex 50
            // and month 6 give 40; a zero or null index gives 0.
            baseTotalDs = baseTotalDs.select(new String[] {"'基层合计' operator","'' operatornum","org","saleindex",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal",
                    "case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
                    "thislasttotal",
                    "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
                    "lasttotal",
                    "thisacctotal", 
                    "case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate",
                    "lastacctotal", 
                    "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
            //合计总合计
            totalCombine = totalCombine.select(new String[] {"org","saleindex",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal","thislasttotal","lasttotal",
                    "thisacctotal", "lastacctotal"}).groupBy(new String[] {"org"}).sum("saleindex").sum("thismoney").sum("thisamoney").sum("thiscmoney")
                .sum("lastmoney").sum("lastamoney").sum("lastcmoney")
                .sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
                .sum("thistotal").sum("thislasttotal").sum("lasttotal")
                .sum("thisacctotal").sum("lastacctotal").finish();
            
            // The grand-total index is the summed team indexes plus indexBase, e.g. team indexes
            // 50 and 30 with indexBase 20 give 100; yearcompare is
            // (thistotal-thislasttotal)/thislasttotal*100, e.g. 800 against 400 gives 100, and 0
            // when the denominator is zero or null.
            totalCombine = totalCombine.select(new String[] {"'总合计' operator","'' operatornum","org","saleindex+"+indexBase+" saleindex",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal",
                    "case when saleindex+"+indexBase+"=0 then 0 when saleindex+"+indexBase+" is null then 0 else (thistotal/10000)/(saleindex+"+indexBase+")*100 end cxcompleterate",
                    "thislasttotal",
                    "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
                    "lasttotal",
                    "thisacctotal", 
                    "case when saleindex+"+indexBase+"=0 then 0 when saleindex+"+indexBase+" is null then 0 else (thisacctotal/10000)/((saleindex+"+indexBase+")*"+month+")*100 end completerate",
                    "lastacctotal", 
                    "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
            // Final mapping: amounts divided by 10000, accumulated amounts as this month plus
            // earlier months, and each rate cast to text rounded to two decimals with a percent
            // sign, a zero rate showing as an empty string; rows come as team blocks, base
            // subtotal, then grand total.
            result = result.union(baseTotalDs).union(totalCombine)
                    .select(new String[] {"operator yrpg_operator","operatornum yrpg_operatornum","saleindex yrpg_sale",
                    "thismoney/10000 yrpg_amount","thisamoney/10000 yrpg_amountadjust","thiscmoney/10000 yrpg_amountchadjust",
                    "lastmoney/10000 yrpg_amount_lastmonth","lastamoney/10000 yrpg_adjust_lastmonth","lastcmoney/10000 yrpg_chadjust_lastmonth",
                    "(thismoney+lastmoney)/10000 yrpg_amount_acc","(thisamoney+lastamoney)/10000 yrpg_adjust_acc","(thiscmoney+lastcmoney)/10000 yrpg_chadjust_acc",
                    "thistotal/10000 yrpg_monthtotal","case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion","thislasttotal/10000 yrpg_last_period_amount",""
                            + "case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount"
                    ,"lasttotal/10000 yrpg_last_year_real_sales","thisacctotal/10000 yrpg_cumulative_sales","case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate"
                    ,"lastacctotal/10000 yrpg_last_period_sales"
                    ,"case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales"});
        }else {
          //合计总合计
            totalCombine = totalCombine.select(new String[] {"org","saleindex",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal","thislasttotal","lasttotal",
                    "thisacctotal", "lastacctotal"}).groupBy(new String[] {"org"}).sum("saleindex").sum("thismoney").sum("thisamoney").sum("thiscmoney")
                .sum("lastmoney").sum("lastamoney").sum("lastcmoney")
                .sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
                .sum("thistotal").sum("thislasttotal").sum("lasttotal")
                .sum("thisacctotal").sum("lastacctotal").finish();
            // Without both base teams there is no subtotal, so the grand-total index is only the
            // sum of the team indexes gathered in totalCombine.
            totalCombine = totalCombine.select(new String[] {"'总合计' operator","'' operatornum","org","saleindex",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal",
                    "case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
                    "thislasttotal",
                    "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
                    "lasttotal",
                    "thisacctotal", 
                    "case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate",
                    "lastacctotal", 
                    "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
            // Same output mapping as the branch with both base teams, just without the subtotal
            // row.
            result = result.union(totalCombine)
                    .select(new String[] {"operator yrpg_operator","operatornum yrpg_operatornum","saleindex yrpg_sale",
                    "thismoney/10000 yrpg_amount","thisamoney/10000 yrpg_amountadjust","thiscmoney/10000 yrpg_amountchadjust",
                    "lastmoney/10000 yrpg_amount_lastmonth","lastamoney/10000 yrpg_adjust_lastmonth","lastcmoney/10000 yrpg_chadjust_lastmonth",
                    "(thismoney+lastmoney)/10000 yrpg_amount_acc","(thisamoney+lastamoney)/10000 yrpg_adjust_acc","(thiscmoney+lastcmoney)/10000 yrpg_chadjust_acc",
                    "thistotal/10000 yrpg_monthtotal","case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion","thislasttotal/10000 yrpg_last_period_amount",""
                            + "case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount"
                    ,"lasttotal/10000 yrpg_last_year_real_sales","thisacctotal/10000 yrpg_cumulative_sales","case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate"
                    ,"lastacctotal/10000 yrpg_last_period_sales"
                    ,"case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales"});
            
            
        }
        return result.copy();
    }
    
    /**
     * 设置部分
     * @param ddSet 中心指标
     * @param ds 业绩明细
     * @param result 输出
     * @param index 指标
     * @param billtype 指标类型
     * @param totalname 名称
     * @param saleteam 销售团队
     * @param month 月份
     * @return 合并后的输出
     */
    public DataSet getDataSetByType(DataSet ddSet,DataSet ds,DataSet result,String index, String billtype, String totalname, String saleteam,int month) {
        // headName is totalname without its last two characters, e.g. a four-character name keeps
        // its first two; it prefixes the labels of the two rows for bills that have no
        // salesperson.
        String headName = totalname.substring(0, totalname.length() - 2);
        //中心指标
        DataSet indexDs = ddSet.filter("billtypenum='"+billtype+"'").select("yrpg_hoscode org,"+index);
        //团队合计
        DataSet groupDs = ds.filter("saleteam='"+saleteam+"'").select(new String[] {"org",
                "thismoney","thisamoney","thiscmoney",
                "lastmoney","lastamoney","lastcmoney",
                "thislastmoney","thislastamoney","thislastcmoney",
                "thistotal","thislasttotal","lasttotal",
                "thisacctotal", "lastacctotal"}).groupBy(new String[] {"org"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
                .sum("lastmoney").sum("lastamoney").sum("lastcmoney")
                .sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
                .sum("thistotal").sum("thislasttotal").sum("lasttotal")
                .sum("thisacctotal").sum("lastacctotal").finish();
                
        //仅医院和零售取中心指标，其余团队指标为空
        if("01".equals(saleteam) || "02".equals(saleteam) ) {
            // Only teams 01 and 02 take the index value from the joined index bills; other teams
            // get a null index, so their team-total completion rates come out as 0.
            groupDs = groupDs.leftJoin(indexDs).on("org", "org").select(new String[] {"org",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal","thislasttotal","lasttotal",
                    "thisacctotal", "lastacctotal"},new String[] {index}).finish();
        }else {
            groupDs = groupDs.leftJoin(indexDs).on("org", "org").select(new String[] {"org",
                    "thismoney","thisamoney","thiscmoney",
                    "lastmoney","lastamoney","lastcmoney",
                    "thislastmoney","thislastamoney","thislastcmoney",
                    "thistotal","thislasttotal","lasttotal",
                    "thisacctotal", "lastacctotal"},new String[] {"null " + index}).finish();
        }
        
        // One team-total row per org, labelled with totalname; its rates follow the same formulas
        // and the same zero-or-null handling as the base subtotal in query.
        groupDs = groupDs.select(new String[] {"'"+totalname+"' operator","'' operatornum","org",index+" saleindex",
                "thismoney","thisamoney","thiscmoney",
                "lastmoney","lastamoney","lastcmoney",
                "thislastmoney","thislastamoney","thislastcmoney",
                "thistotal",
                "case when "+index+"=0 then 0 when "+index+" is null then 0 else (thistotal/10000)/"+index+"*100 end cxcompleterate",
                "thislasttotal",
                "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
                "lasttotal",
                "thisacctotal", 
                "case when "+index+"=0 then 0 when "+index+" is null then 0 else (thisacctotal/10000)/("+index+"*"+month+")*100 end completerate",
                "lastacctotal", 
                "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
        //人员明细
        DataSet singleDs = ds.filter("saleteam='"+saleteam+"'").select(new String[] {"operator","operatornum","org","null saleindex",
                "thismoney","thisamoney","thiscmoney",
                "lastmoney","lastamoney","lastcmoney",
                "thislastmoney","thislastamoney","thislastcmoney",
                "thistotal", "null cxcompleterate", 
                "thislasttotal",
                "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
                "lasttotal", "thisacctotal", "null completerate", "lastacctotal", 
                "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
        // Bills with no salesperson are split into two rows; this one carries only sales revenue
        // and builds its totals from it, e.g. thismoney 300 and lastmoney 700 give thisacctotal
        // 1000, and with thislastmoney 200 and lastlastmoney 300 the lastacctotal is 500 and
        // acccompare is (1000-500)/500*100 = 100.
        DataSet operatorIsNullSaleDs = ds.filter("saleteam='"+saleteam+"' and operator is null").select(new String[] {"'"+headName+"自流' operator","'' operatornum","org","null saleindex",
                "thismoney","null thisamoney","null thiscmoney",
                "lastmoney","null lastamoney","null lastcmoney",
                "thislastmoney","null thislastamoney","null thislastcmoney",
                "thismoney thistotal",
                "null cxcompleterate",
                "thislastmoney thislasttotal",
                "case when thislastmoney=0 then 0 when thislastmoney is null then 0 else (thismoney-thislastmoney)/thislastmoney*100 end yearcompare",
                "lastmoney lasttotal",
                "thismoney+lastmoney thisacctotal", 
                "null completerate","thislastmoney+ lastlastmoney lastacctotal", 
                "case when thislastmoney+ lastlastmoney=0 then 0 when thislastmoney+ lastlastmoney is null then 0 else ((thismoney+lastmoney)-(thislastmoney+ lastlastmoney))/(thislastmoney+ lastlastmoney)*100 end acccompare"});
        // The companion row carries only the two adjustment kinds and sums them for each span,
        // e.g. thisamoney 50 and thiscmoney -10 give thistotal 40.
        DataSet operatorIsNullAdjustDs = ds.filter("saleteam='"+saleteam+"' and operator is null").select(new String[] {"'"+headName+"收入调整' operator","'' operatornum","org","null saleindex",
                "null thismoney","thisamoney","thiscmoney",
                "null lastmoney","lastamoney","lastcmoney",
                "null thislastmoney","thislastamoney","thislastcmoney",
                "thisamoney+thiscmoney thistotal",
                "null cxcompleterate",
                "thislastamoney+thislastcmoney thislasttotal",
                "case when (thislastamoney+thislastcmoney)=0 then 0 when (thislastamoney+thislastcmoney) is null then 0 else ((thisamoney+thiscmoney)-(thislastamoney+thislastcmoney))/(thislastamoney+thislastcmoney)*100 end yearcompare",
                "lastamoney+lastcmoney lasttotal",
                "thisamoney+thiscmoney+lastamoney+lastcmoney thisacctotal", 
                "null completerate","thislastamoney+thislastcmoney+ lastlastamoney+lastlastcmoney lastacctotal", 
                "case when thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney=0 then 0 when thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney is null then 0 else ((thisamoney+thiscmoney+lastamoney+lastcmoney)-(thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney))/(thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney)*100 end acccompare"});
        // Named staff rows keep their own figures with no index and no completion rates, and
        // null-operator rows are dropped from them because the two rows above already cover those
        // bills; rows are appended as unattributed sales, unattributed adjustments, named staff,
        // then the team total, after any rows from earlier teams.
        if(result == null ) {
            singleDs = singleDs.filter("operator is not null");
            result = operatorIsNullSaleDs.union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
        }else {
            singleDs = singleDs.filter("operator is not null");
            result = result.union(operatorIsNullSaleDs).union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
        }
        return result;
    }
    
    /**
     * 设置合计名称及指标
     * @param totalCombine 合计
     * @param ds 业绩明细
     * @param indexDs 中心指标
     * @param index 指标
     * @param totalname 名称
     * @return 合并后的合计
     */
    public DataSet getCombineDataSet(DataSet totalCombine,DataSet ds,DataSet indexDs,String index, String totalname) {
      //按组织和团队汇总
        DataSet groupDs = ds.select(new String[] {"org","saleteam",
                "thismoney","thisamoney","thiscmoney",
                "lastmoney","lastamoney","lastcmoney",
                "thislastmoney","thislastamoney","thislastcmoney",
                "thistotal","thislasttotal","lasttotal",
                "thisacctotal", "lastacctotal"}).groupBy(new String[] {"org","saleteam"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
                .sum("lastmoney").sum("lastamoney").sum("lastcmoney")
                .sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
                .sum("thistotal").sum("thislasttotal").sum("lasttotal")
                .sum("thisacctotal").sum("lastacctotal").finish();
        //关联中心指标
        groupDs = groupDs.leftJoin(indexDs).on("org", "org").select(new String[] {"org","saleteam",
                "thismoney","thisamoney","thiscmoney",
                "lastmoney","lastamoney","lastcmoney",
                "thislastmoney","thislastamoney","thislastcmoney",
                "thistotal","thislasttotal","lasttotal",
                "thisacctotal", "lastacctotal"},new String[] {index}).finish();
        // Grouping by org and saleteam on data already filtered to one team gives one row per org;
        // the index joins on org only, and every rate is left null because the caller recomputes
        // rates after summing the teams.
        groupDs = groupDs.select(new String[] {"'"+totalname+"' operator","'' operatornum","org","saleteam",index+" saleindex",
                "thismoney","thisamoney","thiscmoney",
                "lastmoney","lastamoney","lastcmoney",
                "thislastmoney","thislastamoney","thislastcmoney",
                "thistotal",
                "null cxcompleterate",
                "thislasttotal",
                "null yearcompare",
                "lasttotal",
                "thisacctotal", 
                "null completerate",
                "lastacctotal", 
                "null acccompare"
                 });
        // New team rows go in front of earlier ones; the order does not matter since the caller
        // groups totalCombine by org afterwards.
        if(totalCombine == null) {
            totalCombine = groupDs;
        }else {
            totalCombine = groupDs.union(totalCombine);
        }
        return totalCombine;
    }
    
    /**
     * Wraps a column in an expression that yields 0 for null, e.g. nz("a") gives (case when a is
     * null then 0 else a end), so one missing slice does not null a whole total.
     */
    private static String nz(String field) {
        return "(case when " + field + " is null then 0 else " + field + " end)";
    }
    
    /**
     * Returns the distinct operatornum, operator, org and saleteam (team number) combinations for
     * the filter; groupBy with no aggregate acts as distinct, and an empty result is returned
     * ungrouped for callers to test with isEmpty.
     */
    public DataSet getOperator(QFilter periodQfilter) {
      //人员名称
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam",
                new QFilter[] {periodQfilter},
                null);
        if(!ds.isEmpty()) {
            ds = ds.select(new String[]{"operatornum","operator","org","saleteam"}).groupBy(new String[] {"operatornum", "operator", "org", "saleteam" } ).finish();
        }
        return ds;
    }
    
    /**
     * Returns null when the slice has no roster rows, which query turns into null columns;
     * otherwise returns the roster with salemoney, adjustmoney and chadjustmoney.
     */
    public DataSet getAmountData(QFilter operatorQFilter,QFilter saleAmountQFilter,QFilter saleAdjustQFilter,QFilter saleCHQFilter) {
      
        //查询人员
        DataSet ds = getOperator(operatorQFilter);
        if(ds.isEmpty()) {
            return null;
        }
        //查询销售额
        DataSet saleAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_sale_revenue salemoney",
                new QFilter[] {saleAmountQFilter},
                null);
        //查询调整额
        DataSet saleAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount adjustmoney",
                new QFilter[] {saleAdjustQFilter},
                null);
        //查询差错额
        DataSet saleCH = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount chadjustmoney",
                new QFilter[] {saleCHQFilter},
                null);
        // Any one non-empty amount set is enough to run the join, which still joins all three;
        // when all are empty the three columns are added as nulls so the caller's select still
        // finds them.
        if(!saleAmount.isEmpty()) {
            return joinAmountData(ds,saleAmount,saleAdjust,saleCH);
        }else if(!saleAdjust.isEmpty()) {
            return joinAmountData(ds,saleAmount,saleAdjust,saleCH);
        }else if(!saleCH.isEmpty()){
            return joinAmountData(ds,saleAmount,saleAdjust,saleCH);
        }else {
            ds = ds.addNullField(new String[] {"salemoney","chadjustmoney","adjustmoney"});
            return ds;
        }
    }
    //拼接数据
    public DataSet joinAmountData(DataSet ds,DataSet saleAmount,DataSet saleAdjust,DataSet saleCH) {
        // Each amount set is summed per staff key first, so each left join matches at most one row
        // and roster rows are not multiplied, e.g. two bills of 300 and 200 for one salesperson
        // become salemoney 500.
        saleAmount = saleAmount.select(new String[]{"operatornum","operator","org","saleteam","salemoney"}).groupBy(new String[] {"operatornum", "operator", "org", "saleteam" } ).sum("salemoney").finish();
        saleAdjust = saleAdjust.select(new String[]{"operatornum","operator","org","saleteam","adjustmoney"}).groupBy(new String[] {"operatornum", "operator", "org", "saleteam" } ).sum("adjustmoney").finish();
        saleCH = saleCH.select(new String[]{"operatornum","operator","org","saleteam","chadjustmoney"}).groupBy(new String[] {"operatornum", "operator", "org", "saleteam" } ).sum("chadjustmoney").finish();
            // The joins run in sequence and each select repeats the columns already added, so
            // reordering them would drop a column.
            ds = ds.leftJoin(saleAmount).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam"},new String[] {"salemoney"}).finish();
            ds = ds.leftJoin(saleAdjust).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam","salemoney"},new String[] {"adjustmoney"}).finish();
            ds = ds.leftJoin(saleCH).on("operatornum", "operatornum").on("operator", "operator").on("saleteam","saleteam").on("org","org").select(new String[] {"operatornum","operator","org","saleteam","salemoney","adjustmoney"},new String[] {"chadjustmoney"}).finish();
        return ds;
    }
    
    
    
    /**
     * Loads the given period, shifts its begin and end dates back by year years and then month
     * months, and returns the id of the bd_period whose begin and end equal the shifted dates
     * exactly, or null when none does.
     */
    public Long getPeriod(DynamicObject period,Integer year, Integer month) {
        Long  periodId = null;
        DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
        Date begindate = periodBill.getDate("begindate");
        Date enddate = periodBill.getDate("enddate");
        Instant begindateInstant = begindate.toInstant();
        Instant enddateInstant = enddate.toInstant();
        
        LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
        LocalDateTime enddateLocalDateTime = LocalDateTime.ofInstant(enddateInstant, ZoneId.systemDefault());
        
        LocalDateTime begindateLocalDateNew = begindateLocalDateTime.minusYears(year);
        LocalDateTime enddateLocalDateNew = enddateLocalDateTime.minusYears(year);
        
        // LocalDateTime.minusMonths clamps the day when the target month is shorter, e.g. day 31
        // moved into a 30-day month becomes day 30, so the shifted end date only matches a stored
        // period whose end falls on that clamped day.
        LocalDateTime begindateLocalDateYearMath = begindateLocalDateNew.minusMonths(month);
        LocalDateTime enddateLocalDateYearMath = enddateLocalDateNew.minusMonths(month);
        //查询期间信息
        DynamicObject periodBillNew = BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[] {
                new QFilter("begindate","=",begindateLocalDateYearMath)
                ,new QFilter("enddate","=",enddateLocalDateYearMath)
        });
        if(periodBillNew != null) {
            periodId = periodBillNew.getLong("id");
        }
        return periodId;
    }
    
    /**
     * Replaces the caption of the column whose caption equals the template with stars for year and
     * month by the selected period year and period number; the match is cast to ReportColumnGroup,
     * so it must be a column group.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the same period filter as query, so it must be set when the columns are built.
        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");
        
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportColumn = columns.get(i);
            if ((new LocaleString("*年*月经营工作报表")).equals(reportColumn.getCaption())) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) reportColumn;
                columnGroup.setCaption(new LocaleString(String.valueOf(periodyear) + "年" + String.valueOf(periodnumber) + "月经营工作报表"));
            }
        }
        return super.getColumns(columns);
    }
    
    
}
