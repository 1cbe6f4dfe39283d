/*
 * Builds one report dataset for a chosen period from yrpg_exp_accountbill lines of one bill type
 * in status C, summed per org, city and sale team. query() loads the selected period's lines,
 * replaces each line's org through yrpg_exp_orgrelprovin, and joins in matching sums from
 * getLastYearData (the year-ago period), getLastMonthData (the previous period plus its year-ago
 * twin) and getAllData (the cumulative period list plus the year-ago cumulative list). It then
 * attaches a name and a monthly index per org from yrpg_exp_totalbusinessrpt and yrpg_totalsale,
 * swapping in group totals for merged branches. The result unions sorted detail, per-team subtotal
 * and per-org total rows, then appends one grand-total row, each row carrying completion and
 * growth percentages. The helpers read the province selection again through getQueryParam(), so
 * they depend on the query parameter of the current call.
 */
package yrpg.slm.exp.rpt.v2;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class SumCxtotalBussiV2ReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Passed as the algo key to most queryDataSet calls; the yrpg_exp_orgrelprovin and one
     * yrpg_exp_totalbusinessrpt query pass this.getClass().toString() or getName() directly
     * instead, and Class.toString() adds a "class " prefix to the name.
     */
    private final String algoKey = this.getClass().getName();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object queryExt) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        //获取当前期间
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        // The period number is kept as a BigDecimal only to be concatenated into the cumulative
        // completion expressions, where it multiplies the monthly index. For period number 3 and
        // an index of 300, the cumulative target becomes 300*3 = 900.
        BigDecimal periodmonth = BigDecimal.valueOf(period.getInt("periodnumber"));
        int nowyear = period.getInt("periodyear");
        Long periodid = period.getLong("id");
        long periodtypeid = period.getLong("periodtype.id");
        // The year-ago twin of the selected period, looked up from its number, its year and its
        // period type. Its id filters getLastYearData and is appended to the year-ago cumulative
        // list below. If the lookup yields null, getLong further down throws a
        // NullPointerException.
        DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(period.getInt("periodnumber"), nowyear, null, periodtypeid);
        // The previous period feeds both the prior-month columns and the lookup of its own
        // year-ago twin; a null result here also fails at the getLong call that follows.
        DynamicObject lastmonthPeriod = CommonUtils.getPreviousPeriod(periodid);
        // This is the period that precedes the selected period. The list feeds the prior-month
        // columns, which are compared to the single year-ago month below.
        List<Long> lastMonthIds = new ArrayList<>();
        lastMonthIds.add(lastmonthPeriod.getLong("id"));
        // This uses the previous period's number and the previous period's own year.
        DynamicObject lastyearmonthPeriod = CommonUtils.getLastYearPeriodByDate(lastmonthPeriod.getInt("periodnumber"), lastmonthPeriod.getInt("periodyear"), null, periodtypeid);
        // The selected period id is appended after the helper returns its list, so the cumulative
        // columns always include the selected period itself.
        ArrayList<Long> lastAllMonthPeriod = CommonUtils.getLastAllMonthPeriod(periodid);
        lastAllMonthPeriod.add(periodid);
        ArrayList<Long> lastYearAllMonthPeriod = CommonUtils.getLastYearAllMonthPeriod(periodid);
        // The year-ago twin id is appended in the same way, keeping the year-ago cumulative list
        // aligned with the current cumulative list.
        lastYearAllMonthPeriod.add(lastYearPeriodByDate.getLong("id"));

        // The ids picked in the two filter fields; the yrpg_province ids are matched against the
        // bill's org field, and later against the remapped org.
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filter, "yrpg_province");
        ArrayList<Long> citylist = CommonUtils.getSumInfoIds(filter, "yrpg_cxcity");
        QFilter provincefilter = null;
        // When nothing is selected the filter stays null; the same null filters are handed to all
        // three helpers so every query sees the same restriction.
        if (provincelist.size() > 0) {
            provincefilter = new QFilter("org", "in", provincelist);
        }
        QFilter cityfilter = null;
        if (citylist.size() > 0) {
            cityfilter = new QFilter("yrpg_c_admindivision", "in", citylist);
        }

        // Every bill query in this class uses this same trio of conditions: one period or period
        // list, bill type number yrpg_exp_accountbill_LX and billstatus C.
        QFilter accountfilter = new QFilter("yrpg_period", "=", periodid);
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        accountfilter.and("billstatus", "=", "C");
        // The aliases here (saleteam, saleteamname, cityname, orgname, dsprovince, usprovince) are
        // the names the where, the province case and the later joins refer to.
        String accountField = "yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_team_code.name saleteamname," +
                "yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1," +
                "yrpg_qty,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince," +
                "yrpg_flow_type";

        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField,
                new QFilter[]{provincefilter, cityfilter, accountfilter}, null);
        // Keeps flow types '1' and '2' with a nonzero sale team, then derives one province per
        // line: usprovince when dsprovince equals '中国' or orgname matches one of the three
        // patterns, otherwise dsprovince. Example: a line with dsprovince '中国' and usprovince 'X'
        // gets province 'X'.
        accountDataSet = accountDataSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("yrpg_sale_team_code,saleteam,saleteamname,cityname,yrpg_c_admindivision,yrpg_amount1,org,orgname,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type," +
                        "case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') " +
                        "then usprovince " +
                        "else dsprovince " +
                        "end province");

        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        // A copy is iterated so accountDataSet itself can still be joined afterwards. The two sets
        // collect distinct province names and team numbers and narrow the relation lookup to what
        // these lines can match.
        accountDataSet.copy().forEach(r -> {
            province.add(r.getString("province"));
            saleTeamNumber.add(r.getString("saleteam"));
        });
        // Loads the org that owns each pair of sale team number and province name.
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
                        new QFilter("yrpg_province.name", "in", province)
                }, null);
        // The left join matches on both team number and province, and the org and orgname that
        // come out are the relation's rorg and rorgname, not the bill's own. A line with no
        // matching relation gets a null org; a pair with two relation rows repeats the line, and
        // its amounts are then summed twice.
        accountDataSet = accountDataSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_sale_team_code", "saleteam", "saleteamname", "cityname", "yrpg_c_admindivision", "yrpg_amount1", "rorg org", "rorgname orgname", "yrpg_office_code", "yrpg_price1", "yrpg_qty", "yrpg_sale_revenue"}).finish();

        // The bill query filtered the original org; this step checks the remapped org against the
        // same ids. For ids 101 and 102 the expression becomes "org in (101,102)".
        if (provincelist != null && provincelist.size() > 0) {
            String orgIds = provincelist.stream()
                    .map(l -> l.toString())
                    .collect(Collectors.joining(","));
            accountDataSet = accountDataSet.where(String.format("org in (%s)", orgIds));
        }
        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});

        // Collapses lines to one row per org, city and sale team, summing quantity, amount and
        // revenue; names ride along in the key so they survive the grouping.
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "orgname", "cityname", "saleteamname", "yrpg_c_admindivision", "saleteam"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();


        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});

        // The three helpers return datasets keyed by org, yrpg_c_admindivision and saleteam, the
        // same triple used by the joins below.
        DataSet lastYearDatasSet = getLastYearData(provincefilter, cityfilter, lastYearPeriodByDate);

        DataSet lastMonthDataSet = getLastMonthData(provincefilter, cityfilter, lastMonthIds, lastyearmonthPeriod);
        DataSet allDataSet = getAllData(provincefilter, cityfilter, lastAllMonthPeriod, lastYearAllMonthPeriod);


        // Left join: a current key without a year-ago row gets a null qnxssr, and year-ago keys
        // with no current row are dropped.
        accountDataSet = accountDataSet.leftJoin(lastYearDatasSet).on("org", "org")
                .on("yrpg_c_admindivision", "yrpg_c_admindivision")
                .on("saleteam", "saleteam")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"}, new String[]{"qnxssr"}).finish();
        accountDataSet = accountDataSet.select("org,orgname,yrpg_c_admindivision,cityname,saleteam,saleteamname,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,qnxssr");

        // Full join: keys that only had sales in the previous period survive with null current
        // columns, and their identifying fields arrive in the sy-prefixed copies.
        accountDataSet = accountDataSet.fullJoin(lastMonthDataSet).on("org", "org")
                .on("yrpg_c_admindivision", "yrpg_c_admindivision")
                .on("saleteam", "saleteam")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "qnxssr"}, new String[]{"cityname sycityname", "saleteamname sysaleteamname", "org syorg", "orgname syorgname", "yrpg_c_admindivision sycity", "saleteam sysaleteam", "syxl", "syxsz", "syxssr", "lastmonthrev"}).finish();

        // Each key field takes the left value and falls back to the sy copy when the left side is
        // missing, so rows from either side of the full join carry complete keys; cityname follows
        // whichever side supplied the city id.
        accountDataSet = accountDataSet.select("case when org is null then syorg else org end org,case when orgname is null  then syorgname else orgname end orgname," +
                "case when yrpg_c_admindivision is null then sycity else yrpg_c_admindivision end yrpg_c_admindivision,case when yrpg_c_admindivision is null then sycityname else cityname end  cityname," +
                "case when saleteam is null then sysaleteam else saleteam end saleteam,case when saleteamname is null then sysaleteamname else saleteamname end saleteamname," +
                "yrpg_qty,yrpg_amount1,yrpg_sale_revenue,qnxssr,syxl,syxsz,syxssr,lastmonthrev");

        // Same full-join pattern for the cumulative data, so a key with only cumulative sales
        // still produces a row.
        accountDataSet = accountDataSet.fullJoin(allDataSet).on("org", "org")
                .on("yrpg_c_admindivision", "yrpg_c_admindivision")
                .on("saleteam", "saleteam")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "qnxssr", "syxl", "syxsz", "syxssr", "lastmonthrev"}, new String[]{"cityname sycityname", "saleteamname sysaleteamname", "org syorg", "orgname syorgname", "yrpg_c_admindivision sycity", "saleteam sysaleteam", "ljxl", "ljxsz", "ljxssr", "ljlastmonthrev"}).finish();
        // Renames to the report columns: yrpg_cxxssr is current revenue, yrpg_cxqntq year-ago
        // revenue, yrpg_cxkpxssr previous-period revenue, yrpg_sycxqntq that period's year-ago
        // revenue, yrpg_cxkptxssr cumulative revenue and yrpg_cxkpqntq year-ago cumulative
        // revenue; yrpg_xl/yrpg_byxsz and the sy/ljsy pairs are quantity and amount.
        accountDataSet = accountDataSet.select("case when org is null then syorg else org end org,case when orgname is null  then syorgname else orgname end orgname," +
                "case when yrpg_c_admindivision is null then sycity else yrpg_c_admindivision end yrpg_c_admindivision,case when yrpg_c_admindivision is null then sycityname else cityname end  cityname," +
                "case when saleteam is null then sysaleteam else saleteam end saleteam,case when saleteamname is null then sysaleteamname else saleteamname end saleteamname," +
                "yrpg_qty as yrpg_xl,yrpg_amount1 as yrpg_byxsz,yrpg_sale_revenue as yrpg_cxxssr,qnxssr as yrpg_cxqntq,syxl as yrpg_syxl,syxsz as yrpg_syxsz,syxssr as yrpg_cxkpxssr,lastmonthrev as yrpg_sycxqntq,ljxl as yrpg_ljsyxl,ljxsz as yrpg_ljsyxsz,ljxssr as yrpg_cxkptxssr,ljlastmonthrev as yrpg_cxkpqntq");


        // Unfiltered; the grouping without aggregates reduces it to distinct org and name pairs.
        // An org with two names still yields two rows, and the join below would repeat that org's
        // rows.
        DataSet totalyDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_org,name", null, null);
        totalyDateSet = totalyDateSet.groupBy(new String[]{"yrpg_org", "name"}).finish();
        totalyDateSet = totalyDateSet.select("yrpg_org,name");

        // Index data is taken from the selected period's year only, matched on the year of
        // yrpg_year.
        QFilter yearFilter = new QFilter("year(yrpg_year)", "=", nowyear);

        // The monthly index of every yrpg_totalsale entry for that year, keyed by hospital code.
        DataSet totalsaleDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_totalsale", "entryentity.yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex", new QFilter[]{yearFilter}, null);

        QFilter yyyearFilter = new QFilter("year(yrpg_year)", "=", nowyear);
        yyyearFilter.and(new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_BT"));
        // The same entries limited to bill type yrpg_totalsale_BT, read under the alias
        // yymonindex.
        DataSet yytotalsaleDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_totalsale", "entryentity.yrpg_hoscode,entryentity.yrpg_monindex yymonindex", new QFilter[]{yyyearFilter}, null);

        // Left join on hospital code: every monindex entry gets each yy entry with the same code,
        // and a code without a yy entry gets null yymonindex.
        totalsaleDateSet = totalsaleDateSet.leftJoin(yytotalsaleDateSet).on("entryentity.yrpg_hoscode", "entryentity.yrpg_hoscode").
                select(new String[]{"entryentity.yrpg_hoscode", "yrpg_monindex"}, new String[]{"yymonindex"}).finish();
        totalsaleDateSet = totalsaleDateSet.select("entryentity.yrpg_hoscode,yrpg_monindex,yymonindex");
        // Averaging collapses the join's repeated rows to one per code. Example: monindex entries
        // 100 and 200 with one yy entry 150 give rows (100,150) and (200,150), averaged to
        // monindex 150 and yymonindex 150.
        totalsaleDateSet = totalsaleDateSet.groupBy(new String[]{"entryentity.yrpg_hoscode"}).avg("yrpg_monindex").avg("yymonindex").finish();
        //零售数据
        QFilter lsQfilter = new QFilter("yrpg_col_salesteam.number", "=", "02");
        // Rows of yrpg_exp_totalbusinessrpt whose sale team number is '02', deduplicated over four
        // columns; yrpg_branchorg is matched to org later, and yrpg_maxsumgruop above zero puts a
        // branch in a merge group.
        DataSet totalSetLsDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt",
                "name as orgname,yrpg_col_salesteam.number salesteamnumber,yrpg_branchorg,yrpg_maxsumgruop", new QFilter[]{lsQfilter}, null).distinct();
        //合并指标
        DataSet needMergeIndexDs = totalSetLsDs.copy().where("yrpg_maxsumgruop > 0")
                .leftJoin(totalsaleDateSet.copy()).on("yrpg_branchorg", "entryentity.yrpg_hoscode")
                .select(new String[]{"yrpg_maxsumgruop"}, new String[]{"yrpg_monindex", "yymonindex"})
                .finish();
        // Sums the members' indexes per merge group. Example: group 5 with branch indexes 100 and
        // 300 gets yrpg_groupmonindex 400.
        DataSet needMergeIndexGroupDs = needMergeIndexDs.copy().groupBy(new String[]{"yrpg_maxsumgruop"}).sum("yrpg_monindex", "yrpg_groupmonindex").sum("yymonindex", "yrpg_groupyymonindex").finish();
        // Each member row gets its group total back. Duplicate rows are then removed so that the
        // join at the end of the next chain matches one row per group.
        DataSet needSumIndexDs = needMergeIndexDs.leftJoin(needMergeIndexGroupDs).on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
                .select(new String[]{"yrpg_maxsumgruop"}, new String[]{"yrpg_groupmonindex", "yrpg_groupyymonindex"}).finish().distinct();

        // Four left joins in sequence: the name from yrpg_exp_totalbusinessrpt, the averaged
        // indexes by hospital code equal to org, the merge group of an org listed among the '02'
        // rows, and that group's summed indexes. An org outside those rows gets a null
        // yrpg_maxsumgruop, so the case that follows keeps its own index.
        accountDataSet = accountDataSet.leftJoin(totalyDateSet).on("org", "yrpg_org").select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_xl", "yrpg_byxsz",
                "yrpg_cxxssr", "yrpg_cxqntq", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "yrpg_cxkpqntq", "name"}).finish()
                .leftJoin(totalsaleDateSet).on("org", "entryentity.yrpg_hoscode")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "yrpg_cxqntq", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "yrpg_cxkpqntq", "name"}
                        , new String[]{"yrpg_monindex", "yymonindex"}).finish()
                .leftJoin(totalSetLsDs).on("org", "yrpg_branchorg")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "yrpg_cxqntq", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "yrpg_cxkpqntq", "name", "yrpg_monindex", "yymonindex"}
                        , new String[]{"yrpg_maxsumgruop"}).finish().leftJoin(needSumIndexDs).on("yrpg_maxsumgruop", "yrpg_maxsumgruop").select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "yrpg_cxqntq", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "yrpg_cxkpqntq", "name", "yrpg_monindex", "yymonindex"}
                        , new String[]{"yrpg_maxsumgruop", "yrpg_groupmonindex", "yrpg_groupyymonindex"}).finish();


        // For branches in a merge group (yrpg_maxsumgruop > 0), the group's summed monthly index
        // replaces the branch's own index, so every member shows the group figure. yymonindex
        // takes the group's summed yymonindex the same way. Branches outside a group keep the
        // index joined from yrpg_totalsale.
        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "0 sumhj", "yrpg_c_admindivision yrpg_city", "cityname yrpg_cityname", "saleteam", "saleteamname yrpg_saleteamname", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "yrpg_cxqntq", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "yrpg_cxkpqntq", "name yrpg_proorgname", "case when yrpg_maxsumgruop > 0 then yrpg_groupyymonindex else yymonindex end as yymonindex", "case when yrpg_maxsumgruop > 0 then yrpg_groupmonindex else yrpg_monindex end as yrpg_monindex"});


        //1:末级单位数据汇总
        DataSet finalDataSet = accountDataSet.copy().groupBy(new String[]{"org", "orgname", "saleteam", "yrpg_saleteamname","yrpg_city", "yrpg_proorgname", "yrpg_cityname"}).sum("yrpg_xl").sum("yrpg_byxsz").sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr").sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").avg("yrpg_monindex").avg("yymonindex").finish();
        // Detail level: one row per org, team, city and yrpg_proorgname, with saleteam blanked and
        // completion rates left empty. Ordernumber places rows under the team subtotals: team '01'
        // gives 0.5 with a city name and 0.75 without, '03' 1.5/1.75, '04' 2.5/2.75 and '02'
        // 3.5/3.75, so each detail row sorts just before subtotal 1, 2, 3 or 4. Growth is
        // round((current-prior)/prior,2)*100 with '%' appended; 120 against 100 gives 0.2, then
        // 20.
        finalDataSet = finalDataSet.select(new String[]{"org", "orgname", "case when contains(orgname,'零售') then '1' else '0' end as yrpg_seq", "case when yrpg_proorgname is null then orgname else yrpg_proorgname end yrpg_proorgname", "case when yrpg_cityname=null and saleteam = '01' then 0.75" +
                "when yrpg_cityname=null and saleteam = '03' then 1.75 when yrpg_cityname=null and saleteam = '04' then 2.75 when yrpg_cityname=null and saleteam = '02' then 3.75  " +
                "when yrpg_cityname!=null and saleteam = '01' then 0.5 when yrpg_cityname!=null and saleteam = '03' then 1.5 when yrpg_cityname!=null and saleteam = '04' then 2.5 when yrpg_cityname!=null and saleteam = '02' then 3.5  " +
                "else 0 end ordernumber", "yrpg_city", "case when yrpg_cityname=null then '其他' else yrpg_cityname  end yrpg_cityname", "null saleteam", "yrpg_saleteamname", "yrpg_monindex", "yymonindex yrpg_yymonindex", "null yrpg_summonindex", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "'' yrpg_cxwcl1", "yrpg_cxqntq", "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "'' yrpg_sycxwcl", "yrpg_sycxqntq", "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "'' yrpg_cxkpwcl1", "yrpg_cxkpqntq", "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"});

        //2：归属单位合计
        DataSet minDataSet = accountDataSet.copy().groupBy(new String[]{"org", "orgname", "saleteam", "yrpg_proorgname", "yrpg_saleteamname"}).sum("yrpg_xl").sum("yrpg_byxsz").sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr").sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").avg("yrpg_monindex").avg("yymonindex").finish();

        // Team subtotal per org: ordernumber 1 to 4 by team and a label built from yrpg_proorgname
        // plus a per-team suffix. Completion divides revenue by 10000 and by the averaged monthly
        // index; revenue 1,500,000 over index 300 gives 150/300*100 = 50. The cumulative rate
        // divides by index times periodmonth, so 4,500,000 over 300*3 also gives 50.
        minDataSet = minDataSet.select(new String[]{"org", "orgname", "case when contains(orgname,'零售') then '1' else '0' end as yrpg_seq", "case when yrpg_proorgname is null then orgname else yrpg_proorgname end yrpg_proorgname", "case when saleteam='01' then 1 when saleteam='03' then 2 when saleteam='04' then 3 when saleteam='02' then 4 END ordernumber", "null yrpg_city", "case when saleteam='01' then yrpg_proorgname+'医院合计' when saleteam='03' then yrpg_proorgname+'基层公立合计' when saleteam='04' then yrpg_proorgname+'基层民营合计' when saleteam='02' then yrpg_proorgname+'零售合计' END yrpg_cityname", "saleteam", "yrpg_saleteamname", "yrpg_monindex", "yymonindex yrpg_yymonindex", "null yrpg_summonindex", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/10000/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1", "yrpg_cxqntq", "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/10000/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl", "yrpg_sycxqntq", "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/10000/(yrpg_monindex*" + periodmonth + ")*100,2)+'%') end yrpg_cxkpwcl1", "yrpg_cxkpqntq", "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"});
        // Subtotal rows for team '02' are dropped; that team's detail rows remain.
        minDataSet = minDataSet.where("saleteam != '02'");


        // One total per org and yrpg_proorgname, with ordernumber 5 so it sorts after that org's
        // detail and subtotal rows; yrpg_summonindex repeats the averaged index only at this level
        // and in the grand total.
        DataSet maxDataSet = accountDataSet.copy().groupBy(new String[]{"org", "orgname", "yrpg_proorgname"}).sum("yrpg_xl").sum("yrpg_byxsz").sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr").sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").avg("yrpg_monindex").avg("yymonindex").finish();
        maxDataSet = maxDataSet.select(new String[]{"org", "orgname", "case when contains(orgname,'零售') then '1' else '0' end as yrpg_seq", "null yrpg_proorgname", "5 ordernumber", "null yrpg_city", "yrpg_proorgname+'总合计' yrpg_cityname", "null saleteam", "null saleteamname", "yrpg_monindex", "yymonindex yrpg_yymonindex", "yrpg_monindex yrpg_summonindex", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/10000/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1", "yrpg_cxqntq", "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/10000/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl", "yrpg_sycxqntq", "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/10000/(yrpg_monindex*" + periodmonth + ")*100,2)+'%') end yrpg_cxkpwcl1", "yrpg_cxkpqntq", "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"});

        // The three selects list the same columns in the same order, which the unions need.
        // Sorting puts yrpg_seq '0' (orgname without '零售') before '1', then higher yy index and
        // monthly index first, then groups by org and orders rows within an org by ordernumber.
        finalDataSet = finalDataSet.union(minDataSet).union(maxDataSet).orderBy(new String[]{"yrpg_seq asc", "yrpg_yymonindex desc", "yrpg_monindex desc", "org", "ordernumber"});

        //final数据汇总
        DataSet sumIndexDataSet = accountDataSet.copy().groupBy(new String[]{"sumhj", "org"}).avg("yrpg_monindex").avg("yymonindex").finish()
                .groupBy(new String[]{"sumhj"}).sum("yrpg_monindex").sum("yymonindex").finish();
        // sumhj is the constant 0 added to every row, so grouping by it yields exactly one row of
        // grand totals. Its indexes are averaged per org first and then summed, so each org counts
        // once however many rows it has; org A rows with 100 and 100 plus org B with 50 give 150.
        DataSet sumDataSet = accountDataSet.copy().groupBy(new String[]{"sumhj"}).sum("yrpg_xl").sum("yrpg_byxsz").sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr").sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").finish()
                .leftJoin(sumIndexDataSet).on("sumhj", "sumhj")
                .select(new String[]{"sumhj", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "yrpg_cxqntq", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "yrpg_cxkpqntq"}, new String[]{"yrpg_monindex", "yymonindex"}).finish();
        // The grand-total row has null keys, yrpg_seq '' and ordernumber 0, and reuses the same
        // completion and growth expressions as the org totals.
        sumDataSet = sumDataSet.select(new String[]{"null org", "null orgname", "'' yrpg_seq", "'总合计' yrpg_proorgname", "0 ordernumber", "null yrpg_city", "null yrpg_cityname", "null saleteam", "null yrpg_saleteamname", "yrpg_monindex", "yymonindex yrpg_yymonindex", "yrpg_monindex yrpg_summonindex", "yrpg_xl", "yrpg_byxsz", "yrpg_cxxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/10000/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1", "yrpg_cxqntq", "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1", "yrpg_syxl", "yrpg_syxsz", "yrpg_cxkpxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/10000/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl", "yrpg_sycxqntq", "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz", "yrpg_ljsyxl", "yrpg_ljsyxsz", "yrpg_cxkptxssr", "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/10000/(yrpg_monindex*" + periodmonth + ")*100,2)+'%') end yrpg_cxkpwcl1", "yrpg_cxkpqntq", "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"});
        // Added after the sort, so it is not part of the ordering applied above.
        finalDataSet = finalDataSet.union(sumDataSet);


        return finalDataSet;
    }


    /**
     * Year-ago revenue per org, city and sale team, renamed qnxssr. It repeats the current-period
     * pipeline of query(): bill filter, flow-type and team filter, province derivation, org
     * remapping, province id filter and grouping. The org relation join here keeps only rorg,
     * since no name is needed on the year-ago side.
     */
    private DataSet getLastYearData(QFilter provincefilter, QFilter cityfilter, DynamicObject lastYearPeriodByDate) {
        QFilter accountfilter = new QFilter("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        accountfilter.and("billstatus", "=", "C");
        String accountField = "yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_team_code.name saleteamname," +
                "yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1," +
                "yrpg_qty,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince," +
                "yrpg_flow_type";
        // provincefilter and cityfilter are the same objects query() built, so the year-ago lines
        // are restricted to the same selections.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField,
                new QFilter[]{provincefilter, cityfilter, accountfilter}, null);
        accountDataSet = accountDataSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("yrpg_sale_team_code,saleteam,saleteamname,cityname,yrpg_c_admindivision,yrpg_amount1,org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type," +
                        "case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') " +
                        "then usprovince " +
                        "else dsprovince " +
                        "end province");
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        accountDataSet.copy().forEach(r -> {
            province.add(r.getString("province"));
            saleTeamNumber.add(r.getString("saleteam"));
        });
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
                        new QFilter("yrpg_province.name", "in", province)
                }, null);
        // Same remapping as in query(): lines without a matching relation row end up with a null
        // org and repeat when two relation rows match.
        accountDataSet = accountDataSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_sale_team_code", "saleteam", "saleteamname", "cityname", "yrpg_c_admindivision", "yrpg_amount1", "rorg org", "yrpg_office_code", "yrpg_price1", "yrpg_qty", "yrpg_sale_revenue"}).finish();

        // The province ids are read again from the current query parameter rather than passed in,
        // and used against the remapped org.
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(getQueryParam().getFilter(), "yrpg_province");
        if (provincelist != null && provincelist.size() > 0) {
            String orgIds = provincelist.stream()
                    .map(l -> l.toString())
                    .collect(Collectors.joining(","));
            accountDataSet = accountDataSet.where(String.format("org in (%s)", orgIds));
        }
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});

        // Groups by org and both city fields plus both team fields; only the revenue sum is used
        // by the select below.
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "cityname", "yrpg_c_admindivision", "saleteamname", "saleteam"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();

        // Only revenue is returned, under qnxssr, which query() adds to the current rows through a
        // left join.
        accountDataSet = accountDataSet.select(new String[]{"org", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_sale_revenue qnxssr"});
        return accountDataSet;
    }


    /**
     * 获取上月结算单数据
     */
    private DataSet getLastMonthData(QFilter provincefilter, QFilter cityfilter, List<Long> lastMonthIds, DynamicObject lastyearmonthPeriod) {
        // Prior-period sums: the lines of the periods in lastMonthIds go through the same pipeline
        // as the current period, and revenue of lastyearmonthPeriod is then attached per key as
        // lastmonthrev. Output columns are renamed to sy* for the full join in query().
        QFilter accountfilter = new QFilter("yrpg_period", "in", lastMonthIds);
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        accountfilter.and("billstatus", "=", "C");
        String accountField = "yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_team_code.name saleteamname," +
                "yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1," +
                "yrpg_qty,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince," +
                "yrpg_flow_type";
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField,
                new QFilter[]{provincefilter, cityfilter, accountfilter}, null);
        accountDataSet = accountDataSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("yrpg_sale_team_code,saleteam,saleteamname,cityname,yrpg_c_admindivision,yrpg_amount1,org,orgname,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type," +
                        "case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') " +
                        "then usprovince " +
                        "else dsprovince " +
                        "end province");
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        accountDataSet.copy().forEach(r -> {
            province.add(r.getString("province"));
            saleTeamNumber.add(r.getString("saleteam"));
        });
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
                        new QFilter("yrpg_province.name", "in", province)
                }, null);
        // The org remapping here also carries rorgname, because these rows can become the only
        // source of a key's org name after the full join.
        accountDataSet = accountDataSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_sale_team_code", "saleteam", "saleteamname", "cityname", "yrpg_c_admindivision", "yrpg_amount1", "rorg org", "rorgname orgname", "yrpg_office_code", "yrpg_price1", "yrpg_qty", "yrpg_sale_revenue"}).finish();


        // Read once and reused further down for the year-ago half, so both halves filter on the
        // same org ids.
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(getQueryParam().getFilter(), "yrpg_province");
        if (provincelist != null && provincelist.size() > 0) {
            String orgIds = provincelist.stream()
                    .map(l -> l.toString())
                    .collect(Collectors.joining(","));
            accountDataSet = accountDataSet.where(String.format("org in (%s)", orgIds));
        }
        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});

        // One row per org, city and team of the previous period, with quantity, amount and revenue
        // summed.
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteamname", "saleteam"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();

        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});
        //获取去年上月结算单数据
        QFilter lastaccountfilter = new QFilter("yrpg_period", "=", lastyearmonthPeriod.getLong("id"));
        // The year-ago query for the previous period uses the same status and bill type pair as
        // the other queries, only with the single twin period id.
        lastaccountfilter.and("billstatus", "=", "C");
        lastaccountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        String lastaccountField = "yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_team_code.name saleteamname," +
                "yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1," +
                "yrpg_qty,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince," +
                "yrpg_flow_type";
        DataSet lastaccountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastaccountField,
                new QFilter[]{provincefilter, cityfilter, lastaccountfilter}, null);
        // The province derivation reads orgname even though the select list omits it; the value
        // comes from the bill query above.
        lastaccountDataSet = lastaccountDataSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("yrpg_sale_team_code,saleteam,saleteamname,cityname,yrpg_c_admindivision,yrpg_amount1,org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type," +
                        "case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') " +
                        "then usprovince " +
                        "else dsprovince " +
                        "end province");
        Set<String> lastProvince = new HashSet<>();
        Set<String> lastSaleTeamNumber = new HashSet<>();
        // Separate sets for this second query, so the relation lookup only covers pairs found in
        // the year-ago lines.
        lastaccountDataSet.copy().forEach(r -> {
            lastProvince.add(r.getString("province"));
            lastSaleTeamNumber.add(r.getString("saleteam"));
        });
        DataSet lastOrgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", lastSaleTeamNumber),
                        new QFilter("yrpg_province.name", "in", lastProvince)
                }, null);
        // Only rorg is kept; the year-ago side supplies revenue, not names.
        lastaccountDataSet = lastaccountDataSet.leftJoin(lastOrgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_sale_team_code", "saleteam", "cityname", "saleteamname", "yrpg_c_admindivision", "yrpg_amount1", "rorg org", "yrpg_office_code", "yrpg_price1", "yrpg_qty", "yrpg_sale_revenue"}).finish();


        // Uses the provincelist read for the first half of the method.
        if (provincelist != null && provincelist.size() > 0) {
            String orgIds = provincelist.stream()
                    .map(l -> l.toString())
                    .collect(Collectors.joining(","));
            lastaccountDataSet = lastaccountDataSet.where(String.format("org in (%s)", orgIds));
        }

        // Year-ago revenue is renamed lastmonthrev before grouping so the summed column keeps that
        // name.
        lastaccountDataSet = lastaccountDataSet.select(new String[]{"org", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_sale_revenue lastmonthrev"});
        lastaccountDataSet = lastaccountDataSet.groupBy(new String[]{"org", "yrpg_c_admindivision", "saleteamname", "cityname", "saleteam"}).sum("lastmonthrev").finish();
        lastaccountDataSet = lastaccountDataSet.select(new String[]{"org", "yrpg_c_admindivision", "saleteam", "lastmonthrev"});
        // Left join from the previous period's rows: a key with year-ago revenue but no sales in
        // the previous period is dropped, and a key with no year-ago row keeps a null
        // lastmonthrev.
        accountDataSet = accountDataSet.leftJoin(lastaccountDataSet).on("yrpg_c_admindivision", "yrpg_c_admindivision")
                .on("org", "org")
                .on("saleteam", "saleteam")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"}, new String[]{"lastmonthrev"}).finish();
        // Previous-period quantity, amount and revenue become syxl, syxsz and syxssr, the names
        // query() expects from this dataset.
        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname"
                , "yrpg_qty syxl", "yrpg_amount1 syxsz", "yrpg_sale_revenue syxssr", "lastmonthrev"});
        return accountDataSet;
    }

    /**
     * Cumulative sums: the lines of every period in lastAllMonthPeriod follow the same pipeline as
     * the current period, and revenue over lastYearAllMonthPeriod is attached per key. Output
     * columns are renamed lj* and ljlastmonthrev for the full join in query().
     */
    private DataSet getAllData(QFilter provincefilter, QFilter cityfilter, ArrayList<Long> lastAllMonthPeriod, ArrayList<Long> lastYearAllMonthPeriod) {
        QFilter accountfilter = new QFilter("yrpg_period", "in", lastAllMonthPeriod);
        accountfilter.and("billstatus", "=", "C");
        accountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        String accountField = "yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_team_code.name saleteamname," +
                "yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1," +
                "yrpg_qty,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince," +
                "yrpg_flow_type";
        // One query covers all cumulative periods through the "in" filter, so a line is counted
        // once even when its period appears twice in the list.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField,
                new QFilter[]{provincefilter, cityfilter, accountfilter}, null);
        accountDataSet = accountDataSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("yrpg_sale_team_code,saleteam,saleteamname,cityname,yrpg_c_admindivision,yrpg_amount1,org,orgname,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type," +
                        "case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') " +
                        "then usprovince " +
                        "else dsprovince " +
                        "end province");
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        accountDataSet.copy().forEach(r -> {
            province.add(r.getString("province"));
            saleTeamNumber.add(r.getString("saleteam"));
        });
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
                        new QFilter("yrpg_province.name", "in", province)
                }, null);
        // Carries rorgname as well, since a key that only has cumulative sales takes its org name
        // from here after the full join.
        accountDataSet = accountDataSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_sale_team_code", "saleteam", "cityname", "saleteamname", "yrpg_c_admindivision", "yrpg_amount1", "rorg org", "rorgname orgname", "yrpg_office_code", "yrpg_price1", "yrpg_qty", "yrpg_sale_revenue"}).finish();

        // Read from the current query parameter and reused below for the year-ago cumulative
        // lines.
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(getQueryParam().getFilter(), "yrpg_province");
        if (provincelist != null && provincelist.size() > 0) {
            String orgIds = provincelist.stream()
                    .map(l -> l.toString())
                    .collect(Collectors.joining(","));
            accountDataSet = accountDataSet.where(String.format("org in (%s)", orgIds));
        }

        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});
        // Sums over all cumulative periods per org, city and team, so each key gets one row
        // regardless of how many periods it had sales in.
        accountDataSet = accountDataSet.groupBy(new String[]{"org", "orgname", "cityname", "yrpg_c_admindivision", "saleteamname", "saleteam"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();
        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"});

        //获取去年累计结算单数据
        QFilter lastaccountfilter = new QFilter("yrpg_period", "in", lastYearAllMonthPeriod);
        // The year-ago cumulative query uses the same status and bill type pair over the year-ago
        // period list.
        lastaccountfilter.and("billstatus", "=", "C");
        lastaccountfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        String lastaccountField = "yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_team_code.name saleteamname," +
                "yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1," +
                "yrpg_qty,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince," +
                "yrpg_flow_type";
        DataSet lastaccountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastaccountField,
                new QFilter[]{provincefilter, cityfilter, lastaccountfilter}, null);
        // The province derivation again reads orgname from the bill query, even though the select
        // list omits it.
        lastaccountDataSet = lastaccountDataSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("yrpg_sale_team_code,saleteam,saleteamname,cityname,yrpg_c_admindivision,yrpg_amount1,org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type," +
                        "case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') " +
                        "then usprovince " +
                        "else dsprovince " +
                        "end province");
        Set<String> lastProvince = new HashSet<>();
        Set<String> lastSaleTeamNumber = new HashSet<>();
        lastaccountDataSet.copy().forEach(r -> {
            lastProvince.add(r.getString("province"));
            lastSaleTeamNumber.add(r.getString("saleteam"));
        });
        DataSet lastOrgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", lastSaleTeamNumber),
                        new QFilter("yrpg_province.name", "in", lastProvince)
                }, null);
        // Only rorg is kept from the relation on this side; lines without a matching relation row
        // get a null org.
        lastaccountDataSet = lastaccountDataSet.leftJoin(lastOrgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_sale_team_code", "saleteam", "cityname", "saleteamname", "yrpg_c_admindivision", "yrpg_amount1", "rorg org", "yrpg_office_code", "yrpg_price1", "yrpg_qty", "yrpg_sale_revenue"}).finish();


        // Uses the provincelist read earlier in this method.
        if (provincelist != null && provincelist.size() > 0) {
            String orgIds = provincelist.stream()
                    .map(l -> l.toString())
                    .collect(Collectors.joining(","));
            lastaccountDataSet = lastaccountDataSet.where(String.format("org in (%s)", orgIds));
        }

        lastaccountDataSet = lastaccountDataSet.select(new String[]{"org", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_sale_revenue lastmonthrev"});
        // Groups year-ago cumulative revenue per org, city and team into one lastmonthrev per key.
        lastaccountDataSet = lastaccountDataSet.groupBy(new String[]{"org", "yrpg_c_admindivision", "saleteamname", "saleteam", "cityname"}).sum("lastmonthrev").finish();
        lastaccountDataSet = lastaccountDataSet.select(new String[]{"org", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "lastmonthrev"});
        // Left join from the current cumulative rows: year-ago keys with no cumulative sales this
        // year are dropped, and keys missing last year keep a null.
        accountDataSet = accountDataSet.leftJoin(lastaccountDataSet).on("yrpg_c_admindivision", "yrpg_c_admindivision")
                .on("org", "org")
                .on("saleteam", "saleteam")
                .select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"}, new String[]{"lastmonthrev"}).finish();
        // Renamed to the lj* columns and ljlastmonthrev, which query() turns into yrpg_ljsyxl,
        // yrpg_ljsyxsz, yrpg_cxkptxssr and yrpg_cxkpqntq.
        accountDataSet = accountDataSet.select(new String[]{"org", "orgname", "yrpg_c_admindivision", "cityname", "saleteam", "saleteamname"
                , "yrpg_qty ljxl", "yrpg_amount1 ljxsz", "yrpg_sale_revenue ljxssr", "lastmonthrev ljlastmonthrev"});

        return accountDataSet;
    }
}
