/*
 * Builds a monthly business-work report per sales operator from the yrpg_exp_accountbill ledger,
 * comparing the chosen period, the same month last year and the cumulative periods against sales
 * targets. query reads the filter and uses getOperator to find the distinct operator, org and team
 * keys. getAmountData with joinAmountData then sums sale revenue, type 01 adjustments and type 07
 * adjustments per key for each of four period sets, and query left-joins these into one row per
 * key. For each selected team code 01 to 04, getDataSetByType adds that team's rows, while
 * getCombineDataSet collects team totals that feed a grand total and, when both 03 and 04 are
 * selected, a combined base total. getColumns rewrites the report header with the chosen year and
 * month.
 */
package yrpg.slm.exp.rpt;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Declares no instance fields, so every call to query rebuilds all datasets from the current
 * filter and keeps nothing between runs.
 */
public class BusinessWorkProvinceReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Ledger entity read by getOperator and getAmountData; every operator key and every amount in
     * the report comes from it.
     */
    private static final String ACCOUNTBILL = "yrpg_exp_accountbill";

    /**
     * Needs the filter fields yrpg_sales_multeam, yrpg_orgfield and yrpg_period to be filled,
     * because the organisation and period are dereferenced without a null check. Returns the
     * operator dataset unchanged when no ledger row matches; otherwise it returns the formatted
     * rows built below, with amounts divided by 10000.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        //销售团队过滤条件
        DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
        // Team ids go into the ledger filter, but the team numbers decide which of the 01 to 04
        // blocks run. A selected team numbered outside 01 to 04 therefore widens the query but
        // gets no rows of its own.
        List<Object> salesTeamIds = salesTeam.stream().map(p -> (Object) p.getPkValue()).collect(Collectors.toList());
        List<String> salesTeamNums = salesTeam.stream().map(p -> p.getString("number")).collect(Collectors.toList());
        // Shared base condition of selected teams, the chosen organisation and bill status C; it
        // is and-ed into every later ledger filter.
        QFilter qFilter = new QFilter("yrpg_sale_team_code.id", "in", salesTeamIds);
        //经营体过滤条件
        long orgId = (Long) filter.getDynamicObject("yrpg_orgfield").getPkValue();
        qFilter.and(new QFilter("org.id", "=", orgId));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        //当前期间（年度-月份）bd_period
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        period.getDate("begindate");
        // periodnumber is used as the month for the last-year lookup. It is also the multiplier of
        // the monthly target in completerate, so period number 3 compares cumulative sales against
        // three times the target.
        int month = period.getInt("periodnumber");
        int year = period.getInt("periodyear");
        long periodtypeid = period.getLong("periodtype.id");
        // Collects every period id that any of the four comparisons needs, so one query in
        // getOperator finds all operator keys that appear in any of them.
        List<Long> periods = new ArrayList<>();
        Long thisPeriod = period.getLong("id");
        periods.add(thisPeriod);
        //上年同期
        //根据年份和月份获取上年同一月期间
        DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(month, year, null, periodtypeid);
        // Defaults to 0 when the lookup returns null, so the last-year filters below still receive
        // an id value.
        Long thisPeriodLastYear = 0L;
        if (lastYearPeriodByDate != null) {
            thisPeriodLastYear = lastYearPeriodByDate.getLong("id");
        }
        periods.add(thisPeriodLastYear);
        //累计期间
        ArrayList<Long> lastPeriod = CommonUtils.getLastAllMonthPeriod(thisPeriod);
        periods.addAll(lastPeriod);
        //上一年累计期间
        ArrayList<Long> lastPeriodLastYear = CommonUtils.getLastYearAllMonthPeriod(thisPeriod);
        periods.addAll(lastPeriodLastYear);
        //流水账基础数据过滤条件
        QFilter operatorQfilter = new QFilter("yrpg_period.id", "in", periods);
        //单据类型-流向核算
        QFilter lxhsbillType = new QFilter("yrpg_billtype.name", "=", "流向核算");
        //单据类型-报表调整
        QFilter bbtzbillType = new QFilter("yrpg_billtype.name", "=", "报表调整");
        //流向销售调整
        QFilter lxxsAdjustType = new QFilter("yrpg_adjust_type", "=", "01");
        //流向产出调整
        QFilter lxchAdjustType = new QFilter("yrpg_adjust_type", "=", "07");
        // This list feeds typeQFilter, which selects the operator keys of each period block from
        // rows of either bill type.
        List<String> types = new ArrayList<>();
        types.add("流向核算");
        types.add("报表调整");
        QFilter typeQFilter = new QFilter("yrpg_billtype.name", "in", types);
        // The two adjust-type conditions are grouped with the bill type condition, so they stay
        // limited to the selected periods, org, team and status.
        operatorQfilter.and(qFilter).and(new QFilter("yrpg_billtype.name", "in", types).or(lxxsAdjustType).or(lxchAdjustType));
        // Distinct operator, org and team keys across all periods. These keys form the left side
        // of every later join, so an operator that sold only last year still gets a row, with
        // empty current amounts.
        DataSet ds = getOperator(operatorQfilter);
        // When nothing matched in any period, the empty dataset itself is returned as the report
        // and no total rows are built.
        if (null == ds || ds.isEmpty()) {
            return ds;
        }
        //当前
        QFilter thisQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        // Each period block builds four filters. The first uses both bill types and gives the
        // operator keys. The others select flow-accounting sale revenue, report-adjustment rows of
        // adjust type 01, and report-adjustment rows of adjust type 07.
        thisQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        saleAmountQFilter.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        saleAdjustQFilter.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
        saleCHQFilter.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        // Null when the current period has no ledger rows at all. Otherwise it holds every key
        // present in the period, with salemoney, adjustmoney and chadjustmoney, any of which may
        // be null.
        DataSet thisDs = getAmountData(thisQFilter, saleAmountQFilter, saleAdjustQFilter, saleCHQFilter);
        //累计期间
        QFilter lastQFilter = new QFilter("yrpg_period.id", "in", lastPeriod);
        // Cumulative block: the same four filters over the lastPeriod id list. These feed the
        // last* columns, which are later added to the current month to form the accumulated
        // totals.
        lastQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
        saleAmountQFilterlast.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
        saleAdjustQFilterlast.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
        saleCHQFilterlast.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        DataSet lastDs = getAmountData(lastQFilter, saleAmountQFilterlast, saleAdjustQFilterlast, saleCHQFilterlast);
        //上年同期
        QFilter thislastYearQFilter = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        // Same-month-last-year block. When the lookup found nothing, the id is 0 and these filters
        // match only ledger rows whose period id is 0.
        thislastYearQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        saleAmountQFilterthislastYear.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        saleAdjustQFilterthislastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
        saleCHQFilterthislastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        DataSet thislastYearDs = getAmountData(thislastYearQFilter, saleAmountQFilterthislastYear, saleAdjustQFilterthislastYear, saleCHQFilterthislastYear);
        //上年同期累计
        QFilter lastLastYearQFilter = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        // Last year's cumulative block over lastPeriodLastYear; its totals are added to the
        // same-month-last-year totals to form lastacctotal.
        lastLastYearQFilter.and(typeQFilter).and(qFilter);
        QFilter saleAmountQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        saleAmountQFilterlastLastYear.and(lxhsbillType).and(qFilter);
        QFilter saleAdjustQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        saleAdjustQFilterlastLastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
        QFilter saleCHQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
        saleCHQFilterlastLastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
        DataSet lastLastYearDs = getAmountData(lastLastYearQFilter, saleAmountQFilterlastLastYear, saleAdjustQFilterlastLastYear, saleCHQFilterlastLastYear);
        // Each of the four joins renames the period's three amount columns with a distinct prefix:
        // this, last, thislast or lastlast. A null period dataset still adds those three columns
        // as nulls, so the later selects, which name all of them, find every column.
        if (thisDs == null) {
            ds = ds.addNullField("thismoney", "thisamoney", "thiscmoney");
        } else {
            // The left join on all four key fields keeps every key from ds, and keys absent in
            // this period get null amounts.
            ds = ds.leftJoin(thisDs).on("operatornum", "operatornum").on("operator", "operator")
                    .on("saleteam", "saleteam").on("org", "org")
                    .select(new String[]{"operatornum", "operator", "org", "saleteam"},
                            new String[]{"salemoney thismoney", "adjustmoney thisamoney", "chadjustmoney thiscmoney"})
                    .finish();
        }
        if (lastDs == null) {
            ds = ds.addNullField("lastmoney", "lastamoney", "lastcmoney");
        } else {
            // Besides the keys, this select carries the three this* columns forward. Each later
            // join repeats all earlier amount columns for the same reason, since a select drops
            // any column it does not name.
            ds = ds.leftJoin(lastDs).on("operatornum", "operatornum").on("operator", "operator")
                    .on("saleteam", "saleteam").on("org", "org")
                    .select(new String[]{"operatornum", "operator", "org", "saleteam", "thismoney", "thisamoney", "thiscmoney"},
                            new String[]{"salemoney lastmoney", "adjustmoney lastamoney", "chadjustmoney lastcmoney"})
                    .finish();
        }
        if (thislastYearDs == null) {
            ds = ds.addNullField("thislastmoney", "thislastamoney", "thislastcmoney");
        } else {
            ds = ds.leftJoin(thislastYearDs).on("operatornum", "operatornum").on("operator", "operator")
                    .on("saleteam", "saleteam").on("org", "org")
                    .select(new String[]{"operatornum", "operator", "org", "saleteam", "thismoney", "thisamoney", "thiscmoney"
                                    , "lastmoney", "lastamoney", "lastcmoney"},
                            new String[]{"salemoney thislastmoney", "adjustmoney thislastamoney", "chadjustmoney thislastcmoney"})
                    .finish();
        }
        if (lastLastYearDs == null) {
            ds = ds.addNullField("lastlastmoney", "lastlastamoney", "lastlastcmoney");
        } else {
            // After this last join, the totals are formed. thistotal is this month's three
            // amounts, thislasttotal is the same month last year, and lasttotal covers the
            // cumulative periods. thisacctotal is thistotal plus lasttotal, and lastacctotal is
            // thislasttotal plus last year's cumulative amounts. For example, sale 80 plus
            // adjustments 10 and 10 gives thistotal 100, and against thislasttotal 80 the year
            // growth is (100-80)/80*100 = 25.
            ds = ds.leftJoin(lastLastYearDs).on("operatornum", "operatornum").on("operator", "operator")
                    .on("saleteam", "saleteam").on("org", "org")
                    .select(new String[]{"operatornum", "operator", "org", "saleteam", "thismoney", "thisamoney", "thiscmoney"
                                    , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"},
                            new String[]{"salemoney lastlastmoney", "adjustmoney lastlastamoney", "chadjustmoney lastlastcmoney"})
                    .finish();
        }
        // Totals add nullable columns, each counted as 0 when null; the case expressions below
        // still test for null.
        ds = ds.select(new String[]{"operator", "operatornum", "org", "saleteam", "thismoney", "thisamoney", "thiscmoney",
                "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "lastlastmoney", "lastlastamoney", "lastlastcmoney",
                sumOf("thismoney", "thisamoney", "thiscmoney") + " thistotal", sumOf("thislastmoney", "thislastamoney", "thislastcmoney") + " thislasttotal"
                , sumOf("lastamoney", "lastcmoney", "lastmoney") + " lasttotal", sumOf("thismoney", "thisamoney", "thiscmoney", "lastamoney", "lastcmoney", "lastmoney") + " thisacctotal"
                , sumOf("lastlastmoney", "lastlastamoney", "lastlastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney") + " lastacctotal"});
        //同比增长 = (当期 - 上期) / 上期
        ds = ds.select(new String[]{"operator", "operatornum", "org", "saleteam", "thismoney", "thisamoney", "thiscmoney",
                "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "lastlastmoney", "lastlastamoney", "lastlastcmoney", "thistotal", "Null cxcompleterate", "thislasttotal"
                , "case when thislasttotal=0 or thislasttotal is null then 100 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare"
                , "lasttotal", "thisacctotal", "Null completerate", "lastacctotal"
                , "case when lastacctotal=0 or lastacctotal is null then 100 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
        // Sales targets come from yrpg_totalsale entry rows whose yrpg_hoscode equals the chosen
        // organisation id, which is renamed to org for the joins below.
        QFilter orgFilter = new QFilter("entryentity.yrpg_hoscode", "=", orgId);
        DataSet thisIndexDs = QueryServiceHelper.queryDataSet(this.getClass().getName()
                , "yrpg_totalsale", CommonUtils.getAllFields4Query("yrpg_totalsale", "entryentity") + ",yrpg_billtypefield.number billtypenum"
                , new QFilter[]{orgFilter}, null);
        // Keeps only target bills whose yrpg_year formats to the chosen period year, so targets of
        // other years never join in.
        thisIndexDs = thisIndexDs.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'");
        //计算
        DataSet result = null;
        DataSet totalCombine = null;
        // Team 01 reads yrpg_hosindex from yrpg_totalsale_BT bills. Team 02 reads yrpg_monindex
        // from yrpg_totalsale_sale_BT bills. Teams 03 and 04 read their own index fields from
        // yrpg_totalsale_BT bills.
        if (salesTeamNums.contains("01")) {
            result = getDataSetByType(thisIndexDs, ds, result, "yrpg_hosindex", "yrpg_totalsale_BT", "医院合计", "01", month);
            // The index is selected again here because getCombineDataSet takes a ready-made index
            // dataset, while getDataSetByType builds its own from the bill type.
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_hosindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='01'"), indexDs, "yrpg_hosindex", "医院合计");
        }
        if (salesTeamNums.contains("02")) {
            result = getDataSetByType(thisIndexDs, ds, result, "yrpg_monindex", "yrpg_totalsale_sale_BT", "零售合计", "02", month);
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_sale_BT'").select("yrpg_hoscode org,yrpg_monindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='02'"), indexDs, "yrpg_monindex", "零售合计");
        }
        if (salesTeamNums.contains("03")) {
            result = getDataSetByType(thisIndexDs, ds, result, "yrpg_basepublicindex", "yrpg_totalsale_BT", "基层公立合计", "03", month);
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_basepublicindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='03'"), indexDs, "yrpg_basepublicindex", "基层公立合计");
        }
        if (salesTeamNums.contains("04")) {
            result = getDataSetByType(thisIndexDs, ds, result, "yrpg_baseprivateindex", "yrpg_totalsale_BT", "基层民营合计", "04", month);
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseprivateindex");
            totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='04'"), indexDs, "yrpg_baseprivateindex", "基层民营合计");
        }

        //计算基层合计和总合计
        if (salesTeamNums.contains("03") && salesTeamNums.contains("04")) {
            // Base total row: the 03 and 04 team rows from totalCombine are summed per org. Their
            // saleindex is not carried over; the target comes from yrpg_baseindex instead.
            DataSet baseTotalDs = totalCombine.filter("saleteam in ('03','04')").select("org", "thismoney", "thisamoney", "thiscmoney"
                    , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                    , "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal")
                    .groupBy(new String[]{"org"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
                    .sum("lastmoney").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
                    .sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal")
                    .sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish();
            DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseindex");
            // indexBase is the first yrpg_baseindex value found for the organisation and year, or
            // 0 when there is none. It is added as a constant to the grand-total target below. The
            // row is taken from indexDs.copy() rather than indexDs, which is still joined
            // afterwards.
            double indexBase = 0;
            if (indexDs != null && !indexDs.isEmpty()) {
                if (indexDs.hasNext()) {
                    Row row = indexDs.copy().next();
                    indexBase = row.getDouble("yrpg_baseindex");
                }
            }
            baseTotalDs = baseTotalDs.leftJoin(indexDs).on("org", "org")
                    .select(new String[]{"org", "thismoney", "thisamoney", "thiscmoney", "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney"
                            , "thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal"}, new String[]{"yrpg_baseindex saleindex"})
                    .finish();
            // Base total rates: cxcompleterate is (thistotal/10000)/saleindex*100 and completerate
            // is (thisacctotal/10000)/(saleindex*month)*100, both 0 when the target is 0 or null.
            // For example, thistotal 500000 with saleindex 100 gives 50, and thisacctotal 1500000
            // with month 3 gives 150/300*100 = 50.
            baseTotalDs = baseTotalDs.select(new String[]{"'基层合计' operator", "'' operatornum", "org", "saleindex", "thismoney", "thisamoney", "thiscmoney",
                                    "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney",
                                    "thistotal"
                                    , "case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate"
                                    , "thislasttotal"
                                    , "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare"
                                    , "lasttotal"
                                    , "thisacctotal"
                                    , "case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*" + month + ")*100 end completerate"
                                    , "lastacctotal"
                                    , "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"
                            }
                    );

            // Grand total: every team row collected in totalCombine is summed per org, including
            // its saleindex, and indexBase is then added to that target.
            totalCombine = totalCombine.select(new String[]{"org", "saleindex", "thismoney", "thisamoney", "thiscmoney", "lastmoney", "lastamoney"
                    , "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal", "thislasttotal", "lasttotal"
                    , "thisacctotal", "lastacctotal"})
                    .groupBy(new String[]{"org"}).sum("saleindex").sum("thismoney").sum("thisamoney").sum("thiscmoney")
                    .sum("lastmoney").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
                    .sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal")
                    .sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish();
            // indexBase is written into the expression text as a number. With team targets summing
            // to 300 and indexBase 100, the target is 400, so thistotal 2000000 gives
            // cxcompleterate 200/400*100 = 50.
            totalCombine = totalCombine.select(new String[]{"'总合计' operator", "'' operatornum", "org"
                    , "saleindex+" + indexBase + " saleindex", "thismoney", "thisamoney", "thiscmoney"
                    , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                    , "thistotal"
                    , "case when saleindex+" + indexBase + "=0 then 0 when saleindex+" + indexBase + " is null then 0 else (thistotal/10000)/(saleindex+" + indexBase + ")*100 end cxcompleterate"
                    , "thislasttotal"
                    , "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare"
                    , "lasttotal"
                    , "thisacctotal"
                    , "case when saleindex+" + indexBase + "=0 then 0 when saleindex+" + indexBase + " is null then 0 else (thisacctotal/10000)/((saleindex+" + indexBase + ")*" + month + ")*100 end completerate"
                    , "lastacctotal"
                    , "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"
            });
            // Final shape: the base and grand total rows follow the team rows. Every amount is
            // divided by 10000, and the yrpg_*_acc columns add the current and cumulative periods.
            // Each rate becomes its value rounded to two decimals with a '%' sign, and is shown
            // empty when it is 0.
            result = result.union(baseTotalDs).union(totalCombine).select(new String[]{"operator yrpg_operator", "operatornum yrpg_operatornum", "saleindex yrpg_sale", "thismoney/10000 yrpg_amount", "thisamoney/10000 yrpg_amountadjust", "thiscmoney/10000 yrpg_amountchadjust"
                    , "lastmoney/10000 yrpg_amount_lastmonth", "lastamoney/10000 yrpg_adjust_lastmonth", "lastcmoney/10000 yrpg_chadjust_lastmonth"
                    , "(thismoney+lastmoney)/10000 yrpg_amount_acc", "(thisamoney+lastamoney)/10000 yrpg_adjust_acc", "(thiscmoney+lastcmoney)/10000 yrpg_chadjust_acc"
                    , "thistotal/10000 yrpg_monthtotal", "case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion"
                    , "thislasttotal/10000 yrpg_last_period_amount", "case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount"
                    , "lasttotal/10000 yrpg_last_year_real_sales", "thisacctotal/10000 yrpg_cumulative_sales", "case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate"
                    , "lastacctotal/10000 yrpg_last_period_sales", "case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales"});
        } else {
            // Without both 03 and 04 selected there is no base total row, and the grand-total
            // target is just the sum of the team targets.
            totalCombine = totalCombine.select(new String[]{"org", "saleindex", "thismoney", "thisamoney", "thiscmoney", "lastmoney", "lastamoney"
                    , "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal", "thislasttotal", "lasttotal"
                    , "thisacctotal", "lastacctotal"})
                    .groupBy(new String[]{"org"}).sum("saleindex").sum("thismoney").sum("thisamoney").sum("thiscmoney")
                    .sum("lastmoney").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
                    .sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal")
                    .sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish();
            totalCombine = totalCombine.select(new String[]{"'总合计' operator", "'' operatornum", "org"
                    , "saleindex", "thismoney", "thisamoney", "thiscmoney"
                    , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                    , "thistotal"
                    , "case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate"
                    , "thislasttotal"
                    , "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare"
                    , "lasttotal"
                    , "thisacctotal"
                    , "case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*" + month + ")*100 end completerate"
                    , "lastacctotal"
                    , "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"
            });
            // Same column mapping as the branch with the base total, without that row.
            result = result.union(totalCombine).select(new String[]{"operator yrpg_operator", "operatornum yrpg_operatornum", "saleindex yrpg_sale", "thismoney/10000 yrpg_amount", "thisamoney/10000 yrpg_amountadjust", "thiscmoney/10000 yrpg_amountchadjust"
                    , "lastmoney/10000 yrpg_amount_lastmonth", "lastamoney/10000 yrpg_adjust_lastmonth", "lastcmoney/10000 yrpg_chadjust_lastmonth"
                    , "(thismoney+lastmoney)/10000 yrpg_amount_acc", "(thisamoney+lastamoney)/10000 yrpg_adjust_acc", "(thiscmoney+lastcmoney)/10000 yrpg_chadjust_acc"
                    , "thistotal/10000 yrpg_monthtotal", "case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion"
                    , "thislasttotal/10000 yrpg_last_period_amount", "case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount"
                    , "lasttotal/10000 yrpg_last_year_real_sales", "thisacctotal/10000 yrpg_cumulative_sales", "case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate"
                    , "lastacctotal/10000 yrpg_last_period_sales", "case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales"});
        }
        return result.copy();
    }

    /**
     * Appends one team's rows to result and returns the combined dataset. It adds two rows built
     * from keys without an operator, one row per named operator, then the team total row labelled
     * totalname. ds must already carry every amount and total column built in query. index names
     * the target field read from bills of type billtype, and month scales that target for
     * completerate.
     */
    public DataSet getDataSetByType(DataSet ddSet, DataSet ds, DataSet result, String index, String billtype, String totalname, String saleteam, int month) {
        // Drops the last two characters of the total label, so 医院合计 becomes 医院; the result
        // prefixes the two rows for keys without an operator.
        String headName = totalname.substring(0, totalname.length() - 2);
        // Target per org for this bill type, with yrpg_hoscode renamed to org so it matches the
        // summed team rows.
        DataSet indexDs = ddSet.filter("billtypenum='" + billtype + "'").select("yrpg_hoscode org," + index);
        //团队合计数据计算
        DataSet groupDs = ds.filter("saleteam='" + saleteam + "'").select("org", "thismoney", "thisamoney", "thiscmoney"
                , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                , "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal")
                .groupBy(new String[]{"org"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
                .sum("lastmoney").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
                .sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal")
                .sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish();
        // Only teams 01 and 02 carry their target on the team row. For 03 and 04 the index column
        // is set to null, so their cxcompleterate and completerate fall to 0, and their targets
        // reach only the grand total through getCombineDataSet.
        if ("01".equals(saleteam) || "02".equals(saleteam)) {
            groupDs = groupDs.leftJoin(indexDs).on("org", "org")
                    .select(new String[]{"org", "thismoney", "thisamoney"
                            , "thiscmoney", "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                            , "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal"}, new String[]{index}).finish();
        } else {
            groupDs = groupDs.leftJoin(indexDs).on("org", "org")
                    .select(new String[]{"org", "thismoney", "thisamoney", "thiscmoney", "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal"}
                            , new String[]{"null " + index}).finish();
        }
        // Team total row. Its rates use the target as in the base and grand totals, and
        // yearcompare and acccompare are 0 when the last-year base is 0 or null.
        groupDs = groupDs.select(new String[]{"'" + totalname + "' operator", "'' operatornum", "org", index + " saleindex", "thismoney", "thisamoney", "thiscmoney"
                , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal"
                , "case when " + index + "=0 then 0 when " + index + " is null then 0 else (thistotal/10000)/" + index + "*100 end cxcompleterate"
                , "thislasttotal"
                , "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare"
                , "lasttotal"
                , "thisacctotal"
                , "case when " + index + "=0 then 0 when " + index + " is null then 0 else (thisacctotal/10000)/(" + index + "*" + month + ")*100 end completerate"
                , "lastacctotal"
                , "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"
        });
        //业务员明细数据计算
        DataSet singleDs = ds.filter("saleteam='" + saleteam + "'").select(new String[]{"operator", "operatornum", "org", "null saleindex"
                , "thismoney", "thisamoney", "thiscmoney", "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                , "thistotal", "null cxcompleterate"
                , "thislasttotal"
                , "case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare"
                , "lasttotal"
                , "thisacctotal", "null completerate", "lastacctotal"
                , "case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"
        });
        // Keys whose operator is null get two rows, and this one shows only sale revenue, with its
        // totals rebuilt from sale revenue alone. For example, thismoney 30 and lastmoney 70 give
        // thisacctotal 100. These are plain additions, so a null in either part makes the sum
        // null.
        DataSet operatorIsNullSaleDs = ds.filter("saleteam='" + saleteam + "' and operator is null").select(new String[]{"'" + headName + "自流' operator", "'' operatornum", "org", "null saleindex"
                , "thismoney", "null thisamoney", "null thiscmoney", "lastmoney", "null lastamoney", "null lastcmoney", "thislastmoney", "null thislastamoney", "null thislastcmoney", "thismoney thistotal"
                , "null cxcompleterate", "thislastmoney thislasttotal"
                , "case when thislastmoney=0 then 0 when thislastmoney is null then 0 else (thismoney-thislastmoney)/thislastmoney*100 end yearcompare"
                , "lastmoney lasttotal", "thismoney+lastmoney thisacctotal"
                , "null completerate", "thislastmoney+ lastlastmoney lastacctotal"
                , "case when thislastmoney+ lastlastmoney=0 then 0 when thislastmoney+ lastlastmoney is null then 0 else ((thismoney+lastmoney)-(thislastmoney+ lastlastmoney))/(thislastmoney+ lastlastmoney)*100 end acccompare"
        });
        // The second row for keys without an operator keeps only the two adjustment amounts. Its
        // totals and growth rates are computed from adjustmoney plus chadjustmoney for each
        // period.
        DataSet operatorIsNullAdjustDs = ds.filter("saleteam='" + saleteam + "' and operator is null").select(new String[]{"'" + headName + "收入调整' operator", "'' operatornum", "org", "null saleindex"
                , "null thismoney", "thisamoney", "thiscmoney", "null lastmoney", "lastamoney", "lastcmoney", "null thislastmoney", "thislastamoney", "thislastcmoney", "thisamoney+thiscmoney thistotal"
                , "null cxcompleterate", "thislastamoney+thislastcmoney thislasttotal"
                , "case when (thislastamoney+thislastcmoney)=0 then 0 when (thislastamoney+thislastcmoney) is null then 0 else ((thisamoney+thiscmoney)-(thislastamoney+thislastcmoney))/(thislastamoney+thislastcmoney)*100 end yearcompare"
                , "lastamoney+lastcmoney lasttotal", "thisamoney+thiscmoney+lastamoney+lastcmoney thisacctotal"
                , "null completerate", "thislastamoney+thislastcmoney+ lastlastamoney+lastlastcmoney lastacctotal"
                , "case when thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney=0 then 0 when thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney is null then 0 else ((thisamoney+thiscmoney+lastamoney+lastcmoney)-(thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney))/(thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney)*100 end acccompare"
        });
        if (result == null) {
            // Named operators only; keys without an operator appear only through the two rows
            // above. Several such keys in one team, differing by operator number, each yield their
            // own pair of rows.
            singleDs = singleDs.filter("operator is not null");
            // The first team block starts result, and later blocks are unioned onto it in the else
            // branch.
            result = operatorIsNullSaleDs.union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
        } else {
            singleDs = singleDs.filter("operator is not null");
            result = result.union(operatorIsNullSaleDs).union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
        }
        return result;
    }

    /**
     * Adds one team's summary rows per org and team to totalCombine, with the team target joined
     * as saleindex and all rates null. query later regroups these rows for the base and grand
     * totals and drops the rate columns, so these rates never reach the output.
     */
    public DataSet getCombineDataSet(DataSet totalCombine, DataSet ds, DataSet indexDs, String index, String totalname) {
        //org和销售团队汇总
        DataSet groupDs = ds.select(new String[]{"org", "saleteam", "thismoney", "thisamoney", "thiscmoney"
                , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                , "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal"})
                .groupBy(new String[]{"org", "saleteam"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
                .sum("lastmoney").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
                .sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal")
                .sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish();
        //添加指标
        groupDs = groupDs.leftJoin(indexDs).on("org", "org")
                .select(new String[]{"org", "saleteam", "thismoney", "thisamoney"
                        , "thiscmoney", "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                        , "thistotal", "thislasttotal", "lasttotal", "thisacctotal", "lastacctotal"}, new String[]{index}).finish();
        groupDs = groupDs.select(new String[]{"'" + totalname + "' operator", "'' operatornum", "org", "saleteam", index + " saleindex", "thismoney", "thisamoney", "thiscmoney"
                , "lastmoney", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney"
                , "thistotal"
                , "null cxcompleterate"
                , "thislasttotal"
                , "null yearcompare"
                , "lasttotal"
                , "thisacctotal"
                , "null completerate", "lastacctotal"
                , "null acccompare"
        });
        if (totalCombine == null) {
            totalCombine = groupDs;
        } else {
            // New rows go before those already collected; the order does not affect the results,
            // because every consumer groups by org.
            totalCombine = groupDs.union(totalCombine);
        }
        return totalCombine;
    }

    /**
     * 获取经营体数据
     *
     * @param periodQfilter
     * @return
     */
    public DataSet getOperator(QFilter periodQfilter) {
        // Reads operator number and name, org and team number for every ledger row matching the
        // filter. The groupBy without an aggregate makes the keys distinct, so three ledger rows
        // for one operator in the same team and org collapse to one.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam", new QFilter[]{periodQfilter}, null);
        // An empty result is returned ungrouped, and callers detect it with isEmpty.
        if (!ds.isEmpty()) {
            ds = ds.select(new String[]{"operatornum", "operator", "org", "saleteam"}).groupBy(new String[]{"operatornum", "operator", "org", "saleteam"}).finish();
        }
        return ds;
    }

    /**
     * 获取收入数据
     *
     * @param operatorQFilter
     * @param saleAmountQFilter
     * @param saleAdjustQFilter
     * @param saleCHQFilter
     * @return
     */
    public DataSet getAmountData(QFilter operatorQFilter, QFilter saleAmountQFilter, QFilter saleAdjustQFilter, QFilter saleCHQFilter) {
        // Operator keys come from a filter spanning both bill types, so an operator with only
        // adjustments still gets a row. A null return means no ledger rows in this period set, and
        // query then adds null amount columns instead of joining.
        DataSet ds = getOperator(operatorQFilter);
        if (ds.isEmpty()) {
            return null;
        }
        DataSet saleAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_sale_revenue salemoney", new QFilter[]{saleAmountQFilter}, null);
        // Both adjustment queries read yrpg_adjust_amount. Only their filters, adjust type 01 or
        // 07, separate them, and the alias decides which column each sum lands in.
        DataSet saleAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount adjustmoney", new QFilter[]{saleAdjustQFilter}, null);
        DataSet saleCH = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount chadjustmoney", new QFilter[]{saleCHQFilter}, null);
        // Any non-empty amount dataset triggers the joins, which then run on all three; only when
        // all three are empty are the amount columns added as nulls.
        if (!saleAmount.isEmpty()) {
            ds = joinAmountData(ds, saleAmount, saleAdjust, saleCH);
        } else if (!saleAdjust.isEmpty()) {
            ds = joinAmountData(ds, saleAmount, saleAdjust, saleCH);
        } else if (!saleCH.isEmpty()) {
            ds = joinAmountData(ds, saleAmount, saleAdjust, saleCH);
        } else {
            // The column order differs from joinAmountData's, but later joins and selects refer to
            // the columns by name only.
            ds = ds.addNullField("salemoney", "chadjustmoney", "adjustmoney");
        }
        return ds;
    }

    public DataSet joinAmountData(DataSet ds, DataSet saleAmount, DataSet saleAdjust, DataSet saleCH) {
        // Each amount dataset is summed per operator number, name, org and team before joining, so
        // the left joins below cannot multiply key rows.
        saleAmount = saleAmount.select(new String[]{"operatornum", "operator", "org", "saleteam", "salemoney"}).groupBy(new String[]{"operatornum", "operator", "org", "saleteam"}).sum("salemoney").finish();
        saleAdjust = saleAdjust.select(new String[]{"operatornum", "operator", "org", "saleteam", "adjustmoney"}).groupBy(new String[]{"operatornum", "operator", "org", "saleteam"}).sum("adjustmoney").finish();
        saleCH = saleCH.select(new String[]{"operatornum", "operator", "org", "saleteam", "chadjustmoney"}).groupBy(new String[]{"operatornum", "operator", "org", "saleteam"}).sum("chadjustmoney").finish();
        // Three left joins in sequence, each carrying forward the columns added before it; keys
        // with no rows in a dataset get null for that amount.
        ds = ds.leftJoin(saleAmount).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[]{"operatornum", "operator", "org", "saleteam"}, new String[]{"salemoney"}).finish();
        ds = ds.leftJoin(saleAdjust).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[]{"operatornum", "operator", "org", "saleteam", "salemoney"}, new String[]{"adjustmoney"}).finish();
        ds = ds.leftJoin(saleCH).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[]{"operatornum", "operator", "org", "saleteam", "salemoney", "adjustmoney"}, new String[]{"chadjustmoney"}).finish();
        return ds;
    }

    /**
     * 获取上期期间
     *
     * @param period
     * @return
     */
    public Long getPeriod(DynamicObject period, Integer year, Integer month) {
        // Finds the bd_period whose begin and end dates equal those of the given period moved back
        // by year years and then by month months. It returns that period's id, or null when no
        // period has exactly those dates; for example, year 1 and month 0 give the same month one
        // year earlier.
        Long periodId = null;
        DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
        Date begindate = periodBill.getDate("begindate");
        Date enddate = periodBill.getDate("enddate");
        //Date转换成LocalDate
        Instant begindateInstant = begindate.toInstant();
        Instant enddateInstant = enddate.toInstant();
        // Conversion uses the system default time zone, and the shifted values are then matched
        // exactly against begindate and enddate.
        LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
        LocalDateTime enddateLocalDateTime = LocalDateTime.ofInstant(enddateInstant, ZoneId.systemDefault());
        LocalDateTime begindateLocalDateNew = begindateLocalDateTime.minusYears(year);
        LocalDateTime enddateLocalDateNew = enddateLocalDateTime.minusYears(year);
        LocalDateTime begindateLocalDateYearMath = begindateLocalDateNew.minusMonths(month);
        LocalDateTime enddateLocalDateYearMath = enddateLocalDateNew.minusMonths(month);

        DynamicObject periodBillNew = BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[]{new QFilter("begindate", "=", begindateLocalDateYearMath), new QFilter("enddate", "=", enddateLocalDateYearMath)});
        if (periodBillNew != null) {
            periodId = periodBillNew.getLong("id");
        }
        return periodId;

    }

    /**
     * Builds expression text in which each field counts as 0 when null. For example,
     * sumOf("a","b") yields (case when a is null then 0 else a end)+(case when b is null then 0
     * else b end).
     */
    private static String sumOf(String... fields) {
        return Arrays.stream(fields).map(f -> "(case when " + f + " is null then 0 else " + f + " end)")
                .collect(Collectors.joining("+"));
    }

    /**
     * Replaces the caption of the column group that matches the template with one showing the
     * chosen year and month. Period number 3, for instance, gives a caption ending in 3月经营工作报表.
     * Other columns are left untouched.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filter = this.getQueryParam().getFilter();
        //当前期间（年度-月份）bd_period
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportColumn = columns.get(i);
            // The caption is matched by exact LocaleString equality and then cast to
            // ReportColumnGroup, so the template caption must belong to a column group.
            if (new LocaleString("*年*月经营工作报表").equals(reportColumn.getCaption())) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) reportColumn;
                columnGroup.setCaption(new LocaleString(String.valueOf(periodyear) + "年" + String.valueOf(periodnumber) + "月经营工作报表"));

            }
        }
        // The edited list is then handed to the base implementation.
        return super.getColumns(columns);
    }

}
