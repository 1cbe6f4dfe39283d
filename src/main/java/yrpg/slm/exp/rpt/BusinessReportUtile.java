/*
 * Builds lists of QFilter conditions from a report query's filter fields: the province org, the
 * selected sales teams and the period. filterMethod requires all three and throws KDBizException
 * for the first one missing. filterMethodTotalsale needs only the org. The two period-shifting
 * methods treat each field as optional: they load the chosen period, move its begin and end dates
 * back by the given years and months, find the bd_period with exactly those dates, and filter on
 * its id. Every list that is returned includes billstatus = C.
 */
package yrpg.slm.exp.rpt;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessReportUtile {

    // 报表过滤
    public static ArrayList<QFilter> filterMethod(ReportQueryParam reportQueryParam){
        // Checks run in the order sales teams, org, period, so the first missing field decides
        // which message is thrown; nothing is returned partially filled.
        ArrayList<QFilter> qFilters=new ArrayList<>();

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("yrpg_orgfield");
        DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
        if (salesTeam != null && salesTeam.size() > 0){
            // Team ids are read from the "id" field and put through a raw cast so the List<Long>
            // can be passed as the List<Object> for the "in" condition.
            List<Object> salesTeamIds = (List)salesTeam.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

            qFilters.add(new QFilter("yrpg_sale_team_code.id","in",salesTeamIds));
            DynamicObject period = filter.getDynamicObject("yrpg_period");
            if ( org!=null){
                qFilters.add(new QFilter("org.id","=",org.getPkValue()));

                if (period!=null){
                    qFilters.add(new QFilter("yrpg_period.id","=",period.getPkValue()));
                    qFilters.add(new QFilter("billstatus","=","C"));
                }else throw new KDBizException("请填写期间");
            }else throw new KDBizException("请填写省组织");
        }else throw new KDBizException("请填写销售队伍");
        return qFilters;
    }

    /**
     * Sales team and period in the filter are ignored here, and the org is matched against the
     * entry rows' yrpg_hoscode rather than against org.id.
     */
    public static ArrayList<QFilter> filterMethodTotalsale(ReportQueryParam reportQueryParam){
        ArrayList<QFilter> qFilters=new ArrayList<>();

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("yrpg_orgfield");
        if ( org!=null){
                qFilters.add(new QFilter("entryentity.yrpg_hoscode.id","=",org.getPkValue()));
                qFilters.add(new QFilter("billstatus","=","C"));
            }else throw new KDBizException("请填写省组织");
        return qFilters;
    }

    // 报表过滤
    public static ArrayList<QFilter> filterMethodPeriodAndMath(ReportQueryParam reportQueryParam,Integer year,Integer math){
        ArrayList<QFilter> qFilters=new ArrayList<>();

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("yrpg_orgfield");
        DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
        if (salesTeam != null && salesTeam.size() > 0){
            List<Object> salesTeamIds = salesTeam.stream().map(item -> item.getPkValue()).collect(Collectors.toList());

            qFilters.add(new QFilter("yrpg_sale_team_code.id","in",salesTeamIds));
        }

        DynamicObject period = filter.getDynamicObject("yrpg_period");
        if ( org!=null){
            qFilters.add(new QFilter("org.id","=",org.getPkValue()));
        }
        if (period!=null) {
            // Reloads the period by its id and entity type to read begindate and enddate.
            DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
            Date begindate = periodBill.getDate("begindate");
            Date enddate = periodBill.getDate("enddate");
            Instant begindateInstant = begindate.toInstant();
            Instant enddateInstant = enddate.toInstant();
            // Both dates are converted in the JVM's default time zone, so the shifted values keep
            // their time of day and are built in that zone.
            LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
            LocalDateTime enddateLocalDateTime = LocalDateTime.ofInstant(enddateInstant, ZoneId.systemDefault());

            // 减年份
            LocalDateTime begindateLocalDateNew = begindateLocalDateTime.minusYears(year);
            LocalDateTime enddateLocalDateNew = enddateLocalDateTime.minusYears(year);

            // 减月份
            LocalDateTime begindateLocalDateYearMath = begindateLocalDateNew.minusMonths(math);
            // minusMonths clamps to the month's last valid day, and an end date on its month's
            // last day is moved to the shifted month's last day. Shifting 04-30 back by one month
            // gives 03-31, and 03-31 gives 02-28 or 02-29.
            LocalDateTime enddateLocalDateYearMath = enddateLocalDateNew.minusMonths(math);
            // The test uses the original end date, not the shifted one. For 2024-02-01..2024-02-29
            // with year 0 and math 1, minusMonths gives 2024-01-29; because 29 is February's last
            // day, the end becomes 2024-01-31 and the begin date is 2024-01-01.
            if (enddateLocalDateTime.getDayOfMonth() == enddateLocalDateTime.toLocalDate().lengthOfMonth()) {
                enddateLocalDateYearMath = enddateLocalDateYearMath.withDayOfMonth(enddateLocalDateYearMath.toLocalDate().lengthOfMonth());
            }

            // 查询Period-->获取上期期间
            DynamicObject periodBillNew = BusinessDataServiceHelper.loadSingle(
                    "bd_period",
                    "id",
                    new QFilter[]{new QFilter("begindate", "=", begindateLocalDateYearMath),
                            new QFilter("enddate", "=", enddateLocalDateYearMath)});
            // If no period matches exactly, the filter matches no period rather than failing.
            if (periodBillNew != null) {
                // The lookup needs both begindate and enddate to be equal, time of day included,
                // so a period stored with different times is not found.
                qFilters.add(new QFilter("yrpg_period.id", "=", periodBillNew.getPkValue()));
            } else {
                qFilters.add(new QFilter("yrpg_period.id", "=", 0L));
            }

         }

        // This is added whether or not a period was chosen, so even with no other filters the list
        // keeps only rows whose billstatus is C.
        qFilters.add(new QFilter("billstatus","=","C"));

        return qFilters;
    }


    // 报表过滤
    public static ArrayList<QFilter> filterMethodByPeriod(ReportQueryParam reportQueryParam,Integer year,Integer month){
        ArrayList<QFilter> qFilters=new ArrayList<>();

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("yrpg_orgfield");
        DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
        if (salesTeam != null && salesTeam.size() > 0){
            List<Object> salesTeamIds = salesTeam.stream().map(item -> item.getPkValue()).collect(Collectors.toList());

            qFilters.add(new QFilter("yrpg_sale_team_code.id","in",salesTeamIds));
        }

        DynamicObject period = filter.getDynamicObject("yrpg_period");
        if ( org!=null){
            qFilters.add(new QFilter("org.id","=",org.getPkValue()));
        }
        if (period!=null) {
            // Loads the full period record to get its begin and end dates.
            DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
            Date begindate = periodBill.getDate("begindate");
            Date enddate = periodBill.getDate("enddate");
            Instant begindateInstant = begindate.toInstant();
            Instant enddateInstant = enddate.toInstant();
            LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
            LocalDateTime enddateLocalDateTime = LocalDateTime.ofInstant(enddateInstant, ZoneId.systemDefault());

            // 减年份
            LocalDateTime begindateLocalDateNew = begindateLocalDateTime.minusYears(year);
            LocalDateTime enddateLocalDateNew = enddateLocalDateTime.minusYears(year);

            // 减月份
            LocalDateTime begindateLocalDateYearMath = begindateLocalDateNew.minusMonths(month);
            LocalDateTime enddateLocalDateYearMath = enddateLocalDateNew.minusMonths(month);
            // For 2024-02-01..2024-02-29 with year 1 and month 0, minusYears clamps the end to
            // 2023-02-28. That is already its month's last day, so the end stays there and the
            // begin date becomes 2023-02-01.
            if (enddateLocalDateTime.getDayOfMonth() == enddateLocalDateTime.toLocalDate().lengthOfMonth()) {
                enddateLocalDateYearMath = enddateLocalDateYearMath.withDayOfMonth(enddateLocalDateYearMath.toLocalDate().lengthOfMonth());
            }

            // 查询Period-->获取上期期间
            DynamicObject periodBillNew = BusinessDataServiceHelper.loadSingle(
                    "bd_period",
                    "id",
                    new QFilter[]{new QFilter("begindate", "=", begindateLocalDateYearMath),
                            new QFilter("enddate", "=", enddateLocalDateYearMath)});
            // If no bd_period has exactly the shifted dates, an id-0 condition takes its place.
            if (periodBillNew != null) {
                qFilters.add(new QFilter("yrpg_period.id", "=", periodBillNew.getPkValue()));
            } else {
                qFilters.add(new QFilter("yrpg_period.id", "=", 0L));
            }

        }

        // This is always added last, after any team, org and period conditions.
        qFilters.add(new QFilter("billstatus","=","C"));

        return qFilters;
    }

}
