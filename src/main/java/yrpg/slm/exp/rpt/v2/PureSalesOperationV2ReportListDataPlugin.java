/*
 * Builds the rows of a monthly sales operation report for one accounting period, with detail lines
 * plus several layers of subtotal and total lines. query reads the period, org, sales team, city
 * and goods filters. It loads approved accounting bill lines for periods 1 to N of the period's
 * year and reassigns each line's org through a province-to-org mapping table. It then sums the
 * current month, the earlier months and the year-to-date per org, city, salesperson, team,
 * customer and trade code. It attaches configured org names, merge groups, goods data and monthly
 * targets, adds subtotal rows, sorts and applies the user's column filters. getColumns puts the
 * chosen year and month into a header caption, and mergeArrays concatenates the field lists that
 * the chained joins select.
 */
package yrpg.slm.exp.rpt.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.rpt.PureSalesOperationReportListDataPlugin;

/**
 * Report list data plugin that overrides the report framework's query and getColumns hooks. It
 * keeps no instance state between calls: every intermediate DataSet is a local of query, and
 * getColumns re-reads the period from the query parameter itself.
 */
public class PureSalesOperationV2ReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * The logger is keyed to the v1 report class rather than to this class, so its entries appear
     * under that class's name.
     */
    private static final Log log = LogFactory.getLog(PureSalesOperationReportListDataPlugin.class);

    /**
     * Returns one DataSet of detail and total rows sharing a single column layout, so they can be
     * unioned. Its sequence columns yrpg_seq, yrpg_seq1 and yrpg_seq3 control the sort order.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 获取报表的过滤条件

        FilterInfo filter = reportQueryParam.getFilter();
        // Every optional filter below is ANDed onto this one condition, which then restricts the
        // accounting bill query together with the bill type and status conditions.
        QFilter qFilter = null;
//会计期间
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        // The period filter is required: if it is empty, getDynamicObject returns null and the
        // getInt call below throws a NullPointerException before any query runs.
        int periodNumber = period.getInt("periodnumber");
        int periodYear = period.getInt("periodyear");
        // Together with the next two conditions this gives a year-to-date window, for example
        // periodNumber 5 selects bills in periods 1, 2, 3, 4 and 5 of periodYear only.
        QFilter periodNumberQfilter1 = new QFilter("yrpg_period.periodnumber", ">=", 1);
        QFilter periodNumberQfilter = new QFilter("yrpg_period.periodnumber", "<=", periodNumber);
        QFilter periodYearQfilter = new QFilter("yrpg_period.periodyear", "=", periodYear);
        qFilter = periodNumberQfilter1.and(periodNumberQfilter).and(periodYearQfilter);
//公司过滤条件
        DynamicObjectCollection orgCol = filter.getDynamicObjectCollection("yrpg_orgfilter");
        // Declared outside the if block because the same org ids are applied a second time after
        // the orgs are remapped by province further down.
        List<Object> orgIds = null;
        if (orgCol != null) {
            // Matches on primary keys of the selected orgs, against the bill's own org field
            // before any remapping.
            orgIds = orgCol.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            QFilter orgQfilter = new QFilter("org", "in", orgIds.toArray());
            qFilter = qFilter.and(orgQfilter);
        }
//销售团队过滤条件
        DynamicObjectCollection salesTeamCol = filter.getDynamicObjectCollection("yrpg_saleteamfilter");
        if (salesTeamCol != null) {
            // Sales team ids are matched against the bill's team reference field. The team number,
            // not the id, is what later steps group and join on.
            List<Object> salesTeamIds = salesTeamCol.stream().map(item -> item.getPkValue())
                    .collect(Collectors.toList());
            QFilter salesTeamQfilter = new QFilter("yrpg_sale_team_code", "in", salesTeamIds.toArray());
            qFilter = qFilter.and(salesTeamQfilter);
        }
//地区过滤条件
        DynamicObjectCollection cityCol = filter.getDynamicObjectCollection("yrpg_cityfilter");
        if (cityCol != null) {
            // Matches the bill's administrative division id, so only lines whose customer division
            // was chosen remain.
            List<Object> cityIds = cityCol.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            QFilter cityQfilter = new QFilter("yrpg_c_admindivision.id", "in", cityIds.toArray());
            qFilter = qFilter.and(cityQfilter);
        }
//商品过滤条件
        DynamicObjectCollection goodCol = filter.getDynamicObjectCollection("yrpg_goodcolfilter");
        if (goodCol != null) {
            // Goods are matched by the selected objects' number text against the material's trade
            // code, not by primary key. This trade code is also the key later joined to the goods
            // collection table.
            List<Object> goodNumbers = goodCol.stream().map(item -> item.getString("number"))
                    .collect(Collectors.toList());
            QFilter goodQfilter = new QFilter("yrpg_material_code.trade_code", "in", goodNumbers.toArray());
            qFilter = qFilter.and(goodQfilter);
        }
// 过滤条件配置
        QFilter billTypeFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        // Only bills whose billstatus equals C are read. It is passed to the bill query as a
        // separate array element alongside qFilter.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // Used only for the goods collection query that follows, whose fields are aliased to
        // yrpg_goodcolnumber, yrpg_goodcolname, yrpg_spec and yrpg_spec_name and made distinct.
        // Next, totalSetDs is loaded from the business report configuration without a filter and
        // maps an org plus team number to a configured display name.
        QFilter statusFilter = new QFilter("status", "=", "C");
// 商品集合
        DataSet goodsColDs = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_goods_collection",
                        "number yrpg_goodcolnumber,name yrpg_goodcolname,yrpg_spec,yrpg_spec_min_sale.name yrpg_spec_name",
                        new QFilter[]{statusFilter}, null)
                .distinct();
// 组织信息配置表
        DataSet totalSetDs = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt",
                        "yrpg_org,name as orgname,yrpg_col_salesteam.number salesteamnumber", null, null)
                .distinct();
// 联锁公司信息配置表
        QFilter lsQfilter = new QFilter("yrpg_col_salesteam.number", "=", "02");
        // Configuration rows whose team number is 02, carrying a branch org and a merge group
        // number. They serve twice: to attach yrpg_maxsumgruop to detail rows and to sum monthly
        // targets per merge group.
        DataSet totalSetLsDs = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt",
                        "name as orgname,yrpg_col_salesteam.number salesteamnumber,yrpg_branchorg,yrpg_maxsumgruop",
                        new QFilter[]{lsQfilter}, null)
                .distinct();
// 当年的月度指标
        QFilter yearFilter = new QFilter("year(yrpg_year)", "=", periodYear);
        // Monthly target per org code for the selected year, matched by comparing year(yrpg_year)
        // with periodYear. The accounting bill query that follows applies qFilter, the bill type
        // and the status filter, and selects both downstream and upstream customer provinces.
        DataSet totalSaleDs = QueryServiceHelper
                .queryDataSet(this.getClass().toString(), "yrpg_totalsale",
                        "entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex",
                        new QFilter[]{yearFilter}, null)
                .distinct();

// 核算单明细，按客户所在省份归属
        DataSet expProvinceDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(),
                "yrpg_exp_accountbill",
                "org,org.name orgnames,yrpg_c_admindivision.number yrpg_citynumber,yrpg_c_admindivision.name yrpg_city,"
                        + "yrpg_period.periodnumber periodnumber,yrpg_salesman_code.number yrpg_personnumber,"
                        + "yrpg_salesman_code.name yrpg_personname,"
                        + "yrpg_sale_team_code,yrpg_sale_team_code.number yrpg_saleteamnumber,yrpg_sale_team_code.name yrpg_saleteam,"
                        + "yrpg_ds_cust_name.number yrpg_ds_cust_name,yrpg_ds_cust_name.name yrpg_custom,yrpg_material_code,"
                        + "yrpg_material_code.trade_code  trade_code,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,yrpg_ds_cust_name.province dsprovince,"
                        + "yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,"
                        + "yrpg_flow_type",
                new QFilter[]{qFilter, billTypeFilter, billStatusFilter}, null);
        // Keeps flow types 1 and 2 with a non-empty, non-zero team. It then picks the province: if
        // the downstream customer's province is 中国 (China), or the org name contains one of the
        // three named retail units, the upstream customer's province is used; otherwise the
        // downstream one. Example: downstream province 中国 with upstream province P gives province
        // P.
        expProvinceDataSet = expProvinceDataSet
                .where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
                .select("org,orgnames,yrpg_citynumber,yrpg_city,periodnumber,yrpg_personnumber,yrpg_personname,yrpg_sale_team_code,"
                        + "yrpg_saleteamnumber,yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_material_code,"
                        + "trade_code,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type,"
                        + "case when (dsprovince = '中国' or orgnames like '%京津零售%' or orgnames like '%闽赣零售%' or orgnames like '%江苏零售%') then usprovince else dsprovince end province");

        // Distinct province names and team numbers present in the bill lines. The mapping table
        // query below uses them to load only the relevant mapping rows.
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        // Iterated on a copy so that expProvinceDataSet itself is still available for the left
        // join to the mapping table.
        expProvinceDataSet.copy().forEach(row -> {
            province.add(row.getString("province"));
            // The left join after this matches on team number and province and replaces org and
            // orgnames with the mapped rorg and rorgname. A line whose team and province have no
            // mapping row therefore ends up with a null org and org name.
            saleTeamNumber.add(row.getString("yrpg_saleteamnumber"));
        });

// 省份组织对应表
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(),
                "yrpg_exp_orgrelprovin",
                "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince",
                new QFilter[]{
                        new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
                        new QFilter("yrpg_province.name", "in", province)
                },null);


// 需要关联组织新名称行数据 ----------------------------------------------
        DataSet expDs = expProvinceDataSet.leftJoin(orgRelDataSet).on("yrpg_saleteamnumber", "rsaleteamnumber").on("province", "rprovince")
                .select(new String[]{"yrpg_citynumber", "yrpg_city", "periodnumber", "yrpg_personnumber",
                        "yrpg_personname", "yrpg_sale_team_code", "yrpg_saleteamnumber", "yrpg_saleteam",
                        "yrpg_ds_cust_name", "yrpg_custom", "yrpg_material_code", "trade_code", "yrpg_qty",
                        "yrpg_amount1", "yrpg_sale_revenue", "rorg org", "rorgname orgnames"})
                .finish();

// 组织过滤-------------------
        if (orgIds != null && orgIds.size() != 0) {

            // Re-applies the selected orgs to the remapped org, for example ids 101 and 102 become
            // the expression org in (101,102). Skipped when no orgs were chosen or the collection
            // is empty.
            String orgIdStr = orgIds.stream()
                    .map(id -> String.valueOf(id))
                    .collect(Collectors.joining(","));
            // From here on expDs is the common source for the current month, the prior months and
            // the year-to-date sets, each taken from a copy.
            expDs = expDs.where(String.format("org in (%s)", orgIdStr));

        }

// 本期当月数据集--合计
        DataSet nowExpDs = expDs.copy().where("periodnumber = " + periodNumber);
        // Current month only: periodnumber equals the selected period, summed per org, city,
        // salesperson, team, customer and trade code. periodnumber is part of the key, but every
        // row in this set has the same value.
        nowExpDs = nowExpDs.groupBy(
                        new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "periodnumber",
                                "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam",
                                "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();
        // The left-hand column list for the full joins below. The right-hand columns get b or sy
        // prefixed aliases so both sides' keys survive the join.
        String[] selectFiled = new String[]{"org", "orgnames",
                "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname",
                "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name",
                "yrpg_custom", "trade_code", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"};

        // Prior months exist only from period 2 on. Period 1 takes the else branch, which fakes
        // the same prior-month columns.
        if (periodNumber > 1) {
//            上期数据集合
            List<Integer> list = new ArrayList();
            // Lists the earlier periods in descending order, for example periodNumber 4 gives 3,
            // 2, 1, joined below as the text 3,2,1.
            for (int i = (periodNumber - 1); i >= 1; i--) {
                list.add(i);
            }
            String str = list.stream()
                    .map(num -> num.toString())
                    .collect(Collectors.joining(","));
            // Rows of the earlier periods within the same year, selected with the text list built
            // above as periodnumber in (3,2,1).
            DataSet befExpDs = expDs.copy().where(String.format("periodnumber in (%s)", str));
            // Sums the earlier months into yrpg_befmonth* columns, grouped on the same keys minus
            // periodnumber. The full join that follows matches on six keys, so a key found only in
            // the current month or only in earlier months still gives one row; the missing side
            // has null measures and null b-prefixed keys.
            befExpDs = befExpDs.groupBy(
                            new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city",  "yrpg_personnumber",
                                    "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam",
                                     "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                    .sum("yrpg_qty", "yrpg_befmonthqty").sum("yrpg_amount1", "yrpg_befmonthamount").sum("yrpg_sale_revenue", "yrpg_befmonthsales").finish();
            //    上期数据集合。
            nowExpDs = nowExpDs.fullJoin(befExpDs)
                    .on("org", "org")
                    .on("yrpg_citynumber", "yrpg_citynumber")
                            .on("yrpg_personnumber", "yrpg_personnumber")
                            .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                            .on("yrpg_ds_cust_name", "yrpg_ds_cust_name")
                            .on("trade_code", "trade_code")
                            .select(selectFiled, new String[]{"org borg", "orgnames borgnames", "yrpg_citynumber bcitynumber", "yrpg_city bcity", "yrpg_saleteamnumber bsaleteamnumber",
                                    "yrpg_saleteam bsaleteam", "yrpg_personnumber bpersonnumber", "yrpg_personname bpersonname",
                                    "yrpg_ds_cust_name bds_cust_name ", "yrpg_custom bcustom", "trade_code btrade_code",
                                    "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"})
                    .finish().distinct();

        } else {
            // Period 1 has no earlier months, so the prior sums are added as 0.00 and every
            // b-prefixed key as null. This gives the dataset the same columns as the full join
            // branch, which the select list and the key coalescing below expect.
            nowExpDs = nowExpDs
                    .addField("0.00", "yrpg_befmonthqty")
                    .addField("0.00", "yrpg_befmonthamount")
                    .addField("0.00", "yrpg_befmonthsales")
                    .addField("null", "borg")
                    .addField("null", "borgnames")
                    .addField("null", "bcitynumber")
                    .addField("null", "bcity")
                    .addField("null", "bpersonnumber")
                    .addField("null", "bpersonname")
                    .addField("null", "bsaleteamnumber")
                    .addField("null", "bsaleteam")
                    .addField("null", "bds_cust_name")
                    .addField("null", "bcustom")
                    .addField("null", "btrade_code");

        }
// 本年累计数据集
        String[] selectNewFiled = new String[]{"org", "orgnames",
                "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname",
                "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name",
                "yrpg_custom", "trade_code", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "borg", "borgnames",
                "bcitynumber", "bcity", "bpersonnumber", "bpersonname",
                "bsaleteamnumber", "bsaleteam", "bds_cust_name", "bcustom", "btrade_code", "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"};
        // Year-to-date sums over all of expDs, that is periods 1 to N, grouped on the same eleven
        // keys and renamed to yrpg_sum*.
        DataSet sumDs = expDs.copy().groupBy(
                        new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city",  "yrpg_personnumber",
                                "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam",
                                "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                .sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount").sum("yrpg_sale_revenue", "yrpg_sumsales").finish();

        // A second full join adds the year-to-date sums under sy-prefixed keys. A key with a
        // year-to-date total but no current or prior row still appears, with null current and
        // prior measures.
        nowExpDs = nowExpDs.fullJoin(sumDs)
                .on("org", "org")
                .on("yrpg_citynumber", "yrpg_citynumber")
                .on("yrpg_personnumber", "yrpg_personnumber")
                .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                .on("yrpg_ds_cust_name", "yrpg_ds_cust_name")
                .on("trade_code", "trade_code")
                        .select(selectNewFiled, new String[]{"org sorg", "orgnames syorgnames", "yrpg_citynumber sycitynumber", "yrpg_city sycity", "yrpg_saleteamnumber sysaleteamnumber",
                                "yrpg_saleteam sysaleteam", "yrpg_personnumber sypersonnumber", "yrpg_personname sypersonname",
                                "yrpg_ds_cust_name sy_cust_name ", "yrpg_custom sycustom", "trade_code sytrade_code", "yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"})
                        .finish().distinct();

        // Picks each key from the first side that has it: the current month, then the prior
        // months, then the year-to-date set. Example: a customer sold to only in period 2, with
        // period 3 selected, has null current keys but non-null b keys, so the b values are used.
        // The grouping that follows merges rows the joins produced for the same key and sums all
        // nine measures.
        nowExpDs = nowExpDs.select("case when org is null and borg is not null then borg when org is null and borg is null  then sorg " +
                "else org end org,case when orgnames is null and borgnames is not null then borgnames when orgnames is null and borgnames is null " +
                "then syorgnames else orgnames end orgnames,case when yrpg_citynumber is null and bcitynumber is not null then bcitynumber " +
                "when yrpg_citynumber is null and bcitynumber is null  then sycitynumber else yrpg_citynumber end yrpg_citynumber," +
                "case when yrpg_city is null and bcity is not null then bcity when yrpg_city is null and bcity is null then sycity else yrpg_city end " +
                "yrpg_city," +
                "case when yrpg_saleteamnumber is null and bsaleteamnumber is not null then bsaleteamnumber when yrpg_saleteamnumber is null and bpersonnumber" +
                " is null then " +
                "sysaleteamnumber else yrpg_saleteamnumber end yrpg_saleteamnumber,case when yrpg_saleteam is null and bsaleteam is not null then bsaleteam " +
                "when yrpg_saleteam is null and bsaleteam is null then sysaleteam else yrpg_saleteam end yrpg_saleteam," +
                "case when yrpg_personnumber" +
                " is null and bpersonnumber is not null then bpersonnumber when yrpg_personnumber is null and bpersonnumber is null then sypersonnumber else " +
                "yrpg_personnumber end yrpg_personnumber,case when yrpg_personname is null and bpersonname is not null then bpersonname when yrpg_personname is " +
                "null and bpersonname is null then sypersonname else yrpg_personname end yrpg_personname," +
                "case when yrpg_ds_cust_name is null and bds_cust_name is not null then bds_cust_name when yrpg_ds_cust_name is null and bds_cust_name is null then sy_cust_name else " +
                "yrpg_ds_cust_name end yrpg_ds_cust_name," +
                "case when yrpg_custom is null and bcustom is not null then bcustom when yrpg_custom is null and bcustom is null then sycustom else " +
                "yrpg_custom end  yrpg_custom," +
                "case when trade_code is null and btrade_code is not null then btrade_code when trade_code is null and btrade_code is null then sytrade_code else " +
                "trade_code end  trade_code," +
                "yrpg_qty,yrpg_amount1,yrpg_sale_revenue,yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales,yrpg_sumqty,yrpg_sumamount,yrpg_sumsales");

// 合并的经营部信息集合
        nowExpDs = nowExpDs.groupBy(
                        new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city",  "yrpg_personnumber",
                                "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam",
                                "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();

// 合并计算组的指标数据集
        DataSet needMergeIndexDs = totalSetLsDs.copy().where("yrpg_maxsumgruop > 0").leftJoin(totalSaleDs.copy())
                .on("yrpg_branchorg", "yrpg_hoscode")
                .select(new String[]{"yrpg_maxsumgruop", "orgname"}, new String[]{"yrpg_monindex"}).finish();

        // Joins the 02 configuration rows that have a merge group above zero to the yearly target
        // table by branch org. It then sums the monthly target per merge group and org name into
        // yrpg_summonindex.
        DataSet needMergeIndexGroupDs = needMergeIndexDs.copy().groupBy(new String[]{"yrpg_maxsumgruop", "orgname"}).sum("yrpg_monindex", "yrpg_summonindex").finish();
        // Joins the per-name sums back to the ungrouped rows on the merge group number alone,
        // keeping the group and the right-hand org name and summed target.
        needMergeIndexGroupDs = needMergeIndexDs.leftJoin(needMergeIndexGroupDs).on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
                .select(new String[]{"yrpg_maxsumgruop"}, new String[]{"orgname", "yrpg_summonindex"})
                .finish();
        // Renames the org name to orgnamesum and removes duplicates, giving the label and summed
        // target for each merge group. Below, the detail rows are left-joined in turn to the org
        // name configuration on org and team number, to the merge group configuration on branch
        // org and team number, to the goods collection on trade code, to the targets on org code,
        // and to these merge group sums. Each join's select list is the previous list plus the
        // newly joined fields, built with mergeArrays.
        needMergeIndexGroupDs = needMergeIndexGroupDs.select("yrpg_maxsumgruop,orgname orgnamesum,yrpg_summonindex").distinct();

// 明细字段
        String[] selectAllFiled = new String[]{"org", "orgnames",
                "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname",
                "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name",
                "yrpg_custom", "trade_code", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "yrpg_befmonthqty", "yrpg_befmonthamount",
                "yrpg_befmonthsales", "yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"};
// 经营部名称
        String[] selectOrgNameField = new String[]{"orgname"};

// 合并组织名称
        String[] selectAndNameFiled = mergeArrays(selectAllFiled, selectOrgNameField);

// 合并计算组
        String[] selectSumGroupField = new String[]{"yrpg_maxsumgruop"};

// 商品信息
        String[] selectGoodsField = new String[]{"yrpg_goodcolnumber", "yrpg_goodcolname", "yrpg_spec", "yrpg_spec_name"};

// 指标信息
        String[] selectIndexField = new String[]{"yrpg_monindex"};

// 合并计算组字段
        String[] selectAndGroupFiled = mergeArrays(selectAndNameFiled, selectSumGroupField);

// 合并商品字段
        String[] selectAndGoodsFiled = mergeArrays(selectAndGroupFiled, selectGoodsField);
// 合并指标字段
        String[] selectAndSumFiled = mergeArrays(selectAndGoodsFiled, selectIndexField);

//      合并计算组指标字段
        String[] selectMergeIndexField = {"orgnamesum", "yrpg_summonindex"};
// 关联组织配置信息
// <--------------组织序号表------------------
        nowExpDs = nowExpDs.leftJoin(totalSetDs)
                .on("org", "yrpg_org")
                .on("yrpg_saleteamnumber", "salesteamnumber")
                .select(selectAllFiled, selectOrgNameField)
                .finish()

//<----合并计算组--------
                .leftJoin(totalSetLsDs)
                .on("org", "yrpg_branchorg")
                .on("yrpg_saleteamnumber", "salesteamnumber")
                .select(selectAndNameFiled, selectSumGroupField)
                .finish()
//<---------商品关联---
                .leftJoin(goodsColDs).on("trade_code", "yrpg_goodcolnumber")
                .select(selectAndGroupFiled, selectGoodsField)
                .finish()
// <---------------指标信息
                .leftJoin(totalSaleDs)
                .on("org", "yrpg_hoscode")
                .select(selectAndGoodsFiled, selectIndexField)
                .finish()
//<---------------合并组指标信息
                .leftJoin(needMergeIndexGroupDs)
                .on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
                .select(selectAndSumFiled, selectMergeIndexField)
                .finish();
// 主数据集合
        DataSet finalDetailDs = nowExpDs.copy().select(
                "org,case when yrpg_maxsumgruop > 0 then yrpg_summonindex else yrpg_monindex end as yrpg_monindex,case when orgname != null then orgname else " +
                        "orgnames end as yrpg_org,yrpg_citynumber,yrpg_city,yrpg_saleteamnumber," +
                        "yrpg_saleteam,yrpg_qty,yrpg_amount1,yrpg_sale_revenue," +
                        "yrpg_befmonthqty,yrpg_befmonthamount," +
                        "yrpg_befmonthsales,yrpg_sumqty," +
                        "yrpg_sumamount,yrpg_sumsales,yrpg_personnumber," +
                        " yrpg_personname,yrpg_ds_cust_name,yrpg_custom,yrpg_goodcolnumber," +
                        "yrpg_goodcolname,yrpg_spec,yrpg_spec_name,yrpg_maxsumgruop,orgnamesum," +
                        "case when contains(orgname,'零售') or contains(orgnames,'零售')  then '1' else '0' end as yrpg_seq3");
        // Before this, finalDetailDs takes the summed group target instead of the org's own target
        // when the row belongs to a merge group. It also sets yrpg_seq3 to 1 when either org name
        // contains 零售 (retail) and to 0 otherwise, which the final sort uses first.
        DataSet returnDs = null;

/**
 * 合计项集合
 * 1、城市、销售人员、客户不为空 以城市+销售团队分组合计
 */
        DataSet currNotNullDs = finalDetailDs.copy().where(
                "yrpg_personnumber != null and yrpg_citynumber != null and yrpg_custom != null");
        // Taken before the rounding select below: complete rows of teams 03 and 04 only. These
        // become the 基层合计 (base total) rows per org and city.
        DataSet currBaseSumDs = currNotNullDs.copy().where(
                "yrpg_saleteamnumber in ('03','04')");
        // Detail rows keep unrounded quantities and amounts rounded to two decimals. yrpg_seq 1
        // and yrpg_seq1 1 place them before the subtotal rows of the same city and team.
        currNotNullDs = currNotNullDs.select(
                "org,yrpg_monindex,yrpg_org,yrpg_citynumber,yrpg_city,yrpg_saleteamnumber," +
                        "yrpg_saleteam,yrpg_qty,Round(yrpg_amount1,2) yrpg_amount1,Round(yrpg_sale_revenue,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty,Round(yrpg_befmonthamount,2) yrpg_befmonthamount,Round(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                        "yrpg_sumqty," +
                        "Round(yrpg_sumamount,2) yrpg_sumamount,Round(yrpg_sumsales,2) yrpg_sumsales," +
                        "yrpg_personnumber, yrpg_personname,yrpg_ds_cust_name,yrpg_custom,yrpg_goodcolnumber,yrpg_goodcolname," +
                        "yrpg_spec,yrpg_spec_name,'1' yrpg_seq,'1' yrpg_seq1,yrpg_seq3");
        // Subtotal per org, target, city and team, grouped from the already rounded detail rows,
        // so each sum adds values that are already rounded.
        DataSet sumNotNullGroups = currNotNullDs.copy().groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_saleteamnumber", "yrpg_saleteam","yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish();
        // Builds the label from org name, city name, team name and 合计 (total) in yrpg_city and
        // blanks the detail columns. yrpg_seq1 2 sorts it right after its team's detail lines.
        sumNotNullGroups = sumNotNullGroups.select(
                "org,yrpg_monindex,yrpg_org,yrpg_citynumber,yrpg_org + yrpg_city + yrpg_saleteam + '合计' as yrpg_city,yrpg_saleteamnumber," +
                        "yrpg_saleteam,yrpg_qty,yrpg_amount1,yrpg_sale_revenue," +
                        "yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales,yrpg_sumqty,yrpg_sumamount,yrpg_sumsales," +
                        "'' yrpg_personnumber, '' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom,'' yrpg_goodcolnumber,''yrpg_goodcolname," +
                        "'' yrpg_spec,'' yrpg_spec_name,'1' yrpg_seq,'2' yrpg_seq1,yrpg_seq3");
        // Team 02 gets no city-team subtotal row, but its detail rows stay in the result.
        sumNotNullGroups = sumNotNullGroups.where("yrpg_saleteamnumber != '02'");

