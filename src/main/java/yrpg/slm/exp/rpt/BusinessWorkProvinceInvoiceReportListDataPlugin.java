/*
 * Builds a monthly report of sales and invoice amounts from one organization's accounting bills,
 * per salesman and sales team. It covers the chosen period, the earlier months of its year, and
 * both of those windows one year back. query collects period ids, gets the salesman/team/org keys
 * over all windows from getOperator, and left-joins each window's getAmountData and
 * getInvoiceDataSet columns onto those keys under a prefix. It then derives sums and rates, loads
 * yearly targets, and adds team rows from getDataSetByType, team totals from getCombineDataSet,
 * and subtotal and grand-total rows. query sets the lastYear field before calling the two amount
 * methods, which read it.
 */
package yrpg.slm.exp.rpt;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * Report data plugin: query fills the report rows and getColumns adjusts a column header, while
 * the other public methods are helpers that query calls in a fixed order per window.
 */
public class BusinessWorkProvinceInvoiceReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
	/**
	 * Entity name of the accounting bill. getOperator, getAmountData and getInvoiceDataSet all
	 * query this one entity and differ only in their filters and field lists.
	 */
	private final static String ACCOUNTBILL = "yrpg_exp_accountbill";
	/**
	 * Period year minus one. query writes it before any amount lookup, and getAmountData and
	 * getInvoiceDataSet read it to build their date cut-off string. A value left from an earlier
	 * query call stays in the field until the next call overwrites it.
	 */
	private int lastYear = 0;

	/**
	 * Returns the report rows. For each selected team code among 01 to 04 the result holds that
	 * team's block, in code order. An optional subtotal row for teams 03 and 04 follows, then one
	 * grand-total row. Amounts are divided by 10000 and rates are shown as percent strings. When
	 * no bill matches the filter at all, the empty base DataSet is returned before any target is
	 * read.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {

		// The multi-select sales teams, the organization and the accounting period from the report
		// filter drive every query below.
		FilterInfo filter = reportQueryParam.getFilter();
		DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
		// Team primary keys feed the bill filter. Team numbers are kept to decide later which team
		// blocks (01 to 04) are built. An empty selection gives an empty id list for the in
		// condition.
		List<Object> salesTeamIds = salesTeam.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
		List<String> salesTeamNums = salesTeam.stream().map(item -> item.getString("number")).collect(Collectors.toList());
		// Base condition reused by every later filter: the bill's sales team is in the selection,
		// its org is the chosen org (added below) and its status is C (also added below).
		QFilter qFilter = new QFilter("yrpg_sale_team_code.id", "in", salesTeamIds);

		// The org pk is cast straight to long, so the org filter field must be filled. The same id
		// also selects the target rows further down.
		long orgId = (long) filter.getDynamicObject("yrpg_orgfield").getPkValue();
		qFilter.and(new QFilter("org.id", "=", orgId));

		// Only bills in status C count, in any window.
		qFilter.and(new QFilter("billstatus", "=", "C"));
		// 会计期间
		DynamicObject period = filter.getDynamicObject("yrpg_period");
		period.getDate("begindate");
		// The period number serves as the month count in the cumulative completion rate.
		// periodyear sets lastYear: a period year Y gives lastYear Y-1, and the amount queries
		// then use a cut-off string of Y-1 followed by -12-26.
		int month = period.getInt("periodnumber");
		int year = period.getInt("periodyear");
		lastYear = year - 1;
		// 会计期间类型
		long periodtypeid = period.getLong("periodtype.id");

		// Collects every period id used by any of the four windows, so that one operator query can
		// list all salesman keys at once.
		List<Long> periods = new ArrayList<>();
		// 本期
		Long thisPeriod = period.getLong("id");
		periods.add(thisPeriod);

		// Looks up last year's period for the same month and period type. When none is found, the
		// id 0 is used, so the same-month-last-year filters below look for yrpg_period.id 0.
		DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(month, year, null, periodtypeid);
		// 去年同期
		Long thisPeriodLastYear = 0L;
		if (lastYearPeriodByDate != null) {
			thisPeriodLastYear = lastYearPeriodByDate.getLong("id");
		}
		periods.add(thisPeriodLastYear);

		// 累积
		ArrayList<Long> lastPeriod = CommonUtils.getLastAllMonthPeriod(thisPeriod);
		periods.addAll(lastPeriod);
		// 去年累积范围
		ArrayList<Long> lastPeriodLastYear = CommonUtils.getLastYearAllMonthPeriod(thisPeriod);
		periods.addAll(lastPeriodLastYear);

		// Filter for the base key set: the period is any window's period, the base condition
		// holds, and the bill is either of the three bill types or has adjust type 04 or 08.
		QFilter operatorQfilter = new QFilter("yrpg_period.id", "in", periods);
		// Building blocks for the per-window filters. FP and QCFP bills carry the sale and invoice
		// amounts. BBTZ bills with adjust type 04 carry adjustmoney, and BBTZ bills with type 08
		// carry chadjustmoney.
		QFilter lxhsbillType = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_FP");
		QFilter lxhsqcbillType = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_QCFP");
		QFilter bbtzbillType = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		QFilter lxxsAdjustType = new QFilter("yrpg_adjust_type", "=", "04");
		QFilter lxchAdjustType = new QFilter("yrpg_adjust_type", "=", "08");
		List<String> types = new ArrayList<>();
		types.add("yrpg_exp_accountbill_FP");
		types.add("yrpg_exp_accountbill_BBTZ");
		types.add("yrpg_exp_accountbill_QCFP");
		// typeQFilter limits each window's key set to the three bill types, without the
		// adjust-type alternatives used in the base filter.
		QFilter typeQFilter = new QFilter("yrpg_billtype.number", "in", types);
		operatorQfilter.and(qFilter).and(new QFilter("yrpg_billtype.number", "in", types).or(lxxsAdjustType).or(lxchAdjustType));

		// Each salesman, team and org combination found in any window becomes one base row. Every
		// window is later left-joined onto these rows, so a key missing from a window keeps nulls
		// there instead of dropping out of the report.
		DataSet ds = getOperator(operatorQfilter);
		// When nothing matched in any window, the empty set is the whole report and no targets or
		// totals are built.
		if (ds == null || ds.isEmpty()) {
			return ds;
		}
		// 本期
		QFilter thisQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
		thisQFilter.and(typeQFilter).and(qFilter);

		QFilter saleAmountQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
		saleAmountQFilter.and((lxhsbillType.or(lxhsqcbillType))).and(qFilter);
		QFilter saleAdjustQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
		saleAdjustQFilter.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilter = new QFilter("yrpg_period.id", "=", thisPeriod);
		saleCHQFilter.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		// getAmountData returns null when the window has no keys. getInvoiceDataSet uses the same
		// key filter and only the FP/QCFP filter, with the this-year cut-off.
		DataSet thisDs = getAmountData(thisQFilter, saleAmountQFilter, saleAdjustQFilter, saleCHQFilter);
		DataSet thisInvoiceDataSet = getInvoiceDataSet(thisQFilter, saleAmountQFilter, "thisyear");
		// 本年此前各月
		QFilter lastQFilter = new QFilter("yrpg_period.id", "in", lastPeriod);
		lastQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
		saleAmountQFilterlast.and((lxhsbillType.or(lxhsqcbillType))).and(qFilter);
		QFilter saleAdjustQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
		saleAdjustQFilterlast.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilterlast = new QFilter("yrpg_period.id", "in", lastPeriod);
		saleCHQFilterlast.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		DataSet lastDs = getAmountData(lastQFilter, saleAmountQFilterlast, saleAdjustQFilterlast, saleCHQFilterlast);
		DataSet lastInvoiceDataSet = getInvoiceDataSet(lastQFilter, saleAmountQFilterlast, "thisyear");
		// 去年本月
		QFilter thislastYearQFilter = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
		thislastYearQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
		saleAmountQFilterthislastYear.and((lxhsbillType.or(lxhsqcbillType))).and(qFilter);
		QFilter saleAdjustQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
		saleAdjustQFilterthislastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilterthislastYear = new QFilter("yrpg_period.id", "=", thisPeriodLastYear);
		saleCHQFilterthislastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		DataSet thislastYearDs = getAmountData(thislastYearQFilter, saleAmountQFilterthislastYear, saleAdjustQFilterthislastYear, saleCHQFilterthislastYear);
		DataSet thisLastYearInvoiceDataSet = getInvoiceDataSet(thislastYearQFilter, saleAmountQFilterthislastYear, "lastyear");
		// 去年此前各月
		QFilter lastLastYearQFilter = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
		lastLastYearQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
		saleAmountQFilterlastLastYear.and((lxhsbillType.or(lxhsqcbillType))).and(qFilter);
		QFilter saleAdjustQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
		saleAdjustQFilterlastLastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilterlastLastYear = new QFilter("yrpg_period.id", "in", lastPeriodLastYear);
		saleCHQFilterlastLastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		DataSet lastLastYearDs = getAmountData(lastLastYearQFilter, saleAmountQFilterlastLastYear, saleAdjustQFilterlastLastYear, saleCHQFilterlastLastYear);
		DataSet lastLastYearInvoiceDataSet = getInvoiceDataSet(lastLastYearQFilter, saleAmountQFilterlastLastYear, "lastyear");
		// A window without keys still gets its six columns, as nulls under the window prefix, so
		// every later select can name them.
		if (thisDs == null) {
			ds = ds.addNullField("thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney");
		} else {
			// The left join on all four keys renames the window's columns with the prefix this,
			// using the 'source alias' form. Each following join must relist every column added so
			// far, because select keeps only the listed columns. A new window column therefore has
			// to be added to every later select list.
			ds = ds.leftJoin(thisDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").
					select(new String[] { "operatornum", "operator", "org", "saleteam" },
							new String[] { "salemoney thismoney", "returnexchangeamount thisreturnexchangeamount", "exchangeamount thisexchangeamount", "returnamount thisreturnamount", "adjustmoney thisamoney",
									"chadjustmoney thiscmoney" })
					.finish();
		}
		// Earlier-months window, prefix last; its select keeps the this columns gathered above.
		if (lastDs == null) {
			ds = ds.addNullField("lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney");
		} else {
			ds = ds.leftJoin(lastDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
					.select(new String[] { "operatornum", "operator", "org", "saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney" },
					new String[] { "salemoney lastmoney", "returnexchangeamount lastreturnexchangeamount", "exchangeamount lastexchangeamount", "returnamount lastreturnamount", "adjustmoney lastamoney",
							"chadjustmoney lastcmoney" })
					.finish();
		}
		// Same-month-last-year window, prefix thislast.
		if (thislastYearDs == null) {
			ds = ds.addNullField("thislastmoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount", "thislastamoney", "thislastcmoney");
		} else {
			ds = ds.leftJoin(thislastYearDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
			.select(
					new String[] { "operatornum", "operator", "org", "saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
							"lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney" },
					new String[] { "salemoney thislastmoney", "returnexchangeamount thislastreturnexchangeamount", "exchangeamount thislastexchangeamount", "returnamount thislastreturnamount", "adjustmoney thislastamoney",
							"chadjustmoney thislastcmoney" })
					.finish();
		}
		// Earlier-months-last-year window, prefix lastlast.
		if (lastLastYearDs == null) {
			ds = ds.addNullField("lastlastmoney", "lastlastreturnexchangeamount", "lastlastexchangeamount", "lastlastreturnamount", "lastlastamoney", "lastlastcmoney");
		} else {
			ds = ds.leftJoin(lastLastYearDs).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
			.select(
					new String[] { "operatornum", "operator", "org", "saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
							"lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastreturnexchangeamount", "thislastexchangeamount",
							"thislastreturnamount", "thislastamoney", "thislastcmoney" },
					new String[] { "salemoney lastlastmoney", "returnexchangeamount lastlastreturnexchangeamount", "exchangeamount lastlastexchangeamount", "returnamount lastlastreturnamount",
							"adjustmoney lastlastamoney", "chadjustmoney lastlastcmoney" })
					.finish();
		}

		// Invoice columns follow the same pattern, with seven columns per window, again prefixed
		// this, last, thislast and lastlast.
		if (thisInvoiceDataSet == null) {
			ds = ds.addNullField("thisposgrossamount", "thisneggrossamount", "thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange");
		} else {
			ds = ds.leftJoin(thisInvoiceDataSet).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[] { "operatornum", "operator", "org",
					"saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
					"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount", "thislastamoney", "thislastcmoney",
					"lastlastmoney", "lastlastreturnexchangeamount", "lastlastexchangeamount", "lastlastreturnamount", "lastlastamoney", "lastlastcmoney" },
					new String[] { "posgrossamount thisposgrossamount", "neggrossamount thisneggrossamount", "redadjustment thisredadjustment", "returnadjustment thisreturnadjustment",
							"exchangeadjustment thisexchangeadjustment", "previousredadjustment thispreviousredadjustment", "previousreturnexchange thispreviousreturnexchange" })
					.finish();
		}
		// Earlier-months invoice columns, prefix last.
		if (lastInvoiceDataSet == null) {
			ds = ds.addNullField("lastposgrossamount", "lastneggrossamount", "lastredadjustment", "lastreturnadjustment", "lastexchangeadjustment", "lastpreviousredadjustment", "lastpreviousreturnexchange");
		} else {
			ds = ds.leftJoin(lastInvoiceDataSet).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[] { "operatornum", "operator", "org",
					"saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
					"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount", "thislastcmoney",
					"lastlastmoney", "lastlastreturnexchangeamount", "lastlastexchangeamount", "lastlastreturnamount", "lastlastamoney", "lastlastcmoney", "thisposgrossamount", "thisneggrossamount",
					"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange" },
					new String[] { "posgrossamount lastposgrossamount", "neggrossamount lastneggrossamount", "redadjustment lastredadjustment", "returnadjustment lastreturnadjustment",
							"exchangeadjustment lastexchangeadjustment", "previousredadjustment lastpreviousredadjustment", "previousreturnexchange lastpreviousreturnexchange" })
					.finish();
		}
		// Same-month-last-year invoice columns, prefix thislast.
		if (thisLastYearInvoiceDataSet == null) {
			ds = ds.addNullField("thislastposgrossamount", "thislastneggrossamount", "thislastredadjustment", "thislastreturnadjustment", "thislastexchangeadjustment", "thislastpreviousredadjustment",
					"thislastpreviousreturnexchange");
		} else {
			ds = ds.leftJoin(thisLastYearInvoiceDataSet).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[] { "operatornum",
					"operator", "org", "saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount",
					"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount",
					"thislastcmoney", "lastlastmoney", "lastlastreturnexchangeamount", "lastlastexchangeamount", "lastlastreturnamount", "lastlastamoney", "lastlastcmoney", "thisposgrossamount",
					"thisneggrossamount", "thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange", "lastposgrossamount",
					"lastneggrossamount", "lastredadjustment", "lastreturnadjustment", "lastexchangeadjustment", "lastpreviousredadjustment", "lastpreviousreturnexchange" }, new String[] {
							"posgrossamount thislastposgrossamount", "neggrossamount thislastneggrossamount", "redadjustment thislastredadjustment", "returnadjustment thislastreturnadjustment",
							"exchangeadjustment thislastexchangeadjustment", "previousredadjustment thislastpreviousredadjustment", "previousreturnexchange thislastpreviousreturnexchange" })
					.finish();
		}
		// Earlier-months-last-year invoice columns, prefix lastlast.
		if (lastLastYearInvoiceDataSet == null) {
			ds = ds.addNullField("lastlastposgrossamount", "lastlastneggrossamount", "lastlastredadjustment", "lastlastreturnadjustment", "lastlastexchangeadjustment", "lastlastpreviousredadjustment",
					"lastlastpreviousreturnexchange");
		} else {
			// After this last join, every row has six amount columns and seven invoice columns for
			// each of the four windows. The select that follows combines them into invoice sums
			// and amount totals. For example, thisamountsum adds the current period's positive
			// gross, red, return, exchange, previous red and previous return/exchange amounts. The
			// totals thistotal, lasttotal, thisacctotal and lastacctotal use sumOf, so a missing
			// part counts as zero.
			ds = ds.leftJoin(lastLastYearInvoiceDataSet).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org").select(new String[] { "operatornum",
					"operator", "org", "saleteam", "thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount",
					"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount",
					"thislastcmoney", "lastlastmoney", "lastlastreturnexchangeamount", "lastlastexchangeamount", "lastlastreturnamount", "lastlastamoney", "lastlastcmoney", "thisposgrossamount",
					"thisneggrossamount", "thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange", "lastposgrossamount",
					"lastneggrossamount", "lastredadjustment", "lastreturnadjustment", "lastexchangeadjustment", "lastpreviousredadjustment", "lastpreviousreturnexchange", "thislastposgrossamount",
					"thislastneggrossamount", "thislastredadjustment", "thislastreturnadjustment", "thislastexchangeadjustment", "thislastpreviousredadjustment", "thislastpreviousreturnexchange" }, new String[] {
							"posgrossamount lastlastposgrossamount", "neggrossamount lastlastneggrossamount", "redadjustment lastlastredadjustment", "returnadjustment lastlastreturnadjustment",
							"exchangeadjustment lastlastexchangeadjustment", "previousredadjustment lastlastpreviousredadjustment", "previousreturnexchange lastlastpreviousreturnexchange" })
					.finish();
		}
		// 计算
		ds = ds.select(new String[] { "operator", "operatornum", "org", "saleteam", "thisposgrossamount", "thisneggrossamount", "thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
				"thispreviousredadjustment", "thispreviousreturnexchange",
				"thisposgrossamount+thisredadjustment+thisreturnadjustment+thisexchangeadjustment+thispreviousredadjustment+thispreviousreturnexchange thisamountsum",
				"lastpreviousredadjustment+lastpreviousreturnexchange lastexchangesum",
				"lastposgrossamount+lastredadjustment+lastreturnadjustment+lastexchangeadjustment lastnoexchangesum",
				"thislastposgrossamount+thislastredadjustment+thislastreturnadjustment+thislastexchangeadjustment+thislastpreviousredadjustment+thislastpreviousreturnexchange thislastamountsum",
				"thislastposgrossamount+thislastredadjustment+thislastreturnadjustment+thislastexchangeadjustment+thislastpreviousredadjustment+thislastpreviousreturnexchange+lastlastposgrossamount+lastlastredadjustment+lastlastreturnadjustment+lastlastexchangeadjustment+lastlastpreviousredadjustment+lastlastpreviousreturnexchange lastlastamountsum",
				"thispreviousredadjustment+thispreviousreturnexchange+lastpreviousredadjustment+lastpreviousreturnexchange ljexchangesum",
				"thisposgrossamount+thisredadjustment+thisreturnadjustment+thisexchangeadjustment+lastposgrossamount+lastredadjustment+lastreturnadjustment+lastexchangeadjustment ljnoexchangesum", "thismoney",
				"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
				"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "lastlastmoney", "lastlastamoney", "lastlastcmoney",
				sumOf("thismoney", "thisamoney", "thiscmoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount") + " thistotal",
				sumOf("thislastmoney", "thislastamoney", "thislastcmoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount") + " thislasttotal",
				sumOf("lastamoney", "lastcmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount") + " lasttotal",
				sumOf("thismoney", "thisamoney", "thiscmoney", "lastamoney", "lastcmoney", "lastmoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount") + " thisacctotal",
				sumOf("lastlastmoney", "lastlastamoney", "lastlastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thislastreturnexchangeamount", "thislastexchangeamount", "thislastreturnamount", "lastlastreturnexchangeamount", "lastlastexchangeamount", "lastlastreturnamount") + " lastacctotal" });
		// Rates on the sums built just before. thisgrowth compares the current period with the
		// same month last year, and lastgrowth compares thisljsum with lastlastamountsum; both
		// give 0 when the base is 0 or null. yearcompare and acccompare do the same on the amount
		// totals but give 100 on such a base. Example: thisamountsum 120 against thislastamountsum
		// 100 gives (120-100)/100*100 = 20. The completion rates stay null here.
		ds = ds.select(new String[] { "operator", "operatornum", "org", "saleteam", "thisposgrossamount", "thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
				"thispreviousreturnexchange", "thisamountsum", "thislastamountsum",
				"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth", "lastexchangesum", "lastnoexchangesum",
				"ljexchangesum", "ljnoexchangesum", "ljexchangesum+ljnoexchangesum thisljsum", "lastlastamountsum",
				"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ", "thismoney",
				"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
				"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "lastlastmoney", "lastlastamoney", "lastlastcmoney", "thistotal", "Null cxcompleterate", "thislasttotal",
				"case when thislasttotal=0 or thislasttotal is null then 100 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare", "lasttotal", "thisacctotal", "Null completerate", "lastacctotal",
				"case when lastacctotal=0 or lastacctotal is null then 100 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });
		// Yearly targets: yrpg_totalsale rows whose entry org code equals the chosen org, with all
		// entry fields plus the bill type number. They are kept only when yrpg_year formats to the
		// period year; for year Y the filter reads TO_CHAR(yrpg_year,'yyyy')='Y'.
		QFilter orgFilter = new QFilter("entryentity.yrpg_hoscode", "=", orgId);
		DataSet thisIndexDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_totalsale",
				CommonUtils.getAllFields4Query("yrpg_totalsale", "entryentity") + ",yrpg_billtypefield.number billtypenum", new QFilter[] { orgFilter }, null);
		thisIndexDs = thisIndexDs.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'");
		// result collects the team blocks and totalCombine collects the per-team total rows. Both
		// stay null until the first selected team among 01 to 04, and each later team is appended
		// to them.
		DataSet result = null;
		DataSet totalCombine = null;
		// Team 01 takes its target from yrpg_hosindex on yrpg_totalsale_BT rows. getDataSetByType
		// adds the team's rows, and getCombineDataSet adds the team's per-org sums, with the same
		// target, to totalCombine for the grand total.
		if (salesTeamNums.contains("01")) {
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_hosindex", "yrpg_totalsale_BT", "医院合计", "01", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_hosindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='01'"), indexDs, "yrpg_hosindex", "医院合计");
		}
		if (salesTeamNums.contains("02")) {
			// Team 02 is the one team here whose target column, yrpg_monindex, comes from
			// yrpg_totalsale_sale_BT rows.
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_monindex", "yrpg_totalsale_sale_BT", "零售合计", "02", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_sale_BT'").select("yrpg_hoscode org,yrpg_monindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='02'"), indexDs, "yrpg_monindex", "零售合计");
		}
		if (salesTeamNums.contains("03")) {
			// Teams 03 and 04 read their own index columns from yrpg_totalsale_BT.
			// getDataSetByType gives their team total rows a null target, while getCombineDataSet
			// still carries the index into totalCombine.
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_basepublicindex", "yrpg_totalsale_BT", "基层公立合计", "03", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_basepublicindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='03'"), indexDs, "yrpg_basepublicindex", "基层公立合计");
		}
		if (salesTeamNums.contains("04")) {
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_baseprivateindex", "yrpg_totalsale_BT", "基层民营合计", "04", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseprivateindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='04'"), indexDs, "yrpg_baseprivateindex", "基层民营合计");
		}

		// With both 03 and 04 selected, a combined subtotal row is built from their totalCombine
		// rows, and the grand-total target gains yrpg_baseindex. Otherwise the grand total uses
		// only the summed team targets.
		if (salesTeamNums.contains("03") && salesTeamNums.contains("04")) {
			// Per-org sums of the 03 and 04 total rows. The team targets are left out here because
			// the subtotal takes yrpg_baseindex instead.
			DataSet baseTotalDs = totalCombine.filter("saleteam in ('03','04')")
				.select(new String[] { "org", "thisposgrossamount", "thisredadjustment", "thisreturnadjustment",
						"thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum", "lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum",
						"thisljsum", "lastlastamountsum", "thismoney", "thisreturnexchangeamount", "thisexchangeamount",
						"thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount",
						"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney",
						"thislastamoney", "thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal",
						"lastacctotal" })
				.groupBy(new String[] { "org" }).sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("lastexchangesum")
				.sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum").sum("thisljsum")
				.sum("lastlastamountsum").sum("thismoney").sum("thisreturnexchangeamount").sum("thisexchangeamount")
				.sum("thisreturnamount").sum("thisamoney").sum("thiscmoney").sum("lastmoney")
				.sum("lastreturnexchangeamount").sum("lastexchangeamount").sum("lastreturnamount").sum("lastamoney")
				.sum("lastcmoney").sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney").sum("thistotal")
				.sum("thislasttotal").sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish();
			// yrpg_baseindex is read from the first target row of a copy, so indexDs itself is
			// still unread for the join below. With no target row, indexBase stays 0 and adds
			// nothing to the grand-total target.
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseindex");
			double indexBase =0d;
			if(indexDs!=null && !indexDs.isEmpty() && indexDs.hasNext()) {
				Row row = indexDs.copy().next();
				indexBase=row.getDouble("yrpg_baseindex");
			}
			// The subtotal's target is the yrpg_baseindex joined per org, renamed saleindex.
			baseTotalDs = baseTotalDs.leftJoin(indexDs).on("org", "org")
					.select(new String[] { "org", "thisposgrossamount", "thisredadjustment",
							"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
							"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "lastexchangesum",
							"lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum", "lastlastamountsum",
							"thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount",
							"thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
							"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney",
							"thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal",
							"lastacctotal" }, new String[] { "yrpg_baseindex saleindex" }).finish();
			// Collapses all orgs into one subtotal row by grouping on a constant operator label,
			// then recomputes the rates from the sums. completerate divides the cumulative total,
			// scaled by 1/10000, by the target times the month: thisacctotal 3000000 with
			// saleindex 100 and month 3 gives (3000000/10000)/(100*3)*100 = 100. cxcompleterate
			// does the same for one month: thistotal 500000 gives 50.
			baseTotalDs = baseTotalDs.select(new String[]{"'基层合计' operator", "saleindex","thisposgrossamount", "thisredadjustment",
					"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
					"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "lastexchangesum",
					"lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum", "lastlastamountsum",
					"thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount",
					"thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
					"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney",
					"thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal",
					"lastacctotal"
			}).groupBy(new String[] { "operator" }).sum("saleindex").sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("lastexchangesum")
				.sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum").sum("thisljsum")
			.sum("lastlastamountsum").sum("thismoney").sum("thisreturnexchangeamount").sum("thisexchangeamount")
			.sum("thisreturnamount").sum("thisamoney").sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount")
			.sum("lastexchangeamount").sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
			.sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal")
			.sum("thisacctotal").sum("lastacctotal").finish().select(new String[] { "'基层合计' operator", "'' operatornum","null org", "saleindex",
					"thisposgrossamount",
					"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
					"thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
					"thislastamountsum",
					"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
					"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
					"lastlastamountsum",
					"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
					"thismoney",
					"thisreturnexchangeamount",
					"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
					"lastreturnexchangeamount",
					"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney",
					"thislastamoney",
					"thislastcmoney", "thistotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
					"thislasttotal",
					"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
					"lasttotal", "thisacctotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate", "lastacctotal",
					"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });
			// First step of the grand total: sums every team total row per org, including their
			// targets as saleindex. The select that follows groups all orgs into one row.
			totalCombine = totalCombine
					.select(new String[] { "org", "saleindex", "thisposgrossamount", "thisredadjustment",
							"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
							"thispreviousreturnexchange", "thisamountsum", "thislastamountsum",
							"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
							"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
							"lastlastamountsum",
							"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
							"thismoney",
							"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney",
							"lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
							"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal",
							"thislasttotal", "lasttotal", "thisacctotal",
							"lastacctotal" }).groupBy(new String[] { "org" }).sum("saleindex").sum("thisposgrossamount")
					.sum("thisredadjustment").sum("thisreturnadjustment").sum("thisexchangeadjustment")
					.sum("thispreviousredadjustment").sum("thispreviousreturnexchange").sum("thisamountsum")
					.sum("thislastamountsum").sum("lastexchangesum").sum("lastnoexchangesum").sum("ljexchangesum")
					.sum("ljnoexchangesum").sum("thisljsum").sum("lastlastamountsum").sum("thismoney")
					.sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").sum("thisamoney")
					.sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount").sum("lastexchangeamount")
					.sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
					.sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal")
					.sum("thisacctotal").sum("lastacctotal").finish();

		// The grand-total target is the team targets plus indexBase, added once after the
		// grouping. The same sum is repeated in the rate expressions, because they read the
		// grouped column.
		totalCombine = totalCombine.select(new String[]{"'总合计' operator","saleindex", "thisposgrossamount", "thisredadjustment",
						"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
						"thispreviousreturnexchange", "thisamountsum", "thislastamountsum",  "lastexchangesum",
						"lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum", "lastlastamountsum",
						"thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount",
						"thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
						"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney",
						"thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal",
						"lastacctotal"
				}).groupBy("operator").sum("saleindex").sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("lastexchangesum")
				.sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum").sum("thisljsum")
				.sum("lastlastamountsum").sum("thismoney").sum("thisreturnexchangeamount").sum("thisexchangeamount")
				.sum("thisreturnamount").sum("thisamoney").sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount")
				.sum("lastexchangeamount").sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
				.sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal")
				.sum("thisacctotal").sum("lastacctotal").finish().select(new String[] { "'总合计' operator", "'' operatornum","null org", "saleindex+"+indexBase+" saleindex",
					"thisposgrossamount",
					"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
					"thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
					"thislastamountsum",
					"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
					"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
					"lastlastamountsum",
					"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
					"thismoney",
					"thisreturnexchangeamount",
					"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
					"lastreturnexchangeamount",
					"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney",
					"thislastamoney",
					"thislastcmoney", "thistotal",
					"case when saleindex+"+indexBase+"=0 then 0 when saleindex+"+indexBase+" is null then 0 else (thistotal/10000)/(saleindex+"+indexBase+")*100 end cxcompleterate",
					"thislasttotal",
					"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
					"lasttotal", "thisacctotal",
					"case when saleindex+"+indexBase+"=0 then 0 when saleindex+"+indexBase+" is null then 0 else (thisacctotal/10000)/((saleindex+"+indexBase+")*"+month+")*100 end completerate", "lastacctotal",
					"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });
			// Appends the subtotal and grand-total rows after the team blocks and renames every
			// column to its report field. Amounts are divided by 10000, and the acc fields add the
			// current period to the earlier months. Each rate becomes its value rounded to two
			// places with '%' appended, or an empty string when its text is '0'.
			result = result.union(baseTotalDs).union(totalCombine).select(new String[] { "operator yrpg_operator",
					"operatornum yrpg_operatornum", "saleindex yrpg_sale", "thisposgrossamount/10000 yrpg_posgrossamount",
					"thisredadjustment/10000 yrpg_redadjustment", "thisreturnadjustment/10000 yrpg_returnadjustment",
					"thisexchangeadjustment/10000 yrpg_exchangeadjustment",
					"thispreviousredadjustment/10000 yrpg_preredadjustment", "thispreviousreturnexchange/10000 yrpg_prereturnexchange",
					"thisamountsum/10000 yrpg_thisamountsum", "thislastamountsum/10000 yrpg_thislastamountsum",
					"case when cast(thisgrowth as string)=null or cast(thisgrowth as string)='0' then '' else cast(round(thisgrowth,2) as string)+'%' end yrpg_thisgrowth",
					"lastexchangesum/10000 yrpg_lastexchangesum",
					"lastnoexchangesum/10000 yrpg_lastnoexchangesum", "ljexchangesum/10000 yrpg_ljexchangesum",
					"ljnoexchangesum/10000 yrpg_ljnoexchangesum", "thisljsum/10000 yrpg_thisljsum",
					"lastlastamountsum/10000 yrpg_lastlastamountsum",
					"case when cast(lastgrowth as string)=null or cast(lastgrowth as string)='0' then '' else cast(round(lastgrowth,2) as string)+'%' end yrpg_lastgrowth",
					"thismoney/10000 yrpg_amount", "thisreturnexchangeamount/10000  yrpg_byreexamount",
					"thisexchangeamount/10000 yrpg_byexchangeamount", "thisreturnamount/10000 yrpg_byreturnamount",
					"thisamoney/10000 yrpg_amountadjust", "thiscmoney/10000 yrpg_amountchadjust", "lastmoney/10000 yrpg_amount_lastmonth",
					"lastreturnexchangeamount/10000 yrpg_syreexamount", "lastexchangeamount/10000 yrpg_syexchangeamount",
					"lastreturnamount/10000 yrpg_syreturnamount", "lastamoney/10000 yrpg_adjust_lastmonth",
					"lastcmoney/10000 yrpg_chadjust_lastmonth",
					"(thismoney+lastmoney)/10000 yrpg_amount_acc",
					"(thisreturnexchangeamount+lastreturnexchangeamount)/10000 yrpg_ljreexamount",
					"(thisexchangeamount+lastexchangeamount)/10000 yrpg_ljexchangeamount",
					"(thisreturnamount+lastreturnamount)/10000 yrpg_ljreturnamount", "(thisamoney+lastamoney)/10000 yrpg_adjust_acc",
					"(thiscmoney+lastcmoney)/10000 yrpg_chadjust_acc", "thistotal/10000 yrpg_monthtotal",
					"case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion",
					"thislasttotal/10000 yrpg_last_period_amount",
					"case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount",
					"lasttotal/10000 yrpg_last_year_real_sales", "thisacctotal/10000 yrpg_cumulative_sales",
					"case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate",
					"lastacctotal/10000 yrpg_last_period_sales",
					"case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales" });
		}else {
			// Without the 03/04 subtotal, the grand total is built the same way, but its target is
			// only the sum of the team targets.
			totalCombine = totalCombine.select(new String[] { "org", "saleindex", "thisposgrossamount", "thisredadjustment",
					"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
					"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "lastexchangesum",
					"lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum", "lastlastamountsum",
					"thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount",
					"thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
					"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney",
					"thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal",
					"lastacctotal"
			}).groupBy(new String[] { "org" }).sum("saleindex").sum("thisposgrossamount").sum("thisredadjustment")
					.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
					.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("lastexchangesum")
					.sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum").sum("thisljsum")
					.sum("lastlastamountsum").sum("thismoney").sum("thisreturnexchangeamount").sum("thisexchangeamount")
					.sum("thisreturnamount").sum("thisamoney").sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount")
					.sum("lastexchangeamount").sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
					.sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal")
					.sum("thisacctotal").sum("lastacctotal").finish();

			// Collapses the per-org sums into one grand-total row. The growth rates here give 100
			// when their base is 0 or null.
			totalCombine = totalCombine.select(new String[]{"'总合计' operator","saleindex", "thisposgrossamount", "thisredadjustment",
							"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
							"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "lastexchangesum",
							"lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum", "lastlastamountsum",
							"thismoney", "thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount",
							"thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount", "lastexchangeamount",
							"lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney",
							"thislastcmoney", "thistotal", "thislasttotal", "lasttotal", "thisacctotal",
							"lastacctotal"
					}).groupBy("operator").sum("saleindex").sum("thisposgrossamount").sum("thisredadjustment")
					.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
					.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("lastexchangesum")
					.sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum").sum("thisljsum")
					.sum("lastlastamountsum").sum("thismoney").sum("thisreturnexchangeamount").sum("thisexchangeamount")
					.sum("thisreturnamount").sum("thisamoney").sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount")
					.sum("lastexchangeamount").sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney")
					.sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal")
					.sum("thisacctotal").sum("lastacctotal").finish().select(new String[] { "'总合计' operator", "'' operatornum", "null org", "saleindex",
					"thisposgrossamount",
					"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
					"thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
					"thislastamountsum",
					"case when thislastamountsum=0 or thislastamountsum is null then 100 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
					"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
					"lastlastamountsum",
					"case when lastlastamountsum=0 or lastlastamountsum is null then 100 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
					"thismoney",
					"thisreturnexchangeamount",
					"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
					"lastreturnexchangeamount",
					"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney",
					"thislastamoney",
					"thislastcmoney", "thistotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
					"thislasttotal",
					"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
					"lasttotal", "thisacctotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate", "lastacctotal",
					"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });

			// Same final renaming as in the other branch, with the grand total as the last row.
			result = result.union(totalCombine).select(new String[] { "operator yrpg_operator",
					"operatornum yrpg_operatornum", "saleindex yrpg_sale", "thisposgrossamount/10000 yrpg_posgrossamount",
					"thisredadjustment/10000 yrpg_redadjustment", "thisreturnadjustment/10000 yrpg_returnadjustment",
					"thisexchangeadjustment/10000 yrpg_exchangeadjustment",
					"thispreviousredadjustment/10000 yrpg_preredadjustment", "thispreviousreturnexchange/10000 yrpg_prereturnexchange",
					"thisamountsum/10000 yrpg_thisamountsum", "thislastamountsum/10000 yrpg_thislastamountsum",
					"case when cast(thisgrowth as string)=null or cast(thisgrowth as string)='0' then '' else cast(round(thisgrowth,2) as string)+'%' end yrpg_thisgrowth",
					"lastexchangesum/10000 yrpg_lastexchangesum",
					"lastnoexchangesum/10000 yrpg_lastnoexchangesum", "ljexchangesum/10000 yrpg_ljexchangesum",
					"ljnoexchangesum/10000 yrpg_ljnoexchangesum", "thisljsum/10000 yrpg_thisljsum",
					"lastlastamountsum/10000 yrpg_lastlastamountsum",
					"case when cast(lastgrowth as string)=null or cast(lastgrowth as string)='0' then '' else cast(round(lastgrowth,2) as string)+'%' end yrpg_lastgrowth",
					"thismoney/10000 yrpg_amount", "thisreturnexchangeamount/10000  yrpg_byreexamount",
					"thisexchangeamount/10000 yrpg_byexchangeamount", "thisreturnamount/10000 yrpg_byreturnamount",
					"thisamoney/10000 yrpg_amountadjust", "thiscmoney/10000 yrpg_amountchadjust", "lastmoney/10000 yrpg_amount_lastmonth",
					"lastreturnexchangeamount/10000 yrpg_syreexamount", "lastexchangeamount/10000 yrpg_syexchangeamount",
					"lastreturnamount/10000 yrpg_syreturnamount", "lastamoney/10000 yrpg_adjust_lastmonth",
					"lastcmoney/10000 yrpg_chadjust_lastmonth",
					"(thisreturnexchangeamount+lastreturnexchangeamount)/10000 yrpg_ljreexamount",
					"(thisexchangeamount+lastexchangeamount)/10000 yrpg_ljexchangeamount",
					"(thisreturnamount+lastreturnamount)/10000 yrpg_ljreturnamount",
					"(thismoney+lastmoney)/10000 yrpg_amount_acc","(thisamoney+lastamoney)/10000 yrpg_adjust_acc",
					"(thiscmoney+lastcmoney)/10000 yrpg_chadjust_acc", "thistotal/10000 yrpg_monthtotal",
					"case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion",
					"thislasttotal/10000 yrpg_last_period_amount",
					"case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount",
					"lasttotal/10000 yrpg_last_year_real_sales", "thisacctotal/10000 yrpg_cumulative_sales",
					"case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate",
					"lastacctotal/10000 yrpg_last_period_sales",
					"case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales" });
	}
		return result.copy();
	}

	/**
	 * Builds one team's block from the report rows ds and the target rows ddSet and appends it to
	 * result, which is null for the first team. In order, the block holds an opening-data row and
	 * a revenue-adjustment row for rows without a salesman, one row per named salesman, and a team
	 * total row. saleteam selects the rows, billtype and index select the target, totalname labels
	 * the total row, and month scales the cumulative completion rate.
	 */
	public DataSet getDataSetByType(DataSet ddSet, DataSet ds, DataSet result, String index, String billtype, String totalname, String saleteam, int month) {
		// Label stem for the two rows without a salesman: the last two characters of totalname are
		// dropped, so 医院合计 becomes 医院 and the rows read 医院期初数据 and 医院收入调整.
		String headName = totalname.substring(0, totalname.length() - 2);
		// Target rows of the given bill type, keyed by their org code, with the requested index
		// column.
		DataSet indexDs = ddSet.filter("billtypenum='" + billtype + "'").select("yrpg_hoscode org," + index);
		// Per-org sums of the team's rows. thisgrowth and lastgrowth are summed as well, but they
		// are recomputed after the final grouping.
		DataSet groupDs = ds.filter("saleteam='" + saleteam + "'")
				.select(new String[] { "org", "thisposgrossamount", "thisredadjustment", "thisreturnadjustment",
						"thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum", "thisgrowth", "lastexchangesum", "lastnoexchangesum", "ljexchangesum",
						"ljnoexchangesum", "thisljsum", "lastlastamountsum", "lastgrowth", "thismoney",
						"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney",
						"lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
						"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal",
						"thislasttotal", "lasttotal", "thisacctotal", "lastacctotal" })
				.groupBy(new String[] { "org" }).sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("thisgrowth")
				.sum("lastexchangesum").sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum")
				.sum("thisljsum").sum("lastlastamountsum").sum("lastgrowth").sum("thismoney")
				.sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").sum("thisamoney")
				.sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount").sum("lastexchangeamount")
				.sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney").sum("thislastamoney")
				.sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal").sum("thisacctotal")
				.sum("lastacctotal").finish();
		// Only teams 01 and 02 keep their target in the team total row. For the other teams the
		// index column is replaced by null, so the case expressions below give them completion
		// rates of 0.
		if("01".equals(saleteam) || "02".equals(saleteam)) {
			groupDs = groupDs.leftJoin(indexDs).on("org", "org")
					.select(new String[] { "org", "thisposgrossamount", "thisredadjustment",
							"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
							"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "thisgrowth",
							"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
							"lastlastamountsum", "lastgrowth", "thismoney", "thisreturnexchangeamount",
							"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
							"lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
							"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal",
							"thislasttotal", "lasttotal", "thisacctotal",
							"lastacctotal" }, new String[] { index }).finish();
		}else {
			groupDs = groupDs.leftJoin(indexDs).on("org", "org")
					.select(new String[] { "org", "thisposgrossamount", "thisredadjustment",
							"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
							"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "thisgrowth",
							"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
							"lastlastamountsum", "lastgrowth", "thismoney", "thisreturnexchangeamount",
							"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
							"lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
							"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal",
							"thislasttotal", "lasttotal", "thisacctotal",
							"lastacctotal" }, new String[] { "null "+index }).finish();
		}
		// Groups all orgs under the total label, summing the targets across orgs, then recomputes
		// each rate from the summed amounts, with 0 on a zero or null base.
		groupDs= groupDs.select(new String[]{"'"+totalname+"' operator", index+" saleindex",
				"thisposgrossamount", "thisredadjustment",
				"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
				"thispreviousreturnexchange", "thisamountsum", "thislastamountsum", "thisgrowth",
				"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
				"lastlastamountsum", "lastgrowth", "thismoney", "thisreturnexchangeamount",
				"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
				"lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
				"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal",
				"thislasttotal", "lasttotal", "thisacctotal", "lastacctotal"
		}).groupBy(new String[] { "operator" }).sum("saleindex").sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("thisgrowth")
				.sum("lastexchangesum").sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum")
				.sum("thisljsum").sum("lastlastamountsum").sum("lastgrowth").sum("thismoney")
				.sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").sum("thisamoney")
				.sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount").sum("lastexchangeamount")
				.sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney").sum("thislastamoney")
				.sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal").sum("thisacctotal")
				.sum("lastacctotal").finish().select(new String[] { "'"+totalname+"' operator", "'' operatornum","null org", "saleindex",
						"thisposgrossamount",
						"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
						"thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum",
						"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
						"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
						"lastlastamountsum",
						"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
						"thismoney",
						"thisreturnexchangeamount",
						"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
						"lastreturnexchangeamount",
						"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney",
						"thislastamoney",
						"thislastcmoney", "thistotal",
						"case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
						"thislasttotal",
						"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
						"lasttotal", "thisacctotal",
						"case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate", "lastacctotal",
						"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });

		// One row per row of the team, with no target and null completion rates. yearcompare and
		// acccompare compare the amount totals with last year's.
		DataSet singleDs = ds.filter("saleteam='" + saleteam + "'").select(
				new String[] { "operator", "operatornum", "org", "null saleindex", "thisposgrossamount",
						"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
						"thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum",
						"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
						"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
						"lastlastamountsum",
						"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
						"thismoney",
						"thisreturnexchangeamount",
						"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney",
						"lastreturnexchangeamount",
						"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney",
						"thislastamoney",
						"thislastcmoney", "thistotal",
						"null cxcompleterate",
						"thislasttotal",
						"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
						"lasttotal", "thisacctotal",
						"null completerate", "lastacctotal",
						"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });
		// Team rows without a salesman are merged into one opening-data row. It keeps the invoice
		// sums and the sale, return and exchange amounts, nulls the adjustment columns and
		// rebuilds the totals without them. The last-year totals have their adjustment parts
		// subtracted: thislasttotal 500 with thislastamoney 30 and thislastcmoney 20 becomes 450.
		DataSet operatorIsNullSaleDs = ds.filter("saleteam='" + saleteam + "' and operator is null")
				.select(new String[] { "'" + headName + "期初数据' operator",
						 "thisposgrossamount", "thisredadjustment", "thisreturnadjustment",
						"thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange",
						"thisamountsum", "thislastamountsum",
						"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
						"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
						"lastlastamountsum",
						"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
						"thismoney",
						"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "lastmoney",
						"lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "thislastmoney",
						"thismoney+thisreturnexchangeamount+thisexchangeamount+thisreturnamount thistotal",
						"thislasttotal-(" + sumOf("thislastamoney", "thislastcmoney") + ") thislasttotal",
						"lastmoney+lastreturnexchangeamount+lastexchangeamount+lastreturnamount lasttotal",
						"thismoney+lastmoney+thisreturnexchangeamount+thisexchangeamount+thisreturnamount+lastreturnexchangeamount+lastexchangeamount+lastreturnamount thisacctotal",
						"lastacctotal-(" + sumOf("thislastamoney", "thislastcmoney", "lastlastamoney", "lastlastcmoney") + ") lastacctotal" })
				.groupBy(new String[] { "operator" }).sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("thisgrowth")
				.sum("lastexchangesum").sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum")
				.sum("thisljsum").sum("lastlastamountsum").sum("lastgrowth").sum("thismoney")
				.sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").sum("lastmoney")
				.sum("lastreturnexchangeamount").sum("lastexchangeamount").sum("lastreturnamount").sum("thislastmoney")
				.sum("thistotal").sum("thislasttotal").sum("lasttotal").sum("thisacctotal").sum("lastacctotal")
				.finish().select(new String[] { "operator", "'' operatornum","null org", "null saleindex", "thisposgrossamount",
						"thisredadjustment", "thisreturnadjustment", "thisexchangeadjustment",
						"thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum",
						"case when thislastamountsum=0 or thislastamountsum is null then 0 else (thisamountsum-thislastamountsum)/thislastamountsum*100 end thisgrowth",
						"lastexchangesum", "lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum",
						"lastlastamountsum",
						"case when lastlastamountsum=0 or lastlastamountsum is null then 0 else (ljexchangesum+ljnoexchangesum-lastlastamountsum)/lastlastamountsum*100 end lastgrowth ",
						"thismoney",
						"thisreturnexchangeamount",
						"thisexchangeamount", "thisreturnamount", "null thisamoney", "null thiscmoney", "lastmoney",
						"lastreturnexchangeamount",
						"lastexchangeamount", "lastreturnamount", "null lastamoney", "null lastcmoney", "thislastmoney",
						"null thislastamoney",
						"null thislastcmoney", "thistotal",
						"null cxcompleterate",
						"thislasttotal",
						"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
						"lasttotal", "thisacctotal",
						"null completerate", "lastacctotal",
						"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });

		// The adjustment columns of the same rows without a salesman form a separate
		// revenue-adjustment row. The opening-data row and this row thus split those rows' amounts
		// between them, and sumOf counts a missing adjustment as 0.
		DataSet operatorIsNullAdjustDs = ds.filter("saleteam='" + saleteam + "' and operator is null")
				.select(new String[] { "'" + headName + "收入调整' operator", "thisamoney", "thiscmoney",
						"lastamoney", "lastcmoney", "thislastamoney", "thislastcmoney", sumOf("thisamoney", "thiscmoney") + " thistotal",
						sumOf("thislastamoney", "thislastcmoney") + " thislasttotal", sumOf("lastamoney", "lastcmoney") + " lasttotal",
						sumOf("thisamoney", "thiscmoney", "lastamoney", "lastcmoney") + " thisacctotal",
						sumOf("thislastamoney", "thislastcmoney", "lastlastamoney", "lastlastcmoney") + " lastacctotal" })
				.groupBy(new String[] { "operator" }).sum("thisamoney").sum("thiscmoney").sum("lastamoney")
				.sum("lastcmoney").sum("thislastamoney").sum("thislastcmoney").sum("thistotal").sum("thislasttotal")
				.sum("lasttotal").sum("thisacctotal").sum("lastacctotal").finish().select(new String[] { "operator",
						"'' operatornum","null org", "null saleindex", "null thisposgrossamount", "null thisredadjustment",
						"null thisreturnadjustment", "null thisexchangeadjustment",
						"null thispreviousredadjustment", "null thispreviousreturnexchange", "null thisamountsum",
						"null thislastamountsum", "null thisgrowth", "null lastexchangesum", "null lastnoexchangesum",
						"null ljexchangesum", "null ljnoexchangesum", "null thisljsum", "null lastlastamountsum",
						"null lastgrowth", "null thismoney", "null thisreturnexchangeamount", "null thisexchangeamount",
						"null thisreturnamount", "thisamoney", "thiscmoney", "null lastmoney",
						"null lastreturnexchangeamount", "null lastexchangeamount", "null lastreturnamount", "lastamoney",
						"lastcmoney", "null thislastmoney", "thislastamoney", "thislastcmoney", "thistotal",
						"null cxcompleterate", "thislasttotal",
						"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
						"lasttotal", "thisacctotal", "null completerate", "lastacctotal",
						"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare" });
		// The union order gives the block layout: opening data, adjustments, salesmen, team total.
		// A first call starts the chain; later calls append it after the previous teams.
		if (result == null) {
			// Rows without a salesman are left out here because the two rows above already cover
			// them.
			singleDs=singleDs.filter("operator is not null");
			result = operatorIsNullSaleDs.union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
		} else {
			singleDs=singleDs.filter("operator is not null");
			result = result.union(operatorIsNullSaleDs).union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
		}
		return result;
	}

	/**
	 * Turns one team's report rows into per-org total rows for the grand total. It sums them by
	 * org and team, joins the team's target column from indexDs and names it saleindex, labels the
	 * rows with totalname, and leaves the rate columns null; the grand-total step recomputes them.
	 * The new rows are placed before any rows already in totalCombine, which is null for the first
	 * team.
	 */
	public DataSet getCombineDataSet(DataSet totalCombine, DataSet ds, DataSet indexDs, String index, String totalname) {

		DataSet groupDs = ds
				.select(new String[] { "org", "saleteam", "thisposgrossamount", "thisredadjustment", "thisreturnadjustment",
						"thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum", "thisgrowth", "lastexchangesum", "lastnoexchangesum", "ljexchangesum",
						"ljnoexchangesum", "thisljsum", "lastlastamountsum", "lastgrowth", "thismoney",
						"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney",
						"lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
						"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal", "thislasttotal",
						"lasttotal", "thisacctotal", "lastacctotal" })
				.groupBy(new String[] { "org", "saleteam" }).sum("thisposgrossamount").sum("thisredadjustment")
				.sum("thisreturnadjustment").sum("thisexchangeadjustment").sum("thispreviousredadjustment")
				.sum("thispreviousreturnexchange").sum("thisamountsum").sum("thislastamountsum").sum("thisgrowth")
				.sum("lastexchangesum").sum("lastnoexchangesum").sum("ljexchangesum").sum("ljnoexchangesum")
				.sum("thisljsum").sum("lastlastamountsum").sum("lastgrowth").sum("thismoney")
				.sum("thisreturnexchangeamount").sum("thisexchangeamount").sum("thisreturnamount").sum("thisamoney")
				.sum("thiscmoney").sum("lastmoney").sum("lastreturnexchangeamount").sum("lastexchangeamount")
				.sum("lastreturnamount").sum("lastamoney").sum("lastcmoney").sum("thislastmoney").sum("thislastamoney")
				.sum("thislastcmoney").sum("thistotal").sum("thislasttotal").sum("lasttotal").sum("thisacctotal")
				.sum("lastacctotal").finish();
		// Left join by org: an org without a target row keeps a null target.
		groupDs = groupDs.leftJoin(indexDs).on("org", "org")
				.select(new String[] { "org", "saleteam", "thisposgrossamount", "thisredadjustment", "thisreturnadjustment",
						"thisexchangeadjustment", "thispreviousredadjustment", "thispreviousreturnexchange", "thisamountsum",
						"thislastamountsum", "thisgrowth", "lastexchangesum", "lastnoexchangesum", "ljexchangesum",
						"ljnoexchangesum", "thisljsum", "lastlastamountsum", "lastgrowth", "thismoney",
						"thisreturnexchangeamount", "thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney",
						"lastmoney", "lastreturnexchangeamount", "lastexchangeamount", "lastreturnamount", "lastamoney",
						"lastcmoney", "thislastmoney", "thislastamoney", "thislastcmoney", "thistotal", "thislasttotal",
						"lasttotal", "thisacctotal",
						"lastacctotal" }, new String[] { index })
				.finish();
		// saleteam stays in these rows so that the 03/04 subtotal in query can filter them.
		groupDs = groupDs.select(new String[] { "'"+totalname+"' operator","'' operatornum", "org",  "saleteam", index + " saleindex","thisposgrossamount", "thisredadjustment",
						"thisreturnadjustment", "thisexchangeadjustment", "thispreviousredadjustment",
						"thispreviousreturnexchange", "thisamountsum", "thislastamountsum",
						"thisgrowth",
						"lastexchangesum",
						"lastnoexchangesum", "ljexchangesum", "ljnoexchangesum", "thisljsum", "lastlastamountsum",
						"lastgrowth", "thismoney",
						"thisreturnexchangeamount",
						"thisexchangeamount", "thisreturnamount", "thisamoney", "thiscmoney", "lastmoney", "lastreturnexchangeamount",
						"lastexchangeamount", "lastreturnamount", "lastamoney", "lastcmoney", "thislastmoney", "thislastamoney",
						"thislastcmoney", "thistotal", "null cxcompleterate", "thislasttotal",
						"null yearcompare", "lasttotal", "thisacctotal",

						"null completerate", "lastacctotal",
						"null acccompare" });

		if (totalCombine == null) {
			totalCombine = groupDs;
		} else {
			totalCombine = groupDs.union(totalCombine);
		}
		return totalCombine;
	}

	/**
	 * Distinct salesman number, salesman name, org and team number of the accounting bills that
	 * match the filter. Grouping with no aggregate removes duplicates. An empty result is returned
	 * ungrouped, and every caller tests it with isEmpty.
	 */
	public DataSet getOperator(QFilter periodQfilter) {
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL,
				"yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam", new QFilter[] { periodQfilter }, null);
		if (!ds.isEmpty()) {
			ds = ds.select(new String[] { "operatornum", "operator", "org", "saleteam" }).groupBy(new String[] { "operatornum", "operator", "org", "saleteam" }).finish();
		}
		return ds;
	}

	/**
	 * Sale and adjustment amounts of one window per key. Returns null when the window has no keys,
	 * which query turns into prefixed null columns. Otherwise it queries three bill sets and joins
	 * them onto the keys when at least one of them has rows. If all three are empty, the keys get
	 * the six amount columns as nulls.
	 */
	public DataSet getAmountData(QFilter operatorQFilter, QFilter saleAmountQFilter, QFilter saleAdjustQFilter, QFilter saleCHQFilter) {
		DataSet ds = getOperator(operatorQFilter);
		if (ds.isEmpty()) {
			return null;
		}
		// Sale amounts split by order type and by the cut-off built from lastYear. SO and YB go to
		// salemoney. Before the cut-off, B1, CR, CB, GR, GB, and CV with rep invoice number '0',
		// go to returnexchangeamount. From the cut-off on, CR, CB, GR, GB and that CV case go to
		// exchangeamount, and B1 goes to returnamount. With no year argument, every window shares
		// the lastYear cut-off.
		DataSet saleAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL,
				"yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,"
						+ "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_sale_revenue else 0 end salemoney,"
						+ "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '" + lastYear + "-12-26' ) or "
						+ "(yrpg_ordertype = 'CV' and yrpg_oraccount_date < '" + lastYear + "-12-26' and yrpg_rep_invoicebillno = '0') " + " then yrpg_sale_revenue else 0 end returnexchangeamount,"
						+ "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '" + lastYear + "-12-26' ) or "
						+ "(yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '" + lastYear + "-12-26' and yrpg_rep_invoicebillno = '0') " + " then yrpg_sale_revenue else 0 end exchangeamount,"
						+ "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '" + lastYear + "-12-26' then yrpg_sale_revenue else 0 end returnamount",
				new QFilter[] { saleAmountQFilter }, null);
		// BBTZ bills with adjust type 04 give adjustmoney; the next query takes type 08 as
		// chadjustmoney.
		DataSet saleAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL,
				"yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount adjustmoney",
				new QFilter[] { saleAdjustQFilter }, null);
		DataSet saleCH = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL,
				"yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount chadjustmoney", new QFilter[] { saleCHQFilter }, null);
		// The join runs when any of the three sets has rows. An empty set simply leaves its
		// columns null after the left joins.
		if (!saleAmount.isEmpty()) {
			return joinAmountData(ds, saleAmount, saleAdjust, saleCH);
		}
		if (!saleAdjust.isEmpty()) {
			return joinAmountData(ds, saleAmount, saleAdjust, saleCH);
		}
		if (!saleCH.isEmpty()) {
			return joinAmountData(ds, saleAmount, saleAdjust, saleCH);
		}
		// Neither sales nor adjustments found: the keys still carry all six columns, as nulls.
		ds = ds.addNullField("salemoney", "returnexchangeamount", "exchangeamount", "returnamount", "chadjustmoney", "adjustmoney");
		return ds;
	}

	/**
	 * Sums each of the three bill sets to one row per key, then left-joins them in turn onto the
	 * key set ds, so every key keeps a row and keys without bills get nulls. Each join relists the
	 * columns gathered so far, because select keeps only what is listed.
	 */
	public DataSet joinAmountData(DataSet ds, DataSet saleAmount, DataSet saleAdjust, DataSet saleCH) {
		saleAmount = saleAmount.select(
				new String[] { "operatornum", "operator", "org", "saleteam", "salemoney", "returnexchangeamount", "exchangeamount", "returnamount" })
				.groupBy(new String[] { "operatornum", "operator", "org", "saleteam" }).sum("salemoney").sum("returnexchangeamount").sum("exchangeamount").sum("returnamount").finish();
		saleAdjust = saleAdjust.select(new String[] { "operatornum", "operator", "org", "saleteam", "adjustmoney" }).groupBy(new String[] { "operatornum", "operator", "org", "saleteam" }).sum("adjustmoney")
				.finish();
		saleCH = saleCH.select(new String[] { "operatornum", "operator", "org", "saleteam", "chadjustmoney" }).groupBy(new String[] { "operatornum", "operator", "org", "saleteam" }).sum("chadjustmoney")
				.finish();
		ds = ds.leftJoin(saleAmount).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
				.select(new String[] { "operatornum", "operator", "org", "saleteam" },
						new String[] { "salemoney", "returnexchangeamount", "exchangeamount", "returnamount" })
				.finish();
		ds = ds.leftJoin(saleAdjust).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
				.select(new String[] { "operatornum", "operator", "org", "saleteam", "salemoney", "returnexchangeamount", "exchangeamount", "returnamount" },
						new String[] { "adjustmoney" })
				.finish();
		ds = ds.leftJoin(saleCH).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
				.select(new String[] { "operatornum", "operator", "org", "saleteam", "salemoney", "returnexchangeamount", "exchangeamount", "returnamount", "adjustmoney" },
						new String[] { "chadjustmoney" })
				.finish();
		return ds;
	}

	/**
	 * Finds the period whose begin and end dates are the given period's dates moved back by year
	 * years and then by month months, returning its id or null when none matches exactly. The
	 * shift uses the JVM's default time zone. minusMonths clamps to the last valid day, so an end
	 * on the 31st moved back one month lands on the last day of the shorter month, which must
	 * equal the stored end date for a match.
	 */
	public Long getPeriod(DynamicObject period, Integer year, Integer month) {
		// 按年、月向前偏移后查找对应期间
		Long periodId = null;
		// Reloads the period by its pk to read its begin and end dates.
		DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
		Date begindate = periodBill.getDate("begindate");
		Date enddate = periodBill.getDate("enddate");
		Instant begindateInstant = begindate.toInstant();
		Instant enddateInstant = enddate.toInstant();
		LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
		LocalDateTime enddateLocalDateTime = LocalDateTime.ofInstant(enddateInstant, ZoneId.systemDefault());
		LocalDateTime begindateLocalDateNew = begindateLocalDateTime.minusYears(year.intValue());
		LocalDateTime enddateLocalDateNew = enddateLocalDateTime.minusYears(year.intValue());
		LocalDateTime begindateLocalDateYearMath = begindateLocalDateNew.minusMonths(month.intValue());
		LocalDateTime enddateLocalDateYearMath = enddateLocalDateNew.minusMonths(month.intValue());
		// Both shifted dates must match a bd_period row exactly; only its id is loaded.
		DynamicObject periodBillNew = BusinessDataServiceHelper.loadSingle("bd_period", "id",
				new QFilter[] { new QFilter("begindate", "=", begindateLocalDateYearMath), new QFilter("enddate", "=", enddateLocalDateYearMath) });
		if (periodBillNew != null) {
			periodId = periodBillNew.getLong("id");
		}
		return periodId;
	}

	/**
	 * Replaces the caption of the column titled with the placeholder *年*月经营工作报表 by the chosen year
	 * and month, so period year Y and number 3 give Y年3月经营工作报表, then lets the base class finish.
	 * The matching column is cast to ReportColumnGroup, so that caption must belong to a group
	 * column.
	 */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		FilterInfo filter = getQueryParam().getFilter();
		DynamicObject period = filter.getDynamicObject("yrpg_period");
		int periodnumber = period.getInt("periodnumber");
		int periodyear = period.getInt("periodyear");
		for (int i = 0; i < columns.size(); i++) {
			AbstractReportColumn reportColumn = columns.get(i);
			if (new LocaleString("*年*月经营工作报表").equals(reportColumn.getCaption())) {
				ReportColumnGroup groupColumn = (ReportColumnGroup) reportColumn;
				groupColumn.setCaption(new LocaleString(String.valueOf(periodyear) + "年" + String.valueOf(periodnumber) + "月经营工作报表"));
			}
		}
		return super.getColumns(columns);
	}

	/**
	 * Invoice amounts of one window per key, from the FP/QCFP bills, or null when the window has
	 * no keys. fromYear 'lastyear' moves the cut-off one year earlier than lastYear, to Y-2
	 * followed by -12-26 for period year Y; any other value keeps Y-1.
	 */
	public DataSet getInvoiceDataSet(QFilter operatorQFilter, QFilter saleAmountQFilter, String fromYear) {
		DataSet ds = getOperator(operatorQFilter);
		if (ds.isEmpty()) {
			return null;
		}
		int year = lastYear;
		if (fromYear.equals("lastyear")) {
			year = year - 1;
		}
		// Splits yrpg_amount1 by order type. SO and YB go to posgrossamount and all others to
		// neggrossamount. From the cut-off on, CV with a rep invoice number other than '0' goes to
		// redadjustment, B1 to returnadjustment, and CR, CB, GR, GB or CV with '0' to
		// exchangeadjustment. Before the cut-off, that first CV case goes to
		// previousredadjustment, and B1, CR, CB, GR, GB or CV with '0' go to
		// previousreturnexchange.
		String invoiceField = "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam,"
				+ "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1 else 0 end as posgrossamount,"
				+ "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1 else 0 end as neggrossamount," + "case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date >= '"
				+ year + "-12-26' then yrpg_amount1 else 0 end as redadjustment," + "case when yrpg_ordertype = 'B1' and yrpg_oraccount_date >= '" + year
				+ "-12-26' then yrpg_amount1 else 0 end as returnadjustment," + "case when (yrpg_ordertype in ('CR','CB','GR','GB') and yrpg_oraccount_date >= '" + year + "-12-26' ) or "
				+ "(yrpg_ordertype = 'CV' and yrpg_oraccount_date >= '" + year + "-12-26' and yrpg_rep_invoicebillno = '0') " + " then yrpg_amount1 else 0 end exchangeadjustment,"
				+ "case when yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno != '0' and yrpg_oraccount_date < '" + year + "-12-26' then yrpg_amount1 else 0 end as previousredadjustment,"
				+ "case when (yrpg_ordertype in ('B1','CR','CB','GR','GB') and yrpg_oraccount_date < '" + year + "-12-26') or " + "(yrpg_ordertype = 'CV' and yrpg_rep_invoicebillno = '0' and yrpg_oraccount_date < '" + year
				+ "-12-26') then yrpg_amount1 else 0 end as previousreturnexchange";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ACCOUNTBILL, invoiceField, new QFilter[] { saleAmountQFilter }, null);
		// Sums per key and left-joins the result onto the key set. An empty invoice result leaves
		// the seven columns as nulls instead.
		if (!invoiceDataSet.isEmpty()) {
			invoiceDataSet = invoiceDataSet.select(new String[] { "operatornum", "operator", "org", "saleteam", "posgrossamount", "neggrossamount", "redadjustment", "returnadjustment", "exchangeadjustment",
					"previousredadjustment", "previousreturnexchange" }).groupBy(new String[] { "operatornum", "operator", "org", "saleteam" }).sum("posgrossamount").sum("neggrossamount")
					.sum("redadjustment").sum("returnadjustment").sum("exchangeadjustment").sum("previousredadjustment").sum("previousreturnexchange").finish();
			ds = ds.leftJoin(invoiceDataSet).on("operatornum", "operatornum").on("operator", "operator").on("saleteam", "saleteam").on("org", "org")
					.select(new String[] { "operatornum", "operator", "org", "saleteam" },
							new String[] { "posgrossamount", "neggrossamount", "redadjustment", "returnadjustment", "exchangeadjustment", "previousredadjustment", "previousreturnexchange" })
					.finish();
		} else {
			ds = ds.addNullField("posgrossamount", "neggrossamount", "redadjustment", "returnadjustment", "exchangeadjustment", "previousredadjustment", "previousreturnexchange");
		}
		return ds;
	}

	/**
	 * Builds an expression string that adds the fields with null counted as 0. For example,
	 * sumOf("a","b") gives (case when a is null then 0 else a end)+(case when b is null then 0
	 * else b end). Field names go into the expression exactly as given.
	 */
	private static String sumOf(String... fields) {
		return Arrays.stream(fields).map(f -> "(case when " + f + " is null then 0 else " + f + " end)")
				.collect(Collectors.joining("+"));
	}
}
