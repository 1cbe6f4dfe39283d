/*
 * Builds the promotion business-indicator report for the period chosen in the filter. The query
 * method reads audited promotion account bills for four slices, each summed by organisation,
 * administrative division and sales team: the chosen period, the same period last year, the
 * previous period with its last-year counterpart, and the year to date with last year's year to
 * date. The three helper methods supply every slice but the first, each built from the same
 * province and city filters. Monthly targets are attached per organisation, and organisations
 * sharing a positive yrpg_maxsumgruop share a combined target. The result is four row kinds
 * unioned together: city rows, sales-team subtotals, organisation totals and one grand total, with
 * completion and growth percentages worked out as text.
 */
package yrpg.slm.exp.plugin.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 促销总业务指标表
 * 
 */
public class SumCxtotalBussiReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
	private final String algoKey = this.getClass().getName();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg1) throws Throwable {
    	FilterInfo filter = reportQueryParam.getFilter();
    	// The period filter must be filled in, because the next lines call getInt and getLong on
    	// it with no null check.
    	DynamicObject period = filter.getDynamicObject("yrpg_period");    	
		// The period number becomes the month count for the year-to-date completion rate, where it
		// multiplies the monthly target. For period 3 with a target of 200, the year-to-date
		// revenue is measured against 600.
		BigDecimal periodmonth = BigDecimal.valueOf(period.getInt("periodnumber"));
    	int nowyear = period.getInt("periodyear");
    	
    	//期间
    	Long periodid = period.getLong("id");
    	// The period type keeps the last-year lookups within the same kind of period as the one
    	// selected.
    	long periodtypeid = period.getLong("periodtype.id");
    	// Same period number one year earlier; getLastYearData needs it, and its id is added to
    	// the last-year year-to-date list below.
    	DynamicObject lastYearPeriodByDate = CommonUtils.getLastYearPeriodByDate(period.getInt("periodnumber"), nowyear, null, periodtypeid);
    	DynamicObject lastmonthPeriod = CommonUtils.getPreviousPeriod(periodid); //上个月份
    	// Last-year counterpart of the previous period, which feeds the lastmonthrev column in
    	// getLastMonthData.
    	DynamicObject lastyearmonthPeriod = CommonUtils.getLastYearPeriodByDate(lastmonthPeriod.getInt("periodnumber"), lastmonthPeriod.getInt("periodyear"), null, periodtypeid);
    	ArrayList<Long> lastAllMonthPeriod = CommonUtils.getLastAllMonthPeriod(periodid); //当年有的所有月份
    	// Appending the selected period means the year-to-date "in" filter in getAllData counts
    	// the current month too.
    	lastAllMonthPeriod.add(periodid); //所有月份
    	ArrayList<Long> lastYearAllMonthPeriod = CommonUtils.getLastYearAllMonthPeriod(periodid);//去年有的所有月份
    	// The id of last year's same period goes into the last-year list, so both year-to-date
    	// windows end on matching periods.
    	lastYearAllMonthPeriod.add(lastYearPeriodByDate.getLong("id")); //去年所有月份
		
    	//组织
    	ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filter,"yrpg_province");
    	ArrayList<Long> citylist = CommonUtils.getSumInfoIds(filter,"yrpg_cxcity");
    	
    	//查询 yrpg_exp_accountbill 中单据类型为“yrpg_exp_accountbill_LX”的已审核数据
    	QFilter provincefilter = null;
    	// When no province is chosen, provincefilter stays null and the filter array handed to
    	// each query holds null in that slot. The same two filters are passed to all three helper
    	// methods, so every slice is limited to the same organisations and divisions.
    	if (provincelist.size() > 0) {
    		provincefilter = new QFilter("org","in",provincelist);
    	}
    	QFilter cityfilter = null;
    	if (citylist.size() > 0) {
    		// Cities are matched on the bill's administrative division rather than on org.
    		cityfilter = new QFilter("yrpg_c_admindivision","in",citylist);
    	}
    	// The filter keeps only bills of this period, of the promotion bill type and in status C;
    	// every other slice repeats the last two conditions.
    	QFilter accountfilter = new QFilter("yrpg_period","=",periodid);
    	accountfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_LX"); //促销
    	accountfilter.and("billstatus","=","C");
    	String accountField = "yrpg_sale_team_code.number saleteam,yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
    	DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[] {provincefilter,cityfilter,accountfilter}, null);
    	// Only the grouping keys and the three measures are kept before summing.
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});
    	// One row per organisation, division and sales team. Org, yrpg_c_admindivision and
    	// saleteam form the key that every later join on the period slices uses.
    	accountDataSet = accountDataSet.groupBy(new String[] {"org","orgname","cityname","yrpg_c_admindivision","saleteam"}).sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});
    	
    	//去年促销项目销售收入
    	DataSet lastYearDatasSet = getLastYearData(provincefilter,cityfilter,lastYearPeriodByDate);
    	//上月数据
    	DataSet lastMonthDataSet = getLastMonthData(provincefilter,cityfilter,lastmonthPeriod,lastyearmonthPeriod);
    	//当年所有数据
    	DataSet allDataSet = getAllData(provincefilter,cityfilter,lastAllMonthPeriod,lastYearAllMonthPeriod);
    		   
    	// The left join keeps only combinations that have current-period bills. A combination sold
    	// last year but not this period is dropped, and qnxssr is null where last year has no
    	// match.
    	accountDataSet = accountDataSet.leftJoin(lastYearDatasSet).on("org","org").on("yrpg_c_admindivision","yrpg_c_admindivision").on("saleteam","saleteam")
    			.select(new String[]{"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"}, new String[] {"qnxssr"}).finish();
    	// qnxssr is carried into the column list so the next full join can name it on its left
    	// side.
    	accountDataSet = accountDataSet.select(new String[]{"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue","qnxssr"});
    	  
       	// A full join, so combinations sold only in the previous period survive. Their left-side
       	// key columns are null, and the right side's key columns are renamed with an sy prefix so
       	// the next select can fill them in.
       	accountDataSet = accountDataSet.fullJoin(lastMonthDataSet).on("org","org").on("yrpg_c_admindivision","yrpg_c_admindivision").on("saleteam","saleteam")
    			.select(new String[]{"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue","qnxssr"}, 
       							new String[] {"cityname sycityname","org syorg","orgname syorgname","yrpg_c_admindivision sycity","saleteam sysaleteam","syxl","syxsz","syxssr","lastmonthrev"}).finish();
       	// Each key takes the previous-period value when the current one is null. The city name is
       	// chosen by testing the division id, not the name, so the id and the name always come from
       	// the same side.
       	accountDataSet =  accountDataSet.select(new String [] {"case when org is null then syorg else org end org",
       			"case when orgname is null  then syorgname else orgname end orgname",
        		"case when yrpg_c_admindivision is null then sycity else yrpg_c_admindivision end yrpg_c_admindivision",
        		"case when yrpg_c_admindivision is null then sycityname else cityname end  cityname",
        		"case when saleteam is null then sysaleteam else saleteam end saleteam",
        		"yrpg_qty",
        		"yrpg_amount1",
        		"yrpg_sale_revenue",
        		"qnxssr","syxl","syxsz","syxssr","lastmonthrev"});  	
       	
       	// Same full-join and fill-in pattern for the year-to-date slice, reusing the sy-prefixed
       	// names for its keys.
       	accountDataSet = accountDataSet.fullJoin(allDataSet).on("org","org").on("yrpg_c_admindivision","yrpg_c_admindivision").on("saleteam","saleteam")
    			.select(new String[]{"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue","qnxssr","syxl","syxsz","syxssr","lastmonthrev"}, 
       							new String[] {"cityname sycityname","org syorg","orgname syorgname","yrpg_c_admindivision sycity","saleteam sysaleteam","ljxl","ljxsz","ljxssr","ljlastmonthrev"}).finish();
        // Gives the columns their report names and divides every money column by 10000, leaving
        // quantities as they are. A revenue of 1,250,000 shows as 125. Here lastmonthrev becomes
        // yrpg_sycxqntq, and the last-year year-to-date revenue becomes yrpg_cxkpqntq.
        accountDataSet =  accountDataSet.select(new String [] {"case when org is null then syorg else org end org",
           			"case when orgname is null  then syorgname else orgname end orgname",
            		"case when yrpg_c_admindivision is null then sycity else yrpg_c_admindivision end yrpg_c_admindivision",
            		"case when yrpg_c_admindivision is null then sycityname else cityname end  cityname",
            		"case when saleteam is null then sysaleteam else saleteam end saleteam",
            		"yrpg_qty yrpg_xl",
            		"yrpg_amount1/10000 yrpg_byxsz",
            		"yrpg_sale_revenue/10000 yrpg_cxxssr",
            		"qnxssr/10000 yrpg_cxqntq","syxl yrpg_syxl",
            		"syxsz/10000 yrpg_syxsz",
            		"syxssr/10000 yrpg_cxkpxssr",
            		"lastmonthrev/10000 yrpg_sycxqntq",
            		"ljxl yrpg_ljsyxl",
        			"ljxsz/10000 yrpg_ljsyxsz",
        			"ljxssr/10000 yrpg_cxkptxssr",
        			"ljlastmonthrev/10000 yrpg_cxkpqntq"});  
        
         // Organisation and name pairs from the indicator maintenance table are read with no
         // filter; name later becomes yrpg_proorgname.
         DataSet totalyDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt","yrpg_org,name",null ,null);
         totalyDateSet = totalyDateSet.groupBy(new String[] {"yrpg_org","name"}).finish();
         totalyDateSet = totalyDateSet.select(new String[] {"yrpg_org","name"});
         QFilter yearFilter = new QFilter("year(yrpg_year)","=",nowyear);
         // With no bill-type condition, yrpg_monindex comes from every yrpg_totalsale entry of the
         // selected year, keyed by yrpg_hoscode.
         DataSet totalsaleDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale","entryentity.yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex",new QFilter [] {yearFilter},null);	
         
         //单据类型为 yrpg_totalsale_BT 的月指标
         QFilter yyyearFilter = new QFilter("year(yrpg_year)","=",nowyear);
         // The second target set is limited to the yrpg_totalsale_BT bill type and named
         // yymonindex; the final sort ranks by it first.
         yyyearFilter.and(new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_BT"));
         DataSet yytotalsaleDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale","entryentity.yrpg_hoscode,entryentity.yrpg_monindex yymonindex",new QFilter [] {yyyearFilter},null);	
         
         // Each entry's yrpg_hoscode picks up the BT target for the same code. yymonindex is null
         // where no BT entry exists.
         totalsaleDateSet =totalsaleDateSet.leftJoin(yytotalsaleDateSet).on("entryentity.yrpg_hoscode","entryentity.yrpg_hoscode")
        		 .select(new String [] {"entryentity.yrpg_hoscode","yrpg_monindex"},new String[] {"yymonindex"}).finish();
         totalsaleDateSet =totalsaleDateSet.select(new String [] {"entryentity.yrpg_hoscode","yrpg_monindex","yymonindex"});
         
         
        //总业务指标表维护 的零售单独排名 添加小类编码为 02
 		QFilter  lsQfilter = new QFilter("yrpg_col_salesteam.number", "=", "02");
 		// The steps below use the rows of sales team 02 to build one combined target per
 		// yrpg_maxsumgruop. Only rows where it is greater than 0 are joined to their branch
 		// organisation's targets. Those targets are then summed per group into yrpg_groupmonindex
 		// and yrpg_groupyymonindex, and the grouped totals are joined back by group number after
 		// each row receives its group.
 		DataSet  totalSetLsDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", 
 						"name as orgname,yrpg_col_salesteam.number salesteamnumber,yrpg_branchorg,yrpg_maxsumgruop", new QFilter[] {lsQfilter}, null).distinct();
 		
 	       //同一个组需要合计取值的数据集  
 		DataSet needMergeIndexDs = totalSetLsDs.copy().where("yrpg_maxsumgruop > 0")
 													.leftJoin(totalsaleDateSet.copy())
 													.on("yrpg_branchorg", "entryentity.yrpg_hoscode")
 													.select(new String[] {"yrpg_maxsumgruop"}, new String[] {"yrpg_monindex", "yymonindex"}).finish();
 		//分组
 		DataSet needMergeIndexGroupDs = needMergeIndexDs.copy().groupBy(new String[] {"yrpg_maxsumgruop"})
 																	 .sum("yrpg_monindex", "yrpg_groupmonindex").sum("yymonindex", "yrpg_groupyymonindex").finish();
 		//关联分组后的指标
 		DataSet needSumIndexDs = needMergeIndexDs.leftJoin(needMergeIndexGroupDs)
 											       .on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
 											       .select(new String[]{"yrpg_maxsumgruop"}, new String[]{"yrpg_groupmonindex", "yrpg_groupyymonindex"}).finish().distinct();
 		        
         // Attaches the maintained name by matching org to yrpg_org; rows with no match keep a
         // null name.
         accountDataSet = accountDataSet.leftJoin(totalyDateSet).on("org","yrpg_org").select(new String[] {"org","orgname","yrpg_c_admindivision","cityname", "saleteam","yrpg_xl","yrpg_byxsz","yrpg_cxxssr","yrpg_cxqntq",
        		 "yrpg_syxl", "yrpg_syxsz","yrpg_cxkpxssr","yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz","yrpg_cxkptxssr","yrpg_cxkpqntq","name"}).finish();
        
        // Targets are matched by organisation only. Every city and team row of an organisation
        // therefore carries the same target, which is why the groupings below average targets
        // instead of summing them.
        accountDataSet = accountDataSet.leftJoin(totalsaleDateSet).on("org","entryentity.yrpg_hoscode")
        		.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname", "saleteam","yrpg_xl","yrpg_byxsz","yrpg_cxxssr","yrpg_cxqntq",
        		 "yrpg_syxl", "yrpg_syxsz","yrpg_cxkpxssr","yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz","yrpg_cxkptxssr","yrpg_cxkpqntq","name"}, new String[] {"yrpg_monindex", "yymonindex"}).finish();
         
        //总业务指标表 需要独立出来排名的部分
         accountDataSet = accountDataSet.leftJoin(totalSetLsDs).on("org", "yrpg_branchorg")
         .select(new String[] {"org","orgname","yrpg_c_admindivision","cityname", "saleteam","yrpg_xl","yrpg_byxsz","yrpg_cxxssr","yrpg_cxqntq",
		        		 "yrpg_syxl", "yrpg_syxsz","yrpg_cxkpxssr","yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz","yrpg_cxkptxssr","yrpg_cxkpqntq",
		        		 "name", "yrpg_monindex", "yymonindex"}, new String[] {"yrpg_maxsumgruop"}).finish();
         
         //组合取值产生的排名        
         accountDataSet = accountDataSet.leftJoin(needSumIndexDs).on("yrpg_maxsumgruop", "yrpg_maxsumgruop")
                 .select(new String[] {"org","orgname","yrpg_c_admindivision","cityname", "saleteam","yrpg_xl","yrpg_byxsz","yrpg_cxxssr","yrpg_cxqntq",
		        		 "yrpg_syxl", "yrpg_syxsz","yrpg_cxkpxssr","yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz","yrpg_cxkptxssr","yrpg_cxkpqntq",
		        		 "name", "yrpg_monindex", "yymonindex"}, 
		        		 new String[] {"yrpg_maxsumgruop", "yrpg_groupmonindex", "yrpg_groupyymonindex"}).finish();
        
         // sumhj is a constant 0 so the grand total further down can group every row into one.
         // Where yrpg_maxsumgruop is positive, each target column takes the group's combined
         // target of that column, so organisations in the same group share one figure.
         accountDataSet = accountDataSet.select(new String[] {"org","orgname","0 sumhj","yrpg_c_admindivision yrpg_city",
        		 "cityname yrpg_cityname","saleteam","yrpg_xl","yrpg_byxsz","yrpg_cxxssr","yrpg_cxqntq",
        		 "yrpg_syxl", "yrpg_syxsz","yrpg_cxkpxssr","yrpg_sycxqntq", "yrpg_ljsyxl", "yrpg_ljsyxsz","yrpg_cxkptxssr","yrpg_cxkpqntq",
        		 "name yrpg_proorgname",
        		 "case when yrpg_maxsumgruop > 0 then yrpg_groupyymonindex else yymonindex end as yymonindex", 
        		 "case when yrpg_maxsumgruop > 0 then yrpg_groupmonindex else yrpg_monindex end as yrpg_monindex"});
                 
         // City-level rows, one per organisation and city. Averaging returns the organisation's
         // target once: with a target of 200 on three rows, a sum would give 600 but the average
         // gives 200.
         DataSet finalDataSet = accountDataSet.copy().groupBy(new String[] {"org","orgname","yrpg_city","yrpg_proorgname","yrpg_cityname"} ).sum("yrpg_xl").sum("yrpg_byxsz")
        		 .sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr")
        		 .sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").avg("yrpg_monindex").avg("yymonindex").finish();
        
         // yrpg_seq is '1' for organisations whose name contains 零售, and the ascending sort places
         // them after the others. ordernumber 0 puts city rows ahead of the team subtotals (1 to
         // 3) and the organisation total (5). Where no maintained name exists, the organisation
         // name is used. Completion is revenue divided by target times 100, rounded to two places:
         // 150 against 200 gives 75. Growth is rounded to two places before the multiply by 100,
         // so 124 against 100 gives 0.24, shown as 24. Each rate is null when its divisor is 0 or
         // null, or when the growth difference is 0. The year-to-date completion divides by the
         // target times the period number.
         finalDataSet = finalDataSet.select(new String [] {"org","orgname",
        		 "case when contains(orgname,'零售') then '1' else '0' end as yrpg_seq",
        		 "case when yrpg_proorgname is null then orgname else yrpg_proorgname end yrpg_proorgname",
        		 "0 ordernumber",
        		 "yrpg_city",
        		 "case when yrpg_cityname=null then '其他' else yrpg_cityname  end yrpg_cityname",
        		 "null saleteam",
        		 "yrpg_monindex",
        		 "yymonindex yrpg_yymonindex",
        		 "null yrpg_summonindex",
        		 "yrpg_xl",
        		 "yrpg_byxsz",
        		 "yrpg_cxxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1",
        		 "yrpg_cxqntq",
        		 "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1",
        		 "yrpg_syxl",
        		 "yrpg_syxsz",
        		 "yrpg_cxkpxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl",
        		 "yrpg_sycxqntq",
        		 "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz",
        		 "yrpg_ljsyxl",
        		 "yrpg_ljsyxsz",
        		 "yrpg_cxkptxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/(yrpg_monindex*"+periodmonth+")*100,2)+'%') end yrpg_cxkpwcl1",
        		 "yrpg_cxkpqntq",
        		 "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"
   		}); ;
   		             
         // Sales-team subtotals per organisation, over every city. The case expressions give teams
         // 01, 03 and 04 orders 1 to 3 and team 02 order 4, and build a label from the
         // organisation name plus a suffix for the team. Other team codes get null for both.
         DataSet minDataSet = accountDataSet.copy().groupBy(new String[] {"org","orgname","saleteam","yrpg_proorgname"} ).sum("yrpg_xl").sum("yrpg_byxsz")
         		.sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr")
        		 .sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").avg("yrpg_monindex").avg("yymonindex").finish();
         
         // The rate formulas match the city rows; yrpg_summonindex stays null on these rows.
         minDataSet = minDataSet.select(new String [] {"org","orgname",
        		 "case when contains(orgname,'零售') then '1' else '0' end as yrpg_seq",
        		 "case when yrpg_proorgname is null then orgname else yrpg_proorgname end yrpg_proorgname",
        		 "case when saleteam='01' then 1 when saleteam='03' then 2 when saleteam='04' then 3 when saleteam='02' then 4 END ordernumber",
        		 "null yrpg_city",
        		 "case when saleteam='01' then yrpg_proorgname+'医院合计' when saleteam='03' then yrpg_proorgname+'基层公立合计' when saleteam='04' then yrpg_proorgname+'基层民营合计' when saleteam='02' then yrpg_proorgname+'零售合计' END yrpg_cityname",
        		 "saleteam",
        		 "yrpg_monindex",
        		 "yymonindex yrpg_yymonindex",
        		 "null yrpg_summonindex",
        		 "yrpg_xl",
        		 "yrpg_byxsz",
        		 "yrpg_cxxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1",
        		 "yrpg_cxqntq",
        		 "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1",
        		 "yrpg_syxl",
        		 "yrpg_syxsz",
        		 "yrpg_cxkpxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl",
        		 "yrpg_sycxqntq",
        		 "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz",
        		 "yrpg_ljsyxl",
        		 "yrpg_ljsyxsz",
        		 "yrpg_cxkptxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/(yrpg_monindex*"+periodmonth+")*100,2)+'%') end yrpg_cxkpwcl1",
        		 "yrpg_cxkpqntq",
        		 "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"
        }); 
         
         // The per-team subtotal for retail team 02 is removed; retail figures still appear on the
         // city rows and in the organisation total.
         minDataSet = minDataSet.where("saleteam != '02'"); //过滤掉零售的分小类合计
         //总合计（部门）
         DataSet maxDataSet = accountDataSet.copy().groupBy(new String[] {"org","orgname","yrpg_proorgname"} ).sum("yrpg_xl").sum("yrpg_byxsz")
        		 .sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr")
        		 .sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq").avg("yrpg_monindex").avg("yymonindex").finish();
         
         // One total row per organisation with ordernumber 5, so it sorts after its own city and
         // team rows. Only here and on the grand total is yrpg_summonindex filled, and it holds
         // the organisation's averaged target.
         maxDataSet = maxDataSet.select(new String[] { "org","orgname",
        		 "case when contains(orgname,'零售') then '1' else '0' end as yrpg_seq",
        		 "null yrpg_proorgname",
        		 "5 ordernumber",
        		 "null yrpg_city",
        		 "yrpg_proorgname+'总合计' yrpg_cityname",
        		 "null saleteam",
        		 "yrpg_monindex",
        		 "yymonindex yrpg_yymonindex",
        		 "yrpg_monindex yrpg_summonindex",
        		 "yrpg_xl",
        		 "yrpg_byxsz",
        		 "yrpg_cxxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1",
        		 "yrpg_cxqntq",
        		 "case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1",
        		 "yrpg_syxl",
        		 "yrpg_syxsz",
        		 "yrpg_cxkpxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl",
        		 "yrpg_sycxqntq",
        		 "case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz",
        		 "yrpg_ljsyxl",
        		 "yrpg_ljsyxsz",
        		 "yrpg_cxkptxssr",
        		 "case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/(yrpg_monindex*"+periodmonth+")*100,2)+'%') end yrpg_cxkpwcl1",
        		 "yrpg_cxkpqntq",
        		 "case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"
        }); 
         // Organisations are ordered non-retail first, then by BT target and overall target in
         // descending order. Org keeps each organisation's rows together, and ordernumber orders
         // the rows within it.
         finalDataSet  = finalDataSet.union(minDataSet).union(maxDataSet).orderBy(new String[] {"yrpg_seq asc","yrpg_yymonindex desc","yrpg_monindex desc","org","ordernumber"});
        
        //总合计
        DataSet sumDataSet = accountDataSet.copy().groupBy(new String[]{"sumhj","org"}).sum("yrpg_xl").sum("yrpg_byxsz")
	       	    .sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr")
       		    .sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq")
       		    .avg("yrpg_monindex").avg("yymonindex").finish()
       		    .groupBy(new String[]{"sumhj"}).sum("yrpg_xl").sum("yrpg_byxsz")
	       	    .sum("yrpg_cxxssr").sum("yrpg_cxqntq").sum("yrpg_syxl").sum("yrpg_syxsz").sum("yrpg_cxkpxssr")
       		    .sum("yrpg_sycxqntq").sum("yrpg_ljsyxl").sum("yrpg_ljsyxsz").sum("yrpg_cxkptxssr").sum("yrpg_cxkpqntq")
       		    .sum("yrpg_monindex").sum("yymonindex").finish();
        // The grand total is a single row added after the sort. Its yrpg_seq is '' and its targets
        // are summed across organisations, each organisation's target counted once.
        sumDataSet = sumDataSet.select(new String[] {"null org","null orgname","'' yrpg_seq","'总合计' yrpg_proorgname",
        		"0 ordernumber","null yrpg_city","null yrpg_cityname","null saleteam",
        		"yrpg_monindex","yymonindex yrpg_yymonindex","yrpg_monindex yrpg_summonindex",
        		"yrpg_xl","yrpg_byxsz","yrpg_cxxssr",
        		"case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxxssr=null then null else (round(yrpg_cxxssr/(yrpg_monindex)*100,2)+'%') end yrpg_cxwcl1",
        		"yrpg_cxqntq",
        		"case when yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=0 then null when yrpg_cxxssr-yrpg_cxqntq=null then null else round((yrpg_cxxssr-yrpg_cxqntq)/yrpg_cxqntq,2)*100+'%' end yrpg_cxtbzz1",
        		"yrpg_syxl","yrpg_syxsz","yrpg_cxkpxssr",
        		"case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkpxssr=null then null else (round(yrpg_cxkpxssr/(yrpg_monindex)*100,2)+'%') end yrpg_sycxwcl",
        		"yrpg_sycxqntq",
        		"case when yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=0 then null when yrpg_cxkpxssr-yrpg_sycxqntq=null then null else round((yrpg_cxkpxssr-yrpg_sycxqntq)/yrpg_sycxqntq,2)*100+'%' end yrpg_sycxtbzz",
        		"yrpg_ljsyxl","yrpg_ljsyxsz","yrpg_cxkptxssr",
        		"case when yrpg_monindex=null then null when yrpg_monindex=0 then null when yrpg_cxkptxssr=null then null else (round(yrpg_cxkptxssr/(yrpg_monindex*"+periodmonth+")*100,2)+'%') end yrpg_cxkpwcl1",
        		"yrpg_cxkpqntq",
        		"case when yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=0 then null when yrpg_cxkptxssr-yrpg_cxkpqntq=null then null else round((yrpg_cxkptxssr-yrpg_cxkpqntq)/yrpg_cxkpqntq,2)*100+'%' end yrpg_cxkptbzz1"
    	}); 
        // The grand-total row is unioned after orderBy, so it takes no part in that ordering.
        finalDataSet  = finalDataSet.union(sumDataSet);
         // The returned set holds city, sales-team subtotal, organisation total and grand-total
         // rows with one shared column list; every union relies on all four selects listing the
         // same columns in the same order.
         return finalDataSet;
    }
    
    /**
     * Sums last year's same-period promotion bills under the current filters. It returns only the
     * keys, the city name and the revenue as qnxssr, so the left join in query takes qnxssr alone.
     * Callers must pass a non-null period.
     */
    private DataSet getLastYearData(QFilter provincefilter,QFilter cityfilter,DynamicObject lastYearPeriodByDate) {  	
    	QFilter accountfilter = new QFilter("yrpg_period","=",lastYearPeriodByDate.getLong("id"));
    	accountfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_LX"); //促销
    	accountfilter.and("billstatus","=","C");
    	String accountField = "yrpg_sale_team_code.number saleteam,yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
    	// provincefilter or cityfilter may be null here, exactly as built in query.
    	DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[] {provincefilter,cityfilter,accountfilter}, null);
    	accountDataSet = accountDataSet.select(new String[] {"org","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});
    	// cityname is a grouping key as well, but the caller joins only on org, division and team.
    	accountDataSet = accountDataSet.groupBy(new String[] {"org","cityname","yrpg_c_admindivision","saleteam"}).sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();
    	accountDataSet = accountDataSet.select(new String[] {"org","yrpg_c_admindivision","cityname","saleteam","yrpg_sale_revenue qnxssr"});	
    	return accountDataSet;
    }
    
    /**
     * Sums the previous period's promotion bills by organisation, division and team. It adds the
     * previous period's last-year revenue as lastmonthrev and renames the measures with an sy
     * prefix to match the full join in query. Both period objects must be non-null.
     */
    private DataSet getLastMonthData(QFilter provincefilter,QFilter cityfilter,DynamicObject lastmonthPeriod,DynamicObject lastyearmonthPeriod){
    	QFilter accountfilter = new QFilter("yrpg_period","=",lastmonthPeriod.getLong("id"));
    	accountfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_LX"); //促销
    	accountfilter.and("billstatus","=","C");
    	String accountField = "yrpg_sale_team_code.number saleteam,yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
    	DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[] {provincefilter,cityfilter,accountfilter}, null);
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});
    	accountDataSet = accountDataSet.groupBy(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam"}).sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});	
    	//去年同期上月销售收入
    	QFilter lastaccountfilter  = new QFilter("yrpg_period","=",lastyearmonthPeriod.getLong("id"));
    	lastaccountfilter.and("billstatus","=","C");
    	lastaccountfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_LX"); //促销
    	String lastaccountField = "yrpg_sale_team_code.number saleteam,yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
    	// The last-year query leaves out org.name, because the left join below takes only
    	// lastmonthrev from it.
    	DataSet lastaccountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastaccountField, new QFilter[] {provincefilter,cityfilter,lastaccountfilter}, null);
    	lastaccountDataSet = lastaccountDataSet.select(new String[] {"org","yrpg_c_admindivision","cityname","saleteam","yrpg_sale_revenue lastmonthrev"});
    	lastaccountDataSet = lastaccountDataSet.groupBy(new String[] {"org","yrpg_c_admindivision","cityname","saleteam"}).sum("lastmonthrev").finish();
    	// Only the three join keys and the revenue are kept, so the join result has no duplicate
    	// columns.
    	lastaccountDataSet = lastaccountDataSet.select(new String[] {"org","yrpg_c_admindivision","saleteam","lastmonthrev"});
    	
    	// A left join, so last-year combinations with no previous-period bills are dropped and
    	// lastmonthrev is null for new combinations.
    	accountDataSet = accountDataSet.leftJoin(lastaccountDataSet).on("yrpg_c_admindivision","yrpg_c_admindivision").on("org", "org").on("saleteam","saleteam")
    			.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"},new String[] {"lastmonthrev"}).finish();
    	// With the sy names the full join in query can tell these columns apart from the current
    	// period's.
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty syxl","yrpg_amount1 syxsz","yrpg_sale_revenue syxssr","lastmonthrev"});	
    	return accountDataSet;
    }
    
    /**
     * Same steps as getLastMonthData but over lists of periods: this year's periods give the
     * year-to-date sums, and last year's matching periods give the revenue compared against them.
     */
    private DataSet getAllData(QFilter provincefilter,QFilter cityfilter,ArrayList<Long> lastAllMonthPeriod,ArrayList<Long> lastYearAllMonthPeriod){
    	// The "in" condition sums every listed period, including the selected one appended by the
    	// caller.
    	QFilter accountfilter = new QFilter("yrpg_period","in",lastAllMonthPeriod);
    	accountfilter.and("billstatus","=","C");
    	accountfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_LX"); //促销
    	String accountField = "yrpg_sale_team_code.number saleteam,yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,org.name orgname,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
    	DataSet accountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", accountField, new QFilter[] {provincefilter,cityfilter,accountfilter}, null);
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});
    	accountDataSet = accountDataSet.groupBy(new String[] {"org","orgname","cityname","yrpg_c_admindivision","saleteam"}).sum("yrpg_qty").sum("yrpg_amount1").sum("yrpg_sale_revenue").finish();
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"});	
    	//去年累计销售收入
    	QFilter lastaccountfilter  = new QFilter("yrpg_period","in",lastYearAllMonthPeriod);
    	lastaccountfilter.and("billstatus","=","C");
    	lastaccountfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_LX"); //促销
    	String lastaccountField = "yrpg_sale_team_code.number saleteam,yrpg_c_admindivision.name cityname,yrpg_c_admindivision,yrpg_amount1,org,yrpg_office_code,yrpg_price1,yrpg_qty,yrpg_sale_revenue";
    	DataSet lastaccountDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastaccountField, new QFilter[] {provincefilter,cityfilter,lastaccountfilter}, null);
    	// The revenue is named lastmonthrev here as in getLastMonthData, and the final select
    	// renames it ljlastmonthrev.
    	lastaccountDataSet = lastaccountDataSet.select(new String[] {"org","yrpg_c_admindivision","cityname","saleteam","yrpg_sale_revenue lastmonthrev"});
    	lastaccountDataSet = lastaccountDataSet.groupBy(new String[] {"org","yrpg_c_admindivision","saleteam","cityname"}).sum("lastmonthrev").finish();
    	lastaccountDataSet = lastaccountDataSet.select(new String[] {"org","yrpg_c_admindivision","cityname","saleteam","lastmonthrev"});
    	// Matching on division, org and team keeps this year's rows. Last-year combinations with
    	// no sales this year are dropped.
    	accountDataSet = accountDataSet.leftJoin(lastaccountDataSet).on("yrpg_c_admindivision","yrpg_c_admindivision").on("org", "org").on("saleteam","saleteam")
    			.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty","yrpg_amount1","yrpg_sale_revenue"},new String[] {"lastmonthrev"}).finish();
    	// The lj prefix marks year-to-date columns; query renames them again, scaling the money
    	// columns by 10000.
    	accountDataSet = accountDataSet.select(new String[] {"org","orgname","yrpg_c_admindivision","cityname","saleteam","yrpg_qty ljxl","yrpg_amount1 ljxsz","yrpg_sale_revenue ljxssr","lastmonthrev ljlastmonthrev"});	
    	return accountDataSet;
    }
    
}
