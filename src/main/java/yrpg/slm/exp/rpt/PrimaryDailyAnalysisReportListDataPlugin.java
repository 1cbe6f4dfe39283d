/*
 * Builds the rows of a per-salesperson achievement report, split into a non-collected amount, a
 * collected amount, their total, a monthly target and a rate. query compares the selected period
 * with the period that contains today: it reads the current-period bill entity up to today when
 * they match or no period is chosen, and the history bill entity for the chosen period otherwise.
 * Both paths limit the data by the user's permitted organisations and the filter panel, then
 * left-join an organisation short name and the salesperson's monthly target. Column-header filters
 * on salesman and office are pushed into the source query, while those on organisation and office
 * name are applied to the finished DataSet. getColumns runs the same period test to set the report
 * title.
 */
package yrpg.slm.exp.rpt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;
import yrpg.slm.exp.common.PermissionHelper;

/**
 * Query and title logic both depend on the filter field yrpg_period; with no period selected,
 * every method takes the current-period branch.
 */
public class PrimaryDailyAnalysisReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Entity read when the current period is queried; HISTORY_DATA_ENTITY_KEY below is read when
     * another period is selected.
     */
    private final static String ENTITY_KEY = "yrpg_exp_accountbill_copy";
    private final static String HISTORY_DATA_ENTITY_KEY = "yrpg_exp_accountbill";
    /**
     * Derives two exclusive amounts per bill row: non_collect is the revenue when the collect mark
     * is '2', and collect is the revenue when the mark is not '2' and the market rate is below 30.
     * For example, revenue 1000 with mark '1' and rate 35 gives collect 0 and non_collect 0, so
     * the row adds nothing to either sum.
     */
    private static final String SELECT_FIELD = "org company,yrpg_office_code office,yrpg_salesman_code salesman," +
            "yrpg_sale_revenue sales,yrpg_stanmarketrate stanmarketrate,yrpg_collecmark1 collecmark," +
            "case when yrpg_collecmark1 = '2' then yrpg_sale_revenue else 0 end non_collect,case when yrpg_collecmark1 != '2' then case when yrpg_stanmarketrate >= 30 then 0 else yrpg_sale_revenue end else 0 end collect";
    /**
     * Same case expressions as SELECT_FIELD, but the columns are aliased straight to the yrpg_
     * names the report shows, because the history path does no grouping or renaming later.
     */
    private static final String HISTORY_DATA_SELECT_FIELD = "org yrpg_proorg,yrpg_office_code yrpg_office,yrpg_salesman_code," +
            "yrpg_sale_revenue sales,yrpg_stanmarketrate stanmarketrate,yrpg_collecmark1 collecmark," +
            "case when yrpg_collecmark1 = '2' then yrpg_sale_revenue else 0 end non_collect,case when yrpg_collecmark1 != '2' then case when yrpg_stanmarketrate >= 30 then 0 else yrpg_sale_revenue end else 0 end collect";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 获取查询参数
        FilterInfo filter = reportQueryParam.getFilter();
        // 1.判断查询的是当期还是历史数据
        boolean isQueryHistory = isQueryHistoryData(filter);
        // 2.若选择当前期间则查询当期数据，若选择其他期间，则查询所选期间的历史数据
        DataSet result;
        // History mode is only chosen when a period is selected, so getHistoryDataSet can read
        // yrpg_period without a null check.
        if (isQueryHistory){
            result = getHistoryDataSet(reportQueryParam);
        }else {
            result = getCurDataSet(reportQueryParam);
        }
        //3.处理表头条件
        String exp = parseTableHeaderFilter(reportQueryParam, Arrays.asList("yrpg_proorgname", "yrpg_officename"));
        // The organisation and office name filters can only run here, because yrpg_proorgname
        // exists only after the joins inside each path; null means no matching header filter was
        // set.
        if (exp != null) {
            result = result.where(exp);
        }
        return result;
    }

    //获取当前期间数据
    private DataSet getCurDataSet(ReportQueryParam reportQueryParam) {
        // 获取查询参数
        FilterInfo filter = reportQueryParam.getFilter();
        // Rows must have this bill type and a sales team numbered 03 or 04; every later condition
        // is and-ed onto this same QFilter.
        QFilter qFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        qFilter.and(new QFilter("yrpg_sale_team_code.number", "in", Arrays.asList("03", "04")));
        // Header filters on salesman and office become QFilters on the source entity, so those
        // rows are removed before grouping rather than after.
        List<QFilter> qFilters = parseTableHeadFilterToQFilter(reportQueryParam, Arrays.asList("yrpg_salesman_code", "yrpg_office"));
        if (!qFilters.isEmpty()) {
            qFilters.forEach(qFilter::and);
        }

        DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");
        // 1.获取当前用户所有的组织权限
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        // A null list takes the branch without a permission limit, where only the company
        // selection, if any, restricts org.id.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_pri_daily_rpt", "47150e89000000ac");
        if (list != null) {
            // 2.取用户组织权限和查询条件的交集
            Set<Long> permOrgIds = new HashSet<>(list);
            // Keeps only the selected companies that the user may see; if none overlap, the in
            // condition receives an empty list.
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
        DynamicObjectCollection saleMan = filter.getDynamicObjectCollection("yrpg_saleman");
        if (saleMan != null) {
            List<Long> saleManIds = saleMan.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_salesman_code", "in", saleManIds));
        }

        DynamicObjectCollection office = filter.getDynamicObjectCollection("yrpg_office_code");
        if (office != null) {
            List<Long> officeIds = office.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_office_code", "in", officeIds));
        }
        // Limits bill dates to the range from the start of the current period to the end of today;
        // if no period contains today, no date limit is added.
        QFilter dateFilter = getDateFilter();
        if (dateFilter != null){
            qFilter.and(dateFilter);
        }
        // No order-by is passed, so rows come back in no set order.
        DataSet result = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_KEY, SELECT_FIELD, qFilter.toArray(), null);
        // Sums both amounts per company, salesman and office, then divides by 10000, so a
        // non_collect sum of 25000 becomes 2.5. Groups whose both sums are zero are dropped, as
        // are rows without a salesman.
        result = result.groupBy(new String[]{"company", "salesman", "office"})
                .sum("non_collect")
                .sum("collect").finish()
                .select(new String[]{"company", "salesman", "office", "non_collect/10000 non_collect", "collect/10000 collect", "(non_collect+collect)/10000 allsum"})
                .where("non_collect != 0 or collect != 0")
                .where("salesman is not null and salesman != 0");
        // 关联 "yrpg_exp_totalbusinessrpt" 表，拿项目组织对应的简称
        Set<Long> orgIds = new HashSet<>();
        // A copy is iterated here so that result can still be joined below; only the company ids
        // present in the result are collected for the lookup.
        result.copy().forEach(r -> orgIds.add(r.getLong("company")));
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_exp_totalbusinessrpt",
                "name simplename,yrpg_org",
                new QFilter[]{
                        new QFilter("yrpg_org", "in", orgIds),
                        new QFilter("yrpg_col_salesteam.number", "in", Arrays.asList("03", "04"))
                },
                null
        );
        // distinct removes repeated name rows so that one organisation cannot multiply a result
        // row in the left join; rows with no match keep a null yrpg_proorgname.
        result = result.leftJoin(orgDataSet.distinct()).on("company", "yrpg_org")
                .select(new String[]{
                        "company", "salesman", "office", "non_collect", "collect", "allsum", "simplename yrpg_proorgname",
                }).finish();
        // 关联 "yrpg_peoplesale" 表，拿用户月指标、年度
        Set<Long> userIds = new HashSet<>();
        // Collects the salesmen present in the result, again via a copy, to limit the target
        // lookup to those users.
        result.copy().forEach(r -> userIds.add(r.getLong("salesman")));
        DataSet userDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_peoplesale",
                "org,yrpg_year,yrpg_entryentity.yrpg_userid userid,yrpg_entryentity.yrpg_monindex monindex",
                new QFilter[]{
                        new QFilter("yrpg_billtypefield.number", "in", Arrays.asList("yrpg_peoplesale_BT2", "yrpg_peoplesale_BT3")),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("yrpg_entryentity.yrpg_userid", "in", userIds)
                },
                null
        );


        LocalDate localDate = LocalDate.now(); // 获取当前日期
        // 获取当前年份
        int year = localDate.getYear();
        // Keeps only target rows for the calendar year of today, so the joined monindex is this
        // year's figure.
        userDataSet = userDataSet.where(String.format("YEAR(yrpg_year) = %s", year));
        // The join matches on both salesman and organisation. The rate divides non_collect by
        // monindex, rounds to two places and multiplies by 100: for example, 3 over 12 gives 0.25,
        // shown as about 25%. A zero or missing target shows 0%.
        result = result.leftJoin(userDataSet).on("salesman", "userid").on("company", "org").select(
                new String[]{
                        "company yrpg_proorg", "salesman yrpg_salesman_code", "office yrpg_office", "non_collect yrpg_non_collect",
                        "collect yrpg_collect", "allsum yrpg_sum",
                        "case when monindex = 0 or monindex is null then '0%' else CONCAT(ROUND(non_collect/monindex,2)*100,'%') end yrpg_rate",
                        "yrpg_proorgname", "monindex yrpg_monindex",
                }
        ).finish();
        // Columns are now renamed to the yrpg_ keys that the report columns and the header filter
        // in query use.
        return result;
    }

    //查询历史数据
    private DataSet getHistoryDataSet(ReportQueryParam reportQueryParam) {
        // 获取查询参数
        FilterInfo filter = reportQueryParam.getFilter();
        // Mirrors getCurDataSet, except that the team is read from yrpg_saleteam and organisations
        // from yrpg_proorg on the history entity.
        QFilter qFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        qFilter.and(new QFilter("yrpg_saleteam.number", "in", Arrays.asList("03", "04")));
        List<QFilter> qFilters = parseTableHeadFilterToQFilter(reportQueryParam, Arrays.asList("yrpg_salesman_code", "yrpg_office"));
        if (!qFilters.isEmpty()) {
            qFilters.forEach(qFilter::and);
        }

        DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");
        // 1.获取当前用户所有的组织权限
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        // Uses the same permission lookup as the current path, so both modes show the same set of
        // organisations.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_pri_daily_rpt", "47150e89000000ac");
        if (list != null) {
            // 2.取用户组织权限和查询条件的交集
            Set<Long> permOrgIds = new HashSet<>(list);
            if (company != null) {
                List<Long> companyIds = company.stream().filter(d -> permOrgIds.contains(d.getLong("id"))).map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("yrpg_proorg", "in", companyIds);
            } else {
                qFilter.and("yrpg_proorg", "in", list);
            }
        } else {
            if (company != null) {
                List<Long> companyIds = company.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                qFilter.and("yrpg_proorg", "in", companyIds);
            }
        }
        DynamicObjectCollection saleMan = filter.getDynamicObjectCollection("yrpg_saleman");
        if (saleMan != null) {
            List<Long> saleManIds = saleMan.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_salesman_code", "in", saleManIds));
        }

        DynamicObjectCollection office = filter.getDynamicObjectCollection("yrpg_office_code");
        if (office != null) {
            List<Long> officeIds = office.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_office_code", "in", officeIds));
        }
        // Not null here, because query only calls this method when isQueryHistoryData found a
        // selected period; the period itself replaces the date range used for the current data.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        qFilter.and(new QFilter("yrpg_period", "=", period.getLong("id")));
        DataSet result = QueryServiceHelper.queryDataSet(this.getClass().getName(), HISTORY_DATA_ENTITY_KEY,
                HISTORY_DATA_SELECT_FIELD, qFilter.toArray(), null);
        // No grouping and no division by 10000 are done on this path; rows without a salesman are
        // dropped and the total is the sum of the two amounts.
        result =  result
                .where("yrpg_salesman_code is not null and yrpg_salesman_code != 0")
                .select("yrpg_proorg,yrpg_office,yrpg_salesman_code,non_collect yrpg_non_collect,collect yrpg_collect,non_collect+collect yrpg_sum");
        // 关联 "yrpg_exp_totalbusinessrpt" 表，拿项目组织对应的简称
        Set<Long> orgIds = new HashSet<>();
        // Iterates a copy so result survives for the join; gathers the organisation ids to look up
        // short names.
        result.copy().forEach(r -> orgIds.add(r.getLong("yrpg_proorg")));
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_exp_totalbusinessrpt",
                "name simplename,yrpg_org",
                new QFilter[]{
                        new QFilter("yrpg_org", "in", orgIds),
                        new QFilter("yrpg_col_salesteam.number", "in", Arrays.asList("03", "04"))
                },
                null
        );
        // Same short-name join as the current path; distinct keeps one name row per organisation
        // so results are not duplicated.
        result = result.leftJoin(orgDataSet.distinct()).on("yrpg_proorg", "yrpg_org")
                .select(new String[]{
                        "yrpg_proorg", "yrpg_salesman_code", "yrpg_office", "yrpg_non_collect", "yrpg_collect", "yrpg_sum", "simplename yrpg_proorgname",
                }).finish();
        // 关联 "yrpg_peoplesale" 表，拿用户月指标、年度
        Set<Long> userIds = new HashSet<>();
        result.copy().forEach(r -> userIds.add(r.getLong("yrpg_salesman_code")));
        DataSet userDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_peoplesale",
                "org,yrpg_year,yrpg_entryentity.yrpg_userid userid,yrpg_entryentity.yrpg_monindex monindex",
                new QFilter[]{
                        new QFilter("yrpg_billtypefield.number", "in", Arrays.asList("yrpg_peoplesale_BT2", "yrpg_peoplesale_BT3")),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("yrpg_entryentity.yrpg_userid", "in", userIds)
                },
                null
        );
        // Targets are matched to the year of the selected period, not the current year, so a
        // period from an earlier year uses that year's targets.
        String periodyear = filter.getDynamicObject("yrpg_period").getString("periodyear");
        int year = Integer.parseInt(periodyear);
        userDataSet = userDataSet.where(String.format("YEAR(yrpg_year) = %s", year));
        // Same rate expression as the current path, applied to the history amounts; a zero or null
        // monindex yields 0%.
        result = result.leftJoin(userDataSet).on("yrpg_salesman_code", "userid").on("yrpg_proorg", "org").select(
                new String[]{
                        "yrpg_proorg", "yrpg_salesman_code", "yrpg_office", "yrpg_non_collect", "yrpg_collect", "yrpg_sum",
                        "yrpg_proorgname", "monindex yrpg_monindex", "case when monindex = 0 or monindex is null then '0%' else " +
                        "CONCAT(ROUND(yrpg_non_collect/monindex,2)*100,'%') end yrpg_rate"
                }
        ).finish();
        return result;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        boolean isQueryHistory = isQueryHistoryData(getQueryParam().getFilter());
        for (AbstractReportColumn column : columns) {
            // Finds the header group by its template caption, a pattern with placeholders, and
            // fills it in; all other columns pass through unchanged.
            if (new LocaleString("%s月%s日基层医疗学术专员业绩达成情况统计表").equals(column.getCaption())){
                LocalDate today = LocalDate.now();
                int year = today.getYear();
                int month = today.getMonthValue();
                int day = today.getDayOfMonth();
                // The cast requires the column with this caption to be a ReportColumnGroup.
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;
                // History titles use the period name, while current titles use today's year, month
                // and day.
                if (isQueryHistory){
                    DynamicObject period = getQueryParam().getFilter().getDynamicObject("yrpg_period");
                    String name = period.getString("name");
                    reportColumnGroup.setCaption(new LocaleString(String.format("%s基层医疗学术专员业绩达成情况统计表", name)));
                }else {
                    reportColumnGroup.setCaption(new LocaleString(String.format("%s年%s月%s日基层医疗学术专员业绩达成情况统计表", year, month, day)));
                }
            }
        }
        return super.getColumns(columns);
    }

    /**
     * Builds a where expression for the DataSet from the header filter items whose property is in
     * needFields, joining each clause with " and ".
     */
    private String parseTableHeaderFilter(ReportQueryParam reportQueryParam, List<String> needFields) {
        List<FilterItemInfo> headFilters = reportQueryParam.getFilter().getTableHeadFilterItems();
        StringBuilder sb = new StringBuilder();
        for (FilterItemInfo info : headFilters) {
            String propName = info.getPropName();
            String compareType = info.getCompareType();
            // Single quotes are doubled so a value such as O'Neil stays inside its quoted literal.
            String value = escapeLiteral(info.getValue());
            if (needFields.contains(propName)) {
                switch (compareType) {
                    case "=":
                        sb.append(propName).append(" = '").append(value).append("'").append(" and ");
                        break;
                    case "like":
                        // 追加后缀匹配条件，同时追加包含匹配条件
                        sb.append(propName).append(" ").append(compareType).append(" '%").append(value).append("'").append(" and ");
                        sb.append(propName).append(" ").append(compareType).append(" '%").append(value).append("%'").append(" and ");
                        break;
                    // The capitalisation lIKE is matched as it stands and becomes a prefix match,
                    // value followed by %.
                    case "lIKE":
                        sb.append(propName).append(" ").append(compareType).append(" '").append(value).append("%'").append(" and ");
                        break;
                    case "<>":
                        sb.append(propName).append(" ").append("!=").append(" '").append(value).append("'").append(" and ");
                        break;
                    case "ISNULL":
                        // The or here is wrapped in parentheses, so joining this clause to others
                        // with and does not change which rows match.
                        sb.append("(").append(propName).append(" is null or ").append(propName).append("=''").append(")").append(" and ");
                        break;
                    case "NOTISNULL":
                        sb.append(propName).append(" is not null and ").append(propName).append("!=''").append(" and ");
                        break;
                    default:
                        // Any other compare type is written as a contains match using the compare
                        // type text itself.
                        sb.append(propName).append(" ").append(compareType).append(" '%").append(value).append("%'").append(" and ");
                        break;
                }
            }
        }
        // Removes the trailing " and " (five characters): one "=" item on yrpg_officename with
        // value A gives "yrpg_officename = 'A'". An empty builder returns null.
        return sb.toString().length() > 5 ? sb.substring(0, sb.length() - 5) : null;
    }

    /**
     * Renders the value with String.valueOf, so a null value becomes the text null before quotes
     * are doubled.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Turns header filter items on salesman or office into QFilters on the source entity; items on
     * other properties and unknown compare types add nothing.
     */
    private List<QFilter> parseTableHeadFilterToQFilter(ReportQueryParam reportQueryParam, List<String> needFields) {
        List<QFilter> qFilters = new ArrayList<>();
        List<FilterItemInfo> headFilters = reportQueryParam.getFilter().getTableHeadFilterItems();
        for (FilterItemInfo info : headFilters) {
            String propName = info.getPropName();
            String compareType = info.getCompareType();
            Object value = info.getValue();
            if (needFields.contains(propName)) {
                // The salesman header filter matches the salesman number; any other listed field,
                // here only yrpg_office, matches the office name.
                String fieldKey = "yrpg_salesman_code".equals(propName) ? "yrpg_salesman_code.number" : "yrpg_office_code.name";
                switch (compareType) {
                    case "=":
                        qFilters.add(new QFilter(fieldKey, "=", value));
                        break;
                    // The three like spellings map to different patterns: like is a suffix match,
                    // LIKE a contains match and lIKE a prefix match.
                    case "like":
                        qFilters.add(new QFilter(fieldKey, "like", "%" + value));
                        break;
                    case "LIKE":
                        qFilters.add(new QFilter(fieldKey, "like", "%" + value + "%"));
                        break;
                    case "lIKE":
                        qFilters.add(new QFilter(fieldKey, "like", value + "%"));
                        break;
                    case "NOT LIKE":
                        qFilters.add(new QFilter(fieldKey, "not like", "%" + value + "%"));
                        break;
                    case "<>":
                        qFilters.add(new QFilter(fieldKey, "!=", value));
                        break;
                    case "ISNULL":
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

    // 功能：获取当前周期和当前日期的日期过滤器
    private QFilter getDateFilter() {
        // 通过名称为 "YXQJ" 的期间类型编号，获取该类型的ID
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        // Requires at least one bd_period_type record numbered YXQJ; periodtype[0] throws if the
        // load returns none.
        long periodtypeid = periodtype[0].getLong("id");
        // 获取当前日期
        Date now = new Date();
        // 根据当前日期和期间类型ID，获取当前周期动态对象
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        // 如果获取到了当前周期，进行日期过滤器的构建
        if (periodByDate != null) {
            // The range starts at the start of the day on which the current period begins.
            Date beginDate = periodByDate.getDate("beginDate");
            Date dayStartTime = DateUtils.getDayStartTime(beginDate);
            // Ends at the end of today rather than the end of the period, so data up to and
            // including today is counted.
            Date dayEndTime = DateUtils.getDayEndTime(now);
            return new QFilter("yrpg_bizdate", ">=", dayStartTime).and(new QFilter("yrpg_bizdate", "<=", dayEndTime));
        } else {
            // 如果没有获取到当前周期，则返回null
            return null;
        }
    }

    // 判断是否查询历史数据
    private boolean isQueryHistoryData(FilterInfo filter) {
        // Returns false when no period is selected or no period contains today, so both cases fall
        // back to current data.
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        Date now = new Date();
        DynamicObject curPeriod = CommonUtils.getPeriodByDate(now, null, periodtypeid);
        // Compares by id, so reselecting the current period counts as current data even if it is
        // chosen explicitly.
        return period != null && curPeriod != null && period.getLong("id") != curPeriod.getLong("id");
    }


}
