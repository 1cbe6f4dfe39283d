/*
 * Builds a per-hospital sales report from account bill copy rows of one bill type, dated from the
 * start of the current period to today. The query method checks the yrpg_showvariety flag and
 * picks one of two paths. Each path ANDs table-header, company-permission, sales-team, hospital
 * and date conditions into one QFilter, then groups and sums the raw rows. It then left-joins
 * organisation short names and office sort data, scales amounts by 1/10000, sorts the rows and
 * applies header filters that only the joined columns can satisfy. The path without variety also
 * joins totals from the previous period and computes a growth ratio, while getColumns reads the
 * same flag to retitle the report group and drop columns the chosen path does not fill.
 */
package yrpg.slm.exp.rpt.v2;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;
import yrpg.slm.exp.common.PermissionHelper;

public class SingleHospitalPureSalesV2ReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Entity that holds the raw sales rows. Both query paths read it with the same bill-type
     * condition.
     */
    private static final String ENTITY_KEY = "yrpg_exp_accountbill_copy";

    /**
     * Aliases read further down: amount is a unit price that is multiplied by qty to give actual
     * sales, sales is summed as examine sales, and variety is the material trade code that is
     * later swapped for a goods collection id.
     */
    private static final String SELECT_FIELD = "org company,yrpg_office_code office,yrpg_ds_cust_name hospital,yrpg_ds_cust_name.name hospitalname,yrpg_sale_team_code saleteam,yrpg_material_code.trade_code variety,yrpg_qty qty,yrpg_price1 amount,yrpg_sale_revenue sales";

    /**
     * Same columns as SELECT_FIELD without the variety code, used when rows are not split by
     * variety.
     */
    private static final String NO_VARIETY_SELECT_FIELD = "org company,yrpg_office_code office,yrpg_ds_cust_name hospital,yrpg_ds_cust_name.name hospitalname,yrpg_sale_team_code saleteam,yrpg_qty qty,yrpg_price1 amount,yrpg_sale_revenue sales";

    /**
     * History columns carry an h prefix so that they do not clash with the current-period columns
     * after the four-key join in queryNoVariety.
     */
    private static final String HISTORY_DATA_SELECT_FIELD = "yrpg_proorg horg,yrpg_office_code hoffice,yrpg_ds_cust_name hcus,yrpg_ds_cust_name.name hcusname,yrpg_saleteam saleteam,yrpg_qty1 hqty,yrpg_price1 hprice,yrpg_sale_revenue hsales";


    /**
     * Field keys removed from the report group when varieties are shown. The variety path never
     * produces last-period or growth values.
     */
    private static final Set<String> VARIETY_NEED_HIDDEN_FIELD_SET = new HashSet<>();

    /**
     * Field keys removed when varieties are hidden. The final select of that path has no variety,
     * spec, unit or qty column.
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
        // getColumns reads the same flag, so the visible columns always match the data set
        // returned here.
        boolean isShowVariety = reportQueryParam.getFilter().getBoolean("yrpg_showvariety");
        return isShowVariety ? queryWithVariety(reportQueryParam) : queryNoVariety(reportQueryParam);
    }


    /**
     * 查询包含品种的数据
     */
    private DataSet queryWithVariety(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        // billtype为yrpg_exp_accountbill_copy_LX
        QFilter qFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        // 拼装QFilter
        List<QFilter> qFilters = parseTableHeadFilterToQFilter(reportQueryParam, Arrays.asList("yrpg_custname", "yrpg_variety"));
        // Header filters on hospital name and variety are pushed into the database query. Header
        // filters on organisation and office names are applied to the joined result near the end.
        qFilters.forEach(qFilter::and);
        // 公司过滤
        DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");
        // 根据权限过滤公司
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        // The list is the set of organisations the current user may see for this report. A null
        // list means no permission restriction is added here.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_hossalereport", "47150e89000000ac");
        // Three cases. With a permission list and chosen companies, only their overlap is kept:
        // chosen {1,2} and permitted {2,3} gives org in [2]. With a list and nothing chosen, every
        // permitted org is used. With no list, only the chosen companies are used, or no org
        // condition at all.
        if (list != null) {
            Set<Long> permOrgIds = new HashSet<>(list);
            if (company != null) {
                List<Long> companyIds = company.stream().filter(d -> permOrgIds.contains(d.getLong("id"))).map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", "in", companyIds);
            } else {
                qFilter.and("org.id", "in", list);
            }
        } else {
            if (company != null) {
                List<Long> companyIds = company.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", "in", companyIds);
            }
        }
        // 销售团队过滤
        DynamicObjectCollection salesTeams = filter.getDynamicObjectCollection("yrpg_salesteams");
        // When no sales team is picked, the rows are limited to teams numbered 01, 03 and 04.
        if (salesTeams != null) {
            List<Long> salesTeamsIds = salesTeams.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_sale_team_code", "in", salesTeamsIds));
        } else {
            qFilter.and(new QFilter("yrpg_sale_team_code.number", "in", Arrays.asList("01", "03", "04")));
        }
        // 医院过滤
        DynamicObjectCollection hospital = filter.getDynamicObjectCollection("yrpg_hospital");
        // This path matches hospitals by name. queryNoVariety matches them by id.
        if (hospital != null) {
            // 按医院名称过滤
            List<String> hospitalIds = hospital.stream().map(d -> d.getString("name")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_ds_cust_name.name", "in", hospitalIds));
        }
        // 品种过滤
        DynamicObjectCollection collectionCode = filter.getDynamicObjectCollection("yrpg_collection_code");
        // Each picked collection's number is compared with the material trade code.
        if (collectionCode != null) {
            List<String> collectionCodeIds = collectionCode.stream().map(d -> d.getString("number")).collect(Collectors.toList());
            // 按品种编码过滤
            qFilter.and(new QFilter("yrpg_material_code.trade_code", "in", collectionCodeIds));
        }
        // 时间过滤
        QFilter dateFilter = getDateFilter();
        // getDateFilter returns null when no period covers today. In that case the query has no
        // date limit.
        if (dateFilter != null) {
            qFilter.and(dateFilter);
        }
        // 查询数据集 物料原始数据
        DataSet result = null;
        // The raw set is closed in the finally block. Before the original is iterated in the org
        // scan, it is copied once for grouping and once for the variety scan.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_KEY, SELECT_FIELD, qFilter.toArray(), null);
        try {
            // 1. 复制并进行数据汇总
            DataSet dataSet1 = dataSet.copy();
            // Sums per org, office, hospital name, team and variety. Rows with qty 2 at amount 5
            // with sales 10, and qty 3 at amount 5 with sales 15, give qty 5, actual 25 and
            // examine 25. A group is dropped if either summed total is zero.
            DataSet groupDataSet = dataSet1.select("company yrpg_proorg", "office yrpg_office", "hospitalname yrpg_custname", "saleteam", "variety", "qty yrpg_qty", "qty * amount yrpg_actual_sales", "sales yrpg_examine_sales")
                    .groupBy(new String[]{"yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "variety"})
                    .sum("yrpg_qty")
                    .sum("yrpg_actual_sales")
                    .sum("yrpg_examine_sales")
                    .finish()
                    .select("yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "variety", "yrpg_qty", "yrpg_actual_sales", "yrpg_examine_sales")
                    .where("yrpg_actual_sales != 0 and yrpg_examine_sales != 0");
            // The distinct variety codes load the matching goods collection ids. The left join
            // then puts the id in yrpg_variety, and a code with no collection leaves it null.
            Set<String> collectionNumber = new HashSet<>();
            dataSet.copy().forEach(r -> {
                collectionNumber.add(r.getString("variety"));
            });
            DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
            result = groupDataSet.leftJoin(collectionData).on("variety", "number")
                    .select("yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam", "id yrpg_variety", "yrpg_qty", "yrpg_actual_sales", "yrpg_examine_sales")
                    .finish();
            Set<Long> orgIds = new HashSet<>();
            dataSet.forEach(r -> {
                orgIds.add(r.getLong("company"));
            });
            // The short org name comes only from rows whose collection sales team number is 01.
            DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "name simplename,yrpg_org",
                    new QFilter[]{new QFilter("yrpg_org", "in", orgIds), new QFilter("yrpg_col_salesteam.number", "=", "01")}, null);
            result = result.leftJoin(orgDataSet).on("yrpg_proorg", "yrpg_org")
                    .select("yrpg_proorg",
                            "yrpg_office",
                            "yrpg_custname",
                            "saleteam",
                            "yrpg_variety",
                            "yrpg_qty",
                            "yrpg_actual_sales",
                            "yrpg_examine_sales",
                            "simplename yrpg_proorgname")
                    .finish();
            // Office ids are read from a copy because result is joined again afterwards.
            Set<Long> officeIds = new HashSet<>();
            result.copy().forEach(r -> {
                officeIds.add(r.getLong("yrpg_office"));
            });
            DataSet officeSortDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,yrpg_number,yrpg_officename",
                    new QFilter[]{new QFilter("yrpg_officeorg", "in", officeIds)}, null);
            // Both sales totals are divided by 10000 here. Sorting is by org short name with zh_cn
            // collation, then office sort number, then examine sales from highest to lowest.
            result = result.leftJoin(officeSortDataSet).on("yrpg_office", "yrpg_officeorg")
                    .select("yrpg_proorg",
                            "yrpg_office",
                            "yrpg_custname",
                            "saleteam yrpg_sale_team_code",
                            "yrpg_variety",
                            "yrpg_qty",
                            "yrpg_actual_sales/10000 yrpg_actual_sales",
                            "yrpg_examine_sales/10000 yrpg_examine_sales",
                            "yrpg_proorgname",
                            "yrpg_number",
                            "yrpg_officename")
                    .finish().orderBy(new String[]{"yrpg_proorgname asc collate zh_cn", "yrpg_number asc", "yrpg_examine_sales desc"});

            // 处理表头过滤条件
            String exp = parseTableHeaderFilter(reportQueryParam, Arrays.asList("yrpg_proorgname", "yrpg_officename"));
            // The string is null when no header filter targets these two columns, and then the
            // sorted result is returned as it is.
            if (exp != null) {
                result = result.where(exp);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * 查询不包含品种的数据
     */
    private DataSet queryNoVariety(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        // billtype为yrpg_exp_accountbill_copy_LX
        QFilter qFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        // 拼装QFilter（不包含品种过滤）
        List<QFilter> qFilters = parseTableHeadFilterToQFilter(reportQueryParam, Collections.singletonList("yrpg_custname"));
        qFilters.forEach(qFilter::and);
        // 公司过滤
        DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_hossalereport", "47150e89000000ac");
        if (list != null) {
            Set<Long> permOrgIds = new HashSet<>(list);
            if (company != null) {
                List<Long> companyIds = company.stream().filter(d -> permOrgIds.contains(d.getLong("id"))).map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", "in", companyIds);
            } else {
                qFilter.and("org.id", "in", list);
            }
        } else {
            if (company != null) {
                List<Long> companyIds = company.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("org.id", "in", companyIds);
            }
        }
        // 销售团队过滤
        DynamicObjectCollection salesTeams = filter.getDynamicObjectCollection("yrpg_salesteams");
        if (salesTeams != null) {
            List<Long> salesTeamsIds = salesTeams.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_sale_team_code", "in", salesTeamsIds));
        } else {
            qFilter.and(new QFilter("yrpg_sale_team_code.number", "in", Arrays.asList("01", "03", "04")));
        }
        // 医院过滤
        DynamicObjectCollection hospital = filter.getDynamicObjectCollection("yrpg_hospital");
        // Unlike the variety path, hospitals are matched here by id against yrpg_ds_cust_name.
        if (hospital != null) {
            List<Long> hospitalIds = hospital.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_ds_cust_name", "in", hospitalIds));
        }
        // 时间过滤
        QFilter dateFilter = getDateFilter();
        if (dateFilter != null) {
            qFilter.and(dateFilter);
        }
        // 查询数据集
        DataSet result = null;
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_KEY,
                NO_VARIETY_SELECT_FIELD, qFilter.toArray(), null);
        try {
            // 不按品种分组汇总
            DataSet dataSet1 = dataSet.copy();
            // yrpg_qty is summed but left out of the following select, which matches yrpg_qty
            // being hidden in this mode. Groups with a zero actual or examine total are dropped.
            DataSet groupDataSet = dataSet1.select(
                            "company yrpg_proorg",
                            "office yrpg_office",
                            "hospitalname yrpg_custname",
                            "saleteam",
                            "qty yrpg_qty",
                            "qty * amount yrpg_actual_sales",
                            "sales yrpg_examine_sales")
                    .groupBy(new String[]{"yrpg_proorg", "yrpg_office", "yrpg_custname", "saleteam"})
                    .sum("yrpg_qty")
                    .sum("yrpg_actual_sales")
                    .sum("yrpg_examine_sales")
                    .finish()
                    .select("yrpg_proorg",
                            "yrpg_office",
                            "yrpg_custname",
                            "saleteam",
                            "yrpg_actual_sales",
                            "yrpg_examine_sales")
                    .where("yrpg_actual_sales != 0 and yrpg_examine_sales != 0");
            // The original raw set is iterated only after the grouping copy has been taken from
            // it.
            Set<Long> orgIds = new HashSet<>();
            dataSet.forEach(r -> {
                orgIds.add(r.getLong("company"));
            });
            DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "name simplename,yrpg_org",
                    new QFilter[]{new QFilter("yrpg_org", "in", orgIds), new QFilter("yrpg_col_salesteam.number", "=", "01")}, null);
            result = groupDataSet.leftJoin(orgDataSet).on("yrpg_proorg", "yrpg_org")
                    .select("yrpg_proorg",
                            "yrpg_custname",
                            "yrpg_office",
                            "saleteam",
                            "yrpg_actual_sales",
                            "yrpg_examine_sales",
                            "simplename yrpg_proorgname")
                    .finish();
            Set<Long> officeIds = new HashSet<>();
            result.copy().forEach(r -> {
                officeIds.add(r.getLong("yrpg_office"));
            });
            DataSet officeSortDataSet  = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_officeorg,yrpg_number,yrpg_officename",
                    new QFilter[]{new QFilter("yrpg_officeorg", "in", officeIds)}, null);
            result = result.leftJoin(officeSortDataSet).on("yrpg_office","yrpg_officeorg")
                    .select("yrpg_proorg",
                            "yrpg_custname",
                            "yrpg_office",
                            "saleteam",
                            "yrpg_actual_sales",
                            "yrpg_examine_sales",
                            "yrpg_proorgname",
                            "yrpg_number",
                            "yrpg_officename")
                    .finish();
            // Sorting comes before the header where and the history join, and the history join's
            // select adds the last-period totals and the growth column.
            result = result.orderBy(new String[]{"yrpg_proorgname asc collate zh_cn", "yrpg_number asc", "yrpg_examine_sales desc"});

            // 处理表头过滤条件
            String exp = parseTableHeaderFilter(reportQueryParam, Arrays.asList("yrpg_proorgname", "yrpg_officename"));
            // The where step is skipped when no header filter targets org or office names, and the
            // history lookup that follows reads a copy of this filtered, sorted result.
            if (exp != null) {
                result = result.where(exp);
            }
            // 本期开始至今的天数
            long days = getDaysByPeriodStartToNow();
            // 历史数据
            DataSet historyDataSet = getHistoryDataSet(result.copy());
            // 关联历史
            result = result.leftJoin(historyDataSet).on("yrpg_proorg", "horg").on("yrpg_office", "hoffice").on("yrpg_custname", "hcusname").on("saleteam", "hteam")
                    .select("yrpg_proorg",
                            "yrpg_office",
                            "yrpg_custname",
                            "saleteam yrpg_sale_team_code",
                            "yrpg_actual_sales/10000 yrpg_actual_sales",
                            "yrpg_examine_sales/10000 yrpg_examine_sales",
                            "yrpg_proorgname",
                            "yrpg_number",
                            "yrpg_officename",
                            "hactsales/10000 yrpg_actual_sales_last",
                            "hexm/10000 yrpg_examine_sales_last",
                            String.format("case when hexm = 0 then null else (yrpg_examine_sales*30/%s-hexm)/hexm end yrpg_growth_amount", days))
                    .finish();

        } finally {
            // Only the raw query set is closed. The derived result is returned to the report
            // framework.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * Collects the distinct org, office, hospital name and team values of the given set. It sums
     * yrpg_exp_historydata rows of the period before the current one into hactsales (qty times
     * price) and hexm (sales) per key. The caller joins on these four keys and computes growth as
     * (examine*30/days - hexm)/hexm, or null when hexm is 0. For example, examine 1500 over 15
     * days scales to 3000, and with hexm 2000 growth is (3000-2000)/2000 = 0.5.
     */
    private DataSet getHistoryDataSet(DataSet dataSet) {
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        // Requires at least one period type numbered YXQJ and a period covering today. Without
        // them, the indexing or the previous-period lookup has nothing to read.
        long periodtypeid = periodtype[0].getLong("id");
        Date now = new Date();
        DynamicObject curPeriod = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        DynamicObject previousPeriod = CommonUtils.getPreviousPeriod(curPeriod.getPkValue());
        Set<Long> companyIds = new HashSet<>();
        Set<Long> officeIds = new HashSet<>();
        Set<String> hospitalIds = new HashSet<>();
        Set<Long> saleTeamIds = new HashSet<>();
        // Iterating consumes the given set, which is why the caller passes result.copy().
        dataSet.forEach(r -> {
            companyIds.add(r.getLong("yrpg_proorg"));
            officeIds.add(r.getLong("yrpg_office"));
            hospitalIds.add(r.getString("yrpg_custname"));
            saleTeamIds.add(r.getLong("saleteam"));
        });
        QFilter qFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        // 上期
        qFilter.and(new QFilter("yrpg_period", "=", previousPeriod.getPkValue()));
        // An empty key set skips its condition instead of adding an empty in-list.
        if (!companyIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_proorg", "in", companyIds));
        }
        if (!officeIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_office_code", "in", officeIds));
        }
        if (!hospitalIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_ds_cust_name.name", "in", hospitalIds));
        }
        if (!saleTeamIds.isEmpty()) {
            qFilter.and(new QFilter("yrpg_saleteam", "in", saleTeamIds));
        }
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_historydata", HISTORY_DATA_SELECT_FIELD, qFilter.toArray(), null);
        // The team alias becomes hteam so that it differs from the result's saleteam in the join
        // keys.
        return historyDateSet.select("horg", "hoffice","hcusname","saleteam hteam","hqty*hprice hactsales","hsales hexm").groupBy(new String[]{"horg", "hoffice", "hcusname", "hteam"}).sum("hactsales").sum("hexm").finish().select("horg", "hoffice", "hcusname", "hteam","hactsales","hexm");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Same flag as query, so the removed columns match the chosen data path.
        boolean isShowVariety = this.getQueryParam().getFilter().getBoolean("yrpg_showvariety");
        // 需要删除的列key集合
        Set<String> needRemoveSet = isShowVariety ? VARIETY_NEED_HIDDEN_FIELD_SET : NO_VARIETY_NEED_HIDDEN_FIELD_SET;
        // 记录需要删除的列索引
        List<Integer> needRemoveIndex = new ArrayList<>();
        // 修改列属性
        for (AbstractReportColumn column : columns) {
            // Only the group column whose caption is this fixed title gets changed, so any other
            // column passes through untouched.
            if (new LocaleString("单家医院纯销报表（品种）").equals(column.getCaption())) {
                LocalDate today = LocalDate.now();
                // 获取年
                int year = today.getYear();
                // 获取月
                int month = today.getMonthValue();
                // 获取日
                int day = today.getDayOfMonth();

                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;
                // Date parts are not padded, so the fifth day of the third month shows as 3/5
                // after the year.
                String dateStr = String.format("（%s/%s/%s）", year, month, day);
                if (isShowVariety) {
                    reportColumnGroup.setCaption(new LocaleString("单家医院纯销报表（品种）" + dateStr));
                } else {
                    reportColumnGroup.setCaption(new LocaleString("单家医院纯销报表" + dateStr));
                }

                // Indices are recorded first and removed afterwards, which avoids changing the
                // list while iterating it.
                int index = 0;
                List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                for (AbstractReportColumn c : children) {
                    // Assumes every child of this group is a ReportColumn, otherwise the cast
                    // fails.
                    if (needRemoveSet.contains(((ReportColumn) c).getFieldKey())) {
                        needRemoveIndex.add(index);
                    }
                    index ++;
                }
                if (!needRemoveIndex.isEmpty()) {
                    // Removing from the highest index down keeps the remaining indices valid: with
                    // [2, 4], index 4 goes first, then 2. intValue() selects remove(int) and not
                    // remove(Object).
                    for (int i = needRemoveIndex.size()-1; i >= 0; i --) {
                        children.remove(needRemoveIndex.get(i).intValue());
                    }
                }
            }
        }
        // The trimmed and retitled list is handed to the base implementation.
        return super.getColumns(columns);
    }

    /**
     * Covers the start of the period's begin day through the end of today. A period beginning on
     * day 1, queried on day 15, gives day 1 00:00 to the end of day 15.
     */
    private QFilter getDateFilter() {
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        //这里时间直接当前系统时间，使用new Date()
        Date now = new Date();
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        if (periodByDate == null) {
            return null;
        }
        Date beginDate = periodByDate.getDate("beginDate");
        Date dayStartTime = DateUtils.getDayStartTime(beginDate);
        Date dayEndTime = DateUtils.getDayEndTime(now);
        return new QFilter("yrpg_bizdate", ">=", dayStartTime).and(new QFilter("yrpg_bizdate", "<=",
                dayEndTime));
    }

    /**
     * Counts whole days from the period begin to now, plus one, so the current day is included.
     * Begin at 00:00 on day 1 and now at 10:00 on day 15 gives 14.4 days, truncated to 14, plus 1
     * = 15. The value is the divisor in the growth formula.
     */
    private long getDaysByPeriodStartToNow() {
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        Date now = new Date();
        DynamicObject cusPeriodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        Date beginDate = cusPeriodByDate.getDate("beginDate");
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.setTime(beginDate);
        endDate.setTime(now);

        return ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (24 * 60 * 60 * 1000)) + 1;
    }

    /**
     * 解析表头过滤条件
     * <p>
     * 解析表头过滤条件，转换为数据集的where条件
     * </p>
     *
     * @param reportQueryParam 查询参数
     * @param needFields       需要处理的字段名称列表
     * @return 解析后的where条件表达式
     */
    private String parseTableHeaderFilter(ReportQueryParam reportQueryParam, List<String> needFields) {
        // Header filter items whose property is not in needFields are ignored.
        List<FilterItemInfo> headFilters = reportQueryParam.getFilter().getTableHeadFilterItems();
        StringBuilder sb = new StringBuilder();
        for (FilterItemInfo info : headFilters) {
            String propName = info.getPropName();
            String compareType = info.getCompareType();
            Object value = info.getValue();
            if (needFields.contains(propName)) {
                // Single quotes are doubled so the value stays inside its quoted literal, so a'b
                // becomes a''b. A null value becomes the text null.
                String literal = escapeLiteral(value);
                switch (compareType) {
                    // lIKE builds a starts-with match (value%). LIKE and NOT LIKE use %value% on
                    // both sides. The lower-case like below adds an ends-with condition and a
                    // contains condition.
                    case "lIKE":
                        sb.append(propName).append(" like '").append(literal).append("%'").append(" and ");
                        break;
                    case "=":
                        sb.append(propName).append(" = '").append(literal).append("'").append(" and ");
                        break;
                    case "<>":
                        sb.append(propName).append(" ").append("!=").append(" '").append(literal).append("'").append(" and ");
                        break;
                    // ISNULL treats both null and the empty string as empty.
                    case "ISNULL":
                        // The parentheses keep the "or" from binding looser than the surrounding
                        // "and" conditions.
                        sb.append("(").append(propName).append(" is null or ").append(propName).append("='')").append(" and ");
                        break;
                    case "NOTISNULL":
                        // NOTISNULL needs no parentheses, because both of its parts are already
                        // joined with and.
                        sb.append(propName).append(" is not null and ").append(propName).append("!=''").append(" and ");
                        break;
                    case "like":
                        sb.append(propName).append(" like '%").append(literal).append("'").append(" and ");
                        // 继续追加包含匹配条件
                        sb.append(propName).append(" like '%").append(literal).append("%'").append(" and ");
                        break;
                    case "LIKE":
                        sb.append(propName).append(" like '%").append(literal).append("%'").append(" and ");
                        break;
                    case "NOT LIKE":
                        sb.append(propName).append(" not like '%").append(literal).append("%'").append(" and ");
                        break;
                    default:
                        break;
                }
            }
        }
        // Each condition ends in " and ", which is 5 characters, and this strips the last one: "a
        // = 'x' and " becomes "a = 'x'". With nothing appended, the method returns null.
        return sb.toString().length() > 5 ? sb.substring(0, sb.length() - 5) : null;
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds database-side QFilters for the same compare types. Here like is a single ends-with
     * filter, and values are passed to QFilter without quote escaping.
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
                // 医院-过滤字段
                String fieldKey;
                // yrpg_custname maps to the hospital name field. Any other requested property maps
                // to the material trade code, and the variety path only ever passes yrpg_variety
                // here.
                if ("yrpg_custname".equals(propName)) {
                    fieldKey = "yrpg_ds_cust_name.name";
                } else {
                    fieldKey = "yrpg_material_code.trade_code";
                }
                switch (compareType) {
                    case "LIKE":
                        qFilters.add(new QFilter(fieldKey, "like", "%" + value + "%"));
                        break;
                    case "lIKE":
                        qFilters.add(new QFilter(fieldKey, "like", value + "%"));
                        break;
                    case "like":
                        qFilters.add(new QFilter(fieldKey, "like", "%" + value));
                        break;
                    case "=":
                        qFilters.add(new QFilter(fieldKey, "=", value));
                        break;
                    case "<>":
                        qFilters.add(new QFilter(fieldKey, "!=", value));
                        break;
                    case "NOT LIKE":
                        qFilters.add(new QFilter(fieldKey, "not like", "%" + value + "%"));
                        break;
                    case "ISNULL":
                        // The 0 passed with is null and is not null fills QFilter's value argument
                        // for these compare types.
                        qFilters.add(new QFilter(fieldKey, "is null", 0));
                        break;
                    case "NOTISNULL":
                        qFilters.add(new QFilter(fieldKey, "is not null", 0));
                        break;
                    default:
                        break;
                }
            }
        }
        return qFilters;
    }
}
