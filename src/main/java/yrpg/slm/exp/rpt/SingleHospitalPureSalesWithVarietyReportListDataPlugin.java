/*
 * Builds a per-hospital pure-sales report for the current sales period from account bill rows, in
 * one of two shapes chosen by the "yrpg_showvariety" filter flag. query sends the request to
 * queryWithVariety or queryNoVariety. Each builds a single QFilter from table-header filters,
 * permitted and selected companies, sales teams, hospitals and the current period's date range,
 * then aggregates the rows, enriches them by left joins with name and sort tables, scales amounts
 * by 1/10000 and sorts. Without variety, rows are also joined to previous-period history totals to
 * compute a growth rate normalised to 30 days. getColumns reads the same flag to re-caption the
 * report group with today's date and drop columns the chosen shape does not fill.
 */
package yrpg.slm.exp.rpt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;
import yrpg.slm.exp.common.PermissionHelper;

public class SingleHospitalPureSalesWithVarietyReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Entity the current-period rows are read from; both query paths restrict it to one bill type
     * number.
     */
    private static final String ENTITY_KEY = "yrpg_exp_accountbill_copy";
    /**
     * The aliases (company, office, hospitalname, saleteam, variety, qty, amount, sales) are the
     * names the DataSet select and groupBy strings in queryWithVariety refer to, so renaming one
     * means editing those strings too.
     */
    private static final String SELECT_FIELD = "org company,yrpg_office_code office,yrpg_ds_cust_name hospital," +
            "yrpg_ds_cust_name.name hospitalname,yrpg_sale_team_code saleteam,yrpg_material_code.trade_code variety," +
            "yrpg_qty qty,yrpg_price1 amount,yrpg_sale_revenue sales";
    /**
     * Same projection as SELECT_FIELD minus the material trade code, because queryNoVariety groups
     * without variety.
     */
    private static final String NO_VARIETY_SELECT_FIELD = "org company,yrpg_office_code office," +
            "yrpg_ds_cust_name hospital,yrpg_ds_cust_name.name hospitalname,yrpg_sale_team_code saleteam," +
            "yrpg_qty qty,yrpg_price1 amount,yrpg_sale_revenue sales";
    private static final String HISTORY_DATA_SELECT_FIELD = "yrpg_proorg horg,yrpg_office_code hoffice," +
            "yrpg_ds_cust_name hcus,yrpg_ds_cust_name.name hcusname,yrpg_saleteam saleteam," +
            "yrpg_qty1 hqty,yrpg_price1 hprice,yrpg_sale_revenue hsales";

    /**
     * Column field keys removed from the report group when variety is shown: the previous-period
     * and growth columns, which only queryNoVariety produces.
     */
    private static final Set<String> VARIETY_NEED_HIDDEN_FIELD_SET = new HashSet<>();

    /**
     * Column field keys removed when variety is hidden: the variety, spec, unit and quantity
     * columns, none of which queryNoVariety selects.
     */
    private static final Set<String> NO_VARIETY_NEED_HIDDEN_FIELD_SET;

    static {
        VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_actual_sales_last");
        VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_examine_sales_last");
        VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_growth_amount");

        NO_VARIETY_NEED_HIDDEN_FIELD_SET = new HashSet<>();
        NO_VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_variety");
        NO_VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_variety_number");
        NO_VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_goods_specs");
        NO_VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_unit");
        NO_VARIETY_NEED_HIDDEN_FIELD_SET.add("yrpg_qty");
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // 是否显示品种
        boolean isShowVariety = filter.getBoolean("yrpg_showvariety");
        // getColumns reads the same flag, so the column layout and the DataSet shape stay paired
        // for one request.
        return isShowVariety ? queryWithVariety(reportQueryParam) : queryNoVariety(reportQueryParam);
    }

    /**
     * Current-period rows with variety: each bill row contributes qty*unit price to actual sales
     * and its revenue to examine sales, summed per org, office, hospital name, team and variety.
     * Example: rows qty 10 @ 5 with revenue 48 and qty 4 @ 5 with revenue 20 in one group give
     * yrpg_qty 14, yrpg_actual_sales 70, yrpg_examine_sales 68. A group whose actual or examine
     * total is 0 is removed.
     */
    private DataSet queryWithVariety(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        // Every later condition is ANDed onto this one object, so the bill-type restriction
        // applies to all rows queried.
        QFilter qFilter = new QFilter("yrpg_billtype.number", QCP.equals,"yrpg_exp_accountbill_copy_LX");

        // 表头过滤参数
        List<QFilter> qFilters = parseTableHeadFilterToQFilter(reportQueryParam, Arrays.asList("yrpg_custname", "yrpg_variety"));
        qFilters.forEach(qFilter::and);

        DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        // Org ids for which the current user holds the given permission on the hospital sales
        // report.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_hossalereport", "47150e89000000ac");
        // With a permission list, selected companies are narrowed to it, and with no selection all
        // permitted orgs are queried. Example: selected {1,2,3}, permitted {2,3,5} gives org.id in
        // (2,3). When the helper returns null, only the user's own selection, if any, limits
        // org.id.
        if (list != null) {
            Set<Long> permOrgIds = new HashSet<>(list);
            if (company != null) {
                List<Long> companyIds = company.stream().filter(d -> permOrgIds.contains(d.getLong("id"))).map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", QCP.in, companyIds);
            } else {
                qFilter.and("org.id", QCP.in, list);
            }
        } else {
            if (company != null) {
                List<Long> companyIds = company.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", QCP.in, companyIds);
            }
        }
        DynamicObjectCollection salesTeams = filter.getDynamicObjectCollection("yrpg_salesteams");
        // With no team selected, the query falls back to teams numbered 01, 03 and 04.
        if (salesTeams != null) {
            List<Long> salesTeamsIds = salesTeams.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_sale_team_code", QCP.in, salesTeamsIds));
        } else {
            qFilter.and(new QFilter("yrpg_sale_team_code.number", QCP.in, Arrays.asList("01","03","04")));
        }

        DynamicObjectCollection hospital = filter.getDynamicObjectCollection("yrpg_hospital");
        // Hospitals are matched by customer name in this path, whereas queryNoVariety matches them
        // by id.
        if (hospital != null) {
            List<String> hospitalIds = hospital.stream().map(d -> d.getString("name")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_ds_cust_name.name", QCP.in, hospitalIds));
        }

        DynamicObjectCollection collectionCode = filter.getDynamicObjectCollection("yrpg_collection_code");
        // Collection codes are compared with the material trade code, the same field that is later
        // grouped as variety and looked up as a goods collection number.
        if (collectionCode != null) {
            List<String> collectionCodeIds = collectionCode.stream().map(d -> d.getString("number")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_material_code.trade_code", QCP.in, collectionCodeIds));
        }

        //增加当前年-期间的查询条件 ，根据出账日期
        QFilter dateFilter = this.getDateFilter();
        // A null filter means no period covers today, and the query then runs with no date bound.
        if (dateFilter != null) {
            qFilter.and(dateFilter);
        }

        DataSet result;
        // dataSet is closed when the block ends. The aggregate and the variety-number pass read it
        // through copy(), and the company-id pass iterates dataSet itself after those copies are
        // taken.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                getClass().getName(),
                ENTITY_KEY,
                SELECT_FIELD,
                qFilter.toArray(),
                null
        )) {
            // 子单据价税合计为 数量*出账单价
            result = dataSet.copy().select(new String[]{
                            "company yrpg_proorg", "office yrpg_office", "hospitalname yrpg_custname",
                            "saleteam", "variety", "qty yrpg_qty", "qty * amount yrpg_actual_sales", "sales yrpg_examine_sales"
                    })
                    .groupBy(new String[]{"yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "variety"})
                    .sum("yrpg_qty")
                    .sum("yrpg_actual_sales")
                    .sum("yrpg_examine_sales")
                    .finish()
                    .select(new String[]{"yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "variety", "yrpg_qty", "yrpg_actual_sales", "yrpg_examine_sales"})
                    .where("yrpg_actual_sales != 0 and yrpg_examine_sales != 0");

            // Distinct variety trade codes of the raw rows, used to find goods collection ids by
            // number.
            Set<String> collectionNumber = new HashSet<>();
            dataSet.copy().forEach(r -> collectionNumber.add(r.getString("variety")));
            DataSet collectionData = QueryServiceHelper.queryDataSet(
                    getClass().getName(),
                    "yrpg_goods_collection",
                    "id,number",
                    new QFilter[]{new QFilter("number", QCP.in, collectionNumber)},
                    null
            );
            // The left join keeps every aggregated row; yrpg_variety becomes the collection id,
            // empty where no collection has that number.
            result = result.leftJoin(collectionData).on("variety", "number")
                    .select(new String[]{
                            "yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "id yrpg_variety", "yrpg_qty", "yrpg_actual_sales", "yrpg_examine_sales"
                    }).finish();

            // Org short names come from the business report rows for these orgs whose collection
            // sales team number is 01.
            Set<Long> orgIds = new HashSet<>();
            dataSet.forEach(r -> orgIds.add(r.getLong("company")));
            DataSet orgDataSet = QueryServiceHelper.queryDataSet(
                    getClass().getName(),
                    "yrpg_exp_totalbusinessrpt",
                    "name simplename,yrpg_org",
                    new QFilter[]{
                            new QFilter("yrpg_org", QCP.in, orgIds),
                            new QFilter("yrpg_col_salesteam.number", QCP.equals, "01")
                    },
                    null
            );
            result = result.leftJoin(orgDataSet).on("yrpg_proorg", "yrpg_org")
                    .select(new String[]{
                            "yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "yrpg_variety", "yrpg_qty", "yrpg_actual_sales", "yrpg_examine_sales", "simplename yrpg_proorgname"
                    }).finish();

            // Office ids are taken from the joined result; yrpg_number gives the office sort order
            // and yrpg_officename the display name.
            Set<Long> officeIds = new HashSet<>();
            result.copy().forEach(r -> officeIds.add(r.getLong("yrpg_office")));
            DataSet officeSortDataSet = QueryServiceHelper.queryDataSet(
                    getClass().getName(),
                    "yrpg_exp_saledailyset",
                    "yrpg_officeorg,yrpg_number,yrpg_officename",
                    new QFilter[]{new QFilter("yrpg_org", QCP.in, officeIds)},
                    null
            );
            // Amounts are divided by 10000 here, after summing, so 68000 shows as 6.8. Sorting is
            // by org short name under Chinese collation, then office number, then examine sales
            // descending.
            result = result.leftJoin(officeSortDataSet).on("yrpg_office", "yrpg_officeorg")
                    .select(new String[]{
                            "yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam yrpg_sale_team_code", "yrpg_variety",
                            "yrpg_qty", "yrpg_actual_sales/10000 yrpg_actual_sales", "yrpg_examine_sales/10000 yrpg_examine_sales",
                            "yrpg_proorgname", "yrpg_number", "yrpg_officename"
                    }).finish().orderBy(new String[]{"yrpg_proorgname asc collate zh_cn", "yrpg_number asc", "yrpg_examine_sales desc"});

            // Header filters on org short name and office name become a DataSet where expression;
            // null means no such filter was set.
            String exp = parseTableHeaderFilter(reportQueryParam, Arrays.asList("yrpg_proorgname", "yrpg_officename"));
            if (exp != null) {
                result = result.where(exp);
            }
        }
        return result;
    }

    /**
     * Same pipeline as queryWithVariety but grouped without variety and without quantity in the
     * output, and with no collection-code filter. The result is also joined to previous-period
     * totals. Amounts stay unscaled until the final select, so the growth formula compares current
     * and history values in the same units.
     */
    private DataSet queryNoVariety(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        QFilter qFilter = new QFilter("yrpg_billtype.number", QCP.equals,"yrpg_exp_accountbill_copy_LX");

        // 表头过滤参数
        List<QFilter> qFilters = parseTableHeadFilterToQFilter(reportQueryParam, Collections.singletonList("yrpg_custname"));
        qFilters.forEach(qFilter::and);

        DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_hossalereport", "47150e89000000ac");
        if (list != null) {
            Set<Long> permOrgIds = new HashSet<>(list);
            if (company != null) {
                List<Long> companyIds = company.stream().filter(d -> permOrgIds.contains(d.getLong("id"))).map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", QCP.in, companyIds);
            } else {
                qFilter.and("org.id", QCP.in, list);
            }
        } else {
            if (company != null) {
                List<Long> companyIds = company.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", QCP.in, companyIds);
            }
        }
        DynamicObjectCollection salesTeams = filter.getDynamicObjectCollection("yrpg_salesteams");
        if (salesTeams != null) {
            List<Long> salesTeamsIds = salesTeams.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_sale_team_code", QCP.in, salesTeamsIds));
        } else {
            qFilter.and(new QFilter("yrpg_sale_team_code.number", QCP.in, Arrays.asList("01","03","04")));
        }

        DynamicObjectCollection hospital = filter.getDynamicObjectCollection("yrpg_hospital");
        if (hospital != null) {
            // Hospitals are matched by id here, not by name as in queryWithVariety.
            List<Long> hospitalIds = hospital.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_ds_cust_name", QCP.in, hospitalIds));
        }

        //增加当前年-期间的查询条件 ，根据出账日期
        QFilter dateFilter = this.getDateFilter();
        if (dateFilter != null) {
            qFilter.and(dateFilter);
        }

        DataSet result;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                getClass().getName(),
                ENTITY_KEY,
                NO_VARIETY_SELECT_FIELD,
                qFilter.toArray(),
                null
        )) {
            // 本期实际销售额和考核销售额
            result = dataSet.copy().select(new String[]{
                            "company yrpg_proorg", "office yrpg_office", "hospitalname yrpg_custname",
                            "saleteam", "qty yrpg_qty", "qty * amount yrpg_actual_sales", "sales yrpg_examine_sales"
                    })
                    .groupBy(new String[]{"yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam"})
                    .sum("yrpg_qty")
                    .sum("yrpg_actual_sales")
                    .sum("yrpg_examine_sales")
                    .finish()
                    .select(new String[]{"yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "yrpg_actual_sales", "yrpg_examine_sales"})
                    .where("yrpg_actual_sales != 0 and yrpg_examine_sales != 0");

            Set<Long> orgIds = new HashSet<>();
            // Company ids come from the raw rows, including groups the zero-sales where later
            // drops; those ids only widen the short-name lookup.
            dataSet.forEach(r -> orgIds.add(r.getLong("company")));
            DataSet orgDataSet = QueryServiceHelper.queryDataSet(
                    getClass().getName(),
                    "yrpg_exp_totalbusinessrpt",
                    "name simplename,yrpg_org",
                    new QFilter[]{
                            new QFilter("yrpg_org", QCP.in, orgIds),
                            new QFilter("yrpg_col_salesteam.number", QCP.equals, "01")
                    },
                    null
            );
            result = result.leftJoin(orgDataSet).on("yrpg_proorg", "yrpg_org")
                    .select(new String[]{
                            "yrpg_proorg", "yrpg_custname", "yrpg_office", "saleteam", "yrpg_actual_sales", "yrpg_examine_sales", "simplename yrpg_proorgname"
                    }).finish();

            Set<Long> officeIds = new HashSet<>();
            result.copy().forEach(r -> officeIds.add(r.getLong("yrpg_office")));
            DataSet officeSortDataSet = QueryServiceHelper.queryDataSet(
                    getClass().getName(),
                    "yrpg_exp_saledailyset",
                    "yrpg_officeorg,yrpg_number,yrpg_officename",
                    new QFilter[]{new QFilter("yrpg_org", QCP.in, officeIds)},
                    null
            );
            // Unlike the variety path, division by 10000 waits until the history join, because the
            // growth expression needs unscaled examine sales.
            result = result.leftJoin(officeSortDataSet).on("yrpg_office", "yrpg_officeorg")
                    .select(new String[]{
                            "yrpg_proorg", "yrpg_custname", "yrpg_office", "saleteam", "yrpg_actual_sales", "yrpg_examine_sales", "yrpg_proorgname", "yrpg_number", "yrpg_officename"
                    }).finish().orderBy(new String[]{"yrpg_proorgname asc collate zh_cn", "yrpg_number asc", "yrpg_examine_sales desc"});

            // Applied before the history lookup, so history is fetched only for the rows that
            // survive the header filters.
            String exp = parseTableHeaderFilter(reportQueryParam, Arrays.asList("yrpg_proorgname", "yrpg_officename"));
            if (exp != null) {
                result = result.where(exp);
            }

            //当前期间已过天数，用于按30天折算增长率
            long days = getDaysByPeriodStartToNow();
            // History is read from a copy so result can still be joined, matching org, office,
            // hospital name and team. Rows without history get empty last-period values. Growth is
            // null when previous examine sales is 0; otherwise current examine sales is scaled to
            // 30 days first. Example: days 15, current 60000, previous 100000 gives 60000*30/15 =
            // 120000, then (120000-100000)/100000 = 0.2.
            DataSet historyDataSet = getHistoryDataSet(result.copy());
            // 关联上期实际销售额和考核销售额
            result = result.leftJoin(historyDataSet).on("yrpg_proorg", "horg").on("yrpg_office", "hoffice").on("yrpg_custname", "hcusname").on("saleteam", "hteam")
                    .select(new String[]{
                            "yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam yrpg_sale_team_code",
                            "yrpg_actual_sales/10000 yrpg_actual_sales", "yrpg_examine_sales/10000 yrpg_examine_sales",
                            "yrpg_proorgname", "yrpg_number", "yrpg_officename",
                            "hactsales/10000 yrpg_actual_sales_last",
                            "hexm/10000 yrpg_examine_sales_last",
                            String.format("case when hexm = 0 then null else (yrpg_examine_sales*30/%s-hexm)/hexm end yrpg_growth_amount", days)
                    }).finish();
        }
        return result;
    }

    /**
     * 获取上期数据集
     *
     * @param dataSet 本期数据集
     * @return 上期数据集
     */
    private DataSet getHistoryDataSet(DataSet dataSet) {
        //获取期间
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type","id,number" ,new QFilter[]{new QFilter("number", "=","YXQJ")});
        // At least one period type numbered YXQJ must exist, since element 0 is read.
        long periodtypeid = periodtype[0].getLong("id");
        Date now = new Date();
        // A period covering today is needed here, because its primary key goes straight to the
        // previous-period lookup.
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        //-1找到上一个账期
        DynamicObject previousPeriod = CommonUtils.getPreviousPeriod(periodByDate.getPkValue());
        // 获取上期实际销售额和考核销售额，根据期间、公司、培育办/科室、医院、销售团队
        Set<Long> companyIds = new HashSet<>();
        // Key sets from the current rows narrow the history query; hospitals are keyed by name to
        // match the name-based join in queryNoVariety.
        Set<Long> officeIds = new HashSet<>();
        Set<String> hospitalIds = new HashSet<>();
        Set<Long> saleTeamIds = new HashSet<>();
        dataSet.forEach(r -> {
            companyIds.add(r.getLong("yrpg_proorg"));
            officeIds.add(r.getLong("yrpg_office"));
            hospitalIds.add(r.getString("yrpg_custname"));
            saleTeamIds.add(r.getLong("saleteam"));
        });
        // The period condition is always set; each key set adds an IN condition only when
        // non-empty, so an empty current result reads all history rows of the previous period for
        // this bill type.
        QFilter qFilter =new QFilter("yrpg_billtype.number", QCP.equals,"yrpg_exp_accountbill_copy_LX");
        qFilter.and(new QFilter("yrpg_period", QCP.equals, previousPeriod.getPkValue()));
        if (!companyIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_proorg", QCP.in, companyIds));
        }
        if (!officeIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_office_code", QCP.in, officeIds));
        }
        if (!hospitalIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_ds_cust_name.name", QCP.in, hospitalIds));
        }
        if (!saleTeamIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_saleteam", QCP.in, saleTeamIds));
        }
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(
                getClass().getName(),
                "yrpg_exp_historydata",
                "yrpg_proorg horg,yrpg_office_code hoffice,yrpg_ds_cust_name hcus,yrpg_ds_cust_name.name hcusname,yrpg_saleteam saleteam,yrpg_qty1 hqty,yrpg_price1 hprice,yrpg_sale_revenue hsales",
                qFilter.toArray(),
                null
        );
        // Actual sales is qty1*price1 and examine sales is revenue, each summed over the four join
        // keys. The team column is renamed hteam so it does not clash with the current rows'
        // saleteam column in the join.
        return historyDateSet.select(new String[]{
                        "horg", "hoffice", "hcusname", "saleteam hteam", "hqty*hprice hactsales", "hsales hexm"
                }).groupBy(new String[]{"horg", "hoffice", "hcusname", "hteam"})
                .sum("hactsales")
                .sum("hexm")
                .finish()
                .select(new String[]{"horg", "hoffice", "hcusname", "hteam", "hactsales", "hexm"});
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filter = getQueryParam().getFilter();
        // 是否显示品种
        boolean isShowVariety = filter.getBoolean("yrpg_showvariety");

        // Only the report group whose caption is the fixed variety report title is changed; other
        // columns pass through untouched.
        Set<String> needRemoveSet = isShowVariety ? VARIETY_NEED_HIDDEN_FIELD_SET : NO_VARIETY_NEED_HIDDEN_FIELD_SET;
        List<Integer> needRemoveIndex = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (new LocaleString("单家医院纯销报表（品种）").equals(column.getCaption())) {
                LocalDate today = LocalDate.now();
                int year = today.getYear();
                int month = today.getMonthValue();
                int day = today.getDayOfMonth();
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;
                // Year, month and day are written as plain integers, so month and day have no
                // leading zero.
                String dateStr = String.format("（%s/%s/%s）", year, month, day);
                if (isShowVariety) {
                    reportColumnGroup.setCaption(new LocaleString("单家医院纯销报表（品种）" + dateStr));
                } else {
                    reportColumnGroup.setCaption(new LocaleString("单家医院纯销报表" + dateStr));
                }
                int index = 0;
                List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                for (AbstractReportColumn c : children) {
                    // Every child of the matched group is cast to ReportColumn, so the group must
                    // hold plain columns only.
                    if (needRemoveSet.contains(((ReportColumn) c).getFieldKey())) {
                        needRemoveIndex.add(index);
                    }
                    index++;
                }
                if (!needRemoveIndex.isEmpty()) {
                    // Indexes are removed from last to first so each removal leaves earlier
                    // indexes valid. Example: with indexes [1,3], removing 3 then 1 drops both
                    // targets; going forwards, removing 1 would shift the second target to index
                    // 2.
                    for (int i = needRemoveIndex.size() - 1; i >= 0; i--) {
                        // intValue() selects List.remove(int); passing the Integer would call
                        // remove(Object) and look for an equal element instead.
                        children.remove(needRemoveIndex.get(i).intValue());
                    }
                }
            }
        }
        return super.getColumns(columns);
    }

    /**
     * Returns yrpg_bizdate from the start of the current YXQJ period's first day through the end
     * of today, or null when no period contains today.
     */
    private QFilter getDateFilter() {
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", QCP.equals, "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        Date now = new Date();
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        if (periodByDate == null) {
            return null;
        }
        Date beginDate = periodByDate.getDate("beginDate");
        // 当前年份期间首日
        Date dayStartTime = DateUtils.getDayStartTime(beginDate);
        Date dayEndTime = DateUtils.getDayEndTime(now);
        return new QFilter("yrpg_bizdate",QCP.large_equals,dayStartTime).and(new QFilter("yrpg_bizdate",QCP.less_equals,dayEndTime));
    }

    /**
     * 从查询时间点往前活动天数
     *
     **/
    private long getDaysByPeriodStartToNow() {
        // Uses the same YXQJ period lookup as getDateFilter, but requires a period covering today
        // because its begin date is read directly.
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", QCP.equals, "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        Date now = new Date();
        DynamicObject cusPeriodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        Date beginDate = cusPeriodByDate.getDate("beginDate");
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.setTime(beginDate);
        // Whole elapsed days are truncated, then 1 is added so the current day counts. Example:
        // begin at 00:00 on the 1st and now at 10:00 on the 15th gives 14 full days, plus 1 is 15.
        endDate.setTime(now);
        // 计算期间天数（不足一天按一天算）
        return ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;

    }

    /**
     * Builds a DataSet where expression from header filter items whose property is in needFields,
     * each clause ending in " and ". Values are quoted after escapeLiteral, which keeps a value
     * with an apostrophe inside its literal.
     */
    private String parseTableHeaderFilter(ReportQueryParam reportQueryParam, List<String> needFields) {
        List<FilterItemInfo> headFilters = reportQueryParam.getFilter().getTableHeadFilterItems();
        StringBuilder sb = new StringBuilder();
        for (FilterItemInfo info : headFilters) {
            String propName = info.getPropName();
            String compareType = info.getCompareType();
            String value = escapeLiteral(info.getValue());
            if (needFields.contains(propName)) {
                switch (compareType) {
                    case "ISNULL":
                        // Empty means either null or the empty string, so both are matched.
                        sb.append("(").append(propName).append(" is null or ").append(propName).append("='')").append(" and ");
                        break;
                    case "NOTISNULL":
                        sb.append(propName).append(" is not null and ").append(propName).append("!=''").append(" and ");
                        break;
                    case "<>":
                        sb.append(propName).append(" ").append(QCP.not_equals).append(" '").append(value).append("'").append(" and ");
                        break;
                    case "=":
                        sb.append(propName).append(" ").append("=").append(" '").append(value).append("'").append(" and ");
                        break;
                    // This mixed-case compare type is treated as a starts-with match, value
                    // followed by %.
                    case "lIKE":
                        sb.append(propName).append(" ").append(compareType).append(" '").append(value).append("%'").append(" and ");
                        break;
                    case "like":
                        sb.append(propName).append(" ").append(compareType).append(" '%").append(value).append("'").append(" and ");
                    default:
                        // Any other compare type becomes a contains match, negated only when it
                        // equals NOT LIKE ignoring case.
                        String likeOperator = "NOT LIKE".equalsIgnoreCase(compareType) ? "not like" : "like";
                        sb.append(propName).append(" ").append(likeOperator).append(" '%").append(value).append("%'").append(" and ");
                }
            }
        }
        // Strips the final five-character " and ". Example: "yrpg_officename = 'A' and " becomes
        // "yrpg_officename = 'A'". A builder of five characters or fewer means no item matched,
        // and null is returned.
        return sb.toString().length() > 5 ? sb.substring(0, sb.length() - 5) : null;
    }

    private static String escapeLiteral(Object value) {
        // Doubles each single quote, so O'Neil becomes O''Neil inside the quoted literal; null
        // stays null.
        return value == null ? null : String.valueOf(value).replace("'", "''");
    }

    /**
     * Turns header filter items into QFilters on entity fields: yrpg_custname maps to the customer
     * name path and any other needed property to the material trade code. lIKE is prefix, like is
     * suffix, LIKE and NOT LIKE are contains tests, and a compare type not listed adds no filter.
     */
    private List<QFilter> parseTableHeadFilterToQFilter(ReportQueryParam reportQueryParam, List<String> needFields) {
        List<QFilter> qFilters = new ArrayList<>();
        List<FilterItemInfo> headFilters = reportQueryParam.getFilter().getTableHeadFilterItems();
        StringBuilder sb = new StringBuilder();
        for (FilterItemInfo info : headFilters) {
            String propName = info.getPropName();
            String compareType = info.getCompareType();
            Object value = info.getValue();
            if (needFields.contains(propName)) {
                String fieldKey;
                // Only the two fields named by the callers are expected, so anything other than
                // yrpg_custname is taken as the variety column.
                if ("yrpg_custname".equals(propName)) {
                    fieldKey = "yrpg_ds_cust_name.name";
                } else {
                    fieldKey = "yrpg_material_code.trade_code";
                }
                switch (compareType) {
                    case "ISNULL":
                        qFilters.add(new QFilter(fieldKey, "is null", 0));
                        break;
                    case "NOTISNULL":
                        qFilters.add(new QFilter(fieldKey, "is not null", 0));
                        break;
                    case "<>":
                        qFilters.add(new QFilter(fieldKey, QCP.not_equals, value));
                        break;
                    case "=":
                        qFilters.add(new QFilter(fieldKey, QCP.equals, value));
                        break;
                    case "lIKE":
                        qFilters.add(new QFilter(fieldKey, QCP.like, value + "%"));
                        break;
                    case "like":
                        qFilters.add(new QFilter(fieldKey, QCP.like, "%" + value));
                        break;
                    case "LIKE":
                        qFilters.add(new QFilter(fieldKey, QCP.like, "%" + value + "%"));
                        break;
                    case "NOT LIKE":
                        qFilters.add(new QFilter(fieldKey, QCP.not_like, "%" + value + "%"));
                        break;
                }
            }
        }
        return qFilters;
    }
}
