/*
 * Builds the rows of a monthly terminal-operation report from accounting bills. query reads the
 * accounting period and the optional org, team, city and product filters, then loads the bills for
 * periods 1 through the chosen period of that year. It derives current-month, previous-month and
 * year-to-date sums per dimension key and merges them with full joins and null-coalescing selects.
 * It enriches them through left joins to entity, goods-collection and monthly-index data, then
 * unions detail rows with several subtotal layers, sorts them and appends a grand total.
 * getColumns puts the chosen year and month into a group column caption, and mergeArrays
 * concatenates the field lists used by the joins.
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
 * 纯销终端运营报表
 */
public class PureSalesTerminalOperationReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    private static final Log log = LogFactory.getLog(PureSalesOperationReportListDataPlugin.class);

    /**
     * Needs the yrpg_period filter to be set, because its periodnumber and periodyear are read
     * without a null check. Every later DataSet is derived from expDs, so the steps must run in
     * this order: filters, bill query, the current, previous and cumulative merge, lookup joins,
     * subtotal layers, union, sort, grand total, then the header filters.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //过滤器
        FilterInfo filter = reportQueryParam.getFilter(); // 获取过滤条件信息
        // Starts as null but is assigned the combined period filter before any optional filter
        // calls and() on it, so the chain never runs on null.
        QFilter allQfilter = null;
        //开始处理过滤器
        DynamicObject period = filter.getDynamicObject("yrpg_period"); //会计期间
        //获取会计期间对象的编号
        int periodNumber = period.getInt("periodnumber"); //会计期间编号
        int periodYear = period.getInt("periodyear"); //会计期间
        //QFilter(属性名，操作类型（=，in，like），数值)
        //整合会计期间的查询条件
        QFilter numberOneQfilter = new QFilter("yrpg_period.periodnumber", ">=", 1);
        QFilter numberQfilter = new QFilter("yrpg_period.periodnumber", "<=", periodNumber);
        QFilter yearQfilter = new QFilter("yrpg_period.periodyear", "=", periodYear);

        allQfilter = numberOneQfilter.and(numberQfilter).and(yearQfilter);

        //1.业务组织
        DynamicObjectCollection orgCol = filter.getDynamicObjectCollection("yrpg_orgfilter");
        // Each of the four optional filters is added only when the filter field returns a
        // collection; a null collection leaves allQfilter unchanged.
        if (orgCol != null) {
            // The selected objects' primary keys form the value list of an "in" condition on the
            // org field.
            List<Object> orgIds = orgCol.stream().map(e -> e.getPkValue()).collect(Collectors.toList());
            QFilter orgQfilter = new QFilter("org", "in", orgIds.toArray());
            allQfilter = allQfilter.and(orgQfilter);
        }
        //2.销售团队code yrpg_sale_team_code 编号
        DynamicObjectCollection salesTeamCol = filter.getDynamicObjectCollection("yrpg_saleteamfilter");
        if (salesTeamCol != null) {
            List<Object> salesTeamIds = salesTeamCol.stream().map(e -> e.getPkValue()).collect(Collectors.toList());
            // The team filter compares the selected teams' primary keys against
            // yrpg_sale_team_code itself, not against its number.
            QFilter salesTeamQfilter = new QFilter("yrpg_sale_team_code", "in", salesTeamIds.toArray());
            allQfilter = allQfilter.and(salesTeamQfilter);
        }
        //3.预算城市编码
        DynamicObjectCollection cityCol = filter.getDynamicObjectCollection("yrpg_cityfilter");
        if (cityCol != null) {
            List<Object> cityIds = cityCol.stream().map(e -> e.getPkValue()).collect(Collectors.toList());
            // Cities are matched on the administrative division id.
            QFilter cityQfilter = new QFilter("yrpg_c_admindivision.id", "in", cityIds.toArray());
            allQfilter = allQfilter.and(cityQfilter);
        }
        //4.产品代码：yrpg_material_code.trade_code
        DynamicObjectCollection goodCol = filter.getDynamicObjectCollection("yrpg_goodcolfilter");
        if (goodCol != null) {
            // Unlike the other three filters, products are matched by their number string against
            // the material's trade_code, not by primary key.
            List<Object> goodNumbers = (List) goodCol.stream().map(e -> e.getString("number")).collect(Collectors.toList());
            QFilter goodQfilter = new QFilter("yrpg_material_code.trade_code", "in", goodNumbers.toArray());
            allQfilter = allQfilter.and(goodQfilter);
        }
        //销售业务单-流向单
        QFilter billTypeFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");//单据状态
        QFilter statusFilter = new QFilter("status", "=", "C");//状态
        //查询商品合集
        DataSet goodsColDs = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_goods_collection", "number yrpg_goodcolnumber,name yrpg_goodcolname,yrpg_spec,yrpg_spec_min_sale.name yrpg_spec_name",
                new QFilter[]{statusFilter}, null).distinct();
        //总体业务运营填报数据集
        DataSet totalSetDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_org,name as orgname,yrpg_col_salesteam.number salesteamnumber", null, null).distinct();
        //总体业务运营填报单查询零售组织：取最大数合并
        QFilter lsQfilter = new QFilter("yrpg_col_salesteam.number", "=", "02");//零售团队
        // Only rows for team number "02" are read here. Their yrpg_branchorg is joined to org, and
        // a yrpg_maxsumgruop greater than 0 marks entities whose monthly index is summed across
        // the group.
        DataSet totalSetLsDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "name as orgname,yrpg_col_salesteam.number salesteamnumber,yrpg_branchorg,yrpg_maxsumgruop", new QFilter[]{lsQfilter}, null).distinct();
        //总体业绩表name yrpg_totalsale
        QFilter yearFilter = new QFilter("year(yrpg_year)", "=", periodYear);//获取年份
        // Loads the entry-level yrpg_hoscode and monthly index yrpg_monindex for the selected
        // year; org is matched against yrpg_hoscode to supply each row's index.
        DataSet totalSaleDs = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_totalsale", "entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex",
                new QFilter[]{yearFilter}, null).distinct();

        //查询核算单数据
        DataSet expDs = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_accountbill", "org,org.name orgnames,yrpg_c_admindivision.number yrpg_citynumber,yrpg_c_admindivision.name yrpg_city,yrpg_period.periodnumber periodnumber," +
                        "yrpg_salesman_code.number yrpg_personnumber,yrpg_salesman_code.name yrpg_personname,yrpg_sale_team_code,yrpg_sale_team_code.number yrpg_saleteamnumber,yrpg_sale_team_code.name yrpg_saleteam," +
                        "yrpg_ds_cust_name.number yrpg_ds_cust_name,yrpg_ds_cust_name.name yrpg_custom,yrpg_material_code,yrpg_material_code.trade_code  trade_code," +
                        "yrpg_qty,yrpg_amount1,yrpg_sale_revenue",
                new QFilter[]{allQfilter, billTypeFilter, billStatusFilter}, null);
        //数据按照实体进行相关分组整合,筛选出当月的数据，上月的数据，全年累计的数据
        //找出当前所选期间的数据
        DataSet nowExpDs = expDs.copy().where("periodnumber = " + periodNumber);
        // periodnumber is a group key here, but every remaining row has the same value.
        // selectFiled below does not list it, so it is dropped at the first join.
        nowExpDs = nowExpDs.groupBy(new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "periodnumber", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam",
                        "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                .sum("yrpg_qty")
                .sum("yrpg_amount1")
                .sum("yrpg_sale_revenue")
                .finish();
        //需要的维度
        String[] selectFiled = new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name", "yrpg_custom", "trade_code", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue"};
        // A previous month exists inside the loaded year only from period 2 on. For period 1 the
        // else branch adds placeholder columns instead.
        if (periodNumber > 1) {
            //上月
            DataSet befExpDs = expDs.copy().where("periodnumber = " + (periodNumber - 1));
            befExpDs = befExpDs.groupBy(new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                    .sum("yrpg_qty", "yrpg_befmonthqty")
                    .sum("yrpg_amount1", "yrpg_befmonthamount")
                    .sum("yrpg_sale_revenue", "yrpg_befmonthsales")
                    .finish();
            //上个月的数据全连接到当前的月份
            nowExpDs = nowExpDs.fullJoin(befExpDs).on("org", "org")
                    .on("yrpg_citynumber", "yrpg_citynumber")
                    .on("yrpg_personnumber", "yrpg_personnumber")
                    .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                    .on("yrpg_ds_cust_name", "yrpg_ds_cust_name")
                    .on("trade_code", "trade_code")
                    .select(selectFiled, new String[]{"org borg", "orgnames borgnames", "yrpg_citynumber bcitynumber", "yrpg_city bcity", "yrpg_saleteamnumber bsaleteamnumber","yrpg_saleteam bsaleteam","yrpg_personnumber bpersonnumber", "yrpg_personname bpersonname", "yrpg_ds_cust_name bds_cust_name ","yrpg_custom bcustom","trade_code btrade_code", "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"})
                    .finish().distinct();
            //当月无数据时取上月的维度，以便与累计数据关联
            nowExpDs = nowExpDs.select("case when org is null then borg else org end org,case when orgnames is null then borgnames else orgnames end orgnames,"
                    + "case when yrpg_citynumber is null then bcitynumber else yrpg_citynumber end yrpg_citynumber,case when yrpg_city is null then bcity else yrpg_city end yrpg_city,"
                    + "case when yrpg_personnumber is null then bpersonnumber else yrpg_personnumber end yrpg_personnumber,case when yrpg_personname is null then bpersonname else yrpg_personname end yrpg_personname,"
                    + "case when yrpg_saleteamnumber is null then bsaleteamnumber else yrpg_saleteamnumber end yrpg_saleteamnumber,case when yrpg_saleteam is null then bsaleteam else yrpg_saleteam end yrpg_saleteam,"
                    + "case when yrpg_ds_cust_name is null then bds_cust_name else yrpg_ds_cust_name end yrpg_ds_cust_name,case when yrpg_custom is null then bcustom else yrpg_custom end yrpg_custom,"
                    + "case when trade_code is null then btrade_code else trade_code end trade_code,"
                    + "yrpg_qty,yrpg_amount1,yrpg_sale_revenue,borg,borgnames,bcitynumber,bcity,bpersonnumber,bpersonname,bsaleteamnumber,bsaleteam,bds_cust_name,bcustom,btrade_code,yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales");
        } else {
            // In period 1 the previous-month columns are added as the constant "0.00", and the b*
            // key columns that the next select list names are added as null.
            nowExpDs = nowExpDs.addField("0.00", "yrpg_befmonthqty");
            nowExpDs = nowExpDs.addField("0.00", "yrpg_befmonthamount");
            nowExpDs = nowExpDs.addField("0.00", "yrpg_befmonthsales");
            for (String bField : new String[]{"borg", "borgnames", "bcitynumber", "bcity", "bpersonnumber", "bpersonname", "bsaleteamnumber", "bsaleteam", "bds_cust_name", "bcustom", "btrade_code"}) {
                nowExpDs = nowExpDs.addField("null", bField);
            }
        }
        //需要的维度
        String[] selectNewFiled = new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name", "yrpg_custom", "trade_code", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "borg", "borgnames", "bcitynumber", "bcity", "bpersonnumber", "bpersonname", "bsaleteamnumber", "bsaleteam","bds_cust_name","bcustom","btrade_code", "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"};

        //累计月份
        DataSet sumDs = expDs.copy().groupBy(new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name", "yrpg_custom", "trade_code"})
                .sum("yrpg_qty", "yrpg_sumqty")
                .sum("yrpg_amount1", "yrpg_sumamount")
                .sum("yrpg_sale_revenue", "yrpg_sumsales")
                .finish();
        //得到当前月、上月、累计月
        nowExpDs = nowExpDs.fullJoin(sumDs).on("org", "org")
                .on("yrpg_citynumber", "yrpg_citynumber")
                .on("yrpg_personnumber", "yrpg_personnumber")
                .on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                .on("yrpg_ds_cust_name", "yrpg_ds_cust_name")
                .on("trade_code", "trade_code")
                .select(selectNewFiled, new String[]{"org sorg", "orgnames syorgnames", "yrpg_citynumber sycitynumber", "yrpg_city sycity", "yrpg_saleteamnumber sysaleteamnumber","yrpg_saleteam sysaleteam","yrpg_personnumber sypersonnumber", "yrpg_personname sypersonname", "yrpg_ds_cust_name sy_cust_name ","yrpg_custom sycustom","trade_code sytrade_code", "yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"})
                .finish().distinct();
        // Three-way coalesce of each key column: the current-month value, then the previous-month
        // value, then the cumulative value. For periodNumber 5, a key sold only in period 2 has no
        // current or previous row, so its keys come from the cumulative side and only its
        // yrpg_sum* columns are filled.
        nowExpDs = nowExpDs.select("case when org is null and borg is not null then borg when org is null and borg is null  then sorg else org end org,case when orgnames is null and borgnames is not null then borgnames when orgnames is null and borgnames is null then syorgnames else orgnames end orgnames," +
                "case when yrpg_citynumber is null and bcitynumber is not null then bcitynumber when yrpg_citynumber is null and bcitynumber is null  then sycitynumber else yrpg_citynumber end yrpg_citynumber," +
                "case when yrpg_city is null and bcity is not null then bcity when yrpg_city is null and bcity is null then sycity else yrpg_city end yrpg_city," +
                "case when yrpg_saleteamnumber is null and bsaleteamnumber is not null then bsaleteamnumber when yrpg_saleteamnumber is null and bpersonnumber is null then sysaleteamnumber else yrpg_saleteamnumber end yrpg_saleteamnumber," +
                "case when yrpg_saleteam is null and bsaleteam is not null then bsaleteam when yrpg_saleteam is null and bsaleteam is null then sysaleteam else yrpg_saleteam end yrpg_saleteam," +
                "case when yrpg_personnumber is null and bpersonnumber is not null then bpersonnumber when yrpg_personnumber is null and bpersonnumber is null then sypersonnumber else yrpg_personnumber end yrpg_personnumber," +
                "case when yrpg_personname is null and bpersonname is not null then bpersonname when yrpg_personname is null and bpersonname is null then sypersonname else yrpg_personname end yrpg_personname," +
                "case when yrpg_ds_cust_name is null and bds_cust_name is not null then bds_cust_name when yrpg_ds_cust_name is null and bds_cust_name is null then sy_cust_name else yrpg_ds_cust_name end yrpg_ds_cust_name," +
                "case when yrpg_custom is null and bcustom is not null then bcustom when yrpg_custom is null and bcustom is null then sycustom else yrpg_custom end  yrpg_custom," +
                "case when trade_code is null and btrade_code is not null then btrade_code when trade_code is null and btrade_code is null then sytrade_code else trade_code end  trade_code," +
                "yrpg_qty,yrpg_amount1,yrpg_sale_revenue," + "yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales," + "yrpg_sumqty,yrpg_sumamount,yrpg_sumsales");
        //判断需要合并的经营实体
        DataSet needMergeIndexDs = totalSetLsDs.copy().where("yrpg_maxsumgruop > 0").leftJoin(totalSaleDs.copy())
                .on("yrpg_branchorg", "yrpg_hoscode")
                .select(new String[]{"yrpg_maxsumgruop", "orgname"}, new String[]{"yrpg_monindex"})
                .finish();
        //需要合并的总和填报数据集分组计算
        DataSet needMergeIndexGroupDs = needMergeIndexDs.copy().groupBy(new String[]{"yrpg_maxsumgruop", "orgname"}).sum("yrpg_monindex", "yrpg_summonindex").finish();
        //关联成新的数据集合
        needMergeIndexGroupDs = needMergeIndexDs.leftJoin(needMergeIndexGroupDs).on("yrpg_maxsumgruop", "yrpg_maxsumgruop").select(new String[]{"yrpg_maxsumgruop"}, new String[]{"orgname", "yrpg_summonindex"}).finish();
        //重新取列名
        needMergeIndexGroupDs = needMergeIndexGroupDs.select("yrpg_maxsumgruop,orgname orgnamesum,yrpg_summonindex").distinct();
        //数据关联
        String[] selectAllFiled = new String[]{"org", "orgnames", "yrpg_citynumber", "yrpg_city", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_ds_cust_name", "yrpg_custom", "trade_code", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales", "yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"};
        // Each array extends the previous one with the columns its join adds. This lets every left
        // join in the chain below carry forward all the columns gathered so far.
        String[] selectOrgNameField = new String[]{"orgname"};
        String[] selectAndNameFiled = mergeArrays(selectAllFiled, selectOrgNameField);
        String[] selectSumGroupField = new String[]{"yrpg_maxsumgruop"};
        String[] selectAndGroupFiled = mergeArrays(selectAndNameFiled, selectSumGroupField);
        String[] selectGoodsField = new String[]{"yrpg_goodcolnumber", "yrpg_goodcolname", "yrpg_spec", "yrpg_spec_name"};
        String[] selectAndGoodsFiled = mergeArrays(selectAndGroupFiled, selectGoodsField);
        String[] selectIndexField = new String[]{"yrpg_monindex"};
        String[] selectAndSumFiled = mergeArrays(selectAndGoodsFiled, selectIndexField);
        String[] selectMergeIndexField = new String[]{"orgnamesum", "yrpg_summonindex"};
        //总业务单维度关联
        nowExpDs = nowExpDs.leftJoin(totalSetDs).on("org", "yrpg_org").on("yrpg_saleteamnumber", "salesteamnumber").select(selectAllFiled, selectOrgNameField).finish()
                .leftJoin(totalSetLsDs).on("org", "yrpg_branchorg").on("yrpg_saleteamnumber", "salesteamnumber").select(selectAndNameFiled, selectSumGroupField).finish()
                .leftJoin(goodsColDs).on("trade_code", "yrpg_goodcolnumber").select(selectAndGroupFiled, selectGoodsField).finish()
                .leftJoin(totalSaleDs).on("org", "yrpg_hoscode").select(selectAndGoodsFiled, selectIndexField).finish()
                .leftJoin(needMergeIndexGroupDs).on("yrpg_maxsumgruop", "yrpg_maxsumgruop").select(selectAndSumFiled, selectMergeIndexField).finish();
        //1.明细数据处理，获取最终实体名称和月指标
        DataSet finalDetailDs = nowExpDs.copy().select("org,"
                + "case when yrpg_maxsumgruop > 0 then yrpg_summonindex else yrpg_monindex end as yrpg_monindex,"
                + "case when orgname != null then orgname else orgnames end as yrpg_org,"
                + "yrpg_citynumber,"
                + "yrpg_city,"
                + "yrpg_saleteamnumber,yrpg_saleteam,"
                + "yrpg_qty,"
                + "yrpg_amount1,"
                + "yrpg_sale_revenue,"
                + "yrpg_befmonthqty,"
                + "yrpg_befmonthamount,"
                + "yrpg_befmonthsales,"
                + "yrpg_sumqty,"
                + "yrpg_sumamount,"
                + "yrpg_sumsales,"
                + "yrpg_personnumber, yrpg_personname,yrpg_ds_cust_name,yrpg_custom,yrpg_goodcolnumber,yrpg_goodcolname,yrpg_spec,yrpg_spec_name,yrpg_maxsumgruop,orgnamesum,case when contains(orgname,'零售') or contains(orgnames,'零售')  then '1' else '0' end as yrpg_seq3");
        //2. 汇总小计
        DataSet returnDs = null;
        //1.实体+区域+人员+客户=不为空
        DataSet currNotNullDs = finalDetailDs.copy().where("yrpg_personnumber != null and yrpg_citynumber != null and yrpg_custom != null");
        //2.零售基层合计
        DataSet currBaseSumDs = currNotNullDs.copy().where("yrpg_saleteamnumber in ('03','04')");
        // Amounts are divided by 10000 and rounded to two places, while quantities stay unchanged.
        // For example, 123456 becomes 12.35. yrpg_seq '1' with yrpg_seq1 '1' marks detail rows for
        // the final sort.
        currNotNullDs = currNotNullDs.select("org,yrpg_monindex,yrpg_org,yrpg_citynumber,yrpg_city,yrpg_saleteamnumber,yrpg_saleteam,yrpg_qty,Round(yrpg_amount1/10000,2) yrpg_amount1,Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales,yrpg_personnumber, yrpg_personname,yrpg_ds_cust_name,yrpg_custom,yrpg_goodcolnumber,yrpg_goodcolname,yrpg_spec,yrpg_spec_name,'1' yrpg_seq,'1' yrpg_seq1,yrpg_seq3");
        //3.实体+区域+团队合计
        DataSet sumNotNullGroups = currNotNullDs.copy().groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();
        // Subtotals are summed from rows already converted to the scaled unit, so each subtotal
        // adds the already-rounded values and is not scaled again.
        sumNotNullGroups = sumNotNullGroups.select("org,yrpg_monindex,yrpg_org,yrpg_citynumber,yrpg_org + yrpg_city + yrpg_saleteam + '合计' as yrpg_city,yrpg_saleteamnumber,yrpg_saleteam,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales,yrpg_sumqty,yrpg_sumamount,yrpg_sumsales,'' yrpg_personnumber, '' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom,'' yrpg_goodcolnumber,''yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name,'1' yrpg_seq,'2' yrpg_seq1,yrpg_seq3");
        //4+实体+区域+人员+客户=有空值
        DataSet currNullDs = finalDetailDs.copy().where("yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null");
        //5.实体+区域+公司合计其他
        DataSet sumNullGroups = currNullDs.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_saleteamnumber", "yrpg_saleteam", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();
        //实体分组合计其他
        sumNullGroups = sumNullGroups.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish().select("org,yrpg_monindex,yrpg_org,'' yrpg_citynumber,yrpg_org + '其他' as yrpg_city,'' yrpg_saleteamnumber,'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1/10000,2) yrpg_amount1,Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales,'' yrpg_personnumber, '' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom,'' yrpg_goodcolnumber,''yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name,'1' yrpg_seq,'4' yrpg_seq1,yrpg_seq3");
        //6. 实体+区域分组合计基层
        //实体+区域+基层合计
        DataSet sumBaseGroups = currBaseSumDs.groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_citynumber", "yrpg_city", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();
        // The team number is forced to '04'. Since team sorts ascending, this row lands after team
        // 04's detail rows (seq1 1) and its team subtotal (seq1 2) within the same city.
        sumBaseGroups = sumBaseGroups.select("org,yrpg_monindex,yrpg_org,yrpg_citynumber,yrpg_org + yrpg_city + '基层合计' as yrpg_city,'04' yrpg_saleteamnumber,'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1/10000,2) yrpg_amount1," +
                "Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales," +
                "yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales,'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom,'' yrpg_goodcolnumber,'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name,'1' yrpg_seq,'3' yrpg_seq1,yrpg_seq3");
        //7.实体合计（总合计）
        DataSet citySumDs = finalDetailDs.copy().groupBy(new String[]{"org", "yrpg_monindex", "yrpg_org", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();
        // yrpg_seq '2' sorts this row after the entity's 其他 row (yrpg_seq '1'), which shares its
        // empty city and team numbers.
        citySumDs = citySumDs.select("org,yrpg_monindex,yrpg_org,'' yrpg_citynumber,yrpg_org + '总合计' as yrpg_city,'' yrpg_saleteamnumber,'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1/10000,2) yrpg_amount1,Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales,'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom,'' yrpg_goodcolnumber,'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name,'2' yrpg_seq,'1' yrpg_seq1,yrpg_seq3");
        //8.处理需要合并指标的实体的合计
        DataSet needSumOrgDs = finalDetailDs.copy().where("yrpg_maxsumgruop > 0");
        // Grouping by orgnamesum and the summed index gives one row per group, because members of
        // a group share the same index.
        needSumOrgDs = needSumOrgDs.groupBy(new String[]{"orgnamesum", "yrpg_monindex", "yrpg_seq3"})
                .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales")
                .finish().distinct();
        // org 0 and an empty yrpg_org are set here. Because yrpg_org sorts descending, the empty
        // name places this group total after the named member entities that share its yrpg_seq3
        // and index.
        needSumOrgDs = needSumOrgDs.select("0 org,yrpg_monindex,'' yrpg_org,'' yrpg_citynumber,orgnamesum + '合计' as yrpg_city,'' yrpg_saleteamnumber,'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1/10000,2) yrpg_amount1,Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty," +
                "Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount,Round(yrpg_sumsales/10000,2) yrpg_sumsales,'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom" +
                ",'' yrpg_goodcolnumber,'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name,'2' yrpg_seq,'2' yrpg_seq1,yrpg_seq3");
        //数据合计
        returnDs = currNotNullDs.union(sumNotNullGroups).union(sumNullGroups).union(sumBaseGroups).union(citySumDs).union(needSumOrgDs);
        //合计数据排序
        returnDs = returnDs.orderBy(new String[]{"yrpg_seq3 asc", "yrpg_monindex desc", "yrpg_org desc", "yrpg_citynumber desc", "yrpg_saleteamnumber asc", "yrpg_seq asc", "yrpg_seq1 asc"});
        // groupBy() with no keys produces a single row of sums over all final detail rows.
        DataSet allSumDs = finalDetailDs.groupBy().sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue")
                .sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty")
                .sum("yrpg_sumamount").sum("yrpg_sumsales").finish();

        // The grand-total row has empty sequence fields, and it is added after the sort instead of
        // being sorted with the other rows.
        allSumDs = allSumDs.select("0 org, 0 yrpg_monindex,'总合计 'yrpg_org,'' yrpg_citynumber,'' yrpg_city,'' yrpg_saleteamnumber,'' yrpg_saleteam,yrpg_qty,Round(yrpg_amount1/10000,2) yrpg_amount1,Round(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,Round(yrpg_befmonthamount/10000,2) yrpg_befmonthamount," +
                "Round(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,Round(yrpg_sumamount/10000,2) yrpg_sumamount," +
                "Round(yrpg_sumsales/10000,2) yrpg_sumsales,'' yrpg_personnumber,'' yrpg_personname,'' yrpg_ds_cust_name,'' yrpg_custom,'' yrpg_goodcolnumber,'' yrpg_goodcolname,'' yrpg_spec,'' yrpg_spec_name,'' yrpg_seq,'' yrpg_seq1,'' yrpg_seq3");

        returnDs = returnDs.union(allSumDs);
        //表头过滤条件
        List<String> decimalPropertys = Arrays.asList("yrpg_org", "yrpg_city", "yrpg_personnumber", "yrpg_personname", "yrpg_saleteam", "yrpg_custom", "yrpg_goodcolnumber", "yrpg_goodcolname");// 定义需要处理的属性名列表
        List<QFilter> headFilters = filter.getHeadFilters();
        for (QFilter headFilter : headFilters) {// 获取所有headFilters中的QFilter对象
            if (decimalPropertys.contains(headFilter.getProperty())) {// 判断当前属性名是否在需要处理的属性名列表中
                Object value = headFilter.getValue(); // 获取当前QFilter对象的value值
                if (value instanceof String) { // 判断当前value值是否为String类型
                    String filterValueStr = (String) value; // 将value值转换为String类型
                    headFilter.__setValue(filterValueStr); // 将filterValueStr重新设置给当前QFilter对象
                }
            }
        }
        // Each header filter's toString() is joined with " and ", so two filters A and B give "A
        // and B". The result is applied to the finished dataset. With no header filters, returnDs
        // is returned unfiltered.
        StringBuilder sb = new StringBuilder();
        if (headFilters.size() > 0) {
            for (int i = 0; i < headFilters.size(); i++) {
                QFilter filterPart = headFilters.get(i);
                sb.append(filterPart.toString());

                if (i != headFilters.size() - 1) {
                    sb.append(" and ");
                }
            }
            returnDs = returnDs.filter(sb.toString());
            return returnDs;
        }
        return returnDs;
    }

    /**
     * Builds rows for one team set inside one organisation, and the branch taken depends on
     * saleTeamName. 其他 sums rows with missing dimensions per team, 总合计 sums per org, and 合计 builds
     * one overall row. Any other name returns the scaled detail rows plus a summary row. saleTeam
     * is pasted verbatim after "in", so it must already be a parenthesised list such as
     * ('03','04'). orgName and cityName are pasted into quoted literals.
     */
    private DataSet getDataSet(DataSet thisOrgNew, DataSet sumOrgDs, String orgName, String cityName,
                               String saleTeam, String saleTeamName, String saleTeamN) {
        /* saleTeam：yrpg_saleteamnumber 的 in 条件
         * saleTeamName：合计类型及拼接名称 */
        DataSet currSumDs;
        DataSet currSumGroupDs;
        if ("其他".equals(saleTeamName)) {
            // Keeps the given teams' rows that lack a person, city or customer, which is the same
            // split as the 其他 layer in query.
            DataSet currDs = thisOrgNew.where("yrpg_saleteamnumber in " + saleTeam + " and (yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)");
            currSumDs = currDs.groupBy(new String[]{"yrpg_saleteamnumber", "yrpg_saleteam"})
                    .sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").finish();
            //获取当前团队全组织的数据
            DataSet currSumOrgDs = sumOrgDs.copy().where("yrpg_saleteamnumber in " + saleTeam + " and (yrpg_personnumber = null or yrpg_citynumber = null or yrpg_custom = null)");
            // Year-to-date values are recomputed here. The current quantity and amount columns of
            // sumOrgDs are summed per team and renamed to the yrpg_sum* columns before the join.
            currSumGroupDs = currSumOrgDs.groupBy(new String[]{"yrpg_saleteamnumber"})
                    .sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount").sum("yrpg_sale_revenue", "yrpg_sumsales").finish();
            //关联累计数据
            currSumDs = currSumDs.leftJoin(currSumGroupDs).on("yrpg_saleteamnumber", "yrpg_saleteamnumber")
                    .select(new String[]{"yrpg_saleteam", "yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"}, new String[]{"yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"}).finish();
            //补充合计行的显示字段
            currSumDs = currSumDs.addField("'" + orgName + "'", "yrpg_org");
            currSumDs = currSumDs.addField("'" + orgName + cityName + saleTeamName + "'", "yrpg_city");
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");
            //金额换算为万元
            currSumDs = currSumDs.copy().select("yrpg_personnumber,yrpg_personname,yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1/10000,2) yrpg_amount1,ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales,yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        } else if ("总合计".equals(saleTeamName)) {
            // Sums one row per org from thisOrgNew; the cumulative sums come from sumOrgDs, also
            // grouped per org, and are attached with a left join on org.
            currSumDs = thisOrgNew.groupBy(new String[]{"org"}).sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();
            //获取全组织的数据
            currSumGroupDs = sumOrgDs.groupBy(new String[]{"org"}).sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount").sum("yrpg_sale_revenue", "yrpg_sumsales").finish();
            //关联累计数据
            currSumDs = currSumDs.leftJoin(currSumGroupDs).on("org", "org")
                    .select(new String[]{"yrpg_qty", "yrpg_amount1", "yrpg_sale_revenue", "yrpg_befmonthqty", "yrpg_befmonthamount", "yrpg_befmonthsales"}, new String[]{"yrpg_sumqty", "yrpg_sumamount", "yrpg_sumsales"}).finish();
            //补充合计行的显示字段
            currSumDs = currSumDs.addField("'" + orgName + "'", "yrpg_org");
            currSumDs = currSumDs.addField("'" + orgName + cityName + saleTeamName + "'", "yrpg_city");
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("''", "yrpg_saleteam");
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");
            currSumDs = currSumDs.addField("''", "trade_code");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");
            //金额换算为万元
            currSumDs = currSumDs.copy().select("yrpg_personnumber,yrpg_personname,yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1/10000,2) yrpg_amount1,ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales,yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        } else if ("合计".equals(saleTeamName)) {
            // groupBy() with no keys collapses thisOrgNew into a single overall row.
            currSumDs = thisOrgNew.groupBy().sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").finish();
            //获取全组织的数据
            currSumGroupDs = sumOrgDs.groupBy().sum("yrpg_qty", "yrpg_sumqty").sum("yrpg_amount1", "yrpg_sumamount").sum("yrpg_sale_revenue", "yrpg_sumsales").finish();
            // The totals start at zero, and zero is what gets written if the loop sees no row.
            // Otherwise the loop keeps the values of the last row it reads.
            BigDecimal yrpg_sumqty = BigDecimal.ZERO;
            BigDecimal yrpg_sumamount = BigDecimal.ZERO;
            BigDecimal yrpg_sumsales = BigDecimal.ZERO;
            for (Row row : currSumGroupDs) {
                yrpg_sumqty = row.getBigDecimal("yrpg_sumqty");
                yrpg_sumamount = row.getBigDecimal("yrpg_sumamount");
                yrpg_sumsales = row.getBigDecimal("yrpg_sumsales");
            }
            // The cumulative totals are attached as constant expressions made from their string
            // form, so every row of currSumDs gets the same values.
            currSumDs = currSumDs.addField(yrpg_sumqty + "", "yrpg_sumqty");
            currSumDs = currSumDs.addField(yrpg_sumamount + "", "yrpg_sumamount");
            currSumDs = currSumDs.addField(yrpg_sumsales + "", "yrpg_sumsales");
            //补充合计行的显示字段
            currSumDs = currSumDs.addField("''", "yrpg_org");
            currSumDs = currSumDs.addField("'总合计'", "yrpg_city");
            currSumDs = currSumDs.addField("''", "yrpg_personnumber");
            currSumDs = currSumDs.addField("''", "yrpg_personname");
            currSumDs = currSumDs.addField("''", "yrpg_saleteam");
            currSumDs = currSumDs.addField("0L", "yrpg_ds_cust_name");
            currSumDs = currSumDs.addField("''", "yrpg_custom");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolnumber");
            currSumDs = currSumDs.addField("''", "yrpg_goodcolname");
            //金额换算为万元
            currSumDs = currSumDs.copy().select("yrpg_personnumber,yrpg_personname,yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1/10000,2) yrpg_amount1,ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales,yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");
            return currSumDs;
        } else {
            // The default branch keeps only complete rows (person, city and customer present) of
            // the given teams.
            DataSet currDs = thisOrgNew.where("yrpg_saleteamnumber in " + saleTeam + " and yrpg_personnumber != null and yrpg_citynumber != null and yrpg_custom != null");
            // When no row matches, the empty currDs is returned as is and no summary row is built.
            if (currDs.hasNext()) {
                // The detail rows are converted to units of 10000 and take orgname as the display
                // entity name.
                currDs = currDs.copy().select("yrpg_personnumber,yrpg_personname,yrpg_saleteam,yrpg_ds_cust_name,yrpg_custom,yrpg_qty,ROUND(yrpg_amount1/10000,2) yrpg_amount1,ROUND(yrpg_sale_revenue/10000,2) yrpg_sale_revenue,yrpg_befmonthqty,ROUND(yrpg_befmonthamount/10000,2) yrpg_befmonthamount,ROUND(yrpg_befmonthsales/10000,2) yrpg_befmonthsales,yrpg_sumqty,ROUND(yrpg_sumamount/10000,2) yrpg_sumamount,ROUND(yrpg_sumsales/10000,2) yrpg_sumsales,orgname yrpg_org,yrpg_city,yrpg_goodcolnumber,yrpg_goodcolname");

                //明细合计列
                currSumDs = currDs.copy().groupBy().sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").sum("yrpg_befmonthqty").sum("yrpg_befmonthamount").sum("yrpg_befmonthsales").sum("yrpg_sumqty").sum("yrpg_sumamount").sum("yrpg_sumsales").finish();
                // The summary row shows saleTeamN as its team name, while saleTeamName goes into
                // the city label.
                currSumDs = currSumDs.addField("'" + saleTeamN + "'", "yrpg_saleteam");
                //补充合计行的显示字段
                currSumDs = currSumDs.select("'' yrpg_personnumber,'' yrpg_personname,yrpg_saleteam,0 yrpg_ds_cust_name,'' yrpg_custom,yrpg_qty,yrpg_amount1,yrpg_sale_revenue,yrpg_befmonthqty,yrpg_befmonthamount,yrpg_befmonthsales,yrpg_sumqty,yrpg_sumamount,yrpg_sumsales,'"
                        + orgName + "' yrpg_org,'" + orgName + cityName + saleTeamName + "' yrpg_city,'' yrpg_goodcolnumber,'' yrpg_goodcolname");
                //基层总合计只返回合计行，其余返回明细加合计行
                if (!"基层总合计".equals(saleTeamName)) {
                    currSumDs = currDs.union(currSumDs);
                }
                return currSumDs;
            }
            return currDs;
        }
    }

    /**
     * Replaces the caption of any column equal to the template *年*月经营工作报表 with the selected year
     * and period. For period 3 this gives "<year>年3月经营工作报表". A column with that caption is cast to
     * ReportColumnGroup, and then the default column handling runs.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        //过滤器
        FilterInfo filter = this.getQueryParam().getFilter(); // 获取过滤条件信息
        // Like query, this reads the period from the filter without a null check.
        DynamicObject period = filter.getDynamicObject("yrpg_period"); //会计期间
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportColumn = columns.get(i);
            //获取 分组列
            if (new LocaleString("*年*月经营工作报表").equals(reportColumn.getCaption())) {
                ReportColumnGroup groupColumn = (ReportColumnGroup) reportColumn;
                LocaleString newName = new LocaleString(periodyear + "年" + periodnumber + "月经营工作报表");
                groupColumn.setCaption(newName);
            }
        }

        return super.getColumns(columns);
    }
    /**
     * Returns a new array with second appended after first. For example, arrays of 20 and 1 names
     * give 21, with the extra name last.
     */
    public String[] mergeArrays(String[] first, String[] second) {
        int newSize = first.length + second.length;
        String[] merged = new String[newSize];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }


}
