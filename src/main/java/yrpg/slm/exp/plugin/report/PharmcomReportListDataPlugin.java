/*
 * Builds a report of quantities per province and account, comparing the current period to date
 * with historical averages. query resolves the business date yrpg_date to a period of the YXQJ
 * period type. It then pivots earlier months of that year from yrpg_exp_historydata into twelve
 * month columns and full-joins last year's monthly and Q4 averages from getLastYearMonthQty. Next
 * it full-joins the period-to-date quantities from yrpg_exp_accountbill_copy, left-joins the
 * three-period average from getLastThreeMonthQty, and derives yrpg_bypc from them. getColumns
 * repeats the same period lookup and rewrites placeholder column captions from the business date,
 * so both methods need yrpg_date set in the filter.
 */
package yrpg.slm.exp.plugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class PharmcomReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
		
		/**
		 * Class name used as the algo key for every QueryServiceHelper.queryDataSet call in this
		 * class.
		 */
		private final String algoKey = this.getClass().getName();	
		private  final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		
	  	@Override
	    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
	  		
	  		// The business date, the province and account picks all come from this filter;
	  		// yrpg_date must be set, since setTime and the period lookup use it directly.
	  		FilterInfo filter = reportQueryParam.getFilter();

	  		Calendar calendar = Calendar.getInstance();  
	  		//业务日期
	        Date bizDate = filter.getDate("yrpg_date");
	        calendar.setTime(bizDate);
	        long periodtypeid =0l;
	    	//查询日期对应的方案
	        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
	        // The first period type numbered YXQJ is taken, so at least one such record must
	        // exist; an empty result fails at index 0.
	        periodtypeid=periodtype[0].getLong("id");
	    	//根据日期获取所属期间
	        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
	        // The period's begindate is the lower bound both for the day count below and for the
	        // bill query's yrpg_bizdate range.
	        Date startDate = periodByDate.getDate("begindate");//期间开始日期
	        
	        // Both values are millisecond instants; e.g. a business date 9 days and 6 hours after
	        // the period start gives 9 whole days, so dayOfMonth becomes 10.
	        long betweenday=bizDate.getTime()-startDate.getTime();//业务日期与期间开始日期之间差值
	        // Integer division drops partial days; the business date itself is counted too, so the
	        // first day of the period gives 1 and the divisor in the yrpg_bypc expression is never 0.
	        long dayOfMonth=betweenday/(24*3600*1000)+1;//业务日期与期间开始日期之间差值天数
	        
	        // periodnumber is the month position within periodyear; only history rows with a
	        // smaller number in the same year feed the month columns, so the current and later
	        // month columns carry no quantity.
	        int periodnumber=periodByDate.getInt("periodnumber");//当前期间为第几个月
	        int nowyear=periodByDate.getInt("periodyear");//当前年份
	        int lastyear=nowyear-1;//上一年份
	        
	        
	  		//获取三月期间Id列表
	  		ArrayList<Long> threePeriods = CommonUtils.getThreePeriod(periodByDate.get("id"));
	  		
	  		//省区列表
	  		ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filter, "yrpg_province");
	  		//销售团队列表
	  		ArrayList<String> salenumbers=new ArrayList<>();
	  		
	  		ArrayList<Long> saleteamlist = new ArrayList();
	  		// Sales-team ids come from the fixed team numbers 01, 03 and 04, not from the report
	  		// filter; if none are found the team filter below stays null.
	  		salenumbers.add("01");
	  		salenumbers.add("03");
	  		salenumbers.add("04");
	  		
	  		DynamicObject[] sales = BusinessDataServiceHelper.load("yrpg_sales_team","id",
	  				new QFilter[]{new QFilter("number","in",salenumbers)});
	  		for(DynamicObject sale:sales) {
	  			saleteamlist.add(sale.getLong("id"));
	  		}
			
	  		//医院/基层列表
	  		ArrayList<Long> accountlist = CommonUtils.getSumInfoIds(filter, "yrpg_account");
	  		// Chosen account ids are mapped to their yrpg_goods_collection numbers, because the
	  		// bill query matches accounts by the material's trade code rather than by id.
	  		ArrayList<String> accountnumberlist = new ArrayList<>();
	  		DynamicObject[] collections = BusinessDataServiceHelper.load("yrpg_goods_collection", "number",
	  				new QFilter[]{new QFilter("id","in",accountlist)});
	  		for(DynamicObject collection:collections) {
	  			accountnumberlist.add(collection.getString("number"));
	  		}

	  		// Each filter is built only when its list is non-empty and otherwise stays null in the
	  		// filter array handed to the query.
	  		QFilter provincefilter =null;
	  		if(provincelist.size()>0) {
	  			provincefilter = new QFilter("yrpg_proorg","in",provincelist);
	  		}
	  		QFilter saleteamfilter =null;
	  		if(saleteamlist.size()>0) {
	  			saleteamfilter = new QFilter("yrpg_saleteam","in",saleteamlist);
	  		}
	  		QFilter accountfilter=null;
	  		if(accountlist.size()>0) {
	  			accountfilter = new QFilter("yrpg_account","in",accountlist);
	  		}
	  		
	  		//获取当前月之前的历史数据
	  		QFilter historyfilter=new QFilter("yrpg_period.periodnumber","<",periodnumber);
	  		// Together with the periodnumber bound this selects only the months before the current
	  		// one in the current period year; in the first period no history row matches.
	  		historyfilter.and(new QFilter("yrpg_period.periodyear", "=",nowyear));
	  		
	  		String historyField="yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_account,yrpg_account.number,yrpg_qty";
	  		DataSet historyDateSet=QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_historydata", historyField, 
	  				new QFilter[]{provincefilter,saleteamfilter,accountfilter,historyfilter}, null);
	  		
	  		//历史数据-按省区、医院/基层、期间汇总
	  		DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"yrpg_account.number accountnumber",
	  				"yrpg_period",
	  				"yrpg_period.periodnumber periodnumber",
	  				"yrpg_qty"
	  		});

	  		// Rows are summed per province, account and period first, so each period contributes a
	  		// single quantity before the pivot into month columns.
	  		DataSet grouphistoryDateSet=copyhistoryDateSet.groupBy(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"yrpg_period",
	  				"periodnumber"
	  		}).sum("yrpg_qty").finish();
	  		
	  		//按期间行转列
	  		DataSet monthhistoryDateSet=grouphistoryDateSet.select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"case when periodnumber=1 then yrpg_qty else 0 end yrpg_onesl",
	  				"case when periodnumber=2 then yrpg_qty else 0 end yrpg_twosl",
	  				"case when periodnumber=3 then yrpg_qty else 0 end yrpg_threesl",
	  				"case when periodnumber=4 then yrpg_qty else 0 end yrpg_foursl",
	  				"case when periodnumber=5 then yrpg_qty else 0 end yrpg_fivesl",
	  				"case when periodnumber=6 then yrpg_qty else 0 end yrpg_sixsl",
	  				"case when periodnumber=7 then yrpg_qty else 0 end yrpg_sevensl",
	  				"case when periodnumber=8 then yrpg_qty else 0 end yrpg_eightsl",
	  				"case when periodnumber=9 then yrpg_qty else 0 end yrpg_ninesl",
	  				"case when periodnumber=10 then yrpg_qty else 0 end yrpg_tensl",
	  				"case when periodnumber=11 then yrpg_qty else 0 end yrpg_elevensl",
	  				"case when periodnumber=12 then yrpg_qty else 0 end yrpg_twelvesl"

	  		});
	  		
	  		//按省区、医院/基层汇总历史数据
	  		monthhistoryDateSet=monthhistoryDateSet.groupBy(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber"
	  		}).sum("yrpg_onesl")
	  		  .sum("yrpg_twosl")
	  		  .sum("yrpg_threesl")
	  		  .sum("yrpg_foursl")
	  		  .sum("yrpg_fivesl")
	  		  .sum("yrpg_sixsl")
	  		  .sum("yrpg_sevensl")
	  		  .sum("yrpg_eightsl")
	  		  .sum("yrpg_ninesl")
	  		  .sum("yrpg_tensl")
	  		  .sum("yrpg_elevensl")
	  		  .sum("yrpg_twelvesl").finish();			
	  		// After the pivot and regroup each province/account pair has one row; e.g. history
	  		// quantities of 40 in period 2 and 25 in period 3 give yrpg_twosl 40, yrpg_threesl 25
	  		// and 0 in the other month columns.
	  		monthhistoryDateSet=monthhistoryDateSet.select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"yrpg_onesl",
	  				"yrpg_twosl",
	  				"yrpg_threesl",
	  				"yrpg_foursl",
	  				"yrpg_fivesl",
	  				"yrpg_sixsl",
	  				"yrpg_sevensl",
	  				"yrpg_eightsl",
	  				"yrpg_ninesl",
	  				"yrpg_tensl",
	  				"yrpg_elevensl",
	  				"yrpg_twelvesl"
	  				
	  		});

	  		//取出去年的月均数量和Q4的月均数量
	  		DataSet lastYearMonthQty=getLastYearMonthQty(provincelist,accountlist,saleteamlist,lastyear);	  		
	  		
	  		// A full join keeps pairs that have only current-year history or only last-year data;
	  		// the right-side keys are renamed proorg and account so the next select can fill
	  		// whichever key is missing, and accountnumber is dropped.
	  		monthhistoryDateSet=monthhistoryDateSet.fullJoin(lastYearMonthQty)
	  												.on("yrpg_proorg", "yrpg_proorg")
	  												.on("yrpg_account", "yrpg_account")
	  												.select(new String[]{
	  														"yrpg_proorg",		
	  														"yrpg_account",
	  														"yrpg_onesl",
	  														"yrpg_twosl",
	  														"yrpg_threesl",
	  														"yrpg_foursl",
	  														"yrpg_fivesl",
	  														"yrpg_sixsl",
	  														"yrpg_sevensl",
	  														"yrpg_eightsl",
	  														"yrpg_ninesl",
	  														"yrpg_tensl",
	  														"yrpg_elevensl",
	  														"yrpg_twelvesl",
	  												},new String[]{
	  														"yrpg_proorg proorg",
	  														"yrpg_account account",
	  														"monthqty",
	  														"quarterqty"
	  												}).finish();
	  		// Key coalescing: a pair known only from last year takes its province and account from
	  		// proorg and account, while its month columns stay null.
	  		monthhistoryDateSet=monthhistoryDateSet.select(new String[]{
	  				"case when yrpg_proorg is null then proorg else yrpg_proorg end yrpg_proorg",
	  				"case when yrpg_account is null then account else yrpg_account end yrpg_account",
	  				"monthqty",
	  				"quarterqty",
	  				"yrpg_onesl",
	  				"yrpg_twosl",
	  				"yrpg_threesl",
	  				"yrpg_foursl",
	  				"yrpg_fivesl",
	  				"yrpg_sixsl",
	  				"yrpg_sevensl",
	  				"yrpg_eightsl",
	  				"yrpg_ninesl",
	  				"yrpg_tensl",
	  				"yrpg_elevensl",
	  				"yrpg_twelvesl"
	  		});
	  		
	  		monthhistoryDateSet.iterator();

	  		//业务表过滤条件
		  	QFilter bizprovincefilter = null;
		  	// The bill-side filters apply the same province, team and account selections through
		  	// the bill's own fields org, yrpg_sale_team_code and yrpg_material_code.trade_code.
		  	if(provincelist.size() > 0) {
		  		bizprovincefilter = new QFilter("org", "in", provincelist);
		  	}
		  	QFilter bizsaleteamfilter = null;
		  	if(saleteamlist.size() > 0) {
		  		bizsaleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
		  	}
		  	QFilter bizaccountfilter = null;
		  	if(accountlist.size() > 0) {
		  		// The guard tests the chosen account ids, while the condition uses their looked-up
		  		// numbers to match the bill material's trade code.
		  		bizaccountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountnumberlist);
		  	}
		  	
		  	// Counts the bills of one bill type from the start of the current period up to the
		  	// business date, so sumqty covers only the current period to date.
		  	QFilter bizfilter = new QFilter("yrpg_bizdate", "<=", bizDate);
		  	bizfilter.and("yrpg_bizdate", ">=", startDate);
		  	bizfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");

	  		// Only org, the material with its trade code, and yrpg_qty are used downstream; the
	  		// period fields are selected but not grouped on.
	  		String accountField = "org,yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty";
	  		DataSet accountDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill_copy", accountField, 
	  				new QFilter[]{bizaccountfilter,bizsaleteamfilter,bizprovincefilter,bizfilter}, null);
	  		
	  		DataSet copyaccountDateSet = accountDateSet.copy().select(new String[]{
	  				"org",
	  				"yrpg_material_code",
	  				"yrpg_material_code.trade_code tradecode",  
	  				"yrpg_period",
	  				"yrpg_period.periodnumber periodnumber",
	  				"yrpg_qty"
	  		});

	  		// Sums the period-to-date quantity per org and material; grouping drops the period
	  		// columns.
	  		DataSet groupaccountDateSet=copyaccountDateSet.groupBy(new String[]{
	  				"org",
	  				"yrpg_material_code",
	  				"tradecode"
	  		}).sum("yrpg_qty").finish();
	  		
	  		DataSet finalDataSet = groupaccountDateSet.select(new String[] {
	  				"org", "yrpg_material_code","tradecode", "yrpg_qty sumqty"
	  		});
	  		// Only enabled yrpg_goods_collection records with status C supply account ids, so a
	  		// trade code without such a record leaves accountid null after the left join.
	  		DataSet goodsDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_goods_collection", "id,number",
	  				new QFilter[] {new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"))}, null);

	  		finalDataSet = finalDataSet.leftJoin(goodsDateSet).on("tradecode", "number")
	  				.select(new String[] {
	  						"org", "yrpg_material_code", "tradecode","sumqty"
	  				}, new String[] {
	  						"id accountid"
	  				}).finish();
	  		// Regrouping by org and account id adds materials that resolve to the same goods
	  		// record into one sumqty.
	  		finalDataSet=finalDataSet.select(new String[] {"org","accountid","sumqty"}).groupBy(new String[] {"org","accountid"}).sum("sumqty").finish();
	  		
	  		// A full join keeps pairs with bills but no history and pairs with history but no
	  		// bills this period; the side that is missing comes back null.
	  		finalDataSet=finalDataSet.fullJoin(monthhistoryDateSet).on("org", "yrpg_proorg")
									.on("accountid", "yrpg_account")
									.select(new String[] {
											"org", "accountid","sumqty"
									}, new String[] {
											"yrpg_proorg",
											"yrpg_account",
											"monthqty",
											"quarterqty",
											"yrpg_onesl",
											"yrpg_twosl",
											"yrpg_threesl",
											"yrpg_foursl",
											"yrpg_fivesl",
											"yrpg_sixsl",
											"yrpg_sevensl",
											"yrpg_eightsl",
											"yrpg_ninesl",
											"yrpg_tensl",
											"yrpg_elevensl",
											"yrpg_twelvesl"
									}).finish();
	  		
	  		// Keys are coalesced as before, the account becomes yrpg_gjm, every row gets the same
	  		// constant team label, last-year averages become yrpg_yearsl and yrpg_yjsl, and the
	  		// period-to-date sum becomes yrpg_nowsl.
	  		finalDataSet = finalDataSet.select(new String[] {
	  				"case when org is null then yrpg_proorg else org end yrpg_proorg","case when accountid is null then yrpg_account else accountid end yrpg_gjm",
	  				"'医院/基层' yrpg_saleteam",
	  				"monthqty yrpg_yearsl",
	  				"quarterqty yrpg_yjsl",
	  				"yrpg_onesl",
	  				"yrpg_twosl",
	  				"yrpg_threesl",
	  				"yrpg_foursl",
	  				"yrpg_fivesl",
	  				"yrpg_sixsl",
	  				"yrpg_sevensl",
	  				"yrpg_eightsl",
	  				"yrpg_ninesl",
	  				"yrpg_tensl",
	  				"yrpg_elevensl",
	  				"yrpg_twelvesl",	    				
	  				"sumqty yrpg_nowsl"
	  		});
	  		
	  		// Collapses rows that share province, account and label after coalescing, summing
	  		// every quantity column.
	  		finalDataSet=finalDataSet.groupBy(new String[] {
	  				"yrpg_proorg", 
	  				"yrpg_gjm", 
	  				"yrpg_saleteam"
	  		}).sum("yrpg_yearsl")
	  		  .sum("yrpg_yjsl")
	  		  .sum("yrpg_onesl")
	  		  .sum("yrpg_twosl")
	  		  .sum("yrpg_threesl")
	  		  .sum("yrpg_foursl")
	  		  .sum("yrpg_fivesl")
	  		  .sum("yrpg_sixsl")
	  		  .sum("yrpg_sevensl")
	  		  .sum("yrpg_eightsl")
	  		  .sum("yrpg_ninesl")
  		  	  .sum("yrpg_tensl")
		  	  .sum("yrpg_elevensl")
	  		  .sum("yrpg_twelvesl")
	  		  .sum("yrpg_nowsl").finish();
	  		
	  		//=================获取三个期间的总数量，除以3，得出月均数量
	  		DataSet lastThreeMonthQty=getLastThreeMonthQty(provincelist,accountlist,saleteamlist,threePeriods);
	  		
	  		// A left join adds the three-period average as yrpg_qsysl; a pair with no data in
	  		// those periods keeps null there.
	  		finalDataSet=finalDataSet.leftJoin(lastThreeMonthQty).on("yrpg_proorg", "yrpg_proorg")
					.on("yrpg_gjm", "yrpg_account")
					.select(new String[] {
							"yrpg_proorg",
							"yrpg_gjm",
							"yrpg_saleteam",
							"yrpg_yearsl",
							"yrpg_yjsl",
							"yrpg_onesl",
							"yrpg_twosl",
							"yrpg_threesl",
							"yrpg_foursl",
							"yrpg_fivesl",
							"yrpg_sixsl",
							"yrpg_sevensl",
							"yrpg_eightsl",
							"yrpg_ninesl",
							"yrpg_tensl",
							"yrpg_elevensl",
							"yrpg_twelvesl",
							"yrpg_nowsl"
					}, new String[] {
							"yrpg_qsysl"
					}).finish();

	  		// yrpg_bypc scales the period-to-date quantity to 30 days and compares it with the
	  		// three-period average: yrpg_nowsl 100, dayOfMonth 10 and yrpg_qsysl 200 give
	  		// 100*30/10 = 300, then (300-200)/200*100 = 50, shown as 50.00%. dayOfMonth is
	  		// concatenated into the expression text, and the case yields null whenever the ratio
	  		// evaluates to null.
	  		finalDataSet=finalDataSet.select(new String[] {"yrpg_proorg", "yrpg_gjm", "yrpg_saleteam",
	  				"yrpg_yearsl", "yrpg_yjsl","yrpg_onesl",
	  				"yrpg_twosl", "yrpg_threesl", "yrpg_foursl", "yrpg_fivesl",
	  				"yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl",
	  				"yrpg_tensl", "yrpg_elevensl","yrpg_twelvesl","yrpg_nowsl","yrpg_qsysl",
	  				"case when (yrpg_nowsl*30/"+dayOfMonth+"-yrpg_qsysl)/yrpg_qsysl is null then null else round((yrpg_nowsl*30/"+dayOfMonth+"-yrpg_qsysl)/yrpg_qsysl*100,2)+'%' end yrpg_bypc"
	  		});

	  		return finalDataSet;
	    }

	    //计算三个期间的月均数量
	  	//取三个期间的数据，除以3，得到月均数量
		private DataSet getLastThreeMonthQty(ArrayList provincelist, ArrayList accountlist, ArrayList saleteamlist,
				ArrayList<Long> threePeriods) {

	  		// The same optional province, team and account filters as in query, applied to
	  		// yrpg_exp_historydata.
	  		QFilter provincefilter =null;
	  		if(provincelist.size()>0) {
	  			provincefilter = new QFilter("yrpg_proorg","in",provincelist);
	  		}
	  		QFilter saleteamfilter =null;
	  		if(saleteamlist.size()>0) {
	  			saleteamfilter = new QFilter("yrpg_saleteam","in",saleteamlist);
	  		}
	  		QFilter accountfilter=null;
	  		if(accountlist.size()>0) {
	  			accountfilter = new QFilter("yrpg_account","in",accountlist);
	  		}
	  		
	  		//获取三个期间的历史数据
	  		QFilter historyfilter=new QFilter("yrpg_period","in",threePeriods);

	  		String historyField="yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_account,yrpg_account.number,yrpg_qty";
	  		DataSet historyDateSet=QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_historydata", historyField, 
	  				new QFilter[]{provincefilter,saleteamfilter,accountfilter,historyfilter}, null);
	  		
	  		//历史数据-按省区、医院/基层汇总
	  		DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"yrpg_qty"
	  		});

	  		// Grouping drops the period, so the quantities of all three periods are summed
	  		// together per province and account.
	  		DataSet grouphistoryDateSet=copyhistoryDateSet.groupBy(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account"
	  		}).sum("yrpg_qty").finish();
	  		
	  		//总数量除以3得到月均数量
	  		DataSet monthhistoryDateSet=grouphistoryDateSet.select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"yrpg_qty/3 yrpg_qsysl"
	  		});
	  		
			// The divisor is always 3: totals of 30, 60 and 90 give 60, and a pair with only 90 in
			// one period still gets 30.
			return monthhistoryDateSet;
		}

		//计算上年月均数量，上年Q4月均数量作为季度月均数量
		private DataSet getLastYearMonthQty(ArrayList provincelist, ArrayList accountlist, ArrayList saleteamlist,
				int lastyear) {
	  		     
	  		QFilter provincefilter =null;
	  		if(provincelist.size()>0) {
	  			provincefilter = new QFilter("yrpg_proorg","in",provincelist);
	  		}
	  		QFilter saleteamfilter =null;
	  		if(saleteamlist.size()>0) {
	  			saleteamfilter = new QFilter("yrpg_saleteam","in",saleteamlist);
	  		}
	  		QFilter accountfilter=null;
	  		if(accountlist.size()>0) {
	  			accountfilter = new QFilter("yrpg_account","in",accountlist);
	  		}
	  		
	  		//获取上一年的全部数据
	  		QFilter historyfilter=new QFilter("yrpg_period.periodyear", "=",lastyear);
	  		
	  		// accountnumber is aliased directly in the query field list, so the later selects
	  		// refer to it by that name.
	  		String historyField="yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_account,yrpg_account.number accountnumber,yrpg_qty";
	  		DataSet historyDateSet=QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_historydata", historyField, 
	  				new QFilter[]{provincefilter,saleteamfilter,accountfilter,historyfilter}, null);
	  		
	  		//历史数据-按省区、医院/基层汇总
	  		DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"yrpg_period",
	  				"yrpg_period.periodnumber periodnumber",
	  				"yrpg_qty"
	  		});

	  		// copy() lets copyhistoryDateSet feed both this yearly total and the Q4 filter below.
	  		DataSet grouphistoryDateSet=copyhistoryDateSet.copy().groupBy(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber"
	  		}).sum("yrpg_qty").finish();
	  		
	  		//汇总去年数量，除以12即为上一年的月均数量
	  		DataSet finalDataSet = grouphistoryDateSet.select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"yrpg_qty/12 monthqty"
	  		});
	  		
	  		//取上年Q4季度的数据，除以3，得到上年季度均数量
	  		DataSet filterDateSet =  copyhistoryDateSet.copy().filter("periodnumber in (10,11,12)");

	  		// Q4 means periods 10 to 12 of last year, summed per province and account.
	  		filterDateSet=filterDateSet.groupBy(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber"
	  		}).sum("yrpg_qty").finish();

	  		// Example: a yearly total of 1200 gives monthqty 100, and Q4 quantities of 60, 80 and
	  		// 100 give quarterqty 80.
	  		filterDateSet = filterDateSet.select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"yrpg_qty/3 quarterqty"
	  		});
	  		
	  		// The left join keeps every pair with last-year data; pairs without Q4 rows get null
	  		// quarterqty.
	  		finalDataSet=finalDataSet.leftJoin(filterDateSet).on("yrpg_proorg", "yrpg_proorg")
					.on("yrpg_account", "yrpg_account")
					.select(new String[] {
							"yrpg_proorg",
							"yrpg_account",
							"accountnumber",
							"monthqty"
					}, new String[] {
							"quarterqty"
					}).finish();
	  		
	  		finalDataSet=finalDataSet.select(new String[]{
	  				"yrpg_proorg",
	  				"yrpg_account",
	  				"accountnumber",
	  				"monthqty",
	  				"quarterqty"
	  		});
	  		
	  		// query joins this result on province and account only; accountnumber is not carried
	  		// past that join.
	  		return finalDataSet;
		}

		 @Override
	    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
	        // 获取过滤条件
	        FilterInfo filter = getQueryParam().getFilter();
	        // 获取业务日期
	        Date bizDate = filter.getDate("yrpg_date");
	        
	        // Month and day are taken straight from the business date, while the year comes from
	        // the resolved period.
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(bizDate);
	        int nowmonth =calendar.get(Calendar.MONTH)+1;
	        int dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);
	        
	        long periodtypeid =0l;
	    	//查询日期对应的方案
	        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
	        // As in query, at least one YXQJ period type must exist or index 0 fails.
	        periodtypeid=periodtype[0].getLong("id");
	    	//根据日期获取所属期间
	        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);;
	        
	        // lastyear is the period year minus one, the same year query passes to
	        // getLastYearMonthQty.
	        int nowyear=periodByDate.getInt("periodyear");//当前年份
	        int lastyear=nowyear-1;//上一年份
	        
	        

	        // The first column must be a ReportColumnGroup; only its direct children are scanned
	        // for placeholder captions.
	        ReportColumnGroup reportColumns = (ReportColumnGroup) columns.get(0);
	        List<AbstractReportColumn> columnList = reportColumns.getChildren();
	        DynamicObject period = filter.getDynamicObject("yrpg_period");
	        for (int i = 0; i < columnList.size(); i++) {
	            AbstractReportColumn reportColumn = columnList.get(i);
	            reportColumn.getCaption();
	            
	            // Captions are matched by exact LocaleString equality with the placeholder; for
	            // period year Y this one becomes Y-1 followed by 年月均数量.
	            if((new LocaleString("*年月均数量")).equals(reportColumn.getCaption()) ) {
	               ReportColumn targetColumn = (ReportColumn)reportColumn;
	               targetColumn.setCaption(new LocaleString(String.valueOf(lastyear)+"年月均数量"));
	            
	            }
	            // The Q4 placeholder gets the same year prefix, Y-1 followed by 年Q4月均数量.
	            if((new LocaleString("*年Q4月均数量")).equals(reportColumn.getCaption()) ) {
	 	               ReportColumn targetColumn = (ReportColumn)reportColumn;
	 	               targetColumn.setCaption(new LocaleString(String.valueOf(lastyear)+"年Q4月均数量"));	            
	 	         }
	            // Calendar.MONTH is zero-based, hence the +1 above; month 3 and day 5 give the
	            // caption 3.5月均数量.
	            if((new LocaleString("*数量")).equals(reportColumn.getCaption()) ) {
	  	               ReportColumn targetColumn = (ReportColumn)reportColumn;
	  	               targetColumn.setCaption(new LocaleString(String.valueOf(nowmonth)+"."+String.valueOf(dayOfMonth)+"月均数量"));	            
	  	         }
	        
	            
	            
	        }

	        // The matched column objects are changed in place before the list goes to the base
	        // implementation.
	        return super.getColumns(columns);
	    }
	
	
}
