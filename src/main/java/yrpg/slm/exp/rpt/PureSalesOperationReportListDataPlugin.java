/*
 * Builds the rows of a monthly operations report from yrpg_exp_accountbill bills of one bill type
 * and status, restricted to the chosen period's year and to optional organisation, sales-team,
 * city and goods-series selections. query loads those bills for months 1 through the chosen month
 * and sums them into current-month, previous-month and year-to-date columns per organisation,
 * city, salesperson, team, customer and trade code. It then left-joins lookup sets for
 * organisation short names, merge groups, goods-series details and a yearly depth index. From that
 * detail set it derives several kinds of subtotal rows, tags every row with the sort columns
 * yrpg_seq, yrpg_seq1 and yrpg_seq3, unions and sorts them, appends one grand-total row and
 * applies the column-header filters. getColumns reads the same period filter to put the year and
 * month into a column-group caption, and mergeArrays concatenates the field-name arrays used by
 * the lookup joins.
 */
package yrpg.slm.exp.rpt;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 纯销售经营工作报表取数插件
 * */
public class PureSalesOperationReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    private static final Log log = LogFactory.getLog(PureSalesOperationReportListDataPlugin.class);


    /**
     * Returns rows of 27 columns: keys and names, current-month, previous-month and year-to-date
     * quantity, amount and revenue, goods-series details and the three sort tags. Several datasets
     * are read by more than one branch (expDs, finalDetailDs, totalSaleDs, totalSetLsDs). For each
     * of them, every read except the last goes through copy(), and a new branch should follow the
     * same pattern.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //获取过滤条件
        FilterInfo filter = reportQueryParam.getFilter();

        // 1.先把一些基础参数准备好,全部查询好
        // 从查询条件中取数
        // 取期间条件
        QFilter allQfilter = null;
        // If getDynamicObject yields null here, the getInt below throws a NullPointerException
        // before any query runs, so the report relies on a period being chosen.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        // 取期间编号
        int periodNumber = period.getInt("periodnumber");
        // periodYear limits the bills to one year and also selects the depth-index rows whose
        // yrpg_year falls in that year, so both sources describe the same year.
        int periodYear = period.getInt("periodyear");

        // 组装基础期间条件
        QFilter numberOneQfilter = new QFilter("yrpg_period.periodnumber", ">=", 1);
        QFilter numberQfilter = new QFilter("yrpg_period.periodnumber", "<=", periodNumber);
        QFilter yearQfilter = new QFilter("yrpg_period.periodyear", "=", periodYear);
        // Bills with period numbers 1 through the chosen one in the chosen year are loaded. For
        // period 5 that is months 1 to 5, which later split into month 5 (current), month 4
        // (previous) and all five months (year to date).
        allQfilter = numberOneQfilter.and(numberQfilter).and(yearQfilter);
        // 如果机构不为空，增加机构条件
        DynamicObjectCollection orgCol = filter.getDynamicObjectCollection("yrpg_orgfilter");
        // Only a null collection skips this condition; each selected organisation adds its primary
        // key to one "in" list on the bill's org field.
        if (orgCol != null) {
            List<Object> orgIds = orgCol.stream().map(obj -> obj.getPkValue()).collect(Collectors.toList());
            QFilter orgQfilter = new QFilter("org", "in", orgIds.toArray());
            allQfilter = allQfilter.and(orgQfilter);

        }

        // 如果销售团队不为空，增加销售团队条件
        DynamicObjectCollection salesTeamCol = filter.getDynamicObjectCollection("yrpg_saleteamfilter");
        // Teams are matched by primary key against yrpg_sale_team_code, the same field whose
        // number later serves as a join key and a sort key.
        if (salesTeamCol != null) {
            List<Object> salesTeamIds = salesTeamCol.stream().map(obj -> obj.getPkValue()).collect(Collectors.toList());
            QFilter salesTeamQfilter = new QFilter("yrpg_sale_team_code", "in", salesTeamIds.toArray());
            allQfilter = allQfilter.and(salesTeamQfilter);

        }

        // 如果城市不为空，增加城市条件
        DynamicObjectCollection cityCol = filter.getDynamicObjectCollection("yrpg_cityfilter");
        // Cities are matched by id on the bill's yrpg_c_admindivision field, whose number and name
        // become yrpg_citynumber and yrpg_city in the bill query.
        if (cityCol != null) {
            List<Object> cityIds = cityCol.stream().map(obj -> obj.getPkValue()).collect(Collectors.toList());
            QFilter cityQfilter = new QFilter("yrpg_c_admindivision.id", "in", cityIds.toArray());
            allQfilter = allQfilter.and(cityQfilter);

        }

        // 如果商品序列不为空，增加商品序列条件
        DynamicObjectCollection goodCol = filter.getDynamicObjectCollection("yrpg_goodcolfilter");
        // Unlike the other selections, goods series are matched by their number string, not their
        // key. That number must equal the trade_code of the bill's material, the same column that
        // is later joined to yrpg_goodcolnumber.
        if (goodCol != null) {
            List<Object> goodNumbers = goodCol.stream().map(obj -> obj.getString("number")).collect(Collectors.toList());
            QFilter goodQfilter = new QFilter("yrpg_material_code.trade_code", "in", goodNumbers.toArray());
            allQfilter = allQfilter.and(goodQfilter);

        }

        // 单据类型
        QFilter billTypeFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        // 单据状态为已审核
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // 数据状态为正常
        QFilter statusFilter = new QFilter("status", "=", "C");


        //1.1查询商品序列，为后面关联取商品序列名称和规格
        DataSet goodsColDs = QueryServiceHelper.queryDataSet(this.getClass().toString(),
                "yrpg_goods_collection",
                "number yrpg_goodcolnumber,name yrpg_goodcolname,yrpg_spec,yrpg_spec_min_sale.name yrpg_spec_name",
                new QFilter[]{statusFilter},
                null).distinct();

        // 1.2查询总机构设置单据（为了取出机构简称）
        DataSet totalSetDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_exp_totalbusinessrpt",
                "yrpg_org,name as orgname,yrpg_col_salesteam.number salesteamnumber",
                null,
                null).distinct();

        // 1.3查询总机构设置中销售团队编号为02的单据（分支机构和最大合计组）
        QFilter lsQfilter = new QFilter("yrpg_col_salesteam.number", "=", "02");
        // Only rows with team number '02' are loaded. Their yrpg_branchorg is joined to the
        // report's org to give yrpg_maxsumgruop, and those with a group above 0 also feed the
        // merged depth index built in needMergeIndexDs; distinct drops repeated rows.
        DataSet totalSetLsDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_exp_totalbusinessrpt",
                "name as orgname,yrpg_col_salesteam.number salesteamnumber,yrpg_branchorg,yrpg_maxsumgruop",
                new QFilter[]{lsQfilter},
                null).distinct();

        // 1.4查询当年的深度指数
        QFilter yearFilter = new QFilter("year(yrpg_year)", "=", periodYear);
        // Selecting entry fields gives one row per entry of each yrpg_totalsale bill in
        // periodYear. yrpg_hoscode is later matched against organisation values (org and
        // yrpg_branchorg), so yrpg_monindex arrives per organisation.
        DataSet totalSaleDs = QueryServiceHelper.queryDataSet(this.getClass().toString(),
                "yrpg_totalsale",
                "entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex",
                new QFilter[]{yearFilter},
                null).distinct();

        // 1.5查询费用申报单明细
        DataSet expDs = QueryServiceHelper.queryDataSet(this.getClass().toString(),
                "yrpg_exp_accountbill",
                "org,org.name orgnames,yrpg_c_admindivision.number yrpg_citynumber,yrpg_c_admindivision.name yrpg_city,yrpg_period.periodnumber periodnumber,yrpg_salesman_code.number yrpg_personnumber,yrpg_salesman_code.name yrpg_personname," +
                        "yrpg_sale_team_code,yrpg_sale_team_code.number yrpg_saleteamnumber,yrpg_sale_team_code.name yrpg_saleteam,yrpg_ds_cust_name.number yrpg_ds_cust_name,yrpg_ds_cust_name.name yrpg_custom,yrpg_material_code,yrpg_material_code.trade_code  trade_code," +
                        "yrpg_qty,yrpg_amount1,yrpg_sale_revenue",
                new QFilter[]{allQfilter, billTypeFilter, billStatusFilter},
                null);

        // 本期数据大表
        DataSet nowExpDs = expDs.copy().where("periodnumber = " + periodNumber);
        // The current month is grouped by the eleven report keys plus periodnumber, which is
        // constant after the where clause and is dropped by selectFiled; the three sums keep their
        // source names.
        nowExpDs = nowExpDs.groupBy(new String[]{"org",
                        "orgnames",
                        "yrpg_citynumber",
                        "yrpg_city",
                        "periodnumber",
                        "yrpg_personnumber",
                        "yrpg_personname",
                        "yrpg_saleteamnumber",
                        "yrpg_saleteam",
                        "yrpg_ds_cust_name",
                        "yrpg_custom",
                        "trade_code"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .finish();

        // Left-side columns kept from the current-month side in the join with the previous month:
        // the eleven keys and names plus the three current sums, without periodnumber.
        String[] selectFiled = new String[]{
                "org",
                "orgnames",
                "yrpg_citynumber",
                "yrpg_city",
                "yrpg_personnumber",
                "yrpg_personname",
                "yrpg_saleteamnumber",
                "yrpg_saleteam",
                "yrpg_ds_cust_name",
                "yrpg_custom",
                "trade_code",
                "yrpg_qty",
                "yrpg_amount1",
                "yrpg_sale_revenue",
        };


        // Previous-month figures exist only from period 2 on, because expDs holds a single year;
        // for period 3 the rows with periodnumber 2 are used. Either branch leaves every column
        // that selectNewFiled names.
        if (periodNumber > 1) {
            // 上期费用数据
            DataSet befExpDs = expDs.copy().where("periodnumber = " + (periodNumber - 1));

            // The six join keys below are organisation, city number, person number, team number,
            // customer number and trade code. Names travel only as ordinary columns, so the b*
            // copies are kept to supply keys and names for rows that exist only in the previous
            // month.
            befExpDs = befExpDs.groupBy(new String[]{"org",
                            "orgnames",
                            "yrpg_citynumber",
                            "yrpg_city",
                            "yrpg_personnumber",
                            "yrpg_personname",
                            "yrpg_saleteamnumber",
                            "yrpg_saleteam",
                            "yrpg_ds_cust_name",
                            "yrpg_custom",
                            "trade_code"})
                    .sum("yrpg_qty", "yrpg_befmonthqty")
                    .sum("yrpg_amount1", "yrpg_befmonthamount")
                    .sum("yrpg_sale_revenue", "yrpg_befmonthsales")
                    .finish();

            // 合并本期与上期费用数据

            nowExpDs = nowExpDs.fullJoin(befExpDs)
                    .on("org", "org")
                    .on("yrpg_citynumber", "yrpg_citynumber")
                    .on("yrpg_personnumber", "yrpg_personnumber")
                    .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                    .on("yrpg_ds_cust_name", "yrpg_ds_cust_name")
                    .on("trade_code", "trade_code")
                    .select(selectFiled,
                            new String[]{
                                    "org borg",
                                    "orgnames borgnames",
                                    "yrpg_citynumber bcitynumber",
                                    "yrpg_city bcity",
                                    "yrpg_saleteamnumber bsaleteamnumber",
                                    "yrpg_saleteam bsaleteam",
                                    "yrpg_personnumber bpersonnumber",
                                    "yrpg_personname bpersonname",
                                    "yrpg_ds_cust_name bds_cust_name ",
                                    "yrpg_custom bcustom",
                                    "trade_code btrade_code",
                                    "yrpg_befmonthqty",
                                    "yrpg_befmonthamount",
                                    "yrpg_befmonthsales",
                            })
                    .finish().distinct();
            // A key found only in the prior month takes its key columns from the b* side, so it
            // still meets its year-to-date row in the join below.
            nowExpDs = nowExpDs.select("case when org is null then borg else org end org," +
                    "case when orgnames is null then borgnames else orgnames end orgnames," +
                    "case when yrpg_citynumber is null then bcitynumber else yrpg_citynumber end yrpg_citynumber," +
                    "case when yrpg_city is null then bcity else yrpg_city end yrpg_city," +
                    "case when yrpg_personnumber is null then bpersonnumber else yrpg_personnumber end yrpg_personnumber," +
                    "case when yrpg_personname is null then bpersonname else yrpg_personname end yrpg_personname," +
                    "case when yrpg_saleteamnumber is null then bsaleteamnumber else yrpg_saleteamnumber end yrpg_saleteamnumber," +
                    "case when yrpg_saleteam is null then bsaleteam else yrpg_saleteam end yrpg_saleteam," +
                    "case when yrpg_ds_cust_name is null then bds_cust_name else yrpg_ds_cust_name end yrpg_ds_cust_name," +
                    "case when yrpg_custom is null then bcustom else yrpg_custom end yrpg_custom," +
                    "case when trade_code is null then btrade_code else trade_code end trade_code," +
                    "yrpg_qty,yrpg_amount1,yrpg_sale_revenue," +
                    "borg,borgnames,bcitynumber,bcity,bpersonnumber,bpersonname,bsaleteamnumber,bsaleteam,bds_cust_name,bcustom,btrade_code," +
                    "yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales");

        } else {
            // 1月没有上期数据，上期字段置为0
            nowExpDs = nowExpDs.addField("0.00", "yrpg_befmonthqty");
            nowExpDs = nowExpDs.addField("0.00", "yrpg_befmonthamount");
            nowExpDs = nowExpDs.addField("0.00", "yrpg_befmonthsales");
            // 填补字段
            nowExpDs = nowExpDs.addField("null", "borg");
            // The b* columns are added as nulls so that this branch carries the same column names
            // as the branch for period 2 onwards; selectNewFiled below reads them in both cases.
            nowExpDs = nowExpDs.addField("null", "borgnames");
            nowExpDs = nowExpDs.addField("null", "bcitynumber");
            nowExpDs = nowExpDs.addField("null", "bcity");
            nowExpDs = nowExpDs.addField("null", "bpersonnumber");
            nowExpDs = nowExpDs.addField("null", "bpersonname");
            nowExpDs = nowExpDs.addField("null", "bsaleteamnumber");
            nowExpDs = nowExpDs.addField("null", "bsaleteam");
            nowExpDs = nowExpDs.addField("null", "bds_cust_name");
            nowExpDs = nowExpDs.addField("null", "bcustom");
            nowExpDs = nowExpDs.addField("null", "btrade_code");

        }

        // Left-side columns for the year-to-date join: 11 keys and names, 3 current sums, 11 b*
        // columns and 3 previous-month sums, 28 in all.
        String[] selectNewFiled = new String[]{
                "org",
                "orgnames",
                "yrpg_citynumber",
                "yrpg_city",
                "yrpg_personnumber",
                "yrpg_personname",
                "yrpg_saleteamnumber",
                "yrpg_saleteam",
                "yrpg_ds_cust_name",
                "yrpg_custom",
                "trade_code",
                "yrpg_qty",
                "yrpg_amount1",
                "yrpg_sale_revenue",
                "borg",
                "borgnames",
                "bcitynumber",
                "bcity",
                "bpersonnumber",
                "bpersonname",
                "bsaleteamnumber",
                "bsaleteam",
                "bds_cust_name",
                "bcustom",
                "btrade_code",
                "yrpg_befmonthqty",
                "yrpg_befmonthamount",
                "yrpg_befmonthsales",
        };

        // 本年累计合计

        DataSet sumDs = expDs.copy().groupBy(new String[]{"org",
                        "orgnames",
                        "yrpg_citynumber",
                        "yrpg_city",
                        "yrpg_personnumber",
                        "yrpg_personname",
                        "yrpg_saleteamnumber",
                        "yrpg_saleteam",
                        "yrpg_ds_cust_name",
                        "yrpg_custom",
                        "trade_code"})
                .sum("yrpg_qty", "yrpg_sumqty")
                .sum("yrpg_amount1", "yrpg_sumamount")
                .sum("yrpg_sale_revenue", "yrpg_sumsales")
                .finish();

        // Every key seen in the current or previous month also appears in the year-to-date sums,
        // because both months lie inside the loaded range. Keys seen only in earlier months exist
        // on this right side alone. For example, a customer billed only in month 1 when period 4
        // is chosen takes its keys and names from the sy* columns.
        nowExpDs = nowExpDs.fullJoin(sumDs)
                .on("org", "org")
                .on("yrpg_citynumber", "yrpg_citynumber")
                .on("yrpg_personnumber", "yrpg_personnumber")
                .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                .on("yrpg_ds_cust_name", "yrpg_ds_cust_name")
                .on("trade_code", "trade_code")

                .select(selectNewFiled,
                        new String[]{
                                "org sorg",
                                "orgnames syorgnames",
                                "yrpg_citynumber sycitynumber",
                                "yrpg_city sycity",
                                "yrpg_saleteamnumber sysaleteamnumber",
                                "yrpg_saleteam sysaleteam",
                                "yrpg_personnumber sypersonnumber",
                                "yrpg_personname sypersonname",
                                "yrpg_ds_cust_name sy_cust_name ",
                                "yrpg_custom sycustom",
                                "trade_code sytrade_code",
                                "yrpg_sumqty",
                                "yrpg_sumamount",
                                "yrpg_sumsales",
                        })
                .finish().distinct();

        // For orgnames, for example, the current value is used, else borgnames, else syorgnames;
        // the other key and name columns use the same case form. The b* and sy* columns are
        // dropped here, leaving the 20 columns that selectAllFiled lists.
        nowExpDs = nowExpDs.select("case when org is null and borg is not null then borg " +
                "when org is null and borg is null  then sorg" +
                " else org end org," +
                "case when orgnames is null and borgnames is not null then borgnames " +
                "when orgnames is null and borgnames is null then syorgnames" +
                " else orgnames end orgnames," +
                "case when yrpg_citynumber is null and bcitynumber is not null then bcitynumber " +
                "when yrpg_citynumber is null and bcitynumber is null  then sycitynumber" +
                " else yrpg_citynumber end yrpg_citynumber," +
                "case when yrpg_city is null and bcity is not null then bcity " +
                "when yrpg_city is null and bcity is null then sycity else yrpg_city end yrpg_city," +
                "case when yrpg_saleteamnumber is null and bsaleteamnumber is not null then bsaleteamnumber " +
                "when yrpg_saleteamnumber is null and bpersonnumber is null" +
                " then sysaleteamnumber else yrpg_saleteamnumber end yrpg_saleteamnumber," +
                "case when yrpg_saleteam is null and bsaleteam is not null then bsaleteam " +
                "when yrpg_saleteam is null and bsaleteam is null" +
                " then sysaleteam else yrpg_saleteam end yrpg_saleteam," +
                "case when yrpg_personnumber is null and bpersonnumber is not null" +
                " then bpersonnumber " +
                "when yrpg_personnumber is null and bpersonnumber is null then " +
                "sypersonnumber else yrpg_personnumber end yrpg_personnumber," +
                "case when yrpg_personname is null " +
                "and bpersonname is not null then bpersonname " +
                "when yrpg_personname is null and bpersonname is null then " +
                "sypersonname else yrpg_personname end yrpg_personname," +
                "case when yrpg_ds_cust_name is null " +
                "and bds_cust_name is not null then bds_cust_name " +
                "when yrpg_ds_cust_name is null and bds_cust_name is null then " +
                "sy_cust_name else yrpg_ds_cust_name end yrpg_ds_cust_name," +
                "case when yrpg_custom is null " +
                "and bcustom is not null then bcustom " +
                "when yrpg_custom is null and bcustom is null then " +
                "sycustom else yrpg_custom end " +
                " yrpg_custom," +
                "case when trade_code is null" +
                " and btrade_code is not null then btrade_code " +
                "when trade_code is null and btrade_code is null then " +
                "sytrade_code else trade_code end " +
                " trade_code," +
                "yrpg_qty,yrpg_amount1,yrpg_sale_revenue," +
                "yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales," +
                "yrpg_sumqty,yrpg_sumamount,yrpg_sumsales");
        //2.1查询总机构设置中最大合计序号大于0的单据，来判断哪些机构需要单独合计
        DataSet needMergeIndexDs = totalSetLsDs.copy().where("yrpg_maxsumgruop > 0").
                leftJoin(totalSaleDs.copy())
                .on("yrpg_branchorg", "yrpg_hoscode")
                .select(new String[]{"yrpg_maxsumgruop", "orgname"},
                        new String[]{"yrpg_monindex"})
                .finish();

        // Sums the depth index per merge group and branch organisation name. For example, a
        // group-1 branch named A whose organisation has index entries 2 and 3 gives a summonindex
        // of 5.
        DataSet needMergeIndexGroupDs = needMergeIndexDs.copy().groupBy(new String[]{"yrpg_maxsumgruop", "orgname"}).
                sum("yrpg_monindex", "yrpg_summonindex")
                .finish();
        //组装合并机构名
        needMergeIndexGroupDs = needMergeIndexDs.leftJoin(needMergeIndexGroupDs)
                .on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
                .select(new String[]{"yrpg_maxsumgruop"},
                        new String[]{"orgname", "yrpg_summonindex"})
                .finish();
        // After the join, each merge group carries every (orgname, summonindex) pair of its group,
        // and distinct keeps one row per pair. orgname is renamed orgnamesum because the report
        // rows already carry an orgname column, the short name, by the time this set is joined.
        needMergeIndexGroupDs = needMergeIndexGroupDs.select("yrpg_maxsumgruop,orgname orgnamesum,yrpg_summonindex").distinct();

        // The 20 columns produced by the key resolution above; the lookup joins below extend this
        // list step by step.
        String[] selectAllFiled = new String[]{
                "org",
                "orgnames",
                "yrpg_citynumber",
                "yrpg_city",
                "yrpg_personnumber",
                "yrpg_personname",
                "yrpg_saleteamnumber",
                "yrpg_saleteam",
                "yrpg_ds_cust_name",
                "yrpg_custom",
                "trade_code",
                "yrpg_qty",
                "yrpg_amount1",
                "yrpg_sale_revenue",
                "yrpg_befmonthqty",
                "yrpg_befmonthamount",
                "yrpg_befmonthsales",
                "yrpg_sumqty",
                "yrpg_sumamount",
                "yrpg_sumsales"
        };

        String[] selectOrgNameField = new String[]{"orgname"};

        // Each lookup join keeps everything the previous join produced, so its left list is the
        // previous left list plus the previous right list. The lists grow from 20 to 21 with
        // orgname, 22 with yrpg_maxsumgruop, 26 with the goods-series fields and 27 with
        // yrpg_monindex, before the last join adds orgnamesum and yrpg_summonindex.
        String[] selectAndNameFiled = mergeArrays(selectAllFiled, selectOrgNameField);

        String[] selectSumGroupField = new String[]{"yrpg_maxsumgruop"};

        String[] selectAndGroupFiled = mergeArrays(selectAndNameFiled, selectSumGroupField);

        String[] selectGoodsField = new String[]{"yrpg_goodcolnumber", "yrpg_goodcolname", "yrpg_spec", "yrpg_spec_name"};

        String[] selectAndGoodsFiled = mergeArrays(selectAndGroupFiled, selectGoodsField);

        String[] selectIndexField = new String[]{"yrpg_monindex"};

        String[] selectAndSumFiled = mergeArrays(selectAndGoodsFiled, selectIndexField);

        // The chain joins org and team number to the head-office settings for the short name, and
        // org and team number to the team-'02' rows for the merge group, so other teams get no
        // group. It then joins trade_code to the goods-series number, org to the depth-index code,
        // and finally the merge group to the merged index. All are left joins, so a report row
        // with no match keeps null lookup columns.
        String[] selectMergeIndexField = new String[]{"orgnamesum", "yrpg_summonindex"};

        // 取机构名称
        // （本期合计数据 left 机构简称 left 最大合计组 left 商品序列名称 left 深度指数 left 合并深度指数）
        nowExpDs = nowExpDs.leftJoin(totalSetDs)
                .on("org", "yrpg_org")
                .on("yrpg_saleteamnumber", "salesteamnumber")
                .select(selectAllFiled,
                        selectOrgNameField)
                .finish()
                // 关联取最大合计组
                .leftJoin(totalSetLsDs)
                .on("org", "yrpg_branchorg")
                .on("yrpg_saleteamnumber", "salesteamnumber")
                .select(selectAndNameFiled,
                        selectSumGroupField)
                .finish()
                // 取商品序列名称，商品序列规格
                .leftJoin(goodsColDs)
                .on("trade_code", "yrpg_goodcolnumber")
                .select(selectAndGroupFiled, selectGoodsField)
                .finish()
                // 获取深度指数
                .leftJoin(totalSaleDs)
                .on("org", "yrpg_hoscode")
                .select(selectAndGoodsFiled,
                        selectIndexField)
                .finish()
                // 获取需要合并的合计和深度指数
                .leftJoin(needMergeIndexGroupDs)
                .on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
                .select(selectAndSumFiled,
                        selectMergeIndexField)
                .finish();


        // 本期大表
        // 有机构简称时取简称，否则取机构名称
        // 深度指数：需要合并的机构取合并后的深度指数
        DataSet finalDetailDs = nowExpDs.copy().select("org,case when yrpg_maxsumgruop > 0 then yrpg_summonindex else yrpg_monindex end as yrpg_monindex," +
                "case when orgname != null then orgname else orgnames end as yrpg_org," +
                "yrpg_citynumber,yrpg_city," +
                "yrpg_saleteamnumber,yrpg_saleteam,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,yrpg_befmonthqty," +
                "yrpg_befmonthamount,yrpg_befmonthsales,yrpg_sumqty,yrpg_sumamount,yrpg_sumsales," +
                "yrpg_personnumber, yrpg_personname," +
                "yrpg_ds_cust_name,yrpg_custom," +
                "yrpg_goodcolnumber," +
                "yrpg_goodcolname,yrpg_spec,yrpg_spec_name," +
                "yrpg_maxsumgruop," +
                "orgnamesum," +
                "case when contains(orgname,'零售') or contains(orgnames,'零售')  then '1' else '0' end as yrpg_seq3");

        // finalDetailDs above is the common source for every row kind below. Its yrpg_monindex is
        // the merged index when yrpg_maxsumgruop is above 0, else the organisation's own index.
        // Its yrpg_seq3 is '1' when the short name or the full name contains '零售', else '0', which
        // sorts those organisations after the rest.
        DataSet returnDs = null;
        //######################################################业务实现#############################################################
        //1.获取各种情况的计算数据
        //1.1各个基础机构的合计（有人员信息和城市信息和客户信息的整理数据,基层03、04合计）

        // 获取后面都需要的一些数据，报表小合计用
        // 所有符合人员，城市信息和客户信息的数据
        DataSet currNotNullDs = finalDetailDs.copy().where("yrpg_personnumber != null and yrpg_citynumber != null and yrpg_custom != null");
        // 所有符合人员，城市信息和客户信息的基层（03、04）数据（需要做汇总）
        DataSet currBaseSumDs = currNotNullDs.copy().where("yrpg_saleteamnumber in ('03','04')");

        //1.2金额字段换算为万元
        currNotNullDs = currNotNullDs.select("org,yrpg_monindex,yrpg_org," +
                "yrpg_citynumber,yrpg_city," +
                "yrpg_saleteamnumber," +
                "yrpg_saleteam," +
                "yrpg_qty," +
                "Round(yrpg_amount1/10000,2) yrpg_amount1," +
                "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                "yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                "yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales," +
                "yrpg_personnumber, yrpg_personname," +
                "yrpg_ds_cust_name,yrpg_custom," +
                "yrpg_goodcolnumber," +
                "yrpg_goodcolname,yrpg_spec,yrpg_spec_name," +
                "'1' yrpg_seq,'1' yrpg_seq1,yrpg_seq3");
        //1.3先获取所有正常的城市合计number
        DataSet sumNotNullGroups = currNotNullDs.copy().groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_seq3"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish();

        // concat（'机构'+'城市名称'+'销售团队'+'合计'）
        // 明细已换算为万元，这里不再换算
        sumNotNullGroups = sumNotNullGroups.select("org,yrpg_monindex,yrpg_org," +
                "yrpg_citynumber," +
                "yrpg_org + yrpg_city + yrpg_saleteam + '合计' as yrpg_city," +
                "yrpg_saleteamnumber," +
                "yrpg_saleteam," +
                "yrpg_qty," +
                "yrpg_amount1," +
                "yrpg_sale_revenue," +
                "yrpg_befmonthqty,yrpg_befmonthamount," +
                "yrpg_befmonthsales," +
                "yrpg_sumqty,yrpg_sumamount,yrpg_sumsales," +
                "'' yrpg_personnumber, ''" +
                " yrpg_personname," +
                "'' yrpg_ds_cust_name," +
                "''" +
                " yrpg_custom," +
                "'' yrpg_goodcolnumber," +
                "''yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name," +
                "'1' yrpg_seq,'2' yrpg_seq1," +
                "yrpg_seq3");

        // Detail rows were divided by 10000 and rounded just above, so these city-team totals add
        // rounded figures, while the later subtotal blocks sum raw amounts and round once; details
        // of 1.23 and 2.35 give 3.58 here. No city-team total is kept for team '02'. After this
        // come a base total per organisation and city over teams '03' and '04', labelled as team
        // '04' and also summed from raw amounts, and one total per organisation over every detail
        // row whatever its team.
        sumNotNullGroups = sumNotNullGroups.where("yrpg_saleteamnumber != '02'");

        //1.3获取所有人员、城市或客户为空的数据的合计
        DataSet currNullDs = finalDetailDs.copy().where("(yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)" +
                " and (yrpg_saleteamnumber = null or yrpg_saleteamnumber != '02')");

        // Grouped twice: first per city and team, then again per organisation. Each organisation
        // ends up with one '其他' row holding every row outside team '02' that lacks a person, city
        // or customer.
        DataSet sumNullGroups = currNullDs.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_seq3"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish();

        // concat（'机构'+'其他'）
        sumNullGroups = sumNullGroups.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_seq3"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish()
                .select("org,yrpg_monindex,yrpg_org," +
                        "'' yrpg_citynumber," +
                        "yrpg_org + '其他' as yrpg_city," +
                        "'' yrpg_saleteamnumber," +
                        "'' yrpg_saleteam," +
                        "yrpg_qty," +
                        "Round(yrpg_amount1/10000,2) yrpg_amount1," +
                        "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                        "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                        "yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales," +
                        "'' yrpg_personnumber, ''" +
                        " yrpg_personname," +
                        "'' yrpg_ds_cust_name," +
                        "''" +
                        " yrpg_custom," +
                        "'' yrpg_goodcolnumber," +
                        "''yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name," +
                        "'1' yrpg_seq,'4' yrpg_seq1," +
                        "yrpg_seq3"
                );

        // The same team '02' rule for the '其他' rows is applied to currNullDs above.
        sumNullGroups = sumNullGroups.where("yrpg_saleteamnumber != '02'");

        // 1.4获取所有基层数据的合计信息
        DataSet sumBaseGroups = currBaseSumDs.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_seq3"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish();
        //  concat（'机构'+'城市名称'+'基层合计'）
        sumBaseGroups = sumBaseGroups.select("org,yrpg_monindex,yrpg_org," +
                "yrpg_citynumber," +
                "yrpg_org + yrpg_city + '基层合计' as yrpg_city," +
                "'04' yrpg_saleteamnumber," +
                "'' yrpg_saleteam," +
                "yrpg_qty," +
                "Round(yrpg_amount1/10000,2) yrpg_amount1," +
                "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                "yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                "yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales," +
                "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name," +
                "'' yrpg_custom," +
                "'' yrpg_goodcolnumber," +
                "'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name," +
                "'1' yrpg_seq,'3' yrpg_seq1,yrpg_seq3");

        // 1.5各机构总合计
        DataSet citySumDs = finalDetailDs.copy().groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_seq3"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish();

        // concat（'机构'+'总合计'）
        citySumDs = citySumDs.select("org,yrpg_monindex,yrpg_org," +
                "'' yrpg_citynumber," +
                "yrpg_org + '总合计' as yrpg_city," +
                "'' yrpg_saleteamnumber," +
                "'' yrpg_saleteam," +
                "yrpg_qty," +
                "Round(yrpg_amount1/10000,2) yrpg_amount1," +
                "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                "yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                "yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales," +
                "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name," +
                "'' yrpg_custom," +
                "'' yrpg_goodcolnumber," +
                "'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name," +
                "'2' yrpg_seq,'1' yrpg_seq1,yrpg_seq3");

        //1.6 获取需要合计的机构
        DataSet needSumOrgDs = finalDetailDs.copy().where("yrpg_maxsumgruop > 0");
        // Only rows of organisations in a merge group (yrpg_maxsumgruop above 0) are summed, once
        // per orgnamesum, merged depth index and yrpg_seq3. Amounts here are still raw, as in
        // finalDetailDs.
        needSumOrgDs = needSumOrgDs.groupBy(new String[]{"orgnamesum", "yrpg_monindex", "yrpg_seq3"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish().distinct();
        // The merge-group total gets org 0, a blank organisation and the label orgnamesum plus
        // '合计'. Amounts are divided by 10000 and rounded to two places, so a raw 1234567 shows as
        // 123.46, while quantities stay as they are. Its yrpg_seq '2' places it among the
        // organisation totals in the sort.
        needSumOrgDs = needSumOrgDs.select("0 org,yrpg_monindex,'' yrpg_org," +
                "'' yrpg_citynumber," +
                "orgnamesum + '合计' as yrpg_city," +
                "'' yrpg_saleteamnumber," +
                "'' yrpg_saleteam," +
                "yrpg_qty," +
                "Round(yrpg_amount1/10000,2) yrpg_amount1," +
                "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                "yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                "yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales," +
                "'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name," +
                "'' yrpg_custom," +
                "'' yrpg_goodcolnumber," +
                "'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name," +
                "'2' yrpg_seq,'2' yrpg_seq1,yrpg_seq3"
        );


        // 2.1union所有数据，然后按照指定要求排序
        returnDs = currNotNullDs.union(sumNotNullGroups).union(sumNullGroups).union(sumBaseGroups).union(citySumDs)
                .union(needSumOrgDs);
        // Rows sort on yrpg_seq3 first, then higher depth index first, then organisation and city
        // number descending, team number ascending, and finally yrpg_seq and yrpg_seq1. Within one
        // organisation, city and team, detail rows ('1','1') precede the city-team total
        // ('1','2'), and the base total ('1','3', team '04') follows team 04's rows. The '其他' row
        // ('1','4') and the organisation total ('2','1') have an empty city number, which sorts
        // below any other in descending order, so they close the organisation with '其他' first.
        returnDs = returnDs.orderBy(new String[]{
                "yrpg_seq3 asc",
                "yrpg_monindex desc",
                "yrpg_org desc", "yrpg_citynumber desc",
                "yrpg_saleteamnumber asc",
                "yrpg_seq asc",
                "yrpg_seq1 asc"});

        //2.2计算合计值
        DataSet allSumDs = finalDetailDs.groupBy()
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty")
                .sum("yrpg_befmonthamount")
                .sum("yrpg_befmonthsales")
                .sum("yrpg_sumqty")
                .sum("yrpg_sumamount")
                .sum("yrpg_sumsales")
                .finish();
        // The grand total sums every row of finalDetailDs with no grouping, so team '02' rows and
        // rows lacking a person, city or customer are all included. It takes org 0, depth index 0,
        // the label '总合计 ' as organisation and empty sort tags.
        allSumDs = allSumDs.select("0 org," +
                " 0 yrpg_monindex," +
                "'总合计 'yrpg_org," +
                "''" +
                " yrpg_citynumber," +
                "''" +
                " yrpg_city," +
                "''" +
                " yrpg_saleteamnumber," +
                "''" +
                " yrpg_saleteam," +
                "yrpg_qty," +
                "Round(yrpg_amount1/10000,2) yrpg_amount1," +
                "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +

                "yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty," +

                "Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales," +
                "''" +
                " yrpg_personnumber," +
                "''" +
                " yrpg_personname," +
                "''" +
                " yrpg_ds_cust_name," +
                "''" +
                " yrpg_custom," +
                "''" +
                " yrpg_goodcolnumber," +
                "''" +
                " yrpg_goodcolname," +
                "''" +
                " yrpg_spec," +
                "''" +
                " yrpg_spec_name," +
                "''" +
                " yrpg_seq," +
                "'' yrpg_seq1,'' yrpg_seq3");
        // Appended after orderBy rather than sorted with the other rows. Each of the seven selects
        // feeding these unions lists the same 27 columns in the same order, so keep them aligned
        // when adding a column.
        returnDs = returnDs.union(allSumDs);

        // 2.3按表头过滤条件过滤结果
        List<String> decimalPropertys = Arrays.asList("yrpg_org", "yrpg_city",
                "yrpg_personnumber", "yrpg_personname", "yrpg_saleteam", "yrpg_custom", "yrpg_goodcolnumber", "yrpg_goodcolname");
        // These filters act on the finished rows, so a filter on a text column such as yrpg_city
        // can also hide subtotal and total rows whose labels do not match.
        List<QFilter> headFilters = filter.getHeadFilters();
        for (QFilter headFilter : headFilters) {
            // Only filters whose property is one of the listed text columns are touched; for those
            // holding a String value, the value is written back through __setValue.
            if (decimalPropertys.contains(headFilter.getProperty())) {
                Object value = headFilter.getValue();

                if (value instanceof String) {
                    String filterValueStr = (String) value;
                    headFilter.__setValue(filterValueStr);
                }
            }
        }
        // The filters are joined through their toString forms into one expression, so filters A
        // and B become "A and B", which filter() then evaluates against the column names of
        // returnDs.
        StringBuilder sb = new StringBuilder();
        if (headFilters.size() > 0) {
            for (int i = 0; i < headFilters.size(); i++) {
                QFilter q = headFilters.get(i);
                sb.append(q.toString());
                if (i != headFilters.size() - 1) {
                    sb.append(" and ");
                }
            }
            return returnDs.filter(sb.toString());
        }

        // With no header filters, the sorted rows plus the grand total come back unchanged.
        return returnDs;
    }

    // 按销售团队名称计算明细或合计数据（当前未被调用）
    private DataSet getDataSet(DataSet thisOrgNew, DataSet sumOrgDs, String orgName, String cityName, String saleTeam
            , String saleTeamName, String saleTeamN) {
        // saleTeam is spliced as is after "in", so it must already be a bracketed list such as
        // ('03','04'). thisOrgNew must carry the report columns plus orgname, and sumOrgDs
        // supplies the rows for the year-to-date columns. Every select that ends a branch lists
        // the same 18 columns in the same order.
        if ("其他".equals(saleTeamName)) {
            // 其他数据：筛选人员、城市或客户为空的数据
            DataSet currDs = thisOrgNew.where("yrpg_saleteamnumber in " + saleTeam + " and (yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)");
            // Current and previous-month sums per team for rows lacking a person, city or
            // customer; the year-to-date sums come separately from sumOrgDs under the same
            // conditions.
            DataSet currSumDs = currDs.groupBy(new String[]{"yrpg_saleteamnumber", "yrpg_saleteam"})
                    .sum("yrpg_qty")
                    .sum("yrpg_amount1")
                    .sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty")
                    .sum("yrpg_befmonthamount")
                    .sum("yrpg_befmonthsales")
                    .finish();

            // 累计相关字段
            DataSet currSumOrgDs = sumOrgDs.copy().where("yrpg_saleteamnumber in " + saleTeam
                    + " and (yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)");

            // sumOrgDs's quantity, amount and revenue are renamed to the year-to-date names and
            // joined back by team number; the join output drops the team number.
            DataSet currSumGroupDs = currSumOrgDs.groupBy(new String[]{"yrpg_saleteamnumber"})
                    .sum("yrpg_qty", "yrpg_sumqty")
                    .sum("yrpg_amount1", "yrpg_sumamount")
                    .sum("yrpg_sale_revenue", "yrpg_sumsales")
                    .finish();

            currSumDs = currSumDs.leftJoin(currSumGroupDs)
                    .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                    .select(new String[]{"yrpg_saleteam", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue",
                                    "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"},
                            new String[]{"yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"})
                    .finish();


            // addField takes an expression, so text values are wrapped in single quotes, and the
            // customer column below is set with the long literal 0L. orgName becomes a constant
            // column on every row.
            currSumDs = currSumDs.addField("'" + orgName + "'", "yrpg_org");

            // 组装city
            currSumDs = currSumDs.addField("'" + orgName + cityName + saleTeamName + "'", "yrpg_city");

            // 其他数据人员置空
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");

            // 其他数据客户置空
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");

            // 其他数据商品序列置空
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");

            // Amounts are divided by 10000 and rounded to two places; quantities are kept as
            // summed.
            currSumDs = currSumDs.copy().select("yrpg_personnumber," +
                    "yrpg_personname," +
                    "yrpg_saleteam," +
                    "yrpg_ds_cust_name," +
                    "yrpg_custom," +
                    "yrpg_qty," +
                    "ROUND(yrpg_amount1/10000,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                    "yrpg_befmonthqty," +
                    "ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales," +
                    "yrpg_org,yrpg_city," +
                    "yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        } else if ("总合计".equals(saleTeamName)) {
            // 总合计：按机构汇总
            DataSet currSumDs = thisOrgNew.groupBy(new String[]{"org"})
                    .sum("yrpg_qty")
                    .sum("yrpg_amount1")
                    .sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty")
                    .sum("yrpg_befmonthamount")
                    .sum("yrpg_befmonthsales")
                    .sum("yrpg_sumqty")
                    .sum("yrpg_sumamount")
                    .sum("yrpg_sumsales")
                    .finish();

            // The year-to-date columns come from sumOrgDs's own quantity, amount and revenue
            // grouped by org. The join below takes yrpg_sumqty and the other two from this side
            // and leaves out the ones summed from thisOrgNew.
            DataSet currSumGroupDs = sumOrgDs.groupBy(new String[]{"org"})
                    .sum("yrpg_qty", "yrpg_sumqty")
                    .sum("yrpg_amount1", "yrpg_sumamount")
                    .sum("yrpg_sale_revenue", "yrpg_sumsales")
                    .finish();


            currSumDs = currSumDs.leftJoin(currSumGroupDs)
                    .on("org", "org")
                    .select(new String[]{"yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue",
                                    "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"},
                            new String[]{"yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"})
                    .finish();


            // The label joins orgName, cityName and saleTeamName, so organisation A, city B and
            // '总合计' give 'AB总合计'.
            currSumDs = currSumDs.addField("'" + orgName + "'", "yrpg_org");

            // 组装city
            currSumDs = currSumDs.addField("'" + orgName + cityName + saleTeamName + "'", "yrpg_city");
            // 合计数据人员置空
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("''", "yrpg_saleteam");
            // 合计数据客户置空
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");

            // 合计数据商品编码置空
            currSumDs = currSumDs.addField("''", "trade_code");

            // 合计数据商品序列置空
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");

            currSumDs = currSumDs.copy().select("yrpg_personnumber," +
                    "yrpg_personname," +
                    "yrpg_saleteam," +
                    "yrpg_ds_cust_name," +
                    "yrpg_custom," +
                    "yrpg_qty," +
                    "ROUND(yrpg_amount1/10000,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                    "yrpg_befmonthqty," +
                    "ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales," +
                    "yrpg_org,yrpg_city," +
                    "yrpg_goodcolnumber,yrpg_goodcolname");

            return currSumDs;
        } else if ("合计".equals(saleTeamName)) {
            // 合计：全部数据汇总
            DataSet currSumDs = thisOrgNew.groupBy()
                    .sum("yrpg_qty")
                    .sum("yrpg_amount1")
                    .sum("yrpg_sale_revenue")
                    .sum("yrpg_befmonthqty")
                    .sum("yrpg_befmonthamount")
                    .sum("yrpg_befmonthsales")
                    .finish();


            // With no group keys this gives one total over all of sumOrgDs, which the loop below
            // reads into the three BigDecimals.
            DataSet currSumGroupDs = sumOrgDs.groupBy()
                    .sum("yrpg_qty", "yrpg_sumqty")
                    .sum("yrpg_amount1", "yrpg_sumamount")
                    .sum("yrpg_sale_revenue", "yrpg_sumsales")
                    .finish();

            // The loop keeps the last row's values; if no row comes back, the zeros remain.
            BigDecimal yrpg_sumqty = BigDecimal.ZERO;
            BigDecimal yrpg_sumamount = BigDecimal.ZERO;
            BigDecimal yrpg_sumsales = BigDecimal.ZERO;
            for (Row row : currSumGroupDs) {
                yrpg_sumqty = row.getBigDecimal("yrpg_sumqty");
                yrpg_sumamount = row.getBigDecimal("yrpg_sumamount");
                yrpg_sumsales = row.getBigDecimal("yrpg_sumsales");
            }

            // The BigDecimal's text becomes a numeric literal expression, so 1500.50 becomes
            // "1500.50" and every row gets that constant.
            currSumDs = currSumDs.addField(yrpg_sumqty + "", "yrpg_sumqty");
            currSumDs = currSumDs.addField(yrpg_sumamount + "", "yrpg_sumamount");
            currSumDs = currSumDs.addField(yrpg_sumsales + "", "yrpg_sumsales");

            // 组装org,city
            currSumDs = currSumDs.addField("''", "yrpg_org");
            // This row has a blank organisation and the fixed label '总合计' in the city column.
            currSumDs = currSumDs.addField("'总合计'", "yrpg_city");
            // 合计数据人员置空
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("''", "yrpg_saleteam");
            // 合计数据客户置空
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");

            // 合计数据商品序列置空
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");

            currSumDs = currSumDs.copy().select("yrpg_personnumber," +
                    "yrpg_personname," +
                    "yrpg_saleteam," +
                    "yrpg_ds_cust_name," +
                    "yrpg_custom," +
                    "yrpg_qty," +
                    "ROUND(yrpg_amount1/10000,2) yrpg_amount1," +
                    "ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                    "yrpg_befmonthqty," +
                    "ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                    "ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                    "yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales," +
                    "yrpg_org,yrpg_city," +
                    "yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        } else {
            // 先过滤出来正常的数据,再计算机构的合计列
            DataSet currDs = thisOrgNew.where("yrpg_saleteamnumber in " + saleTeam + " and yrpg_personnumber != null and yrpg_citynumber != null and yrpg_custom != null");
            // With no matching rows, the empty filtered set is returned as it is, without the
            // select or a total row.
            if (currDs.hasNext()) {

                // orgname from thisOrgNew becomes yrpg_org here, so thisOrgNew must carry that
                // column.
                currDs = currDs.copy().select("yrpg_personnumber," +
                        "yrpg_personname," +
                        "yrpg_saleteam," +
                        "yrpg_ds_cust_name," +
                        "yrpg_custom," +
                        "yrpg_qty," +
                        "ROUND(yrpg_amount1/10000,2) yrpg_amount1," +
                        "ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue," +
                        "yrpg_befmonthqty," +
                        "ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                        "ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                        "yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales," +
                        "orgname yrpg_org,yrpg_city," +
                        "yrpg_goodcolnumber,yrpg_goodcolname");


                // The total sums the already rounded detail values, so details of 1.23 and 2.35
                // give 3.58.
                DataSet currSumDs = currDs.copy()
                        .groupBy()
                        .sum("yrpg_qty")
                        .sum("yrpg_amount1")
                        .sum("yrpg_sale_revenue")
                        .sum("yrpg_befmonthqty")
                        .sum("yrpg_befmonthamount")
                        .sum("yrpg_befmonthsales")
                        .sum("yrpg_sumqty")
                        .sum("yrpg_sumamount")
                        .sum("yrpg_sumsales")
                        .finish();
                // 合计行的销售团队名称
                currSumDs = currSumDs.addField("'" + saleTeamN + "'", "yrpg_saleteam");
                // The total row shows saleTeamN as its team name and orgName + cityName +
                // saleTeamName as its label, with empty person, customer and goods columns.
                currSumDs = currSumDs.select("'' yrpg_personnumber," +
                        "'' yrpg_personname," +
                        "yrpg_saleteam," +
                        "0 yrpg_ds_cust_name," +
                        "'' yrpg_custom," +
                        "yrpg_qty," +
                        "yrpg_amount1," +
                        "yrpg_sale_revenue," +
                        "yrpg_befmonthqty," +
                        "yrpg_befmonthamount," +
                        "yrpg_befmonthsales," +
                        "yrpg_sumqty,yrpg_sumamount,yrpg_sumsales," +
                        "'" + orgName + "' yrpg_org," +
                        "'" + orgName + cityName + saleTeamName + "' yrpg_city," +
                        "'' yrpg_goodcolnumber,'' yrpg_goodcolname");

                // For '基层总合计', only the total row is returned; otherwise the union puts the detail
                // rows first and appends the total.
                if (!("基层总合计".equals(saleTeamName))) {
                    currSumDs = currDs.union(currSumDs);
                }


                return currSumDs;
            } else {
                return currDs;
            }
        }

    }

    /**
     * Replaces the caption of the column group captioned with the placeholder '*年*月经营工作报表' by the
     * chosen year and month, then hands the list to the base class. For period year Y and period
     * number 3 the caption becomes 'Y年3月经营工作报表'. Like query, this relies on yrpg_period being set.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {


        //获取过滤条件
        FilterInfo filter = getQueryParam().getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");

        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportColumn = columns.get(i);
            // The caption is compared as a LocaleString. The matching column is cast to
            // ReportColumnGroup, so a plain column with this caption would raise a
            // ClassCastException.
            if (new LocaleString("*年*月经营工作报表").equals(reportColumn.getCaption())) {
                ReportColumnGroup reportColumn1 = (ReportColumnGroup) reportColumn;
                reportColumn1.setCaption(new LocaleString(periodyear + "年" + periodnumber + "月经营工作报表"));
            }
        }
        return super.getColumns(columns);
    }

    /**
     * Returns a new array holding first's elements followed by second's, leaving both inputs
     * untouched; lengths 20 and 1 give 21. A null argument throws a NullPointerException when its
     * length is read.
     */
    public String[] mergeArrays(String[] first, String[] second) {
        // 计算合并后的数组长度
        int newSize = first.length + second.length;
        // 创建一个新的String数组，用于存储合并后的结果
        String[] merged = new String[newSize];

        // 将第一个数组的元素复制到新数组的前半部分
        System.arraycopy(first, 0, merged, 0, first.length);
        // 将第二个数组的元素复制到新数组的后半部分
        System.arraycopy(second, 0, merged, first.length, second.length);

        // 返回合并后的数组
        return merged;
    }
}
