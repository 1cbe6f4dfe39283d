package yrpg.slm.exp.plugin.report;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class TotalBusinessReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * The class name is the tag passed with every queryDataSet call in this plugin.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * 按销售团队、组织汇总已审核的报表调整单调整数（单位：万元）
     */
    private DataSet getAjustInvoicing(ArrayList saleteamlist, long periodid,
                                      DynamicObject lastYearPeriodByDate, ArrayList<Long> lastAllMonthPeriod, ArrayList lastYearAllMonthPeriod){
        // 调整数
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // This is the current-period slice: it uses the single period id passed in. Each block
        // below differs only in the period condition (this id, the id of lastYearPeriodByDate, or
        // one of the two period lists), the adjust type code and the output alias.
        invoiceFilter.and("yrpg_period", "=", periodid);
        // All blocks read only bills of this bill type and, through the next conditions, only
        // status C. Other bills of yrpg_exp_accountbill never contribute.
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // Adjust type 04 feeds the adjustamount family of columns, and 08 feeds the matching
        // "last" columns. Among the other families, 01/07 feed the lx columns, 05/06 feed the act
        // columns and 02/03 feed the lxact columns.
        invoiceFilter.and("yrpg_adjust_type", "=", "04");
        invoiceFilter.and("billstatus", "=", "C");
        // The amount is divided by 10000 in the query, so every figure this method returns is in
        // units of ten thousand: an adjust amount of 125000 becomes 12.5. The period is selected
        // but dropped by the groupBy below, which keeps only the two keys and the sum.
        String invoiceField = "yrpg_adjust_amount/10000 adjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField, new QFilter[]{invoiceFilter}, null);
        // This sums per sales team number and org, so each key pair appears at most once before
        // joining. Without this, a full join of two ungrouped sets would multiply rows, for
        // example three bills on one side and two on the other giving six rows, and would inflate
        // any later total.
        invoiceDataSet = invoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("adjustamount").finish();

        // 上年调整数
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // This uses the same period id as the block above. It differs only by adjust type 08, so
        // the "last" column here comes from the type code, not from a different period.
        lastinvoiceFilter.and("yrpg_period", "=", periodid);
        lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        lastinvoiceFilter.and("billstatus", "=", "C");
        String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField, new QFilter[]{lastinvoiceFilter}, null);
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lastadjustamount").finish();
        // After a full join, a key that exists only in the right-hand set leaves the left copy of
        // yrpg_sale_team_code and org null. The right copies are therefore renamed saleteam and
        // borg, so both keys survive side by side. They are merged again in the select that
        // follows.
        invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","yrpg_sale_team_code","org"},new String[]{"lastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        // This rebuilds one key pair per row, taking the left value when present and the right one
        // otherwise. Every later join matches on yrpg_sale_team_code and org, so a row whose keys
        // stayed null here would match nothing further on and would surface with null keys in the
        // result. The amount column from the side that had no row stays null rather than zero.
        invoiceDataSet = invoiceDataSet.select(new String[]{
                "adjustamount",
                "lastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 年调整数
        QFilter yearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // lastYearPeriodByDate must be non-null; getLong on a null reference throws a
        // NullPointerException before any query runs. Only its id is used, as a single period.
        yearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        yearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        yearinvoiceFilter.and("yrpg_adjust_type", "=", "04");
        yearinvoiceFilter.and("billstatus", "=", "C");
        String yearinvoiceField = "yrpg_adjust_amount/10000 yearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet yearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", yearinvoiceField, new QFilter[]{yearinvoiceFilter}, null);
        yearinvoiceDataSet = yearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("yearadjustamount").finish();

        // 上年年调整数
        QFilter yearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        yearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        yearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        yearlastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        yearlastinvoiceFilter.and("billstatus", "=", "C");
        String yearlastinvoiceField = "yrpg_adjust_amount/10000 yearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet yearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", yearlastinvoiceField, new QFilter[]{yearlastinvoiceFilter}, null);
        yearlastinvoiceDataSet = yearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("yearlastadjustamount").finish();

        // This follows the same pattern as the first pair. The right-hand keys are renamed to
        // avoid clashing with the left names, then merged by the CASE select below.
        yearinvoiceDataSet= yearinvoiceDataSet.fullJoin(yearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"yearadjustamount","yrpg_sale_team_code","org"},new String[]{"yearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        yearinvoiceDataSet = yearinvoiceDataSet.select(new String[]{
                "yearadjustamount",
                "yearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // This is the second level of merging: the period pair (types 04/08) is joined with the
        // year pair, and each side already carries one coalesced key. The left list gives the
        // column order: left amounts first, then the right ones.
        invoiceDataSet = invoiceDataSet.fullJoin(yearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"yearadjustamount","yearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 月调整数
        QFilter monthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // lastAllMonthPeriod is used with "in", so every period id in the list contributes to one
        // summed value per team and org. Amounts from several months add up here instead of
        // staying separate.
        monthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        monthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthinvoiceFilter.and("yrpg_adjust_type", "=", "04");
        monthinvoiceFilter.and("billstatus", "=", "C");
        String monthinvoiceField = "yrpg_adjust_amount/10000 monthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthinvoiceField, new QFilter[]{monthinvoiceFilter}, null);
        monthinvoiceDataSet = monthinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthadjustamount").finish();

        // 本月上年调整数
        QFilter monthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        monthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        monthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthlastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        monthlastinvoiceFilter.and("billstatus", "=", "C");
        String monthlastinvoiceField = "yrpg_adjust_amount/10000 monthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthlastinvoiceField, new QFilter[]{monthlastinvoiceFilter}, null);
        monthlastinvoiceDataSet = monthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthlastadjustamount").finish();

        monthinvoiceDataSet = monthinvoiceDataSet.fullJoin(monthlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"monthadjustamount","yrpg_sale_team_code","org"},new String[]{"monthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        monthinvoiceDataSet = monthinvoiceDataSet.select(new String[]{
                "monthadjustamount",
                "monthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年调整数
        QFilter monthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // This block reads lastYearAllMonthPeriod, the second list parameter. It is the raw
        // ArrayList, like saleteamlist, so its element type is not checked at compile time.
        monthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        monthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthyearinvoiceFilter.and("yrpg_adjust_type", "=", "04");
        monthyearinvoiceFilter.and("billstatus", "=", "C");
        String monthyearinvoiceField = "yrpg_adjust_amount/10000 monthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthyearinvoiceField, new QFilter[]{monthyearinvoiceFilter}, null);
        monthyearinvoiceDataSet = monthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthyearadjustamount").finish();

        // 本月上年同期调整数
        QFilter monthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        monthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        monthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        monthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        monthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String monthyearlastinvoiceField = "yrpg_adjust_amount/10000 monthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet monthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", monthyearlastinvoiceField, new QFilter[]{monthyearlastinvoiceFilter}, null);
        monthyearlastinvoiceDataSet = monthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("monthyearlastadjustamount").finish();

        monthyearinvoiceDataSet = monthyearinvoiceDataSet.fullJoin(monthyearlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"monthyearadjustamount","yrpg_sale_team_code","org"},new String[]{"monthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        monthyearinvoiceDataSet = monthyearinvoiceDataSet.select(new String[]{
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // This merges the two month-list pairs, so the month family holds four columns before it
        // meets the period and year family.
        monthinvoiceDataSet = monthinvoiceDataSet.fullJoin(monthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"monthadjustamount","monthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"monthyearadjustamount","monthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        monthinvoiceDataSet = monthinvoiceDataSet.select(new String[]{"monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // The period, year and month families of types 04/08 meet here. A team and org pair that
        // appears in any one of them produces one row, and its other columns stay null.
        invoiceDataSet = invoiceDataSet.fullJoin(monthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 零星调整数
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // The lx family repeats the structure of the first family with adjust types 01 and 07. Its
        // columns are prefixed lx so they stay distinct when all families are combined.
        lxinvoiceFilter.and("yrpg_period", "=", periodid);
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxinvoiceFilter.and("billstatus", "=", "C");
        String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxadjustamount").finish();


        // 上年零星调整数
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period", "=", periodid);
        lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxlastinvoiceFilter.and("billstatus", "=", "C");
        String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet =QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter}, null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxlastadjustamount").finish();

        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxadjustamount","yrpg_sale_team_code","org"},new String[]{"lxlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{
                "lxadjustamount",
                "lxlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 年零星调整数
        QFilter lxyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxyearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxyearinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxyearinvoiceFilter.and("billstatus", "=", "C");
        String lxyearinvoiceField = "yrpg_adjust_amount/10000 lxyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxyearinvoiceField, new QFilter[]{lxyearinvoiceFilter}, null);
        lxyearinvoiceDataSet = lxyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxyearadjustamount").finish();

        // 上年年零星调整数
        QFilter lxyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxyearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxyearlastinvoiceField = "yrpg_adjust_amount/10000 lxyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxyearlastinvoiceField, new QFilter[]{lxyearlastinvoiceFilter}, null);
        lxyearlastinvoiceDataSet = lxyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxyearlastadjustamount").finish();
        lxyearinvoiceDataSet = lxyearinvoiceDataSet.fullJoin(lxyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxyearadjustamount","yrpg_sale_team_code","org"},new String[]{"lxyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        lxyearinvoiceDataSet = lxyearinvoiceDataSet.select(new String[]{
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxadjustamount","lxlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxyearadjustamount","lxyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{"lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 零星月调整数
        QFilter lxmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxmonthinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthinvoiceField = "yrpg_adjust_amount/10000 lxmonthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthinvoiceField, new QFilter[]{lxmonthinvoiceFilter}, null);
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthadjustamount").finish();

        // 本月上年零星调整数
        QFilter lxmonthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxmonthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxmonthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxmonthlastinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthlastinvoiceField = "yrpg_adjust_amount/10000 lxmonthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthlastinvoiceField, new QFilter[]{lxmonthlastinvoiceFilter}, null);
        lxmonthlastinvoiceDataSet = lxmonthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthlastadjustamount").finish();

        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.fullJoin(lxmonthlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxmonthadjustamount","yrpg_sale_team_code","org"},new String[]{"lxmonthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.select(new String[]{
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年零星调整数
        QFilter lxmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthyearinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxmonthyearinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthyearinvoiceField = "yrpg_adjust_amount/10000 lxmonthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthyearinvoiceField, new QFilter[]{lxmonthyearinvoiceFilter}, null);
        lxmonthyearinvoiceDataSet = lxmonthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthyearadjustamount").finish();

        // 本月上年同期零星调整数
        QFilter lxmonthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxmonthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxmonthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxmonthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxmonthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxmonthyearlastinvoiceField = "yrpg_adjust_amount/10000 lxmonthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxmonthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxmonthyearlastinvoiceField, new QFilter[]{lxmonthyearlastinvoiceFilter}, null);
        lxmonthyearlastinvoiceDataSet = lxmonthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxmonthyearlastadjustamount").finish();

        lxmonthyearinvoiceDataSet = lxmonthyearinvoiceDataSet.fullJoin(lxmonthyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxmonthyearadjustamount","yrpg_sale_team_code","org"},new String[]{"lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxmonthyearinvoiceDataSet = lxmonthyearinvoiceDataSet.select(new String[]{
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.fullJoin(lxmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxmonthadjustamount","lxmonthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxmonthyearadjustamount","lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxmonthinvoiceDataSet = lxmonthinvoiceDataSet.select(new String[]{"lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{"lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // The 04/08 and 01/07 families are joined into sixteen amount columns. Any column name
        // added to one family must also appear in the select lists of every later join, or it is
        // lost.
        invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount","monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        // 实际调整数
        QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // The act family uses adjust types 05 and 06 and has the same four period slices.
        actinvoiceFilter.and("yrpg_period", "=", periodid);
        actinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actinvoiceFilter.and("billstatus", "=", "C");
        String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actinvoiceField, new QFilter[]{actinvoiceFilter}, null);
        actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actadjustamount").finish();

        // 上年实际调整数
        QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actlastinvoiceFilter.and("yrpg_period", "=", periodid);
        actlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actlastinvoiceFilter.and("billstatus", "=", "C");
        String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actlastinvoiceField, new QFilter[]{actlastinvoiceFilter}, null);
        actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actlastadjustamount").finish();

        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount","yrpg_sale_team_code","org"},new String[]{"actlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{
                "actadjustamount",
                "actlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 实际年调整数
        QFilter actyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actyearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        actyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actyearinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actyearinvoiceFilter.and("billstatus", "=", "C");
        String actyearinvoiceField = "yrpg_adjust_amount/10000 actyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actyearinvoiceField, new QFilter[]{actyearinvoiceFilter}, null);
        actyearinvoiceDataSet = actyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actyearadjustamount").finish();

        // 上年实际年调整数
        QFilter actyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actyearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        actyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actyearlastinvoiceFilter.and("billstatus", "=", "C");
        String actyearlastinvoiceField = "yrpg_adjust_amount/10000 actyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actyearlastinvoiceField, new QFilter[]{actyearlastinvoiceFilter}, null);
        actyearlastinvoiceDataSet = actyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actyearlastadjustamount").finish();

        actyearinvoiceDataSet = actyearinvoiceDataSet.fullJoin(actyearlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actyearinvoiceDataSet = actyearinvoiceDataSet.select(new String[]{
                "actyearadjustamount",
                "actyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actyearinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount","actlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actyearadjustamount","actyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{"actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 实际月调整数
        QFilter actmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        actmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actmonthinvoiceFilter.and("billstatus", "=", "C");
        String actmonthinvoiceField = "yrpg_adjust_amount/10000 actmonthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthinvoiceField, new QFilter[]{actmonthinvoiceFilter}, null);
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"}).sum("actmonthadjustamount").finish();

        // 本月上年实际调整数
        QFilter actmonthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actmonthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        actmonthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actmonthlastinvoiceFilter.and("billstatus", "=", "C");
        String actmonthlastinvoiceField = "yrpg_adjust_amount/10000 actmonthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthlastinvoiceField, new QFilter[]{actmonthlastinvoiceFilter}, null);
        actmonthlastinvoiceDataSet = actmonthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actmonthlastadjustamount").finish();

        actmonthinvoiceDataSet = actmonthinvoiceDataSet.fullJoin(actmonthlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actmonthadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.select(new String[]{
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年实际调整数
        QFilter actmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        actmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthyearinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actmonthyearinvoiceFilter.and("billstatus", "=", "C");
        String actmonthyearinvoiceField = "yrpg_adjust_amount/10000 actmonthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthyearinvoiceField, new QFilter[]{actmonthyearinvoiceFilter}, null);
        actmonthyearinvoiceDataSet = actmonthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actmonthyearadjustamount").finish();

        // 本月上年同期实际调整数
        QFilter actmonthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        actmonthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        actmonthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actmonthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actmonthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String actmonthyearlastinvoiceField = "yrpg_adjust_amount/10000 actmonthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actmonthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", actmonthyearlastinvoiceField, new QFilter[]{actmonthyearlastinvoiceFilter}, null);
        actmonthyearlastinvoiceDataSet = actmonthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("actmonthyearlastadjustamount").finish();

        actmonthyearinvoiceDataSet = actmonthyearinvoiceDataSet.fullJoin(actmonthyearlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actmonthyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actmonthyearinvoiceDataSet = actmonthyearinvoiceDataSet.select(new String[]{
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        actmonthinvoiceDataSet = actmonthinvoiceDataSet.fullJoin(actmonthyearinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actmonthadjustamount","actmonthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthyearadjustamount","actmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actmonthinvoiceDataSet = actmonthinvoiceDataSet.select(new String[]{
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actmonthinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"actmonthadjustamount","actmonthlastadjustamount","actmonthyearadjustamount","actmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{
                "actadjustamount",
                "actlastadjustamount",
                "actyearadjustamount",
                "actyearlastadjustamount",
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });


        // 零星实际调整数
        QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        // The lxact family uses adjust types 02 and 03 and has the same four period slices.
        lxactinvoiceFilter.and("yrpg_period", "=", periodid);
        lxactinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactinvoiceFilter.and("billstatus", "=", "C");
        String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactinvoiceField, new QFilter[]{lxactinvoiceFilter}, null);
        lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactadjustamount").finish();

        // 上年零星实际调整数
        QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period", "=", periodid);
        lxactlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactlastinvoiceField, new QFilter[]{lxactlastinvoiceFilter}, null);
        lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactlastadjustamount").finish();

        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{
                "lxactadjustamount",
                "lxactlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 零星实际年调整数
        QFilter lxactyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactyearinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxactyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactyearinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactyearinvoiceFilter.and("billstatus", "=", "C");
        String lxactyearinvoiceField = "yrpg_adjust_amount/10000 lxactyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactyearinvoiceField, new QFilter[]{lxactyearinvoiceFilter}, null);
        lxactyearinvoiceDataSet = lxactyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactyearadjustamount").finish();

        // 上年零星实际年调整数
        QFilter lxactyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactyearlastinvoiceFilter.and("yrpg_period", "=", lastYearPeriodByDate.getLong("id"));
        lxactyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactyearlastinvoiceField = "yrpg_adjust_amount/10000 lxactyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactyearlastinvoiceField, new QFilter[]{lxactyearlastinvoiceFilter}, null);
        lxactyearlastinvoiceDataSet = lxactyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactyearlastadjustamount").finish();

        lxactyearinvoiceDataSet = lxactyearinvoiceDataSet.fullJoin(lxactyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactyearinvoiceDataSet = lxactyearinvoiceDataSet.select(new String[]{
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactyearinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactadjustamount","lxactlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactyearadjustamount","lxactyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{"lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // 零星实际月调整数
        QFilter lxactmonthinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactmonthinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxactmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactmonthinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthinvoiceField = "yrpg_adjust_amount/10000 lxactmonthadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthinvoiceField, new QFilter[]{lxactmonthinvoiceFilter}, null);
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthadjustamount").finish();

        // 本月上年零星实际调整数
        QFilter lxactmonthlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactmonthlastinvoiceFilter.and("yrpg_period", "in", lastAllMonthPeriod);
        lxactmonthlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactmonthlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthlastinvoiceField = "yrpg_adjust_amount/10000 lxactmonthlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthlastinvoiceField, new QFilter[]{lxactmonthlastinvoiceFilter}, null);
        lxactmonthlastinvoiceDataSet = lxactmonthlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthlastadjustamount").finish();

        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.fullJoin(lxactmonthlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactmonthadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.select(new String[]{
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        // 本月年零星实际调整数
        QFilter lxactmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactmonthyearinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxactmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthyearinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactmonthyearinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthyearinvoiceField = "yrpg_adjust_amount/10000 lxactmonthyearadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthyearinvoiceField, new QFilter[]{lxactmonthyearinvoiceFilter}, null);
        lxactmonthyearinvoiceDataSet = lxactmonthyearinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthyearadjustamount").finish();

        // 本月上年同期零星实际调整数
        QFilter lxactmonthyearlastinvoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        lxactmonthyearlastinvoiceFilter.and("yrpg_period", "in", lastYearAllMonthPeriod);
        lxactmonthyearlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactmonthyearlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactmonthyearlastinvoiceFilter.and("billstatus", "=", "C");
        String lxactmonthyearlastinvoiceField = "yrpg_adjust_amount/10000 lxactmonthyearlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactmonthyearlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lxactmonthyearlastinvoiceField, new QFilter[]{lxactmonthyearlastinvoiceFilter}, null);
        lxactmonthyearlastinvoiceDataSet = lxactmonthyearlastinvoiceDataSet.groupBy(new String[]{
                "yrpg_sale_team_code","org"}).sum("lxactmonthyearlastadjustamount").finish();

        lxactmonthyearinvoiceDataSet = lxactmonthyearinvoiceDataSet.fullJoin(lxactmonthyearlastinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactmonthyearadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactmonthyearinvoiceDataSet = lxactmonthyearinvoiceDataSet.select(new String[]{
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });

        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.fullJoin(lxactmonthyearinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactmonthadjustamount","lxactmonthlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthyearadjustamount","lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();
        lxactmonthinvoiceDataSet = lxactmonthinvoiceDataSet.select(new String[]{
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactmonthinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"lxactadjustamount","lxactlastadjustamount","lxactyearadjustamount","lxactyearlastadjustamount","yrpg_sale_team_code","org"},
                        new String[]{"lxactmonthadjustamount","lxactmonthlastadjustamount","lxactmonthyearadjustamount","lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();


        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{"lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // The act and lxact families are combined into sixteen columns before the final join with
        // the invoice side.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(lxactinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"actadjustamount",
                                "actlastadjustamount",
                                "actyearadjustamount",
                                "actyearlastadjustamount",
                                "actmonthadjustamount",
                                "actmonthlastadjustamount",
                                "actmonthyearadjustamount",
                                "actmonthyearlastadjustamount",
                                "yrpg_sale_team_code","org"},
                        new String[]{"lxactadjustamount",
                                "lxactlastadjustamount",
                                "lxactyearadjustamount",
                                "lxactyearlastadjustamount",
                                "lxactmonthadjustamount",
                                "lxactmonthlastadjustamount",
                                "lxactmonthyearadjustamount",
                                "lxactmonthyearlastadjustamount","org borg","yrpg_sale_team_code saleteam"}).finish();

        actinvoiceDataSet = actinvoiceDataSet.select(new String[]{
                "actadjustamount",
                "actlastadjustamount",
                "actyearadjustamount",
                "actyearlastadjustamount",
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // This is the final join of the 04/08/01/07 side with the 05/06/02/03 side. Borg and
        // saleteam again carry the right-hand keys for the coalescing select below.
        invoiceDataSet = invoiceDataSet.fullJoin(actinvoiceDataSet).on("yrpg_sale_team_code","yrpg_sale_team_code").on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","yearadjustamount","yearlastadjustamount",
                                "monthadjustamount","monthlastadjustamount","monthyearadjustamount","monthyearlastadjustamount",

                                "lxadjustamount","lxlastadjustamount","lxyearadjustamount","lxyearlastadjustamount","lxmonthadjustamount","lxmonthlastadjustamount","lxmonthyearadjustamount","lxmonthyearlastadjustamount",
                                "yrpg_sale_team_code","org"},
                        new String[]{"actadjustamount","actlastadjustamount","actyearadjustamount","actyearlastadjustamount","actmonthadjustamount","actmonthlastadjustamount","actmonthyearadjustamount","actmonthyearlastadjustamount",
                                "lxactadjustamount","lxactlastadjustamount","lxactyearadjustamount","lxactyearlastadjustamount","lxactmonthadjustamount","lxactmonthlastadjustamount","lxactmonthyearadjustamount","lxactmonthyearlastadjustamount",
                                "org borg","yrpg_sale_team_code saleteam"}).finish();

        // The result has 32 amount columns in a fixed order, followed by yrpg_sale_team_code (the
        // team number, not its id) and org. Callers read these by name. A pair with no bills of a
        // given kind has null, not 0, in that column.
        invoiceDataSet = invoiceDataSet.select(new String[]{
                "adjustamount",
                "lastadjustamount",
                "yearadjustamount",
                "yearlastadjustamount",
                "monthadjustamount",
                "monthlastadjustamount",
                "monthyearadjustamount",
                "monthyearlastadjustamount",
                "lxadjustamount",
                "lxlastadjustamount",
                "lxyearadjustamount",
                "lxyearlastadjustamount",
                "lxmonthadjustamount",
                "lxmonthlastadjustamount",
                "lxmonthyearadjustamount",
                "lxmonthyearlastadjustamount",
                "actadjustamount",
                "actlastadjustamount",
                "actyearadjustamount",
                "actyearlastadjustamount",
                "actmonthadjustamount",
                "actmonthlastadjustamount",
                "actmonthyearadjustamount",
                "actmonthyearlastadjustamount",
                "lxactadjustamount",
                "lxactlastadjustamount",
                "lxactyearadjustamount",
                "lxactyearlastadjustamount",
                "lxactmonthadjustamount",
                "lxactmonthlastadjustamount",
                "lxactmonthyearadjustamount",
                "lxactmonthyearlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        // The returned DataSet is built lazily from these queries and joins. It has one row per
        // sales team number and org that had at least one matching bill in any slice.
        return invoiceDataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The filter must hold a yrpg_period; a missing value makes getInt throw a
        // NullPointerException before any caption is changed.
        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject period =filter.getDynamicObject("yrpg_period");
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");

        // Only top-level columns are checked; columns nested inside a group are not visited by
        // this loop.
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn reportColumn = columns.get(i);
            reportColumn.getCaption();
            // 将模板分组标题替换为所选期间的年月
            if(new LocaleString("2024年*月经营工作报表").equals(reportColumn.getCaption())){
                // The cast assumes the column carrying this caption is a group; a plain column
                // with the same caption throws ClassCastException.
                ReportColumnGroup reportColumn1 = (ReportColumnGroup) reportColumn;
                // The title is built from the selected period: periodyear 2025 with periodnumber 3
                // gives "2025年3月经营工作报表". The month is not zero-padded, so 3 stays "3".
                reportColumn1.setCaption(new LocaleString( String.valueOf(periodyear) +"年" +String.valueOf(periodnumber) + "月经营工作报表"));
            }
            }
        // The captions are changed in place on the passed list before the base class handles it,
        // so the base receives the renamed group.
        return super.getColumns(columns);
        }
    }