/**
 * 合计项集合
 * 2、城市、销售人员或客户为空 按经营部合计为其他
 */
        DataSet currNullDs = finalDetailDs.copy().where(
                "(yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null) and yrpg_saleteamnumber != '02'");
        // Rows missing a salesperson, city or customer, excluding team 02, are first summed per
        // city and team and then, in the next step, per org.
        DataSet sumNullGroups = currNullDs.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish();
        // One row per org and target, labelled with the org name plus 其他 (other), with city and
        // team set to empty text and yrpg_seq1 4.
        sumNullGroups = sumNullGroups.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org","yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish().select(
                        "org,yrpg_monindex,yrpg_org,'' yrpg_citynumber," +
                                "yrpg_org + '其他' as yrpg_city,'' yrpg_saleteamnumber," +
                                "'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1,2) yrpg_amount1," +
                                "Round(yrpg_sale_revenue,2) yrpg_sale_revenue," +
                                "yrpg_befmonthqty,Round(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                                "Round(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                                "yrpg_sumqty,Round(yrpg_sumamount,2) yrpg_sumamount," +
                                "Round(yrpg_sumsales,2) yrpg_sumsales," +
                                "'' yrpg_personnumber, '' yrpg_personname,'' yrpg_ds_cust_name," +
                                "'' yrpg_custom," +
                                "'' yrpg_goodcolnumber,''yrpg_goodcolname," +
                                "'' yrpg_spec,'' yrpg_spec_name,'1' yrpg_seq,'4' yrpg_seq1,yrpg_seq3");
        sumNullGroups = sumNullGroups.where("yrpg_saleteamnumber != '02'");
// 拼接基层合计数据
        DataSet sumBaseGroups = currBaseSumDs.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city","yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish();
        // Base total per org and city for teams 03 and 04. The team number is forced to 04 and
        // yrpg_seq1 3, so it sorts after the city-team subtotals.
        sumBaseGroups = sumBaseGroups.select(
                "org,yrpg_monindex,yrpg_org,yrpg_citynumber,yrpg_org + yrpg_city + '基层合计' as yrpg_city,'04' yrpg_saleteamnumber," +
                        "'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1,2) yrpg_amount1,Round(yrpg_sale_revenue,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty,Round(yrpg_befmonthamount,2) yrpg_befmonthamount,Round(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                        "yrpg_sumqty," +
                        "Round(yrpg_sumamount,2) yrpg_sumamount,Round(yrpg_sumsales,2) yrpg_sumsales," +
                        "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom," +
                        "'' yrpg_goodcolnumber,'' yrpg_goodcolname," +
                        "'' yrpg_spec,'' yrpg_spec_name,'1' yrpg_seq,'3' yrpg_seq1,yrpg_seq3");

//整个经营部合计
        DataSet citySumDs = finalDetailDs.copy().groupBy(new String[]{"org","yrpg_monindex","yrpg_org","yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish();
        // One total row per org, target and retail flag over all detail rows, including team 02
        // and incomplete rows, labelled with the org name plus 总合计 (grand total). yrpg_seq 2
        // places it after that org's seq 1 rows.
        citySumDs = citySumDs.select(
                "org,yrpg_monindex,yrpg_org,'' yrpg_citynumber," +
                        "yrpg_org + '总合计' as yrpg_city,'' yrpg_saleteamnumber," +
                        "'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1,2) yrpg_amount1," +
                        "Round(yrpg_sale_revenue,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty,Round(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                        "Round(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                        "yrpg_sumqty,Round(yrpg_sumamount,2) yrpg_sumamount," +
                        "Round(yrpg_sumsales,2) yrpg_sumsales," +
                        "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name," +
                        "'' yrpg_custom," +
                        "'' yrpg_goodcolnumber,'' yrpg_goodcolname," +
                        "'' yrpg_spec,'' yrpg_spec_name,'2' yrpg_seq,'1' yrpg_seq1,yrpg_seq3");

/**
 * 合计项集合
 * 3、需要地区合计
 */
        DataSet needSumOrgDs = finalDetailDs.copy().where(
                "yrpg_maxsumgruop > 0");
        // Merge group totals: detail rows with a merge group above zero, summed per group label,
        // target and retail flag.
        needSumOrgDs = needSumOrgDs.groupBy(new String[]{"orgnamesum","yrpg_monindex","yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish().distinct();
        // Org 0 and an empty org name, with the label orgnamesum plus 合计 in yrpg_city and yrpg_seq
        // 2 and yrpg_seq1 2.
        needSumOrgDs = needSumOrgDs.select(
                "0 org,yrpg_monindex,'' yrpg_org,'' yrpg_citynumber," +
                        "orgnamesum + '合计' as yrpg_city,'' yrpg_saleteamnumber," +
                        "'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1,2) yrpg_amount1," +
                        "Round(yrpg_sale_revenue,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty,Round(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                        "Round(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                        "yrpg_sumqty,Round(yrpg_sumamount,2) yrpg_sumamount," +
                        "Round(yrpg_sumsales,2) yrpg_sumsales," +
                        "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name," +
                        "'' yrpg_custom," +
                        "'' yrpg_goodcolnumber,'' yrpg_goodcolname," +
                        "'' yrpg_spec,'' yrpg_spec_name,'2' yrpg_seq,'2' yrpg_seq1,yrpg_seq3");

// 组合所有合计项数据，并按照经营部、城市、序号排序
        returnDs = currNotNullDs.union(sumNotNullGroups).union(sumNullGroups).union(sumBaseGroups)
                .union(citySumDs).union(needSumOrgDs);

        // Sort keys in order: non-retail before retail, higher target first, org name and city
        // number descending, team ascending, then yrpg_seq and yrpg_seq1. Example: within one city
        // and team, the detail rows (1,1) come before the team subtotal (1,2).
        returnDs = returnDs.orderBy(new String[]{"yrpg_seq3 asc","yrpg_monindex desc", "yrpg_org desc", "yrpg_citynumber desc", "yrpg_saleteamnumber asc", "yrpg_seq asc", "yrpg_seq1 asc"});
// 增加总合计项
        DataSet allSumDs = finalDetailDs.groupBy()
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish();
        // A single overall total over every detail row, with org 0, target 0, the org name 总合计 and
        // empty sequence columns. It is unioned after the ordering step rather than before it.
        allSumDs = allSumDs.select(
                "0 org, 0 yrpg_monindex,'总合计 'yrpg_org,'' yrpg_citynumber," +
                        "'' yrpg_city,'' yrpg_saleteamnumber," +
                        "'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1,2) yrpg_amount1," +
                        "Round(yrpg_sale_revenue,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty,Round(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                        "Round(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                        "yrpg_sumqty,Round(yrpg_sumamount,2) yrpg_sumamount," +
                        "Round(yrpg_sumsales,2) yrpg_sumsales," +
                        "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name," +
                        "'' yrpg_custom," +
                        "'' yrpg_goodcolnumber,'' yrpg_goodcolname," +
                        "'' yrpg_spec,'' yrpg_spec_name,'' yrpg_seq,'' yrpg_seq1,'' yrpg_seq3");

        returnDs = returnDs.union(allSumDs);

// 表头过滤条件
        List<String> decimalPropertys = Arrays.asList(new String[]{"yrpg_org", "yrpg_city", "yrpg_personnumber",
                "yrpg_personname", "yrpg_saleteam", "yrpg_custom", "yrpg_goodcolnumber", "yrpg_goodcolname"});
        // Column filters the user set in the report header. They are applied last, to the ordered
        // set that includes the total rows.
        List<QFilter> headFilters = filter.getHeadFilters();
        for (QFilter headFilter : headFilters) {
            // Only the eight listed text columns are handled here; filters on other columns pass
            // through unchanged.
            if (decimalPropertys.contains(headFilter.getProperty())) {
                Object value = headFilter.getValue();
                if (value instanceof String) {
                    String filterValueStr = (String) value;
                    // Writes the string value back into the filter through the QFilter internal
                    // setter, for text columns only.
                    headFilter.__setValue(filterValueStr);
                }
            }
        }
        // Joins all header filters into one expression, for example two filters f1 and f2 become
        // the text f1 and f2.
        StringBuilder sb = new StringBuilder();
        if (headFilters.size() > 0) {
            for (int i = 0; i < headFilters.size(); i++) {
                QFilter headFilterItem = headFilters.get(i);
                sb.append(headFilterItem.toString());
                if (i != headFilters.size() - 1) {
                    sb.append(" and ");
                }
            }
            // The combined expression is evaluated by DataSet.filter, so every field it names must
            // be a column of returnDs.
            return returnDs.filter(sb.toString());
        } else {
            // With no header filters the sorted union is returned as is.
            return returnDs;
        }
    }

    // 按销售团队名称生成明细或合计数据集
    private DataSet getDataSet(DataSet thisOrgNew, DataSet sumOrgDs, String orgName, String cityName,
                               String saleTeam, String saleTeamName, String saleTeamN) {
        // Builds rows for one org, city and team label. saleTeam is inserted verbatim after in, so
        // it must already be a bracketed list such as ('03','04'). The labels 其他, 总合计 and 合计 each
        // select a special branch; any other label produces detail rows plus a team total.
        if ("其他".equals(saleTeamName)) {
            // 合并其他数据行
            DataSet currDs = thisOrgNew
                    .where("yrpg_saleteamnumber in " + saleTeam + " and (yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)");
            // Sums the current and prior measures of incomplete rows per team. The matching
            // year-to-date sums come from sumOrgDs filtered the same way, joined on team number.
            DataSet currSumDs = currDs.groupBy(new String[]{"yrpg_saleteamnumber", "yrpg_saleteam"})
                    .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                    .finish();

            // 关联计算合计项
            DataSet currSumOrgDs = sumOrgDs.copy()
                    .where("yrpg_saleteamnumber in " + saleTeam + " and (yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)");
            // 计算合计数据合计项
            DataSet currSumGroupDs = currSumOrgDs.groupBy(new String[]{"yrpg_saleteamnumber",})
                    .sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount")
                    .sum("yrpg_sale_revenue", "yrpg_sumsales").finish();
            // 合并
            currSumDs = currSumDs.leftJoin(currSumGroupDs)
                    .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                    .select(
                            new String[]{
                                    "yrpg_saleteam", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue",
                                    "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"
                            },
                            new String[]{
                                    "yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"
                            })
                    .finish();
            // 组织名称城市销售团队

            currSumDs = currSumDs.addField("'" + orgName + "'", "yrpg_org");
            // The row label is the org, city and team names concatenated and quoted as a literal,
            // so a name containing a single quote breaks the expression.
            currSumDs = currSumDs.addField("'" + orgName + cityName + saleTeamName + "'", "yrpg_city");
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            // Customer number placeholder for total rows, written as the long literal 0L.
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");
            // Fixes the column order and rounds amounts to two decimals, so this result can be
            // unioned with the other branches' results.
            currSumDs = currSumDs.copy().select("yrpg_personnumber,yrpg_personname," +
                    "yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount,2) yrpg_sumamount,ROUND(yrpg_sumsales,2) yrpg_sumsales,yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");

            // Returns only the aggregated 其他 rows, one per team, and no detail lines.
            return currSumDs;
        }

        // Total for the org: all rows of thisOrgNew summed per org, with year-to-date sums from
        // sumOrgDs joined on org.
        if ("总合计".equals(saleTeamName)) {
            // 合并其他数据行也要计算
            DataSet currSumDs = thisOrgNew.groupBy(new String[]{"org"})
                    .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                    .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                    .finish();
            // 计算合计数据合计项;
            DataSet currSumGroupDs = sumOrgDs.groupBy(new String[]{"org"})
                    .sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount")
                    .sum("yrpg_sale_revenue", "yrpg_sumsales").finish();
            // Left join: an org with no rows in sumOrgDs keeps null year-to-date sums.
            currSumDs = currSumDs.leftJoin(currSumGroupDs)
                    .on("org", "org")
                    .select(
                            new String[]{
                                    "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue",
                                    "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"
                            },
                            new String[]{
                                    "yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"
                            })
                    .finish();
            // The same labelling as the 其他 branch, with the team name blanked since this row spans
            // all teams.
            currSumDs = currSumDs.addField("'" + orgName + "'", "yrpg_org");
            currSumDs = currSumDs.addField("'" + orgName + cityName + saleTeamName + "'", "yrpg_city");
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("''", "yrpg_saleteam");
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");
            // A trade_code column is added here but is not part of the select list below, so it
            // does not appear in the result.
            currSumDs = currSumDs.addField("''", "trade_code");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");
            currSumDs = currSumDs.copy().select("yrpg_personnumber,yrpg_personname," +
                    "yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount,2) yrpg_sumamount,ROUND(yrpg_sumsales,2) yrpg_sumsales,yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        }

        // Overall total across everything passed in, using grouping with no keys for both the
        // period measures and the year-to-date measures.
        if ("合计".equals(saleTeamName)) {
            // 合并计算合计项
            DataSet currSumDs = thisOrgNew.groupBy()
                    .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                    .finish();

            // 计算合计数据合计项
            DataSet currSumGroupDs = sumOrgDs.groupBy()
                    .sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount")
                    .sum("yrpg_sale_revenue", "yrpg_sumsales").finish();

            // These start at zero and stay zero when the year-to-date grouping yields no row.
            BigDecimal yrpg_sumqty = BigDecimal.ZERO;
            BigDecimal yrpg_sumamount = BigDecimal.ZERO;
            BigDecimal yrpg_sumsales = BigDecimal.ZERO;

            // The loop keeps the values of the last row read; the grouping has no keys, so its
            // rows are the overall sums.
            for (Row row : currSumGroupDs) {
                yrpg_sumqty = row.getBigDecimal("yrpg_sumqty");
                yrpg_sumamount = row.getBigDecimal("yrpg_sumamount");
                yrpg_sumsales = row.getBigDecimal("yrpg_sumsales");
            }
            // The BigDecimal's text becomes a constant expression, for example a total of 12.50 is
            // added as the expression 12.50.
            currSumDs = currSumDs.addField(yrpg_sumqty + "", "yrpg_sumqty");
            currSumDs = currSumDs.addField(yrpg_sumamount + "", "yrpg_sumamount");
            currSumDs = currSumDs.addField(yrpg_sumsales + "", "yrpg_sumsales");
            currSumDs = currSumDs.addField("''", "yrpg_org");
            // The label is fixed to 总合计 with an empty org name, unlike the per-org branch, which
            // includes the names.
            currSumDs = currSumDs.addField("'总合计'", "yrpg_city");
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("''", "yrpg_saleteam");
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");
            currSumDs = currSumDs.copy().select("yrpg_personnumber,yrpg_personname," +
                    "yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount,2) yrpg_sumamount,ROUND(yrpg_sumsales,2) yrpg_sumsales,yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        }

        // Default branch: complete rows of the listed teams only, that is with a salesperson, city
        // and customer.
        DataSet currDs = thisOrgNew.where(
                "yrpg_saleteamnumber in " + saleTeam + " and yrpg_personnumber != null and yrpg_citynumber != null and yrpg_custom != null");
        // Only builds a total when at least one matching row exists. Otherwise the empty filtered
        // set is returned below.
        if (currDs.hasNext()) {
            // Detail columns, with orgname taken as yrpg_org and amounts rounded before they are
            // summed.
            currDs = currDs.copy().select("yrpg_personnumber,yrpg_personname," +
                    "yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount,2) yrpg_sumamount,ROUND(yrpg_sumsales,2) yrpg_sumsales,orgname yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");

            // Grouping with no keys sums the already rounded detail rows into one team total.
            DataSet currSumDs = currDs.copy().groupBy()
                    .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales")
                    .sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();

            // The total row shows saleTeamN as its team, which can differ from the saleTeamName
            // used in the label.
            currSumDs = currSumDs.addField("'" + saleTeamN + "'", "yrpg_saleteam");

            // Blanks the detail columns, sets customer 0 and builds the org, city and team label,
            // matching the detail column order so the two can be unioned.
            currSumDs = currSumDs.select("'' yrpg_personnumber,'' yrpg_personname,yrpg_saleteam," +
                    "0 yrpg_ds_cust_name,'' yrpg_custom,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,yrpg_befmonthqty,yrpg_befmonthamount," +
                    "yrpg_befmonthsales," +
                    "yrpg_sumqty,yrpg_sumamount,yrpg_sumsales,'" + orgName + "' yrpg_org,'" + orgName + cityName + saleTeamName + "' yrpg_city,'' yrpg_goodcolnumber,'' yrpg_goodcolname");

            // For the label 基层总合计 only the total row is returned; for any other label the detail
            // rows come first, followed by the total.
            if (!"基层总合计".equals(saleTeamName)) {
                currSumDs = currDs.union(currSumDs);
            }
            return currSumDs;
        }

        // No matching rows: the empty filtered set is returned in the source layout, not the
        // reduced column list used above.
        return currDs;
    }

    /**
     * Rewrites the caption of the header group whose caption is the template *年*月经营工作报表 to the
     * selected year and month. Example: periodyear Y and periodnumber 3 give Y年3月经营工作报表.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the same period filter as query, so an empty period makes this throw a
        // NullPointerException as well.
        FilterInfo filter = this.getQueryParam().getFilter();
//会计期间
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        int periodnumber = period.getInt("periodnumber");//会计期间
        int periodyear = period.getInt("periodyear");//会计年度

        // Only top-level columns are scanned; a template caption nested inside another group is
        // not matched.
        for (int i = 0; i < columns.size(); i++) {
            // 获取现有的列
            AbstractReportColumn reportColumn = columns.get(i);
//如果有需要动态改变的月份，对其进行修改
            if (new LocaleString("*年*月经营工作报表").equals(reportColumn.getCaption())) {
                // The cast assumes the column with the template caption is a column group; any
                // other column type with that caption throws ClassCastException.
                ReportColumnGroup group = (ReportColumnGroup) reportColumn;
                group.setCaption(new LocaleString(periodyear + "年" + periodnumber + "月经营工作报表"));
            }
        }
        // The list is changed in place and then handed to the superclass implementation.
        return super.getColumns(columns);
    }

    /**
     * Returns a new array holding first's elements followed by second's. For example, the twenty
     * detail fields plus orgname give twenty-one entries. Neither input is modified.
     */
    public String[] mergeArrays(String[] first, String[] second) {
        int newSize = first.length + second.length;
        String[] merged = new String[newSize];

        // Copies first into positions 0 to first.length - 1, then second into the positions after
        // it.
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);

        return merged;
    }
}
