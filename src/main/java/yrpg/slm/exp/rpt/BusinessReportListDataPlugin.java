/*
 * Builds a sales report dataset for the report framework. It loads current revenue rows per
 * salesperson and team code, attaches comparison and cumulative figures taken from the same entity
 * under other filters, and then appends one subtotal row per team code and org and one grand-total
 * row per org. Targets from yrpg_totalsale are unpivoted into one row per team code and joined to
 * the subtotals to derive completion percentages; the grand total sums those targets. getMonth
 * supplies the period's month, which scales the cumulative completion rate. Every step passes one
 * DataSet along, narrowing and renaming it with successive select calls, and the final rows are
 * sorted by a string order column.
 */
package yrpg.slm.exp.rpt;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Report data plugin whose query method returns the rows the report displays.
 */
public class BusinessReportListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Entity with per-salesperson revenue records, read by both getsaleteam and getsaleteamPreoid.
     */
    private static final String SALE_TEAM = "yrpg_exp_accountbill";
    /**
     * Entity with per-team target index values, read by gettotalsale.
     */
    private static final String TOTALSALE = "yrpg_totalsale";

    /**
     * Each step reads columns by name from the previous one, so renaming a column means updating
     * every later select, groupBy and join that uses it.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 查询销售团队
        DataSet saleteam = getsaleteam(reportQueryParam);
        // isEmpty is checked on a copy so the original DataSet is still available to the following
        // steps. With no revenue rows, the empty set is returned before the target query or the
        // period lookup runs, so the period and sales-team checks in getMonth and gettotalsale are
        // not reached.
        if (saleteam.copy().isEmpty()) {
            return saleteam;
        }


        // 查询同期数据
        saleteam = getLastYearAndMath(reportQueryParam, saleteam);
        // yrpg_amount_period_year becomes the prior-period amount, and growth is a percentage: an
        // amount of 120 against 100 gives (120-100)/100*100 = 20. yrpg_last_year_real_sales is
        // created here as NULL so the column exists even when getLastMath joins nothing.
        saleteam = saleteam.select(new String[]{
                "id",
                "org",
                "yrpg_period",
                "yrpg_operator",
                "yrpg_amount",
                "yrpg_sale_team_code",
                "yrpg_amount_period_year yrpg_last_period_amount",
                "(yrpg_amount-yrpg_amount_period_year)/yrpg_amount_period_year * 100 yrpg_growth_amount",
                "yrpg_last_period_sales",
                "NULL yrpg_last_year_real_sales"
        });

        //同比过滤器
        ArrayList<QFilter> qFiltersPeriodLastMonth = BusinessReportUtile.filterMethodPeriodAndMath(reportQueryParam, 0, 1);
        // 同比
        saleteam = getLastMath(reportQueryParam, qFiltersPeriodLastMonth, saleteam);
        // Cumulative sales are the current amount plus the amount joined in by getLastMath; for
        // example, 120 + 300 = 420.
        saleteam = saleteam.select(new String[]{
                "id",
                "org",
                "yrpg_period",
                "yrpg_operator",
                "yrpg_amount",
                "yrpg_sale_team_code",
                "yrpg_last_period_amount",
                "yrpg_growth_amount",
                "yrpg_last_year_real_sales",
                "yrpg_last_period_sales",
                "yrpg_amount+yrpg_last_year_real_sales yrpg_cumulative_sales"
        });

        // Drops id and adds yrpg_growth_sales as the percentage change of cumulative sales over
        // yrpg_last_period_sales; for example, (420-400)/400*100 = 5.
        saleteam = saleteam.select(new String[]{
                "org",
                "yrpg_period",
                "yrpg_operator",
                "yrpg_amount",
                "yrpg_sale_team_code",
                "yrpg_last_period_amount",
                "yrpg_growth_amount",
                "yrpg_last_year_real_sales",
                "yrpg_last_period_sales",
                "yrpg_cumulative_sales",
                "(yrpg_cumulative_sales-yrpg_last_period_sales)/yrpg_last_period_sales*100 yrpg_growth_sales"
        });

        // Adds the three target-related columns as empty fields so the detail rows carry the same
        // columns as the subtotal and total rows built later.
        saleteam = saleteam.addNullField(new String[]{
                "yrpg_sale",
                "yrpg_sales_completion",
                "yrpg_completion_rate"
        });

        // Puts an empty yrpg_total label column in front, drops yrpg_period, and reselects
        // yrpg_sale as NULL.
        saleteam = saleteam.select(new String[]{
                "NULL yrpg_total",
                "org",
                "yrpg_period",
                "yrpg_operator",
                "yrpg_amount",
                "yrpg_sale_team_code",
                "yrpg_last_period_amount",
                "yrpg_growth_amount",
                "yrpg_last_year_real_sales",
                "yrpg_last_period_sales",
                "yrpg_cumulative_sales",
                "yrpg_growth_sales",
                "NULL yrpg_sale",
                "yrpg_sales_completion",
                "yrpg_completion_rate"
        });

        // 总销售
        HashMap<String, DataSet> hosAndBaseAndSale = gettotalsale(reportQueryParam);
        // Which keys are present depends on gettotalsale: "hosAndbase" whenever it returns, and
        // "sale" only when team number 02 was chosen.
        Set<String> keys = hosAndBaseAndSale.keySet();
        DataSet gettotalsaleHos = null;
        DataSet gettotalsaleBasePublic = null;
        DataSet gettotalsaleBasePrivate = null;
        DataSet gettotalsaleMonindex = null;
        DataSet totalSendUnion = null;
        // 处理销售
        if (keys.contains("hosAndbase")) {
            // Each target row is spread into three rows, one for each of team codes 01, 03 and 04.
            // Each row carries that team's index column as yrpg_sale_t with the same yrpg_hoscode,
            // so the targets can later be joined by team code.
            DataSet gettotalsale = hosAndBaseAndSale.get("hosAndbase");
            // Each projection starts from its own copy so one source set can feed all three.
            gettotalsaleHos = gettotalsale.copy();
            gettotalsaleHos = gettotalsaleHos.select(new String[]{
                    "'01' yrpg_billtype",
                    "yrpg_sale_hos yrpg_sale_t",
                    "yrpg_hoscode"

            });
            gettotalsaleBasePublic = gettotalsale.copy();
            gettotalsaleBasePublic = gettotalsaleBasePublic.select(new String[]{
                    "'03' yrpg_billtype",
                    "yrpg_sale_basepublic yrpg_sale_t",
                    "yrpg_hoscode"
            });


            gettotalsaleBasePrivate = gettotalsale.copy();
            gettotalsaleBasePrivate = gettotalsaleBasePrivate.select(new String[]{
                    "'04' yrpg_billtype",
                    "yrpg_sale_baseprivate yrpg_sale_t",
                    "yrpg_hoscode"
            });
            // The three projections have the same column names and order, so they stack into one
            // target set.
            totalSendUnion = gettotalsaleHos
                    .union(gettotalsaleBasePublic)
                    .union(gettotalsaleBasePrivate);

        }
        if (keys.contains("sale")) {
            DataSet gettotalsale = hosAndBaseAndSale.get("sale");
            gettotalsaleMonindex = gettotalsale.copy();
            // Retail targets come from the monindex column and are labelled with team code 02.
            gettotalsaleMonindex = gettotalsaleMonindex.select(new String[]{
                    "'02' yrpg_billtype",
                    "yrpg_monindex yrpg_sale_t",
                    "yrpg_hoscode"
            });
            // When only the 02 query ran, its rows alone form the target set.
            if (totalSendUnion != null) {
                totalSendUnion = totalSendUnion.union(gettotalsaleMonindex);
            } else {
                totalSendUnion = gettotalsaleMonindex;
            }


        }


        // 计算合计

        // 此处合计销售团队
        DataSet saleteamSendSum = saleteam.copy().groupBy(new String[]{
                "yrpg_sale_team_code",
                "org"
        })
                .sum("yrpg_amount")
                .sum("yrpg_last_period_amount")
                .sum("yrpg_last_year_real_sales")
                .sum("yrpg_last_period_sales")
                .sum("yrpg_cumulative_sales")
                .finish();
         // Labels each subtotal row by team code: 01 hospital, 02 retail, 03 public primary-level
         // and 04 private primary-level; any other code gets a placeholder label. Here
         // yrpg_growth_sales is a plain difference. The last select of these rows recomputes it as
         // a percentage.
         saleteamSendSum = saleteamSendSum.select(new String[]{
                " CASE\n" +
                        "        WHEN yrpg_sale_team_code = '01' THEN '医院合计："+ "'\n" +
                        "        WHEN yrpg_sale_team_code = '02' THEN '零售合计：'\n" +
                        "        WHEN yrpg_sale_team_code = '03' THEN '基层公立合计：'\n" +
                        "        WHEN yrpg_sale_team_code = '04' THEN '基层民营合计：'\n" +
                        "        ELSE '添加编码'\n" +
                        "    END AS yrpg_total",
                 "org",
                 "null yrpg_operator",
                 "yrpg_amount",
                 "yrpg_sale_team_code",
                 "yrpg_last_period_amount",
                 "(yrpg_amount-yrpg_last_period_amount)/yrpg_last_period_amount*100 yrpg_growth_amount",
                 "yrpg_last_year_real_sales",
                 "yrpg_last_period_sales",
                 "yrpg_cumulative_sales",
                 "yrpg_cumulative_sales - yrpg_last_period_sales yrpg_growth_sales",
                 "NULL yrpg_sale",
                 "NULL yrpg_sales_completion",
                 "NULL yrpg_completion_rate"
        });
        // The month is read only after the empty check; getMonth throws when no period was chosen.
        int month = getMonth(reportQueryParam);
         // Fills yrpg_sale and the completion columns of the subtotal rows from the targets, or
         // leaves them as set above when there are none.
         saleteamSendSum = getsaleteamSendSumAndTotalSend(saleteamSendSum,totalSendUnion,month);
        // 计算总合计
        DataSet saleteamSum = saleteam.copy().groupBy(new String[]{
                "org"
        })
                .sum("yrpg_amount")
                .sum("yrpg_last_period_amount")
                .sum("yrpg_last_year_real_sales")
                .sum("yrpg_last_period_sales")
                .sum("yrpg_cumulative_sales")
                .finish()

                .distinct();
        // Renames the per-org sums with a _sum suffix and computes the grand-total growth
        // percentages from those sums rather than from the row percentages.
        saleteamSum = saleteamSum.select(
                new String[]{
                        "org",
                        "yrpg_amount yrpg_amount_sum",
                        "yrpg_last_period_amount yrpg_last_period_amount_sum",
                        "yrpg_last_year_real_sales yrpg_last_year_real_sales_sum",
                        "yrpg_last_period_sales yrpg_last_period_sales_sum",
                        "yrpg_cumulative_sales yrpg_cumulative_sales_sum",
                        "(yrpg_amount-yrpg_last_period_amount)/yrpg_last_period_amount*100 yrpg_growth_amount_sum",
                        "NULL yrpg_completion_rate_sum",
                        "(yrpg_cumulative_sales-yrpg_last_period_sales)/yrpg_last_period_sales*100 yrpg_growth_sales_sum"
                }
        );
        // Gives the grand-total row its label, a NULL team code and the order value '9999'.
        saleteamSum = saleteamSum.select(new String[]{
                "'总合计：' as yrpg_total",
                "org",
                "NULL yrpg_operator",
                "yrpg_amount_sum yrpg_amount",
                "NULL yrpg_sale_team_code",
                "yrpg_last_period_amount_sum yrpg_last_period_amount",
                "yrpg_growth_amount_sum yrpg_growth_amount",
                "yrpg_last_year_real_sales_sum yrpg_last_year_real_sales",
                "yrpg_last_period_sales_sum yrpg_last_period_sales",
                "yrpg_cumulative_sales_sum yrpg_cumulative_sales",
                "yrpg_growth_sales_sum yrpg_growth_sales",
                "yrpg_completion_rate_sum yrpg_completion_rate",
                "'9999' order"
        });
        // Adds up the targets of all subtotal rows of each org to give the grand-total target.
        DataSet saleteamSendSumMiddle = saleteamSendSum.copy().groupBy(new String[]{
                "org"
        })
                .sum("yrpg_sale")
                .finish();
        // The left join keeps the grand-total row even when there is no target. Sales completion
        // is amount over target: 600/2000*100 = 30. The rate concatenates month*100 into the
        // expression text, so for month 3 it reads yrpg_cumulative_sales/yrpg_sale*300, and
        // 500/2000*300 = 75. A zero target yields 0 instead of a division.
        saleteamSum = saleteamSum.leftJoin(saleteamSendSumMiddle).on("org","org")
                .select(new String[]{
                        "yrpg_total",
                        "org",
                        "NULL yrpg_operator",
                        "yrpg_amount",
                        "NULL yrpg_sale_team_code",
                        "yrpg_last_period_amount",
                        "yrpg_growth_amount",
                        "yrpg_last_year_real_sales",
                        "yrpg_last_period_sales",
                        "yrpg_cumulative_sales",
                        "yrpg_growth_sales",
                        "yrpg_sale",
                        " CASE " +
                                "       WHEN yrpg_sale = 0 THEN 0" +
                                "        ELSE yrpg_amount/yrpg_sale*100" +
                                "    END AS yrpg_sales_completion",
                        " CASE " +
                                "       WHEN yrpg_sale = 0 THEN 0" +
                                " " +
                                "        ELSE yrpg_cumulative_sales/yrpg_sale*"+(month*100) +
                                "    END AS yrpg_completion_rate",
                        "'9999' order"
                })
                 .finish() ;
        // 数据匹配成新接口
        saleteam  = saleteam.select(new String[]{
                "NULL yrpg_total",
                "org",
                "yrpg_operator",
                "yrpg_amount",
                "yrpg_sale_team_code",
                "yrpg_last_period_amount",
                "yrpg_growth_amount",
                "yrpg_last_year_real_sales",
                "yrpg_last_period_sales",
                "yrpg_cumulative_sales",
                "yrpg_growth_sales",
                "yrpg_sale",
                "yrpg_sales_completion",
                "yrpg_completion_rate",
                " CASE\n" +
                        "        WHEN yrpg_sale_team_code = '01' THEN '1'\n" +
                        "        WHEN yrpg_sale_team_code = '02' THEN '3'\n" +
                        "        WHEN yrpg_sale_team_code = '03' THEN '5'\n" +
                        "        WHEN yrpg_sale_team_code = '04' THEN '7'\n" +
                        "        ELSE '添加编码'\n" +
                        "    END AS order"
        });
        // Recomputes both growth figures of the subtotal rows as percentages from their summed
        // columns. The order values interleave detail and subtotal rows. Team 01 detail rows get
        // '1' and its subtotal gets '2', team 02 gets '3' and '4', and so on up to '8', so each
        // subtotal follows its team's rows.
        saleteamSendSum = saleteamSendSum.select(new String[]{
                "yrpg_total",
                "org",
                "null yrpg_operator",
                "yrpg_amount",
                "yrpg_sale_team_code",
                "yrpg_last_period_amount",
                "(yrpg_amount-yrpg_last_period_amount)/yrpg_last_period_amount*100 yrpg_growth_amount",
                "yrpg_last_year_real_sales",
                "yrpg_last_period_sales",
                "yrpg_cumulative_sales",
                "(yrpg_cumulative_sales-yrpg_last_period_sales)/yrpg_last_period_sales*100 yrpg_growth_sales",
                "yrpg_sale",
                "yrpg_sales_completion",
                "yrpg_completion_rate",
                " CASE\n" +
                        "        WHEN yrpg_sale_team_code = '01' THEN '2'\n" +
                        "        WHEN yrpg_sale_team_code = '02' THEN '4'\n" +
                        "        WHEN yrpg_sale_team_code = '03' THEN '6'\n" +
                        "        WHEN yrpg_sale_team_code = '04' THEN '8'\n" +
                        "        ELSE '添加编码'\n" +
                        "    END AS order"
        });
        // All three sets list the same fifteen columns in the same order, so their rows line up in
        // the union. order is a string, and '9999' compares after '1' through '8', so each org's
        // grand total sorts last.
        saleteam = saleteam.union(saleteamSendSum)
                .union(saleteamSum)
                .orderBy(new String[]{
                        "order"
                });
        return saleteam;

    }

    /**
     * Joins subtotal rows to the unpivoted targets by matching team code to the bill-type label
     * and org to yrpg_hoscode. The left join keeps subtotals that have no matching target, and
     * more than one matching target row yields more than one subtotal row. When there are no
     * targets, the input comes back unchanged and yrpg_sale and the completion columns stay NULL.
     */
    private DataSet getsaleteamSendSumAndTotalSend(DataSet saleteamSendSum, DataSet gettotalsaleSend,int month) {
        // The emptiness test runs on a copy so the set can still be joined afterwards.
        if (gettotalsaleSend != null && !gettotalsaleSend.copy().isEmpty()) {
             // Completion is computed as in the grand total but against each team's own
             // yrpg_sale_t: an amount of 150 against a target of 500 gives 30.
             saleteamSendSum  = saleteamSendSum.leftJoin(gettotalsaleSend)
                     .on("yrpg_sale_team_code","yrpg_billtype")
                     .on("org","yrpg_hoscode")
                     .select(new String[]{
                     "yrpg_total",
                     "org",
                     "null yrpg_operator",
                     "yrpg_amount",
                     "yrpg_sale_team_code",
                     "yrpg_last_period_amount",
                     " CASE" +
                             "        WHEN yrpg_sale = 0 THEN 0" +
                             "        ELSE (yrpg_amount-yrpg_last_period_amount)/yrpg_last_period_amount*100" +
                             "    END AS yrpg_growth_amount",
                     "yrpg_last_year_real_sales",
                     "yrpg_last_period_sales",
                     "yrpg_cumulative_sales",
                     "yrpg_cumulative_sales - yrpg_last_period_sales yrpg_growth_sales",
                     "yrpg_sale_t yrpg_sale",
                     " CASE" +
                             "        WHEN yrpg_sale_t = 0 THEN 0" +
                             "        ELSE yrpg_amount/yrpg_sale_t*100" +
                             "    END AS yrpg_sales_completion",
                     " CASE" +
                             "        WHEN yrpg_sale_t = 0 THEN 0" +
                             " " +
                             "        ELSE yrpg_cumulative_sales/yrpg_sale_t*"+(month*100) +
                             "    END AS yrpg_completion_rate"
             }) .finish();


             return saleteamSendSum;
        } else {
            return saleteamSendSum;
        }


    }

    /**
     * Returns the calendar month (1–12) of the chosen period's begindate in the JVM default time
     * zone; for example, a begin date in March gives 3. Throws KDBizException when the yrpg_period
     * filter is empty.
     */
    private static int getMonth(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        if (period == null) {
            throw  new KDBizException("请填写期间");
        }
        // Reloads the period record by its primary key and entity name to read begindate.
        DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
        Date begindate = periodBill.getDate("begindate");
        Instant begindateInstant = begindate.toInstant();
        LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
        int month = begindateLocalDateTime.getMonth().getValue();
        return month;
    }

    /**
     * Fills yrpg_last_year_real_sales from revenue rows that match on salesperson code and team
     * code under the given filters. When the query returns nothing, the input is returned as is
     * and the column keeps the NULL set by the caller.
     */
    private DataSet getLastMath(ReportQueryParam reportQueryParam, ArrayList<QFilter> qFiltersPeriodLastMonth, DataSet saleteam) {
        DataSet saleteampPreoidLastMonth = getsaleteamPreoid(qFiltersPeriodLastMonth);
        if (!saleteampPreoidLastMonth.copy().isEmpty()) {
            saleteampPreoidLastMonth = saleteampPreoidLastMonth.select(new String[]{
                    "yrpg_operator_period yrpg_operator_period_lastmath",
                    "yrpg_sale_team_code_period yrpg_sale_team_code_period_lastmath",
                    "yrpg_amount_period yrpg_amount_period_lastmath"
            });
            // The left join keeps every current row; a row with no match gets a NULL amount.
            saleteam = saleteam.leftJoin(saleteampPreoidLastMonth).on("yrpg_operator", "yrpg_operator_period_lastmath").on("yrpg_sale_team_code", "yrpg_sale_team_code_period_lastmath")
                    .select(new String[]{
                            "id",
                            "org",
                            "yrpg_period",
                            "yrpg_operator",
                            "yrpg_amount",
                            "yrpg_sale_team_code",
                            "yrpg_last_period_amount",
                            "yrpg_amount_period_lastmath yrpg_last_year_real_sales",
                            "yrpg_growth_amount",
                            "yrpg_last_period_sales"
                    })
                    .finish();
        }
        return saleteam;
    }

    /**
     * Adds the prior-period amount and yrpg_last_period_sales. The first query uses filters built
     * with arguments (1, 0) and gives an amount per salesperson and team. If it has rows, a second
     * query built with (1, 1) is joined to it, and yrpg_last_period_sales becomes the sum of both
     * amounts, for example 250 + 150 = 400.
     */
    private DataSet getLastYearAndMath(ReportQueryParam reportQueryParam, DataSet saleteam) {
        // 去年同期过滤器
        ArrayList<QFilter> qFiltersPeriod = BusinessReportUtile.filterMethodPeriodAndMath(reportQueryParam, 1, 0);
        // 查询同期
        DataSet saleteampPreoid = null;
        // The filter builder can return null here, in which case no query runs and the else branch
        // supplies NULL columns.
        if (qFiltersPeriod != null) {
            saleteampPreoid = getsaleteamPreoid(qFiltersPeriod);
        }
        if (saleteampPreoid != null && !saleteampPreoid.copy().isEmpty()) {
            // The _year suffixes keep these columns apart from the _lastyearmath columns in the
            // join that follows.
            saleteampPreoid = saleteampPreoid.select(new String[]{
                    "id_period",
                    "yrpg_operator_period yrpg_operator_period_year",
                    "yrpg_amount_period yrpg_amount_period_year",
                    "yrpg_sale_team_code_period yrpg_sale_team_code_period_year"
            });
            // 去年同比过滤器
            ArrayList<QFilter> qFiltersPeriodLastYearMath = BusinessReportUtile.filterMethodPeriodAndMath(reportQueryParam, 1, 1);
            // 查询同季过滤器
            DataSet saleteampPreoidLastYearMath = getsaleteamPreoid(qFiltersPeriodLastYearMath);
            // The second query also joins by salesperson code and team code only.
            if (!saleteampPreoidLastYearMath.copy().isEmpty()) {
                saleteampPreoidLastYearMath = saleteampPreoidLastYearMath.select(new String[]{
                        "id_period",
                        "yrpg_operator_period yrpg_operator_period_lastyearmath",
                        "yrpg_amount_period yrpg_amount_period_lastyearmath",
                        "yrpg_sale_team_code_period yrpg_sale_team_code_period_lastyearmath"
                });
                // 同期与同季匹配
                saleteampPreoid = saleteampPreoid.leftJoin(saleteampPreoidLastYearMath).on("yrpg_operator_period_year", "yrpg_operator_period_lastyearmath").on("yrpg_sale_team_code_period_year", "yrpg_sale_team_code_period_lastyearmath").select(new String[]{
                        "yrpg_operator_period_year",
                        "yrpg_amount_period_year",
                        "yrpg_operator_period_lastyearmath",
                        "yrpg_amount_period_lastyearmath",
                        "yrpg_sale_team_code_period_year",
                        "yrpg_amount_period_year+yrpg_amount_period_lastyearmath yrpg_last_period_sales"
                }).finish();
                //销售团队与同期匹配
                saleteam = saleteam.leftJoin(saleteampPreoid).on("yrpg_operator", "yrpg_operator_period_year").on("yrpg_sale_team_code", "yrpg_sale_team_code_period_year").select(new String[]{
                        "id",
                        "org",
                        "yrpg_period",
                        "yrpg_operator",
                        "yrpg_amount",
                        "yrpg_sale_team_code",
                        "yrpg_operator_period_year",
                        "yrpg_amount_period_year",
                        "yrpg_last_period_sales"
                }).finish();


            } else {
                // With no second-query rows, the first amount alone serves as
                // yrpg_last_period_sales.
                saleteam = saleteam.leftJoin(saleteampPreoid).on("yrpg_operator", "yrpg_operator_period_year").on(
                        "yrpg_sale_team_code", "yrpg_sale_team_code_period_year").select(
                        new String[]{
                                "id",
                                "org",
                                "yrpg_period",
                                "yrpg_operator",
                                "yrpg_amount",
                                "yrpg_sale_team_code",
                                "yrpg_operator_period_year",
                                "yrpg_amount_period_year",
                                "yrpg_amount_period_year  yrpg_last_period_sales"
                        }
                ).finish();
            }

        } else {
            // Keeps the column names of the joined branches and adds NULL comparison columns, so
            // the caller's select finds every name it reads.
            saleteam = saleteam.select(
                    new String[]{
                            "id",
                            "org",
                            "yrpg_period",
                            "yrpg_operator",
                            "yrpg_amount",
                            "yrpg_sale_team_code",
                            "NULL yrpg_operator_period_year",
                            "NULL yrpg_amount_period_year",
                            "NULL yrpg_last_period_sales",
                            "NULL yrpg_last_year_real_sales"
                    }
            );
        }
        return saleteam;
    }

    /**
     * Returns up to two target sets from yrpg_totalsale, keyed "hosAndbase" and "sale". At least
     * one sales team must be chosen in yrpg_sales_multeam, otherwise it throws. The query for bill
     * type yrpg_totalsale_BT then always runs, and the query for yrpg_totalsale_sale_BT runs only
     * when team number 02 is among the choices.
     */
    private HashMap<String, DataSet> gettotalsale(ReportQueryParam reportQueryParam) {
        ArrayList<QFilter> qFilters = BusinessReportUtile.filterMethodTotalsale(reportQueryParam);
        FilterInfo filter = reportQueryParam.getFilter();
        QFilter qFilterSale = null;
        QFilter qFilterBaesAndHos = null;
        DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
        if (salesTeam != null && salesTeam.size() > 0) {
            // The team numbers are collected only to test whether 02 was chosen.
            List<String> salesTeamNumbers = salesTeam.stream()
                    .map(item -> item.getString("number"))
                    .collect(Collectors.toList());
            qFilterBaesAndHos = new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_BT");
            if (salesTeamNumbers.contains("02")) {
                qFilterSale = new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_sale_BT");
            }

        } else {
            throw new KDBizException("请填写销售队伍");
        }
        // The status filter is added to the shared list before it is copied, so both queries apply
        // it.
        qFilters.add(new QFilter("yrpg_billstatusfield1", "=",'A'));
        // Each query gets its own copy of the filters, so one bill-type filter does not end up in
        // the other query.
        ArrayList<QFilter> qFilters1 = new ArrayList<>();
        qFilters1.addAll(qFilters);
        ArrayList<QFilter> qFilters2 = new ArrayList<>();
        qFilters2.addAll(qFilters);
        // Both queries read the same columns; the caller picks the index columns that belong to
        // each key.
        StringBuffer fyhsFileds = new StringBuffer();
        fyhsFileds.append("entryentity.yrpg_hosindex yrpg_sale_hos,");//医院
        fyhsFileds.append("entryentity.yrpg_basepublicindex yrpg_sale_basepublic,");//基层公立
        fyhsFileds.append("entryentity.yrpg_baseprivateindex yrpg_sale_baseprivate,");//基层民营
        fyhsFileds.append("entryentity.yrpg_monindex yrpg_monindex,");//零售
        fyhsFileds.append("yrpg_billtypefield.number yrpg_billtype,");
        fyhsFileds.append("entryentity.yrpg_hoscode yrpg_hoscode");
        HashMap<String, DataSet> datasets = new HashMap<>();


        // The rows from the sale bill-type query are stored under "sale", and those from the other
        // query under "hosAndbase".
        if (qFilterSale != null) {
            qFilters1.add(qFilterSale);
            DataSet hosAndbase = QueryServiceHelper.queryDataSet(this.getClass().getName(), TOTALSALE, fyhsFileds.toString(), qFilters1.toArray(new QFilter[0]), null);
            datasets.put("sale", hosAndbase);
        }
        if (qFilterBaesAndHos != null) {
            qFilters2.add(qFilterBaesAndHos);
            DataSet saleDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), TOTALSALE, fyhsFileds.toString(), qFilters2.toArray(new QFilter[0]), null);
            datasets.put("hosAndbase", saleDataset);
        }

        return datasets;

    }

    /**
     * Loads the current revenue rows with filters from BusinessReportUtile.filterMethod. It
     * renames fields to the names the rest of the report uses: salesman code as yrpg_operator,
     * revenue as yrpg_amount and team number as yrpg_sale_team_code.
     */
    private DataSet getsaleteam(ReportQueryParam reportQueryParam) {
        ArrayList<QFilter> qFilters = BusinessReportUtile.filterMethod(reportQueryParam);
        StringBuffer fyhsFileds = new StringBuffer();
        fyhsFileds.append("id,");
        fyhsFileds.append("yrpg_salesman_code as yrpg_operator,");
        fyhsFileds.append("yrpg_sale_revenue as yrpg_amount,");
        fyhsFileds.append("yrpg_sale_team_code.number yrpg_sale_team_code,");
        fyhsFileds.append("org,");
        fyhsFileds.append("yrpg_period");
        DataSet saleTeam = QueryServiceHelper.queryDataSet(this.getClass().getName(), SALE_TEAM, fyhsFileds.toString(), qFilters.toArray(new QFilter[0]), null);
        return saleTeam;

    }


    /**
     * Runs the comparison query for getLastYearAndMath and getLastMath. It reads the same entity
     * as getsaleteam but suffixes its columns with _period, so the results can be joined to the
     * current rows without name clashes. It reads no org or period column, so callers match rows
     * by salesperson and team code only.
     */
    private DataSet  getsaleteamPreoid(ArrayList<QFilter> qFiltersPeriod) {

        StringBuffer fyhsFiledsPeriod = new StringBuffer();
        fyhsFiledsPeriod.append("id id_period,");
        fyhsFiledsPeriod.append("yrpg_salesman_code yrpg_operator_period,");
        fyhsFiledsPeriod.append("yrpg_sale_team_code.number yrpg_sale_team_code_period,");
        fyhsFiledsPeriod.append("yrpg_sale_revenue yrpg_amount_period");

        DataSet saleTeamPeriod = QueryServiceHelper.queryDataSet(this.getClass().getName(), SALE_TEAM, fyhsFiledsPeriod.toString(), qFiltersPeriod.toArray(new QFilter[0]), null);
        return saleTeamPeriod;
    }
}
