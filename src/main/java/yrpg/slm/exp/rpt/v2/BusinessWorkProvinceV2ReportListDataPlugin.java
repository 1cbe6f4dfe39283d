/*
 * Builds a per-organisation sales performance report for the chosen period, broken down by sales
 * team and by salesperson. query first collects the distinct salespeople from status-C accounting
 * bills. It then calls getAmountData four times: for this period, for the earlier months, for the
 * same period last year and for last year's earlier months. Each result is left-joined onto the
 * salesperson list under its own column prefix, and totals and growth rates are derived. For each
 * team number 01 to 04, getDataSetByType adds detail and subtotal rows and getCombineDataSet feeds
 * the grand total. Every row set that is unioned keeps one shared column order.
 */
package yrpg.slm.exp.rpt.v2;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * The report framework calls query for the rows and getColumns for the header. getAmountData reads
 * the org through getQueryParam, so it depends on running within that query call.
 */
public class BusinessWorkProvinceV2ReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

	//查询数据
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		//根据机构和期间
		FilterInfo filter = reportQueryParam.getFilter();
		//获取销售团队
		DynamicObjectCollection salesTeam = filter.getDynamicObjectCollection("yrpg_sales_multeam");
		// The ids filter the bills by team. The numbers decide which team sections (01 to 04) are
		// built further down. Both lists start from the same multi-select filter.
		List<Long> salesTeamIds = salesTeam.stream().map(item->item.getLong("id")).collect(Collectors.toList());
		List<String> salesTeamNums = salesTeam.stream().map(item->item.getString("number")).collect(Collectors.toList());
		//头部过滤销售团队
		List<FilterItemInfo> headFilters = reportQueryParam.getFilter().getTableHeadFilterItems();
		String propName = "";
		Object value = null;
		// If several header filter items target yrpg_saleteam, the value of the last one is kept.
		for(FilterItemInfo info:headFilters) {
			if("yrpg_saleteam".equals(info.getPropName())) {
				propName = info.getPropName();
				value = info.getValue();
			}
		}

		// The column header filter can only narrow the report's own team selection: both lists are
		// intersected with the teams it names, and an empty intersection leaves them unchanged.
		// Example: report teams {01,02,03} and header filter {02,05} give [02]; header filter {05}
		// alone keeps {01,02,03}. Ids and numbers are narrowed separately.
		if(value != null) {
			// The header filter value is passed as is as the list of an in condition on team
			// number.
			DynamicObject[] saleTeamDyn = BusinessDataServiceHelper.load("yrpg_sales_team", "id,number", new QFilter[] {new QFilter("number","in",value)});
			Set<Long> tableSaleTeamFilterId = Arrays.stream(saleTeamDyn).map(team->team.getLong("id")).collect(Collectors.toSet());
			Set<String> tableSaleTeamFilterNumber = Arrays.stream(saleTeamDyn).map(team->team.getString("number")).collect(Collectors.toSet());
			Set<Long> rptSaleTeamFilterId = new HashSet<>(salesTeamIds);
			Set<String> rptSaleTeamFilterNumber = new HashSet<>(salesTeamNums);
			rptSaleTeamFilterId.retainAll(tableSaleTeamFilterId);
			rptSaleTeamFilterNumber.retainAll(tableSaleTeamFilterNumber);
			if(!rptSaleTeamFilterId.isEmpty()) {
				salesTeamIds = new ArrayList<Long>(rptSaleTeamFilterId);
			}
			if(!rptSaleTeamFilterNumber.isEmpty()) {
				salesTeamNums = new ArrayList<String>(rptSaleTeamFilterNumber);
			}
		}

		//按销售团队过滤
		QFilter qFilter = new QFilter("yrpg_sale_team_code.id","in",salesTeamIds);
		//获取机构，带出机构
		long orgId = (Long) filter.getDynamicObject("yrpg_orgfield").getPkValue();
		// qFilter is the shared base condition: the selected team ids, the chosen org and bill
		// status C. The values returned by and() are discarded here and below, so the code relies
		// on and() adding the condition to the filter it is called on.
		qFilter.and(new QFilter("org.id", "=", orgId)); //机构
		qFilter.and(new QFilter("billstatus", "=", "C"));  //单据状态为C
		//期间
		DynamicObject period = filter.getDynamicObject("yrpg_period");
		Date begindate = period.getDate("begindate");
		//重新获取期间日期
		int month = period.getInt("periodnumber");
		int year = period.getInt("periodyear");
		long periodtypeid = period.getLong("periodtype.id");
		List<Long> periods = new ArrayList<Long>();
		Long thisPeriod = period.getLong("id");
		periods.add(thisPeriod);
		// Same period of the previous year, looked up from month, year and period type. If none is
		// found, thisPeriodLastYear stays 0, and that 0 is still added to the period list and used
		// in the last-year filters.
		DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(month, year, null, periodtypeid);
		Long thisPeriodLastYear = Long.valueOf(0);
		if(lastYearPeriodByDate != null) {
			thisPeriodLastYear = lastYearPeriodByDate.getLong("id");
		}
		periods.add(thisPeriodLastYear);
		// lastPeriod backs the "last" columns (this year's earlier months) and lastPeriodLastYear
		// the "lastlast" columns (last year's). All four groups go into one list for the
		// salesperson query.
		ArrayList<Long> lastPeriod = CommonUtils.getLastAllMonthPeriod(thisPeriod);
		periods.addAll(lastPeriod);
		ArrayList<Long> lastPeriodLastYear = CommonUtils.getLastYearAllMonthPeriod(thisPeriod);
		periods.addAll(lastPeriodLastYear);
		// The bill type names are matched as literal text, so renaming a bill type changes which
		// bills count.
		QFilter operatorQfilter = new QFilter("yrpg_period.id","in",periods);		
		QFilter lxhsbillType = new QFilter("yrpg_billtype.name", "=", "流向核算");
		QFilter bbtzbillType = new QFilter("yrpg_billtype.name", "=", "报表调整"); 	
		// Adjust type 01 feeds the adjustmoney columns and type 07 the chadjustmoney columns. The
		// amount filters only use them together with the 报表调整 bill type.
		QFilter lxxsAdjustType = new QFilter("yrpg_adjust_type", "=", "01");
		QFilter lxchAdjustType = new QFilter("yrpg_adjust_type", "=", "07");
		//操作人员根据流向核算单和报表调整单的操作人员过滤并去重
		List<String> types = new ArrayList<String>();
		types.add("流向核算");
		types.add("报表调整");
		QFilter typeQFilter = new QFilter("yrpg_billtype.name", "in", types);
		// The combined condition is: period in the list AND base filter AND (bill type name in
		// types OR adjust type 01 OR adjust type 07). A salesperson therefore appears if they have
		// any such bill in any of the four ranges.
		operatorQfilter.and(qFilter).and(new QFilter("yrpg_billtype.name", "in", types).or(lxxsAdjustType).or(lxchAdjustType));
		DataSet ds = getOperator(operatorQfilter);
		// With no salesperson at all, that set is returned directly and none of the later columns
		// are built.
		if(ds == null || ds.isEmpty()) {
			return ds;
		}
		//本期dataSet
		QFilter thisQFilter = new QFilter("yrpg_period.id","=",thisPeriod);
		thisQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilter = new QFilter("yrpg_period.id","=",thisPeriod);
		saleAmountQFilter.and(lxhsbillType).and(qFilter);
		QFilter saleAdjustQFilter = new QFilter("yrpg_period.id","=",thisPeriod);
		saleAdjustQFilter.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilter = new QFilter("yrpg_period.id","=",thisPeriod);
		saleCHQFilter.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		// getAmountData returns null when no salesperson matches that range. The joins below then
		// add the three columns as nulls so that later selects still find them.
		DataSet thisDs = getAmountData(thisQFilter, saleAmountQFilter, saleAdjustQFilter, saleCHQFilter);
		//截至目前月dataSet，按照月份的顺序
		QFilter lastQFilter = new QFilter("yrpg_period.id","in",lastPeriod);
		lastQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilterlast = new QFilter("yrpg_period.id","in",lastPeriod);
		saleAmountQFilterlast.and(lxhsbillType).and(qFilter);
		QFilter saleAdjustQFilterlast = new QFilter("yrpg_period.id","in",lastPeriod);
		saleAdjustQFilterlast.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilterlast = new QFilter("yrpg_period.id","in",lastPeriod);
		saleCHQFilterlast.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		DataSet lastDs = getAmountData(lastQFilter, saleAmountQFilterlast, saleAdjustQFilterlast, saleCHQFilterlast);
		//上年同期
		QFilter thislastYearQFilter = new QFilter("yrpg_period.id","=",thisPeriodLastYear);
		thislastYearQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilterthislastYear = new QFilter("yrpg_period.id","=",thisPeriodLastYear);
		saleAmountQFilterthislastYear.and(lxhsbillType).and(qFilter);
		QFilter saleAdjustQFilterthislastYear = new QFilter("yrpg_period.id","=",thisPeriodLastYear);
		saleAdjustQFilterthislastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilterthislastYear = new QFilter("yrpg_period.id","=",thisPeriodLastYear);
		saleCHQFilterthislastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		DataSet thislastYearDs = getAmountData(thislastYearQFilter, saleAmountQFilterthislastYear, saleAdjustQFilterthislastYear, saleCHQFilterthislastYear);
		//上年截至同期前各月
		QFilter lastLastYearQFilter = new QFilter("yrpg_period.id","in",lastPeriodLastYear);
		lastLastYearQFilter.and(typeQFilter).and(qFilter);
		QFilter saleAmountQFilterlastLastYear = new QFilter("yrpg_period.id","in",lastPeriodLastYear);
		saleAmountQFilterlastLastYear.and(lxhsbillType).and(qFilter);
		QFilter saleAdjustQFilterlastLastYear = new QFilter("yrpg_period.id","in",lastPeriodLastYear);
		saleAdjustQFilterlastLastYear.and(bbtzbillType).and(lxxsAdjustType).and(qFilter);
		QFilter saleCHQFilterlastLastYear = new QFilter("yrpg_period.id","in",lastPeriodLastYear);
		saleCHQFilterlastLastYear.and(bbtzbillType).and(lxchAdjustType).and(qFilter);
		DataSet lastLastYearDs = getAmountData(lastLastYearQFilter, saleAmountQFilterlastLastYear, saleAdjustQFilterlastLastYear, saleCHQFilterlastLastYear);
		//本期
		if(thisDs==null) {
			ds = ds.addNullField("thismoney","thisamoney","thiscmoney");
		}else {
			ds = ds.leftJoin(thisDs)
					.on("operatornum", "operatornum")
					.on("operator", "operator")
					.on("saleteam","saleteam")
					.on("org", "org")
					.select(new String[] {"operatornum","operator","org","saleteam"}, new String[] {"salemoney thismoney","adjustmoney thisamoney","chadjustmoney thiscmoney"}).finish();
		}
		//截至目前月
		if(lastDs==null) {
			ds = ds.addNullField("lastmoney","lastamoney","lastcmoney");
		}else {
			ds = ds.leftJoin(lastDs)
					.on("operatornum", "operatornum")
					.on("operator", "operator")
					.on("saleteam","saleteam")
					.on("org", "org")
					.select(new String[] {"operatornum","operator","org","saleteam","thismoney","thisamoney","thiscmoney"}, new String[] {"salemoney lastmoney","adjustmoney lastamoney","chadjustmoney lastcmoney"}).finish();
		}
		//上年同期
		if(thislastYearDs==null) {
			ds = ds.addNullField("thislastmoney","thislastamoney","thislastcmoney");
		}else {
			ds = ds.leftJoin(thislastYearDs)
					.on("operatornum", "operatornum")
					.on("operator", "operator")
					.on("saleteam","saleteam")
					.on("org", "org")
					.select(new String[] {"operatornum","operator","org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney"}, new String[] {"salemoney thislastmoney","adjustmoney thislastamoney","chadjustmoney thislastcmoney"}).finish();
		}
		//上年截至同期前各月
		if(lastLastYearDs==null) {
			ds = ds.addNullField("lastlastmoney","lastlastamoney","lastlastcmoney");
		}else {
			ds = ds.leftJoin(lastLastYearDs)
					.on("operatornum", "operatornum")
					.on("operator", "operator")
					.on("saleteam","saleteam")
					.on("org", "org")
					.select(new String[] {"operatornum","operator","org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney"}, new String[] {"salemoney lastlastmoney","adjustmoney lastlastamoney","chadjustmoney lastlastcmoney"}).finish();
		}
		// The totals count a missing amount as zero, so a missing adjustment does not make a total null.
		ds = ds.select(new String[] {"operator","operatornum","org","saleteam",
				"thismoney","thisamoney","thiscmoney",
				"lastmoney","lastamoney","lastcmoney",
				"thislastmoney","thislastamoney","thislastcmoney",
				"lastlastmoney","lastlastamoney","lastlastcmoney",
				sumOf("thismoney","thisamoney","thiscmoney")+" thistotal",
				sumOf("thislastmoney","thislastamoney","thislastcmoney")+" thislasttotal",
				sumOf("lastamoney","lastcmoney","lastmoney")+" lasttotal",
				sumOf("thismoney","thisamoney","thiscmoney","lastamoney","lastcmoney","lastmoney")+" thisacctotal",
				sumOf("lastlastmoney","lastlastamoney","lastlastcmoney","thislastmoney","thislastamoney","thislastcmoney")+" lastacctotal"});
		// The previous select defined these totals: thistotal is this period's sale plus both
		// adjustments, lasttotal is the same for the earlier months, and thisacctotal is the two
		// together. thislasttotal and lastacctotal are the same for last year. Here the growth
		// rates give 100 when last year's figure is zero or null; e.g. thistotal 120 and
		// thislasttotal 100 give (120-100)/100*100 = 20. The completion rates are null columns so
		// the layout matches the rows built later.
		ds = ds.select(new String[] {"operator","operatornum","org","saleteam",
				"thismoney","thisamoney","thiscmoney",
				"lastmoney","lastamoney","lastcmoney",
				"thislastmoney","thislastamoney","thislastcmoney",
				"lastlastmoney","lastlastamoney","lastlastcmoney",
				"thistotal",
				"Null cxcompleterate",
				"thislasttotal",
				"case when thislasttotal=0 or thislasttotal is null then 100 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
				"lasttotal",
				"thisacctotal",
				"Null completerate",
				"lastacctotal",
				"case when lastacctotal=0 or lastacctotal is null then 100 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});

		//按机构获取指标
		QFilter orgFilter = new QFilter("entryentity.yrpg_hoscode","=", orgId);
		// Sales targets come from yrpg_totalsale entry rows whose yrpg_hoscode is the chosen org.
		// The bill type number is added as billtypenum so that each team can pick its own bill
		// type.
		DataSet thisIndexDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_totalsale", CommonUtils.getAllFields4Query("yrpg_totalsale","entryentity")+",yrpg_billtypefield.number billtypenum", new QFilter[] {orgFilter} , null);
		// Only target rows whose yrpg_year formats to the period's year are kept. The year is
		// concatenated into the expression text.
		thisIndexDs = thisIndexDs.filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'");
		// result gathers the detail and subtotal rows. totalCombine gathers one team-blank
		// subtotal per selected team for the grand total. Both are only assigned inside the team
		// branches below, and the code after them calls methods on both. So at least one of the
		// numbers 01 to 04 must be in salesTeamNums.
		DataSet result = null;
		DataSet totalCombine = null;
		//按销售团队汇总并取指标值
		if(salesTeamNums.contains("01")) {
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_hosindex", "yrpg_totalsale_BT", "医院合计", "01", month);
			// The team's target per org is selected again here, for getCombineDataSet.
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_hosindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='01'"), indexDs, "yrpg_hosindex", "医院合计");
		}
		if(salesTeamNums.contains("02")) {
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_monindex", "yrpg_totalsale_sale_BT", "零售合计", "02", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_sale_BT'").select("yrpg_hoscode org,yrpg_monindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='02'"), indexDs, "yrpg_monindex", "零售合计");
		}
		if(salesTeamNums.contains("03")) {
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_basepublicindex", "yrpg_totalsale_BT", "基层公立合计", "03", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_basepublicindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='03'"), indexDs, "yrpg_basepublicindex", "基层公立合计");
		}
		if(salesTeamNums.contains("04")) {
			result = getDataSetByType(thisIndexDs, ds, result, "yrpg_baseprivateindex", "yrpg_totalsale_BT", "基层民营合计", "04", month);
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseprivateindex");
			totalCombine = getCombineDataSet(totalCombine, ds.filter("saleteam='04'"), indexDs, "yrpg_baseprivateindex", "基层民营合计");
		}
		// When both base teams are selected, an extra 基层合计 row is built, and the grand total also
		// includes the combined base target. Otherwise only the grand total is built, from the
		// team targets alone.
		if(salesTeamNums.contains("03") && salesTeamNums.contains("04")) {
			// The 03 and 04 subtotals are picked by their total names and summed per org, since the
			// team is already blanked in totalCombine's rows.
			DataSet baseTotalDs = totalCombine.filter("operator in ('基层公立合计','基层民营合计')")
					.select("org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal")
					.groupBy(new String[]{"org","saleteam"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
					.sum("lastmoney").sum("lastamoney").sum("lastcmoney")
					.sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
					.sum("thistotal").sum("thislasttotal").sum("lasttotal")
					.sum("thisacctotal").sum("lastacctotal")
					.finish();
			// The combined base target is yrpg_baseindex. indexBase takes it from the first row
			// only, so it assumes one such target row for this org and year.
			DataSet indexDs = thisIndexDs.filter("billtypenum='yrpg_totalsale_BT'").select("yrpg_hoscode org,yrpg_baseindex");
			double indexBase = 0;
			if(indexDs!=null && !indexDs.isEmpty() && indexDs.hasNext()) {
				// A copy is read so that indexDs itself is still unread for the join below.
				Row row = indexDs.copy().next();
				indexBase = row.getDouble("yrpg_baseindex");
			}
			// The join gives each org its combined base target as saleindex.
			baseTotalDs = baseTotalDs.leftJoin(indexDs)
					.on("org", "org")
					.select(new String[] {"org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"},new String[] {"yrpg_baseindex saleindex"})
					.finish();
			// Completion rates divide the amount by 10000 before comparing it with the target, and
			// completerate also multiplies the target by the month number. Example: thistotal
			// 500000 and saleindex 100 give 500000/10000/100*100 = 50; with month 3, thisacctotal
			// 1500000 gives 150/(100*3)*100 = 50. Here a zero or null denominator gives 0, not
			// 100.
			baseTotalDs=baseTotalDs.select(new String[] {"'基层合计' operator","'' operatornum","org","'' saleteam","saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney",
					"thislastmoney","thislastamoney","thislastcmoney",
					"thistotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
					"thislasttotal",
					"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
					"lasttotal",
					"thisacctotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate",
					"lastacctotal",
					"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
			//总合计
			totalCombine=totalCombine.select(new String[] {"org","saleteam","saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"})
					.groupBy(new String[]{"org","saleteam"}).sum("saleindex").sum("thismoney").sum("thisamoney").sum("thiscmoney")
					.sum("lastmoney").sum("lastamoney").sum("lastcmoney")
					.sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
					.sum("thistotal").sum("thislasttotal").sum("lasttotal")
					.sum("thisacctotal").sum("lastacctotal")
					.finish();
			// Every totalCombine row has team '', so grouping by org and team gives one row per
			// org that sums all team subtotals and their targets. indexBase is then added as a
			// number written into the expression. Example: summed targets of 300 and an indexBase
			// of 50 give a grand-total target of 350.
			totalCombine=totalCombine.select(new String[] {"'总合计' operator","'' operatornum","org","'' saleteam","saleindex+"+indexBase+" saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney",
					"thislastmoney","thislastamoney","thislastcmoney",
					"thistotal",
					"case when saleindex+"+indexBase+"=0 then 0 when saleindex+"+indexBase+" is null then 0 else (thistotal/10000)/(saleindex+"+indexBase+")*100 end cxcompleterate",
					"thislasttotal",
					"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
					"lasttotal",
					"thisacctotal",
					"case when saleindex+"+indexBase+"=0 then 0 when saleindex+"+indexBase+" is null then 0 else (thisacctotal/10000)/((saleindex+"+indexBase+")*"+month+")*100 end completerate",
					"lastacctotal",
					"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
			// The rows are mapped onto the report fields. Cumulative amount columns add this
			// period to the earlier months for each amount kind, with nulls read as 0. Rate
			// columns become text: a rate whose string form is '0' shows blank, and other values
			// are rounded to two places with a % sign, e.g. 12.346 becomes 12.35%.
			result=result.union(baseTotalDs).union(totalCombine).select(new String[] {"operator yrpg_operator","operatornum yrpg_operatornum",
					"saleteam yrpg_saleteam","saleindex yrpg_sale","thismoney yrpg_amount","thisamoney yrpg_amountadjust","thiscmoney yrpg_amountchadjust",
					"lastmoney yrpg_amount_lastmonth","lastamoney yrpg_adjust_lastmonth","lastcmoney yrpg_chadjust_lastmonth",
					sumOf("thismoney","lastmoney")+" yrpg_amount_acc",sumOf("thisamoney","lastamoney")+" yrpg_adjust_acc",sumOf("thiscmoney","lastcmoney")+" yrpg_chadjust_acc",
					"thistotal yrpg_monthtotal",
					"case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion",  //本期销售额完成率
					"thislasttotal yrpg_last_period_amount",
					"case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount", //本期销售额增长率
					"lasttotal yrpg_last_year_real_sales","thisacctotal yrpg_cumulative_sales",
					"case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate", //累计完成率
					"lastacctotal yrpg_last_period_sales",
					"case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales" //累计增长率
			});
		}else {
			// Without both base teams, the grand total's target is just the sum of the team
			// targets, with no yrpg_baseindex added.
			totalCombine=totalCombine.select(new String[] {"org","saleteam","saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"})
					.groupBy(new String[]{"org","saleteam"}).sum("saleindex").sum("thismoney").sum("thisamoney").sum("thiscmoney")
					.sum("lastmoney").sum("lastamoney").sum("lastcmoney")
					.sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
					.sum("thistotal").sum("thislasttotal").sum("lasttotal")
					.sum("thisacctotal").sum("lastacctotal")
					.finish();
			totalCombine=totalCombine.select(new String[] {"'总合计' operator","'' operatornum","org","'' saleteam","saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney",
					"thislastmoney","thislastamoney","thislastcmoney",
					"thistotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thistotal/10000)/saleindex*100 end cxcompleterate",
					"thislasttotal",
					"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
					"lasttotal",
					"thisacctotal",
					"case when saleindex=0 then 0 when saleindex is null then 0 else (thisacctotal/10000)/(saleindex*"+month+")*100 end completerate",
					"lastacctotal",
					"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
			// This uses the same field mapping and rate formatting as the other branch, so both
			// branches give the report the same output columns.
			result=result.union(totalCombine).select(new String[] {"operator yrpg_operator","operatornum yrpg_operatornum",
					"saleteam yrpg_saleteam","saleindex yrpg_sale","thismoney yrpg_amount","thisamoney yrpg_amountadjust","thiscmoney yrpg_amountchadjust",
					"lastmoney yrpg_amount_lastmonth","lastamoney yrpg_adjust_lastmonth","lastcmoney yrpg_chadjust_lastmonth",
					sumOf("thismoney","lastmoney")+" yrpg_amount_acc",sumOf("thisamoney","lastamoney")+" yrpg_adjust_acc",sumOf("thiscmoney","lastcmoney")+" yrpg_chadjust_acc",
					"thistotal yrpg_monthtotal",
					"case when cast(cxcompleterate as string)=null or cast(cxcompleterate as string)='0' then '' else cast(round(cxcompleterate,2) as string)+'%' end yrpg_sales_completion",  //本期销售额完成率
					"thislasttotal yrpg_last_period_amount",
					"case when cast(yearcompare as string)=null or cast(yearcompare as string)='0' then '' else cast(round(yearcompare,2) as string)+'%' end yrpg_growth_amount", //本期销售额增长率
					"lasttotal yrpg_last_year_real_sales",
					"thisacctotal yrpg_cumulative_sales",
					"case when cast(completerate as string)=null or cast(completerate as string)='0' then '' else cast(round(completerate,2) as string)+'%' end yrpg_completion_rate", //累计完成率
					"lastacctotal yrpg_last_period_sales",
					"case when cast(acccompare as string)=null or cast(acccompare as string)='0' then '' else cast(round(acccompare,2) as string)+'%' end yrpg_growth_sales" //累计增长率
			});
		}

		return result.copy();
	}

	/**
	 * Builds one team's section and appends it to result. The section holds a 自流 row and a 收入调整
	 * row built from rows with no salesperson name, one row per named salesperson, and a subtotal
	 * row labelled totalname. ddSet holds the targets, ds the joined amounts and totals, and
	 * saleteam the team number to keep. All four row sets share one column order (operator,
	 * operatornum, org, saleteam, saleindex, amounts, totals and rates), so the unions line up.
	 */
	public DataSet getDataSetByType(DataSet ddSet,DataSet ds,DataSet result,String index,String billtype,String totalname,String saleteam,int month) {
		// headName drops the last two characters of totalname; e.g. 医院合计 becomes 医院, which gives
		// labels such as 医院自流. totalname needs at least two characters.
		String headName = totalname.substring(0, totalname.length()-2);
		DataSet indexDs = ddSet.filter("billtypenum='"+billtype+"'").select("yrpg_hoscode org,"+index);
		// Rows are summed per org and team, so all salespeople of the team collapse into one
		// subtotal row per org.
		DataSet groupDs = ds.filter("saleteam='"+saleteam+"'")
				.select(new String[] {"org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"})
				.groupBy(new String[]{"org","saleteam"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
				.sum("lastmoney").sum("lastamoney").sum("lastcmoney")
				.sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
				.sum("thistotal").sum("thislasttotal").sum("lasttotal")
				.sum("thisacctotal").sum("lastacctotal")
				.finish();
		// Only teams 01 and 02 take their target from the join. For any other team the target
		// column is set to null, so its subtotal shows no target and both completion rates fall to
		// 0.
		if(!"01".equals(saleteam) && !"02".equals(saleteam)) {
			groupDs = groupDs.leftJoin(indexDs)
					.on("org", "org")
					.select(new String[] {"org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"},new String[]{"null "+index})
					.finish();
		}else {
			groupDs = groupDs.leftJoin(indexDs)
					.on("org", "org")
					.select(new String[] {"org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"},new String[]{index})
					.finish();
		}
		// In the subtotal, growth rates are 0, not 100, when last year's figure is zero or null.
		// Example: thisacctotal 900 and lastacctotal 600 give (900-600)/600*100 = 50.
		groupDs=groupDs.select(new String[] {"'"+totalname+"' operator","'' operatornum","org","'' saleteam",index+" saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney",
				"thislastmoney","thislastamoney","thislastcmoney",
				"thistotal",
				"case when "+index+"=0 then 0 when "+index+" is null then 0 else (thistotal/10000)/"+index+"*100 end cxcompleterate",
				"thislasttotal",
				"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
				"lasttotal",
				"thisacctotal",
				"case when "+index+"=0 then 0 when "+index+" is null then 0 else (thisacctotal/10000)/("+index+"*"+month+")*100 end completerate",
				"lastacctotal",
				"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
		//各操作人员明细，没有指标
		DataSet singleDs = ds.filter("saleteam='"+saleteam+"'")
				.select(new String[] {"operator","operatornum","org","saleteam","null saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney",
						"thislastmoney","thislastamoney","thislastcmoney",
						"thistotal",
						"null cxcompleterate",
						"thislasttotal",
						"case when thislasttotal=0 then 0 when thislasttotal is null then 0 else (thistotal-thislasttotal)/thislasttotal*100 end yearcompare",
						"lasttotal",
						"thisacctotal",
						"null completerate",
						"lastacctotal",
						"case when lastacctotal=0 then 0 when lastacctotal is null then 0 else (thisacctotal-lastacctotal)/lastacctotal*100 end acccompare"});
		//操作人员为空的自流和收入调整
		DataSet operatorIsNullSaleDs = ds.filter("saleteam='"+saleteam+"' and operator is null").select(new String[] {"'"+headName+"自流' operator","'' operatornum","org","'' saleteam","null saleindex","thismoney","null thisamoney","null thiscmoney","lastmoney","null lastamoney","null lastcmoney","thislastmoney","null thislastamoney","null thislastcmoney","thismoney thistotal","null cxcompleterate","thislastmoney thislasttotal","case when thislastmoney=0 then 0 when thislastmoney is null then 0 else (thismoney-thislastmoney)/thislastmoney*100 end yearcompare","lastmoney lasttotal","thismoney+lastmoney thisacctotal","null completerate","thislastmoney+ lastlastmoney lastacctotal","case when thislastmoney+ lastlastmoney=0 then 0 when thislastmoney+ lastlastmoney is null then 0 else ((thismoney+lastmoney)-(thislastmoney+ lastlastmoney))/(thislastmoney+ lastlastmoney)*100 end acccompare"});
		// The 自流 set keeps only the sale revenue of rows with no salesperson name, and this set
		// keeps only their two adjustment kinds. Each set has its own totals and growth rates.
		// These sums use plain + rather than sumOf.
		DataSet operatorIsNullAdjustDs = ds.filter("saleteam='"+saleteam+"' and operator is null").select(new String[] {"'"+headName+"收入调整' operator","'' operatornum","org","'' saleteam","null saleindex","null thismoney","thisamoney","thiscmoney","null lastmoney","lastamoney","lastcmoney","null thislastmoney","thislastamoney","thislastcmoney","thisamoney+thiscmoney thistotal","null cxcompleterate","thislastamoney+thislastcmoney thislasttotal","case when (thislastamoney+thislastcmoney)=0 then 0 when (thislastamoney+thislastcmoney) is null then 0 else ((thisamoney+thiscmoney)-(thislastamoney+thislastcmoney))/(thislastamoney+thislastcmoney)*100 end yearcompare","lastamoney+lastcmoney lasttotal",
				"thisamoney+thiscmoney+lastamoney+lastcmoney thisacctotal","null completerate",
				"thislastamoney+thislastcmoney+ lastlastamoney+lastlastcmoney lastacctotal","case when thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney=0 then 0 when thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney is null then 0 else ((thisamoney+thiscmoney+lastamoney+lastcmoney)-(thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney))/(thislastamoney+thislastcmoney+lastlastamoney+lastlastcmoney)*100 end acccompare"});
		if(result==null) {
			// Only named salespeople are kept here, so unnamed amounts appear only in the two rows
			// above. The subtotal still includes them, because groupDs sums the whole team.
			singleDs=singleDs.filter("operator is not null");
			// Union order sets the display order within a team: 自流, 收入调整, salespeople, subtotal.
			result = operatorIsNullSaleDs.union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
		}else {
			singleDs=singleDs.filter("operator is not null");
			result = result.union(operatorIsNullSaleDs).union(operatorIsNullAdjustDs).union(singleDs).union(groupDs);
		}
		return result;
	}

	/**
	 * Makes one subtotal row per org for one team, with that team's target as saleindex and every
	 * rate null, and places it in front of the rows already in totalCombine. The target is always
	 * taken from the join here, also for teams 03 and 04. The team is blanked to '' so that query
	 * can group all teams of an org into one total row.
	 */
	public DataSet getCombineDataSet(DataSet totalCombine,DataSet ds,DataSet indexDs,String index,String totalname) {
		DataSet groupDs = ds.select(new String[] {"org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"})
				.groupBy(new String[]{"org","saleteam"}).sum("thismoney").sum("thisamoney").sum("thiscmoney")
				.sum("lastmoney").sum("lastamoney").sum("lastcmoney")
				.sum("thislastmoney").sum("thislastamoney").sum("thislastcmoney")
				.sum("thistotal").sum("thislasttotal").sum("lasttotal")
				.sum("thisacctotal").sum("lastacctotal")
				.finish();
		groupDs = groupDs.leftJoin(indexDs)
				.on("org", "org")
				.select(new String[] {"org","saleteam","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney","thislastmoney","thislastamoney","thislastcmoney","thistotal","thislasttotal","lasttotal","thisacctotal","lastacctotal"},new String[]{index})
				.finish();
		groupDs=groupDs.select(new String[] {"'"+totalname+"' operator","'' operatornum","org","'' saleteam",index+" saleindex","thismoney","thisamoney","thiscmoney","lastmoney","lastamoney","lastcmoney",
				"thislastmoney","thislastamoney","thislastcmoney",
				"thistotal",
				"null cxcompleterate",
				"thislasttotal",
				"null yearcompare",
				"lasttotal",
				"thisacctotal",
				"null completerate",
				"lastacctotal",
				"null acccompare"});
		if(totalCombine==null) {
			totalCombine = groupDs;
		}else {
			totalCombine = groupDs.union(totalCombine);
		}
		return totalCombine;
	}

	/**
	 * Returns the distinct combinations of salesperson number, name, org and team number from
	 * accounting bills matching the filter. Grouping with no aggregate removes duplicates.
	 */
	public DataSet getOperator(QFilter periodQfilter) {
		//根据操作人员分组
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_accountbill", "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,yrpg_sale_team_code.number saleteam", new QFilter[] {periodQfilter} , null);
		// An empty result is returned without grouping; callers test isEmpty before using it.
		if(!ds.isEmpty()) {
			ds = ds.select(new String[] {"operatornum","operator","org","saleteam"})
					.groupBy(new String[] {"operatornum","operator","org","saleteam"})
					.finish();
		}
		return ds;
	}

	/**
	 * Returns, for one period range, the distinct salespeople with their summed sale revenue, type
	 * 01 adjustment and type 07 adjustment. Returns null when no salesperson matches.
	 */
	public DataSet getAmountData(QFilter operatorQFilter,QFilter saleAmountQFilter,QFilter saleAdjustQFilter,QFilter saleCHQFilter) {
		//操作人员去重
		DataSet ds = getOperator(operatorQFilter);
		if(ds.isEmpty()) {
			return null;
		}
		// The chosen org is read again here. The amount rows are reassigned to an org below, and
		// only rows reassigned to this org are kept.
		long orgId = (Long) getQueryParam().getFilter().getDynamicObject("yrpg_orgfield").getPkValue();

		//从流向核算单中获取销售数据
		DataSet saleAmount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_accountbill", "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,org.name orgname,yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_sale_revenue salemoney,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type", new QFilter[] {saleAmountQFilter} , null);
		// Only flow types '1' and '2' with a non-empty team count. The matching province is the
		// yrpg_us_cust_name province when the yrpg_ds_cust_name province is 中国 or the org name
		// contains one of the three retail names. Otherwise it is the yrpg_ds_cust_name province.
		saleAmount= saleAmount.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
				.select("operatornum,operator,org,orgname,saleteam,salemoney,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type,case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");
		//获取所要用到的省份
		Set<String> province = new HashSet<String>();
		Set<String> saleTeamNumber = new HashSet<String>();
		// A copy is iterated so that saleAmount can still be joined afterwards. The two sets limit
		// the relation lookup to the teams and provinces that occur.
		saleAmount.copy().forEach(row->{
			province.add(row.getString("province"));
			saleTeamNumber.add(row.getString("saleteam"));
		});
		// yrpg_exp_orgrelprovin maps a team number and province name to an org, and the join
		// replaces the bill's org with that mapped org. Rows with no mapping get a null org and
		// are removed by the org filter. Example: a team 02 row whose province maps to org A is
		// kept only when A is the chosen org.
		DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin", "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[] {new QFilter("yrpg_saleteam.number","in",saleTeamNumber),new QFilter("yrpg_province.name","in",province)}, null);
		saleAmount = saleAmount.leftJoin(orgRelDataSet)
				.on("saleteam","rsaleteamnumber")
				.on("province", "rprovince")
				.select(new String[] {"operatornum","operator","rorg org","saleteam","salemoney"}).finish();
		saleAmount = saleAmount.where(String.format("org = %s", orgId));

		// The two adjustment queries repeat the same steps on yrpg_adjust_amount. Their filters
		// decide which adjust type each one receives.
		DataSet saleAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_accountbill", "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,org.name orgname,yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount adjustmoney,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type", new QFilter[] {saleAdjustQFilter}, null);
		saleAdjust = saleAdjust.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
				.select("operatornum,operator,org,orgname,yrpg_sale_team_code,saleteam,adjustmoney,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type,case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");
		//获取所要用到的省份
		Set<String> saProvince = new HashSet<String>();
		Set<String> saSaleTeamNumber = new HashSet<String>();
		saleAdjust.copy().forEach(row->{
			saProvince.add(row.getString("province"));
			saSaleTeamNumber.add(row.getString("saleteam"));
		});
		DataSet saOrgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin", "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[] {new QFilter("yrpg_saleteam.number","in",saSaleTeamNumber),new QFilter("yrpg_province.name","in",saProvince)}, null);
		saleAdjust = saleAdjust.leftJoin(saOrgRelDataSet)
				.on("saleteam","rsaleteamnumber")
				.on("province", "rprovince")
				.select(new String[] {"operatornum","operator","rorg org","yrpg_sale_team_code","saleteam","adjustmoney"}).finish();
		saleAdjust = saleAdjust.where(String.format("org = %s", orgId));

		DataSet saleCH = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_accountbill", "yrpg_salesman_code.number operatornum,yrpg_salesman_code.name operator,org,org.name orgname,yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,yrpg_adjust_amount chadjustmoney,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type", new QFilter[] {saleCHQFilter}, null);
		saleCH = saleCH.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
				.select("operatornum,operator,org,orgname,yrpg_sale_team_code,saleteam,chadjustmoney,dsprovince,yrpg_us_cust_name,usprovince,yrpg_flow_type,case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");
		//获取所要用到的省份
		Set<String> scProvince = new HashSet<String>();
		Set<String> scSaleTeamNumber = new HashSet<String>();
		saleCH.copy().forEach(row->{
			scProvince.add(row.getString("province"));
			scSaleTeamNumber.add(row.getString("saleteam"));
		});
		DataSet scOrgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin", "yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince", new QFilter[] {new QFilter("yrpg_saleteam.number","in",scSaleTeamNumber),new QFilter("yrpg_province.name","in",scProvince)}, null);
		saleCH = saleCH.leftJoin(scOrgRelDataSet)
				.on("saleteam","rsaleteamnumber")
				.on("province", "rprovince")
				.select(new String[] {"operatornum","operator","rorg org","yrpg_sale_team_code","saleteam","chadjustmoney"}).finish();
		saleCH = saleCH.where(String.format("org = %s", orgId));


		// All three branches make the same call, so amounts are joined when any of the three sets
		// has rows.
		if(!saleAmount.isEmpty()) {
			return joinAmountData(ds, saleAmount, saleAdjust, saleCH);
		}else if(!saleAdjust.isEmpty()) {
			return joinAmountData(ds, saleAmount, saleAdjust, saleCH);
		}else if(!saleCH.isEmpty()) {
			return joinAmountData(ds, saleAmount, saleAdjust, saleCH);
		}
		// With no amounts at all, every salesperson gets three null amount columns. Callers read
		// them by name, so their order here does not matter.
		ds=ds.addNullField("salemoney","chadjustmoney","adjustmoney");
		return ds;
	}

	/**
	 * Sums each amount set per salesperson number, name, org and team, then left-joins all three
	 * onto the salesperson list. A salesperson with no amount in a set gets null there. Each right
	 * side is unique per key after grouping, so the row count stays that of the list.
	 */
	public DataSet joinAmountData(DataSet ds,DataSet saleAmount,DataSet saleAdjust,DataSet saleCH) {
		saleAmount = saleAmount.select(new String[] {"operatornum","operator","org","saleteam","salemoney"})
				.groupBy(new String[] {"operatornum","operator","org","saleteam"})
				.sum("salemoney").finish();
		saleAdjust = saleAdjust.select(new String[] {"operatornum","operator","org","saleteam","adjustmoney"})
				.groupBy(new String[] {"operatornum","operator","org","saleteam"})
				.sum("adjustmoney").finish();
		saleCH = saleCH.select(new String[] {"operatornum","operator","org","saleteam","chadjustmoney"})
				.groupBy(new String[] {"operatornum","operator","org","saleteam"})
				.sum("chadjustmoney").finish();
		ds = ds.leftJoin(saleAmount)
				.on("operatornum", "operatornum")
				.on("operator", "operator")
				.on("saleteam","saleteam")
				.on("org", "org")
				.select(new String[] {"operatornum","operator","org","saleteam"},new String[] {"salemoney"}).finish();
		ds = ds.leftJoin(saleAdjust)
				.on("operatornum", "operatornum")
				.on("operator", "operator")
				.on("saleteam","saleteam")
				.on("org", "org")
				.select(new String[] {"operatornum","operator","org","saleteam","salemoney"},new String[] {"adjustmoney"}).finish();
		ds = ds.leftJoin(saleCH)
				.on("operatornum", "operatornum")
				.on("operator", "operator")
				.on("saleteam","saleteam")
				.on("org", "org")
				.select(new String[] {"operatornum","operator","org","saleteam","salemoney","adjustmoney"},new String[] {"chadjustmoney"}).finish();
		return ds;
	}

	/**
	 * Finds the bd_period whose begin and end dates equal the given period's dates moved back by
	 * year years and month months, in the system time zone. Returns its id, or null when no period
	 * matches. Example: year 1 and month 0 move both dates back exactly one year.
	 */
	public Long getPeriod(DynamicObject period,Integer year,Integer month) {
		Long periodId = null;
		DynamicObject periodBill = BusinessDataServiceHelper.loadSingle(period.getPkValue(), period.getDataEntityType().getName());
		Date begindate = periodBill.getDate("begindate");  //开始日期
		Date enddate = periodBill.getDate("enddate");
		Instant begindateInstant = begindate.toInstant();
		Instant enddateInstant = enddate.toInstant();
		LocalDateTime begindateLocalDateTime = LocalDateTime.ofInstant(begindateInstant, ZoneId.systemDefault());
		LocalDateTime enddateLocalDateTime = LocalDateTime.ofInstant(enddateInstant, ZoneId.systemDefault());
		LocalDateTime begindateLocalDateNew = begindateLocalDateTime.minusYears(year);
		LocalDateTime enddateLocalDateNew = enddateLocalDateTime.minusYears(year);
		// LocalDateTime.minusMonths clamps to the last valid day, so an end date of 31 March moved
		// back one month becomes 28 or 29 February, and the exact-match lookup needs a period
		// ending on that day.
		LocalDateTime begindateLocalDateYearMath = begindateLocalDateNew.minusMonths(month);
		LocalDateTime enddateLocalDateYearMath = enddateLocalDateNew.minusMonths(month);
		DynamicObject periodBillNew = BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[] {
				new QFilter("begindate", "=", begindateLocalDateYearMath),
				new QFilter("enddate", "=", enddateLocalDateYearMath)
		});
		if(periodBillNew!=null) {
			periodId = periodBillNew.getLong("id");
		}
		return periodId;
	}

	/**
	 * Builds an expression that adds the fields with nulls read as 0. For example, sumOf("a","b")
	 * gives "(case when a is null then 0 else a end)+(case when b is null then 0 else b end)".
	 */
	private static String sumOf(String... fields) {
		return Arrays.stream(fields).map(f -> "(case when "+f+" is null then 0 else "+f+" end)").collect(Collectors.joining("+"));
	}

	/**
	 * Replaces the header group caption *年*月经营工作报表 with the chosen period's year and month; e.g.
	 * periodnumber 3 gives the caption ending in 3月经营工作报表. Only an exact caption match is changed.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		FilterInfo filter = this.getQueryParam().getFilter();
		DynamicObject period = filter.getDynamicObject("yrpg_period");
		int periodnumber = period.getInt("periodnumber");
		int periodyear = period.getInt("periodyear");
		for(int i = 0; i < columns.size(); i++) {
			AbstractReportColumn reportColumn = (AbstractReportColumn)columns.get(i);
			if((new LocaleString("*年*月经营工作报表")).equals(reportColumn.getCaption())) {

				// The column with this caption is cast to ReportColumnGroup, so the caption must
				// belong to a group column.
				ReportColumnGroup groupColumn = (ReportColumnGroup)reportColumn;
				groupColumn.setCaption(new LocaleString(String.valueOf(periodyear)+"年"+String.valueOf(periodnumber)+"月经营工作报表"));
			}
		}

		return super.getColumns(columns);
	}

}
